/*
 * Synchronizes bookshelf skins with the server in the background while a wait dialog is shown.
 * updateSkins checks for a stored token, applies pending version-up flags from the "VersionUp"
 * preferences, starts a separate task that removes deleted skins, and fetches the next depot page;
 * the result code becomes an exception or null. A handler created in onPreExecute receives a
 * runnable that refreshes whichever activity started the task. onUpdateFinished then toasts the
 * processed count and either shows a notification prompt or starts a version check.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookshelfVersionChecker;
import app.db.SkinDao2;
import app.dialog.WaitDialog;
import app.net.EpubEmptyException;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.DepotSyncTask;
import app.sync.LoginTask2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class UpdateSkinsTask extends AsyncTaskWrapper {
    private final Activity activity;
    /**
     * Passed to BookshelfVersionChecker.startCheck; the two-argument constructor sets it to false.
     */
    private boolean showErrors;
    private Dialog progressDialog;
    private final SkinDao2 skinManager;
    /**
     * Created in onPreExecute on the thread that starts the task, so the refresh runnable posted
     * from the background runs on that thread; updateSkins depends on onPreExecute having run
     * first.
     */
    private Handler handler;
    private Runnable refreshRunnable;

    UpdateSkinsTask(SkinDao2 skinManager, CoverSelectImageActivity activity, boolean showErrors) {
        this.skinManager = skinManager;
        this.activity = activity;
        this.showErrors = showErrors;
    }

    UpdateSkinsTask(SkinDao2 skinManager, BookshelfBaseActivity activity) {
        this.showErrors = false;
        this.skinManager = skinManager;
        this.activity = activity;
    }

    UpdateSkinsTask(SkinDao2 skinManager, BookshelfBaseActivity activity, boolean showErrors) {
        this.skinManager = skinManager;
        this.activity = activity;
        this.showErrors = showErrors;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.updateSkins((Void[]) params);
    }

    /**
     * Outcomes: no token after an earlier login gives EpubEmptyException, and no token without one
     * gives null with no sync. LOGIN_FAILED gives EpubEmptyException. Any other non-SUCCESS code
     * gives BookListSyncException.
     */
    protected Exception updateSkins(Void... params) {
        TokenStore store = new TokenStore(this.activity);
        Exception error = null;
        // Without a token nothing is synced; whether an error is returned depends only on the
        // logged-in-before preference.
        if (!store.hasToken()) {
            boolean loggedInBefore = AppPreferences.hasLoggedInBefore(this.activity.getApplicationContext());
            if (loggedInBefore) {
                error = new EpubEmptyException();
            }
        } else {
            try {
                ApiResultCode resultCode = ApiResultCode.SUCCESS;
                // With a null skinManager the result code stays SUCCESS, so no error is returned,
                // but the refresh is still posted.
                if (this.skinManager != null) {
                    SharedPreferences preferences = this.activity.getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
                    boolean waitDepot = preferences.getBoolean("versionUpWaitDepot", false);
                    boolean versionUp = preferences.getBoolean("versionUp", false);
                    // The flag is cleared right after markPurged so the purge happens only once
                    // per flag set.
                    if (waitDepot) {
                        this.skinManager.markPurged();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("versionUpWaitDepot", false);
                        editor.apply();
                    }

                    String[] deletedIds = this.skinManager.getDeletedIds();
                    // The removal task runs on the thread pool and is not awaited; its failure
                    // callbacks are empty, so failures leave the deleted ids in place.
                    if (deletedIds != null && deletedIds.length > 0) {
                        (new LoginTask2(this.activity.getApplicationContext(), deletedIds, new LoginTask2.LoginCallback() {
                            @Override
                            public void onLoggedIn(Context context, String[] skinIds) {
                                // For each returned id the skin's files are deleted before its
                                // database record is purged.
                                int length = skinIds.length;

                                for (int i = 0; i < length; ++i) {
                                    String skinId = skinIds[i];
                                    BookshelfSkin.deleteSkinFiles(skinId, context);
                                    UpdateSkinsTask.this.skinManager.purgeSkin(skinId);
                                }

                            }

                            @Override
                            public void onFailed() {
                            }

                            @Override
                            public void onLoginFailed() {
                            }

                            @Override
                            public void onNetworkError() {
                            }
                        })).executeOnThreadPool(new Void[0]);
                    }

                    // The versionUp flag is cleared only after a successful fetch, so a failed
                    // fetch repeats these resets on the next run.
                    if (versionUp) {
                        AppPreferences.resetBookshelfDesignDelivery(this.activity.getApplicationContext());
                        AppPreferences.resetBookshelfDesignCheck(this.activity.getApplicationContext());
                        this.skinManager.markInternalDeleted();
                    }

                    // Resetting before the fetch makes the count shown in onUpdateFinished reflect
                    // this run only.
                    DepotSyncTask.resetProcessedCount();
                    resultCode = DepotSyncTask.fetchNextPage(this.activity);
                    if (resultCode == ApiResultCode.SUCCESS && versionUp) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("versionUp", false);
                        editor.apply();
                    }
                }

                // LOGIN_FAILED becomes EpubEmptyException, the same type as the no-token case, so
                // both lead to the notification prompt.
                if (resultCode == ApiResultCode.LOGIN_FAILED) {
                    error = new EpubEmptyException();
                } else if (resultCode != ApiResultCode.SUCCESS) {
                    error = new BookListVersionUpTask.BookListSyncException();
                }
            } catch (EpubException exception) {
                error = exception;
                boolean enabled = KReaderLog.enabled;
                if (enabled) {
                    KReaderLog.error("ServiceException:" + error);
                }
            }
        }

        // Posted on both success and error so the screen always reflects whatever the database now
        // holds.
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = UpdateSkinsTask.this.activity;
                if (activity instanceof BookshelfBaseActivity) {
                    ((BookshelfBaseActivity) UpdateSkinsTask.this.activity).refreshListAndLayout(true);
                } else if (activity instanceof CoverSelectImageActivity) {
                    ((CoverSelectImageActivity) UpdateSkinsTask.this.activity).notifyListener();
                }

            }
        };
        this.handler.post(this.refreshRunnable);
        return error;
    }

    protected Dialog createProgressDialog() {
        return new WaitDialog(this.activity);
    }

    protected void onUpdateFinished(Exception exception) {
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }

        // The count is static state in DepotSyncTask and is reset after the toast so later runs
        // start from zero.
        int processedCount = DepotSyncTask.getProcessedCount();
        if (processedCount > 0) {
            boolean enabled = KReaderLog.enabled;
            if (enabled) {
                KReaderLog.info("Toast: UpdateSkinsService : " + DepotSyncTask.getProcessedCount());
            }

            processedCount = DepotSyncTask.getProcessedCount();
            Context applicationContext = this.activity.getApplicationContext();
            // Formats a string resource with the processed count as its argument.
            String text = applicationContext.getString(2131755080, String.valueOf(processedCount));
            Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
            DepotSyncTask.resetProcessedCount();
        }

        // On EpubEmptyException a BookshelfBaseActivity shows a prompt and other activities do
        // nothing; every other outcome, including null, starts the version check.
        if (exception instanceof EpubEmptyException) {
            Activity activity = this.activity;
            if (activity instanceof BookshelfBaseActivity) {
                ((BookshelfBaseActivity) activity).showNotificationPrompt();
            } else if (activity instanceof CoverSelectImageActivity) {
                return;
            }

        } else {
            BookshelfVersionChecker.startCheck(this.activity, this.showErrors);
        }
    }

    @Override
    protected void onCancelled() {
        // progressDialog is set in onPreExecute, which runs before any cancellation callback.
        this.progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.onUpdateFinished((Exception) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built through createProgressDialog so a subclass can supply a different dialog; back
        // presses cannot close it.
        this.progressDialog = this.createProgressDialog();
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.handler = new Handler();
    }

}
