package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost {

    private BookshelfAdapter5 adapter;
    private List groupList;
    private ImageView arrowIcon;
    private static final String SP_SCROLL = "bsdb_scrollX";
    private static final String SP_ORDERBY = "bsdb_orderBy";
    private static final String SP_SELECTED_BUTTON = "bsdb_visibleSectionButton";
    private static final String SP_MY_G = "bsdb_expandedGroup";
    private static final String SP_POSITION = "bsdb_position";
    private static final String SP_Y = "bsdb_y";
    private static final String SP_THUMBNAIL_VISIBILITY = "BookshelfDesignBaseActivity.isVisibleThumbnail";
    private static final String ORDERBY = "BookshelfDesignBaseActivity.orderBy";

    private RadioGroup filterGroup;
    private EditText searchInput;

    private static SortOrder sortOrder;

    private String appliedKeyword;
    private String searchText;

    /**
     * リストの状態保存
     */
    private void saveListState() {
        // State is saved only in the initial login state.
        if (LoginState.isNotInitial(this)) {
            return;
        }
        // viewが削除されている場合の対応
        ListView list = null;
        if (isSupportedMode()) {
            PullToRefreshListView prlv = (PullToRefreshListView) findViewById(R.id.bookshelf_listView);
            list = prlv.getRefreshableView();
        }
        View view = null;
        if (list != null) {
            view = list.getChildAt(0);
        }
        // With no first child, either the list is empty or the view is gone. Nothing is written
        // and the previously saved state stays.
        if (view == null) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("saveBookListActivityState view did not load");
            }
            return;
        }

        SharedPreferences.Editor prefs = getSharedPreferences(
                getPackageName(), MODE_PRIVATE).edit();
        prefs.putInt(SP_POSITION, list.getFirstVisiblePosition());
        // Saving the first visible position together with its child's top lets the list be
        // restored to the exact pixel offset. The top is negative when that row is partly scrolled
        // off.
        prefs.putInt(SP_Y, list.getChildAt(0).getTop());

        // 選択中のソート
        prefs.putString(SP_ORDERBY, sortOrder.toString());
        // 開いていたグループを全て取得する
        StringBuilder groupString = new StringBuilder();
        StringBuilder scrollString = new StringBuilder();
        // Expanded-group keys use the same format as the checked-item keys: "i" for a group and
        // "i" indexSeparator "k" for child k of group i.
        if (!(list instanceof ExpandableListView)) {
            List one = adapter.getRootNode().getChildren();
            if (one != null) {
                for (int i = 0; i < one.size(); i++) {
                    if (((BookshelfAdapter5.ShelfNode) one.get(i)).isExpanded()) {
                        groupString.append(i).append(AppStrings.listSeparator);
                    }
                    List two = ((BookshelfAdapter5.ShelfNode) one.get(i)).getChildren();
                    if (two == null) {
                        continue;
                    }
                    for (int k = 0; k < two.size(); k++) {
                        if (((BookshelfAdapter5.ShelfNode) two.get(k)).isExpanded()) {
                            groupString.append(i).append(AppStrings.indexSeparator)
                                    .append(k).append(AppStrings.listSeparator);
                        }
                    }
                }
            }
        }

        if (groupString.length() <= 0) {
            // When no group is expanded, the emptyGroups marker is stored instead of an empty
            // string.
            prefs.putString(SP_MY_G, AppStrings.emptyGroups);
        } else {
            // The separator after the last entry is dropped with one deleteCharAt, so
            // listSeparator must be a single character. For example, group 0 expanded plus child 1
            // of group 2 expanded gives "0", listSeparator, "2", indexSeparator, "1".
            groupString.deleteCharAt(groupString.length() - 1);
            prefs.putString(SP_MY_G, groupString.toString());
        }
        // スクロール幅の調整
        if (scrollString.length() <= 0) {
            prefs.putString(SP_SCROLL, null);
        } else {
            scrollString.deleteCharAt(scrollString.length() - 1);
            prefs.putString(SP_SCROLL, scrollString.toString());
        }

        prefs.putInt(SP_SELECTED_BUTTON, findVisibleViewId());
        // commit writes synchronously, so the state is on disk before this method returns.
        prefs.commit();
        if (KReaderLog.enabled) {
            KReaderLog.debug("saveBookListActivityState finish");
        }
    }

    /**
     * オーダーバイの指定
     */
    private void selectOrder(int viewId) {
        // NO_ID only clears the refine-download preference. The radio check and the bar offsets
        // are left as they are.
        if (viewId == RadioGroup.NO_ID) {
            clearRefineDownloadPref();
            return;
        }
        filterGroup.check(viewId);
        setUpperBarOffset(0);
        setLowerBarOffset(0);
        clearRefineDownloadPref();
    }

    /**
     * サムネイルのつけ外し状態の保存
     */
    private void saveThumbnailVisibility() {
        if (LoginState.isNotInitial(this)) {
            return;
        }
        SharedPreferences.Editor prefs = getSharedPreferences(
                getPackageName(), MODE_PRIVATE).edit();
        // The thumbnail preference is stored from isProgressHidden().
        prefs.putBoolean(SP_THUMBNAIL_VISIBILITY, isProgressHidden());
        prefs.commit();
    }

    /**
     * キーワードの設定。
     */
    private void setKeyword(String keyword) {
        // A null or empty keyword leaves searchText, appliedKeyword and the input field unchanged.
        if (EpubTextUtils.isNullOrEmpty(keyword)) {
            return;
        }
        searchText = keyword;
        appliedKeyword = keyword;
        searchInput.setText(keyword);
    }

    /**
     * The default applies both when the key is absent and when a non-String value is stored under
     * it.
     */
    private String loadOrderByPreference(SharedPreferences prefs) {
        try {
            return prefs.getString(SP_ORDERBY, getDefaultSortOrder().toString());
        } catch (ClassCastException e) {
        }
        return getDefaultSortOrder().toString();
    }

    /**
     * 複数選択モードで、選択してあった書籍を選択済み状態にする
     */
    private void restoreCheckedItems(HashSet<String> checkedItemSet) {
        // サポート外端末であれば、画面遷移前の状態設定をしない
        int checkedItemSize = checkedItemSet.size();
        // An empty set restores nothing and skips the adapter refresh.
        if (checkedItemSize == 0) {
            return;
        }
        if (!isSupportedMode()) {
            return;
        }

        List groupList = adapter.getRootNode().getChildren();
        if (groupList == null)
            return;
        for (int i = 0; i < groupList.size(); i++) {
            boolean isGroupChecked = checkedItemSet.contains(String.valueOf(i));
            if (isGroupChecked) {
                ((BookshelfAdapter5.ShelfNode) groupList.get(i)).setSelected(true);
            }
            List childList = ((BookshelfAdapter5.ShelfNode) groupList.get(i)).getChildren();
            if (childList == null)
                continue;
            for (int k = 0; k < childList.size(); k++) {
                // Keys must match collectCheckedKeys: group index i, or i, indexSeparator, then
                // child index k.
                boolean isChildChecked = checkedItemSet.contains(i + AppStrings.indexSeparator + k);
                if (isChildChecked) {
                    ((BookshelfAdapter5.ShelfNode) childList.get(k)).setSelected(true);
                }
            }
        }

        // Refreshes the rows so the restored selection is drawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * A missing key makes getString return null, not the default sort order.
     */
    private String getOrderByFromBundle(Bundle bundle) {
        try {
            return bundle.getString(ORDERBY);
        } catch (ClassCastException e) {
        }
        return getDefaultSortOrder().toString();
    }

    /**
     * スピナ用の矢印イメージ、スピニング表示用イメージのセット
     */
    private void setupSpinnerImage() {

        Drawable spinDrawable = getResources()
                .getDrawable(R.drawable.kr_ic_spinner);
        ImageView progressSpinner = (ImageView) findViewById(R.id.progress_spinner);
        progressSpinner.setImageDrawable(spinDrawable);

        arrowIcon.setImageDrawable(spinDrawable);

        progressSpinner.setImageDrawable(spinDrawable);
        // By this point both views already hold the null drawable. Only the animation is cleared,
        // and sizing and matrix setup are skipped.
        if (spinDrawable == null) {
            arrowIcon.clearAnimation();
            return;
        }
        int height = spinDrawable.getIntrinsicHeight();
        int width = spinDrawable.getIntrinsicWidth();

        // コンテナビューのレイアウトパラメータをイメージの大きい辺と同じ長さに設定する
        ViewGroup.LayoutParams lparam = arrowIcon.getLayoutParams();
        // The image box is made square, sized to the drawable's larger side. A 24x16 drawable
        // gives a 24x24 box and a translate of (0, 4), which centers it.
        lparam.width = lparam.height = Math.max(height, width);

        arrowIcon.requestLayout();
        progressSpinner.requestLayout();
        arrowIcon.setScaleType(ImageView.ScaleType.MATRIX);
        progressSpinner.setScaleType(ImageView.ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        matrix.postTranslate((lparam.width - width) / 2.0F,
                (lparam.height - height) / 2.0F);
        matrix.postRotate(0.0F, lparam.width / 2.0F, lparam.height / 2.0F);
        arrowIcon.setImageMatrix(matrix);
        progressSpinner.setImageMatrix(matrix);

        arrowIcon.clearAnimation();
    }

    /**
     * 複数選択時に、選択された書籍を保存するためのリスト
     */
    private HashSet<String> collectCheckedKeys() {
        HashSet<String> checkedKeys = new HashSet<String>();
        // In unsupported mode, only group-level keys are collected, taken from maps whose
        // "isGroupChecked" value is the string "true".
        if (!isSupportedMode()) {
            for (int i = 0; i < groupList.size(); i++) {
                if ("true".equals(((Map<String, String>) groupList.get(i)).get("isGroupChecked"))) {
                    checkedKeys.add(String.valueOf(i));
                }
            }
            return checkedKeys;
        }

        List groupList = adapter.getRootNode().getChildren();
        if (groupList == null)
            return checkedKeys;
        for (int i = 0; i < groupList.size(); i++) {
            // 自分自身のグループがチェックされている
            if (((BookshelfAdapter5.ShelfNode) groupList
                    .get(i)).isSelected()) {
                checkedKeys.add(String.valueOf(i));
            }
            List childList = ((BookshelfAdapter5.ShelfNode) groupList.get(i)).getChildren();
            if (childList == null)
                continue;
            for (int k = 0; k < childList.size(); k++) {
                // Children are scanned only up to the first one whose content is a BookInfoSource
                // or BookInfoSource[]. Selections after that child are not collected.
                if (((BookshelfAdapter5.ShelfNode) childList.get(k))
                        .getContent() instanceof BookInfoSource) {
                    break;
                }
                if (((BookshelfAdapter5.ShelfNode) childList.get(k))
                        .getContent() instanceof BookInfoSource[]) {
                    break;
                }
                if (((BookshelfAdapter5.ShelfNode) childList.get(k)).isSelected()) {
                    checkedKeys.add(i + AppStrings.indexSeparator + k);
                }
            }

        }
        return checkedKeys;
    }

    /**
     * 戻る・次へボタンを有効・無効にする
     */
    private void setButtonsEnabled(boolean visible) {
        View backButton = findViewById(R.id.backwardButton);
        backButton.setEnabled(visible);

        View forwardButton = findViewById(R.id.forwardButton);
        forwardButton.setEnabled(visible);
    }

}
