/*
 * Click listener that hands each clicked view to the static NonDrmBookListFragment.doNothingFor
 * and holds no state.
 */
package app.book.storage;

import android.view.View;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListFragment;

public final class FragmentClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        NonDrmBookListFragment.doNothingFor(v);
    }
}
