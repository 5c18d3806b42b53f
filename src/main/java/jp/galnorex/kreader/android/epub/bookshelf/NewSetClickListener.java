/*
 * Handles the click that renames the current bookshelf set. onClick refuses with an OK alert when
 * auto sync is on and the network is down; otherwise it opens a non-cancelable InputDialog
 * prefilled with activity.currentSetName. The OK button's listener is given this object and the
 * dialog, and the static dispatchRename runs renameSet. renameSet checks the trimmed name, writes
 * it through setDao, reloads the set list, records old and new values in a SetChangeLog, starts a
 * shelf sync and refreshes the screen.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.app.AlertDialog;
import android.view.View;

import app.books.api.BookSet;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

/**
 * ボタン「名前を変更」のクリックリスナー
 */
class NewSetClickListener implements View.OnClickListener {

    final BookshelfSetPreferenceActivity activity;

    NewSetClickListener(BookshelfSetPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The offline check applies only with auto sync on; with it off, the rename goes ahead
        // locally.
        if (activity.isAutoSyncEnabled() && !NetworkUtils.isNetworkAvailable(activity)) {
            builder.setMessage(R.string.msg_must_be_on_network);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();
            return;
        }
        final InputDialog inputDialog = new InputDialog.Builder(activity).setTitleVisible(true)
                .setTitle(2131755637)
                .setMessage(R.string.msg_enter_new_set_name)
                .setInputText(activity.currentSetName)
                .setNegativeVisible(true)
                .setNegativeButton(2131755423, new PreferenceClickListener()).create();
        // The positive button is set after create() because its listener needs the created dialog
        // to read the typed name later.
        inputDialog.getBuilder().setPositiveButton(R.string.button_ok, new PreferenceItemClickListener(this, inputDialog));
        // Not cancelable, so only the dialog's two buttons close it.
        inputDialog.setCancelable(false);
        inputDialog.show();
    }

    /**
     * Static helper that takes a click and does nothing with it.
     */
    public static void ignoreClick(View view) {
        doNothing(view);
    }

    /**
     * Static bridge that lets other classes in the package run the private renameSet.
     */
    public static void dispatchRename(NewSetClickListener listener, InputDialog dialog, View view) {
        listener.renameSet(dialog, view);
    }

    private static void doNothing(View view) {
        // Intentionally empty
    }

    private void renameSet(InputDialog dialog, View view) {
        // The name is trimmed first, so one made only of spaces counts as blank and gets the error
        // alert instead of being saved.
        String newSetName = EpubTextUtils.trimWhitespace(dialog.getBuilder().getInputText());
        boolean blankName = EpubTextUtils.isNullOrEmpty(newSetName);
        if (blankName) {
            AlertDialog alertdialog = new AlertDialog.Builder(activity).setTitle(2131755232)
                    .setMessage(R.string.msg_must_be_set_name)
                    .setPositiveButton(R.string.button_ok, null).create();
            alertdialog.show();
            // The button colour is set after show(), since that is when AlertDialog's buttons
            // become available through getButton.
            alertdialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(activity.getResources().getColor(R.color.epub_dialog_item_color));
            return;
        }
        // Renaming keeps the set id, so the same getSetId() value goes into both the before and
        // after entries.
        BookSet currentSet = activity.setDao.loadSet();
        BookshelfSyncController.SetChangeLog setLog = new BookshelfSyncController.SetChangeLog();
        // The "before" entries are filled before updateBookshelfSetName and reloadSetList, so they hold the
        // old name.
        setLog.before.put(BookshelfSyncController.SetKey.SET_ID, currentSet.getSetId());
        setLog.before.put(BookshelfSyncController.SetKey.SET_NAME, activity.currentSetName);
        activity.setDao.updateBookshelfSetName(newSetName);
        activity.reloadSetList();
        setLog.after.put(BookshelfSyncController.SetKey.SET_ID, currentSet.getSetId());
        setLog.after.put(BookshelfSyncController.SetKey.SET_NAME, newSetName);
        // The controller is tagged with the set-config screen and the name-change action; the last
        // argument is passed as null.
        BookshelfSyncController syncController = new BookshelfSyncController(activity,
                BookshelfSyncController.BookshelfScreen.BOOKSHELF_SET_CONFIG,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_SET_NAME_CHANGE, setLog, null);
        syncController.syncShelfAndReload();
        activity.refreshScreen();
    }
}
