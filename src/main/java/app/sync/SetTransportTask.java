package app.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.List;

import app.books.api.BookshelfEntry;
import app.db.BookshelfStore2;
import app.db.ShelfTransferTask;
import app.db.SkinDao2;
import app.dialog.WaitDialog;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;

public class SetTransportTask extends BookListVersionUpTask {
    /**
     * Shelf passed to the BookFetchTask started after the base task succeeds.
     */
    private String shelfId;
    /**
     * Chooses how failures are reported: true clears the auto-sync setting, shows a toast and
     * finishes the activity; false shows a non-cancelable alert and leaves the activity open.
     */
    private boolean showError;
    /**
     * Holds the constructor's autoSync value and is passed to both BookFetchTask and
     * ShelfTransferTask.start.
     */
    private boolean forceSync;

    public SetTransportTask(String shelfId, BookshelfStore2 listService, SkinDao2 skinDao2, boolean showError, boolean autoSync, BookshelfSetTransportActivity activity) {
        // The listener given to the base task ignores every toast it receives.
        super(listService, skinDao2, activity, new BookListVersionUpTask.ToastListener() {
            @Override
            public void onToast(Toast toast) {
            }
        });
        this.shelfId = shelfId;
        this.showError = showError;
        this.forceSync = autoSync;
    }

    @Override
    protected Dialog createDialog() {
        return new WaitDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        BookshelfSetTransportActivity.createProgressDialog();
        BookshelfSetTransportActivity.showProgress();
        // The screen's own progress is shown and the base dialog is suppressed before the base
        // pre-execute runs.
        BookListVersionUpTask.suppressDialog();
        super.onPreExecute();
    }

    @Override
    protected void showResult(Exception error) {
        // The base result handling runs first for every outcome, success or error.
        super.showResult(error);
        // On any error the list fetch never starts; only an EpubMessageException gets a toast or
        // alert, and other exceptions just dismiss the progress.
        if (error != null) {
            BookshelfSetTransportActivity.dismissProgress();
            if (error instanceof EpubMessageException) {
                if (showError) {
                    AppPreferences.setAutoSyncBookshelfSetState(activity, false);
                    Toast.makeText(activity, 2131755096, Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(2131755682).setCancelable(false).setPositiveButton(2131756185, null);
                    builder.show();
                }
            }
            return;
        }
        // On success the shelf list is fetched; onLoaded does not dismiss the progress, so only
        // the error callbacks close it here.
        BookFetchTask listTask = new BookFetchTask(activity, shelfId, listService,
                forceSync, new BookFetchTask.FetchListener() {

            @Override
            public void onNetworkError() {
                BookshelfSetTransportActivity.dismissProgress();
                if (showError) {
                    AppPreferences.setAutoSyncBookshelfSetState(activity, false);
                    Toast.makeText(activity, 2131755096, Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(2131755682).setCancelable(false);
                    builder.setPositiveButton(2131756185, null);
                    builder.show();
                }
                ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);
            }

            @Override
            public void onLoaded(BookshelfEntry response, List entries) {
                // The fetched response and entries go unchanged to ShelfTransferTask.start, with
                // forceSync and fixed values for the other flags.
                ShelfTransferTask.start(forceSync, false, false, activity, true, true, null, null, null, response, entries);
            }

            @Override
            public void onError(ApiResultCode result) {
                // Both error paths dismiss the progress and disable the application status before
                // reporting.
                BookshelfSetTransportActivity.dismissProgress();
                ((ApplicationStatus) activity.getApplicationContext()).setEnabled(false);

                if (showError) {
                    AppPreferences.setAutoSyncBookshelfSetState(activity, false);
                    switch (result) {
                        // With showError, a missing bookshelf ends the activity through
                        // finishWithResult and shows no toast; every other code shows a toast and
                        // calls finish.
                        case BOOKSHELF_NOT_FOUND:
                            ((BookshelfSetTransportActivity) activity).finishWithResult();
                            break;
                        default:
                            Toast.makeText(activity, 2131755096, Toast.LENGTH_SHORT).show();
                            activity.finish();
                            break;
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    switch (result) {
                        case BOOKSHELF_NOT_FOUND:
                            builder.setMessage(2131755681);
                            break;
                        // LOGIN_FAILED returns early and shows the login message dialog, so the
                        // builder prepared above is never shown.
                        case LOGIN_FAILED:
                            LoginDialogUtil.showMessageDialog(activity, null);
                            return;
                        default:
                            builder.setMessage(2131755682);
                            break;
                    }

                    // Pressing OK reloads the set lists. This applies only to the not-found and
                    // default alerts.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((BookshelfSetTransportActivity) activity).refreshSetLists();
                        }
                    };
                    builder.setCancelable(false).setPositiveButton(2131756185, dialogClickListener);
                    builder.show();
                }
            }
        });
        // Runs through the serial executor, so the fetch does not run in parallel with other
        // serially executed tasks.
        listTask.executeSerially(new Void[0]);
    }

    @Override
    protected void onPostExecute(Object error) {
        showResult((Exception) error);
    }
}
