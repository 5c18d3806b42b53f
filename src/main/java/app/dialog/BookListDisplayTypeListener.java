/*
 * Forwards each radio group selection change to the book list display sheet's static handler,
 * passing the sheet captured at construction, the group and the newly checked button id.
 */
package app.dialog;

import android.widget.RadioGroup;

public final class BookListDisplayTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet target;

    public BookListDisplayTypeListener(jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet obj) {
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet.handleDisplayTypeCheck(target, radioGroup, i);
    }
}
