package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Forwards a click to MyBookListActivity.onEditConfirmed with the activity, both buttons, the text
 * field and the dialog fixed at construction, plus the clicked view.
 */
public final class RenameDialogClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText editText;
    public final MyBookListActivity activity;
    public final Button okButton;
    public final Button cancelButton;

    public RenameDialogClickListener(MyBookListActivity myBookListActivity, Button okButton, Button cancelButton, EditText editText, AlertDialog alertDialog) {
        this.activity = myBookListActivity;
        this.okButton = okButton;
        this.cancelButton = cancelButton;
        this.editText = editText;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        MyBookListActivity.onEditConfirmed(this.activity, this.okButton, this.cancelButton, this.editText, this.dialog, view);
    }
}
