/*
 * Drives an expandable book list in which each group row is a map of string values and each child
 * row is one book record taken from a parallel list of lists indexed by group position.
 * getGroupView and getChildView inflate or reuse a row, then bindGroupRow or bindBookRow sets
 * every visible part from the data, the ListHost edit and view modes, and the download state. Each
 * group row stores its own position in a hidden text view, which the click and checkbox listeners
 * read back to find their group. Book selection lives in the activity through addOpenedBook,
 * removeBook and containsBook, while a group's checked flag is written into its own map. The final
 * group position always renders as a zero-height placeholder.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;

import app.sync.ProductInfo;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;

import util001.framework.init.AppStrings;

/**
 * BookListActivityのカスタムアダプタ
 */
public class BookListAdapter extends BaseExpandableListAdapter {

    private final BookListActivity activity;
    /**
     * Group rows as Maps of String values, indexed by group position; children must hold one book
     * list per index of this list.
     */
    private final List groups;
    private final int groupLayoutId;
    /**
     * Parallel to groupViewIds: the value under groupKeys[i] is bound into the view with id
     * groupViewIds[i], so both arrays must have the same length or the loop in bindGroupRow fails.
     */
    private final String[] groupKeys;
    private final int[] groupViewIds;
    private final int childLayoutId;
    /**
     * List of Lists of BookInfoSource, one inner list per group position, read by getChildView,
     * getChildrenCount and the group checkbox.
     */
    private final List children;
    private final LayoutInflater inflater;
    /**
     * Supplies the edit flag and thumbnail mode that nearly every branch of the bind methods
     * checks, and is refreshed by reload.
     */
    private final ListHost host;
    /**
     * Marks at most one group/child pair whose row getChildView draws INVISIBLE, so the row keeps
     * its space but shows nothing.
     */
    public final ExpandedPosition positions = new ExpandedPosition();

    public BookListAdapter(BookListActivity activity, List groups, int groupLayoutId,
                           String[] groupKeys, int[] groupViewIds, List children,
                           int childLayoutId, ListHost host) {
        this.activity = activity;
        this.groups = groups;
        this.groupLayoutId = groupLayoutId;
        this.groupKeys = groupKeys;
        this.groupViewIds = groupViewIds;
        this.children = children;
        this.childLayoutId = childLayoutId;
        this.host = host;
        // The inflater comes from the activity, so rows inherit the activity's theme.
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ViewGroupを設定する.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // The last group index never reads its map: with five groups, position 4 returns this
        // zero-height TextView. It carries no tag, which is why the tag check below refuses to
        // reuse it for a real group.
        if (groupPosition == groups.size() - 1) {
            // 最後に空Viewを追加
            TextView emptyView = new TextView(this.activity);
            emptyView.setHeight(0);
            return emptyView;
        } else {
            View view = convertView;

            // タグのないViewは再利用せずに作成する
            if (view == null || view.getTag() == null) {
                view = createGroupView(parent);
                view.setTag(new Object());
            }

            Map group = (Map) groups.get(groupPosition);
            // The count comes from the parallel children list and feeds the count label, the
            // handler icon and nothing else.
            int childrenCount = ((List) children.get(groupPosition)).size();
            bindGroupRow(view, group, this.groupKeys, this.groupViewIds, childrenCount, isExpanded, groupPosition);

            return view;
        }
    }

    /**
     * ChildViewを設定する.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View view = convertView;

        // Runs at most once: a fresh row is inflated only when the list gives no recycled view.
        while (view == null) {
            if (view == null) {
                view = createChildView(parent);
            }
            break;
        }

        BookInfoSource book = (BookInfoSource) ((List) children.get(groupPosition))
                .get(childPosition);
        bindBookRow(view, book);

        // Visibility must be set in both branches because a recycled row may still be INVISIBLE
        // from the position it showed before.
        if (this.positions.matches(groupPosition, childPosition)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * ChildViewを再作成する.
     *
     * @param parent 親View
     * @return View
     */
    private View createChildView(ViewGroup parent) {
        // Inflating with attachToRoot false lets the ExpandableListView add the row itself while
        // still honouring the parent's layout params.
        return this.inflater.inflate(this.childLayoutId, parent, false);
    }

    /**
     * Groupを再作成する.
     *
     * @param parent 親View
     * @return View
     */
    private View createGroupView(ViewGroup parent) {
        View view = this.inflater.inflate(this.groupLayoutId, parent, false);
        // The adapter handles group clicks itself instead of relying on the list's default expand
        // behaviour, routing them through activity.expandGroup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View groupView) {
                ExpandableListView rootView = (ExpandableListView) groupView.getParent();
                // A view detached from the list has no parent; the click is ignored rather than
                // cast.
                if (rootView == null) {
                    return;
                }

                // The position comes from the hidden group_position text set in bindGroupRow, so a
                // recycled row always reports its current group, not the one it was created for.
                int groupPosition = Integer.parseInt(((TextView) groupView.findViewById(
                        R.id.group_position)).getText().toString());
                // The activity receives the opposite of the current state: an expanded group is
                // passed false to collapse, a collapsed one true to expand.
                boolean expanded = rootView.isGroupExpanded(groupPosition);
                if (expanded) {
                    BookListAdapter.this.activity.expandGroup(groupPosition, false);
                } else {
                    BookListAdapter.this.activity.expandGroup(groupPosition, true);
                }
            }
        });

        return view;
    }

    /**
     * 親Viewにデータをバインド.
     *
     * @param view  Viewインスタンス
     * @param group 子Viewに与える親Viewのリソース情報
     */
    private void bindGroupRow(View view, Map group, String[] groupKeys, int[] groupViewIds,
                              int childrenCount, boolean isExpanded, final int groupPosition) {
        // Any group map holding a GateKeeper key is hidden with GONE and no further fields are
        // bound; the visibility must be restored below because the row may be reused for a normal
        // group.
        if (group.containsKey("GateKeeper")) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);

        // 親Viewにデータをセット
        for (int i = 0; i < groupViewIds.length; i++) {
            View gView = view.findViewById(groupViewIds[i]);
            String value = (String) group.get(groupKeys[i]);

            if (gView != null) {
                // The view type selects the binding: 3 for ImageView, 2 for TextView, 0 for
                // anything else, which falls through the switch and is left untouched.
                switch (gView instanceof ImageView ? 3 : gView instanceof TextView ? 2 : 0) {
                    case 2:
                        ((TextView) gView).setText(value);
                        break;

                    case 3: {
                        ImageView cover = (ImageView) gView;
                        ViewGroup.LayoutParams params = cover.getLayoutParams();
                        // The cover is requested at the size declared in the image view's layout
                        // params, with the group value used as the image key.
                        Rect displayRect = new Rect(0, 0, params.width, params.height);
                        BookImageCache.loadCached(value, cover, this.activity, displayRect, false, true);
                        break;
                    }
                }
            }
        }

        // The count label and the checkbox below assume the group layout contains these ids; a
        // missing one throws on the cast or the call.
        TextView countView = (TextView) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_COUNT);

        // 親タイトルに件数を表示
        if (group.get("id").equals(String.valueOf(BookshelfStore2.MINUS_FOUR))) {
            countView.setText(this.activity.getString(R.string.book_list_count_all,
                    String.valueOf(childrenCount)));
        } else {
            countView.setText(this.activity.getString(R.string.book_list_count,
                    String.valueOf(childrenCount)));
        }
        countView.setVisibility(View.VISIBLE);

        // 開閉ボタン
        ImageView handler = (ImageView) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_HANDLER);
        // With no children the handler stays INVISIBLE, keeping its space so titles line up with
        // expandable groups.
        if (childrenCount <= 0) {
            handler.setVisibility(View.INVISIBLE);
        } else {
            if (isExpanded) {
                handler.setImageResource(R.drawable.ic_opened);
            } else {
                handler.setImageResource(R.drawable.ic_closed);
            }
            handler.setVisibility(View.VISIBLE);
        }

        // Group位置
        ((TextView) view.findViewById(R.id.group_position)).setText(String.valueOf(groupPosition));

        // Group選択状態
        String isGroupCheckedData = (String) ((Map) this.groups.get(groupPosition))
                .get("isGroupChecked");
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_GROUP_CHECKBOX);
        if (this.host.isEditing()) {
            // The old listener is removed first so that restoring the checked state on a reused
            // row does not fire the previous group's listener and select or deselect books.
            checkbox.setOnCheckedChangeListener(null);

            // 状態に合わせてチェックボックスを変更
            boolean isGroupChecked = false;
            if (isGroupCheckedData != null && isGroupCheckedData.equals("true")) {
                isGroupChecked = true;
            }
            checkbox.setChecked(isGroupChecked);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox's parent must contain group_position; the index read there
                    // picks both the map to update and the child list to select.
                    final int index = Integer.parseInt(((TextView) ((View) buttonView.getParent()).findViewById(R.id.group_position))
                            .getText().toString());

                    ((Map) BookListAdapter.this.groups.get(index)).put(
                            "isGroupChecked", String.valueOf(isChecked));

                    // チェックを外した場合には書籍を削除
                    if (isChecked) {
                        // Checking adds every child book to the activity's selection and
                        // unchecking removes them; notifyDataSetChanged then rebinds the child
                        // checkboxes, which read membership from the activity.
                        BookListAdapter.this.selectGroup((List) BookListAdapter.this.children.get(index));
                    } else {
                        BookListAdapter.this.deselectGroup((List) BookListAdapter.this.children.get(index));
                    }
                    BookListAdapter.this.notifyDataSetChanged();
                }
            });
            checkbox.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams) countView.getLayoutParams())
                    .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else {
            checkbox.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams) countView.getLayoutParams())
                    .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /**
     * 子Viewに<tt>BookInfoSource</tt>をバインド.
     *
     * @param view      子要素
     * @param bookInfo  設定データ
     */
    private void bindBookRow(View view, BookInfoSource bookInfo) {
        // Version and timestamp are written into their own views on every bind, in primary colour.
        setPrimaryText(view, R.id.IDX_BOOK_LIST_ITEM_VERSION, bookInfo.getVersion());
        setPrimaryText(view, R.id.IDX_BOOK_LIST_ITEM_TIMESTAMP, String.valueOf(bookInfo.getTimestamp()));

        // 巻数と進捗の表示
        if(LoginState.isNotInitial(this.activity)){
            // INVISIBLE rather than GONE, so the row keeps the same height whether or not these
            // fields show.
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_INFORMATION).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS).setVisibility(View.INVISIBLE);
        }else{
            setTextWithColor(view,
                    R.id.IDX_BOOK_LIST_ITEM_INFORMATION,
                    bookInfo.getCategory(),
                    getSecondaryTextColor());
            // A last page above 1 overwrites the category just set: lastPage 12 shows the
            // reader_settings_page text formatted with "12", while 0 or 1 leaves the category.
            if (bookInfo.getLastPage() > 1) {
                setTextWithColor(view,
                        R.id.IDX_BOOK_LIST_ITEM_INFORMATION,
                        String.format(this.activity.getString(R.string.reader_settings_page),
                                String.valueOf(bookInfo.getLastPage())),
                        getSecondaryTextColor());
            }
            // 進捗状態を変更
            String bookStatus = null;
            // Status priority: a ShelfBook supplies its own text; otherwise a finished download
            // wins, then an empty file path means unprocessed, and anything else is incomplete.
            if (bookInfo instanceof ShelfBook) {
                bookStatus = ((ShelfBook) bookInfo).getStatusText();
            } else if (bookInfo.isDownloadComplete()) {
                bookStatus = this.activity.getString(R.string.reader_settings_download_complete);
            } else if (EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath())) {
                bookStatus = this.activity.getString(R.string.book_download_unprocessed);
            } else {
                bookStatus = this.activity.getString(R.string.book_download_incomplete);
            }

            setTextWithColor(view,
                    R.id.IDX_BOOK_LIST_ITEM_PROGRESS,
                    bookStatus,
                    getSecondaryTextColor());

            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_INFORMATION).setVisibility(View.VISIBLE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS).setVisibility(View.VISIBLE);
        }

        if (bookInfo instanceof ShelfBook) {
            // For shelf entries the cached file keyed by version and thumbnail URL is passed to
            // deleteExpiredFile on every bind.
            BookImageCache.deleteExpiredFile(bookInfo.getVersion(), bookInfo.getThumbnailUrl(), this.activity, false);
        }

        // 書籍カバー画像設置
        if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
            view.findViewById(R.id.item_book_cover_layout).setVisibility(View.VISIBLE);
            loadThumbnail(view, R.id.IDX_BOOK_LIST_ITEM_ICON, bookInfo.getThumbnailUrl(), bookInfo.getVersion());
            view.findViewById(R.id.item_book_title_layout).setVisibility(View.GONE);
            // 読書済みマーク／購入済みマーク表示処理
            bindCover(view, bookInfo);
        } else {
            view.findViewById(R.id.item_book_cover_layout).setVisibility(View.GONE);
            view.findViewById(R.id.item_book_title_layout).setVisibility(View.VISIBLE);
            // 読書済みマーク／購入済みマーク表示処理
            bindCover(view, bookInfo);
        }

        // The remaining blocks run in order and later ones override earlier visibility: download,
        // completion and login checks below may hide the buttons chosen here.
        if (this.host.isEditing()) {
            // 編集中表記
            view.findViewById(R.id.li_book_list_item_check).setVisibility(View.VISIBLE);
            // チェックを設定
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_CHECKBOX);
            // Cleared before setChecked so restoring a recycled row's state does not add or remove
            // the book the row showed before.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(isChecked(bookInfo));
            // The listener keeps the book bound now; the next bind of this row replaces the
            // listener, so it never acts on an older book.
            final BookInfoSource book = bookInfo;
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        BookListAdapter.this.activity.addOpenedBook(book);
                    } else {
                        BookListAdapter.this.activity.removeBook(book);
                    }
                    BookListAdapter.this.notifyDataSetChanged();
                }
            });
            // 読書済みマーク設置
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_READ_MARK).setVisibility(View.VISIBLE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);
            // In edit mode shelf entries show no sample mark; other books show the portrait mark
            // when available and the landscape mark otherwise, never both.
            if (bookInfo instanceof ShelfBook) {
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.GONE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.GONE);
            } else {
                if (bookInfo.isAvailable(this.activity)) {
                    view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.GONE);
                }
            }
        } else {
            // 編集中表記
            view.findViewById(R.id.li_book_list_item_check).setVisibility(View.GONE);
            if (LoginState.isNotInitial(this.activity)) {
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_INFORMATION).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_INFORMATION).setVisibility(View.VISIBLE);
            }
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_READ_MARK).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.GONE);
            // 表示モードに合わせてボタンの背景と幅を設定
            if (bookInfo instanceof ShelfBook) {
                View button = view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG);
                button.setVisibility(View.VISIBLE);
                // Button size is 200 by 30 in thumbnail mode and 88 by 30 in list mode, each
                // scaled through getAdjustedDimen; the same pair recurs for every background
                // below.
                if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                    button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_shelf_button));
                    int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                    int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                    button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                } else {
                    button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_available_button_list));
                    int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                    int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                    button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                }
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            } else if (bookInfo.isAvailable(this.activity)) {
                View button = view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG);
                button.setVisibility(View.VISIBLE);
                // The background depends on sample flag and view mode, giving four drawables per
                // availability branch.
                if (bookInfo.isSample()) {
                    if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_available_sample_button));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    } else {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_available_sample_button_list));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    }
                } else {
                    if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_available_button));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    } else {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_available_button_list));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    }
                }
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            } else {
                View button = view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG);
                button.setVisibility(View.VISIBLE);
                if (bookInfo.isSample()) {
                    if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_unavailable_sample_button));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    } else {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_unavailable_button_list));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    }
                } else {
                    if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_unavailable_button));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    } else {
                        button.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_unavailable_button_list));
                        int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                        int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                        button.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                    }
                }
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);
            }
            // The edit area only appears in edit mode, so it is hidden on every non-editing bind
            // of a reused row.
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_EDIT_AREA).setVisibility(View.GONE);
        }

        // 書籍タイトル設置
        if (bookInfo.isAvailable(this.activity)) {
            setMultiLineText(view, R.id.IDX_BOOK_LIST_ITEM_AUTHOR, bookInfo.getTags());
            setPrimaryText(view, R.id.IDX_BOOK_LIST_ITEM_TITLE, this.getTitleText(bookInfo));
            // Debug builds prefix the title with volume data when both values exist: volume 3 and
            // page total 120 give "M3" plus volumeSeparator plus "120" before the title; otherwise
            // the prefix is empty.
            if (BuildVariant.isDebugBuild()) {
                // ボリューム情報の追加
                String displayVolume = "";
                if (bookInfo.getVolume() != null && bookInfo.getPageTotal() != null) {
                    displayVolume = "M" +
                            bookInfo.getVolume() +
                            AppStrings.volumeSeparator +
                            bookInfo.getPageTotal();
                }
                setPrimaryText(view, R.id.IDX_BOOK_LIST_ITEM_TITLE, (displayVolume + this.getTitleText(bookInfo)));
            }
        } else {
            setJoinedText(view, R.id.IDX_BOOK_LIST_ITEM_AUTHOR, bookInfo.getTags(), getSecondaryTextColor());
            setTextWithColor(view,
                    R.id.IDX_BOOK_LIST_ITEM_TITLE,
                    this.getTitleText(bookInfo),
                    getSecondaryTextColor());
            if (BuildVariant.isDebugBuild()) {
                // ボリューム情報の追加
                String displayVolume = "";
                if (bookInfo.getVolume() != null && bookInfo.getPageTotal() != null) {
                    displayVolume = "M" +
                            bookInfo.getVolume() +
                            AppStrings.volumeSeparator +
                            bookInfo.getPageTotal();
                }
                setTextWithColor(view,
                        R.id.IDX_BOOK_LIST_ITEM_TITLE,
                        (displayVolume + this.getTitleText(bookInfo)),
                        getSecondaryTextColor());
            }
        }

        // ダウンロード中の場合進捗バー表示
        if (BookDownloadManager.isActive(bookInfo.getVersion())) {
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_PARENT).setVisibility(View.VISIBLE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_CONTAINER).setVisibility(View.VISIBLE);
            view.findViewById(R.id.book_processing_msg).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESSIVE_MARK).setVisibility(View.GONE);
            view.findViewById(R.id.book_processing_cancel_msg).setVisibility(View.GONE);

            LinearLayout progressContainer = (LinearLayout) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_CONTAINER);
            int childSize = progressContainer.getChildCount();
            // A reused row may still hold the progress bar of another book;
            // getChildAt(0).getParent() is the container itself, so all its children are cleared
            // before the new bar is added.
            if (0 < childSize) {
                // add前にすべてのviewを消す
                ViewGroup parentView = (ViewGroup) progressContainer.getChildAt(0).getParent();
                parentView.removeAllViews();
            }
            // プログレスバーのセット
            progressContainer.addView(BookDownloadManager.getProgressBar(this.activity, bookInfo.getVersion()),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View processCancelMsg = view.findViewById(R.id.book_processing_cancel_msg);
            if (this.host.isEditing()) {
                processCancelMsg.setVisibility(View.GONE);
            } else {
                processCancelMsg.setVisibility(View.VISIBLE);
            }

            View progressiveMark = null;
            // Non-sample books sorted as non-DRM show the progressive mark in place of the cancel
            // message while the progressive start preference is on, still hidden in edit mode.
            if (!bookInfo.isSample()
                    && bookInfo.isNonDrmSort()
                    && AppPreferences.isProgressiveStartState(this.activity)) {
                processCancelMsg.setVisibility(View.GONE);
                progressiveMark = view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESSIVE_MARK);
                if (this.host.isEditing()) {
                    progressiveMark.setVisibility(View.GONE);
                } else {
                    progressiveMark.setVisibility(View.VISIBLE);
                }
            }

            // ボタンの背景と幅を再設定
            if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                if (progressiveMark != null) {
                    progressiveMark.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_progressive));
                    int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                    int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                    progressiveMark.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                } else {
                    processCancelMsg.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_download_cancel));
                    int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                    int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                    processCancelMsg.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                }
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
            } else if (progressiveMark != null) {
                progressiveMark.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_download_cancel_list));
                int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                progressiveMark.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
            } else {
                processCancelMsg.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_download_cancel_list));
                int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                processCancelMsg.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
            }
        } else if (BookDownloadManager.isQueued(
                bookInfo.getVersion(),
                bookInfo.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK
        )) {
            // ダウンロード待ちの場合はメッセージを表示
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);

            LinearLayout progressParent =
                    ((LinearLayout) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_PARENT));
            progressParent.setVisibility(View.VISIBLE);
            // Queued books show the waiting message but not the bar container, since no bar exists
            // yet.
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_CONTAINER).setVisibility(View.GONE);

            TextView processMsg = (TextView) view.findViewById(R.id.book_processing_msg);
            processMsg.setVisibility(View.VISIBLE);
            View processCancelMsg = view.findViewById(R.id.book_processing_cancel_msg);
            if (this.host.isEditing()) {
                processCancelMsg.setVisibility(View.GONE);
            } else {
                processCancelMsg.setVisibility(View.VISIBLE);
            }
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESSIVE_MARK).setVisibility(View.GONE);

            if (BookListActivity.ThumbnailMode.THUMBNAIL_ON == this.host.getViewMode()) {
                // Thumbnail mode centres the message and cancel view; list mode aligns them to the
                // end.
                progressParent.setGravity(Gravity.CENTER);
                processCancelMsg.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_download_cancel));
                int listWidth = (int) LayoutUtils.getAdjustedDimen(200.0F, this.activity);
                int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                processCancelMsg.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                processMsg.setGravity(Gravity.CENTER);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
            } else {
                progressParent.setGravity(Gravity.END);
                processCancelMsg.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.bg_download_cancel_list));
                int listWidth = (int) LayoutUtils.getAdjustedDimen(88.0F, this.activity);
                int buttonHeight = (int) LayoutUtils.getAdjustedDimen(30.0F, this.activity);
                processCancelMsg.setLayoutParams(new LinearLayout.LayoutParams(listWidth, buttonHeight, 17.0F));
                processMsg.setGravity(Gravity.END);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
            }
        } else {
            // With no active or queued download every progress view is hidden, undoing whatever a
            // reused row showed.
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_PARENT).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_CONTAINER).setVisibility(View.GONE);
            view.findViewById(R.id.book_processing_msg).setVisibility(View.GONE);
            view.findViewById(R.id.book_processing_cancel_msg).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESSIVE_MARK).setVisibility(View.GONE);
        }

        // ダウンロード完了時の表示
        View completedParent = view.findViewById(R.id.IDX_BOOK_LIST_ITEM_COMPLETED_PARENT);
        // Checked after the download block, so a completed download overrides any progress views
        // shown above.
        if (BookDownloadManager.isCompleted(bookInfo.getVersion())) {
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_PARENT).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS_CONTAINER).setVisibility(View.GONE);
            view.findViewById(R.id.book_processing_cancel_msg).setVisibility(View.GONE);
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESSIVE_MARK).setVisibility(View.GONE);
            completedParent.setVisibility(View.VISIBLE);
        } else {
            completedParent.setVisibility(View.GONE);
        }

        // ダイアログが必要な場合は進捗を表示しない
        if (LoginPrompts.buildLoginDialog(this.activity, bookInfo) != null) {
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_PROGRESS).setVisibility(View.INVISIBLE);
            if (this.host.isEditing()) {
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK_LANDSCAPE).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_SAMPLE_MARK).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_BG).setVisibility(View.GONE);
                view.findViewById(R.id.IDX_BOOK_LIST_ITEM_TITLE_LANDSCAPE_BG).setVisibility(View.GONE);
            }
        }
    }

    private int getPrimaryTextColor() {
        return activity.getResources().getColor(R.color.text_item_primary);
    }

    private int getSecondaryTextColor() {
        return activity.getResources().getColor(R.color.text_item_secondary);
    }

    private void setMultiLineText(View view, int id, String[] texts) {
        setJoinedText(view, id, texts, getPrimaryTextColor());
    }

    private void setPrimaryText(View view, int id, String text) {
        setTextWithColor(view, id, text, getPrimaryTextColor());
    }

    /**
     * Texts are read as triples and only the second entry of each is shown:
     * ["a","X","b","c","Y","d"] gives "X", itemSeparator, "Y". With length 4 the second triple has
     * no second entry, so the separator is appended with nothing after it; an empty array yields
     * "".
     */
    private void setJoinedText(View view, int id, String[] texts, int color) {
        StringBuilder buffer = new StringBuilder();
        // 3要素ごとに2番目の値を区切り文字で連結
        int lineCount = (int) Math.ceil(texts.length / 3.0);
        for (int i = 0, j = 0; i < lineCount; i++, j += 3) {
            if (i > 0) {
                buffer.append(AppStrings.itemSeparator);
            }
            String string = (j + 1 > texts.length - 1) ? "" : texts[j + 1];
            if (!EpubTextUtils.isNullOrEmpty(string)) {
                buffer.append(string);
            }
        }
        setTextWithColor(view, id, buffer.toString(), color);
    }

    /**
     * Every text setter ends here; the id must name a TextView in the row or the cast fails.
     */
    private void setTextWithColor(View view, int id, String text, int color) {
        TextView label = (TextView) view.findViewById(id);
        label.setTextColor(color);
        label.setText(text);
    }

    /**
     * The title is the book's local path; only in thumbnail mode, before the activity is
     * initialized, and for a completed book is it wrapped in the book_completed format.
     */
    private String getTitleText(BookInfoSource book) {
        if (BookListActivity.ThumbnailMode.THUMBNAIL_OFF == this.host.getViewMode()) {
            return book.getLocalPath(this.activity);
        }
        if (BookListActivity.isInitialized()) {
            return book.getLocalPath(this.activity);
        }
        if (!book.isCompleted()) {
            return book.getLocalPath(this.activity);
        }
        return String.format(activity.getResources().getString(R.string.book_completed),
                book.getLocalPath(this.activity));
    }

    private void loadThumbnail(View view, int resId, String url, String key) {
        loadImage(view, resId, url, key, null);
    }

    private void loadImage(View view, int resId, String url, String key, ImageLoader.ImageCallback callback) {
        ImageView thumbnailView = (ImageView) view.findViewById(resId);
        // Clears the bitmap first so a recycled row never shows the previous book's cover while
        // the new one loads.
        thumbnailView.setImageBitmap(null);
        Rect displayRect = null;
        // The requested size depends on device class: 326 by 414 on phones, 150 by 214 on tablets.
        if (!ScreenUtils.isTablet(this.activity)) {
            displayRect = new Rect(0, 0, 326, 414);
        } else {
            displayRect = new Rect(0, 0, 150, 214);
        }
        BookImageCache.loadPermanentWithRect(key, url, thumbnailView, this.activity, callback, displayRect, false);
    }

    /**
     * Refreshes the host before asking the activity to reload its books with false.
     */
    void reload() {
        this.host.refresh();
        activity.loadBooks(false);
    }

    /**
     * A book counts as checked when the activity holds its version and timestamp pair.
     */
    boolean isChecked(BookInfoSource book) {
        return activity.containsBook(book.getVersion(), book.getTimestamp());
    }

    private void bindCover(View view, BookInfoSource book) {
        // チェックを隠す
        (view.findViewById(R.id.IDX_BOOK_LIST_ITEM_CHECK_MARK)).setVisibility(View.INVISIBLE);

        boolean has_login_dialog = LoginPrompts.buildLoginDialog(activity, book) != null;
        boolean isShelfBook = book instanceof ShelfBook;
        // The cover mark needs showsCoverMark and also no pending login and not a shelf entry;
        // otherwise a read book shows the completed icon, gold when selected, and any other book
        // hides the icon and clears its bitmap.
        boolean showCover = !has_login_dialog && !isShelfBook;
        ImageView imageView;
        // List mode uses the small icon beside the title; thumbnail mode uses the overlay on the
        // cover.
        if (BookListActivity.ThumbnailMode.THUMBNAIL_OFF == host.getViewMode()) {
            imageView = (ImageView) view.findViewById(R.id.book_cover_icon);
        } else {
            imageView = (ImageView) view.findViewById(R.id.IDX_BOOK_LIST_ITEM_COVER);
        }

        if (book.showsCoverMark() && showCover) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.cover);
        } else if (book.isRead()) {
            imageView.setVisibility(View.VISIBLE);
            if(book.isSelected()) {
                imageView.setImageResource(R.drawable.completedicongold);
            }else{
                imageView.setImageResource(R.drawable.completedicon);
            }
        } else {
            imageView.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
        }

        // 完了済みかつ初期化前の場合のみ完了マークを表示
        if (book.isCompleted() && !BookListActivity.isInitialized()) {
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_COMPLETED_MARK).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.IDX_BOOK_LIST_ITEM_COMPLETED_MARK).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new list on each call from the activity's resolved books, keeping only those for
     * which showBookOptions is true, in the map's value order.
     */
    public List getFilteredBooks() {
        List books = new ArrayList();
        Iterator i = activity.resolveBooks().values().iterator();
        while (i.hasNext()) {
            BookInfoSource book = (BookInfoSource) i.next();
            if (activity.showBookOptions(book)) {
                books.add(book);
            }
        }
        return books;
    }

    /**
     * Adds every book even after one succeeds; the result is true when at least one addOpenedBook
     * call returned true, and false for an empty list.
     */
    boolean selectGroup(List books) {
        boolean groupSelected = false;

        Iterator i = books.iterator();
        while (i.hasNext()) {
            BookInfoSource book = (BookInfoSource) i.next();
            if (activity.addOpenedBook(book)) {
                groupSelected = true;
            }
        }
        return groupSelected;
    }

    /**
     * Mirrors selectGroup: every book is passed to removeBook and the result is true when any
     * removal reported success.
     */
    boolean deselectGroup(List books) {
        boolean groupDeselected = false;

        Iterator i = books.iterator();
        while (i.hasNext()) {
            BookInfoSource book = (BookInfoSource) i.next();
            if (activity.removeBook(book)) {
                groupDeselected = true;
            }
        }
        return groupDeselected;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException when either position is outside the parallel lists.
        return ((List) children.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, both for children and for groups below.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) children.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds a single group/child pair; -1 for both matches no real row, since list positions start
     * at 0.
     */
    public class ExpandedPosition {
        private int groupIndex = -1;
        private int childIndex = -1;

        ExpandedPosition() {
            reset();
        }

        /**
         * Both indices must match; a matching group with another child returns false.
         */
        boolean matches(int groupIndex, int childIndex) {
            if (this.groupIndex != groupIndex) {
                return false;
            }
            if (this.childIndex != childIndex) {
                return false;
            }
            return true;
        }

        public void reset() {
            groupIndex = -1;
            childIndex = -1;
        }
    }

    /**
     * Implemented by the owner of the list to supply the refresh action and the modes the bind
     * methods consult on each row.
     */
    public interface ListHost {
        void refresh();

        boolean isEditing();

        boolean isOffline();

        boolean isReadOnly();

        BookListActivity.ThumbnailMode getViewMode();

        boolean isSortMode();
    }
}
