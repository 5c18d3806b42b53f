/*
 * Binds one row of a book list to an on-screen item: a tree node's book supplies the title, layout
 * insets, expiry line, read state, badges, download state, purchase prompt and action buttons.
 * setValue runs the per-field setters in a fixed order, and setActionButtons comes late so that,
 * while a download is active or queued, it can hide status views the earlier setters showed. The
 * row reads the shared list mode and depth, and it writes back to the book (hidden flag) and to
 * the node (pinned flag), so those values carry over from one bind to the next. Work that has to
 * wait runs later: a posted runnable, a background book check, and click listeners that reach
 * private handlers through public static bridges.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.sync.BookCheckTask;
import app.sync.ProductInfo;
import util001.framework.init.AppStrings;

/**
 * The host context must be a BookListBase, because setValue and onEditClick cast it to that type;
 * openBookDetail also casts it to MyBookListActivity.
 */
public class BookListItemView3 extends BaseBookView {

    private TextView readInfoText;
    private TextView readCountText;
    private TextView statusText;
    private ImageView freeImage;
    private TextView actionText;
    private TextView expiredText;
    private TextView statusLabel;
    private ImageView downloadImage;
    /**
     * Shown beside the cover; once layout has run, onSpacerPostLayout sets its height from the
     * cover's measured height.
     */
    private TextView spacerView;
    private ImageView badgeImage;
    private TextView purchaseStatusText;
    private LinearLayout actionLayout;
    private LinearLayout detailImageLayout;
    private TextView secondaryButton;
    private TextView primaryButton;
    private LinearLayout contentLayout;
    /**
     * Holds the download progress view while a download for this book is active, and is hidden in
     * every other state.
     */
    private LinearLayout buttonContainer;
    private ImageView coverImage;
    private TextView titleText;
    private ImageView ticketImage;
    private ImageView statusIcon;

    public BookListItemView3(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Every row is clickable, with full parent width and a height that wraps its content.
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Passing this as the root attaches the inflated layout to the view itself, which is why
        // the lookups below can search this view directly.
        LayoutInflater.from(context).inflate(R.layout.book_list_item_view_3, this);

        contentLayout = (LinearLayout) findViewById(R.id.linear_layout_content);
        coverImage = (ImageView) findViewById(R.id.book_cover_view);
        titleText = (TextView) findViewById(R.id.title_text);
        ticketImage = (ImageView) findViewById(R.id.ticket_text_view);
        expiredText = (TextView) findViewById(R.id.expired_date);
        statusText = (TextView) findViewById(R.id.text_view_status);
        freeImage = (ImageView) findViewById(R.id.free_read_image);
        badgeImage = (ImageView) findViewById(R.id.book_badge_image);
        downloadImage = (ImageView) findViewById(R.id.book_download_image);
        actionLayout = (LinearLayout) findViewById(R.id.book_action_layout);
        buttonContainer = (LinearLayout) findViewById(R.id.linear_layout_status_container);
        primaryButton = (TextView) findViewById(R.id.text_view_primary_action);
        secondaryButton = (TextView) findViewById(R.id.text_view_secondary_action);
        statusIcon = (ImageView) findViewById(R.id.book_status_image);
        statusLabel = (TextView) findViewById(R.id.text_view_book_status);
        readInfoText = (TextView) findViewById(R.id.read_info_text);
        readCountText = (TextView) findViewById(R.id.text_view_read_count);
        detailImageLayout = (LinearLayout) findViewById(R.id.book_detail_image_layout);
        purchaseStatusText = (TextView) findViewById(R.id.text_view_purchase_status);
        actionText = (TextView) findViewById(R.id.text_view_action_text);
        spacerView = (TextView) findViewById(R.id.text_view_spacer);

        // A click on the row itself goes to the listener object, which receives this view.
        setOnClickListener(new OwnerClickListener(this));
    }

    @Override
    protected void setValue(final BookTreeNode node) {
        // The base class binds first, so mode and any shared state it sets are ready before the
        // branches below read them.
        super.setValue(node);
        // The node's data must be a BookInfoSource, or this cast throws.
        final BookInfoSource book = (BookInfoSource) node.getData();

        titleText.setText(book.getTitle());
        titleText.setTextColor(context.getResources().getColor(R.color.bw_gray_light));

        // Wide layouts add 12dp to each left inset; for example, a depth 2 cover gets 12dp on a
        // narrow screen and 24dp on a wide one, while other depths get 24dp and 36dp.
        if (!((BookListBase) context).isWideLayout()) {
            // In normal mode the content is indented from the left by depth; in the other modes
            // the inset moves to the right edge and does not depend on depth.
            if (ListMode.NORMAL == mode) {
                switch (node.getDepth()) {
                    case 2:
                        contentLayout.setPadding(LayoutUtils.dpToPx(context, 12.0f), 0, 0, 0);
                        break;
                    default:
                        contentLayout.setPadding(LayoutUtils.dpToPx(context, 24.0f), 0, 0, 0);
                        break;
                }
            } else {
                contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(context, 12.0f), 0);
            }
            // Depth 2 rows get a white background and the smaller indent, and every other depth
            // gets gray with the larger indent, so the two kinds of row look different.
            switch (node.getDepth()) {
                case 2:
                    coverImage.setPadding(
                        LayoutUtils.dpToPx(context, 12.0f),
                        0,
                        LayoutUtils.dpToPx(context, 8.0f),
                        0);
                    setBackgroundColor(context.getResources().getColor(R.color.bw_white));
                    break;
                default:
                    coverImage.setPadding(
                        LayoutUtils.dpToPx(context, 24.0f),
                        0,
                        LayoutUtils.dpToPx(context, 8.0f),
                        0);
                    setBackgroundColor(context.getResources().getColor(R.color.bw_bg_gray));
                    break;
            }
            detailImageLayout.setPadding(
                0,
                LayoutUtils.dpToPx(context, 16.0f),
                LayoutUtils.dpToPx(context, 12.0f),
                0);
        } else {
            if (ListMode.NORMAL == mode) {
                switch (node.getDepth()) {
                    case 2:
                        contentLayout.setPadding(LayoutUtils.dpToPx(context, 24.0f), 0, 0, 0);
                        break;
                    default:
                        contentLayout.setPadding(LayoutUtils.dpToPx(context, 36.0f), 0, 0, 0);
                        break;
                }
            } else {
                contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(context, 24.0f), 0);
            }
            switch (node.getDepth()) {
                case 2:
                    coverImage.setPadding(
                        LayoutUtils.dpToPx(context, 24.0f),
                        0,
                        LayoutUtils.dpToPx(context, 8.0f),
                        0);
                    setBackgroundColor(context.getResources().getColor(R.color.bw_white));
                    break;
                default:
                    coverImage.setPadding(
                        LayoutUtils.dpToPx(context, 36.0f),
                        0,
                        LayoutUtils.dpToPx(context, 8.0f),
                        0);
                    setBackgroundColor(context.getResources().getColor(R.color.bw_bg_gray));
                    break;
            }
            detailImageLayout.setPadding(
                0,
                LayoutUtils.dpToPx(context, 16.0f),
                LayoutUtils.dpToPx(context, 24.0f),
                0);
        }

        // The depth is passed along with the cover and spacer, so selection display can vary by
        // level.
        bindSelection(coverImage, spacerView, book, node.getDepth());

        // post queues the runnable on the view's message queue, so it runs after this bind returns
        // and not during it.
        post(new OwnerRunnable(this));

        // The order below matters: setActionButtons may hide views that earlier setters made
        // visible, and bindLoginState runs last on the two read text views, so it sees what the
        // earlier calls left.
        setExpiredText(book);
        setStatusText(book, node.getDepth());
        setTicketImage(book);
        setFreeImage(book);
        bindDownloadIcon(book, badgeImage);
        setDownloadImage(book);
        bindBookCount(book, statusIcon, statusLabel);
        setReadInfo(book);
        setBookDetailImage(book);
        setActionButtons(book, node);
        bindLoginState(book, readInfoText, readCountText);
    }

    /**
     * Picks one read-state display. Expired comes first. Next, a finished download or a value of
     * 100 either goes through setReadStateText or shows the finished text. Next, a file path with
     * a non-zero value goes through setReadStateText. Anything else shows the unread text.
     */
    private void setReadInfo(final BookInfoSource book) {
        if (!isUnavailable(book)){
            if (book.isExpired()){
                readInfoText.setVisibility(View.VISIBLE);
                readInfoText.setText(R.string.book_msg_expired);
                readInfoText.setTextColor(context.getResources().getColor(R.color.base_tab_txt));
                readCountText.setVisibility(View.GONE);
                readInfoText.setEnabled(true);
            }else if (book.isDownloadComplete() || 100 == book.getFontSize()){
                // With a file path and a value strictly between the bounds, for example 40, the
                // reading layout is used; a value of exactly 100 or 0 falls through to the plain
                // finished label.
                if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())
                        && 0 != book.getFontSize() && 100 != book.getFontSize()) {
                    setReadStateText(book, true);
                } else {
                    readInfoText.setText(R.string.book_msg_read_over);
                    readInfoText.setTextColor(context.getResources().getColor(R.color.base_bk_02));
                    readInfoText.setEnabled(false);

                    // The finished label appears only when the user preference allows it; the
                    // count line is always hidden in this branch.
                    boolean finishFlag = AppPreferences.isFinishReadingIconVisible(context);
                    if (finishFlag) {
                        readInfoText.setVisibility(View.VISIBLE);
                    } else {
                        readInfoText.setVisibility(View.GONE);
                    }
                    readCountText.setVisibility(View.GONE);
                }
            }else if (!EpubTextUtils.isNullOrEmpty(book.getFilePath()) && 0 != book.getFontSize()) {
                setReadStateText(book, false);
            } else {
                readInfoText.setText(R.string.book_msg_not_read_text);
                readInfoText.setEnabled(true);
                readInfoText.setTextColor(context.getResources().getColor(R.color.base_tab_txt));

                // The unread label is likewise controlled by its own preference.
                boolean unreadFlag = AppPreferences.isUnReadingIconVisible(context);
                if (unreadFlag) {
                    readInfoText.setVisibility(View.VISIBLE);
                } else {
                    readInfoText.setVisibility(View.GONE);
                }
                readCountText.setVisibility(View.GONE);
                readInfoText.setEnabled(true);
            }
        }else {
            readInfoText.setVisibility(View.GONE);
            readCountText.setVisibility(View.GONE);
        }
    }

    /**
     * reading selects the finished-style label and turns the label off (setEnabled false);
     * otherwise the unread-style label is used.
     */
    private void setReadStateText(final BookInfoSource book, final boolean reading) {
        // Leaves early when the value is 0 and reading is false: only the unread preference
        // decides whether the label shows, and its text is not changed.
        if (!reading && 0 == book.getFontSize()) {
            readInfoText.setVisibility(View.GONE);
            readCountText.setVisibility(View.GONE);
            boolean unreadFlag = AppPreferences.isUnReadingIconVisible(context);
            if (unreadFlag) {
                readInfoText.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (reading) {
            readInfoText.setText(R.string.book_msg_read_over);
            readInfoText.setTextColor(context.getResources().getColor(R.color.base_bk_02));
            readInfoText.setEnabled(false);
        } else {
            readInfoText.setText(R.string.book_msg_not_read_text);
            readInfoText.setEnabled(true);
            readInfoText.setTextColor(context.getResources().getColor(R.color.base_tab_txt));
        }

        // A value from 1 to 99 is formatted into the reading string, so 45 gives that string with
        // 45 plus the suffix. 100, or any other value outside that range, gives the finished text
        // plus the suffix.
        if (book.getFontSize() > 0 && book.getFontSize() < 100) {
            readCountText.setText(String.format(context.getString(R.string.book_msg_reading_text), book.getFontSize()) + AppStrings.READ_COUNT_SUFFIX);
        } else {
            readCountText.setText(context.getString(R.string.book_msg_read_over_text) + AppStrings.READ_COUNT_SUFFIX);
        }

        // Visibility is reset to GONE first and then turned on only when allowed: the label needs
        // the finish preference and reading, and the count needs the rate preference.
        readInfoText.setVisibility(View.GONE);
        boolean finishFlag = AppPreferences.isFinishReadingIconVisible(context);
        if (finishFlag && reading) {
            readInfoText.setVisibility(View.VISIBLE);
        }

        readCountText.setVisibility(View.GONE);
        boolean rateFlag = AppPreferences.isReadingRateVisible(context);
        if (rateFlag) {
            readCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The ticket image shows only when four things hold: the book is available, the build-variant
     * check passes, the book is not completed, and its rating is one of the listed codes.
     */
    private void setTicketImage(BookInfoSource book) {
        if(!isUnavailable(book)){
            if (BuildVariant.isBwBuild()){
                if(book.isCompleted()){
                    ticketImage.setVisibility(View.GONE);
                }else{
                    switch (book.getRating()){
                        case 201:
                        case 202:
                        case 203:
                        case 209:
                            ticketImage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            ticketImage.setVisibility(View.GONE);
                            break;
                    }
                }
            }else{
                ticketImage.setVisibility(View.GONE);
            }
        }else{
            ticketImage.setVisibility(View.GONE);
        }
    }

    /**
     * Starts hidden, so unavailable books, and books for which isRead is false, never show an
     * expiry line.
     */
    private void setExpiredText(final BookInfoSource book) {
        expiredText.setVisibility(View.GONE);
        if(isUnavailable(book)){
            return;
        }else{
            // Both icons get their bounds from their minimum size; setCompoundDrawables does not
            // size a drawable, so without bounds the icons would not draw.
            Drawable img1 = getResources().getDrawable(R.drawable.book_msg_expired_not_read);
            img1.setBounds(0, 0, img1.getMinimumWidth(), img1.getMinimumHeight());
            Drawable img2 = getResources().getDrawable(R.drawable.book_msg_expired);
            img2.setBounds(0, 0, img2.getMinimumWidth(), img2.getMinimumHeight());

            if(book.isRead()){
                expiredText.setVisibility(View.VISIBLE);
                expiredText.setPadding(
                    LayoutUtils.dpToPx(context, 2f),
                    2,
                    LayoutUtils.dpToPx(context, 2f),
                    2);
                expiredText.setCompoundDrawablePadding(LayoutUtils.dpToPx(context, 2f));

                // The time left is counted from the current clock, so the same book can show
                // different text on a later bind.
                long remainsMillSec = book.getDeletedDate().getTime() - System.currentTimeMillis();
                if(remainsMillSec <= 0){
                    // exactly at the deadline only selected books are marked
                    if(remainsMillSec == 0 && !book.isSelected()){
                        return;
                    }

                    // Once the deadline has passed, binding marks the book hidden in its model;
                    // this is a side effect beyond display.
                    book.setHidden(true);
                    expiredText.setCompoundDrawables(img2, null, null, null);
                    expiredText.setText(R.string.book_date_one_day);
                }else{
                    // Integer division rounds down to whole days; for example 36 hours left gives
                    // 1, which selects the one-day string, and 20 hours gives 0.
                    int days = (int) (remainsMillSec / (1000*60*60*24));
                    // At 99 days or more, the no-time string replaces any count.
                    if(days < 99){
                        if(days > 1){
                            expiredText.setCompoundDrawables(img1, null, null, null);
                            expiredText.setText(String.format(context.getString(R.string.book_expired), days));
                        }else if(days == 1){
                            expiredText.setCompoundDrawables(img1, null, null, null);
                            expiredText.setText(String.format(context.getString(R.string.book_expired_one_day), days));
                        }else if(days == 0){
                            expiredText.setCompoundDrawables(img1, null, null, null);
                            expiredText.setText(String.format(context.getString(R.string.book_expired), days));
                        }
                    } else {
                        expiredText.setCompoundDrawables(img1, null, null, null);
                        expiredText.setText(context.getResources().getString(R.string.book_expired_no_time));
                    }
                }
            }
        }

    }

    /**
     * この本が無料で読めるのか状態を表示したり非表示にするメソッド
     * */
    private void setFreeImage(BookInfoSource book) {
        // Shown only when the book is available, the build-variant check passes and the book is
        // completed; every other case hides it.
        if (!isUnavailable(book)) {
            if (BuildVariant.isBwBuild()) {
                if (book.isCompleted()) {
                    freeImage.setVisibility(View.VISIBLE);
                } else {
                    freeImage.setVisibility(View.GONE);
                }
            } else {
                freeImage.setVisibility(View.GONE);
            }
        } else {
            freeImage.setVisibility(View.GONE);
        }
    }

    private void setStatusText(final BookInfoSource book, final int depth) {
        // For unavailable books the line shows the external source instead of a genre, unless the
        // book is expired.
        if (isUnavailable(book)) {
            statusText.setVisibility(View.VISIBLE);
            if (book.isExpired()) {
                statusText.setVisibility(View.GONE);
                return;
            }
            // An unavailable book must be a ShelfBook, or this cast throws. Sources other than the
            // two checked hide the line.
            ShelfBook shelfBook = (ShelfBook) book;
            if (shelfBook.getExternalSource().equals(ShelfBook.ExternalSource.TWITTER.getValue())) {
                statusText.setText(R.string.book_source_twitter);
            } else if (shelfBook.getExternalSource().equals(ShelfBook.ExternalSource.KINDLE.getValue())) {
                statusText.setText(R.string.book_source_kindle);
            } else {
                statusText.setVisibility(View.GONE);
            }
            return;
        }

        // For available books, only depth 2 rows show the genre line; an empty genre name hides it
        // at any depth.
        if (depth == 2) {
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        String message = getGenreName(book);
        if (TextUtils.isEmpty(message)) {
            statusText.setVisibility(View.GONE);
            return;
        }
        statusText.setText(message);
    }

    private void setBookDetailImage(final BookInfoSource book) {
        // The listener is attached even when the layout is hidden, so it is ready whenever the row
        // is shown again.
        detailImageLayout.setOnClickListener(view -> openBookDetail(book, view));
        // Only normal mode with an available book shows the detail button.
        if (ListMode.NORMAL == mode) {
            if (isUnavailable(book)) {
                detailImageLayout.setVisibility(View.GONE);
            } else {
                detailImageLayout.setVisibility(View.VISIBLE);
            }
        } else {
            detailImageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shelf books never show the download icon and skip the background check. A BookRecord with a
     * folder name starts hidden but is still checked.
     */
    private void setDownloadImage(final BookInfoSource book) {
        if (book instanceof ShelfBook) {
            downloadImage.setVisibility(View.GONE);
        } else {
            if (book instanceof BookRecord && ((BookRecord) book).hasFolderName()) {
                downloadImage.setVisibility(View.GONE);
            } else {
                downloadImage.setVisibility(View.VISIBLE);
            }
            // The check runs on a thread pool and its result comes back after this bind has
            // returned; its callback object holds this view and the book.
            new BookCheckTask(context, book, new BooleanCallbackAdapter(this, book)).executeOnThreadPool(new Void[0]);
        }
    }

    /**
     * Clears every status and read indicator, so a row in the middle of a download shows only its
     * progress and buttons.
     */
    private void hideStatusViews() {
        statusText.setVisibility(View.GONE);
        freeImage.setVisibility(View.GONE);
        badgeImage.setVisibility(View.GONE);
        ticketImage.setVisibility(View.GONE);
        readInfoText.setVisibility(View.GONE);
        readCountText.setVisibility(View.GONE);
    }

    /**
     * Three states, tested in order: a download is active, a download is queued, or neither. Only
     * the first two hide the status views and may pin the node.
     */
    private void setActionButtons(final BookInfoSource book, final BookTreeNode node) {
        if (BookDownloadManager.isActive(book.getVersion())) {
            hideStatusViews();
            buttonContainer.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.GONE);
            if (ListMode.EDIT == mode) {
                secondaryButton.setVisibility(View.GONE);
            }
            // Empties the container before adding a progress view, so rebinding the same row does
            // not stack several progress bars.
            if (buttonContainer.getChildCount() > 0) {
                ((ViewGroup) buttonContainer.getChildAt(0).getParent()).removeAllViews();
            }
            View progressView = BookDownloadManager.getProgressBar(context, book.getVersion());
            // The scale is reset to 1, so a progress view reused from earlier is drawn at full
            // height.
            progressView.setScaleY(1.0f);
            buttonContainer.addView(progressView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            actionText.setVisibility(View.GONE);
            if (!book.isPurchasable()) {
                purchaseStatusText.setVisibility(View.GONE);
            } else if (book.isSelected()) {
                purchaseStatusText.setVisibility(View.GONE);
            } else {
                purchaseStatusText.setVisibility(View.VISIBLE);
                purchaseStatusText.setText(R.string.text_book_purchase_this);
                // Pinning the node makes the action text appear on later binds once the download
                // is no longer active or queued.
                node.setPinned(true);
            }
        } else if (BookDownloadManager.isQueued(book.getVersion(),
                book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
            hideStatusViews();
            buttonContainer.setVisibility(View.GONE);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);
            if (ListMode.EDIT == mode) {
                secondaryButton.setVisibility(View.GONE);
            }
            actionText.setVisibility(View.GONE);
            if (!book.isPurchasable()) {
                purchaseStatusText.setVisibility(View.GONE);
            } else if (book.isSelected()) {
                purchaseStatusText.setVisibility(View.GONE);
            } else {
                node.setPinned(true);
                purchaseStatusText.setVisibility(View.VISIBLE);
                purchaseStatusText.setText(R.string.text_book_purchase_this);
            }
        } else {
            buttonContainer.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            // When idle, a purchasable book that is not selected shows the purchase-check text;
            // otherwise the action text follows the node's pinned flag.
            if (book.isPurchasable() && !book.isSelected()) {
                purchaseStatusText.setVisibility(View.VISIBLE);
                purchaseStatusText.setText(R.string.book_msg_purchase_Check);
                actionText.setVisibility(View.GONE);
            } else {
                if (node.isPinned()) {
                    actionText.setVisibility(View.VISIBLE);
                } else {
                    actionText.setVisibility(View.GONE);
                }
                purchaseStatusText.setVisibility(View.GONE);
            }
        }

        // A new listener is set on each bind, so clicks always use the book and node from the
        // latest bind.
        actionLayout.setOnClickListener(new OwnerTargetClickListener(this, book, node));

    }

    /**
     * In edit mode a tap toggles selection by version, then reloads content before refreshing the
     * adapter, so the adapter sees the new selection. In other modes it clears the pin and opens
     * the book.
     */
    private void onEditClick(final BookInfoSource book, final BookTreeNode node, final View view) {
        if (ListMode.EDIT == mode) {
            boolean isItemSelected = ((BookListBase) context).containsItem(book.getVersion());
            ((BookListBase) context).updateBookSelection(book, !isItemSelected);
            ((BookListBase) context).loadContent();
            ((BookListBase) context).refreshAdapter();
        } else {
            node.setPinned(false);
            ((BookListBase) context).openBook(book);
        }
    }

    private void onDownloadIconVisibilityChanged(final boolean visible) {
        if (visible) {
            downloadImage.setVisibility(View.VISIBLE);
        } else {
            downloadImage.setVisibility(View.GONE);
        }
    }

    /**
     * These public static methods pass the call on to private handlers of the given view, which
     * lets code outside the class start them.
     */
    public static void onRootClick(BookListItemView3 view, View clicked) {
        view.openBookList(clicked);
    }

    public static void onSpacerAdjust(BookListItemView3 view) {
        view.onSpacerPostLayout();
    }

    public static void onDownloadVisibilityChange(BookListItemView3 view, boolean visible) {
        view.onDownloadIconVisibilityChanged(visible);
    }

    public static void onEditClick(BookListItemView3 view, BookInfoSource book, BookTreeNode node, View clicked) {
        view.onEditClick(book, node, clicked);
    }

    /**
     * Works only after layout, because measured height is zero before a measure pass. On a screen
     * where 0.5dp converts to 1px, a 200px cover gives a 201px spacer.
     */
    private void onSpacerPostLayout() {
        if (View.VISIBLE == spacerView.getVisibility()) {
            int height = coverImage.getMeasuredHeight() + LayoutUtils.dpToPx(context, 0.5f);
            spacerView.setHeight(height);
        }
    }

    /**
     * The book comes from the tree that getBookListTree returns, not from the clicked view.
     */
    private void openBookList(final View view) {
        final BookInfoSource book =
            (BookInfoSource) getBookListTree().getData();
        onItemSelected(book);
    }

    /**
     * Opens the book menu on the host activity, which therefore has to be a MyBookListActivity.
     */
    private void openBookDetail(final BookInfoSource book, final View view) {
        ((MyBookListActivity) context).showBookMenu(book);
    }

}
