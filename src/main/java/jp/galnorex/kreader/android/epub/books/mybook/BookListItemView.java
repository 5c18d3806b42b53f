/*
 * Binds one book entry, taken from a tree node, into a list row showing the cover, title, author,
 * expiry banner, label, icons, reading state, action menu and download progress. initView inflates
 * the row layout once and caches its child views. setValue runs on each bind: it sets row width,
 * indent and padding from the node depth, the list mode and the host's wide-layout flag, then
 * calls a fixed series of binders. Most binders set visibility explicitly on every path, so a
 * reused row does not keep the previous book's state. The host context must be a BookListBase, and
 * a MyBookListActivity when the book menu is opened.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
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

public class BookListItemView extends BaseBookView {

    /**
     * Child view references found once in initView and reused on every later setValue call.
     */
    private CustomAuthorTextView userName;
    private CustomBookTitleTextView bookTitle;
    private LinearLayout actionMenuLayout;
    private ImageView badgeImage;
    private ImageView bookCover;
    private RelativeLayout bookLayout;
    private TextView buttonText;
    private TextView buttonText2;
    private ImageView checkImage;
    private LinearLayout contentLayout;
    private RelativeLayout contentLayoutSub;
    private ImageView downloadImage;
    private LinearLayout downloadLayout;
    private ImageView freeIcon;
    private TextView menuText;
    private TextView menuText2;
    private TextView noteText;
    private RelativeLayout nowPrintingLayout;
    private TextView pinnedText;
    private ImageView progressIconImage;
    private LinearLayout progressLayout;
    private TextView readUnpublishedDuration;
    private TextView statusText;
    private ImageView ticketIcon;
    private TextView ticketText;

    public BookListItemView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Rows span the parent's width and wrap their content height.
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below resolve against this row.
        LayoutInflater.from(this.context).inflate(2131492929, this);
        this.bookLayout = (RelativeLayout) findViewById(2131297747);
        this.bookLayout.setOnClickListener(new AdapterClickListener(this));
        this.bookCover = (ImageView) findViewById(2131297379);
        this.bookTitle = (CustomBookTitleTextView) findViewById(2131298053);
        this.userName = (CustomAuthorTextView) findViewById(2131298011);
        this.checkImage = (ImageView) findViewById(2131297385);
        this.nowPrintingLayout = (RelativeLayout) findViewById(2131297741);
        this.ticketText = (TextView) findViewById(2131297401);
        this.ticketIcon = (ImageView) findViewById(2131297417);
        this.freeIcon = (ImageView) findViewById(2131297398);
        this.badgeImage = (ImageView) findViewById(2131297404);
        this.downloadImage = (ImageView) findViewById(2131297397);
        this.progressIconImage = (ImageView) findViewById(2131297382);
        this.readUnpublishedDuration = (TextView) findViewById(2131298028);
        this.buttonText = (TextView) findViewById(2131298064);
        this.buttonText2 = (TextView) findViewById(2131298063);
        this.actionMenuLayout = (LinearLayout) findViewById(2131297446);
        this.downloadLayout = (LinearLayout) findViewById(2131297739);
        this.progressLayout = (LinearLayout) findViewById(2131297738);
        this.menuText = (TextView) findViewById(2131297736);
        // Menu text is half transparent by default and fully opaque in dark mode.
        this.menuText.setAlpha(0.5f);
        if (ThemeUtils.isDarkMode(this.context)) {
            this.menuText.setAlpha(1.0f);
        }
        this.menuText2 = (TextView) findViewById(2131297737);
        this.contentLayout = (LinearLayout) findViewById(2131297344);
        this.contentLayoutSub = (RelativeLayout) findViewById(2131297726);
        this.statusText = (TextView) findViewById(2131298047);
        this.pinnedText = (TextView) findViewById(2131298078);
        this.noteText = (TextView) findViewById(2131298010);
    }

    @Override
    protected void setValue(BookTreeNode bookTreeNode) {
        super.setValue(bookTreeNode);
        // The node's data must be a BookInfoSource, or this cast fails before anything is bound.
        BookInfoSource bookInfoSource = (BookInfoSource) bookTreeNode.getData();
        // The thumbnail is requested at 48 x 68 dp, converted to pixels for the current density.
        Rect rect = new Rect(0, 0, LayoutUtils.dpToPx(this.context, 48.0f), LayoutUtils.dpToPx(this.context, 68.0f));
        BookImageCache.loadPermanentScaled(bookInfoSource.getVersion(), bookInfoSource.getThumbnailUrl(), this.bookCover, this.context, null, rect, true);
        this.bookTitle.setText(bookInfoSource.getTitle());
        this.bookTitle.setTextColor(this.context.getResources().getColor(2131099954));
        this.userName.setText(buildAuthorText(bookInfoSource));
        this.userName.setVisibility(View.VISIBLE);
        this.userName.setTextColor(this.context.getResources().getColor(2131099980));
        // The row width is element 1 of the host's dimension array, so every row in the list gets
        // the same width.
        this.bookLayout.getLayoutParams().width = ((BookListBase) this.context).getDimensions()[1];
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.contentLayoutSub.getLayoutParams();
        // Wide layouts use 24 dp right padding on the title, author and action menu; other layouts
        // use 16 dp.
        if (((BookListBase) this.context).isWideLayout()) {
            this.bookTitle.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 24.0f), 0);
            this.userName.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 24.0f), 0);
            this.actionMenuLayout.setPadding(LayoutUtils.dpToPx(this.context, 4.0f), LayoutUtils.dpToPx(this.context, 3.0f), LayoutUtils.dpToPx(this.context, 24.0f), LayoutUtils.dpToPx(this.context, 8.0f));
            // Nodes at depth 2 get their own background and a smaller indent than other depths. In
            // NORMAL mode the indent is the content's left margin. In other modes the margin is
            // zero and the indent moves into the check image's left padding, for example 40 dp
            // (wide) or 24 dp (narrow) for depths other than 2.
            if (bookTreeNode.getDepth() != 2) {
                setBackgroundColor(this.context.getResources().getColor(2131099676));
                if (BaseBookView.ListMode.NORMAL == this.mode) {
                    layoutParams.leftMargin = LayoutUtils.dpToPx(this.context, 40.0f);
                } else {
                    layoutParams.leftMargin = 0;
                    this.checkImage.setPadding(LayoutUtils.dpToPx(this.context, 40.0f), 0, LayoutUtils.dpToPx(this.context, 24.0f), 0);
                }
            } else {
                setBackgroundColor(this.context.getResources().getColor(2131099936));
                if (BaseBookView.ListMode.NORMAL == this.mode) {
                    layoutParams.leftMargin = LayoutUtils.dpToPx(this.context, 24.0f);
                } else {
                    layoutParams.leftMargin = 0;
                    this.checkImage.setPadding(LayoutUtils.dpToPx(this.context, 24.0f), 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
                }
            }
        } else {
            this.bookTitle.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
            this.userName.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
            this.actionMenuLayout.setPadding(LayoutUtils.dpToPx(this.context, 4.0f), LayoutUtils.dpToPx(this.context, 3.0f), LayoutUtils.dpToPx(this.context, 16.0f), LayoutUtils.dpToPx(this.context, 8.0f));
            if (bookTreeNode.getDepth() != 2) {
                setBackgroundColor(this.context.getResources().getColor(2131099676));
                if (BaseBookView.ListMode.NORMAL == this.mode) {
                    // Narrow layout indent: twice the dimension resource for depths other than 2,
                    // and once that resource at depth 2.
                    layoutParams.leftMargin = getResources().getDimensionPixelSize(2131165756) * 2;
                } else {
                    layoutParams.leftMargin = 0;
                    this.checkImage.setPadding(LayoutUtils.dpToPx(this.context, 24.0f), 0, LayoutUtils.dpToPx(this.context, 24.0f), 0);
                }
            } else {
                setBackgroundColor(this.context.getResources().getColor(2131099936));
                if (BaseBookView.ListMode.NORMAL == this.mode) {
                    layoutParams.leftMargin = getResources().getDimensionPixelSize(2131165756);
                } else {
                    layoutParams.leftMargin = 0;
                    this.checkImage.setPadding(LayoutUtils.dpToPx(this.context, 16.0f), 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
                }
            }
        }
        // The binders run in this order. bindLoginState receives the two read-state text views
        // only after setReadInfo has configured them.
        bindBackgroundColor(this.bookLayout, this.checkImage, this.noteText, bookInfoSource, bookTreeNode.getDepth());
        setExpiredText(bookInfoSource);
        setTicketText(bookInfoSource, bookTreeNode.getDepth());
        setTicketImage(bookInfoSource);
        setFreeImage(bookInfoSource);
        bindDownloadIcon(bookInfoSource, this.badgeImage);
        setDownloadImage(bookInfoSource);
        setReadInfo(bookInfoSource);
        setActionState(bookInfoSource, bookTreeNode.getDepth());
        setButtons(bookInfoSource, bookTreeNode);
        bindLoginState(bookInfoSource, this.buttonText, this.buttonText2);
        bindBookCount(bookInfoSource, this.progressIconImage, this.readUnpublishedDuration);
    }

    /**
     * The second argument is the node depth. Unavailable books show a source label: one string for
     * the TWITTER source code, another for KINDLE. Any other source, and any expired book, hides
     * the label. The cast assumes an unavailable, non-expired book is a ShelfBook.
     */
    private void setTicketText(BookInfoSource bookInfoSource, int i) {
        if (isUnavailable(bookInfoSource)) {
            this.ticketText.setVisibility(View.VISIBLE);
            if (!bookInfoSource.isExpired()) {
                ShelfBook shelfBook = (ShelfBook) bookInfoSource;
                if (shelfBook.getSourceType().equals(ShelfBook.ExternalSource.TWITTER.getCode())) {
                    this.ticketText.setText(2131756471);
                    return;
                } else if (shelfBook.getSourceType().equals(ShelfBook.ExternalSource.KINDLE.getCode())) {
                    this.ticketText.setText(2131755997);
                    return;
                } else {
                    this.ticketText.setVisibility(View.GONE);
                    return;
                }
            }
            this.ticketText.setVisibility(View.GONE);
            return;
        } else if (i != 2) {
            this.ticketText.setVisibility(View.GONE);
        } else {
            this.ticketText.setVisibility(View.VISIBLE);
        }
        String genreName = getGenreName(bookInfoSource);
        // An empty or missing genre hides the label even at depth 2.
        if (TextUtils.isEmpty(genreName)) {
            this.ticketText.setVisibility(View.GONE);
        } else {
            this.ticketText.setText(genreName);
        }
    }

    /**
     * The icon appears only for an available, not completed book in the Bw build variant whose
     * rating is one of the four listed codes.
     */
    private void setTicketImage(BookInfoSource bookInfoSource) {
        if (isUnavailable(bookInfoSource)) {
            this.ticketIcon.setVisibility(View.GONE);
        } else if (!BuildVariant.isBwBuild()) {
            this.ticketIcon.setVisibility(View.GONE);
        } else if (bookInfoSource.isCompleted()) {
            this.ticketIcon.setVisibility(View.GONE);
        } else {
            int rating = bookInfoSource.getRating();
            if (rating == 201 || rating == 202 || rating == 203 || rating == 209) {
                this.ticketIcon.setVisibility(View.VISIBLE);
            } else {
                this.ticketIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The banner starts hidden, so books without an expiration, and unavailable ones, never show a
     * previous row's banner.
     */
    private void setExpiredText(BookInfoSource bookInfoSource) {
        this.nowPrintingLayout.setVisibility(View.GONE);
        if (isUnavailable(bookInfoSource)) {
            return;
        }
        if (bookInfoSource.hasExpiration()) {
            this.nowPrintingLayout.setVisibility(View.VISIBLE);
            // Clearing old children before inflating the banner template keeps repeated binds from
            // stacking copies in the layout.
            this.nowPrintingLayout.removeAllViews();
            View inflate = LayoutInflater.from(this.context).inflate(2131492976, (ViewGroup) null);
            this.nowPrintingLayout.addView(inflate);
            RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(2131296895);
            LinearLayout linearLayout = (LinearLayout) inflate.findViewById(2131297878);
            ImageView imageView = (ImageView) inflate.findViewById(2131297877);
            TextView textView = (TextView) inflate.findViewById(2131296896);
            // Milliseconds from now until the deletion date; zero or negative means the date has
            // been reached.
            long time = bookInfoSource.getDeletedDate().getTime() - System.currentTimeMillis();
            if (time <= 0L) {
                // Exactly zero with the book not selected returns with the banner visible but
                // unstyled. Any other non-positive case marks the book hidden and switches to the
                // expired style and text.
                if (time == 0L && !bookInfoSource.isSelected()) {
                    return;
                }
                bookInfoSource.setHidden(true);
                relativeLayout.setBackground(null);
                relativeLayout.setBackground(this.context.getResources().getDrawable(2131231481));
                linearLayout.setBackground(null);
                imageView.setBackground(this.context.getResources().getDrawable(2131231476));
                textView.setText(2131755238);
                return;
            }
            // Whole days left until the deletion date
            int i = (int) (time / 86400000L);
            linearLayout.setBackground(this.context.getResources().getDrawable(2131231472));
            imageView.setBackground(this.context.getResources().getDrawable(2131231469));
            // 99 days or more shows a fixed capped string; exactly 1 day uses the singular format;
            // any other count, including 0, uses the general format.
            if (i >= 99) {
                textView.setText(this.context.getResources().getString(2131755239));
            } else if (i == 1) {
                textView.setText(String.format(this.context.getString(2131755240), Integer.valueOf(i)));
            } else {
                textView.setText(String.format(this.context.getString(2131755241), Integer.valueOf(i)));
            }
        }
    }

    /**
     * The free icon appears only for an available, completed book in the Bw build variant. That is
     * the case setTicketImage excludes, so the two icons are never both visible.
     */
    private void setFreeImage(BookInfoSource bookInfoSource) {
        if (isUnavailable(bookInfoSource)) {
            this.freeIcon.setVisibility(View.GONE);
        } else if (!BuildVariant.isBwBuild()) {
            this.freeIcon.setVisibility(View.GONE);
        } else if (bookInfoSource.isCompleted()) {
            this.freeIcon.setVisibility(View.VISIBLE);
        } else {
            this.freeIcon.setVisibility(View.GONE);
        }
    }

    private void setDownloadImage(BookInfoSource bookInfoSource) {
        // Shelf books never show the download icon and skip the background check entirely.
        if (bookInfoSource instanceof ShelfBook) {
            this.downloadImage.setVisibility(View.GONE);
            return;
        }
        // A downloaded BookRecord hides the icon; every other source shows it until the check
        // below reports back.
        if ((bookInfoSource instanceof BookRecord) && ((BookRecord) bookInfoSource).isDownloaded()) {
            this.downloadImage.setVisibility(View.GONE);
        } else {
            this.downloadImage.setVisibility(View.VISIBLE);
        }
        // The check runs on a thread pool. Its listener receives the result after this method
        // returns, so the visibility set above is only the initial state.
        new BookCheckTask(this.context, bookInfoSource, new ToggleListener(this, bookInfoSource)).executeOnThreadPool(new Void[0]);
    }

    private void setReadInfo(BookInfoSource bookInfoSource) {
        // Unavailable books show neither read-state text.
        if (isUnavailable(bookInfoSource)) {
            this.buttonText.setVisibility(View.GONE);
            this.buttonText2.setVisibility(View.GONE);
            return;
        }
        // Expired books show one enabled label in place of progress.
        if (bookInfoSource.isExpired()) {
            this.buttonText.setVisibility(View.VISIBLE);
            this.buttonText.setText(2131755242);
            this.buttonText.setTextColor(this.context.getResources().getColor(2131099878));
            this.buttonText2.setVisibility(View.GONE);
            this.buttonText.setEnabled(true);
            return;
        }
        // Not fully downloaded and the progress value is not 100. With a file path and a non-zero
        // value, the in-progress state is shown. Otherwise the unread label is shown, depending on
        // the user preference.
        if (!bookInfoSource.isDownloadComplete() && bookInfoSource.getFontSize() != 100) {
            if (!EpubTextUtils.isNullOrEmpty(bookInfoSource.getFilePath()) && bookInfoSource.getFontSize() != 0) {
                setReadButtonState(bookInfoSource, false);
                return;
            }
            this.buttonText.setText(2131755245);
            this.buttonText.setEnabled(true);
            this.buttonText.setTextColor(this.context.getResources().getColor(2131099878));
            if (AppPreferences.isUnReadingIconVisible(this.context)) {
                this.buttonText.setVisibility(View.VISIBLE);
            } else {
                this.buttonText.setVisibility(View.GONE);
            }
            this.buttonText2.setVisibility(View.GONE);
            this.buttonText.setEnabled(true);
            return;
        }
        // Reached when the download is complete or the value is 100. A file path with a value
        // strictly between the two ends (for example 40) counts as finished-with-progress.
        // Anything else shows the disabled finished label.
        if (!EpubTextUtils.isNullOrEmpty(bookInfoSource.getFilePath()) && bookInfoSource.getFontSize() != 0 && bookInfoSource.getFontSize() != 100) {
            setReadButtonState(bookInfoSource, true);
            return;
        }
        this.buttonText.setText(2131755244);
        this.buttonText.setTextColor(this.context.getResources().getColor(2131099959));
        this.buttonText.setEnabled(false);
        if (AppPreferences.isFinishReadingIconVisible(this.context)) {
            this.buttonText.setVisibility(View.VISIBLE);
        } else {
            this.buttonText.setVisibility(View.GONE);
        }
        this.buttonText2.setVisibility(View.GONE);
    }

    private void setActionState(BookInfoSource bookInfoSource, int i) {
        // The menu listener is attached even when the menu is hidden below.
        this.actionMenuLayout.setOnClickListener(new ItemClickListener(this, bookInfoSource));
        // Outside NORMAL mode, or for unavailable books, the menu is hidden. The content then
        // takes right padding itself: 16 dp at depth 2 and 12 dp elsewhere. When the menu is
        // shown, it supplies that spacing and the content padding is zero.
        if (BaseBookView.ListMode.NORMAL != this.mode) {
            this.actionMenuLayout.setVisibility(View.GONE);
            if (i == 2) {
                this.contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
            } else {
                this.contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 12.0f), 0);
            }
        } else if (isUnavailable(bookInfoSource)) {
            this.actionMenuLayout.setVisibility(View.GONE);
            if (i == 2) {
                this.contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 16.0f), 0);
            } else {
                this.contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(this.context, 12.0f), 0);
            }
        } else {
            this.actionMenuLayout.setVisibility(View.VISIBLE);
            this.contentLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The second argument selects the finished label (disabled) over the unread label (enabled).
     * With it false and a value of 0, only the unread label can appear, and only if the preference
     * allows it.
     */
    private void setReadButtonState(BookInfoSource bookInfoSource, boolean finished) {
        if (!finished && bookInfoSource.getFontSize() == 0) {
            this.buttonText.setVisibility(View.GONE);
            this.buttonText2.setVisibility(View.GONE);
            if (AppPreferences.isUnReadingIconVisible(this.context)) {
                this.buttonText.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (finished) {
            this.buttonText.setText(2131755244);
            this.buttonText.setTextColor(this.context.getResources().getColor(2131099959));
            this.buttonText.setEnabled(false);
        } else {
            this.buttonText.setText(2131755245);
            this.buttonText.setEnabled(true);
            this.buttonText.setTextColor(this.context.getResources().getColor(2131099878));
        }
        String suffix = AppStrings.TEXT_SUFFIX;
        // Values 1 to 99 are formatted into the progress string, for example 40 gives that
        // template with 40. Other values use a fixed string. Both get AppStrings.TEXT_SUFFIX
        // appended.
        if (bookInfoSource.getFontSize() > 0 && bookInfoSource.getFontSize() < 100) {
            this.buttonText2.setText(String.format(this.context.getString(2131755243), Integer.valueOf(bookInfoSource.getFontSize())) + suffix);
        } else {
            this.buttonText2.setText(this.context.getString(2131755176) + suffix);
        }
        // The primary label appears only in the finished case with its preference on. The progress
        // text follows its own preference.
        this.buttonText.setVisibility(View.GONE);
        if (AppPreferences.isFinishReadingIconVisible(this.context) && finished) {
            this.buttonText.setVisibility(View.VISIBLE);
        }
        this.buttonText2.setVisibility(View.GONE);
        if (AppPreferences.isReadingProgressIconVisible(this.context)) {
            this.buttonText2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three exclusive states: an active download shows a live progress bar, a queued download
     * shows the menu texts without a bar, and otherwise the download area is hidden. In the first
     * two states, the second menu text is hidden in EDIT mode.
     */
    private void setButtons(BookInfoSource bookInfoSource, BookTreeNode bookTreeNode) {
        if (BookDownloadManager.isActive(bookInfoSource.getVersion())) {
            this.downloadLayout.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.VISIBLE);
            this.menuText2.setVisibility(View.VISIBLE);
            if (BaseBookView.ListMode.EDIT == this.mode) {
                this.menuText2.setVisibility(View.GONE);
            }
            this.menuText.setVisibility(View.GONE);
            // The first child's parent is progressLayout itself, so this clears any bar added by
            // an earlier bind before the current one is added.
            if (this.progressLayout.getChildCount() > 0) {
                ((ViewGroup) this.progressLayout.getChildAt(0).getParent()).removeAllViews();
            }
            View progressBar = BookDownloadManager.getProgressBar(this.context, bookInfoSource.getVersion());
            progressBar.setScaleY(1.0f);
            progressBar.setAlpha(0.5f);
            // The progress bar fills the layout.
            this.progressLayout.addView(progressBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.pinnedText.setVisibility(View.GONE);
            // An unselected sample in an active or queued download shows a status text in place of
            // the author and pins the node; onEditItemClick unpins it when the book is opened.
            if (bookInfoSource.isSample() && !bookInfoSource.isSelected()) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(2131756091);
                bookTreeNode.setPinned(true);
                this.userName.setVisibility(View.GONE);
            } else {
                this.statusText.setVisibility(View.GONE);
            }
        } else if (BookDownloadManager.isQueued(bookInfoSource.getVersion(), bookInfoSource.isLocked() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
            this.downloadLayout.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.GONE);
            this.menuText.setVisibility(View.VISIBLE);
            this.menuText2.setVisibility(View.VISIBLE);
            this.pinnedText.setVisibility(View.GONE);
            if (BaseBookView.ListMode.EDIT == this.mode) {
                this.menuText2.setVisibility(View.GONE);
            }
            if (bookInfoSource.isSample() && !bookInfoSource.isSelected()) {
                bookTreeNode.setPinned(true);
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(2131756091);
                this.userName.setVisibility(View.GONE);
            } else {
                this.statusText.setVisibility(View.GONE);
            }
        } else {
            this.downloadLayout.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.GONE);
            this.menuText.setVisibility(View.GONE);
            this.menuText2.setVisibility(View.GONE);
            // When idle, an unselected sample shows a different status text; otherwise a pinned
            // node shows the pinned label in place of the author.
            if (bookInfoSource.isSample() && !bookInfoSource.isSelected()) {
                this.statusText.setVisibility(View.VISIBLE);
                this.statusText.setText(2131756088);
                this.pinnedText.setVisibility(View.GONE);
                this.userName.setVisibility(View.GONE);
            } else {
                if (bookTreeNode.isPinned()) {
                    this.pinnedText.setVisibility(View.VISIBLE);
                    this.userName.setVisibility(View.GONE);
                } else {
                    this.pinnedText.setVisibility(View.GONE);
                }
                this.statusText.setVisibility(View.GONE);
            }
        }
        // The listener is attached after every branch, so the download area is clickable even when
        // it is hidden.
        this.downloadLayout.setOnClickListener(new RowClickListener(this, bookInfoSource, bookTreeNode));
    }

    /**
     * Outside EDIT mode the node is unpinned and the book opened. In EDIT mode the book's
     * selection is toggled by whether the host already contains its version, then the host reloads
     * content and refreshes the adapter in that order.
     */
    private void onEditItemClick(BookInfoSource bookInfoSource, BookTreeNode bookTreeNode, View view) {
        if (BaseBookView.ListMode.EDIT != this.mode) {
            bookTreeNode.setPinned(false);
            ((BookListBase) this.context).openBook(bookInfoSource);
            return;
        }
        boolean containsItem = ((BookListBase) this.context).containsItem(bookInfoSource.getVersion());
        ((BookListBase) this.context).updateBookSelection(bookInfoSource, !containsItem);
        ((BookListBase) this.context).loadContent();
        ((BookListBase) this.context).refreshAdapter();
    }

    private void setDownloadVisible(boolean visible) {
        if (visible) {
            this.downloadImage.setVisibility(View.VISIBLE);
        } else if (!visible) {
            this.downloadImage.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the host context to be a MyBookListActivity; the clicked view is not used.
     */
    private void openBookDetail(BookInfoSource bookInfoSource, View view) {
        ((MyBookListActivity) this.context).showBookMenu(bookInfoSource);
    }

    /**
     * Static forwarders that let code outside this class call the private handlers on a given row.
     */
    public static void onEditClick(BookListItemView view, BookInfoSource book, BookTreeNode node, View clicked) {
        view.onEditItemClick(book, node, clicked);
    }

    public static void onOpenClick(BookListItemView view, BookInfoSource book, View clicked) {
        view.openBookDetail(book, clicked);
    }

    public static void onRefreshClick(BookListItemView view, View clicked) {
        view.refreshBookList(clicked);
    }

    public static void onDownloadVisibleChanged(BookListItemView view, boolean visible) {
        view.setDownloadVisible(visible);
    }

    /**
     * Reads the data of the list tree returned by getBookListTree, which must be a BookInfoSource,
     * and passes it to onItemSelected.
     */
    private void refreshBookList(View view) {
        Object data = getBookListTree().getData();
        onItemSelected((BookInfoSource) data);
    }
}
