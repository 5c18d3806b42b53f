package jp.galnorex.kreader.android.epub.bookshelf;

import app.auth.token.TokenStore;
import db.BookshelfBooksDao;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.book.storage.BookImportTask;
import app.sync.ApiResultCode;
import app.sync.BookDownloadTask2;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.NonSwipeViewPager;
import version.VersionNumber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.support.ViewerSettingsMigrator;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider, ViewPager.OnPageChangeListener {
    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    private View.OnClickListener itemClickListener = new BookshelfToggleEditModeListener(this);
    private List shelfIds = new ArrayList<>();
    BookshelfDao bookshelfDao;
    BookshelfDao2 bookshelfDao2;
    BookshelfBooksDao bookshelfBooksDao;
    SQLiteDatabase db;
    long shelfId;
    int currentPage;
    private boolean mB;
    private NonSwipeViewPager pager;
    private int dimAlpha = 255;
    private static boolean sShelfLocked;
    public static boolean editModeActive;

    /**
     * Runs in one transaction, so the shelf_books deletes and books_local updates commit together
     * or not at all; endTransaction in the finally block rolls everything back if any step throws
     * before setTransactionSuccessful.
     */
    private void moveBooksToShelf(long vid) {
        ArrayList<BookInfoSource> moveables = new ArrayList();
        List<BookInfoSource> books = bookshelfDao.getBookshelfBooks2(vid);
        int idx;
        db.beginTransaction();
        try {
            // 本棚移動可能な書籍だけ選択する
            for (BookInfoSource book : books) {
                // Only books with a valid, non-null status code are moved. Others stay where they
                // are.
                boolean isValidStatus = StatusCodes.isValidCode(book.getDescription());
                if(!isValidStatus)
                    continue;
                String status = book.getDescription();
                if (status == null)
                    continue;
                moveables.add(book);
            }
            // The count read here is the base display order for appended books. moveToFirst is not
            // checked, so the query must always return a row.
            try (Cursor cur = db.rawQuery(BookshelfDao.BOOKSHELF_COUNT_QUERY, null)) {
                cur.moveToFirst();
                idx = cur.getInt(0);
            }

            // 操作対象書籍のUUIDをリストアップ
            List<String> ids = new ArrayList<String>();
            for (BookInfoSource moveable : moveables) {
                ids.add(moveable.getVersion());
            }
            String[] bookIds = ids.toArray(new String[0]);

            // 移動先にすでに存在する書籍と移動書籍の関係を調べておく
            String joined = EpubTextUtils.joinQuoted(bookIds, AppStrings.SEPARATOR);
            Map<String, Long> checksum = bookshelfBooksDao.findLatestIdsByUuid(vid, joined);
            try (SQLiteStatement delete_bookshelfBooks = db
                            .compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");
                 SQLiteStatement update_books_local = db
                            .compileStatement(" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? "); // 本棚にはない本
                 SQLiteStatement update2_books_local = db
                            .compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) { // すでに本棚にある本
                for (BookInfoSource moveable : moveables) {
                    String uuid = moveable.getVersion();

                    long unassignedId = BookshelfStore2.UNASSIGNED_ID;
                    long targetShelfId = unassignedId;
                    if (checksum.containsKey(uuid))
                        targetShelfId = checksum.get(uuid);
                    // A uuid with no entry, or one mapped to UNASSIGNED_ID, is appended after the
                    // current count with a new display order. For example, a count of 5 and three
                    // such books gives orders 6, 7 and 8. Books already mapped keep their display
                    // order and only change shelf id.
                    if (unassignedId == targetShelfId) {
                        ++idx;
                        update_books_local.bindLong(1, targetShelfId);
                        update_books_local.bindLong(2, idx);
                        update_books_local.bindString(3, uuid);
                        update_books_local.executeUpdateDelete();
                    } else {
                        update2_books_local.bindLong(1, targetShelfId);
                        update2_books_local.bindString(2, uuid);
                        update2_books_local.executeUpdateDelete();
                    }
                    delete_bookshelfBooks.bindString(1, uuid);
                    delete_bookshelfBooks.bindLong(2, vid);
                    delete_bookshelfBooks.executeUpdateDelete();
                }
            }
            saveBookshelfBooks(vid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void loadBookshelf() {
        BookImportTask task = new BookImportTask(this, this.db, new BookImportTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // Import finishes first, then download, and only then are the view, versions and
                // migrations handled. The foreground flag is set last.
                BookshelfViewPagerActivity.this.startDownloadRequest(new BookDownloadTask2.FinishListener() {
                    @Override
                    public void onFinish() {
                        BookshelfViewPagerActivity.this.refreshView();
                        BookshelfViewPagerActivity.this.loadThumbnailUrls();
                        BookshelfViewPagerActivity.this.checkAppVersion();
                        BookshelfViewPagerActivity.this.runVersionMigrations();
                        AppSettings.setActivityForeground(BookshelfViewPagerActivity.this, Boolean.TRUE);
                    }
                });
            }
        });
        task.executeOnThreadPool(new Void[0]);
    }

    private void openBook(BookInfoSource book) {
        if(EpubDownloadHelper.isSkipDialogEnabled(this)) {
            KreaderBaseActivity.dismissCurrentDialog();
            if(FinishReadingActivity.consumePendingFlag()) {
                handleBookOpen(book);
            } else {
                View layout = EpubDownloadHelper.createCleanupDialogView(this);

                // 確認ダイアログ
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setView(layout);
                dialog.setPositiveButton(R.string.dialog_ok, null);    // Tap listener は後で設定する。 null を設定すると、ボタンを押したときに AlertDialog が dismiss されるようになる。
                dialog.setNegativeButton(R.string.dialog_cancel, null);
                AlertDialog dialogInstance = dialog.create();
                dialogInstance.show();

                // getButton returns null until the dialog is shown, so the listener is attached
                // after show(). Replacing the listener also stops the automatic dismiss on tap.
                // Keeping the book opens it before super.onClick runs.
                dialogInstance.getButton(-1).setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this, dialogInstance,
                        book, bookshelfDao) {
                    @Override
                    public void onClick(View v) {
                        final RadioGroup method = (RadioGroup) dialogInstance.findViewById(R.id.rg_download);
                        final int checked = method.getCheckedRadioButtonId();
                        if (checked == R.id.rb_keep) {
                            BookshelfViewPagerActivity.this.handleBookOpen(book);
                        }
                        super.onClick(v);
                    }
                });
            }
        } else if (AppSettings.isComicViewerDownloadState(this)) {
            EpubDownloadHelper.startDownload(this, book, bookshelfDao);
        } else {
            handleBookOpen(book);
        }
    }

    // ビューページャーを生成する
    private void setupPager(int position, int size) {
        ViewGroup mainView = findViewById(R.id.book_shelf_view);
        // Removes the old pager so the layout holds only one. Index 0 in addView below places the
        // new pager behind the other children.
        if (pager != null) {
            mainView.removeView(pager);
        }
        pager = new NonSwipeViewPager(this);
        BookPagerAdapter mAdapter = new BookPagerAdapter(this, shelfIds);
        pager.setAdapter(mAdapter);

        // 両方向にスクロールできるよう、アダプタ中央付近の同じ位置から始める
        int middle = mAdapter.getCount() / 2 / size;
        pager.setCurrentItem(middle * size + position);
        pager.c(this);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainView.addView(pager, 0, layoutParam);
    }

    // アプリバージョンに対応する処理を行う
    private void runVersionMigrations() {
        VersionNumber previousVersion = new VersionNumber(ThemeUtils.getAppVersionName(
                this.getApplicationContext()));
        String oldVersion = AppSettings.getOldVersionNumber(
                this.getApplicationContext());
        if (!EpubTextUtils.isEmpty(oldVersion)) {
            previousVersion = new VersionNumber(
                    AppSettings.getOldVersionNumber(this.getApplicationContext()));
        }
        // Clearing the stored old version means that on the next run previousVersion falls back to
        // the current app version, so these migrations run once per upgrade.
        AppSettings.setOldVersionNumber(this.getApplicationContext(), null);
        // 4.2.1 未満からの移行処理
        if (previousVersion.compareTo(new VersionNumber("4.2.1")) < 0) {
            new BookshelfDao2(db).migrateUuids(this);
            new BookshelfManager(this, db).removeEmpty();
        }
        // 4.2.2 未満からの移行処理
        if (previousVersion.compareTo(new VersionNumber("4.2.2")) < 0) {
            // The retry flag is set before registering, so it stays true if neither callback runs.
            // Only onComplete clears it.
            AppSettings.setReceiveInfoMessageRetryState(getApplicationContext(), true);
            DeviceTokenRegistrar registrar = new DeviceTokenRegistrar(this);
            registrar.prepare();
            registrar.register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                @Override
                public void onError(ApiResultCode result) {
                    registrar.release();
                    AppSettings.setReceiveInfoMessageState(getApplicationContext(), false);
                    AppSettings.setReceiveInfoMessageRetryState(getApplicationContext(), true);
                }

                @Override
                public void onComplete() {
                    registrar.release();
                    AppSettings.setReceiveInfoMessageState(getApplicationContext(), true);
                    AppSettings.setReceiveInfoMessageRetryState(getApplicationContext(), false);
                }
            });
        }
        previousVersion.compareTo(new VersionNumber(AppStrings.CHECK_VERSION));

        // 該当する場合は通知ダイアログを出し、以降の移行処理は行わない
        if (BookStorage.hasBookFile(this.getApplicationContext(), null)) {
            BookStorage.createNoticeDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showFirstLaunchDialog();
                        }
                    }).show();
            return;
        }
        //HACK 5.0.0用移行処理
        if(previousVersion.compareTo(new VersionNumber("5.0.0")) < 0) {
            // A stored token means BW_LOGIN_ONLY plus a sync. Otherwise a member id other than -1
            // means LOGOUT, and anything else means INITIAL.
            TokenStore st = new TokenStore(this);
            if (st.hasToken()) {
                AppSettings.setLoginStatus(this, AppSettings.LoginStatus.BW_LOGIN_ONLY);
                syncAndOpen(null);
            } else if (AppSettings.getMemberId(this) != -1)
                AppSettings.setLoginStatus(this, AppSettings.LoginStatus.LOGOUT);
            else
                AppSettings.setLoginStatus(this, AppSettings.LoginStatus.INITIAL);
        }
        //HACK 5.1.0用設定移行処理
        if(previousVersion.compareTo(new VersionNumber("5.1.0")) < 0) {
            new ViewerSettingsMigrator(this).migrate();
        }

        if(previousVersion.compareTo(new VersionNumber("6.0.0")) < 0){
            if(AppSettings.isAutoSyncBookshelfSetState(this))
                AppSettings.setAutoAssignEnabled(this, false);
            if(LoginState.needsLogin(this)) {
                String cookies = CookieManager.getInstance().getCookie(this.getString(R.string.authorize_url) + AppStrings.COOKIE_PATH);
                KReaderLog.warn("cookies loaded");
                String jsessionid = null;
                if(!EpubTextUtils.isEmpty(cookies)) {
                    // Example: "a=1; JSESSIONID=abc" splits into "a=1" and " JSESSIONID=abc". The
                    // key is trimmed before comparing, but the value is not. If the name repeats,
                    // the last match wins.
                    String[] tmp = cookies.split(";");
                    for (int i = 0, size = tmp.length; i < size; i++) {
                        String[] tmp2 = tmp[i].split("=");
                        String key = tmp2[0];
                        if (key.trim().equals("JSESSIONID")) {
                            jsessionid = tmp2[1];
                            KReaderLog.warn("JSESSIONID found");
                        }
                    }
                }
                if (!TextUtils.isEmpty(jsessionid)) {
                    AppSettings.setInternalStoreSessionCookie(this, jsessionid);
                }
            }
        }
        showFirstLaunchDialog();
    }

    private void refreshBooks() {
        List<Long> latest = loadShelfIds();
        // The pager is rebuilt only when the shelf id list actually changed.
        if (sameIds(shelfIds, latest))
            return;
        shelfIds.clear();
        shelfIds.addAll(latest);
        // If shelfId is not in the list, indexOf returns -1 and the pager starts one item before
        // the aligned position.
        setupPager(shelfIds.indexOf(Long.valueOf(this.shelfId)), shelfIds.size());

    }
}
