/*
 * Static helpers that decide, store and report whether the user is entered in each subscription
 * course, either for one book or for all courses. Each public entry point builds a new
 * SubscriptionManager and uses its CourseStatusManager as the shared result object. It then either
 * answers the StatusListener at once or starts a worker thread with a task that gets the same
 * Handler for posting back. The AppPreferences setting for each CourseKind id is read to choose
 * which courses to act on, and is written when an entry is found or lost. Several paths act only
 * when BuildVariant.isBwBuild() is true; otherwise every course gets one blanket result from
 * allCoursesWith.
 */
package app.subscription;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.DatabaseHelper;

import app.sync.ApiResultCode;

import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;

import app.subscription.CourseStatusManager.CourseKind;
import app.subscription.CourseStatusManager.EntryResult;
import app.subscription.CourseStatusManager.StatusListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

/**
 * 定期購読の登録状態に関する処理
 *
 * @category Subscription
 */
public abstract class SubscriptionUtil {

    //API結果コードごとのエラーメッセージ
    static final Map errorMessages = new HashMap();
    static {
        // Keys are ApiResultCode values and values are string resource ids, kept in a raw Map, so
        // getErrorMessage casts on lookup. Several codes share one message: an invalid UUID and
        // missing data both give the unauthorized title. Any code not put here falls back to a
        // generic message.
        errorMessages.put(ApiResultCode.E09001_INVALID_UUID, R.string.modal_title_common_alert_unauthorized);  //アカウントなし
        errorMessages.put(ApiResultCode.E99001_DATA_NOT_FOUND, R.string.modal_title_common_alert_unauthorized);  //データなし
        errorMessages.put(ApiResultCode.E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR, R.string.modal_body_common_alert_unauthorized);    //登録なし
        errorMessages.put(ApiResultCode.E16002_KSUBSCRIPTION_INVALID_UUID_ERROR, R.string.modal_title_common_alert_unauthorized);  //ユーザー認証不正
        errorMessages.put(ApiResultCode.E16006_KSUBSCRIPTION_ALREADY_LIMIT_ERROR, R.string.subscription_max_count); //限度数をオーバーした場合
        errorMessages.put(ApiResultCode.E08021_INVALID_PARAMETER, R.string.modal_body_common_alert_subscription_error); //リクエストで正しくないパラメータが指定された場合
        errorMessages.put(ApiResultCode.UNEXPECTED_ERROR, R.string.modal_body_common_alert_subscription_error); //想定外の例外が発生した場合
        errorMessages.put(ApiResultCode.NETWORK_ERROR, R.string.network_error);
    }

    // 設定に応じて各コースの登録状態を更新し、コースの書籍を削除する
    public static void refreshEntries(final Context context) {
        // values() yields every CourseKind, so each course gets a state before deletion runs.
        final CourseKind[] AllCources = CourseStatusManager.CourseKind.values();
        final CourseStatusManager courseStatuses = new CourseStatusManager();

        // In any other build variant this method changes nothing and shows no toast.
        if (BuildVariant.isBwBuild()) {
            for (CourseKind kind : AllCources) {
                // The course states mirror the saved settings. An enabled course becomes ENTRY and
                // a disabled one becomes NOT_ENTRY.
                if(AppPreferences.isSettingEnabledForCode(context, kind.getId())) {
                    courseStatuses.setState(kind.getId(),
                            CourseStatusManager.EntryState.ENTRY.getCode());
                }else{
                    courseStatuses.setState(kind.getId(),
                            CourseStatusManager.EntryState.NOT_ENTRY.getCode());
                }
            }

            // A count above zero shows the deleted-books message, and zero or less shows the
            // unauthorized message. Toast.makeText is called directly, so the calling thread needs
            // a Looper, normally the UI thread.
            if (new SubscriptionManager().deleteCourseBooks(context, courseStatuses) > 0){
                Toast.makeText(context, R.string.modal_body_book_deleted, Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, R.string.modal_body_common_alert_unauthorized, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * エラー表示ありでエントリー状態の確認を行う
     *
     * @param context          コンテキスト
     * @param bookUuid         書籍UUID
     * @param handler          処理ハンドラ
     * @param listener         変更通知リスナー
     */
    public static void confirmEntry(final Context context,
                                    final String bookUuid,
                                    final Handler handler,
                                    final StatusListener listener) {
        // Error display is always on here; confirmEntryAsync does the real work.
        confirmEntryAsync(context, bookUuid, handler, true, listener);
    }

    /**
     * 書籍のエントリー状態の確認を別スレッドで開始する
     *
     * @param context          コンテキスト
     * @param bookUuid         書籍UUID
     * @param handler          処理ハンドラ
     * @param showErrorToast   エラー表示を行うならtrue
     * @param listener         変更通知リスナー
     */
    public static void confirmEntryAsync(final Context context,
                                         final String bookUuid,
                                         final Handler handler,
                                         final boolean showErrorToast,
                                         final StatusListener listener) {
        final SubscriptionManager subscriptionManager = new SubscriptionManager();
        // The task gets the manager's own CourseStatusManager, so it fills in the same object it
        // reports through.
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;

        // A null UUID is answered on the caller's thread with FALIED_OTHER for every course, and
        // no thread is started.
        if (bookUuid == null) {
            listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
            return;
        }

        if (BuildVariant.isBwBuild()) {
            // Only this build variant checks the book on a worker thread. Other variants get
            // FALIED_OTHER at once.
            new Thread(new EntryTask(context, bookUuid, handler, showErrorToast, listener, subscriptionManager, courseStatuses)).start();
        } else {
            listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
        }
    }

    /**
     * 登録ユーザーの書籍情報のロードを行う
     *
     * @param context          コンテキスト
     * @param handler          処理ハンドラ
     * @param listener         変更通知リスナー
     */
    public static void syncAllEntries(final Context context,
                                      final Handler handler,
                                      final StatusListener listener) {

        final SubscriptionManager subscriptionManager = new SubscriptionManager();
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;
        // The empty results map is handed to EntryLoadTask to fill. Unlike most entry points, no
        // build-variant check is made first.
        final HashMap results = new HashMap<CourseKind, EntryResult>();

        new Thread(new EntryLoadTask(handler, listener, courseStatuses, context, subscriptionManager, results)).start();
    }

    /**
     * 書籍の有効・無効と最終確認日時を確認し、結果を通知する
     *
     * @param context          コンテキスト
     * @param bookUuid         書籍UUID
     * @param handler          処理ハンドラ
     * @param showErrorToast   エラー表示を行うならtrue
     * @param listener         変更通知リスナー
     */
    static void processEntry(final Context context,
                             final String bookUuid,
                             final Handler handler,
                             final boolean showErrorToast,
                             final StatusListener listener,
                             final SubscriptionManager subscriptionManager,
                             final CourseStatusManager courseStatuses) {

        // The book lookup is local: findBook reads the bookshelf database through a writable
        // connection.
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        final SQLiteDatabase bookDb = dbHelper.getWritableDatabase();
        final BookDatabase bookdb = new BookDatabase(context, bookDb);
        BookInfoSource entry = bookdb.findBook(bookUuid);
        // A missing book or one that isn't available posts FALIED_OTHER for all courses and, if
        // asked, a network-error toast.
        if (entry == null || entry.isAvailable(context) == false) {
            //無効な書籍の場合 エラーを通知
            handler.post(new Runnable() {
                public void run() {
                    listener.onStatesUpdated(courseStatuses.allCoursesWith(EntryResult.FALIED_OTHER));
                    if (showErrorToast) {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            //最終確認日時を確認
            Date lastConfirmDate = subscriptionManager.getLastUpdateDate(context, bookUuid);
            // With no stored confirmation date, control falls through to the listener call at the
            // end of the method, which is made directly rather than posted.
            if (lastConfirmDate != null) {
                Date sysDate = new Date(System.currentTimeMillis());

                //24時間前の日時
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sysDate);
                // Calendar.HOUR with -24 moves the time back a full 24 hours, so limit_date is
                // exactly one day before now.
                calendar.add(Calendar.HOUR, -24);
                Date limit_date = calendar.getTime();

                // These logs show the two comparisons that pick the branch below.
                KReaderLog.debug("+++ sysDate.compareTo(lastConfirmDate)   :" + sysDate.compareTo(lastConfirmDate));
                KReaderLog.debug("+++ limit_date.compareTo(lastConfirmDate):" + limit_date.compareTo(lastConfirmDate));

                //システム日時 < 最終確認時間 ・・・システム日時が更新されている場合がある->チェックを行う。
                if (sysDate.compareTo(lastConfirmDate) < 0 ) {
                    //システム日時 < 最終確認時間 の場合、エラーとする。
                    handler.post(new EntryErrorTask(showErrorToast, context, listener, courseStatuses));
                    // Each branch posts exactly one result and returns, so the later branches
                    // never post a second one.
                    return;
                }

                //最終確認から24時間以内なら登録済みとする
                if (limit_date.compareTo(lastConfirmDate) <= 0 ) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onStatesUpdated(courseStatuses.allCoursesWith(EntryResult.SUCCESS_ENTRY));
                        }
                    });
                    return;
                }

                handler.post(new EntryErrorTask(showErrorToast, context, listener, courseStatuses));
                return;
            }

            // Reached only for an available book with no confirmation date.
            listener.onResultsUpdated(courseStatuses.allCoursesWith(EntryResult.FALIED_OTHER));
        }
    }

    /**
     * 書籍の権利を確認し、結果に応じて登録状態を更新する
     *
     * @param context          コンテキスト
     * @param bookUuid         書籍UUID
     * @param showErrorToast   エラー表示を行うならtrue
     * @param handler          処理ハンドラ
     * @param listener         変更通知リスナー
     * @return 権利が確認できた場合true
     */
    public static boolean checkEntryStatus(final Context context,
                                           final String bookUuid,
                                           final boolean showErrorToast,
                                           final Handler handler,
                                           final StatusListener listener) {

        SubscriptionManager subscriptionManager = new SubscriptionManager();
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;
        // The result code picks one of four paths. NOT_ENTRY deletes books and turns courses off.
        // A timeout goes to registerEntries with error display forced off. SUCCESS returns true.
        // Any other code reports FALIED_OTHER. Only SUCCESS returns true.
        final ApiResultCode errorCode = subscriptionManager.fetchBookRights(context, bookUuid);
        if (ApiResultCode.E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR == errorCode) {

            //すべての書籍を削除し、エントリーを無効にする。
            int deleted_count = subscriptionManager.deleteAllBooks(context);
            // The books are deleted on the calling thread before this Runnable is posted, and the
            // Runnable captures the count.
            handler.post(new Runnable() {
                public void run() {
                    // Every course setting is turned off, whatever its earlier value.
                    for (CourseKind courseKind : courseStatuses.courseKinds()) {
                        AppPreferences.setSettingForCode(context, courseKind.getId(), false);
                    }
                    // Both branches end the same way, with NO_ENTRY for all courses and
                    // StoreLauncher.authPending set. Only the toast depends on showErrorToast.
                    if (!showErrorToast) {
                        listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                        StoreLauncher.authPending = true;
                        return;
                    }
                    if (deleted_count > 0){
                        Toast.makeText(context, context.getString(R.string.modal_body_book_deleted), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, context.getString(R.string.modal_body_common_alert_unauthorized), Toast.LENGTH_LONG).show();
                    }
                    listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                    StoreLauncher.authPending = true;
                }
            });
        } else if (ApiResultCode.SUBSCRIPTION_TIMEOUT == errorCode) {
            //登録APIで通信チェック
            registerEntries(context, bookUuid, false, handler, listener, subscriptionManager, courseStatuses);
        } else if (ApiResultCode.SUCCESS == errorCode) {
            return true;
        } else {
            //エラーを通知し、必要であればエラーメッセージを表示する。
            handler.post(new Runnable() {
                public void run() {
                    listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                    if (showErrorToast) {
                        // getErrorMessage turns the code into text, and a code not in the table
                        // gets the generic message. The dialog can't be cancelled, so only OK
                        // closes it.
                        new AlertDialog.Builder(context)
                                .setMessage(getErrorMessage(context, errorCode))
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }
                }
            });
        }

        return false;
    }

    /**
     * 書籍数が上限未満であれば購読登録を別スレッドで行う
     *
     * @param context           コンテキスト
     * @param bookUuid          書籍UUID
     * @param showErrorToast    エラー表示を行うか
     * @param handler           処理ハンドラ
     * @param listener          変更通知リスナー
     */
    public static void addEntry(final Context context,
                                final String bookUuid,
                                boolean showErrorToast,
                                final Handler handler,
                                final StatusListener listener) {

        final SubscriptionManager subscriptionManager = new SubscriptionManager();
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;
        // With no network, registerEntries runs first. The checks below still run after it.
        if(NetworkUtils.isNetworkAvailable(context) == false) {
            registerEntries(context, bookUuid, showErrorToast, handler, listener, subscriptionManager, courseStatuses);
        }

        // A null UUID is answered on the caller's thread with FALIED_OTHER for all courses.
        if (bookUuid == null) {
            listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
            return;
        }

        final BookDatabase bookdb = new BookDatabase(context, new DatabaseHelper(context).getWritableDatabase());
        // The limit is 150 local books: 149 starts EntryInstallTask, while 150 or more gives
        // MAX_COUNT.
        int baseBooks = bookdb.countLocalAdultBooks();
        if (baseBooks < 150) {
            new Thread(new EntryInstallTask(bookUuid, subscriptionManager, context, courseStatuses, listener, showErrorToast, handler)).start();
        } else {
            if (showErrorToast) {
                // With error display on, the listener hears MAX_COUNT only after OK is tapped. The
                // dialog can't be cancelled, so that tap is the only way it closes.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.subscription_entry_limit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, final int which) {
                                listener.onResultsUpdated(courseStatuses.allCoursesWith(EntryResult.MAX_COUNT));
                            }
                        })
                        .show();
            } else {
                // Without error display, MAX_COUNT is reported at once on the caller's thread.
                listener.onResultsUpdated(courseStatuses.allCoursesWith(EntryResult.MAX_COUNT));
            }
        }
    }

    /**
     * Looks for a course whose setting is off and, on the first one found, deletes course books
     * once. A nonzero deletion count reports FALIED_OTHER. When every course is enabled, nothing
     * is deleted and only StoreLauncher.authPending is set.
     */
    public static void registerEntries(final Context context,
                                       final String bookUuid,
                                       boolean showErrorToast,
                                       final Handler handler,
                                       final StatusListener listener,
                                       final SubscriptionManager subscriptionManager,
                                       final CourseStatusManager courseStatuses) {

        int deleted_count = 0;
        // getCourseList is unchecked and is cast to a List of CourseKind.
        for (CourseKind courseKind : (List<CourseKind>) courseStatuses.getCourseList()) {
            boolean enableShowAdultBooks = AppPreferences.isSettingEnabledForCode(context, courseKind.getId());
            if (enableShowAdultBooks) {
                // Enabled courses are skipped, so deletion happens only when some course is turned
                // off.
                continue;
            }

            // deleteCourseBooks gets the whole status object, not just this course.
            deleted_count = subscriptionManager.deleteCourseBooks(context, courseStatuses);

            if (showErrorToast) {
                // Toasts are posted through the handler, so this method can run on a worker
                // thread.
                if(deleted_count <= 0)
                {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.modal_body_common_alert_unauthorized, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else
                {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.modal_body_book_deleted, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // The break limits the loop to one deletion pass, even when several courses are off.
            break;
        }

        // For example, deleting 3 books reports FALIED_OTHER and, if asked, a network-error toast,
        // then returns. With 0 deleted, the method only sets authPending.
        if (deleted_count != 0) {
            listener.onResultsUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
            if (showErrorToast) {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }
        // Reached only when the deletion count is zero, including the case where no course was
        // off.
        StoreLauncher.authPending = true;
    }

    /**
     * 登録処理の結果に応じたメッセージ表示を行う
     *
     * @param context           コンテキスト
     * @param allCodeResult     取得結果の集合
     */
    public static void showEntryErrors(final Context context,
                                       final HashMap allCodeResult) {

        // Results are handled in enum order. A login-type result or NO_TARGET shows a dialog and
        // ends the walk. Deletion and no-entry results show a toast and turn the course off. Any
        // other result is skipped.
        final CourseKind[] AllCources = CourseStatusManager.CourseKind.values();

        if (BuildVariant.isBwBuild()) {
            for (CourseKind kind : AllCources) {
                // A course missing from the map gives null here and falls to the final continue.
                EntryResult returnCode = (EntryResult) allCodeResult.get(kind);
                if (EntryResult.NO_COURSE_INFO == returnCode ||
                        EntryResult.LOGIN_FAILED == returnCode) {
                    //ログイン処理を実施させる
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.titile_login_failed)
                            .setMessage(R.string.messsage_login_failed)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface d, final int which) {
                                    AppInitializer.startLoginActivity(context);
                                }
                            }).show();

                    // NO_COURSE_INFO turns the course on, the opposite of the other failure cases.
                    // This happens right away, not when OK is tapped.
                    if (EntryResult.NO_COURSE_INFO == returnCode) {
                        AppPreferences.setSettingForCode(context, kind.getId(), true);
                    }
                    // Courses after this one are not looked at.
                    return;
                } else if (EntryResult.NOENTRY_CONTENTS_DELETED == returnCode) {
                    Toast.makeText(context, R.string.modal_body_book_deleted, Toast.LENGTH_LONG).show();
                } else if (EntryResult.NO_ENTRY == returnCode ||
                        EntryResult.NICO_ONLY == returnCode) {
                    Toast.makeText(context, R.string.modal_body_common_alert_unauthorized, Toast.LENGTH_LONG).show();
                } else if (EntryResult.NO_TARGET == returnCode) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.modal_body_common_alert_subscription_error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                    return;
                } else {
                    // continue skips the setting change below, so SUCCESS_ENTRY and any unlisted
                    // result leave the course setting as it was.
                    continue;
                }

                // Reached only after a deletion or no-entry toast.
                AppPreferences.setSettingForCode(context, kind.getId(), false);
            }
        }
    }

    public static String getErrorMessage(Context context, ApiResultCode errorCode) {
        // A code that isn't in the table gives null and falls back to the generic subscription
        // error message.
        Integer resId = (Integer) errorMessages.get(errorCode);
        if (resId != null) {
            return context.getString(resId);
        } else {
            return context.getString(R.string.subscription_error_message_others);
        }
    }

    /**
     * 登録済みのライブラリがあるかを確認し、実施する
     *
     *
     * @param context          コンテキスト
     * @param handler          処理ハンドラ
     * @param listener         変更通知リスナー
     */
    public static void updateEntries(final Context context,
                                             final Handler handler,
                                             final CourseStatusManager.StatusListener listener) {
        // Built the same way as syncAllEntries, but the worker runs EntryCheckTask. No
        // build-variant or network check is made here.
        final SubscriptionManager subscriptionManager = new SubscriptionManager();
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;
        final HashMap results = new HashMap<CourseKind, EntryResult>();

        new Thread(new EntryCheckTask(handler, listener, courseStatuses,
                subscriptionManager, context, results)).start();
    }

    /*
            Insert the updated books into the local bookshelf database

            context : Context
            list    : List
     */
    static void saveEntries(Context context, List list) {
        // A null or empty list returns before any database is opened.
        if(list == null) return;

        int size = list.size();
        if(size < 1) return;

        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final BookDatabase bookdb = new BookDatabase(context, db);
        SubscriptionManager manager = new SubscriptionManager();

        // findUpdatedBooks compares the list with the bookshelf database, and only what it returns
        // is inserted.
        List<ProductInfo> new_list = manager.findUpdatedBooks(context, list, bookdb);
        if(new_list == null) return;

        int newsize = new_list.size();
        if(newsize <= 0) return;

        // One PurchasedBook is reused, with its product replaced before each insert.
        PurchasedBook pb = new PurchasedBook();
        for(ProductInfo pi : new_list) {
            pb.setProduct(pi);
            bookdb.insertProduct(pb);
        }
    }

    // 最近の書籍があれば別スレッドでコースの登録状態を確認する
    public static void loadEntries(final Context context,
                                   Handler handler,
                                   StatusListener listener) {
        final SubscriptionManager subscriptionManager = new SubscriptionManager();
        final CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;

        // No network gives SUCCESS_ENTRY. Network in another build variant gives NO_ENTRY. Network
        // in this variant with no recent books gives SUCCESS_ENTRY. Only with recent books does
        // CourseEntryTask run on a worker thread.
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (BuildVariant.isBwBuild()) {
                final List<ProductInfo> recentEntries = subscriptionManager.getRecentBooks(context);
                if (recentEntries != null && recentEntries.size() != 0) {
                    new Thread(new CourseEntryTask(subscriptionManager, context, recentEntries, courseStatuses, handler, listener)).start();
                } else {
                    listener.onStatesUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
                }
            } else {
                listener.onStatesUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
            }
        } else {
            listener.onStatesUpdated(courseStatuses.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
        }
    }

    /**
     * SUCCESS_ENTRY turns a course on, and any other result or a missing entry turns it off. A
     * toast is shown only when the course was on before and the result is NOENTRY_CONTENTS_DELETED
     * or NO_ENTRY.
     */
    public static void showEntryResults(final Context context, final HashMap allCodeResult) {
        final CourseKind[] AllCources = CourseStatusManager.CourseKind.values();

        if (BuildVariant.isBwBuild()) {
            for (CourseKind kind : AllCources) {
                // The setting is read before it is changed, so the toast depends on the earlier
                // value.
                boolean enableShowAdultBooks = AppPreferences.isSettingEnabledForCode(context, kind.getId());

                // The raw map returns Object, but == works because the enum constants are
                // singletons.
                if (EntryResult.SUCCESS_ENTRY == allCodeResult.get(kind)) {
                    //登録あり＞公開設定をtrueにする
                    AppPreferences.setSettingForCode(context, kind.getId(), true);
                } else {
                    // The loop runs at most once because every path ends in break. It acts as a
                    // guarded block that picks at most one toast.
                    while (enableShowAdultBooks) {
                        if (EntryResult.NOENTRY_CONTENTS_DELETED == allCodeResult.get(kind)) {
                            //未登録・コンテンツ削除・公開設定ON＞公開設定をfalseにする
                            Toast.makeText(context, context.getString(R.string.modal_body_book_deleted), Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (EntryResult.NO_ENTRY == allCodeResult.get(kind)) {
                            //未登録・公開設定ON＞公開設定をfalseにする
                            Toast.makeText(context, context.getString(R.string.modal_body_common_alert_unauthorized), Toast.LENGTH_LONG).show();
                            break;
                        }
                        break;
                    }

                    // Reached for every result other than SUCCESS_ENTRY, whether or not a toast
                    // was shown.
                    AppPreferences.setSettingForCode(context, kind.getId(), false);
                }
            }
        }
    }
}
