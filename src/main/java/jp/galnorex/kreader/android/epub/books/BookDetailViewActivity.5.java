package jp.galnorex.kreader.android.epub.books;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.license.DrmUnitUtils;
import app.net.EpubException;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import store.item.StoreProduct;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.BookEntry;
import app.sync.ProductInfo;

/**
 * Detail screen for one book. Download callbacks change this screen only when the uuid equals
 * bookId and the product type equals accessInfo; other books only get a section update.
 */
public class BookDetailViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback {
    private SQLiteDatabase database;
    private BookDatabase bookRepository;
    private BookInfoSource book;
    private String bookId;
    boolean clickLocked = false;

    private void updateSummaryView(BookInfoSource book,
			LinearLayout RatingView, LinearLayout bookStatusView,
			TextView bookStatusTextView, ViewGroup topL2,StoreProduct item){
    	LinearLayout resumeView = bookStatusView;
    	// On a BW build a success rating hides the rating row, shows the resume row and keeps the
    	// title to one line, and the return skips the completed check. Other builds fall through
    	// to it.
    	if (isSuccessCode(book.getRating())) {
    		
			if (BuildVariant.isBwBuild()) {
				RatingView.setVisibility(View.GONE);
				resumeView.setVisibility(View.VISIBLE);
				bookStatusTextView.setMaxLines(1);
            	applyEllipsis(topL2, 2131296314, item.getTitle(), 1);
				return;
			}
		}
        if (book.isCompleted()) {
        	RatingView.setVisibility(View.VISIBLE);
        	resumeView.setVisibility(View.GONE);
			bookStatusTextView.setMaxLines(1);
        	applyEllipsis(topL2, 2131296314, item.getTitle(), 1);
        }else{
        	RatingView.setVisibility(View.GONE);
        	resumeView.setVisibility(View.GONE);
			bookStatusTextView.setMaxLines(2);
        	applyEllipsis(topL2, 2131296314, item.getTitle(), 2);
		}
    }
    private BookInfoSource findBook2(String bookId) {
        return bookRepository.findBook(bookId);
    }
    /**
     * Null or locked books are ignored without feedback. Completed books must pass
     * SubscriptionUtil.confirmEntry before they open; the open then happens in onStatesUpdated.
     */
    private void openBookContent(BookInfoSource book) {
        if (book == null) {
            return;
        }
        if (book.isLocked()) {
            return;
        }
        if (book.isCompleted()) {
            SubscriptionUtil.confirmEntry(this, book.getVersion(),
                    new Handler(),
                    new CourseStatusManager.CourseStatusListener() {
                        @Override
                        public void onResultsUpdated(HashMap map) {
                            CourseStatusManager csm = new CourseStatusManager();
                            CourseStatusManager.EntryResult result;
                            result = csm.firstFailure(map);
                            // A login failure sends the user to login and stops here, so nothing
                            // below runs for it.
                            if (CourseStatusManager.EntryResult.LOGIN_FAILED == result) {
                                AppInitializer.openLoginActivity(BookDetailViewActivity.this);
                                return;
                            }
                            result = csm.firstFailure(map);
                            if (CourseStatusManager.EntryResult.LOGIN_FAILED == result) {
                            	MyBookListActivity.requestListRefresh();
                                BookDetailViewActivity.this.finish();
                                return;
                            }
                        }

                        @Override
                        public void onStatesUpdated(HashMap map) {
                            // Same order as the direct path below: a local copy opens with true,
                            // otherwise a reachable network opens with false, and with neither
                            // only a toast is shown.
                            if (book.isAvailable(BookDetailViewActivity.this)) {
                                loadBookAsync(book, bookRepository, true);
                            } else if (NetworkUtils.isNetworkAvailable(BookDetailViewActivity.this)) {
                                loadBookAsync(book, bookRepository, false);
                            } else {
                                Toast.makeText(BookDetailViewActivity.this, 2131755648, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
            return;
        }

        if (book.isAvailable(this)) {
            loadBookAsync(book, bookRepository, true);
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            loadBookAsync(book, bookRepository, false);
        } else {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Samples turn the blank screen off and flag a restart before opening. They use the loader
	 * only when purchased and a DRM unit exists, and otherwise the viewer with a dialog.
	 */
	private void startReading(BookInfoSource book,BookshelfStore2 bookShelf) {
        if (book.isSample()) {
            BlankScreenHelper.setBlankScreen(this, false);
            ApplicationStatus.class.cast(getApplication()).markRestartRequested();
        	String dialogTitle = getString(2131755416);
        	boolean usePayWallWebView = book.isPurchased();
        	if (usePayWallWebView && DrmUnitUtils.unitExists(this, book)) {
				BookshelfLoaderCallbacks.start(getLoaderHost(), this, bookShelf, book, dialogTitle);
			} else {
				BookshelfViewPagerActivity.startViewerWithDialog(book,bookShelf,this,dialogTitle);
			}
        } else if (book.isNew() || book.isLocked() || book.isBookmarked()
        		|| !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // A selected book only gets a non-cancelable notice. The key listener consumes every
            // key but back, and setCancelable(false) stops back from closing it, so the button
            // closes it.
            if(book.isSelected()) {
            	 AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(2131755282);
                 builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss(); // 閉じる
                     }
                 });
                 builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                     @Override
                     public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                         if(keyCode == KeyEvent.KEYCODE_BACK) {
                             return false;
                         }
                         return true ;
                     }
                 });
                 builder.setCancelable(false);
                 builder.show();
            }else {
                try {
                    book.startSync(bookShelf, this,fromLink);
                } catch (EpubException e) {
                    if(book.isNew()){
                    	// This return leaves clickLocked as it was.
                    	return;
                    }
                	openBook(book, bookShelf);
                	ApplicationStatus.class.cast(getApplication()).markRestartRequested();
                }
			}
        } else {
            // This dialog appears only when KReaderLog.enabled is set. The viewer starts either
            // way.
            if (KReaderLog.enabled) {
                new AlertDialog.Builder(this)
                        .setTitle("\u53e4\u3044\u30e9\u30a4\u30bb\u30f3\u30b9\u30e6\u30cb\u30c3\u30c8")
                        .setCancelable(false).show();
            }
            BookshelfViewPagerActivity.startViewer(book, bookShelf, this);
        }
        // Reached on every path but the return above, which lets the next tap through.
        clickLocked = false;
    }

    /**
     * The shown book is reloaded into the field; any other uuid is only refreshed in the
     * repository.
     */
    private void updateCurrentBook(String bookUuid) {
        if (bookUuid.equals(bookId)) {
            book = bookRepository.findBook(bookId);
        }else{
        	bookRepository.refreshBook(bookUuid);
        }
    }

    private ProductInfo.ProductType accessInfo;

	@Override
	public void showReadingPointError() {
		refreshBookDetail();
	}

	@Override
	public void showBookmarkError() {
	}

	/**
	 * Static, so the value is shared by every instance of this screen.
	 */
	public static BookshelfStore2 currentBookShelf;

	/**
	 * Static flag passed to startSync.
	 */
	public static boolean fromLink;

	/**
	 * Codes 0 and 3 disable both storage buttons. Codes 1 and 2 enable them only while external
	 * storage is mounted. Codes 4 to 7 set the delete and open buttons with matching text colors,
	 * and any other code changes nothing.
	 */
	public void updateButtonState(int state) {
		TextView deleteTv = (TextView) findViewById(2131296604);
		TextView openTv = (TextView) findViewById(2131296438);

		switch (state) {
		case 0:
			findViewById(2131296380).setEnabled(false);
			findViewById(2131296383).setEnabled(false);
			break;
		case 1:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				findViewById(2131296380).setEnabled(true);
				findViewById(2131296383).setEnabled(true);
			} else {
				findViewById(2131296380).setEnabled(false);
				findViewById(2131296383).setEnabled(false);
			}
			break;
		case 2:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				findViewById(2131296380).setEnabled(true);
				findViewById(2131296383).setEnabled(true);
			} else {
				findViewById(2131296380).setEnabled(false);
				findViewById(2131296383).setEnabled(false);
			}
			break;
		case 3:
			findViewById(2131296380).setEnabled(false);
			findViewById(2131296383).setEnabled(false);
			break;
		case 4:
			findViewById(2131296602).setEnabled(false);
			// The text color follows the enabled flag: disabled uses one color and enabled the
			// other, in every case.
			deleteTv.setTextColor(getResources().getColor(2131099766));
			findViewById(2131296437).setEnabled(true);
			openTv.setTextColor(getResources().getColor(2131099949));
			break;
		case 5:
			findViewById(2131296602).setEnabled(true);
			deleteTv.setTextColor(getResources().getColor(2131099949));
			findViewById(2131296437).setEnabled(false);
			openTv.setTextColor(getResources().getColor(2131099766));
			break;
		case 6:
			findViewById(2131296602).setEnabled(true);
			deleteTv.setTextColor(getResources().getColor(2131099949));
			findViewById(2131296437).setEnabled(true);
			openTv.setTextColor(getResources().getColor(2131099949));
			break;
		case 7:
			findViewById(2131296602).setEnabled(false);
			deleteTv.setTextColor(getResources().getColor(2131099766));
			findViewById(2131296437).setEnabled(false);
			openTv.setTextColor(getResources().getColor(2131099766));
			break;
		default:
			break;
		}
	}

    @Override
    public void onDownloadComplete(String bookUuid, BookEntry result) {
        super.onDownloadComplete(bookUuid, result);
        if (result == null) {
            return;
        }
        // The book is refreshed before the views are rebuilt, so they read the finished download.
        updateCurrentBook(bookUuid);
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	hideDetailViews();
        	updateStorageButtons(1);
			updateButtonState(1);
			updateDownloadButtons();
			showDownloadButtons();
    		showSize();
        }
        // This compares with the result's own uuid, not bookId, so sections of other books are
        // updated too.
        if (bookUuid.equals(result.getUuid())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, true);
        }
    }

    @Override
    public void onDownloadFailed(String bookUuid, BookEntry result) {
        super.onDownloadFailed(bookUuid, result);
        if (result == null) {
            return;
        }
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	// Failure and cancel both reset the storage buttons to state 0 and show the open
        	// buttons again.
        	hideDetailViews();
        	updateStorageButtons(0);
			updateButtonState(0);
			showOpenButtons();
        }
        if (bookUuid.equals(result.getUuid())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, false);
        }
    }

    @Override
    public void onDownloadCancelComplete(String bookUuid, BookEntry result) {
        if (result == null) {
            return;
        }
        if (bookUuid.equals(bookId)
        		&&accessInfo==result.getProductType()) {
        	hideDetailViews();
        	updateStorageButtons(0);
			updateButtonState(0);
			showOpenButtons();
        }
        if (bookUuid.equals(result.getUuid())
        		&&accessInfo==result.getProductType()) {
        	updateSection(bookUuid, false);
        }
    }
}
