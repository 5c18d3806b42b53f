/*
 * Stateless click listener that passes every clicked view to ShortcutAdapter.handleClick.
 */
package app.dialog;

import android.view.View;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;

public final class ViewClickRelay implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ShortcutAdapter.handleClick(view);
    }
}
