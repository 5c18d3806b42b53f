package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import app.books.api.BookConfig;
import app.books.api.ReadingRecord;
import app.bookshelf.ui.BookInfoSource;
import com.talbeza.bookreader.BookPageView;
import app.db.ShelfDataStore;
import epub.ResourceItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.license.NamedNumber;
import app.net.EpubException;
import app.reader.view.ResultConsumer;
import app.book.storage.BookItem;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import app.sync.SystemTimeRequest;

import util001.framework.init.AppStrings;

/**
 * Reader screen that also receives the book-info update, reading-notes sync and memo update
 * callbacks; the page-view results reach it through ResultConsumer callbacks.
 */
public class PageViewActivity extends KreaderBaseActivity implements
		BookInfoUpdateTask.UpdateCallback,
		ReadingNotesSyncTask.SyncCallbacks,
		MemoUpdateTask.Callback {

	public static final String intentExtraKeyA;

	public static final String intentExtraKeyB;

	private LinearLayout bottomLayout;
	private ShelfDataStore viewerSettings;
	private EpubViewerMenu menu;
	ReadingRecord bookData;
	Time currentTime;
	private int previousPageNum;
	private int totalPageCount;
	int currentPage;
	private String bookName;
	private boolean isOfflineMode;
	private boolean isPlayerMode;
	BookPageView pageView;
	private Map highlightMap;
	private String bookTitle;
	BookInfoSource book;
	String bookId4;
	private View contentView;
	private String bookId;
	private NamedNumber bookmarkRepository;
	private BookConfig notesManager;
	private LinearLayout toolbarLayout;
	private boolean analysisFinished = false;
	private boolean isCopyAllowed = false;
	boolean isReady = false;
	private int pageIndex = 0;
	private boolean isLoading = false;
	private boolean finishing = false;
	private String pendingPath = null;
	protected double lastProgress = -1.0;
	private boolean hasPickedUri = false;
	boolean subActivityOpened = false;
	boolean isSyncBookInfo = true;
	private boolean isFirstLayout = true;
	int pendingPageNum = -1;
	private boolean isSyncExecuting = false;

	// 画面レイアウトが変わるたびに呼ばれる
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			PageViewActivity.this.onLayoutChanged();
		}
	};

	@Override
	public boolean isSyncReadingInfo() {
		// Reading info is synced only when the preference is on and the book is neither new nor
		// locked.
		if (!AppPreferences.isReadingTimeSync(getApplicationContext())) return false;
		if (book.isNew()) return false;
		return book.isLocked() ? false : true;
	}

    @Override
    public void onReadingNotesError() {
    	showToast(2131756218, null, true);
    }

    @Override
    public void onReadingNotesInputError() {
    	showToast(2131756217, null, true);
    }

    @Override
    public void onParseError() {
            showToast(2131756004, null, true);
    }

    /**
     * Runs when the reader leaves the book: locked books get a store prompt; other books go to the
     * finish screen after the current page position has been read.
     */
    public void openFinishOrContinuation() {

        if(book.isLocked()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
            .setMessage(2131755407)
            .setNegativeButton(2131755423, null)
            .setPositiveButton(2131755466, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog, int which) {
                    // The reader is finished before the store opens, so it is not left behind the
                    // store page.
                    finish();
                    StoreLauncher.openStoreUrl(PageViewActivity.this, book.getVersion(), false);
                }
            })
            .show();
            
        } else {
        	final ResultConsumer consumer = new ResultConsumer() {
                    public void onPageUris(Uri[] uris) {
                        // In this build variant, BookItem books stop here with nothing launched
                        // and the reader left open.
                        if (BuildVariant.isBwBuild() && 
                        		(book instanceof BookItem))
                            return;
                        
                        String ret = getLastUriString(uris); 
                    	hasPickedUri = true;
            			int reqCode;
            			Class<?> finishClass;
            			// The request code tells the result handler which screen returned: 20 for
            			// the finish screen, 14 for the continuation screen.
            			if (BuildVariant.isBwBuild()) {
            	            finishClass = FinishReadingActivity.class;
            	            reqCode = 20;
            			} else {
            	            finishClass = ContinuationsPurchaseActivity.class;
            	            reqCode = 14;
            			}
            	        Intent intent = new Intent(getApplicationContext(), finishClass);
            	        intent.putExtra("currentUuid", bookId4);
            	        // The last URI is added and stored in preferences only when it is
            	        // non-empty.
            	        if (!EpubTextUtils.isNullOrEmpty(ret)) {
            	            intent.putExtra("currentUri", ret);
            	            AppPreferences.setUncaughtExceptionUri(PageViewActivity.this,ret);
            	        }
            	        intent.putExtra("bundleFlag", book.isNew());
            	        intent.putExtra("nonDrmFlag", book.isDownloaded());
            	        intent.putExtra("extraVerticallyBool", isVerticalMode());
            	        intent.putExtra("extraPageDirectionOrdinal", getReadingDirection());
            	        
            	       	// The page index and total page count are saved before the reader is
            	       	// closed, so they hold the position at the moment of leaving.
            	       	previousPageNum = getPageIndex();
            	       	totalPageCount =  pageView.getTotalPageCount();
						startActivityForResult(intent, reqCode);
            	        
            	        closeReader();
                    }

                    @Override
                    public void accept(Object result) {
                        onPageUris((Uri[]) result);
                    }
                };

                // For an incomplete book, pending reading notes are retried and the page URIs are
                // requested at once, with no session start and no time lookup.
                if(!book.isCompleted()) {
                    ReadingNotesSyncTask.startRetryAll(this);
                    pageView.g1(consumer);
                    
                    return;
                }
                
                // This flag stops re-entry: a second call returns here once it is set, and nothing
                // in this method clears it.
                if (ContinuationsPurchaseActivity.isCloseRequested()) {
                    return;
                }
                ContinuationsPurchaseActivity.setCloseRequested(true);

                // The Handler is bound to the calling thread's looper, so every posted block below
                // runs back on that thread.
                final Handler handler = new Handler();
                // Device time is the fallback; it stays in use when offline or when the server
                // time request fails.
                currentTime = new Time();
                currentTime.setToNow();
                
		        if(!NetworkUtils.isNetworkConnected(this)) {
		        	launchIntent(null);
                    // Session start, reading point and read page count must all be updated before
                    // the page URIs are requested, which is why they wait for the sync to
                    // complete.
                    ReadingNotesSyncTask.startWithListener(getApplicationContext(),bookId4,bookData,this,new ReadingNotesSyncTask.CompleteListener() {
                            @Override
                            public void onComplete() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startSession(); 
                                        initReadingPoint();
                                        updateReadPageCount();
                                        
                                        pageView.g1(consumer);
                                    }
                                });
                            }    
                    });
                    return;
		        }
                // 通信できる場合はサーバー時刻を取得してから同期する
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                        	// Server time replaces device time and is moved to Asia/Tokyo; on
                        	// EpubException the device time from above is kept.
                        	currentTime = SystemTimeRequest.getSystemTime(PageViewActivity.this);
                        	currentTime.switchTimezone("Asia/Tokyo");
                        } catch(EpubException e2) {
                    		KReaderLog.info(e2.toString());
                    	}
                    	// This block runs on a worker thread, so the sync start and UI work are
                    	// posted back to the handler's thread.
                    	handler.post(new Runnable() {
                            @Override
                            public void run() {
                            	
		                    	launchIntent(null);
                                ReadingNotesSyncTask.startWithListener(getApplicationContext(),bookId4,bookData,PageViewActivity.this,new ReadingNotesSyncTask.CompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        // Posting through the handler keeps the session work on
                                        // the handler's thread whichever thread calls onComplete.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            	startSession();
                                                initReadingPoint();
                                                updateReadPageCount();
                                                
                                                pageView.g1(consumer);
                                            }
                                        });
                                    }    
                            });
                        }
                    });
                        
                }}).start();
                
        }
    }

    @Override
    public void onReadingNotesSuccess() {
    	// The success toast is shown only when logging is enabled.
    	if (!KReaderLog.enabled) {
    		return;
    	}
    	showToast(null,"☆読書情報送信に成功しました", false);
    }

    /**
     * 設定画面起動
     */
    public void openSettings() {
        pageView.g1(new ResultConsumer() {
            public void onPageUris(Uri[] uris) {
                String ret = getLastUriString(uris);

                subActivityOpened = true;
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra("comicFlag", book.isHidden());
                intent.putExtra("omfFlag", book.isLoaded());
                intent.putExtra("bookUuid", book.getVersion());
                intent.putExtra("comicViewerFlag", isPagingSupported());
                intent.putExtra("webtoonFlag" ,isPageFlipDisabled());
                intent.putExtra("bookmarkUrl", ret);

                intent.putExtra("HispeedCurrentPoints", getDefaultTitle());

                intent.putExtra("AmountPages", currentPage);

                // The page view is handed over through the Application object, and the cast fails
                // unless the Application is an ApplicationStatus.
                ApplicationStatus appStatus = (ApplicationStatus)getApplication();
                appStatus.setPageView(pageView);

                startActivityForResult(intent, 13);
            }

            @Override
            public void accept(Object result) {
                onPageUris((Uri[]) result);
            }
        });
    }

    @Override
    public void onUpdateError() {
    	showToast(2131756058, null, true);
    }

    /**
     * 目次画面起動
     */
    public void openTabMenu(int initialMode) {

	    	// subActivityOpened is set before the intent is built, ahead of the asynchronous page
	    	// URI lookup.
	    	subActivityOpened = true;
	    	
	        final Intent tabIntent = new Intent(getApplicationContext(),
	                TabMenuActivity.class);
	        tabIntent.putExtra("sampleFlag", book.isLocked());
	        tabIntent.putExtra("comicFlag", book.isHidden());
	        tabIntent.putExtra("stickyConflictFlag", menu.getStickyConflict());
	        tabIntent.putExtra("markConflictFlag", menu.getMarkConflict());

	        tabIntent.putExtra("initialTab", initialMode);
	        
	        pageView.f1(new ResultConsumer() {
	            public void onPageUri(Uri uri) {
	                KReaderLog.warn("bookmarks : " + uri);
	                // A null uri would throw here.
	                String bookmark = uri.toString();
	                ArrayList items = getNavigationItems();
	                tabIntent.putExtra("NavPoints", items);
	                // The book is passed as Serializable; the cast fails for a book type that does
	                // not implement it.
	                tabIntent.putExtra("Book", (Serializable)book);
	                boolean isNoneDrm = false;
	                String currentPoint = bookmark;
	                // Everything from the first occurrence of the file suffix onward is cut, so a
	                // suffix at index 12 leaves the first 12 characters.
	                if (!EpubTextUtils.isNullOrEmpty(bookmark)
	                        && bookmark.contains(AppStrings.fileSuffix)) {
	                    int modifySymIdx = bookmark
	                            .indexOf(AppStrings.fileSuffix);
	                    currentPoint = bookmark.substring(0, modifySymIdx);
	                }
	                ResourceItem[] spineItems = getSpineItems();
	                if (spineItems != null) {
	                    String matchedPoint = null;
	                    // Spine paths are trimmed the same way so both sides compare equally; when
	                    // several entries match, the last one wins.
	                    for (int i = 0, n = spineItems.length; i < n; i++) {
	                        ResourceItem spineItem = spineItems[i];
	                        String currentRelatedPath = (spineItem.getUri() == null) ? ""
	                                : spineItem.getUri().getPath();
	                        // Spine entries with no URI or an empty path are skipped.
	                        if (EpubTextUtils.isNullOrEmpty(currentRelatedPath)) {
	                            continue;
	                        }
	                        if (currentRelatedPath.contains(AppStrings.fileSuffix)) {
	                            int modifySymIdx = currentRelatedPath
	                                    .indexOf(AppStrings.fileSuffix);
	                            currentRelatedPath = currentRelatedPath.substring
	                                    (0, modifySymIdx);
	                        }
	                        if (currentRelatedPath
	                                .equals(currentPoint)) {
	                            matchedPoint = currentPoint;
	                        }
	                    }
	                    tabIntent.putExtra("CurrentPoints", matchedPoint);
	                }
	                tabIntent.putExtra("CurrentPoints", currentPoint);
	                tabIntent.putExtra("HispeedCurrentPoints", getDefaultTitle());
	                tabIntent.putExtra("bundleFlag",book.isNew());
	                tabIntent.putExtra("comicFlag", book.isHidden());
	                tabIntent.putExtra("currentUuid", bookId4);
	                tabIntent.putExtra("currentPageUri", bookmark);

	                int currentPageNum = getPageIndex();
	                tabIntent.putExtra("currentPageNum", currentPageNum);
					// totalPageNum is added only when D0() returns false, so the receiving screen
					// must cope with its absence.
					if(!pageView.D0())
						tabIntent.putExtra("totalPageNum", pageView.getTotalPageCount());
	                
	                // Only BookItem books carry a file name and a true noneDrmFlag; every other
	                // book sends false.
	                boolean isBwBook = book instanceof BookItem;
	                if(isBwBook) {
	                	tabIntent.putExtra("bookFileName", ((BookItem)book).getFileName());
	                	isNoneDrm = true;
	                }
	                tabIntent.putExtra("noneDrmFlag", isNoneDrm);
	                startActivityForResult(tabIntent, 15);
	            }

	            @Override
	            public void accept(Object result) {
	                onPageUri((Uri) result);
	            }
	        });
    }
}
