/*
 * Forwards every click on the view it is attached to TitleInputListener.onViewClicked, passing the
 * clicked view along.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        TitleInputListener.onViewClicked(view);
    }
}
