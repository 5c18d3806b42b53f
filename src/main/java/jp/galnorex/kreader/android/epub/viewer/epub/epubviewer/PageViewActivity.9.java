package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.ReadingRecord;
import app.db.DatabaseHelper;
import app.db.ShelfDataStore;
import app.net.EpubException;
import app.reader.view.Orientation;
import app.reader.view.ResultConsumer;
import app.sync.MemoUpdateTask;
import app.sync.ReadTimeSettingUpdateTask;
import app.sync.ReadingNotesSyncTask;
import app.sync.SystemTimeRequest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.o_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
  implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback
{
    private DatabaseHelper databaseHelper;
    private ShelfDataStore viewerSettings;
    private EpubViewerHeaderMenu headerMenu;
    private EpubViewerMenu menu;
    ReadingRecord bookData;
    private long startTime;
    private Time currentTime;
    private int lastPage;
    int currentPage;
    private ArrayList<Integer> readPages;
    private String bookId;
    private HashMap<String, String> mStyleRules;
    private boolean pendingFlag;
    BookPageView pageView;
    private o_2 mDisplaySettings;
    private Map highlightMap;
    private String lastApiUri;
    private String lastApiTitle;
    BookInfoSource book;
    String bookId4;
    private View viewerHeader;
    private View viewerFooter;
    private LinearLayout contentLayout;
    private boolean mIsCopyAllowed = false;
    private int mCurrentViewportWidth = Integer.MIN_VALUE;
    boolean hasStartedLoading = false;
    private int mLastScrollY = 0;
    private int mPageIndex = 0;
    private boolean activityPaused = false;
    private boolean mIsLoading = false;
    private boolean mIsWriting = false;
    protected double lastProgress = -1.0;
    private boolean isVisible = true;
    int selectedIndex = -1;

    public static class ExitConfirmDialog extends DialogFragment {

        static PageViewActivity viewer;

        public static ExitConfirmDialog newInstance(PageViewActivity viewParam) {
            ExitConfirmDialog dialog = new PageViewActivity.ExitConfirmDialog();
            // Held in a static field shared by all instances; newInstance must run before the
            // dialog is created, and the last call wins.
            viewer = viewParam;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(viewer, 2131820813);
            AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
            builder.setMessage(2131756193);
            builder.setPositiveButton(2131756185,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewer.finish();
                    }
                }
            );
            // Back and outside taps do not dismiss it; only the positive button closes it,
            // finishing the viewer.
            builder.setCancelable(false);
            return builder.create();
        }
    }

    // ブックマークアイコンと付箋ボタンの状態を更新する
    private void refreshBookmarkMenu() {
        if (databaseHelper != null) {
            // With no position in bookId, the URI of the shown position is resolved asynchronously
            // and used for the bookmark check in its place.
            if (EpubTextUtils.isNullOrEmpty(bookId)) {
                // 位置が未設定なら、表示中の位置の URI を取得してから更新する
                pageView.f1(new ResultConsumer() {
                    public void onUriResolved(Uri uri) {
                        // A null URI or an empty string leaves the icons unchanged.
                        if (uri != null) {
                            String uriString = uri.toString();
                            KReaderLog.warn("setStickyButtonState : " + uriString);
                            if (EpubTextUtils.isNullOrEmpty(uriString)) {
                                return;
                            }
                            if (book.isLocked()) {
                                headerMenu.hideMenuIcons();
                            } else if (book.isFixedLayout()) {
                                headerMenu.setBookMarkIconVisible(viewerSettings.hasBookmark(bookId4, uriString));
                            }
                            if (viewerSettings.hasStickyConflict(bookId4)) {
                                menu.setStickyConflict();
                            } else {
                                menu.clearStickyConflict();
                            }
                        }
                    }

                    @Override
                    public void accept(Object result) {
                        onUriResolved((Uri) result);
                    }
                });
                return;
            }
            // A locked book hides the icons; the bookmark icon is updated only for fixed layout,
            // while the sticky conflict mark is updated either way.
            if (book.isLocked()) {
                headerMenu.hideMenuIcons();
            } else if (book.isFixedLayout()) {
                headerMenu.setBookMarkIconVisible(viewerSettings.hasBookmark(bookId4, bookId));
            }
            if (viewerSettings.hasStickyConflict(bookId4)) {
                menu.setStickyConflict();
            } else {
                menu.clearStickyConflict();
            }
            return;
        }
        // Without a database helper nothing is updated; this is only logged.
        if (KReaderLog.enabled) {
            KReaderLog.debug("helper is null Cancel");
        }
    }

    // 読書ノート用に、読んだページ数を加算する
    private void countVisiblePages() {
        // Vertical layout or a narrow screen always shows one page per turn.
        if (mDisplaySettings.t() == Orientation.VERTICAL) {
            addReadPages(1);
        } else if (!ScreenUtils.isWideScreen(getApplicationContext())) {
            addReadPages(1);
        } else {
            pageView.j1(new ResultConsumer() {
                public void onPageNumbers(int[] result) {
                    // An empty or one-element result counts one page; a spread of two counts two.
                    if (result.length <= 1) {
                        addReadPages(1);
                    } else {
                        addReadPages(2);
                    }
                }

                @Override
                public void accept(Object result) {
                    onPageNumbers((int[]) result);
                }
            });
        }
    }

    // ヘッダー/フッター部分のビューが表示中かどうか
    private boolean isToolbarShown() {
        // A footer that is not yet created counts as hidden.
        return viewerFooter != null && viewerFooter.isShown();
    }

    // 指定キーのスタイルを差し替え、全スタイルを連結して再描画する
    private void setStyleRule(String key, String rule) {
        if (mStyleRules == null) {
            mStyleRules = new HashMap<>();
        }
        mStyleRules.remove(key);
        // Each key holds one rule; an empty rule keeps its key and adds only a separator.
        mStyleRules.put(key, rule);
        // HashMap order is not defined, so rules must not depend on their order in the joined
        // string. Each rule is followed by a separator, e.g. one rule X gives X plus a separator.
        Iterator<String> iterator = mStyleRules.keySet().iterator();
        String styles = "";
        while (iterator.hasNext()) {
            String name = iterator.next();
            styles = styles + mStyleRules.get(name) + AppStrings.RULE_SEPARATOR;
        }
        mDisplaySettings.e0(styles);
        pageView.h1();
    }

    private void addReadPages(int pages) {
        // currentPage is a running count of pages read, not a page position.
        currentPage += pages;
        KReaderLog.warn("[reading notes] added amountReadPages : " + currentPage + AppStrings.READ_PAGES_SEPARATOR + pages + AppStrings.READ_PAGES_SUFFIX);
    }

    private void setTextJustify(boolean justify) {
        if (!justify) {
            setStyleRule("align", "");
            return;
        }
        setStyleRule("align", "body:not(#-acs-header) { text-align: justify; }");
    }

    private void recordReadPages() {
        int[] pageNumbers = pageView.getCurrentPageNumbers();
        // A null or empty result leaves readPages unchanged.
        if (null == pageNumbers) {
            return;
        }
        int numVisible = pageNumbers.length;
        if (numVisible < 1) {
            return;
        }
        for (int idx = 0, size = pageNumbers.length; idx < size; ++idx) {
            int pageNumber = pageNumbers[idx];
            // Each page number is kept once, however often it is shown.
            if (!readPages.contains(pageNumber)) {
                readPages.add(pageNumber);
            }
        }
    }

    private boolean isInMultiWindow() {
        return isInMultiWindowMode();
    }

    // 読書セッションを開始する
    private void startSession() {
        mIsCopyAllowed = false;
        bookData = new ReadingRecord();
        if (!pendingFlag) {
            // セッションを開始保存
            startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            // -1 and Integer.MIN_VALUE below mark values not yet recorded in this session.
            lastProgress = -1.0;
            lastPage = -1;
            mCurrentViewportWidth = Integer.MIN_VALUE;
            // A fresh list only when not resuming; a resumed session keeps the pages already
            // recorded.
            readPages = new ArrayList<>();
        } else {
            // 読んでいた時間を足すよう変更
            startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startTime;
        }

        // 閲覧時間設定を更新
        currentTime = new Time();
        // Local time is set first so currentTime holds a value when offline or when the server
        // request fails.
        currentTime.setToNow();
        ReadTimeSettingUpdateTask.synchronizedUpdate(this,
            new ReadTimeSettingUpdateTask.UpdateCallback() {
                @Override
                public void onFinished() {
                }
            });
        // Book info is fetched only if the last reading point, bookmarks or marks/memos need
        // updating.
        if (needsLastReadingPoint() || needsBookmark() || needsMarkMemo()) {
            BookInfoUpdateTask.start(getApplicationContext(), bookId4, PageViewActivity.this);
        }
        // Offline, the local time from setToNow stays in currentTime.
        if (!NetworkUtils.isConnected(PageViewActivity.this)) {
            return;
        }

        // API Time から時間取得
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 現在時間更新
                    currentTime = SystemTimeRequest.getSystemTime(PageViewActivity.this);
                    // タイムゾーンを日本時間に変更
                    currentTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());
                }
            }
        }).start();
    }

    private void applySettings() {
        if (!getViewerSettings().isOrientationUnset()) {
            applyOrientationSetting(getViewerSettings().getOrientationSetting());
        }
        // The font size is stored as a string and must parse as a decimal integer, or
        // NumberFormatException propagates.
        applyFontSize(Integer.parseInt(getViewerSettings().getFontSize()));
        // An IllegalStateException here is ignored so the remaining settings are still applied.
        try {
            if (!getViewerSettings().isRotationUnlocked()) {
                setRequestedOrientation(getViewerSettings().getScreenOrientation());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch(IllegalStateException ex) {
        }
        DisplayCutoutHelper.resetNotchInfo(this);
        // Status bar shown or multi-window mode forces non-fullscreen. Each branch sets one flag
        // and clears the other, since an earlier call may have left either set.
        if (getViewerSettings().isStatusBarVisible() || isInMultiWindow()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusBarVisible(), getViewerSettings().isNavigationBarVisible(),
            getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
        applySystemBarLayout(getViewerSettings().isStatusBarVisible(), getViewerSettings().isStatusBarVisible());
        applyLayoutMargins(getViewerSettings().isNavigationBarVisible(), getViewerSettings().isNavigationBarVisible());

        int typeOfAnim = getViewerSettings().getAnimationType(isPagingSupported(),
            book.isFixedLayout());
        pageView.setPageAnimationType(getViewerSettings().toPageAnimationType(typeOfAnim));
        updateSlideAnimation();

        // With flipping disabled, layout is forced vertical and scroll animation replaces the type
        // set above; this must stay after setPageAnimationType.
        if (isPagingSupported()) {
            if (!isPageFlipDisabled()) {
                mDisplaySettings.X(getViewerSettings().getPageOrientation());
            } else {
                mDisplaySettings.X(Orientation.VERTICAL);
                pageView.setPageAnimationType(BookPageView.x_2.SCROLL);
            }
        }
        mDisplaySettings.P(
            getViewerSettings().isPageInfoVisible() ? o_2.b_2.VISIBLE
                : o_2.b_2.INVISIBLE);
    }

    /**
     * ブックマークの登録・削除を行う。<br>
     * 登録済みの位置なら削除確認ダイアログを出し、登録数が上限なら登録できない旨のダイアログを出す。
     * @param aTitle ブックマークする位置
     */
    private void toggleBookmark(final String aTitle) {
        if (EpubTextUtils.isNullOrEmpty(aTitle)) {
            return;
        }
        // For reflowable books an existing bookmark leads to a delete confirmation; fixed layout
        // always takes the add path.
        if (!book.isFixedLayout() && viewerSettings.hasBookmark(bookId4, aTitle)) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
                .setTitle(2131756405)
                .setMessage(2131756401)
                .setPositiveButton(2131756185, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            boolean res = viewerSettings.removeBookmark(
                                                            bookId4, aTitle);
                            if (res) {
                                refreshBookmarkMenu();
                                new AlertDialog.Builder(new ContextThemeWrapper(PageViewActivity.this, 2131820813))
                                .setTitle(2131756405)
                                .setMessage(2131756406)
                                .setPositiveButton(2131756185, null)
                                .show();
                            }
                        }
                    })
                .setNegativeButton(2131755423, null)
                .show();
        } else {

            // The limit is checked before adding, so a full list shows a dialog and adds nothing.
            boolean limitReached = viewerSettings.isBookmarkLimitReached(bookId4);

            if (limitReached) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
                .setTitle(2131756397)
                .setMessage(2131756407)
                .setPositiveButton(2131756185, null)
                .show();
            } else {

                int minViewport = getPageIndex();
                // The upper value is 0 when D0() is true, otherwise the total page count.
                int maxViewport = pageView.D0() ? 0
                    : pageView.getTotalPageCount();

                boolean res = viewerSettings.addBookmark(bookId4,
                                                        aTitle, minViewport, maxViewport,
                                                        PageViewActivity.this);
                // Menu and toast are updated only when the store reports success.
                if (res) {
                    showToast(2131756396,
                        null, false);
                    refreshBookmarkMenu();
                }
            }
        }
    }

    /**
     * Same condition that makes applySettings choose vertical layout.
     */
    private boolean shouldUseVerticalLayout() {
        if (isPagingSupported() && getViewerSettings().getPageOrientation() == Orientation.VERTICAL) {
            return true;
        }
        return isPageFlipDisabled();
    }

}
