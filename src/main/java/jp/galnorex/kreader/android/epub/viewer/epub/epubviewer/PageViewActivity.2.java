package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import androidx.fragment.app.DialogFragment;
import app.books.api.EpubInfo;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import font.DefaultFont;
import app.reader.view.BookEventListener;
import app.reader.view.Orientation;
import reader.PendingIdFinder;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.DisplaySettings;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.ShareIntentHolder;
import jp.galnorex.kreader.android.epub.support.UriSource;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import org.json.JSONException;
import org.json.JSONObject;
import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    private EpubViewerHeaderMenu headerMenu;
    private LinearLayout toolbarLayout;
    private EpubViewerMenu menu;
    private View anchorView;
    private boolean isLoading = false;
    BookshelfStore2 bookRepository;
    private boolean fontChanged = false;
    private PropertyChangeListener propertyListener = null;
    int currentPage;
    private boolean paused = false;
    private View contentView2;
    private String bookName;
    private String bookId;
    BookInfoSource book;
    PopupWindow popupWindow;
    PageOverlayView selectionView = null;
    private int pageIndex = 0;
    private int lastLayoutWidth = Integer.MIN_VALUE;
    private boolean hasPickedUri = false;
    int selectedIndex = -1;
    private Toast toast;
    private boolean finishing = false;
    private boolean isVisible = true;
    private String bookPath;
    BookPageView pageView;
    private String cachedKey;
    private boolean pendingReload;
    private String bookTitle;
    private boolean menuAnimating = false;
    private Map highlightMap;
    private DisplaySettings bookSession;
    String bookId4;

    /**
     * 終了確認ダイアログ
     */
    public static class ExitConfirmDialog extends DialogFragment {
        /**
         * The dialog reads its activity from this static field, so the activity passed to the most
         * recent newInstance call is the one the Yes button finishes.
         */
        static PageViewActivity activity;

        public static ExitConfirmDialog newInstance(PageViewActivity pageViewActivity) {
            ExitConfirmDialog f = new ExitConfirmDialog();
            activity = pageViewActivity;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
            alertDialog.setMessage(R.string.dialog_confirm_to_finish_book);
            alertDialog.setPositiveButton(R.string.dialog_label_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            });
            // Back key and outside taps do not close the dialog, so the only button shown here,
            // Yes, is the way it is answered.
            alertDialog.setCancelable(false);
            return alertDialog.create();
        }
    }

    /**
     * 渡されたIntentがファイルを開く要素を含んでいるかを試みる
     */
    private boolean openFileIntent(Intent intent, Bundle savedInstanceState) {
        Uri bookUri = intent.getData();

        if (bookUri == null) {
            return false;
        }

        // file スキーム以外のURIはサポート外
        boolean bSchemeFile = "file".equals(bookUri.getScheme());
        if (!bSchemeFile) {
            return false;
        }

        // URIのパスをファイルパスとして保持する
        bookPath = bookUri.getPath();
        if (bookPath == null) {
            return false;
        }

        // Reached only for a non-null file-scheme URI that has a path. Every other intent returns
        // false without loading.
        loadBook(bookUri, savedInstanceState);
        return true;
    }

    private void postPageLoad(final int a, int epubInfo, EpubInfo service, UriSource uri) {
        Handler handler = new Handler();
        // A zero delay still defers the load until the current message on this thread's looper has
        // finished.
        handler.postDelayed(new PageLoadRunnable(this, service, a, epubInfo, uri), 0L);
    }

    // -----------------
    // layout
    // -----------------

    private void removeLayoutListener() {
        if (null == anchorView) {
            return;
        }
        // Removal matches by instance, so this must be the same layoutListener object that was
        // registered.
        anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onContentLayoutChanged();
        }
    };


    private void showMenus() {
        // The flag is set before the visibility check, so it becomes true even when the menus were
        // already shown and nothing animates.
        menuAnimating = true;
        KReaderLog.warn("menu.isAllHides() : " + menu.isAllHides());
        if (menu.isAllHides()) {
            menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup));
            headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidedown));
            menu.showAll();
            headerMenu.setVisibility(View.VISIBLE);
            setNavigationEnabled(true);
            boolean isBookstoreBook = book.isBookstoreBook();
            if (!isBookstoreBook) {
                refreshBookmarkMenu();
            }
            // Both runnables go to the same looper and run in posting order: the drag offset is
            // restored first, and the status bar check runs after setupFullscreen has been called.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean handleOneVisible = selectionView.isHandleVisible();
                    if (!handleOneVisible) return;
                    selectionView.applyDragOffset(selectionView.dragOffset.offsetX, selectionView.dragOffset.offsetY);
                }
            });
            setupFullscreen();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int statusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
                    int visibleStatusbarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
                    // The stored height and the layout are changed only when the measured height
                    // differs from the saved one.
                    if (statusbarHeight != visibleStatusbarHeight) {
                        AppPreferences.setStatusbarHeight(getApplicationContext(), visibleStatusbarHeight);
                        applySystemBarLayout(true, getViewerSettings().isStatusBarVisible());
                        KReaderLog.debug("StatusBarHeight will be adjust to " + visibleStatusbarHeight);
                    }
                }
            });
        }
    }

    private String removeReplacementChars(String selectedText) {
        boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(selectedText);
        if (!isNullOrEmpty) {
            return selectedText.replace("\uFFFC", "");
        }

        return selectedText;
    }

    /**
     * 選択情報のJSONを解析してページビューに渡す
     */
    private void sendSelectionJson(String str) {
        // A new selection is ignored while the popup is still showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        HashMap map = new HashMap<>();
        try {
            JSONObject jobj = new JSONObject(str);
            String id = jobj.getString("id");
            String text = jobj.getString("text");

            // The pattern runs on the raw JSON string, not on the text field. group(0) keeps the
            // wrapper, so "solnevex(/6/4!/2)" is passed whole. With no match, cfi stays "".
            Pattern p = Pattern.compile("epubcfi\\((.*?)\\)");
            Matcher m = p.matcher(str);
            String cfi = "";
            if (m.find()) {
                cfi = m.group(0);
            }
            pageView.requestSelectionInfo(new MarkPopupCallback(this, id, map, text, cfi));

        } catch (JSONException e) {
            return;
        }
    }

    /**
     * テキスト選択のリスナーを生成
     */
    private BookEventListener createSelectionListener() {
        return new BookEventListener() {

            @Override
            public void onStart() {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionStarted");
                }
            }

            @Override
            public void onFinish() {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionChanged");
                }
                // Selection events arriving before selectionView exists are ignored.
                if (null == selectionView) {
                    return;
                }
                selectionView.onSelectionChanged();
            }

            @Override
            public void onMessage(String data) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("SelectionListener onSelectionFinished : " + data);
                }
                if (null == selectionView) {
                    return;
                }
                selectionView.onSelectionFinished();
            }

        };
    }


    private void applyFullscreen() {
        boolean showStatusBar = getViewerSettings().isStatusBarVisible();
        // Multi-window mode always leaves fullscreen. One flag is added and the other cleared, so
        // both are never set together.
        if (showStatusBar || isInMultiWindow()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusBarVisible(), getViewerSettings().isNavigationBarVisible(), getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
        applySystemBarLayout(getViewerSettings().isStatusBarVisible(), getViewerSettings().isStatusBarVisible());
        applyLayoutMargins(getViewerSettings().isNavigationBarVisible(), getViewerSettings().isNavigationBarVisible());
    }

    /**
     * Toast 表示
     */
    final void showToast(Integer msg, String fallbackId, boolean isShort) {
        // A resource id, when given, replaces fallbackId as the shown text.
        if (msg != null) {
            fallbackId = getString(msg);
        }

        // This branch does not keep the toast it shows, so a later call cannot cancel it.
        if (null == toast) {
            Toast.makeText(this, fallbackId, Toast.LENGTH_SHORT).show();
        } else if (isShort) {
            Toast.makeText(PageViewActivity.this, fallbackId, Toast.LENGTH_SHORT).show();
        } else {
            toast.cancel();
            toast = Toast.makeText(this, fallbackId, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * スクリーンショットデータの共有
     */
    private void shareScreenshot(Bitmap bitmap) {

        new Intent(Intent.ACTION_SEND).setType("text/plain");
        String localPath = bookRepository.findBook(bookId4).getLocalPath(this);
        boolean bookNew = bookRepository.findBook(bookId4).isNew();

        String text = "";
        // New books share no message text. Otherwise the formatted message gets "?acode=" plus the
        // affiliate code when one is set, e.g. code "x1" gives "...?acode=x1".
        if (!bookNew) {
            text = getString(R.string.share_message_format, bookId4);
            String shareAffiliateKey = AppPreferences.getAffiliateCode(this);
            if (!EpubTextUtils.isNullOrEmpty(shareAffiliateKey)) {
                text = text + "?acode=" + shareAffiliateKey;
            }
        }


        // If the bitmap cannot be saved, nothing is shared, and the toast appears only when
        // logging is enabled.
        if (!ShareHelper.saveShareBitmap(this, bitmap)) {
            if (KReaderLog.enabled) {
                showToast(null, "スクリーンショットの保存に失敗しました。", false);
                KReaderLog.error("スクリーンショットの保存に失敗しました。");
            }
            return;
        }

        Uri uri = Uri.fromFile(ShareHelper.getSharePictureFile(getApplicationContext()).getFile());
        List<ShareIntentHolder> shareIntents = ShareHelper.createShareIntents(this, uri, bookId4, cachedKey, bookTitle, localPath, text, 0, highlightMap);

        // With no target app, the menus are still hidden and fullscreen is reapplied, the same as
        // after a successful start.
        if (shareIntents.isEmpty()) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("画像トリミングのアプリが見つかりませんでした。");
            }
            hideMenus();
            applyFullscreen();
            return;
        }

        // Only the first share intent is used. The result comes back with request code 901.
        ShareIntentHolder i = shareIntents.get(0);
        hasPickedUri = true;
        startActivityForResult(i.intent, 901);
        hideMenus();
        applyFullscreen();
    }

    /**
     * フォントを適用する
     */
    private void applyCustomFont(String fontPath, String fontHeader) {

        bookSession.setTitleText(fontPath);
        bookSession.setHeaderText(fontHeader);

        bookSession.setFontName(fontPath);
        KReaderLog.warn(AppStrings.FONT_LOG);

        // Set on every call and never cleared here.
        fontChanged = true;
    }

    private void sendServerRequest(Intent parent, boolean isPreviewPage) {
        KReaderLog.debug("sendServer. uuid=" + bookId4);

        if (isPreviewPage) {
            // Page 0 is sent as 1. Any other value passes through, e.g. 2 stays 2.
            selectedIndex = currentPage == 0 ? 1 : currentPage;
        }

        UriResultHandler callback = new UriResultHandler(this, parent, isPreviewPage);
        pageView.requestPageInfo(callback);
    }

    /**
     * フォントファミリーを適用する
     */
    private void applyFontFamily(String value) {
        // Every value other than "sans_serif", including "custom", uses the AUTHOR family.
        if (value.equals("sans_serif")) {
            bookSession.setFontFamily(DisplaySettings.FontFamily.SANS_SERIF);
        } else {
            bookSession.setFontFamily(DisplaySettings.FontFamily.AUTHOR);
        }

        // Only "custom" takes the font from the viewer settings. All other values fall back to
        // DefaultFont.
        if (value.equals("custom")) {
            applyCustomFont(getViewerSettings().getCustomFontName(), getViewerSettings().getCustomFontHeader());
        } else {
            applyCustomFont(DefaultFont.fontName, DefaultFont.fontHeader);
        }

    }


    /**
     * 表示中のページ数（1 または 2）を読了ページ数として設定する
     */
    final void updateReadPageCount() {
        // The count is 1 for vertical orientation or portrait. In landscape it is set later,
        // inside the callback, and not when this method returns.
        Orientation orientation = bookSession.getOrientation();
        if (orientation == Orientation.VERTICAL) {
            setAmountReadPages(1);
            return;
        }

        boolean isLandscape = ScreenUtils.isLandscape(getApplicationContext());
        if (!isLandscape) {
            setAmountReadPages(1);
            return;
        } else {
            // 表示中のページ番号を取得
            pageView.requestCurrentPageNumbers(new PendingIdFinder() {
                public void onPageNumbers(int[] which) {
                    if (null == which) {
                        setAmountReadPages(1);
                        return;
                    }
                    int datalength = which.length;
                    // Two pages are counted only when the view reports at least two page numbers.
                    // Null or a single number counts as 1.
                    if ((1) >= datalength) {
                        setAmountReadPages(1);
                        return;
                    }
                    setAmountReadPages(2);
                }

                @Override
                public void accept(Object o) {
                    onPageNumbers((int[]) o);
                }
            });
        }
    }

    final void setAmountReadPages(int v) {
        // currentPage holds this count (1 or 2), and sendServerRequest reads it.
        currentPage = v;
        KReaderLog.warn("[reading notes] set amountReadPages : " + v);
    }

    /**
     * コピーライトを更新する
     */
    private void setCopyright(String copyright) {
        bookTitle = copyright;
        cachedKey = book.getTitle();
        String bookXmlTitle = bookRepository.findBook(bookId4).getCopyright();

        if (KReaderLog.enabled) {
            KReaderLog.debug("book copyright:" + bookXmlTitle + AppStrings.LOG_SEPARATOR + copyright);
        }
        boolean isNullOrEmpty = EpubTextUtils.isNullOrEmpty(bookXmlTitle);
        if (!isNullOrEmpty) {
            boolean equals = bookXmlTitle.equals(copyright);
            if (equals) {
                return;
            }
            bookRepository.hasTitle(bookId4, copyright);
            book.setDescription(copyright);
            if (KReaderLog.enabled) {
                KReaderLog.debug("set new copyright:" + copyright);
            }
            return;
        }
        boolean copyrightIsEmpty = EpubTextUtils.isNullOrEmpty(copyright);
        if (!copyrightIsEmpty) {
            bookRepository.hasTitle(bookId4, copyright);
            book.setDescription(copyright);
            if (KReaderLog.enabled) {
                KReaderLog.debug("set new copyright:" + copyright);
            }
        }
    }

}
