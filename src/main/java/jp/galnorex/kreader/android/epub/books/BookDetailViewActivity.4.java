package jp.galnorex.kreader.android.epub.books;

import android.database.sqlite.SQLiteDatabase;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.db.BookDatabase;
import model.BookEntry;
import store.item.StoreProduct;
import app.sync.ProductInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

// 書籍の詳細を表示するActivity
public class BookDetailViewActivity extends KreaderBaseActivity implements
        BookInfoUpdateTask.UpdateCallback {

    private static final int ID_LIST_VIEW = R.id.book_detail_list_layout;
    private static final int ID_BUTTON_DOWNLOAD_CANCEL = R.id.book_detail_button_download_cancel;

    private SQLiteDatabase db;
    private BookDatabase bookDatabase;
    private BookEntry book;
    private String bookId;

    private void updateBannerVisibility() {
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.book_detail_layout_banner);
        boolean valid = isBannerStatus(book.getRating());
        // The banner needs both a matching status and a BW build.
        if (valid && BuildVariant.isBwBuild()) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        String subtitle = book.getSubtitle();
        // Only null hides the panel; an empty subtitle still shows it.
        if (subtitle == null) {
            findViewById(R.id.book_detail_subtitle_panel).setVisibility(View.GONE);
        } else {
            showSubtitlePanel();
            findViewById(R.id.book_detail_subtitle_panel).setVisibility(View.VISIBLE);
        }
    }

    private void setProgressVisibility(ViewGroup listView, String bookId, int visibility) {
        ProgressBar progressBar = (ProgressBar) findChildByTitle(listView, bookId, R.id.book_progress);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(visibility);
    }

    private void showTitle() {
        String title = book.getSortKey();
        // A null sort key leaves the title text unchanged.
        if (title == null) {
            return;
        }
        TextView bookTitleText = (TextView) findViewById(R.id.book_detail_book_title);
        bookTitleText.setText(book.getSortKey());
    }

    private void updateSectionView(ViewGroup listView, String bookId, int visibility) {
        LinearLayout progressLayout = (LinearLayout) findChildByTitle(listView, bookId, R.id.progress_layout);
        LinearLayout progressFrame = (LinearLayout) findChildByTitle(listView, bookId, R.id.progress_frame);
        LinearLayout newLayout = (LinearLayout) findChildByTitle(listView, bookId, R.id.list_frame);
        if (progressFrame == null) {
            return;
        }
        // A row with no progress frame is skipped. If the frame is present, the progress layout
        // and list frame are expected to be present too.
        if (visibility != View.GONE) {
            // The row for the book shown on this screen never gets an inline progress bar.
            if (bookId.equals(this.bookId)) {
                return;
            }
            // Clears the layout before adding, so the row holds only one progress bar.
            progressLayout.removeAllViews();
            progressLayout.addView(BookDownloadManager.getProgressBar(this, bookId), new LinearLayout.LayoutParams(-1, -1));
            progressFrame.setVisibility(View.VISIBLE);
            newLayout.setVisibility(View.GONE);
            return;
        }
        progressFrame.setVisibility(View.GONE);
        newLayout.setVisibility(View.VISIBLE);
    }

    private void showResultList() {
        boolean isEmpty;
        int localCount;
        // The indicator is hidden here only when there is nothing to list.
        List<BookEntry> list = this.bookDatabase.getSeriesBooks(this.bookId);
        HashMap<String, Object> params = new HashMap<>();
        if (list == null) {
            hideProgress();
            return;
        }
        isEmpty = list.isEmpty();
        if (isEmpty || list.size() <= 0) {
            hideProgress();
            return;
        }
        params.put("result", list);
        isEmpty = params.isEmpty();
        if (isEmpty || !params.containsKey("result")) {
            hideProgress();
            return;
        }
        Object localResult = params.get("result");
        if (localResult == null) {
            hideProgress();
            return;
        }
        List localBooks = (List) params.get("result");
        localCount = localBooks.size();
        if (localCount <= 0) {
            hideProgress();
            return;
        }
        showBookList(localBooks, ID_LIST_VIEW);
    }

    private void showBookDetails() {
        // Everything is hidden first, then exactly one of the cancel button or the tool bar is
        // shown again.
        updateStorageButtons(0);
        findViewById(R.id.book_detail_sample_reading_book_btn).setVisibility(View.GONE);
        findViewById(R.id.book_detail_purchase_panel).setVisibility(View.GONE);
        findViewById(R.id.book_detail_error_text).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.GONE);
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.book_detail_progress);
        LinearLayout progressFrame = (LinearLayout) progressLayout.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.VISIBLE);
        // Clears old views so repeated calls do not stack progress bars.
        progressFrame.removeAllViews();
        progressFrame.addView(BookDownloadManager.getProgressBar(this, bookId), new LinearLayout.LayoutParams(-1, -1));
        View btnDownloadCancel = findViewById(ID_BUTTON_DOWNLOAD_CANCEL);
        boolean locked = this.book.isLocked();
        if (locked) {
            btnDownloadCancel.setVisibility(View.VISIBLE);
            return;
        }
        boolean hidden = this.book.isHidden();
        if (!hidden) {
            btnDownloadCancel.setVisibility(View.VISIBLE);
            return;
        }
        // The cancel button is hidden only when the book is unlocked, hidden and the progressive
        // start state is on. Every other combination shows it.
        boolean startState = AppPreferences.isProgressiveStartState(this);
        if (startState) {
            btnDownloadCancel.setVisibility(View.GONE);
            findViewById(R.id.book_detail_button_layout).findViewById(R.id.book_detail_tool_bar).setVisibility(View.VISIBLE);
            return;
        }
        btnDownloadCancel.setVisibility(View.VISIBLE);
    }

    private void showSubtitle() {
        TextView subtitleView = (TextView) findViewById(R.id.book_detail_subtitle);
        StringBuilder builder = new StringBuilder();
        String extension = this.book.getExtension();
        // A null extension gives an empty subtitle.
        subtitleView.setText(builder.append(extension != null ? book.getExtension() : "").toString());
    }

    private void showErrorState() {
        updateStorageButtons(0);
        findViewById(R.id.book_detail_sample_reading_book_btn).setVisibility(View.GONE);
        findViewById(R.id.book_detail_purchase_panel).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        // The progress container stays visible because it holds the centered error text and the
        // cancel button.
        findViewById(R.id.book_detail_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.book_detail_button_layout).findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.VISIBLE);
        TextView errorText = (TextView) findViewById(R.id.book_detail_error_text);
        errorText.setVisibility(View.VISIBLE);
        errorText.setGravity(Gravity.CENTER);
    }

    private void showDate() {
        Date date = this.book.getDeletedDate();
        // With no date, the date text keeps its previous value.
        if (date == null) {
            return;
        }
        TextView dateText = (TextView) findViewById(R.id.book_detail_purchase_date);
        dateText.setText(FormatUtils.formatShortDate(this.book.getDeletedDate(), this));
    }

    private void showSize() {
        long downloadSize = this.book.getDownloadSize(this);
        // A size of zero leaves the size panel as it already was.
        if (downloadSize == 0L) {
            return;
        }
        findViewById(R.id.book_detail_button_size_panel).setVisibility(View.VISIBLE);
        TextView sizeText = (TextView) findViewById(R.id.book_detail_button_download_now);
        sizeText.setText(FormatUtils.formatMegabytes(this.book.getDownloadSize(this)));
    }

    private void showAuthor() {
        String authorKana = this.book.getAuthorKana();
        // A null kana hides the panel; otherwise the panel's visibility is not touched.
        if (authorKana == null) {
            findViewById(R.id.book_detail_author_kana_panel).setVisibility(View.GONE);
            return;
        }
        TextView authorText = (TextView) findViewById(R.id.book_detail_author_kana);
        authorText.setText(this.book.getAuthorKana());
    }

    private void showPercent() {
        int percent = this.book.getFontSize();
        TextView percentView = (TextView) findViewById(R.id.book_detail_percent);
        if (BuildVariant.isThBuild() && !LocaleUtils.isJapanese()) {
            percentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.shop_text_size_small));
        }
        String percentFormat = AppStrings.percentFormat;
        // -1 with no file path shows 0%. Values from 0 to 100 are shown as they are. Anything
        // else, such as 101 or -1 with a file path, shows the empty form.
        if (percent == -1 && EpubTextUtils.isNullOrEmpty(this.book.getFilePath())) {
            percentView.setText(String.format(percentFormat, Integer.valueOf(0)));
            return;
        }
        if (percent >= 0 && percent <= 100) {
            percentView.setText(String.format(percentFormat, Integer.valueOf(percent)));
            return;
        }
        percentView.setText(String.format(AppStrings.emptyPercent));
    }

    private void executeLoad(String id, String filePath) {
        // Runs on a thread pool, not on the UI thread.
        new ShelfAssignTask(id, filePath).executeOnThreadPool(new Void[0]);
    }

    // 指定行数に収まらない場合、テキストの途中を「…」で省略して表示する
    private void applyEllipsis(final ViewGroup parent, final int viewId, final String fullText, final int targetLines) {
        // Precondition: targetLines must be at least 1; the one-line branch below keeps getLineEnd
        // from receiving -1. If no view has viewId, the text is left unchanged.
        final TextView target = (TextView) parent.findViewById(viewId);
        if (target == null) {
            return;
        }
        final ViewTreeObserver observer = target.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width is 0 before the first measure pass. The listener then stays registered and
                // retries on a later layout; it is removed only after a real width is seen.
                int width = target.getMeasuredWidth();
                if (width <= 0) {
                    return;
                }
                TextPaint paint = target.getPaint();
                StaticLayout staticLayout = new StaticLayout(fullText, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                int end;
                // When the text fits, or only one line is allowed, the full text is set and the
                // TextView does its own middle ellipsizing.
                if (staticLayout.getLineCount() <= targetLines) {
                    BookDetailViewActivity.this.setTextOrHide(parent, viewId, fullText);
                    target.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    observer.removeOnGlobalLayoutListener(this);
                    return;
                } else if (targetLines == 1) {
                    BookDetailViewActivity.this.setTextOrHide(parent, viewId, fullText);
                    target.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    observer.removeOnGlobalLayoutListener(this);
                    return;
                }
                // Keeps the text up to two characters before the end of line targetLines-1, which
                // leaves room for the "…" on that line.
                int secondLast = staticLayout.getLineEnd(targetLines - 2);
                // Guard so that a line end of 0 or 1 cannot give a negative substring end.
                if (secondLast < 2) {
                    end = 0;
                } else {
                    end = staticLayout.getLineEnd(targetLines - 2) - 2;
                }
                int lastBitLen = paint.breakText(fullText, 0, fullText.length(), false, width, null);
                String lastBit = fullText;
                String newText = fullText.substring(0, end) + "…" + lastBit.substring(lastBit.length() - lastBitLen);
                BookDetailViewActivity.this.setTextOrHide(parent, viewId, newText);
                observer.removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void updateSection(String title, boolean downloaded) {
        // Rows are updated only while the loading indicator is still visible.
        boolean loading = isLoadingVisible();
        if (!loading) {
            return;
        }
        ViewGroup listView = (ViewGroup) findViewById(R.id.book_detail_list_layout);
        ViewGroup itemView = (ViewGroup) findChildByTitle(listView, title, R.id.book_detail_item);
        if (itemView == null) {
            return;
        }
        updateSectionView(listView, title, View.GONE);
        setProgressVisibility(listView, title, View.GONE);
        setTextColorByState(itemView, R.id.book_detail_title, downloaded);
    }

    private BookEntry findBook(String id) {
        // A new BookDatabase is built on the shared db for every lookup.
        BookDatabase repo = new BookDatabase(this, this.db);
        return repo.findBook(id);
    }

    /**
     * Matches rows by the text of their book_detail_id view, not by title. Only direct children
     * with id book_detail_item are checked, and the first match wins. Returns null when no row
     * matches; the view found inside a matching row can also be null.
     */
    private View findChildByTitle(ViewGroup parent, String id, int resId) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getId() == R.id.book_detail_item) {
                TextView idTextView = (TextView) child.findViewById(R.id.book_detail_id);
                if (id.equals(idTextView.getText().toString())) {
                    return child.findViewById(resId);
                }
            }
        }
        return null;
    }

    public static void updateDetailViews(BookDetailViewActivity activity, BookEntry book,
                                         LinearLayout authorKanaPanel, LinearLayout authorKana,
                                         TextView contentText, ViewGroup btnDownload, StoreProduct storeProduct) {
        activity.updateSummaryView(book, authorKanaPanel, authorKana, contentText, btnDownload, storeProduct);
    }

    private void hideProgress() {
        findViewById(R.id.indicator_progress).setVisibility(View.GONE);
    }

    private void hideDetailViews() {
        findViewById(R.id.book_detail_button_download_cancel).setVisibility(View.GONE);
        findViewById(R.id.book_detail_tool_bar).setVisibility(View.GONE);
        findViewById(R.id.book_detail_progress).setVisibility(View.GONE);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        findViewById(R.id.book_detail_error_text).setVisibility(View.GONE);
        findViewById(R.id.next_time_purchase_book_btn).setVisibility(View.GONE);
    }

    // バナー表示対象のステータスかどうか
    private boolean isBannerStatus(int status) {
        // Returns true only for 201, 202, 203 and 209.
        if (status == 209) {
            return true;
        }
        switch (status) {
            case 201:
            case 202:
            case 203:
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean checkFormat(String fileName, ProductInfo.ProductType fileType) {
        // The result depends only on whether fileName has finished downloading.
        return BookDownloadManager.isCompleted(fileName);
    }

    private boolean isLoadingVisible() {
        int visibility = findViewById(R.id.indicator_progress).getVisibility();
        boolean isVisible = visibility == View.VISIBLE;
        return isVisible;
    }
}
