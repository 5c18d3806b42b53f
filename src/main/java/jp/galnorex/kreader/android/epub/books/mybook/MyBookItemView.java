/*
 * Binds one book from a tree of BookTreeNode items into a list tile. initView inflates
 * item_book_tile into this view and caches its child widgets, and setValue, run for each bound
 * node, fills them. setValue loads the cover, sets title and author, and derives indentation and
 * padding from the host's wide-layout flag, the node depth and the current ListMode. It then runs
 * a fixed chain of helpers, each of which shows, hides or labels one group of widgets. Click
 * listeners hold this view and call the static dispatch methods, which forward to private handlers
 * that call back into the hosting activity, so the Context must be a BookListBase.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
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
import app.sync.BookCheckTask;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.CustomAuthorTextView;
import jp.galnorex.kreader.android.epub.widget.CustomBookTitleTextView;

import util001.framework.init.AppStrings;

/**
 * Every helper below sets visibility explicitly on each path, because a tile can be bound again
 * for a different book and must not keep the previous book's state.
 */
public class MyBookItemView extends BaseBookView {

    private RelativeLayout rootLayout;
    private ImageView coverImage;
    private CustomBookTitleTextView titleView;
    private CustomAuthorTextView authorView;
    private ImageView iconImage;
    private RelativeLayout contentLayout;

    /**
     * Container that receives a freshly inflated remaining-time or expired tag in setExpiredText.
     */
    private RelativeLayout expiredLayout;
    private TextView infoText;
    private ImageView ticketImage;
    private ImageView freeImage;
    private ImageView statusImage;
    /**
     * Shown or hidden by both setDownloadImage and setSelectedIcon, so whichever of the two runs
     * last decides its visibility.
     */
    private ImageView downloadImage;

    /**
     * Not touched in this class except when handed to bindBookCount at the end of setValue.
     */
    private ImageView checkImage;
    private TextView priceText;
    /**
     * Read-state label and progress text, driven together by setReadInfo and setReadButtonState
     * and then passed to bindLoginState.
     */
    private TextView readInfoText;
    private TextView readProgressText;
    private LinearLayout actionLayout;
    /**
     * Clickable area whose listener is replaced on every bind in updateButtons so that it carries
     * the current book and node.
     */
    private LinearLayout buyLayout;
    /**
     * Holds the download progress bar while a download for this book is active; it is emptied
     * before each new bar is added.
     */
    private LinearLayout sampleLayout;
    private TextView labelText;
    private TextView statusText;
    private LinearLayout buttonContainer;

    /**
     * messageText shows a sample-book notice, and subMessageText appears only for a pinned node
     * that is neither downloading nor queued.
     */
    private TextView messageText;
    private TextView subMessageText;

    private TextView badgeText;

    public MyBookItemView(Context context) {
        super(context);
    }

    /**
     * リスナーから呼ばれるアクセサ
     */
    public static void updateTitleLines(MyBookItemView itemView) {
        itemView.adjustTitleLines();
    }

    /**
     * Entry point for the TileClickListener installed on rootLayout in initView; it lets that
     * separate class reach the private onBookSelected.
     */
    public static void dispatchTileClick(MyBookItemView itemView, View view) {
        itemView.onBookSelected(view);
    }

    /**
     * Forwards to the private openBookMenu, which needs the host to be a MyBookListActivity.
     */
    public static void dispatchMenuClick(MyBookItemView itemView, BookInfoSource bookInfo, View view) {
        itemView.openBookMenu(bookInfo, view);
    }

    /**
     * Forwards to setSelectedIcon; a true value shows downloadImage and false removes it from
     * layout.
     */
    public static void dispatchSelectedIcon(MyBookItemView itemView, boolean visible) {
        itemView.setSelectedIcon(visible);
    }

    /**
     * Entry point for the TileActionClickListener that updateButtons installs on buyLayout with
     * the book and node of the current bind.
     */
    public static void dispatchActionClick(MyBookItemView itemView, BookInfoSource bookInfo, BookTreeNode bookNode, View view) {
        itemView.onActionClick(bookInfo, bookNode, view);
    }

    @Override
    protected void initView() {
        // The whole tile is clickable, while rootLayout gets its own click listener below.
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout directly, so each findViewById
        // below searches within this tile.
        inflater.inflate(R.layout.item_book_tile, this);

        rootLayout = (RelativeLayout) findViewById(R.id.item_root);
        rootLayout.setOnClickListener(new TileClickListener(this));

        coverImage = (ImageView) findViewById(R.id.item_book_thumbnail);
        titleView = (CustomBookTitleTextView) findViewById(R.id.item_book_title);
        authorView = (CustomAuthorTextView) findViewById(R.id.item_book_author);
        iconImage = (ImageView) findViewById(R.id.item_check_image);

        expiredLayout = (RelativeLayout) findViewById(R.id.item_layout_expired);
        infoText = (TextView) findViewById(R.id.item_text_info);
        ticketImage = (ImageView) findViewById(R.id.item_image_ticket);
        freeImage = (ImageView) findViewById(R.id.item_image_free);
        statusImage = (ImageView) findViewById(R.id.item_image_info);
        downloadImage = (ImageView) findViewById(R.id.item_download_image);

        checkImage = (ImageView) findViewById(R.id.item_check_book_mark_image);
        priceText = (TextView) findViewById(R.id.book_price_view);
        readInfoText = (TextView) findViewById(R.id.item_read_info_text);
        readProgressText = (TextView) findViewById(R.id.item_read_progress_text);
        actionLayout = (LinearLayout) findViewById(R.id.item_action_layout);
        buyLayout = (LinearLayout) findViewById(R.id.item_buy_button);
        sampleLayout = (LinearLayout) findViewById(R.id.item_sample_button);
        labelText = (TextView) findViewById(R.id.item_label);
        // The label is drawn at half opacity in light themes and fully opaque in dark mode.
        labelText.setAlpha(0.5f);
        if(ThemeUtils.isDarkMode(context)) {
            labelText.setAlpha(1.0f);
        }
        statusText = (TextView) findViewById(R.id.item_status_text);
        buttonContainer = (LinearLayout) findViewById(R.id.item_button_container);

        contentLayout = (RelativeLayout) findViewById(R.id.item_content_layout);

        messageText = (TextView) findViewById(R.id.item_message_text);
        subMessageText = (TextView) findViewById(R.id.item_sub_message_text);
        badgeText = (TextView) findViewById(R.id.item_badge_text);
    }

    @Override
    protected void setValue(BookTreeNode item) {
        // The base class binding runs first; the node's data is then assumed to be a
        // BookInfoSource, and the cast fails for any other type.
        super.setValue(item);
        BookInfoSource book = (BookInfoSource) item.getData();

        // The cover is requested scaled to a 64 by 90 dp box, which LayoutUtils converts to pixels
        // for the current screen density.
        int thumbnailWidth = LayoutUtils.dpToPx(context, 64f);
        int thumbnailHeight = LayoutUtils.dpToPx(context, 90f);
        Rect targetSize = new Rect(0, 0, thumbnailWidth, thumbnailHeight);
        BookImageCache.loadPermanentScaled(
                book.getVersion(),
                book.getThumbnailUrl(),
                coverImage,
                context,
                null,
                targetSize,
                true
        );

        titleView.setText(book.getTitle());
        titleView.setTextColor(context.getResources().getColor(R.color.white_l));

        String authorText = buildAuthorText(book);
        authorView.setText(authorText);

        authorView.setVisibility(VISIBLE);
        // post queues the runnable on this view's message queue, so it runs after setValue returns
        // and after the author text set above can be laid out.
        post(new TileRefreshRunnable(this));

        authorView.setTextColor(context.getResources().getColor(R.color.gray_6));

        // The tile width comes from the second entry of the host's getDimensions array, so every
        // tile in the list shares the width the host computed.
        rootLayout.getLayoutParams().width = ((BookListBase) context).getDimensions()[1];

        // The content block's left margin carries the tree indentation, and the branches below
        // overwrite it on every bind.
        RelativeLayout.LayoutParams paramIndent = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

        // Wide layouts use fixed dp values (24 dp of right padding), and narrow layouts use 16 dp
        // plus the item_indent_margin resource. Depth 2 gets the smaller indent and a different
        // background. Outside NORMAL mode the margin is zeroed and the indent moves into
        // iconImage's left padding, so the check icon sits in the indented space.
        if (((BookListBase) context).isWideLayout()) {
            titleView.setPadding(0, 0, LayoutUtils.dpToPx(context, 24f), 0);
            authorView.setPadding(0, 0, LayoutUtils.dpToPx(context, 24f), 0);

            actionLayout.setPadding
                    (LayoutUtils.dpToPx(context, 4f), LayoutUtils.dpToPx(context, 6f),
                            LayoutUtils.dpToPx(context, 24f), LayoutUtils.dpToPx(context, 12f));

            // Wide example: in NORMAL mode a depth-2 node is indented 24 dp, while any other depth
            // is indented 40 dp and gets the main background.
            if (item.getDepth() == 2) {
                setBackgroundColor(context.getResources().getColor(R.color.background_tile_multi));
                if (ListMode.NORMAL == mode) {
                    paramIndent.leftMargin = LayoutUtils.dpToPx(context, 24f);
                } else {
                    paramIndent.leftMargin = 0;
                    iconImage.setPadding
                            (LayoutUtils.dpToPx(context, 24f), 0, LayoutUtils.dpToPx(context, 16f), 0);
                }
            } else {
                setBackgroundColor(context.getResources().getColor(R.color.background_main));
                if (ListMode.NORMAL == mode) {
                    paramIndent.leftMargin = LayoutUtils.dpToPx(context, 40f);
                } else {
                    paramIndent.leftMargin = 0;
                    iconImage.setPadding
                            (LayoutUtils.dpToPx(context, 40f), 0, LayoutUtils.dpToPx(context, 24f), 0);
                }
            }
        } else {
            titleView.setPadding(0, 0, LayoutUtils.dpToPx(context, 16f), 0);
            authorView.setPadding(0, 0, LayoutUtils.dpToPx(context, 16f), 0);

            actionLayout.setPadding
                    (LayoutUtils.dpToPx(context, 4f), LayoutUtils.dpToPx(context, 6f),
                            LayoutUtils.dpToPx(context, 16f), LayoutUtils.dpToPx(context, 12f));

            // Narrow example: in NORMAL mode a depth-2 node uses one item_indent_margin, and any
            // other depth uses twice that value.
            if (item.getDepth() == 2) {
                setBackgroundColor(context.getResources().getColor(R.color.background_tile_multi));
                if (ListMode.NORMAL == mode) {
                    paramIndent.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_indent_margin);
                } else {
                    paramIndent.leftMargin = 0;
                    iconImage.setPadding(LayoutUtils.dpToPx(context, 16f), 0,
                            LayoutUtils.dpToPx(context, 16f), 0);
                }
            } else {
                setBackgroundColor(context.getResources().getColor(R.color.background_main));
                if (ListMode.NORMAL == mode) {
                    paramIndent.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_indent_margin) * 2;
                } else {
                    paramIndent.leftMargin = 0;
                    iconImage.setPadding(LayoutUtils.dpToPx(context, 24f), 0,
                            LayoutUtils.dpToPx(context, 24f), 0);
                }
            }
        }

        // The remaining helpers run in a fixed order, and several write the same widgets.
        // setReadInfo runs after updateStatusText, and updateButtons may hide authorView, which
        // was made visible earlier in setValue.
        bindBackgroundColor(rootLayout, iconImage, badgeText, book, item.getDepth());

        setExpiredText(book);
        updateStatusText(book, item.getDepth());
        setTicketImage(book);
        setFreeImage(book);
        bindDownloadIcon(book, statusImage);
        setDownloadImage(book);
        setReadInfo(book);
        updateActionButton(book, item.getDepth());
        updateButtons(book, item);
        bindLoginState(book, readInfoText, readProgressText);
        bindBookCount(book, checkImage, priceText);
    }

    /**
     * 選択状態のハンドル
     */
    private void onBookSelected(View v) {
        // Reads the book from the node the base class holds rather than from a value captured by
        // the listener, so it always reflects the current bind.
        BookInfoSource bookInfo = (BookInfoSource) getBookListTree().getData();
        onItemSelected(bookInfo);
    }


    /**
     * メニュー
     */
    private void openBookMenu(BookInfoSource bookInfo, View view) {
        ((MyBookListActivity) context).showBookMenu(bookInfo);

    }

    /**
     * 編集モードでは選択を切り替え、それ以外は本を開く
     */
    private void onActionClick(BookInfoSource bookInfo, BookTreeNode bookNode, View view) {
        // Outside EDIT mode a click clears the node's pinned flag, so the next bind of this node
        // hides subMessageText, and then asks the host to open the book.
        if (ListMode.EDIT != mode) {
            bookNode.setPinned(false);
            ((BookListBase) context).openBook(bookInfo);
            return;
        }
        // In EDIT mode the click toggles membership by the book's version string. For example, a
        // version already in the selection is removed. The host then reloads and refreshes its
        // adapter so every tile is rebound with the new selection.
        boolean isSelected = ((BookListBase) context).containsItem(bookInfo.getVersion());
        ((BookListBase) context).updateBookSelection(bookInfo, !isSelected);
        ((BookListBase) context).loadContent();
        ((BookListBase) context).refreshAdapter();
    }

    /**
     * 著者の行数に合わせてタイトルの最大行数を調整
     */
    private void adjustTitleLines() {
        // getLineCount depends on a finished layout, which is why this runs after layout rather
        // than inside setValue. One author line leaves room for a two-line title, and two author
        // lines cut the title to one. A count of 0 or 3 or more leaves the earlier maximum in
        // place.
        int lineCount = authorView.getLineCount();
        if (lineCount == 1) {
            titleView.setMaxLines(2);
        } else if (lineCount == 2) {
            titleView.setMaxLines(1);
        }
    }

    /**
     * アイコン表示
     */
    private void setSelectedIcon(boolean isTwoColumn) {
        if (isTwoColumn) {
            downloadImage.setVisibility(View.VISIBLE);
        } else {
            downloadImage.setVisibility(View.GONE);
        }
    }

    /**
     * 完結フラグ
     */
    private void setFreeImage(final BookInfoSource bookInfo) {
        // The three checks run in order, and any of them hides the image. The image shows only for
        // an available book on the variant where BuildVariant.isBwBuild is true, and only when
        // isCompleted is true.
        if (isUnavailable(bookInfo)) {
            freeImage.setVisibility(View.GONE);
            return;
        }

        if (!BuildVariant.isBwBuild()) {
            freeImage.setVisibility(View.GONE);
            return;
        }

        if (!bookInfo.isCompleted()) {
            freeImage.setVisibility(View.GONE);
            return;
        }
        freeImage.setVisibility(View.VISIBLE);
    }

    /**
     * ダウンロード状態に応じたボタン表示
     */
    private void updateButtons(final BookInfoSource bookInfo, BookTreeNode bookNode) {
        // ダウンロード中かチェック
        boolean isActive = BookDownloadManager.isActive(bookInfo.getVersion());

        if (isActive) {
            // 進捗バーを表示
            buyLayout.setVisibility(View.VISIBLE);
            sampleLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            // statusText was just made visible, and it is hidden again in EDIT mode so that
            // selection mode shows no status line.
            if (ListMode.EDIT == mode) {
                statusText.setVisibility(View.GONE);
            }
            labelText.setVisibility(View.GONE);

            // The first child's parent is sampleLayout itself, so this clears any progress bar
            // left from an earlier bind before a new one is added and prevents bars from stacking
            // on a reused tile.
            if (sampleLayout.getChildCount() > 0) {
                ViewGroup parent = (ViewGroup) sampleLayout.getChildAt(0).getParent();
                parent.removeAllViews();
            }

            // The bar is fetched for this book's version, then drawn at full vertical scale and
            // half opacity and stretched to fill sampleLayout.
            View progressView = BookDownloadManager.getProgressBar(context, bookInfo.getVersion());
            progressView.setScaleY(1f);
            progressView.setAlpha(0.5f);
            sampleLayout.addView(progressView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            subMessageText.setVisibility(View.GONE);

            if (bookInfo.isSample() && !bookInfo.isSelected()) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.msg_not_to_download);
                bookNode.setPinned(true);
                authorView.setVisibility(View.GONE);
            } else {
                messageText.setVisibility(View.GONE);
            }

        } else {
            // キューに存在するか判定
            String bookId = bookInfo.getVersion();
            // The queue lookup needs a product type as well as the id. A locked book is looked up
            // as a sample product, and any other book as a normal product.
            ProductInfo.ProductType queuedProductType = bookInfo.isLocked() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
            boolean isQueued = BookDownloadManager.isQueued(bookId, queuedProductType);
            if (isQueued) {
                buyLayout.setVisibility(View.VISIBLE);
                sampleLayout.setVisibility(View.GONE);
                labelText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                subMessageText.setVisibility(View.GONE);
                if (ListMode.EDIT == mode) {
                    statusText.setVisibility(View.GONE);
                }

                if (bookInfo.isSample() && !bookInfo.isSelected()) {
                    bookNode.setPinned(true);
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(R.string.msg_not_to_download);
                    authorView.setVisibility(View.GONE);
                } else {
                    messageText.setVisibility(View.GONE);
                }
            } else {
                buyLayout.setVisibility(View.GONE);
                sampleLayout.setVisibility(View.GONE);
                labelText.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                // An idle, unselected sample book shows msg_sample_book in place of the author.
                // Any other idle book shows subMessageText only if an earlier active or queued
                // bind pinned its node.
                if (bookInfo.isSample() && !bookInfo.isSelected()) {
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText(R.string.msg_sample_book);
                    subMessageText.setVisibility(View.GONE);
                    authorView.setVisibility(View.GONE);
                } else {
                    if (bookNode.isPinned()) {
                        subMessageText.setVisibility(View.VISIBLE);
                        authorView.setVisibility(View.GONE);
                    } else {
                        subMessageText.setVisibility(View.GONE);
                    }
                    messageText.setVisibility(View.GONE);
                }
            }
        }

        // The listener is rebuilt on every bind, whatever the branch, so a click always acts on
        // the book and node bound last.
        buyLayout.setOnClickListener(new TileActionClickListener(this, bookInfo, bookNode));
    }

    /**
     * The ticket image follows the same two gates as setFreeImage but shows only for a book that
     * is not completed. For such a book it also needs getRating to be one of the four listed
     * values, for example 202. Any other rating, including 0, hides it.
     */
    private void setTicketImage(final BookInfoSource bookInfo) {
        if (isUnavailable(bookInfo)) {
            ticketImage.setVisibility(View.GONE);
            return;
        }

        if (!BuildVariant.isBwBuild()) {
            ticketImage.setVisibility(View.GONE);
            return;
        }

        if (!bookInfo.isCompleted()) {
            int ratingId = bookInfo.getRating();
            switch (ratingId) {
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
        } else {
            ticketImage.setVisibility(View.GONE);
        }
    }

    private void setReadButtonState(BookInfoSource bookInfo, boolean isFinish) {

        // The getFontSize value is read here on a 0 to 100 scale. A value of 0 for a book that is
        // not finished means nothing to report, so the progress text stays hidden and the label
        // appears only if the unread-icon preference is on.
        if (!isFinish && bookInfo.getFontSize() == 0) {
            readInfoText.setVisibility(View.GONE);
            readProgressText.setVisibility(View.GONE);
            if (AppPreferences.isUnReadingIconVisible(context)) {
                readInfoText.setVisibility(View.VISIBLE);
            }
            return;
        }

        // A finished book gets a grey, disabled label, and an unfinished one a green, enabled
        // continue label.
        if (isFinish) {
            readInfoText.setText(R.string.finish_reading_title);
            readInfoText.setTextColor(context.getResources().getColor(R.color.gray_3));
            readInfoText.setEnabled(false);

        } else {
            readInfoText.setText(R.string.continue_reading_title);
            readInfoText.setTextColor(context.getResources().getColor(R.color.green));
            readInfoText.setEnabled(true);
        }

        String progressSuffix = AppStrings.PROGRESS_SUFFIX;

        // Values from 1 to 99 are formatted into the growing-progress string. For example, 45 is
        // inserted into reading_progress_growing and PROGRESS_SUFFIX is appended. The values 0 and
        // 100, and anything outside 1 to 99, get the not-grow string.
        if (bookInfo.getFontSize() > 0 && bookInfo.getFontSize() < 100) {
            String progressText = String.format(context.getString(R.string.reading_progress_growing),
                    bookInfo.getFontSize());
            readProgressText.setText(progressText + progressSuffix);
        } else {
            String progressText = context.getString(R.string.reading_progress_not_grow);
            readProgressText.setText(progressText + progressSuffix);
        }
        // After the text is set, both widgets are hidden and then shown again only where the
        // preferences allow, so the finish label needs both a finished book and its own
        // preference.
        readInfoText.setVisibility(View.GONE);

        boolean isFinishEnable = AppPreferences.isFinishReadingIconVisible(context);

        if (isFinishEnable && isFinish) {
            readInfoText.setVisibility(View.VISIBLE);
        }

        readProgressText.setVisibility(View.GONE);

        boolean isBookProgressEnable = AppPreferences.isReadingProgressIconVisible(context);

        if (isBookProgressEnable) {
            readProgressText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks run in order: an unavailable book hides both views, and an expired book shows a green
     * download prompt. Otherwise the flow splits on whether the book is download-complete or its
     * getFontSize value is 100.
     */
    private void setReadInfo(final BookInfoSource bookInfo) {
        if (isUnavailable(bookInfo)) {
            readInfoText.setVisibility(View.GONE);
            readProgressText.setVisibility(View.GONE);
            return;
        }

        if (bookInfo.isExpired()) {
            readInfoText.setVisibility(View.VISIBLE);
            readInfoText.setText(R.string.download_book);
            readInfoText.setTextColor(context.getResources().getColor(R.color.green));
            readProgressText.setVisibility(View.GONE);
            readInfoText.setEnabled(true);
            return;
        }

        if (bookInfo.isDownloadComplete() || bookInfo.getFontSize() == 100) {

            // This delegation is reached only when the download is complete, a file path is set
            // and the value is strictly between 0 and 100. For example, a value of 45 calls
            // setReadButtonState with isFinish true, and a value of 100 falls through to the plain
            // finish label below.
            if (!EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath())
                    && bookInfo.getFontSize() != 0 && bookInfo.getFontSize() != 100) {
                setReadButtonState(bookInfo, true);
                return;
            }

            readInfoText.setText(R.string.finish_reading_title);
            readInfoText.setTextColor(context.getResources().getColor(R.color.gray_3));
            readInfoText.setEnabled(false);

            boolean isFinishEnable = AppPreferences.isFinishReadingIconVisible(context);

            if (isFinishEnable) {
                readInfoText.setVisibility(View.VISIBLE);
                readProgressText.setVisibility(View.GONE);

            } else {
                readInfoText.setVisibility(View.GONE);
                readProgressText.setVisibility(View.GONE);
            }

        } else {
            // An unfinished book with a file path and a non-zero value gets full progress
            // handling. Without a path, or with a value of 0, it gets only a continue label gated
            // by the unread-icon preference.
            if (!EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath()) && bookInfo.getFontSize() != 0) {
                setReadButtonState(bookInfo, false);
                return;
            }

            readInfoText.setText(R.string.continue_reading_title);
            readInfoText.setEnabled(true);
            readInfoText.setTextColor(context.getResources().getColor(R.color.green));

            boolean isUnReadEnable = AppPreferences.isUnReadingIconVisible(context);

            if (isUnReadEnable) {
                readInfoText.setVisibility(View.VISIBLE);
                readProgressText.setVisibility(View.GONE);
            } else {
                readInfoText.setVisibility(View.GONE);
                readProgressText.setVisibility(View.GONE);
            }
            readInfoText.setEnabled(true);
        }

    }

    private void setDownloadImage(final BookInfoSource bookInfo) {
        // Shelf books hide the icon and skip the background check entirely. A BookRecord with a
        // folder name hides the icon but still runs the check.
        if (bookInfo instanceof ShelfBook) {
            downloadImage.setVisibility(View.GONE);
            return;
        }
        if (bookInfo instanceof BookRecord && ((BookRecord) bookInfo).hasFolderName()) {
            downloadImage.setVisibility(View.GONE);
        } else {
            downloadImage.setVisibility(View.VISIBLE);
        }
        // BookCheckTask runs on a thread pool with an empty argument array, and its result reaches
        // this tile through the BookSelectionAdapter built with this view and the current book.
        BookCheckTask task = new BookCheckTask(context, bookInfo, new BookSelectionAdapter(this, bookInfo));
        task.executeOnThreadPool(new Void[]{});
    }

    private void setExpiredText(final BookInfoSource bookInfo) {
        // The tag is hidden first, so each early return leaves it hidden; a tag appears only for
        // an available book whose isRead is true.
        expiredLayout.setVisibility(View.GONE);
        if (isUnavailable(bookInfo)) {
            return;
        }
        if (!bookInfo.isRead()) {
            return;
        }
        expiredLayout.setVisibility(View.VISIBLE);

        // Old tags are removed before inflating a new one, so a rebound tile holds exactly one.
        // Inflating with a null root means the tag gets the default layout params that addView
        // supplies.
        expiredLayout.removeAllViews();
        View display = LayoutInflater.from(context).inflate(R.layout.item_tag_icon_available, null);
        expiredLayout.addView(display);

        RelativeLayout tagLayout = (RelativeLayout) display.findViewById(R.id.tag_shape_back_image);
        LinearLayout shapeLayout = (LinearLayout) display.findViewById(R.id.tag_shape_back_linear_layout);
        ImageView shapeImage = (ImageView) display.findViewById(R.id.tag_shape_front_image);
        TextView expiredText = (TextView) display.findViewById(R.id.tag_icon_text_view);

        expiredText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.item_remain_text_size));

        // diff is the time left until expiry, in milliseconds.
        long diff = bookInfo.getExpireDate().getTime() - System.currentTimeMillis();
        if (diff <= 0L) {
            // A negative diff, or a diff of exactly zero for a selected book, marks the book
            // hidden and shows the expired tag. A diff of exactly zero for an unselected book
            // returns with the inflated tag left in its default look.
            if (diff >= 0L) {
                if (!bookInfo.isSelected()) {
                    return;
                }
            }
            bookInfo.setHidden(true);
            tagLayout.setBackground(null);
            tagLayout.setBackground(context.getResources().getDrawable(R.drawable.tag_time_out_back));
            shapeLayout.setBackground(null);
            shapeImage.setBackground(context.getResources().getDrawable(R.drawable.tag_time_out_front));
            expiredText.setText(R.string.book_expired_title);
            return;
        }

        // Integer division by 86,400,000 ms per day truncates. For example, 36 hours left gives 1
        // day and the one-day string, and 10 hours gives 0 days, formatted with book_remain_title.
        int days = (int) (diff / 86400000L);

        // Counts from 2 to 98 are formatted into book_remain_title, and 99 or more switch to the
        // fixed book_remain_in_99_days text with no number.
        if (days < 99) {
            if (days <= 1) {
                if (days == 1) {
                    shapeLayout.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_back));
                    shapeImage.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_front));
                    expiredText.setText(String.format(context.getString(R.string.book_remain_1_day_title), days));
                } else if (days == 0) {
                    shapeLayout.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_back));
                    shapeImage.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_front));
                    expiredText.setText(String.format(context.getString(R.string.book_remain_title), days));
                }
            } else {
                shapeLayout.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_back));
                shapeImage.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_front));
                expiredText.setText(String.format(context.getString(R.string.book_remain_title), days));
            }

        } else {
            shapeLayout.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_back));
            shapeImage.setBackground(context.getResources().getDrawable(R.drawable.tag_remain_front));
            expiredText.setText(context.getResources().getString(R.string.book_remain_in_99_days));
        }
    }

    private void updateActionButton(final BookInfoSource bookInfo, int depth) {

        // The click listener is attached whether or not the action area ends up visible.
        actionLayout.setOnClickListener(new BookClickListener(this, bookInfo));

        // The action area shows only in NORMAL mode for an available book. When it is hidden, the
        // button container gets right padding instead: 16 dp at depth 2 and 12 dp at other depths.
        if (ListMode.NORMAL == mode) {
            if (isUnavailable(bookInfo)) {
                actionLayout.setVisibility(View.GONE);
                if (depth == 2) {
                    buttonContainer.setPadding(0, 0, LayoutUtils.dpToPx(context, 16f), 0);
                } else {
                    buttonContainer.setPadding(0, 0, LayoutUtils.dpToPx(context, 12f), 0);
                }
            } else {
                actionLayout.setVisibility(View.VISIBLE);
                buttonContainer.setPadding(0, 0, 0, 0);
            }
        } else {
            actionLayout.setVisibility(View.GONE);
            if (depth == 2) {
                buttonContainer.setPadding(0, 0, LayoutUtils.dpToPx(context, 16f), 0);
            } else {
                buttonContainer.setPadding(0, 0, LayoutUtils.dpToPx(context, 12f), 0);
            }
        }
    }

    private void updateStatusText(final BookInfoSource bookInfo, int depth) {
        // For an unavailable book, infoText names its external source instead of a genre. An
        // expired one hides it, and the ShelfBook cast requires every other unavailable book to be
        // a ShelfBook with a non-null source code.
        if (isUnavailable(bookInfo)) {
            infoText.setVisibility(View.VISIBLE);
            if (bookInfo.isExpired()) {
                infoText.setVisibility(View.GONE);
                return;
            }
            ShelfBook shelfBook = (ShelfBook) bookInfo;
            // When the source code matches one of two ExternalSource constants, the label shows
            // the title string paired with it in the lines below. Any other source hides the
            // label.
            boolean isTWBook = shelfBook.getSourceCode().equals(ShelfBook.ExternalSource.TWITTER.getCode());
            if (isTWBook) {
                infoText.setText(R.string.comment_list_title);
            } else {
                boolean isKindleBook = shelfBook.getSourceCode().equals(ShelfBook.ExternalSource.KINDLE.getCode());
                if (isKindleBook) {
                    infoText.setText(R.string.kindle_book_title);
                } else {
                    infoText.setVisibility(View.GONE);
                }
            }
            return;
        }

        // For an available book the genre line is visible only at depth 2. An empty genre name
        // hides it at any depth, and otherwise the text is set even where the view stays hidden.
        if (depth == 2) {
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
        String fText = getGenreName(bookInfo);
        if (TextUtils.isEmpty(fText)) {
            infoText.setVisibility(View.GONE);
        } else {
            infoText.setText(fText);
        }
    }
}
