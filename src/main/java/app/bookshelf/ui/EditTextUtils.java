/*
 * Sets an EditText's text cursor drawable from a resource id.
 */
package app.bookshelf.ui;

import android.widget.EditText;

public abstract class EditTextUtils {

    public static void setCursorDrawable(EditText editText, int resId) {
        editText.setTextCursorDrawable(resId);
    }
}
