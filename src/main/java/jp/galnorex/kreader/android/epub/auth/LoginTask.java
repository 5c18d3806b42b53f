/*
 * Runs a device login off the main thread and turns its outcome into dialogs, preference changes,
 * bookshelf syncs and a final callback to whichever login screen started it. onPreExecute shows a
 * static wait dialog that all instances share. doInBackground first records whether the member is
 * already registered, then calls authenticate on the DeviceAuthenticator. onPostExecute hands the
 * returned step to handleResult, which branches on it. Some branches restart the flow: they store
 * a new step on the shared authenticator and launch a fresh LoginTask with the same arguments.
 * Many branches end in completeLogin, which either finishes the screen or refreshes the bookshelf.
 */
package jp.galnorex.kreader.android.epub.auth;

import jp.galnorex.kreader.android.epub.R;

import app.db.BookshelfInitializer;
import app.db.DatabaseHelper;

import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.BookshelfSyncTask3;
import app.sync.NicoMemberIdRequest;
import app.sync.UrlBuilder;

import app.net.EpubException;

import app.auth.token.TaskParam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.subscription.CourseStatusManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.ErrorCode;
import jp.galnorex.kreader.android.epub.support.ErrorDialogs;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;

import app.dialog.LayoutModes;
import app.dialog.WaitDialog;

public class LoginTask extends AsyncTaskWrapper {

    /**
     * Static, so every LoginTask, including the ones started by restartWithResult, shows and
     * dismisses the same wait dialog. It is created once in onPreExecute, using the context of the
     * first task that runs.
     */
    public static Dialog progressDialog = null;
    /**
     * Used for dialogs, preferences and syncs. Several branches cast it to Activity, so on those
     * paths it must be an Activity.
     */
    private final Context context;
    /**
     * Each constructor sets exactly one of the two callbacks and leaves the other null.
     * completeLogin, restartWithResult and handleResult pick their path by checking which one is
     * present.
     */
    private final LoginActivity.BaseLoginActions loginCallback;
    private final AdditionalLoginActivity.LoginDialogHelper additionalLoginCallback;
    /**
     * The same instance is passed to every restarted task. restartWithResult stores the requested
     * step on it before the new task calls authenticate on it.
     */
    private final DeviceAuthenticator authenticator;
    /**
     * In this class it is only passed on to restarted tasks.
     */
    private final boolean autoLogin;
    /**
     * May be null. Only the value 1 selects a specific branch in handleResult; null and every
     * other value take the fallback branches.
     */
    private final Integer loginMode;
    /**
     * Result of the registration check made in login before authentication. It chooses between the
     * first-login and continued-login paths, and in REREGISTER_AS_USED_DEVICE it decides whether
     * the user is asked first.
     */
    private boolean loggedIn;

    /**
     * Used by the additional login screen; the main-screen callback stays null.
     */
    public LoginTask(final boolean autoLogin, final Integer loginMode, final Context context, final AdditionalLoginActivity.LoginDialogHelper callback, final DeviceAuthenticator authenticator) {
        this.autoLogin = autoLogin;
        this.loginMode = loginMode;
        this.context = context;
        loginCallback = null;
        additionalLoginCallback = callback;
        this.authenticator = authenticator;
    }

    /**
     * Used by the main login screen; the additional-screen callback stays null.
     */
    public LoginTask(final boolean autoLogin, final Integer loginMode, final Context context, final LoginActivity.BaseLoginActions callback, final DeviceAuthenticator authenticator) {
        this.autoLogin = autoLogin;
        this.loginMode = loginMode;
        this.context = context;
        loginCallback = callback;
        additionalLoginCallback = null;
        this.authenticator = authenticator;
    }

    /**
     * Ends the login. With updateBookshelf false the screen closes: finishActivity for the
     * additional screen, logoutAndFinish for the main one. With true the additional screen
     * restarts its loader, while the main screen first runs a bookshelf sync. With no callback at
     * all, nothing happens.
     */
    private void completeLogin(final boolean updateBookshelf) {
        if (loginCallback == null) {
            if (additionalLoginCallback == null) {
                return;
            }
            additionalLoginCallback.dismissAuthDialog();

            if (!updateBookshelf) {
                additionalLoginCallback.finishActivity();
                return;
            }

            additionalLoginCallback.restartLoader();
            return;
        }

        // The shared dialog is dismissed before either outcome, so the sync below runs without it.
        loginCallback.dismissSharedDialog();

        if (!updateBookshelf) {
            loginCallback.logoutAndFinish();
            return;
        }

        BookshelfSyncTask3.start(context, true, new BookshelfSyncTask3.BookshelfSyncCallback() {
            @Override
            public void onResult(final String errorCode) {
                // A null or empty error code means the sync succeeded: the login loader finishes
                // the login. Any other code logs out and finishes.
                if (EpubTextUtils.isNullOrEmpty(errorCode)) {
                    loginCallback.restartLoginLoader();
                } else {
                    loginCallback.logoutAndFinish();
                }
            }
        });
    }

    /**
     * Retries authentication from a chosen step. The wait dialog is dismissed first because
     * onPreExecute of the new task skips showing a dialog that is already showing; dismissing it
     * here lets the new task show it fresh.
     */
    private void restartWithResult(final DeviceAuthenticator.AuthProcessStep status) {
        authenticator.setStep(status);

        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (loginCallback == null) {
            if (additionalLoginCallback != null) {
                // Only one callback is non-null, so the matching constructor is used and the new
                // task keeps the same screen binding.
                new LoginTask(autoLogin, loginMode, context, additionalLoginCallback, authenticator).executeOnThreadPool(new TaskParam[0]);
            }
        } else {
            new LoginTask(autoLogin, loginMode, context, loginCallback, authenticator).executeOnThreadPool(new TaskParam[0]);
        }
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return login();
    }

    /**
     * If the registration check throws EpubException, authentication is skipped and
     * NETWORK_CONNECTION_EXCEPTION is returned instead.
     */
    protected DeviceAuthenticator.AuthProcessStep login(final TaskParam... params) {
        try {
            // 認証前にログイン状態を確認する。
            setLoggedIn(new NicoMemberIdRequest(context, true).isRegistered());
        } catch (EpubException e) {
            return DeviceAuthenticator.AuthProcessStep.NETWORK_CONNECTION_EXCEPTION;
        }
        return authenticator.authenticate();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Runs on the main thread, called from onPostExecute, so it may build dialogs directly.
     */
    protected void handleResult(final DeviceAuthenticator.AuthProcessStep status) {
        switch (status) {
            // A device already registered to someone is re-registered without asking when the
            // member is already logged in or the flow came from the additional screen. Otherwise
            // the user is asked first.
            case REREGISTER_AS_USED_DEVICE:
                if (isLoggedIn() || (additionalLoginCallback != null)) {
                    KReaderLog.warn("isReletedUser : true");
                    restartWithResult(DeviceAuthenticator.AuthProcessStep.REGISTER_AS_ANOTHER_ACCOUNT);
                    break;
                }

                KReaderLog.warn("isReletedUser : false");
                final AlertDialog.Builder ignoredDeviceDialog = new AlertDialog.Builder(context);
                ignoredDeviceDialog.setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.dialog_message_ignored_device)
                        .setPositiveButton(R.string.ignored_device_positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // On confirmation: record that the bookshelf was ignored and must
                                // be registered, set the viewer flag, and restart as
                                // REREGISTER_AS_USED_DEVICE. Then clear the bookshelf preferences,
                                // close BookshelfListActivity and reset the shelf skin.
                                AppPreferences.setBeenIgnoredBookshelf(context, true);
                                AppPreferences.setIfRegisterBookshelf(context, true);
                                ((ApplicationStatus) context.getApplicationContext()).getViewerSettings().setFlag(true);
                                restartWithResult(DeviceAuthenticator.AuthProcessStep.REREGISTER_AS_USED_DEVICE);
                                BookshelfInitializer.clearPreferences(context);
                                ((ApplicationStatus) ((Activity) context).getApplication()).finishActivity(BookshelfListActivity.class);
                                AppPreferences.clearDefaultBookshelfSkin(context);
                            }
                        })
                        .setNegativeButton(R.string.dialog_negative_button_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Declining closes the screen without updating the bookshelf.
                                completeLogin(false);
                            }
                        }).create();

                // BW builds add a neutral info button and allow cancelling, and cancelling also
                // closes without an update. The dialog built inside this block is not used; the
                // settings stay on the builder and the dialog shown comes from the create call
                // below.
                if (BuildVariant.isBwBuild()) {
                    ignoredDeviceDialog.setNeutralButton(R.string.dialog_cancel_message_info, null)
                            .setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    completeLogin(false);
                                }
                            }).create();
                }

                final AlertDialog ignoredDeviceAlertDialog = ignoredDeviceDialog.create();
                ignoredDeviceAlertDialog.show();

                // The button can only be fetched after show. Replacing its click listener through
                // the View bypasses the dialog's own handler, so tapping it opens the service root
                // URL in a browser and leaves the dialog open.
                Button neutralButton = ignoredDeviceAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getRootUrl(context)));
                        context.startActivity(intent);
                    }
                });
                break;

            // The user cancelled, so the screen closes without updating the bookshelf.
            case CANCELED:
                completeLogin(false);
                break;

            // The handler compares the exact class name of the context, so only LoginActivity or
            // AdditionalLoginActivity themselves, not subclasses, complete the login when the user
            // taps. The wait dialog is dismissed right away, without waiting for the tap.
            case NETWORK_CONNECTION_EXCEPTION:
                ErrorDialogs.showGenericErrorDialog(context, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String activityName = ((Activity) context).getClass().getName();
                        if (activityName.equals(LoginActivity.class.getName())) {
                            // LoginActivityより呼び出された場合
                            completeLogin(false);
                        } else if (activityName.equals(AdditionalLoginActivity.class.getName())) {
                            // AdditionalLoginActivityより呼び出された場合
                            completeLogin(false);
                        }
                    }
                });

                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                break;

            // Both the button and a cancel close the screen without updating the bookshelf.
            case CANNOT_RESET_DEVICES:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(R.string.dialog_message_cannotreset_devices).setPositiveButton(R.string.dialog_positive_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        completeLogin(false);
                    }
                }).setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                completeLogin(false);
                            }
                        })
                        .show();
                break;

            // The positive button retries as RESET_ALL_DEVICES through a new task. The negative
            // button or a cancel closes without updating.
            case TOO_MANY_DEVICES:
                AlertDialog.Builder tooManyDevicesDialog = new AlertDialog.Builder(context);
                tooManyDevicesDialog.setMessage(context.getString(R.string.dialog_message_too_many_devices))
                        .setPositiveButton(R.string.dialog_positive_button_text_rename_card, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                restartWithResult(DeviceAuthenticator.AuthProcessStep.RESET_ALL_DEVICES);
                            }
                        }).setNegativeButton(R.string.dialog_negative_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        completeLogin(false);
                    }
                }).setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                completeLogin(false);
                            }
                        }).show();
                break;

            // Marks the app as initialized before any branch, including the EXCEPTION restarts
            // below.
            case AUTHENTICATED:
                AppInitializer.initialized = true;

                // Additional-screen path. A missing callback, a null loginMode or any mode other
                // than 1 restarts with the EXCEPTION step.
                if (loginCallback == null) {
                    if (additionalLoginCallback == null) {
                        restartWithResult(DeviceAuthenticator.AuthProcessStep.EXCEPTION);
                        break;
                    }

                    if (loginMode == null) {
                        restartWithResult(DeviceAuthenticator.AuthProcessStep.EXCEPTION);
                        break;
                    }

                    // Mode 1 records the combined login status, runs one background sync and then
                    // completes with a bookshelf update, which restarts the additional screen's
                    // loader.
                    switch (loginMode.intValue()) {
                        case 1:
                            AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
                            BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
                                @Override
                                public void onDone() {
                                    completeLogin(true);
                                }
                            });
                            break;

                        default:
                            restartWithResult(DeviceAuthenticator.AuthProcessStep.EXCEPTION);
                            break;

                    }
                    break;

                } else {
                    // Main-screen status choice. A TW build always records NICO_BW_LOGIN_ALL.
                    // Otherwise, for example, loginMode 1 gives NICO_LOGIN_ONLY, while null or 2
                    // gives BW_LOGIN_ONLY.
                    if (BuildVariant.isTwBuild()) {
                        AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
                    } else {
                        if (loginMode == null) {
                            AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
                        } else {
                            switch (loginMode.intValue()) {
                                case 1:
                                    AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.NICO_LOGIN_ONLY);
                                    break;

                                default:
                                    AppPreferences.setLoginStatus(context, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
                                    break;
                            }
                        }
                    }

                    // Not yet registered, which the log names as the first login after install or
                    // a change of account. Two background syncs run one after the other, and the
                    // unpurchased-book display preferences are set between them. The break skips
                    // the shared tail below, so the tab key is not removed here.
                    if (!isLoggedIn()) {
                        KReaderLog.warn("インストール後、または端末登録アカウントが変更されたログイン");
                        BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
                            @Override
                            public void onDone() {
                                if (LoginState.isNicoLoginOnly(context)) {
                                    // Only the first time, for a Nico-only login: hide the
                                    // initial-display flag, show unpurchased books, and default
                                    // the list to series order with cover view.
                                    if (AppPreferences.isUnpurchaseInitialDisplay(context)) {
                                        AppPreferences.setUnpurchaseInitialDisplay(context, false);
                                        AppPreferences.setUnpurchaseBookDisplayStatus(context, true);
                                        // The same package-named preferences file that the tail
                                        // below edits.
                                        SharedPreferences.Editor pref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                                        pref.putString("orderBy", BookListBase.SortOrder.ORDER_BY_SERIES.toString());
                                        pref.putString("MyBookListActivityDisplayType", BookListAdapter.DisplayStyle.COVER.toString());
                                        pref.apply();
                                    }
                                } else {
                                    // Any other login status turns the unpurchased display off.
                                    AppPreferences.setUnpurchaseInitialDisplay(context, false);
                                    AppPreferences.setUnpurchaseBookDisplayStatus(context, false);
                                }
                                BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
                                    @Override
                                    public void onDone() {
                                        completeLogin(true);
                                    }
                                });
                            }
                        });
                        break;

                    } else {
                        // Continued login: the member was already registered before this
                        // authentication.
                        KReaderLog.warn("同時ログインからの継続ログイン");

                        // Both flags are read before any preference is changed in this branch.
                        boolean reservationCheck = AppPreferences.isReservationCheck(context);
                        boolean receiveInfoState = AppPreferences.isReceiveInfoMessageState(context);
                        // When the login is not Nico-only, the my-books and external-link paging
                        // state (exec date and next URL) is cleared to empty strings.
                        if (!LoginState.isNicoLoginOnly(context)) {
                            AppPreferences.setMyBooksExecDate(context, "");
                            AppPreferences.setMyBooksNestUrl(context, "");

                            AppPreferences.setMyExternalLinkExecDate(context, "");
                            AppPreferences.setMyExternalLinkNextUrl(context, "");
                        } else {
                            // Nico-only with the reservation check on re-registers the device for
                            // the stored member id. The listener passed overrides nothing.
                            if (reservationCheck) {
                                int memberId = AppPreferences.getMemberId(context);
                                new DeviceRegistrar(context).registerWithListener(memberId, new DeviceRegistrar.Listener() {
                                });
                            }

                            // A static flag on LoginActivity. When it is set, the same paging
                            // state is cleared here as well.
                            if (LoginActivity.skipLoginScreen) {
                                AppPreferences.setMyBooksExecDate(context, "");
                                AppPreferences.setMyBooksNestUrl(context, "");
                                AppPreferences.setMyExternalLinkExecDate(context, "");
                                AppPreferences.setMyExternalLinkNextUrl(context, "");
                            }

                            // Stores every course flag as false for the Nico-only login.
                            CourseStatusManager courseStatus = new CourseStatusManager();
                            courseStatus.storeAllFlags(context, false);
                        }

                        // Re-registers the push token when info messages are enabled. Success and
                        // failure are only logged, and login continues either way.
                        if (receiveInfoState) {
                            new DeviceTokenRegistrar((Activity) context).register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                                @Override
                                public void onComplete() {
                                    KReaderLog.warn("changeRegistedMemberId.onComplete");
                                }

                                @Override
                                public void onError(final ApiResultCode errorCode) {
                                    KReaderLog.warn("changeRegistedMemberId.onFailed");
                                }
                            });
                        }
                    }

                    // Reached only on the continued-login path. commit writes synchronously, so
                    // the tab key is gone before the sync below starts.
                    SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove("nicoBwTabBwTabSelected");
                    editor.commit();

                    // After the sync, login completes with a bookshelf update at once unless all
                    // four hold: BW-only login, layout size not valid, buy-member fix pending, and
                    // a BW build. For example, a BW-only login on a valid layout completes
                    // straight away. Only when all four hold is the user asked about resetting the
                    // shelf location.
                    BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
                        @Override
                        public void onDone() {
                            if (!LoginState.isBwLoginOnly(context)) {
                                completeLogin(true);
                                return;
                            }

                            if (LayoutModes.isValidLayoutSize(context)) {
                                completeLogin(true);
                                return;
                            }

                            if (!AppPreferences.isBuyMemberFix(context)) {
                                completeLogin(true);
                                return;
                            }

                            if (!BuildVariant.isBwBuild()) {
                                completeLogin(true);
                                return;
                            }

                            new AlertDialog.Builder(context).setMessage(R.string.dialog_message_resetbookshelflocation)
                                    .setPositiveButton(R.string.dialog_positive_button_text_rename_card, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            // The single-thread executor only posts a runnable
                                            // back to the main looper. The flag reset, the
                                            // dismissal and the completion therefore all run on
                                            // the main thread. shutdown still lets the submitted
                                            // task run.
                                            ExecutorService executor = Executors.newSingleThreadExecutor();

                                            progressDialog.show();

                                            executor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Resets the buy-member flags in the shelf store,
                                                            // then clears the pending preference so the check
                                                            // above is false on later logins.
                                                            DatabaseHelper.getShelfStore(context).resetBuyMemberFlags();
                                                            progressDialog.dismiss();
                                                            AppPreferences.setBuyMemberFix(context, false);
                                                            completeLogin(true);
                                                        }
                                                    });
                                                }

                                            });
                                            executor.shutdown();
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_negative_button_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Declining also clears the pending flag, so the
                                            // question is not asked again, and login completes
                                            // with an update.
                                            AppPreferences.setBuyMemberFix(context, false);
                                            completeLogin(true);
                                        }
                                    }).setCancelable(false)
                                    .show();

                        }
                    });
                }
                break;

            // Shows the error dialog with code API_E0001, and tapping it closes the screen without
            // an update. The wait dialog is dismissed right away.
            case EXCEPTION:
                ErrorDialogs.showErrorDialog(context, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        completeLogin(false);
                    }
                }, ErrorCode.API_E0001);

                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                break;

            // Other steps, such as REGISTER_AS_ANOTHER_ACCOUNT or RESET_ALL_DEVICES if returned,
            // do nothing here, and the wait dialog is left as it is.
            default:
                break;

        }
    }

    /**
     * Set from the registration check in login, on the background thread. It is read in
     * handleResult after the task finishes.
     */
    public void setLoggedIn(final boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * login always returns an AuthProcessStep, so the cast holds.
     */
    @Override
    protected void onPostExecute(final Object result) {
        handleResult((DeviceAuthenticator.AuthProcessStep) result);
    }

    /**
     * The dialog is created only while the static field is null, so later tasks reuse the first
     * one along with its context.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog == null) {
            // ログイン時の待ち時間対応
            progressDialog = new WaitDialog(context, R.string.dialog_message_login_wait);
            progressDialog.setCancelable(false);
        }

        // A task may start while the shared dialog is still up. Showing it again is skipped in
        // that case.
        if (progressDialog.isShowing()) {
            return;
        }

        progressDialog.show();
    }

}
