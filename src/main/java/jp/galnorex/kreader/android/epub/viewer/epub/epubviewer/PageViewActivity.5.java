package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.db.ShelfDataStore;
import app.db.SkinRepository;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.reader.view.PagePadding;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.o_2;
import epub.ResourceItem;
import epub.Rendition2;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    private ShelfDataStore viewerSettings;
    SkinRepository highlightStore;
    private EpubViewerMenu menu;

    private Map highlightMap;
    private o_2 bookSession;
    BookPageView pageView;
    private double pageRatio;
    /** 通しページ番号(現在本文) */
    private int currentPageNumber;
    /** 最大表示位置の通しページ */
    private int maxPageNumber;
    /** 最小表示位置の通しページ */
    private int minPageNumber;
    /** 最大表示位置の%位置 */
    private double maxProgress;
    /** 最小表示位置の%位置 */
    private double minProgress;

    private boolean pendingReload;
    private String cachedKey;
    private boolean pendingFlag;

    int currentPage;
    String bookId4;

    private String bookPath;

    protected Rendition2 bookPackage;

    private View contentView;
    private View contentView2;
    private View anchorView;
    private String contentPath;

    private int lastPageNumber = Integer.MIN_VALUE;
    private boolean layoutInitialized = false;
    boolean firstDisplay = true;
    private boolean restoreEnabled = true;
    private boolean closeRequested = false;

    /**
     * 子Viewの並び順を指定された向きに揃える.
     * 先頭の子Viewが TextView かどうかが textFirst と一致していれば何もせず、
     * そうでなければ子Viewの並びを逆順にする.
     * 
     * @param parentView 対象のレイアウト
     * @param shouldRemoveEmptyView true: 先頭を TextView にする / false: 先頭を TextView 以外にする
     */
    private void rebuildLayout(LinearLayout parentView, boolean shouldRemoveEmptyView) {
        // 首先从父View取得所有子View
        List validViews = new ArrayList();
        int childCount = parentView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            validViews.add(parentView.getChildAt(i));
        }

        // Already in the requested order
        if (validViews.size() > 0 && (validViews.get(0) instanceof TextView) == shouldRemoveEmptyView) {
            return;
        }

        // 子Viewを逆順に追加し直す
        parentView.removeAllViews();
        for (int i = validViews.size() - 1; i >= 0; i--) {
            parentView.addView((View)validViews.get(i));
        }
    }

    private void closeActivity() {
        finish();
    }

    private void applyColorTheme(int theme) {
        // Theme 1 and any unknown value get identical settings; themes 2 to 4 each set the four
        // colors plus a filter for gaiji images.
        if (1 == theme) {
            bookSession.O(Color.TRANSPARENT);
            bookSession.V(Color.TRANSPARENT);
            bookSession.K(Color.TRANSPARENT);
            bookSession.L(Color.WHITE);
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(); }");
        } else if (2 == theme) {
            bookSession.O(Color.rgb(210, 210, 210));
            bookSession.V(Color.rgb(235, 235, 235));
            bookSession.K(Color.rgb(0, 0, 0));
            bookSession.L(Color.rgb(0, 0, 0));
            setStyleRule("color",
                    "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(100%) brightness(82%); }");
        } else if (3 == theme) {
            bookSession.O(Color.rgb(90, 65, 20));
            bookSession.V(Color.rgb(80, 50, 12));
            bookSession.K(Color.rgb(235, 210, 165));
            bookSession.L(Color.rgb(235, 210, 165));
            setStyleRule("color",
                    "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: contrast(37%) sepia(100%); }");
        } else if (4 == theme) {
            bookSession.O(Color.rgb(0, 0, 0));
            bookSession.V(Color.rgb(50, 50, 125));
            bookSession.K(Color.rgb(255, 255, 224));
            bookSession.L(Color.rgb(255, 255, 224));
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: sepia(100%); }");
        } else {
            bookSession.O(Color.TRANSPARENT);
            bookSession.V(Color.TRANSPARENT);
            bookSession.K(Color.TRANSPARENT);
            bookSession.L(Color.WHITE);
            setStyleRule("color", "img.gaiji, img.gaiji-line, img.gaiji-wide { filter: invert(); }");
        }

        // Without a content path the colors still apply, but no overlay is shown.
        if (EpubTextUtils.isNullOrEmpty(contentPath)) {
            return;
        }

        String imagePath = contentPath;
        // Only theme 2 shows the gray overlay.
        boolean showGrayOverlay = 2 == theme;
        showOverlayImage(imagePath, showGrayOverlay);
    }

    /**
     * anchorView にレイアウト変更リスナーを登録する
     */
    private void observeLayout() {
        // This does nothing while anchorView is null; each call registers layoutListener once
        // more.
        if (null == anchorView) {
            return;
        }
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * anchorView のレイアウト変更時に呼ばれるリスナー
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            handleGlobalLayout();
        }
    };

    /**
     * 進捗率を算出しセットする
     * (通しページ / 総ページ数) X 100
     */
    private void updateProgress() {
        int totalPageCount = pageView.getTotalPageCount();
        int currentPageNumber = getPageIndex();
        // Guards the divisions below against a zero total and skips the update until a page is
        // known.
        if (totalPageCount <= 0 || currentPageNumber <= 0) {
            return;
        }

        // 閲覧最大値を求める
        double maxProgress = (getExtremePageNumber(true) * 100) / (double)totalPageCount;
        if (maxProgress > this.maxProgress) {
            this.maxProgress = maxProgress;
        }

        // 閲覧最小値を求める
        double currentProgress = (getExtremePageNumber(false) * 100)
                / (double)totalPageCount;
        // When page 1 is on screen, the minimum is pinned to 0% rather than 100 / total, which
        // would be 0.5 for 200 pages.
        if (1 == getExtremePageNumber(false)) {
            this.minProgress = 0.0;
        } else if (currentProgress < this.minProgress) {
            this.minProgress = currentProgress;
        }

        // 読書進捗%を設定する
        this.pageRatio = (this.currentPageNumber = getExtremePageNumber(true)) * 100 / (double)totalPageCount;
        
        // 读过的页码的最小值比minPageNumber小时更新
        if (getExtremePageNumber(false) < minPageNumber) {
        	minPageNumber = getExtremePageNumber(false);
        }
        
        if (getExtremePageNumber(true) > maxPageNumber) {
        	maxPageNumber = getExtremePageNumber(true);
        }
    }

    /**
     * 画面輝度をリセットする
     */
    private void resetBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // リセット
        getWindow().setAttributes(lp);
    }

    private void setBrightness(int brightness) {
        float brightnessInFloat;

        // Negative values are passed through unscaled.
        if (brightness < 0) {
            brightnessInFloat = (float)brightness;
        } else {
            // Non-negative values are scaled by 0.0075 and offset by 1.0: 0 gives 1.0 and 100
            // gives 1.75.
            brightnessInFloat = (float)(1.0 + ((double)brightness * 0.01) * 0.75);
        }
        bookSession.U(brightnessInFloat);
    }

    /**
     * 現在表示中の通しページのうち、絶対値が最大または最小のものを取得する.
     * 
     * @param fMaxOrDefaultFalse true: 最大値 / false: 最小値
     * @return 通しページ. 取得できない時は 0
     */
    private int getExtremePageNumber(boolean fMaxOrDefaultFalse) {
        int pageNo = 0;
        int[] pageNumbers = pageView.getCurrentPageNumbers();

        // Returns 0 when D0() is true or no page numbers are available, so 0 means no page could
        // be read.
        if (pageView.D0()) {
            return pageNo;
        }

        if (null == pageNumbers) {
            return pageNo;
        } else if (0 == pageNumbers.length) {
            return pageNo;
        }

        int maxNo = Integer.MIN_VALUE;
        int minNo = Integer.MAX_VALUE;
        for (int i = 0, n = pageNumbers.length; i < n; i++) {
            pageNo = pageNumbers[i];
            if (fMaxOrDefaultFalse) {
                // Pages are compared by absolute value, but the signed number is what gets stored
                // and returned.
                int result = Math.abs(pageNo);
                if (result > maxNo) {
                    maxNo = pageNo;
                }
            } else {
                int result = Math.abs(pageNo);
                if (result < minNo) {
                    minNo = pageNo;
                }
            }
        }

        if (fMaxOrDefaultFalse) {
            pageNo = maxNo;
        } else {
            pageNo = minNo;
        }

        return pageNo;
    }

    private void applyMargins(int top, int left, int right) {
        int topPixels = marginToPixels(top);
        int leftPixels = marginToPixels(left);
        // The right margin is scaled directly by 0.1 (50 becomes 5) instead of going through
        // marginToPixels like the other two.
        int rightPixels = (int)((double)right * 0.01 * 10);

        // The argument order is right, top, right, left, so the right value fills two slots.
        PagePadding pagePadding = new PagePadding(rightPixels, topPixels, rightPixels, leftPixels);
        bookSession.W(pagePadding);
    }

    private void setMarginRight(int margin) {
        // Each setter replaces one value and takes the other two from the viewer preferences,
        // passed in the order left, bottom, right.
        applyMargins(getViewerPreferences().getMarginLeft(), getViewerPreferences().getMarginBottom(), margin);
    }

    private void setMarginBottom(int margin) {
        applyMargins(getViewerPreferences().getMarginLeft(), margin, getViewerPreferences().getMarginRight());
    }

    private void setMarginLeft(int margin) {
        applyMargins(margin, getViewerPreferences().getMarginBottom(), getViewerPreferences().getMarginRight());
    }

    /**
     * 指定されたIdのハイライトJsonObjectを取得する.
     * 
     * @param tocId ハイライトId
     * @return ハイライトJsonObject. ハイライトが見つからなかった時は null.
     */
    private JSONObject findHighlightById(String tocId) {
        JSONObject tocHilight = null;
        // A JSON parse failure is logged and yields null, the same result as "not found". tocId
        // must not be null.
        try {
            JSONArray highlightList = new JSONArray(pageView.getTextHighlightData());
            for (int i = 0, numHilights = highlightList.length(); i < numHilights; i++) {
                final JSONObject hilight = highlightList.getJSONObject(i);
                final String id = hilight.optString("id");
                // Returns the first entry whose id matches; later entries with the same id are
                // ignored.
                if (tocId.equals(id)) {
                    tocHilight = hilight;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tocHilight;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // スパインアイテム関連のメソッド群
    //
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * スパインアイテムの取得を行う. <br>
     * 設定された bookPackage のリソースが見つからない時は null を返す.
     * 
     * @return スパインアイテムのリスト
     */
    private ResourceItem[] getSpineItems() {
        if (null == bookPackage) {
            return null;
        }

        final String identifier = bookPackage.getIdentifier();
        if (null == identifier) {
            return null;
        }

        String rootDirectory = null;
        try {
            final ReflectFile packageFileInstance = new ReflectFile(bookPath);
            if (!packageFileInstance.exists()) {
                return null;
            }

            // Zipファイルか展開済みディレクトリかで分岐する
            if (packageFileInstance.isFile()) {
                final ReflectZipFile nProxyZipFile = new ReflectZipFile(bookPath);
                final ZipEntry imagesEntry = nProxyZipFile.getEntry(identifier);
                if (null == imagesEntry) {
                    return null;
                }
            } else {
                rootDirectory = packageFileInstance.getAbsolutePath() + AppStrings.SEPARATOR + identifier;

                if (!new ReflectFile(rootDirectory).exists()) {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }

        final ResourceItem[] items = this.bookPackage.getImages();
        // An empty image array is reported as null, the same as a missing package.
        if (items.length <= 0) {
            return null;
        }

        return items;
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // メニュー関連機能処理
    //
    // //////////////////////////////////////////////////////////////////////////////////////

    /**
     * 設定状態に合わせてメニューの状態を更新する
     */
    private void updateMenuState() {
        // Update the states of menu
        boolean isStkEnabled = viewerSettings.isEnabled(bookId4);
        // The menu's sticky and mark conflict flags follow the per-book enabled settings for
        // bookId4.
        if (!isStkEnabled) {
            menu.clearStickyConflict();
        } else {
            menu.setStickyConflict();
        }
        boolean isHilightEnabled = highlightStore.isEnabled(bookId4);
        if (!isHilightEnabled) {
            menu.clearMarkConflict();
        } else {
            menu.setMarkConflict();
        }
    }

}
