/*
 * Builds and refreshes one cell of a book list. initView inflates fragment_mybook_listitem2 into
 * this view and caches its children. setValue then binds a tree node's BookInfoSource to them on
 * every bind: it loads a scaled cover, sets the cover frame width from the cell's column, picks a
 * background from the node depth, and runs a fixed chain of setters that set the visibility of
 * each badge and control. Those setters read the book's flags, the list mode, the build variant
 * and app preferences. Click listeners receive this view and go through the static handle*
 * methods, which forward to private methods that cast the context to BookListBase or
 * MyBookListActivity and call into it.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.subscription.CourseStatusManager;
import app.sync.BookCheckTask;
import app.sync.ProductInfo;

/**
 * マイブックグループの一つを表示するViewです.
 */
public class MyBookItemView2 extends BaseBookView {

    /**
     * 表紙画像.
     */
    private ImageView coverImage;
    /**
     * Frame around the cover; setValue sets its width on each bind, and bindBackground also
     * receives it.
     */
    private RelativeLayout coverFrame;
    /**
     * カテゴリテキスト.
     */
    private TextView categoryText;
    /**
     * Shown or hidden by setDownloadImage on bind, and later through handleDownloadVisibility.
     */
    private ImageView downloadImage;
    /**
     * 無料アイコン.
     */
    private ImageView freeImage;
    /**
     * Only passed to the base class's bindDownloadIcon.
     */
    private ImageView wishImage;
    /**
     * 読書状態テキスト.
     */
    private TextView readStatusText;
    /**
     * 読書状態アイコン.
     */
    private ImageView readStatusImage;
    /**
     * 作品詳細画像.
     */
    private LinearLayout bookDetailLayout;
    /**
     * ダウンロードアイコンレイアウト.
     */
    private LinearLayout actionLayout;
    /**
     * Holds the download progress bar while a download is active; setActionButtons empties and
     * refills it on each bind.
     */
    private LinearLayout previewLayout;
    /**
     * Its alpha is fixed once in initView, and setActionButtons shows it only for queued
     * downloads.
     */
    private TextView discountText;
    /**
     * Shown during active or queued downloads, but kept INVISIBLE in EDIT mode so its space
     * remains.
     */
    private TextView statusText;
    /**
     * 購入アイコンレイアウト.
     */
    private LinearLayout storeLayout;
    /**
     * 購入アイコンサークル背景.
     */
    private RelativeLayout storeBadgeLayout;
    /**
     * Shown for sample books that are not selected; setActionButtons handles it in all three
     * download states.
     */
    private TextView readLabelText;
    /**
     * In the idle download state it is visible only when the node is pinned.
     */
    private TextView infoText;
    /**
     * Only handed to bindBackground together with the cover frame and badge.
     */
    private TextView countText;
    /**
     * チケットアイコン.
     */
    private ImageView ticketImage;
    /**
     * バッチアイコン.
     */
    private ImageView badgeImage;
    /**
     * 期限表示枠.
     */
    private RelativeLayout expiredLayout;

    /**
     * コンストラクタ.
     *
     * @param context アクティビティ
     */
    public MyBookItemView2(Context context) {
        super(context);
    }

    /**
     * Every field used by setValue and the setters is assigned here, so this must have run before
     * any bind. A layout missing one of these ids would leave that field null and fail later when
     * it is bound.
     */
    @Override
    protected void initView() {
        this.setClickable(true);
        // Full parent width and content height; the cover frame width set in setValue is what
        // varies between cells.
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.fragment_mybook_listitem2, this);
        this.coverFrame = this.findViewById(R.id.cover_frame);

        // This listener is set once per view and holds only the view, so onBookListClick reads the
        // book from the node bound at click time.
        this.findViewById(R.id.cover_content).setOnClickListener(new MyBookSectionHeaderClickListener(this));

        this.coverImage = this.findViewById(R.id.cover_image);

        this.badgeImage = findViewById(R.id.badge_image);

        this.expiredLayout = this.findViewById(R.id.expired_content);

        this.categoryText = this.findViewById(R.id.category_text);

        this.downloadImage = this.findViewById(R.id.download_image);

        this.ticketImage = this.findViewById(R.id.ticket_image);

        this.freeImage = this.findViewById(R.id.free_image);

        this.wishImage = this.findViewById(R.id.wish_image);

        this.readStatusText = this.findViewById(R.id.read_status_text);

        this.readStatusImage = this.findViewById(R.id.read_status_image);

        this.bookDetailLayout = this.findViewById(R.id.book_detail);

        this.actionLayout = this.findViewById(R.id.action);

        this.previewLayout = this.findViewById(R.id.preview);

        this.discountText = this.findViewById(R.id.discount_text);
        // 0.5 alpha in a light theme and 1 in dark mode. Only initView sets it, so an existing
        // view keeps the alpha chosen when it was inflated.
        this.discountText.setAlpha(0.5f);
        if (ThemeUtils.isDarkMode(context)) {
            this.discountText.setAlpha(1f);
        }

        this.statusText = this.findViewById(R.id.status_text);

        this.storeLayout = this.findViewById(R.id.store_icon);

        this.storeBadgeLayout = this.findViewById(R.id.store_badge);

        this.readLabelText = this.findViewById(R.id.read_label);

        this.infoText = this.findViewById(R.id.contentinfo_text);

        this.countText = this.findViewById(R.id.count_text);
    }

    /**
     * Order matters: setActionButtons may pin the node before its own idle branch reads the pin,
     * and setLoginState runs last because it can hide the read status views that setReadInfo just
     * made visible.
     */
    @Override
    protected void setValue(BookTreeNode node) {
        super.setValue(node);

        BookInfoSource bookInfo = (BookInfoSource) node.getData();
        // The cover is requested at a 70 x 99 dp bounding rect converted to pixels, keyed by the
        // book version.
        int w = LayoutUtils.dpToPx(this.context, 70.0f);
        int h = LayoutUtils.dpToPx(this.context, 99.0f);
        Rect r = new Rect(0, 0, w, h);
        BookImageCache.loadPermanentScaled(bookInfo.getVersion(),
                bookInfo.getThumbnailUrl(), this.coverImage, context, null, r, true);

        // Entry 5 of the host's dimensions is used as the number of columns; a zero there would
        // make the modulo below throw ArithmeticException.
        final int horizontalCount =
                ((BookListBase)context).getDimensions()[5];
        // With 3 columns, counts 0,1,2,3,4 give indices 0,1,2,0,1, so indices 0 and 2 are the row
        // ends. With 1 or 2 columns every cell is an end cell.
        int indexInLine = node.getCount() % horizontalCount;

        // 行の両端のセルは幅を変える
        if (indexInLine == 0 || indexInLine == horizontalCount - 1) {
            // End cells use dimension entry 0 as width and inner cells entry 1; the width is
            // written straight into the existing layout params.
            this.coverFrame.getLayoutParams().width = ((BookListBase)this.context).getDimensions()[0];
        } else {
            this.coverFrame.getLayoutParams().width = ((BookListBase)this.context).getDimensions()[1];
        }

        // Nodes at depth 2 get grey07, all other depths white.
        if (node.getDepth() != 2) {
            this.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        } else {
            this.setBackgroundColor(this.context.getResources().getColor(R.color.grey07));
        }
        bindBackground(coverFrame, badgeImage, countText, bookInfo);

        this.setExpiredText(bookInfo);
        this.setCategoryText(bookInfo);
        this.setTicketImage(bookInfo);
        this.setFreeImage(bookInfo);
        bindDownloadIcon(bookInfo, this.wishImage);
        this.setDownloadImage(bookInfo);
        this.setReadInfo(bookInfo);
        this.setBookDetailImage(bookInfo);

        // May call node.setPinned(true), which later binds and toggleSelection read or clear.
        this.setActionButtons(bookInfo, node);
        this.setGoToStore(bookInfo);
        this.setLoginState(bookInfo, this.readStatusText, this.readStatusImage);
    }

    /**
     * アクションボタンのクリック処理を行います.
     *
     * @param myBookItemView2 MyBookItemView2
     * @param bookInfo BookInfoSource
     * @param node BookTreeNode
     * @param childView View
     */
    public static void handleToggleClick(MyBookItemView2 myBookItemView2, BookInfoSource bookInfo,
                                         BookTreeNode node, View childView) {
        // Static entry point used by click listeners; it forwards to the instance method on the
        // given view.
        myBookItemView2.toggleSelection(bookInfo, node, childView);
    }

    /**
     * Outside EDIT mode a click clears the node's pin and opens the book. In EDIT mode it flips
     * the book's selection, keyed by version: a version already selected becomes unselected and
     * vice versa. It then reloads the content and refreshes the adapter so cells rebind with the
     * new state.
     */
    private void toggleSelection(BookInfoSource bookInfo, BookTreeNode node, View childView) {
        if (ListMode.EDIT != this.mode) {
            node.setPinned(false);
            ((BookListBase)this.context).openBook(bookInfo);
            return;
        }

        boolean checked = ((BookListBase) this.context).containsItem(bookInfo.getVersion());
        ((BookListBase) this.context).updateBookSelection(bookInfo, !checked);
        ((BookListBase) this.context).loadContent();
        ((BookListBase) this.context).refreshAdapter();
    }

    /**
     * 作品詳細の表示処理を行います.
     *
     * @param myBookItemView2 MyBookItemView2
     * @param bookInfo BookInfoSource
     * @param childView View
     */
    public static void handleOpenDetailClick(MyBookItemView2 myBookItemView2, BookInfoSource bookInfo,
                                             View childView) {
        myBookItemView2.openBookDetail(bookInfo, childView);
    }

    /**
     * 購入ボタンの処理を行います.
     *
     * @param myBookItemView2 MyBookItemView2
     * @param bookInfo BookInfoSource
     * @param childView View
     */
    public static void handleDetailClick(MyBookItemView2 myBookItemView2, BookInfoSource bookInfo,
                                             View childView) {
        myBookItemView2.onDetailClick(bookInfo, childView);
    }

    /**
     * ダウンロードアイコンの表示を切り替えます.
     *
     * @param myBookItemView2 MyBookItemView2
     * @param showDownload ダウンロードアイコンを表示するか
     */
    public static void handleDownloadVisibility(MyBookItemView2 myBookItemView2, boolean showDownload) {
        myBookItemView2.setDownloadVisible(showDownload);
    }

    /**
     * 表紙部分のクリック処理を行います.
     *
     * @param myBookItemView2 MyBookItemView2
     * @param childView View
     */
    public static void handleHeaderClick(MyBookItemView2 myBookItemView2, View childView) {
        myBookItemView2.onBookListClick(childView);
    }

    /**
     * childView is ignored; the book comes from the node held by the base class, not from a
     * listener argument.
     */
    private void onBookListClick(View childView) {
        BookInfoSource bookInfo = (BookInfoSource) this.getBookListTree().getData();
        this.onItemSelected(bookInfo);
    }

    /**
     * Requires the context to be a MyBookListActivity; any other host would throw
     * ClassCastException.
     */
    private void openBookDetail(BookInfoSource bookInfo, View view) {
        ((MyBookListActivity)this.context).showBookMenu(bookInfo);
    }

    private void onDetailClick(BookInfoSource bookInfo, View view) {
        ((BookListBase)this.context).goToStore(bookInfo);
    }

    private void setDownloadVisible(boolean showDownload) {
        if (showDownload) {
            this.downloadImage.setVisibility(VISIBLE);
        } else {
            this.downloadImage.setVisibility(GONE);
        }
    }

    /**
     * Chooses one of three states from the download manager for this version: active (progress bar
     * shown), queued (discount and status text, no preview) or neither (all action controls
     * hidden). The action layout listener is bound in every state with the current book and node.
     */
    private void setActionButtons(BookInfoSource bookInfo, BookTreeNode node) {
        if (BookDownloadManager.isActive(bookInfo.getVersion())) {
            this.actionLayout.setVisibility(VISIBLE);
            this.previewLayout.setVisibility(VISIBLE);
            this.statusText.setVisibility(VISIBLE);

            if (ListMode.EDIT == mode) {
                this.statusText.setVisibility(View.INVISIBLE);
            }
            this.discountText.setVisibility(GONE);

            // Child 0's parent is previewLayout itself, so this clears it. Without the clear, each
            // rebind would add another progress bar.
            if (this.previewLayout.getChildCount() > 0) {
                ((ViewGroup)previewLayout.getChildAt(0).getParent()).removeAllViews();
            }

            View progressBar = BookDownloadManager.getProgressBar(this.context, bookInfo.getVersion());
            // The bar is shown at full vertical scale and half transparent.
            progressBar.setScaleY(1.0f);
            progressBar.setAlpha(0.5f);

            this.previewLayout.addView(progressBar,
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // In the active state, samples that are not selected show the read label and pin the
            // node; other books hide the label.
            this.infoText.setVisibility(GONE);
            {
                if (bookInfo.isSample()) {
                    if (bookInfo.isSelected()) {
                        this.readLabelText.setVisibility(GONE);
                    } else {
                        this.readLabelText.setVisibility(VISIBLE);
                        node.setPinned(true);
                    }
                } else {
                    this.readLabelText.setVisibility(GONE);
                }
            }
        } else if (BookDownloadManager.isQueued(bookInfo.getVersion(),
                bookInfo.isLocked() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK
                        : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
            this.actionLayout.setVisibility(VISIBLE);
            this.previewLayout.setVisibility(GONE);
            this.discountText.setVisibility(VISIBLE);
            this.statusText.setVisibility(VISIBLE);
            this.infoText.setVisibility(GONE);

            if (ListMode.EDIT == mode) {
                this.statusText.setVisibility(View.INVISIBLE);
            }

            if (bookInfo.isSample()) {
                if (bookInfo.isSelected()) {
                    this.readLabelText.setVisibility(GONE);
                } else {
                    node.setPinned(true);
                    this.readLabelText.setVisibility(VISIBLE);
                }
            } else {
                this.readLabelText.setVisibility(GONE);
            }
        } else {
            this.actionLayout.setVisibility(GONE);
            this.previewLayout.setVisibility(GONE);
            this.discountText.setVisibility(GONE);
            this.statusText.setVisibility(GONE);

            // An unselected sample shows only the read label. Other books show infoText only if an
            // earlier bind or action left the node pinned.
            if (bookInfo.isSample() && !bookInfo.isSelected()) {
                this.readLabelText.setVisibility(VISIBLE);
                this.infoText.setVisibility(GONE);
            } else {
                if (node.isPinned()) {
                    this.infoText.setVisibility(VISIBLE);
                } else {
                    this.infoText.setVisibility(GONE);
                }
                this.readLabelText.setVisibility(GONE);
            }
        }

        this.actionLayout.setOnClickListener(new MyBookSectionKindClickListener(this, bookInfo, node));
    }

    /**
     * The detail layout is visible only in NORMAL mode for available books. INVISIBLE, not GONE,
     * keeps its space in the row. The listener is attached even when hidden.
     */
    private void setBookDetailImage(BookInfoSource bookInfo) {
        this.bookDetailLayout.setOnClickListener(new MyBookSectionAltClickListener(this, bookInfo));
        if (ListMode.NORMAL == mode) {
            this.bookDetailLayout.setVisibility(VISIBLE);
            if (isUnavailable(bookInfo)) {
                this.bookDetailLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            this.bookDetailLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Store icon and badge appear only in search mode, for expired books, in NORMAL mode; in every
     * other case both are GONE. The click listener is attached either way.
     */
    private void setGoToStore(BookInfoSource bookInfo) {
        this.storeLayout.setOnClickListener(new MyBookSectionClickListener(this, bookInfo));
        if (!((BookListBase) this.context).isSearchMode()) {
            this.storeLayout.setVisibility(GONE);
            this.storeBadgeLayout.setVisibility(GONE);
            return;
        }
        if (bookInfo.isExpired() && ListMode.NORMAL == mode) {
            this.storeLayout.setVisibility(VISIBLE);
            this.storeBadgeLayout.setVisibility(VISIBLE);
        } else {
            this.storeLayout.setVisibility(GONE);
            this.storeBadgeLayout.setVisibility(GONE);
        }
    }

    /**
     * The statusText parameter shadows the field of the same name; setValue passes readStatusText
     * here, not the download status field. This only hides views and never shows them.
     */
    private void setLoginState(BookInfoSource bookInfo, TextView statusText,
                               ImageView readStatusImage) {
        if (isUnavailable(bookInfo)) {
            return;
        }

        // Integer.valueOf(...).equals treats a null volume or page total as no match instead of
        // throwing on unboxing.
        if (Integer.valueOf(2).equals(bookInfo.getVolume())) {
            if (AppPreferences.getLoginStatus(this.context) == AppPreferences.LoginStatus.BW_LOGIN_ONLY) {
                statusText.setVisibility(GONE);
                readStatusImage.setVisibility(GONE);
            }
        } else if (Integer.valueOf(1).equals(bookInfo.getPageTotal())) {
            if (AppPreferences.getLoginStatus(this.context) == AppPreferences.LoginStatus.NICO_LOGIN_ONLY) {
                if (Integer.valueOf(2).equals(bookInfo.getVolume())) {
                    return;
                }
                statusText.setVisibility(GONE);
                readStatusImage.setVisibility(GONE);
            }
        }
    }

    /**
     * For available, unexpired books: when the download is not complete and the font size is not
     * 100, a stored file path with a nonzero font size goes to setReadStatus(false); otherwise the
     * grey badge shows if the unread preference allows. Otherwise a path with a font size other
     * than 0 and 100 goes to setReadStatus(true), else the green badge. Example: incomplete, font
     * size 40, path set gives setReadStatus(false); complete with font size 100 gives the green
     * badge.
     */
    private void setReadInfo(BookInfoSource bookInfo) {

        if (isUnavailable(bookInfo)) {
            this.readStatusText.setVisibility(GONE);
            this.readStatusImage.setVisibility(GONE);
            return;
        }

        if (bookInfo.isExpired()) {
            this.readStatusText.setVisibility(GONE);
            this.readStatusImage.setVisibility(GONE);
            return;
        }

        if (!bookInfo.isDownloadComplete() && bookInfo.getFontSize() != 100) {
            if (!EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath()) && bookInfo.getFontSize() != 0) {
                setReadStatus(bookInfo, false);
                return;
            }
            // 未読の場合
            this.readStatusText.setBackgroundResource(R.drawable.shape_cornered_grey07);
            // In both badge branches the image stays GONE; only the text badge can appear.
            if (!AppPreferences.isUnReadingIconVisible(this.context)) {
                this.readStatusText.setVisibility(GONE);
                this.readStatusImage.setVisibility(GONE);
                return;
            }
            this.readStatusText.setVisibility(VISIBLE);
            this.readStatusImage.setVisibility(GONE);
            return;
        }

        if (!EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath()) && bookInfo.getFontSize() != 0
                && bookInfo.getFontSize() != 100) {
            setReadStatus(bookInfo, true);
            return;
        }
        // 読了の場合
        this.readStatusText.setBackgroundResource(R.drawable.shape_cornered_green);
        if (!AppPreferences.isFinishReadingIconVisible(this.context)) {
            this.readStatusText.setVisibility(GONE);
            this.readStatusImage.setVisibility(GONE);
            return;
        }
        this.readStatusText.setVisibility(VISIBLE);
        this.readStatusImage.setVisibility(GONE);
    }

    /**
     * Both views start GONE and the preferences then switch them on. The text shows only for
     * complete books with the finish preference on, while the image follows the progress
     * preference whatever the download state. The background is green when complete and grey07
     * otherwise.
     */
    private void setReadStatus(BookInfoSource bookInfo, boolean isDownloadComplete) {
        if (!isDownloadComplete && bookInfo.getFontSize() == 0) {
            this.readStatusText.setVisibility(GONE);
            this.readStatusImage.setVisibility(GONE);
            if (AppPreferences.isUnReadingIconVisible(this.context)) {
                this.readStatusText.setVisibility(VISIBLE);
            }
            return;
        }

        if (isDownloadComplete) {
            this.readStatusText.setBackgroundResource(R.drawable.shape_cornered_green);
        } else {
            this.readStatusText.setBackgroundResource(R.drawable.shape_cornered_grey07);
        }
        this.readStatusText.setVisibility(GONE);

        if (AppPreferences.isFinishReadingIconVisible(this.context) && isDownloadComplete) {
            this.readStatusText.setVisibility(VISIBLE);
        }

        this.readStatusImage.setVisibility(GONE);
        if (AppPreferences.isReadingProgressIconVisible(this.context)) {
            this.readStatusImage.setVisibility(VISIBLE);
        }
    }

    /**
     * Hidden for ShelfBook items, expired books and BookRecords with a folder name; otherwise
     * visible. A BookCheckTask is then started on the thread pool for the non-expired, non-shelf
     * cases, and its result returns through MyBookSectionSyncCallback, which holds this view and
     * the book. Each bind that reaches this point starts a new task.
     */
    private void setDownloadImage(BookInfoSource bookInfo) {
        if (bookInfo instanceof ShelfBook) {
            // 本棚アイテムなら表示しない
            this.downloadImage.setVisibility(GONE);
            return;
        }

        if (bookInfo.isExpired()) {
            this.downloadImage.setVisibility(GONE);
            return;
        }

        if (bookInfo instanceof BookRecord && ((BookRecord) bookInfo).hasFolderName()) {
            this.downloadImage.setVisibility(GONE);
        } else {
            this.downloadImage.setVisibility(VISIBLE);
        }
        new BookCheckTask(this.context, bookInfo, new MyBookSectionSyncCallback(this, bookInfo)).
                executeOnThreadPool(new Void[0]);
    }

    /**
     * The label appears only for unavailable books, and then only for the two external sources
     * matched below. The casts expect such a book to be a ShelfBook; another type would throw
     * ClassCastException.
     */
    private void setCategoryText(BookInfoSource bookInfo) {
        if (!isUnavailable(bookInfo)) {
            this.categoryText.setVisibility(GONE);
            return;
        }
        this.categoryText.setVisibility(VISIBLE);

        if (bookInfo.isExpired()) {
            this.categoryText.setVisibility(GONE);
        }else if (((ShelfBook) bookInfo).getExternalSourceId().equals(ShelfBook.ExternalSource.TWITTER.getId())) {
            this.categoryText.setText(R.string.tagline_libraryinfo_twitter);
        } else if (((ShelfBook) bookInfo).getExternalSourceId().equals(ShelfBook.ExternalSource.KINDLE.getId())) {
            this.categoryText.setText(R.string.tagline_libraryinfo_kindle);
        } else {
            this.categoryText.setVisibility(GONE);
        }
    }

    /**
     * Shown only for available, not completed books on BW builds whose rating is one of the four
     * listed values.
     */
    private void setTicketImage(BookInfoSource bookInfo) {
        if (isUnavailable(bookInfo)) {
            this.ticketImage.setVisibility(GONE);
            return;
        }

        if (!BuildVariant.isBwBuild()) {
            this.ticketImage.setVisibility(GONE);
            return;
        }

        if (bookInfo.isCompleted()) {
            this.ticketImage.setVisibility(GONE);
            return;
        }

        switch (bookInfo.getRating()) {
            case 201:
            case 202:
            case 203:
            case 209: {
                this.ticketImage.setVisibility(VISIBLE);
                break;
            }
            default: {
                this.ticketImage.setVisibility(GONE);
            }
        }
    }

    /**
     * Shelf books never show it. For unexpired books it shows only when completed on a BW build.
     * Expired books are cast to BookRecord and need bit value 2 in the update count plus a saved
     * course: a count of 6 (binary 110) passes the bit test, 5 (binary 101) fails it.
     */
    private void setFreeImage(BookInfoSource bookInfo) {

        if (bookInfo instanceof ShelfBook) {
            this.freeImage.setVisibility(GONE);
            return;
        }

        if (!bookInfo.isExpired()) {
            if (!bookInfo.isCompleted()) {
                this.freeImage.setVisibility(GONE);
                return;
            }

            if (!BuildVariant.isBwBuild()) {
                this.freeImage.setVisibility(GONE);
                return;
            }

            this.freeImage.setVisibility(VISIBLE);
            return;
        }

        if ((((BookRecord) bookInfo).getUpdateCount() & 2) == 0) {
            this.freeImage.setVisibility(GONE);
            return;
        }

        if (new CourseStatusManager().hasSavedCourse(this.context)) {
            this.freeImage.setVisibility(VISIBLE);
        } else {
            this.freeImage.setVisibility(GONE);
        }
    }

    /**
     * The layout is hidden first so every early return leaves it hidden. It is rebuilt only for
     * available books whose isRead is true, with a fresh mybook_expired view replacing any old one
     * so labels do not pile up across rebinds.
     */
    private void setExpiredText(BookInfoSource bookInfo) {
        this.expiredLayout.setVisibility(GONE);
        if (isUnavailable(bookInfo)) {
            return;
        }
        if (!bookInfo.isRead()) {
            return;
        }

        this.expiredLayout.setVisibility(VISIBLE);
        this.expiredLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.mybook_expired, null);
        this.expiredLayout.addView(view);

        RelativeLayout label = view.findViewById(R.id.label);
        LinearLayout mark = view.findViewById(R.id.mark_layout);
        ImageView logo = view.findViewById(R.id.logo_image);
        TextView text = view.findViewById(R.id.label_text);

        // getDimension returns pixels, so the size is applied as PX to avoid scaling it a second
        // time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.textSize12));

        // Milliseconds until the deletion date; a null date would throw here.
        long countTime = bookInfo.getDeletedDate().getTime() - System.currentTimeMillis();
        if (countTime <= 0) {
            // At exactly zero with the book unselected, the freshly inflated label stays visible
            // without any text or colours set here. Otherwise a past date marks the book hidden on
            // the data object and shows the red expired label.
            if (countTime == 0 && !bookInfo.isSelected()) {
                return;
            }
            bookInfo.setHidden(true);
            label.setBackground(null);
            label.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cornered_red));
            mark.setBackground(null);
            logo.setBackground(this.context.getResources().getDrawable(R.drawable.icon_error_g));
            text.setText(R.string.expires_over);
            return;
        }

        // Integer division truncates to whole days: 36 hours (129,600,000 ms) gives 1, and 23
        // hours gives 0. The divisor 86,400,000 fits in an int.
        int result = (int)(countTime / (1000 * 60 * 60 * 24));
        // Below 99 days the count is shown. Exactly 0 uses expires_today, and every other value
        // uses expires_remain. At 99 or more a fixed text with no number is shown.
        if (result < 99) {
            if (result != 0) {
                mark.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cornered_yellow));
                logo.setBackground(this.context.getResources().getDrawable(R.drawable.icon_error_blk));
                text.setText(String.format(this.context.getString(R.string.expires_remain), result));
            } else {
                mark.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cornered_yellow));
                logo.setBackground(this.context.getResources().getDrawable(R.drawable.icon_error_blk));
                // The format string receives the count, which is 0 in this branch.
                text.setText(String.format(this.context.getString(R.string.expires_today), result));
            }
        } else {
            mark.setBackground(this.context.getResources().getDrawable(R.drawable.shape_cornered_yellow));
            logo.setBackground(this.context.getResources().getDrawable(R.drawable.icon_error_blk));
            text.setText(this.context.getResources().getString(R.string.expires_long));
        }
    }
}
