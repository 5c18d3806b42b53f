package jp.galnorex.kreader.android.epub.books;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.CustomRatingBar;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.RatingDao;
import app.sync.ApiResultCode;
import sync.BookItem;
import app.sync.LastReadingPointSync;
import app.sync.RatingRegisterTask;
import app.sync.RatingUpdateTask2;
import util001.framework.init.AppStrings;

public class BookDetailViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {

    private boolean isDownloading = false;
    private boolean buttonHidden = false;
    private boolean isDeleting = false;

    private static boolean isFinishing;

    private BookDatabase bookRepository;
    private RatingDao downloadManager;
    private BookshelfDao2 annotationStore;

    private SQLiteDatabase database;

    private BookInfoSource book;
    private BookOpener pendingAction;
    private String bookId;
    private BookItem.BookKind accessInfo;

    /**
     * An available book shows download or delete controls in state 1, unless it is queued. An
     * unavailable book gets state 0; then an active entry is routed by checkFormat, a queued one
     * shows details, and otherwise the open button is shown.
     */
    private void updateBookState() {
        if (book != null && book.isAvailable(this)) {
            if (BookDownloadManager.isQueued(bookId, accessInfo)) {
                showBookDetails();
            } else {
                hideDetailViews();
                updateStorageButtons(1);
                updateButtonState(1);
                updateDownloadButtons();
                showDownloadButtons();
            }
            return;
        }
        updateStorageButtons(0);
        updateButtonState(0);
        if (BookDownloadManager.isActiveEntry(bookId, accessInfo)) {
            boolean format = checkFormat(bookId, accessInfo);

            if (format) {
                hideUnusedViews();
            } else {
                showErrorState();
            }
        } else if (BookDownloadManager.isQueued(bookId, accessInfo)) {
            showBookDetails();
        } else {
            hideDetailViews();
            showOpenButtons();

        }
    }

    private void showOpenButtons() {
        View container = findViewById(R.id.detail_container_layout);
        View downloadButton = container.findViewById(R.id.download_button);
        View openButton = container.findViewById(R.id.open_button);

        openButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);

    }

    private void setupFinishedButton() {
        findViewById(R.id.finished_reading_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openMyBookList(bookId);

                        // State 7 is set before the id check, so an empty bookId leaves the button
                        // in state 7.
                        updateButtonState(7);


                        if (KReaderLog.enabled)
                            KReaderLog
                                    .debug("FinishedReadingButton book.getUuid():"
                                            + bookId);

                        if (EpubTextUtils.isNullOrEmpty(bookId)) {
                            return;
                        }

                        BookDetailViewActivity.this.book.setSample(true);
                        long readTime = System.currentTimeMillis();
                        BookDetailViewActivity.this.book.setFileSize(readTime);
                        BookDetailViewActivity.this.book.setSize(readTime);

                        // The same timestamp is stored in the book and in the reading stat. If the
                        // database write fails, the button ends in state 5 and nothing is sent to
                        // the server.
                        boolean update = BookDetailViewActivity.this.bookRepository.updateReadingStat(
                                bookId,
                                BookDetailViewActivity.this.book.getFontSize(),
                                BookDetailViewActivity.this.book.isDownloadComplete(),
                                readTime);
                        if (update) {

                            if (KReaderLog.enabled)
                                KReaderLog
                                        .debug("FinishedReadingButton OnClickListener to DB");
                            // The server is told only when the screen is ready, no delete is
                            // running, and the book is neither locked nor completed. The database
                            // change stands either way.
                            if (isReady() && !isDeleting
                                    && !BookDetailViewActivity.this.book.isLocked()
                                    && !BookDetailViewActivity.this.book.isCompleted()) {

                                if (KReaderLog.enabled)
                                    KReaderLog
                                            .debug("FinishedReadingButton OnClickListener to server");
                                LastReadingPointSync.startRegister(
                                        BookDetailViewActivity.this, bookId,
                                        new LastReadingPointSync.RegisterCallback() {

                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onFailure() {
                                            }
                                        });
                            }

                        } else {
                            updateButtonState(5);
                            return;
                        }
                        updateButtonState(5);
                    }
                });
    }

    private void updateViewVisibility() {
        if (isDownloading) {
            setupRatingBar();
        } else {
            findViewById(R.id.bookdetail_rating_bar).setVisibility(View.GONE);
        }

        // Only BW builds show the generation text; other builds show the end-date arrow instead.
        if (BuildVariant.isBwBuild()) {
            findViewById(R.id.book_item_generation_text_view).setVisibility(View.VISIBLE);
            findViewById(R.id.end_date_textview_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.book_item_generation_text_view).setVisibility(View.GONE);
            findViewById(R.id.end_date_textview_arrow).setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the layout space. The isDeleting check below comes later, so GONE wins
        // when both apply.
        if (buttonHidden
                || StatusCodes
                .isServerErrorCode(bookRepository.findBook(bookId).getDescription())) {
            findViewById(R.id.annotation_container_layout).setVisibility(View.INVISIBLE);
        }
        if (isDeleting) {
            findViewById(R.id.annotation_container_layout).setVisibility(View.GONE);

            findViewById(R.id.book_item_generation_text_view).setVisibility(View.GONE);
        }
    }

    private void setupRatingBar() {
        final CustomRatingBar ratingBar = (CustomRatingBar) findViewById(R.id.bookdetail_rating_bar);
        ratingBar.setVisibility(View.VISIBLE);
        int rating = downloadManager.getRating(bookId);
        // A negative value means no rating is stored, and the bar keeps its current value.
        if (rating >= 0) {
            ratingBar.setRating(rating);
        }

        // The initial rating is applied before this listener is attached, so loading the stored
        // value does not write to the database or register it with the server.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar rb, float rating,
                                        boolean fromUser) {
                // Updates an existing row or inserts a new one. The cast truncates, so a rating of
                // 3.5 is stored as 3.
                if (downloadManager.hasRating(bookId)) {
                    downloadManager.updateRating(bookId, (int) rating);
                } else {
                    downloadManager.insertRating(bookId, (int) rating);
                }

                // Rebuild the book order of every shelf sorted by rating
                BookshelfDao2.ShelfSummary[] shelfList = annotationStore.loadAllShelves();
                for (int i = 0, end = shelfList.length; i < end; i++) {
                    long shelfId = shelfList[i].id;

                    BookshelfDao2.ShelfOrder s = annotationStore.getOrderPair(shelfId);
                    // Only shelves sorted by rating are re-listed and get their id string
                    // rewritten. Other shelves keep their stored order.
                    if (BookSortMode.RATING == s.getOrder()) {
                        StringBuilder contentBooks = new StringBuilder();
                        List<BookInfoSource> causeBookList = bookRepository.listBooksForShelf(
                                shelfId, s.getOrder(), s.getOrderPrev());
                        for (BookInfoSource b : causeBookList) {
                            contentBooks.append(b.getVersion()).append(
                                    AppStrings.ITEM_SEPARATOR);
                        }

                        if (causeBookList.size() > 0) {
                            if (contentBooks.toString()
                                    .endsWith(AppStrings.ITEM_SEPARATOR)) {
                                contentBooks.substring(0,
                                        contentBooks.length() - 1);
                            } else {
                                contentBooks.substring(0,
                                        contentBooks.length());
                            }
                        }
                        annotationStore.updateBookIds(String.valueOf(shelfId),
                                contentBooks.toString());
                    }
                }

                // Local storage and shelf orders are updated first, so the change shows on screen
                // even if registration with the server does not complete.
                RatingRegisterTask.register(BookDetailViewActivity.this,
                        bookId, (int) rating);
            }
        });
        RatingUpdateTask2.start(this, bookId, new RatingUpdateTask2.Callback() {
            @Override
            public void onSuccess() {
                // When the server fetch succeeds, the bar is reloaded from the local store rather
                // than from the response.
                int rating = downloadManager.getRating(bookId);
                ratingBar.setRating(rating);
            }

            @Override
            public void onError(ApiResultCode code) {
            }
        });
    }

    /**
     * This is a static flag, so it is shared by every instance of this screen.
     */
    public static void markNeedsRefresh() {
        BookDetailViewActivity.isFinishing = true;
    }

    private void assignBookshelf(String bookId, String shelfId) {
        // With no shelf chosen, only the pending action runs; there is no database change and no
        // sync.
        if (shelfId == null) {
            pendingAction.execute();
            return;
        }

        // A shelfId that is not numeric throws NumberFormatException here.
        Long shelfToAdd = Long.valueOf(shelfId);

        // An empty bookId skips the database update and the pending action, but the shelf sync
        // below still runs.
        boolean canBeUpdate = EpubTextUtils.isNullOrEmpty(bookId);
        if (!canBeUpdate) {
            final BookInfoSource book = bookRepository.findBook(bookId);
            if (book != null) {
                bookRepository.setDate(BookDetailViewActivity.this, book, shelfToAdd);

                if (book != null) {
                    bookRepository.refreshBook(book);
                    insertDefaultShelfEntry();
                }
            }

            MyBookListActivity.markRefreshNeeded();
            pendingAction.execute();
        }

        BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
        changeLog.before.put(BookshelfSyncController.ChangeKey.SHELF_ID, shelfId);
        changeLog.after.put(BookshelfSyncController.ChangeKey.SHELF_ID, shelfId);

        BookshelfSyncController syncController = new BookshelfSyncController(this,
                BookshelfSyncController.ScreenId.DOWNLOAD_BOOKSHELF_SELECT_B,
                BookshelfSyncController.SyncAction.BOOKSHELF_SELECT,
                null,
                changeLog);
        syncController.syncShelfAndReload();
    }

    private void showDownloadButtons() {
        View container = findViewById(R.id.detail_container_layout);
        View downloadButton = container.findViewById(R.id.download_button);
        View openButton = container.findViewById(R.id.open_button);

        downloadButton.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);
    }

    private void buildButtons() {
        // Views must be set up before the state and visibility updates, which look them up.
        initViews();
        updateBookState();

        updateViewVisibility();

        if (KReaderLog.enabled) {
            KReaderLog
                    .debug("buildButtons book.getBookmark():" + book.getFilePath() + AppStrings.FIELD_SEPARATOR + book.isDownloadComplete());
        }

        // This overrides the state set in updateBookState: state 5 when the download is complete,
        // 6 when a file path exists, otherwise 4.
        if (book.isDownloadComplete()) {
            updateButtonState(5);
        } else {
            boolean canBeShow = EpubTextUtils.isNullOrEmpty(book.getFilePath());
            if (!canBeShow) {
                updateButtonState(6);
            } else {
                updateButtonState(4);
            }
        }
    }

    private void setTextOrHide(ViewGroup parent, int textViewResId, String value) {
        TextView view = (TextView) parent.findViewById(textViewResId);
        // A null or empty value hides the view but keeps its space, and leaves any earlier text in
        // place.
        boolean available = EpubTextUtils.isNullOrEmpty(value);
        if (!available) {
            view.setText(value);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both storage buttons are hidden when there is no external files path or the storage is not
     * mounted. Delete is shown when the book is removable or on the shelf; otherwise download is
     * shown.
     */
    private void updateDownloadButtons() {
        String directory = FileUtil.getExternalFilesPath(this);
        if (EpubTextUtils.isNullOrEmpty(directory)) {
            findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
            findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
            return;
        }
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
            findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
            return;
        } else {
            if (book.isRemovable(this)) {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.VISIBLE);
                return;
            } else if (book.isOnShelf(this)) {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.GONE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.VISIBLE);
                return;
            } else {
                findViewById(R.id.download_to_running_tablet_button).setVisibility(View.VISIBLE);
                findViewById(R.id.delete_from_running_tablet_button).setVisibility(View.GONE);
                return;
            }
        }
    }
}
