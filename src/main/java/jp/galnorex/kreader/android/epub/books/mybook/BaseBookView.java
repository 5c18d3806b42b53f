/*
 * Binds one row of a book list to its child views, and reads and changes selection through the
 * hosting Context, which it casts to BookListBase and at times to MyBookListActivity or
 * AdditionalBookListActivity. Bind methods ask the activity containsItem and matchesFilter for a
 * book's version, then set icons, visibility and background colors. Click handlers change
 * selection on the activity, then call loadContent and refreshAdapter. The mode field decides the
 * layout: NORMAL hides selection widgets, EDIT shows checks and tints rows. setValue must run
 * before bindBackground, which reads the stored node's depth and parent.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.bookshelf.ui.BookInfoSource;

import util001.framework.init.AppStrings;

public abstract class BaseBookView extends RelativeLayout {

    /**
     * Tree node for this row, stored by setValue; it is null until then, and bindBackground
     * dereferences it without a check.
     */
    private BookTreeNode bookListTree;
    
    protected final Context context;

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, which still fits in int arithmetic
     * before widening to long.
     */
    protected final long dayMillis = 24 * 60 * 60 * 1000;

    // リストの表示状態（編集モード、通常モード）を保持
    protected ListMode mode = ListMode.NORMAL;

    public enum ViewSize {
        SMALL,
        LAGER
    }

    public enum ListMode {
        NORMAL,
        EDIT
    }


    public BaseBookView(Context context) {
        // Passes null attributes to the two-argument constructor, so both constructors run
        // initView.
        this(context, null);
    }

    public BaseBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // initView runs inside the superclass constructor, before any subclass field initializers
        // have run, so subclass fields read there still hold their defaults.
        initView();

    }

    /**
     * Static entry point that forwards to the private onBookClick on the given view; the parent
     * argument is not read on that path.
     */
    public static void dispatchBookClick(BaseBookView view, BookTreeNode item,
            View parent) {
        view.onBookClick(item, parent);
    }

    /**
     * The parent-state flag is always false, so the clicked node is passed to setSelectedRecursive
     * with false; the list is then reloaded and the adapter refreshed after the change.
     */
    private void onBookClick(BookTreeNode item, View parent) {
        BookListBase activity = (BookListBase) context;

        boolean parentState = false;
        activity.setSelectedRecursive(item, parentState);
        activity.loadContent();
        activity.refreshAdapter();
    }


    protected abstract void initView();

    /**
     * Reads the tags as groups of three and joins the second entry of each group; expired books
     * get an empty string.
     */
    protected String buildAuthorText(BookInfoSource info) {

        if (info.isExpired()) {
          return "";
            }

        String[] authors = info.getTags();

        StringBuilder builder = new StringBuilder();

        // Dividing by 3D forces floating point so ceil rounds up, for example 5 tags give
        // ceil(1.67) = 2 groups and an empty array gives 0 groups and an empty result.
        int loopCount = (int) Math.ceil(authors.length / 3D);

        // 3 要素ごとの 2 番目を区切り文字でつなぐ
        for (int i = 0, j = 0, k = authors.length - 1; i < loopCount; i++, j += 3) {

            // Guards a last group shorter than two entries; with 4 tags, k = 3, the second group
            // has j = 3, j + 1 = 4 > 3, so the name is empty.
            String authorName = j + 1 > k ? "" : authors[j + 1];
            // The separator is appended before every group after the first, even when that group's
            // name is empty, so 4 tags yield "name" plus a trailing separator.
            if (i > 0) builder.append(AppStrings.ha);

            if (! EpubTextUtils.isNullOrEmpty(authorName)) builder.append(authorName);
        }

        return builder.toString();
    }


    /**
     * The genre code comes from getRating; a null or unknown code makes fromCode return null, and
     * this method then returns null instead of a string.
     */
    protected String getGenreName(BookInfoSource info) {
        final Genre genre = Genre.fromCode(info.getRating());

        if (genre == null) return null;

        return context.getString(genre.getTitleResId());
    }

    /** containsItem と matchesFilter に該当する冊数を数える.

        @param bookList 数える対象となる一覧。
        @param count 結果を格納する二要素の配列
        @return  0: containsItem に該当する冊数、1: matchesFilter に該当する冊数*/
    protected int[] countBooks(List<BookInfoSource> bookList, int[] count) {

        // The caller's array must have at least two slots; it is overwritten and returned as the
        // same object, and one book may be counted in both totals.
        int containedCount = 0;
        int matchedCount = 0;

        for (BookInfoSource info : bookList) {

            if (((BookListBase) context).containsItem(info.getVersion())) containedCount++;

            if (((BookListBase) context).matchesFilter(info.getVersion())) matchedCount++;

        }

        count[0] = containedCount;
        count[1] = matchedCount;

        return count;
    }

    /** 冊数から表示させる文言と、フォントスタイルを指定する.

        @param count 冊数
        @param version 総冊数から差し引く冊数
        @param totalCount 総冊数
        @return 作成した文言のString型の値 */
    protected SpannableString buildCountText(int count, int version, int totalCount) {

        String countText;

        // The first test wins over count == 1, for example count 5, version 2, total 7 uses the
        // total-only format, and count 1 with total 3 and version 2 also takes it.
        if (count == totalCount - version) countText = getResources().getString(R.string.bookshelf_book_count, String.valueOf(totalCount));
        else if (count == 1) countText = getResources().getString(R.string.bookshelf_book_count2, String.valueOf(count), String.valueOf(totalCount));
        else countText = getResources().getString(R.string.bookshelf_book_count3, String.valueOf(count), String.valueOf(totalCount));

        SpannableString countSpan = new SpannableString(countText);

        // A zero count keeps the plain text with no color or bold.
        if (count == 0) return countSpan;

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        ForegroundColorSpan spanColor = 
            new ForegroundColorSpan(context.getResources().getColor(R.color.epub_theme_color));
        // The styled range runs from the start up to the first AppStrings.xa, so the formatted
        // string must contain it; indexOf returns -1 otherwise and setSpan rejects that end.
        countSpan.setSpan(spanColor, 0, countText.indexOf(AppStrings.xa), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        countSpan.setSpan(boldSpan, 0, countText.indexOf(AppStrings.xa), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return countSpan;
    }

    /**
     * Any ShelfBook counts as unavailable whatever its dates, as does any expired book.
     */
    protected boolean isUnavailable(BookInfoSource item) {
        if (item instanceof ShelfBook) return true;
        // 期限切れ
        if (item.isExpired()) {
            return true;
        }
        return false;
    }


    protected void setValue(BookTreeNode node) {
        bookListTree = node;

    }

    public BookTreeNode getBookListTree() {
        return bookListTree;
    }


    /**
     * NORMAL opens the book and needs the context to be a MyBookListActivity; EDIT flips the
     * book's membership in the selection.
     */
    protected void onItemSelected(BookInfoSource item) {
        if (ListMode.NORMAL == mode) {
            ((MyBookListActivity) context).openBook2(item);
            return;
        }
        if (ListMode.EDIT != mode) {
            return;
        }
        BookListBase activity = (BookListBase) context;

        // クリックされた書籍がリストに含まれているかを判定
        boolean contains = activity.containsItem(item.getVersion());

        // 判定結果を反転して選択状態を更新
        activity.updateBookSelection(item, !contains);
        activity.loadContent();
        activity.refreshAdapter();
    }

    /**
     * The detail entry for the node is removed before the item is toggled in the adapter obtained
     * from the activity.
     */
    protected void openBookMenu(BookTreeNode item, BookListAdapter.DisplayStyle style) {
        BookListBase activity = (BookListBase) context;

        BookListAdapter manager = activity.getSettingsHolder();
        manager.removeDetail(item);
        manager.toggleItem(item, style);

    }

    protected void bindBookCount(BookInfoSource info, ImageView downloadIconView, TextView bookCountText) {

        // A timestamp of -1 hides both the count text and the download icon; any other value shows
        // both.
        if (info.getTimestamp() == -1) {
            bookCountText.setVisibility(View.GONE);
            downloadIconView.setVisibility(View.GONE);
            return;
        }

        bookCountText.setVisibility(View.VISIBLE);
        downloadIconView.setVisibility(View.VISIBLE);

        // More than one last page shows that page number; otherwise the timestamp is formatted as
        // a date by the activity's bookDao.
        if (info.getLastPage() > 1) {
            bookCountText.setText(String.valueOf(info.getLastPage()));
            return;
        }

        BookListBase activity = (BookListBase) context;

        bookCountText.setText(activity.bookDao.formatDate(info.getTimestamp()));
    }

    protected void bindLoginState(BookInfoSource info, TextView nicoFlagView,
            TextView bwFlagView) {
        // Unavailable books are left as they are; this method only ever sets GONE and never
        // restores VISIBLE.
        if(isUnavailable(info))
            return;
        // Volume 2 with BW_LOGIN_ONLY hides both flags and stops.
        if (Integer.valueOf(2).equals(info.getVolume())) {

            AppPreferences.LoginStatus status =
                    AppPreferences.getLoginStatus(context);

            if (AppPreferences.LoginStatus.BW_LOGIN_ONLY == status) {
                nicoFlagView.setVisibility(View.GONE);
                bwFlagView.setVisibility(View.GONE);
                return;
            }
        }
        if (Integer.valueOf(1).equals(info.getPageTotal())) {

            AppPreferences.LoginStatus status =
                    AppPreferences.getLoginStatus(context);

            // Page total 1 with NICO_LOGIN_ONLY hides both flags, unless the volume is 2.
            if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY == status) {
                if (!Integer.valueOf(2).equals(info.getVolume())) {
                    nicoFlagView.setVisibility(View.GONE);
                    bwFlagView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Unavailable or completed books get no icon; volume 2 shows it unless the page total is 1;
     * other volumes show it only when the page total is 3 and the login status is NICO_LOGIN_ONLY.
     */
    protected void bindDownloadIcon(BookInfoSource item, ImageView downloadIconView) {
        if(isUnavailable(item)){
            downloadIconView.setVisibility(View.GONE);
            return;
        }
        if(item.isCompleted()){
            downloadIconView.setVisibility(View.GONE);
            return;
        }
        if (Integer.valueOf(2).equals(item.getVolume())) {
            if (Integer.valueOf(1).equals(item.getPageTotal())) {
                downloadIconView.setVisibility(View.GONE);
                return;
            }
            downloadIconView.setVisibility(View.VISIBLE);
            return;
        }
        if ((!Integer.valueOf(3).equals(item.getPageTotal()))) {
            downloadIconView.setVisibility(View.GONE);
            return;
        }
        AppPreferences.LoginStatus prefs = AppPreferences.getLoginStatus(context);
        if (AppPreferences.LoginStatus.NICO_LOGIN_ONLY != prefs){
            downloadIconView.setVisibility(View.GONE);
            return;
        }
        downloadIconView.setVisibility(View.VISIBLE);


    }


    protected void bindStatus(ImageView statusImageView, TextView sectionLabel,
            TextView parentLabel, final BookTreeNode child, final int tabNumber) {

        // The listener is cleared first, so a NORMAL row keeps no listener from an earlier bind.
        statusImageView.setOnClickListener(null);
        if (ListMode.NORMAL == mode) {

            statusImageView.setVisibility(View.GONE);
            setBackgroundColor(context.getResources().getColor(R.color.white));
            parentLabel.setVisibility(View.VISIBLE);
            return;
        }

        statusImageView.setVisibility(View.VISIBLE);

        BookListBase activity = (BookListBase) context;
        // Child states are updated before isEnabled and isVisible are read below, so the icon and
        // color come from the updated node.
        activity.updateChildStates(child, false);

        // A disabled node shows the section label, hides the status icon and parent label while
        // keeping their space, and uses a white background.
        if(!child.isEnabled()){
        sectionLabel.setVisibility(View.VISIBLE);
        statusImageView.setVisibility(View.INVISIBLE);
        parentLabel.setVisibility(View.INVISIBLE);
        statusImageView.setImageResource(R.drawable.partial_selected_on_off_pulldown_menu_menu);
        setBackgroundColor(context.getResources().getColor(R.color.white));
        }else {
            sectionLabel.setVisibility(View.GONE);
            parentLabel.setVisibility(View.VISIBLE);

            if (child.isVisible()) {
                statusImageView.setImageResource(R.drawable.partial_selected_on_menu);
                setBackgroundColor(context.getResources().getColor(R.color.gray));
            } else if (tabNumber > 0 && (tabNumber < child.getPageIndex())) {

                statusImageView.setImageResource(R.drawable.partial_selected_on_off_pulldown_menu_menu);
                setBackgroundColor(context.getResources().getColor(R.color.gray));
            } else {
                statusImageView.setImageResource(R.drawable.partial_selected_on_off_pulldown_menu_menu);
                setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        // The click listener is attached again only in EDIT mode, bound to this view and the node.
        statusImageView.setOnClickListener(new BookActionClickListener(BaseBookView.this, child));

    }
    /**
     * Returns true at the first book that is read, not selected, and either has no deleted date or
     * has one that has not yet passed.
     */
    protected boolean hasAvailableBook(BookshelfItem item) {

        for (BookInfoSource bookInfo : item.getItems()) {

            if((!bookInfo.isRead()))continue;
            if((bookInfo.isSelected()))continue;
            if (bookInfo.isSelected()) continue;
            if (!bookInfo.hasDeletedDate()) return true;

            long deleteRemovingMiliseconds = bookInfo.getDeletedDate().getTime() - System.currentTimeMillis();

            // A deleted date already in the past makes the difference negative, so that book is
            // skipped.
            if (deleteRemovingMiliseconds < 0) continue;

            return true;
            
        }

        return false;
    }

    protected void bindSelection(ImageView selectImageView, TextView countView, BookInfoSource item, int tabNumber) {
        if (ListMode.NORMAL == mode) {
            selectImageView.setVisibility(View.GONE);
            return;
        }

        // Books already matched by an AdditionalBookListActivity show the count label instead of
        // the check, which stays INVISIBLE so the layout keeps its space.
        if (context instanceof AdditionalBookListActivity
                && ((AdditionalBookListActivity) context)
                        .matchesFilter(item.getVersion())) {
            countView.setVisibility(View.VISIBLE);
            selectImageView.setVisibility(View.INVISIBLE);
        } else {
            countView.setVisibility(View.GONE);
            selectImageView.setVisibility(View.VISIBLE);
        }

        BookListBase activity = (BookListBase) context;

        boolean checker = activity.containsItem(item.getVersion());
        // An unselected book only gets the off icon; the view background is not reset here.
        if (!checker) selectImageView.setImageResource(R.drawable.icon_check_off_menu);
        else {

            selectImageView.setImageResource(R.drawable.partial_selected_on_menu);

            // Tab 2 tints selected rows gray; every other tab uses the account setting background
            // color.
            if (tabNumber == 2) setBackgroundColor(context.getResources().getColor(R.color.gray));
            else setBackgroundColor(context.getResources().getColor(R.color.account_setting_background_color));

        }

    }

    /**
     * 背景色の設定.
     * 
     * @param background 背景
     * @param selectImageView チェック
     * @param countView add.済み表示
     * @param item アイテム
     */

    protected void bindBackground(RelativeLayout background,
            ImageView selectImageView, TextView countView, BookInfoSource item) {

        // NORMAL mode and expired books both clear the inner background and hide the check.
        if (ListMode.NORMAL == mode) {
            selectImageView.setVisibility(View.GONE);
            background.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        if (item.isExpired()) {
            selectImageView.setVisibility(View.GONE);
            background.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        if (context instanceof AdditionalBookListActivity
                && ((AdditionalBookListActivity) context)
                        .matchesFilter(item.getVersion())) {
            countView.setVisibility(View.VISIBLE);
            selectImageView.setVisibility(View.INVISIBLE);
        } else {
            countView.setVisibility(View.GONE);
            selectImageView.setVisibility(View.VISIBLE);
        }

        boolean checker = ((BookListBase) context).containsItem(item.getVersion());
        if (!checker) {
            selectImageView.setImageResource(R.drawable.icon_check_off_menu);
            background.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        selectImageView.setImageResource(R.drawable.partial_selected_on_menu);

        // Depth 2 picks gray and any other depth picks the account setting color.
        int color =
                getBookListTree().getDepth() == 2 ? context.getResources()
                        .getColor(R.color.gray) : context.getResources()
                        .getColor(R.color.account_setting_background_color);

        // At depth 3 the parent node's data must be a BookshelfItem; when this row's count equals
        // the last index of the parent's items, for example 3 for a parent holding 4 books, the
        // parent's state is updated.
        if (getBookListTree().getDepth() == 3) {
            int current = getBookListTree().getCount();

            BookshelfItem parent =
                    (BookshelfItem) getBookListTree().getParent().getData();

            int position = parent.getItems().size() - 1;

            // 親の最後の子であれば親の状態を更新する
            if (current == position) {
                BookListBase activity = (BookListBase) context;
                activity.updateChildStates(getBookListTree().getParent(), false);
            }
        }
        
        // A hidden parent tints only the inner background; a visible parent clears it and tints
        // the whole view instead.
        boolean visibility = getBookListTree().getParent().isVisible();
        if (!visibility) {
          background.setBackgroundColor(color);
            return;
            }

      background.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(color);

    }

    /**
     * 背景色の設定.
     * 
     * @param background 背景
     * @param selectImageView チェック
     * @param countView add.済み表示
     * @param item アイテム
     * @param position 種別
     */
    protected void bindBackgroundColor(RelativeLayout background,
            ImageView selectImageView, TextView countView,
            BookInfoSource item, int position) {

        // Like bindBackground, but the color comes from the position argument, the inner
        // background is always the one tinted, and expiry and the tree are not consulted.
        if (ListMode.NORMAL == mode) {
            selectImageView.setVisibility(View.GONE);
            background.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        if (context instanceof AdditionalBookListActivity
                && ((AdditionalBookListActivity) context)
                        .matchesFilter(item.getVersion())) {
            countView.setVisibility(View.VISIBLE);
            selectImageView.setVisibility(View.INVISIBLE);
        } else {
            countView.setVisibility(View.GONE);
            selectImageView.setVisibility(View.VISIBLE);
        }

        boolean checker = ((BookListBase) context).containsItem(item.getVersion());
        if (!checker) {
            selectImageView.setImageResource(R.drawable.icon_check_off_menu);
            background.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        selectImageView.setImageResource(R.drawable.partial_selected_on_menu);

        // Position 2 picks gray and any other value picks the account setting color.
        int color =
                position == 2 ? context.getResources().getColor(R.color.gray) : context
                        .getResources().getColor(R.color.account_setting_background_color);

        background.setBackgroundColor(color);

    }

    /**
     * Maps genre codes to title strings; codes 201 to 209 reuse the title of the base code that
     * has the same last digit.
     */
    public enum Genre {

        FICTION(1, R.string.bookshelf_side_novel), 
        MANGA(2, R.string.bookshelf_side_comic), 
        LIGHT_NOVELS(3, R.string.bookshelf_side_anime), 
        PRACTICAL(4, R.string.bookshelf_side_practical), 
        NONFICTION(5, R.string.bookshelf_side_general), 
        GAME(6, R.string.bookshelf_side_game), 
        ART_BOOK(7, R.string.bookshelf_side_art), 
        PHOTO_BOOK(8, R.string.bookshelf_side_photo), 
        NEWLITERARY(9, R.string.bookshelf_side_novel_dokuhon), 
        STORY_SERIAL_FICTION(201, R.string.bookshelf_side_novel), 
        STORY_SERIAL_MANGA(202, R.string.bookshelf_side_comic), 
        STORY_SERIAL_LIGHT_NOVELS(203, R.string.bookshelf_side_anime), 
        STORY_SERIAL_NEWLITERARY(209, R.string.bookshelf_side_novel_dokuhon);

        /**
         * Holds every constant in declaration order, filled once by the static block and searched
         * by fromCode.
         */
        private static final List<Genre> ALL = new ArrayList<Genre>();

        static {

            ALL.add(FICTION);
            ALL.add(MANGA);
            ALL.add(LIGHT_NOVELS);
            ALL.add(PRACTICAL);
            ALL.add(NONFICTION);
            ALL.add(GAME);
            ALL.add(ART_BOOK);
            ALL.add(PHOTO_BOOK);
            ALL.add(NEWLITERARY);
            ALL.add(STORY_SERIAL_FICTION);
            ALL.add(STORY_SERIAL_MANGA);
            ALL.add(STORY_SERIAL_LIGHT_NOVELS);
            ALL.add(STORY_SERIAL_NEWLITERARY);
        }

        private final int code;

        private final int titleResId;

        
        private Genre(int code, int titleResId) {
            this.code = code;
            this.titleResId = titleResId;
        }

        public int getCode() {
            return code;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public static Genre fromCode(Integer code) {

            // A null code becomes 0, and no genre uses 0, so null input returns null.
            if (code == null) code = 0;

            // The Integer is unboxed for the comparison, so values match by number, and codes are
            // unique, so at most one genre matches.
            for (Genre genre : ALL)
                if (genre.getCode() == code) return genre;

            return null;
        }
    }
}
