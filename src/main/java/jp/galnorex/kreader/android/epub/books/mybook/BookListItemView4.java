/*
 * Binds one book entry from a tree node to a list-row layout. setValue sizes the row by its column
 * position and loads a scaled cover. It then runs a fixed series of helpers, each of which sets
 * the visibility, text and listeners of particular child views from the book's flags and the
 * host's current list mode. All helpers rely on the child views that initView caches. The public
 * static forwarders let listener classes reach the private click handlers, which route to the
 * hosting activity, obtained by casting the context. Download state comes from
 * BookDownloadManager: an active download shows a progress bar, and a queued one shows a status
 * text instead.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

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

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import app.subscription.CourseStatusManager;
import app.sync.BookCheckTask;
import app.sync.ProductInfo;
import util001.framework.init.AppStrings;

/**
 * Row view for one book. Most helpers set a view's visibility on each of their branches rather
 * than leaving it to layout defaults, so a later bind overwrites earlier state for those views.
 */
public class BookListItemView4 extends BaseBookView {
    private RelativeLayout itemLayout;
    private ImageView coverImage;
    private ImageView badgeImage;
    private RelativeLayout expiredLayout;
    private TextView categoryText;
    private ImageView downloadImage;
    private ImageView ticketImage;
    private ImageView freeImage;
    private ImageView menuImage;
    private TextView readInfoText;
    private TextView pageCountText;
    private LinearLayout bookDetailLayout;
    private LinearLayout purchaseLayout;
    private LinearLayout previewContainer;
    private TextView statusText;
    private TextView priceText;
    private LinearLayout goToStoreLayout;
    private RelativeLayout goToStoreButton;
    private TextView readStatusText;
    private TextView downloadStatusText;
    private TextView nameText;

    public BookListItemView4(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        setClickable(true);
        // The row fills the parent's width and wraps its height. setValue then overrides the inner
        // item layout's width per column.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Inflating with this view as root attaches the layout's children directly to the row, so
        // the findViewById calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.item_book_4, this);
        itemLayout = findViewById(R.id.list_item_layout);
        // Clicks on the item body go to a listener holding this row, not the book, so the book is
        // resolved at click time.
        findViewById(R.id.item_body).setOnClickListener(new BookItemButtonClickListener(this));
        coverImage = findViewById(R.id.bookcover_thumb);
        badgeImage = findViewById(R.id.bookcover_badge);
        expiredLayout = findViewById(R.id.expired_layout);
        categoryText = findViewById(R.id.category_text);
        downloadImage = findViewById(R.id.download_img);
        ticketImage = findViewById(R.id.t_ticket_img);
        freeImage = findViewById(R.id.f_free_img);
        menuImage = findViewById(R.id.downloadmark_img);
        readInfoText = findViewById(R.id.read_info_txt);
        pageCountText = findViewById(R.id.page_count_txt);
        bookDetailLayout = findViewById(R.id.book_details_layout);
        purchaseLayout = findViewById(R.id.purchase_layout);
        previewContainer = findViewById(R.id.preview_container);
        statusText = findViewById(R.id.status_text);
        // Status text is dimmed to half opacity in the light theme and restored to full opacity in
        // dark mode.
        statusText.setAlpha(0.5f);
        if (ThemeUtils.isDarkMode(context)) {
            statusText.setAlpha(1f);
        }
        priceText = findViewById(R.id.price_text);
        goToStoreLayout = findViewById(R.id.to_store_layout);
        goToStoreButton = findViewById(R.id.btn_to_store);
        readStatusText = findViewById(R.id.read_status_txt);
        downloadStatusText = findViewById(R.id.item_download_percent_list);
        nameText = findViewById(R.id.item_title);
    }

    @Override
    protected void setValue(BookTreeNode item) {
        super.setValue(item);

        // The node's data must be a BookInfoSource, or this cast throws ClassCastException.
        final BookInfoSource data = (BookInfoSource) item.getData();

        // The cover is requested at 100x141 dp converted to pixels, and the rect from the origin
        // gives the target size for the scaled load.
        int w = LayoutUtils.dpToPx(context, 100);
        int h = LayoutUtils.dpToPx(context, 141);
        Rect specifiedRect = new Rect(0, 0, w, h);
        BookImageCache.loadPermanentScaled(data.getVersion(), data.getThumbnailUrl(), coverImage, context, null, specifiedRect, true);

        // The host's dimension array supplies the column count at index 5, the edge width at index
        // 0 and the inner width at index 1. A column count of 0 makes the modulo below throw
        // ArithmeticException.
        int column = ((BookListBase) context).getDimensions()[5];
        int count = item.getCount();

        // items in the first or last column use the edge width
        if (count % column == 0 || count % column == column - 1) {
            itemLayout.getLayoutParams().width = ((BookListBase) context).getDimensions()[0];
        } else {
            itemLayout.getLayoutParams().width = ((BookListBase) context).getDimensions()[1];
        }

        // Nodes at depth 2 get the bookitem color, and all other depths get newbookitem.
        if (item.getDepth() == 2) {
            setBackgroundColor(context.getResources().getColor(R.color.bookitem));
        } else {
            setBackgroundColor(context.getResources().getColor(R.color.newbookitem));
        }

        bindBackground(itemLayout, badgeImage, nameText, data);

        // These helpers run on every bind. setDownloadImage also starts a background check each
        // time.
        setExpiredText(data);
        setCategoryText(data);
        setTicketImage(data);
        setFreeImage(data);

        bindDownloadIcon(data, menuImage);

        setDownloadImage(data);
        setReadInfo(data);
        setBookDetailImage(data);
        updateButtons(data, item);
        setGoToStore(data);
        bindLoginState(data, readInfoText, pageCountText);
    }

    /**
     * The label shows only for unavailable, non-expired entries whose external source matches one
     * of two values. Every other case ends GONE.
     */
    private void setCategoryText(BookInfoSource data) {
        boolean unavailable = isUnavailable(data);
        if (unavailable) {
            categoryText.setVisibility(View.VISIBLE);
            if (data.isExpired()) {
                categoryText.setVisibility(View.GONE);
                return;
            }
            // Unavailable entries that are not expired are assumed to be ShelfBook, or this cast
            // throws. For sources other than the two listed, the label is hidden.
            ShelfBook shelfBook = (ShelfBook) data;
            // If getExternalSource() returns null, the equals call throws NullPointerException.
            if (shelfBook.getExternalSource().equals(ShelfBook.ExternalSource.TWITTER.getValue())) {
                categoryText.setText(R.string.category_ugc_twitter);
            } else if (shelfBook.getExternalSource().equals(ShelfBook.ExternalSource.KINDLE.getValue())) {
                categoryText.setText(R.string.category_ugc_kindle);
            } else {
                categoryText.setVisibility(View.GONE);
            }
        } else {
            categoryText.setVisibility(View.GONE);
        }
    }

    /**
     * ShelfBook entries and expired books never show the icon. For the rest, the icon shows unless
     * the source is a BookRecord with a folder name. After that decision, a BookCheckTask runs on
     * a thread pool with a BooleanCallback bound to this row and the book.
     */
    private void setDownloadImage(BookInfoSource data) {
        if (data instanceof ShelfBook) {
            downloadImage.setVisibility(View.GONE);
            return;
        }
        if (data.isExpired()) {
            downloadImage.setVisibility(View.GONE);
            return;
        }

        // needDownload is true for any source that is not a BookRecord, and for records without a
        // folder name.
        boolean needDownload = !(data instanceof BookRecord && ((BookRecord) data).hasFolderName());
        if (needDownload) {
            downloadImage.setVisibility(View.VISIBLE);
        } else {
            downloadImage.setVisibility(View.GONE);
        }
        BooleanCallback booleanCallback = new BooleanCallback(this, data);
        new BookCheckTask(context, data, booleanCallback).executeOnThreadPool(new Void[0]);
    }

    private void setBookDetailImage(BookInfoSource data) {
        // The listener is attached before the mode check, so it stays set even while the layout is
        // hidden.
        bookDetailLayout.setOnClickListener(new MyBookRowClickListener(this, data));
        if (ListMode.NORMAL != mode) {
            // INVISIBLE rather than GONE keeps the detail area's space in the row outside normal
            // mode, so the row layout does not shift.
            bookDetailLayout.setVisibility(View.INVISIBLE);
            return;
        }
        boolean unavailable = isUnavailable(data);
        if (unavailable) {
            bookDetailLayout.setVisibility(View.INVISIBLE);
        } else {
            bookDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The store link shows only when three conditions all hold: the host is in search mode, the
     * book is expired, and the list mode is NORMAL. The click listener is attached in every case.
     */
    private void setGoToStore(BookInfoSource data) {
        goToStoreLayout.setOnClickListener(new MyBookRowLagerClickListener(this, data));
        boolean searchMode = ((BookListBase) context).isSearchMode();
        if (!searchMode || !data.isExpired()) {
            goToStoreLayout.setVisibility(View.GONE);
            goToStoreButton.setVisibility(View.GONE);
            return;
        }
        if (ListMode.NORMAL != mode) {
            goToStoreLayout.setVisibility(View.GONE);
            goToStoreButton.setVisibility(View.GONE);
        } else {
            goToStoreLayout.setVisibility(View.VISIBLE);
            goToStoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checks run in order. Unavailable hides both texts. Expired shows the sample label.
     * Undownloaded books not at 100 show the new label or partial progress. Otherwise the book
     * shows progress if it has a file path and a value strictly between 0 and 100, and the
     * finished label if not. The font-size value is used as a reading percentage.
     */
    private void setReadInfo(BookInfoSource data) {
        boolean unavailable = isUnavailable(data);
        if (unavailable) {
            readInfoText.setVisibility(View.GONE);
            pageCountText.setVisibility(View.GONE);
            return;
        }

        if (data.isExpired()) {
            readInfoText.setVisibility(View.VISIBLE);
            readInfoText.setText(R.string.un_expand_sample);
            readInfoText.setTextColor(context.getResources().getColor(R.color.text_main_color));
            pageCountText.setVisibility(View.GONE);
            readInfoText.setEnabled(true);
            return;
        }

        // Example: not downloaded, value 40, file path set gives updateReadStatus(data, false).
        // The same book with value 0 or no path falls through to the new label.
        if (!data.isDownloadComplete() && data.getFontSize() != 100) {
            if (!EpubTextUtils.isNullOrEmpty(data.getFilePath()) && data.getFontSize() != 0) {
                updateReadStatus(data, false);
                return;
            }
            // The new label's visibility follows the new-icon preference. The page count is always
            // hidden on this path.
            readInfoText.setText(R.string.mybook_item_new);
            readInfoText.setEnabled(true);
            readInfoText.setTextColor(context.getResources().getColor(R.color.text_main_color));
            boolean isNewIconVisible = AppPreferences.isNewIconVisible(context);
            if (isNewIconVisible) {
                readInfoText.setVisibility(View.VISIBLE);
            } else {
                readInfoText.setVisibility(View.GONE);
            }
            pageCountText.setVisibility(View.GONE);
            readInfoText.setEnabled(true);
            return;
        }

        // Reached when the download is complete or the value is 100. A value of 100 or 0 skips
        // progress and goes to the finished label below.
        if (!EpubTextUtils.isNullOrEmpty(data.getFilePath()) && data.getFontSize() != 0 && data.getFontSize() != 100) {
            updateReadStatus(data, true);
            return;
        }

        // The finished label is greyed and disabled, and it shows only if the finish-reading
        // preference is on.
        readInfoText.setText(R.string.finished_reading);
        readInfoText.setTextColor(context.getResources().getColor(R.color.text_sub_inactive_color));
        readInfoText.setEnabled(false);
        boolean isFinishedReadingIconVisible = AppPreferences.isFinishReadingIconVisible(context);
        if (isFinishedReadingIconVisible) {
            readInfoText.setVisibility(View.VISIBLE);
        } else {
            readInfoText.setVisibility(View.GONE);
        }
        pageCountText.setVisibility(View.GONE);
    }

    /**
     * The finished flag picks the label text. The value picks the page-count text. Preferences
     * then decide which of the two texts stay visible.
     */
    private void updateReadStatus(BookInfoSource data, boolean finished) {
        // For unfinished books with value 0, both texts are hidden. The read label is re-shown
        // only under the new-icon preference, with its text left as it was.
        if (!finished && data.getFontSize() == 0) {
            readInfoText.setVisibility(View.GONE);
            pageCountText.setVisibility(View.GONE);
            if (AppPreferences.isNewIconVisible(context)) {
                readInfoText.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!finished) {
            readInfoText.setText(R.string.mybook_item_new);
            readInfoText.setEnabled(true);
            readInfoText.setTextColor(context.getResources().getColor(R.color.text_main_color));
        } else {
            readInfoText.setText(R.string.finished_reading);
            readInfoText.setTextColor(context.getResources().getColor(R.color.text_sub_inactive_color));
            readInfoText.setEnabled(false);
        }
        // Values of 0 or less, or 100 or more, show the not-started text. Anything between is
        // formatted into mybook_item_doing; for example 37 gives that string filled with 37,
        // followed by the percent sign.
        if (data.getFontSize() <= 0 || data.getFontSize() >= 100) {
            String percentSign = AppStrings.PERCENT_SIGN;
            pageCountText.setText(context.getString(R.string.mybook_item_not_started) + percentSign);
        } else {
            String percentSign = AppStrings.PERCENT_SIGN;
            pageCountText.setText(String.format(context.getString(R.string.mybook_item_doing), data.getFontSize()) + percentSign);
        }

        // The read label stays visible only for finished books with the finish-reading preference
        // on. The new text set above for unfinished books therefore ends hidden here.
        readInfoText.setVisibility(View.GONE);
        boolean visible = AppPreferences.isFinishReadingIconVisible(context);

        if (visible) {
            if (finished) {
                readInfoText.setVisibility(View.VISIBLE);
            }
        }

        // The page count's visibility depends only on the reading-progress preference, whatever
        // text was set.
        pageCountText.setVisibility(View.GONE);
        boolean visible1 = AppPreferences.isReadingProgressIconVisible(context);
        if (visible1)
            pageCountText.setVisibility(View.VISIBLE);
    }

    /**
     * The ticket shows only when four conditions all hold: the book is available, the build
     * enables badges, the book is not completed, and the rating is one of the four listed codes.
     */
    private void setTicketImage(BookInfoSource data) {
        boolean unavailable = isUnavailable(data);
        if (unavailable) {
            ticketImage.setVisibility(View.GONE);
            return;
        }

        boolean visible = BuildVariant.isBadgeEnabled();
        if (visible) {
            boolean completed = data.isCompleted();
            if (completed) {
                ticketImage.setVisibility(View.GONE);
                return;
            }

            int r = data.getRating();
            // Any other rating value, including 0, hides the ticket.
            if (r == 201 || r == 202 || r == 203 || r == 209) {
                ticketImage.setVisibility(View.VISIBLE);
            } else {
                ticketImage.setVisibility(View.GONE);
            }
        } else {
            ticketImage.setVisibility(View.GONE);
        }
    }

    /**
     * The static forwarders give listener classes outside this view a way to call its private
     * handlers on a given row instance.
     */
    public static void forwardEditClick(BookListItemView4 item, BookInfoSource book, BookTreeNode item1, View view) {
        item.handleEditClick(book, item1, view);
    }

    /**
     * Outside edit mode, a click unpins the node and opens the book through the host. In edit
     * mode, the click toggles the book's selection instead.
     */
    private void handleEditClick(BookInfoSource book, BookTreeNode item, View view) {
        if (ListMode.EDIT != mode) {
            item.setPinned(false);
            ((BookListBase) context).openBook(book);
            return;
        }

        // Selection is keyed by version. The inverse of its current membership is passed, then
        // content is reloaded and the adapter refreshed so that rows bind again with the new
        // state.
        boolean inShelf = ((BookListBase) context).containsItem(book.getVersion());
        ((BookListBase) context).updateBookSelection(book, !inShelf);
        ((BookListBase) context).loadContent();
        ((BookListBase) context).refreshAdapter();
    }

    public static void forwardPreviewClick(BookListItemView4 item, BookInfoSource book, View view) {
        item.onPreviewClick(book, view);
    }

    /**
     * Preview clicks send the book to the host's store navigation. The view argument is not read.
     */
    private void onPreviewClick(BookInfoSource book, View view) {
        final BookListBase ctx = (BookListBase) context;
        ctx.goToStore(book);
    }

    /**
     * Lets code outside this class show or hide a row's download icon after bind, separately from
     * setDownloadImage.
     */
    public static void setDownloadVisibleFor(BookListItemView4 item, boolean flag) {
        item.setDownloadImageVisible(flag);
    }

    private void setDownloadImageVisible(boolean visible) {
        if (visible) {
            downloadImage.setVisibility(View.VISIBLE);
        } else {
            downloadImage.setVisibility(View.GONE);
        }
    }

    public static void forwardOpenDetail(BookListItemView4 item, View view) {
        item.openBookDetail(view);
    }

    /**
     * The book is taken from the node returned by getBookListTree(), not from a parameter.
     */
    private void openBookDetail(View view) {
        onItemSelected((BookInfoSource) getBookListTree().getData());
    }

    public static void forwardShowInList(BookListItemView4 item, BookInfoSource book, View view) {
        item.showInMyBookList(book, view);
    }

    /**
     * Unlike the other handlers, this one requires the host to be a MyBookListActivity, or the
     * cast throws.
     */
    private void showInMyBookList(BookInfoSource data, View view) {
        MyBookListActivity ctx = (MyBookListActivity) context;
        ctx.showBookMenu(data);
    }

    /**
     * ShelfBook entries never show the badge. Non-expired books need both completion and a
     * badge-enabled build. Expired books need bit 0x2 of the update count and a saved course.
     */
    private void setFreeImage(BookInfoSource data) {
        if (data instanceof ShelfBook) {
            freeImage.setVisibility(View.GONE);
            return;
        }
        if (!data.isExpired()) {
            if (!data.isCompleted()) {
                freeImage.setVisibility(View.GONE);
                return;
            }

            if (!BuildVariant.isBadgeEnabled()) {
                freeImage.setVisibility(View.GONE);
                return;
            }

            freeImage.setVisibility(View.VISIBLE);
            return;
        }

        // Expired sources reaching this point must be BookRecord, or the cast throws.
        BookRecord record = (BookRecord) data;
        // Example: an update count of 6 (binary 110) has the bit set and passes. A count of 5
        // (binary 101) hides the badge.
        boolean isChecked = (record.getUpdateCount() & 0x2) != 0;
        if (!isChecked) {
            freeImage.setVisibility(View.GONE);
            return;
        }

        // A new CourseStatusManager is created on each bind that reaches this point, and it checks
        // the saved course against the context.
        CourseStatusManager csm = new CourseStatusManager();
        boolean isSaved = csm.hasSavedCourse(context);
        if (!isSaved) {
            freeImage.setVisibility(View.GONE);
            return;
        }

        freeImage.setVisibility(View.VISIBLE);
    }

    /**
     * The banner starts hidden and shows only for available books that are read. Its contents are
     * cleared and inflated afresh, so repeated binds do not stack message views.
     */
    private void setExpiredText(BookInfoSource data) {
        expiredLayout.setVisibility(View.GONE);
        boolean unavailable = isUnavailable(data);
        if (unavailable) {
            return;
        }
        if (!data.isRead()) {
            return;
        }

        expiredLayout.setVisibility(View.VISIBLE);
        expiredLayout.removeAllViews();
        View v = LayoutInflater.from(context).inflate(R.layout.layout_expired_message, null);
        expiredLayout.addView(v);
        final RelativeLayout banner = v.findViewById(R.id.expired_layout_message);
        LinearLayout expiredBterm = v.findViewById(R.id.expired_bterm);
        ImageView expiredImage = v.findViewById(R.id.layout_expired_img);
        TextView expiredTxt = v.findViewById(R.id.expired_txt);
        expiredTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.x13));

        // timeDiff is the milliseconds from now until getDeletedDate(). A null date throws
        // NullPointerException here.
        final long timeDiff = data.getDeletedDate().getTime() - System.currentTimeMillis();
        if (timeDiff <= 0) {
            // A difference of exactly 0 on an unselected book returns with the banner visible but
            // with the inflated layout's default content. Negative differences, or a selected
            // book, mark the data hidden and apply the green zero-day style.
            if (timeDiff >= 0 && !data.isSelected()) {
                return;
            }
            data.setHidden(true);
            banner.setBackground(null);
            banner.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_green_bg));
            expiredBterm.setBackground(null);
            expiredImage.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_green_icon));
            expiredTxt.setText(R.string.expired_0d);
        } else {
            // Integer division truncates, so 47 hours gives 1 day and 23 hours gives 0.
            int day = (int) (timeDiff / (24 * 60 * 60 * 1000));
            // 99 days or more uses the 21-days-or-more string. Exactly 1 uses expired_1d_or_less.
            // Both 0 and 2 to 98 use expired_2d_to_21d, formatted with the day count.
            if (day >= 99) {
                expiredBterm.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_bg));
                expiredImage.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_icon));
                expiredTxt.setText(context.getResources().getString(R.string.expired_21d_or_greater));
                return;
            }
            if (day <= 1) {
                if (day == 1) {
                    expiredBterm.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_bg));
                    expiredImage.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_icon));
                    expiredTxt.setText(String.format(context.getString(R.string.expired_1d_or_less),
                            day));
                    return;
                }
                if (day == 0) {
                    expiredBterm.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_bg));
                    expiredImage.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_icon));
                    expiredTxt.setText(String.format(context.getString(R.string.expired_2d_to_21d),
                            day));
                }
                return;
            }
            expiredBterm.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_bg));
            expiredImage.setBackground(context.getResources().getDrawable(R.drawable.item_book_4_expired_icon));
            expiredTxt.setText(String.format(context.getString(R.string.expired_2d_to_21d),
                    day));
        }
    }


    /**
     * There are three states. An active download shows the progress bar. A queued download shows
     * the status text. Any other state hides the purchase area. In the active and queued states,
     * an unselected sample shows the read status and pins the node.
     */
    private void updateButtons(final BookInfoSource data, final BookTreeNode item) {
        boolean isActive = BookDownloadManager.isActive(data.getVersion());
        if (isActive) { // process of downloading
            purchaseLayout.setVisibility(View.VISIBLE);
            previewContainer.setVisibility(View.VISIBLE);
            priceText.setVisibility(View.VISIBLE);
            if (ListMode.EDIT == mode) {
                priceText.setVisibility(View.INVISIBLE);
            }
            statusText.setVisibility(View.GONE);
            int count = previewContainer.getChildCount();
            if (count > 0) {
                // The parent of the first child is previewContainer itself, so this clears the
                // container before a fresh progress bar is added. Without it, repeated binds would
                // add more bars.
                ViewGroup vg = (ViewGroup) previewContainer.getChildAt(0).getParent();
                vg.removeAllViews();
            }
            View progressBar = BookDownloadManager.getProgressBar(context, data.getVersion());
            progressBar.setScaleY(1f);
            progressBar.setAlpha(0.5f);
            previewContainer.addView(progressBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            downloadStatusText.setVisibility(View.GONE);
            boolean isSample = data.isSample();
            if (isSample && !data.isSelected()) {
                readStatusText.setVisibility(View.VISIBLE);
                item.setPinned(true);
            } else {
                readStatusText.setVisibility(View.GONE);
            }
        } else {
            String version = data.getVersion();
            // The queue is checked under the sample product type for locked books and the normal
            // type otherwise, so the lock flag must match how the download was queued.
            ProductInfo.ProductType productType = data.isLocked() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            boolean queued = BookDownloadManager.isQueued(version, productType);
            if (queued) {
                purchaseLayout.setVisibility(View.VISIBLE);
                previewContainer.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                downloadStatusText.setVisibility(View.GONE);

                priceText.setVisibility(View.VISIBLE);
                if (ListMode.EDIT == mode) {
                    priceText.setVisibility(View.INVISIBLE);
                }
                boolean isSample = data.isSample();
                if (isSample && !data.isSelected()) {
                    item.setPinned(true);
                    readStatusText.setVisibility(View.VISIBLE);
                } else {
                    readStatusText.setVisibility(View.GONE);
                }

            } else {
                purchaseLayout.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                priceText.setVisibility(View.GONE);
                boolean isSample = data.isSample();
                if (isSample && !data.isSelected()) {
                    readStatusText.setVisibility(View.VISIBLE);
                    downloadStatusText.setVisibility(View.GONE);
                } else {
                    // When idle and not an unselected sample, the download status follows the
                    // node's pinned flag, which the active and queued branches set for unselected
                    // samples.
                    boolean download = item.isPinned();
                    if (download) {
                        downloadStatusText.setVisibility(View.VISIBLE);
                    } else {
                        downloadStatusText.setVisibility(View.GONE);
                    }
                    readStatusText.setVisibility(View.GONE);
                }
            }
        }
        // The purchase click listener is attached last, in every state, with both the book and the
        // node.
        purchaseLayout.setOnClickListener(new BookItemClickListener3(this, data, item));
    }

}
