/*
 * Shows the end-of-book screen for the book whose uuid arrives in the launching intent: its cover,
 * title, author line and rating, a read and follow section, and lists of related items. onCreate
 * opens a writable database, looks the book up in the bookshelf store, binds its details, starts
 * sync tasks and starts a ReadingPositionLoader with a DataListener bound to this screen. Swipes
 * on the scroll view go through a SwipeDetector built after the first layout. SwipeNavigator maps
 * each swipe, by page direction, either to leaving or to an ActionResolver that picks an action
 * code on a worker thread and carries it out on the UI thread. Most exits send local broadcasts to
 * the reader's receiver and finish, while the close button sets an activity result instead.
 * Download callbacks forward to the presenter and rebind both list adapters, and the static flags
 * open and returnPending can be read by other screens.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;

import epub.PageDirection;

import app.db.BookshelfStore2;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.db.RatingDao;

import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.BookMeterSyncTask;
import app.sync.DownloadBookTask;
import app.sync.HoldTerminalTask;
import app.sync.RatingRegisterTask;
import app.sync.RatingUpdateTask2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.glue.FinishReadingAdapter;
import app.reader.glue.FinishReadingViewHolder;
import glue.ReadingState;
import app.reader.glue.TutorialDialog;

import app.epub.nav.ReadingPositionLoader;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ContinuationsPurchaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.CustomRatingBar;
import jp.galnorex.kreader.android.epub.widget.FollowAuthorDialog;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import share.ShareHelper;
import share.SwipeDetector;

import app.dialog.CustomDialog;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FinishReadingActivity extends KreaderBaseActivity implements PageViewActivity.Marker, BookRecord.ReaderHost, BookDownloadTask.ReloadCallback, DownloadBookTask.LoginPrompt 
{
	/**
	 * Read from the "currentUuid" intent extra; used for the bookshelf lookup, the position loader
	 * and reloadSeries.
	 */
	private String currentUuid;
	/**
	 * Null until onCreate's lookup; onPause skips the reader callback while it is null or the book
	 * is completed.
	 */
	BookInfoSource currentBook = null;
	private ItemListSheet itemSheet = null;
	/**
	 * updateStatus does nothing while any of statusIcon, titleText, primaryList or footerText is
	 * still null.
	 */
	ImageView statusIcon;
	TextView titleText;
	TextView footerText;
	/**
	 * highlightItem looks up view holders here by position in primaryItems, so the adapter's order
	 * must match that list.
	 */
	RecyclerView primaryList;
	RecyclerView secondaryList;
	private ScrollView scrollView = null;
	/**
	 * Null until the scroll view's first global layout; handleTouch returns false until then, so
	 * early touches go to the scroll view's normal handling.
	 */
	private SwipeDetector swipeDetector = null;
	private WaitDialog waitDialog;
	/**
	 * Pairs the dispatchFirst call in onPause with dispatchSecond in the next onResume, so the
	 * second is sent only after the first.
	 */
	private boolean wasPaused = false;
	/**
	 * Static, so it is shared by every instance; set by markReturnPending and cleared by the first
	 * consumeReturnPending.
	 */
	private static boolean returnPending;
	/**
	 * Static; true from onCreate until onDestroy.
	 */
	private static boolean open;
	FinishReadingPresenter presenter;
	FinishReadingAdapter primaryAdapter;
	FinishReadingAdapter secondaryAdapter;
	EpubViewerSettings viewerSettings;
	BookshelfStore2 bookshelfStore;
	BookshelfAddController bookshelfController;
	private SQLiteDatabase database;
	private RatingDao ratingDao;
	String currentUri;
	/**
	 * Set by loadStoreInfo; codeForProduct reads it, so loadStoreInfo must have run before a swipe
	 * resolves a store product.
	 */
	ReadingState viewState;
	/**
	 * Raw lists; every element is cast to ProductInfo when searched or checked.
	 */
	List primaryItems;
	List secondaryItems;
	/**
	 * Chooses whether the footer is shown when updateStatus expands the list.
	 */
	boolean footerEnabled = false;
	app.reader.glue.BaseActivity seriesInfo;
	/**
	 * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
	 * screen is in the foreground.
	 */
	private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so isOpen reports true even if a later step in onCreate fails.
		open = true;
		Intent intent = getIntent();
		currentUuid = intent.getStringExtra("currentUuid");
		currentUri = intent.getStringExtra("currentUri");
		setContentView(R.layout.activity_finish_reading);
		viewerSettings = ((ApplicationStatus) getApplication()).getViewerSettings();
		// The presenter reports back through PresenterCallback, which turns its events into
		// finishing, store navigation or messages.
		presenter = new FinishReadingPresenter(FinishReadingActivity.this,
				new PresenterCallback(), viewerSettings);
		// System back leaves the same way as the on-screen back button: finish broadcast, then
		// finish.
		OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finishAndReturn();
			}
		};
		this.getOnBackPressedDispatcher().addCallback(this, backCallback);
		bookshelfController = new BookshelfAddController(this,
				Executors.newCachedThreadPool());
		View finishReadingBackButton = findViewById(R.id.finish_reading_back_button);
		finishReadingBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAndReturn();
			}
		});
		// The close button goes through exitWithResult, which returns currentUri as an activity
		// result and sends no broadcast.
		View finishReadingCloseButton = findViewById(R.id.finish_reading_close_button);
		finishReadingCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitWithResult();
			}
		});
		// A layout mode of -1 first runs BackgroundSyncTask and starts HoldTerminalTask only when
		// it is done; any other mode starts HoldTerminalTask directly. Both completion callbacks
		// do nothing.
		int layoutMode = LayoutModes.getLayoutMode(this);
		if (-1 != layoutMode) {
			HoldTerminalTask.start(this, new HoldTerminalTask.CompletionListener() {
				@Override
				public void onComplete() {
				}
			});
		} else {
			BackgroundSyncTask.start(getApplicationContext(), new BackgroundSyncTask.SimpleCallback() {
				@Override
				public void onDone() {
					HoldTerminalTask.start(FinishReadingActivity.this.getApplicationContext(), new HoldTerminalTask.CompletionListener() {
						@Override
						public void onComplete() {
						}
					});
				}
			});
		}
		// One writable database backs both the bookshelf store and the rating DAO.
		database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
		bookshelfStore = new BookDatabase(database);
		ratingDao = new RatingDao(database);
		// bindBookDetails calls methods on the result, so the uuid from the intent must resolve to
		// a book in the store.
		currentBook = bookshelfStore.findBook(currentUuid);
		bindBookDetails(currentBook);
		// Offline, every network-only arrow and section is hidden, including adding to a shelf and
		// the book meter sync.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			findViewById(R.id.finish_comment_write_arrow).setVisibility(View.GONE);
			findViewById(R.id.finish_book_download_arrow).setVisibility(View.GONE);
			findViewById(R.id.otherBooksOfContinuationSeriesMore).setVisibility(View.GONE);
			findViewById(R.id.finish_share_book_arrow).setVisibility(View.GONE);
			findViewById(R.id.addToBookshelfLayout).setVisibility(View.GONE);
			findViewById(R.id.bookMeterSync).setVisibility(View.GONE);
		}
		DataListener dataListener = new DataListener(FinishReadingActivity.this);
		new ReadingPositionLoader(this, bookshelfStore, currentUuid, dataListener).load();
		scrollView = findViewById(R.id.otherBooksScrollView);
		// Touches on the scroll view are offered to the swipe detector first.
		scrollView.setOnTouchListener((v, event) -> handleTouch(v, event));
		// Width and height are zero before layout, so the threshold is worked out in the first
		// layout pass.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A missing extra falls back to the LEFT_TO_RIGHT ordinal.
				int dirOrdinal = intent.getIntExtra("extraPageDirectionOrdinal",
						PageDirection.LEFT_TO_RIGHT.ordinal());
				SwipeNavigator navigator = new SwipeNavigator(dirOrdinal);
				int width = scrollView.getWidth();
				int height = scrollView.getHeight();
				// Swipe threshold: 15% of the view's diagonal
				float threshold = (float) Math.sqrt(width * width + height * height) * 0.15f;
				swipeDetector = new SwipeDetector(navigator, threshold);
				// The listener removes itself, so the detector is built only once per activity
				// instance.
				scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		boolean isVerticalFlowBool = intent.getBooleanExtra("extraVerticallyBool", false);
		// The tutorial is shown only when TutorialDialog says it is due for this flow direction.
		if (TutorialDialog.shouldShowTutorial(this, isVerticalFlowBool)) {
			TutorialDialog.newInstance(this, isVerticalFlowBool).showTutorial(FinishReadingActivity.this.getSupportFragmentManager());
		}
	}

	/**
	 * Turns the four swipe directions into exit, return or resolve actions, according to the
	 * reading direction passed in the intent.
	 */
	class SwipeNavigator extends SwipeDetector.SwipeListenerAdapter {
		private final PageDirection direction;

		SwipeNavigator(int dirOrdinal) {
			// An ordinal that matches no PageDirection value leaves the default LEFT_TO_RIGHT in
			// place.
			PageDirection found = PageDirection.LEFT_TO_RIGHT;
			for (PageDirection dir : PageDirection.values()) {
				if (dir.ordinal() == dirOrdinal) {
					found = dir;
				}
			}
			this.direction = found;
		}

		// Works out, off the UI thread, what swiping past the end should do, then does it on the UI thread.
		class ActionResolver {
			/**
			 * Stays -1 until resolveAction runs; 0 means the presenter had no current book.
			 */
			private int actionCode = -1;
			/**
			 * Set only when the current product is already on the bookshelf; codes 100, 120 and
			 * 111 to 113 need it.
			 */
			private BookInfoSource targetBook = null;
			/**
			 * Set whenever the presenter has a current book; codes 200, 300, 399 and 402 need it.
			 */
			ProductInfo targetProduct = null;

			private boolean isAvailableOnDevice(BookInfoSource book) {
				return book.isAvailable(FinishReadingActivity.this);
			}

			private boolean isDownloadingOrQueued(BookInfoSource book) {
				// The book's version value is used as the uuid for the download manager, with the
				// normal-book product type.
				String uuid = book.getVersion();
				app.sync.ProductInfo.ProductType type = app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
				return BookDownloadManager.isCurrent(uuid, type)
						|| BookDownloadManager.isQueued(uuid, type);
			}

			private boolean isProgressiveStart() {
				return AppPreferences.isProgressiveStartState(FinishReadingActivity.this);
			}

			private boolean isReadyToOpenRecord(BookInfoSource book) {
				return book instanceof BookRecord
						&& ((BookRecord) book).isReadyToOpen(FinishReadingActivity.this);
			}

			/**
			 * Openable means hidden, or a BookRecord that reports it is ready to open.
			 */
			private boolean isOpenable(BookInfoSource book) {
				return book.isHidden() || isReadyToOpenRecord(book);
			}

			/**
			 * Runs on the worker thread. For a bookshelf entry it returns 100, 120 or 110 to 113;
			 * for a store product it returns 200, 300 or 399 to 402; with no current book it
			 * returns 0.
			 */
			private int computeActionCode() {
				ProductInfo currentProduct = presenter.getCurrentBook();
				if (currentProduct != null) {
					targetProduct = presenter.getCurrentBook();
					String uuid = targetProduct.getUuid();
					boolean isLocal = bookshelfStore.hasEntry(uuid);
					return isLocal ? codeForLocalBook(uuid) : codeForProduct(targetProduct);
				}
				return 0;
			}

			private int codeLoginRead(BookInfoSource book) {return 120;}

			private int codeLoginOpen(BookInfoSource book) {return 100;}

			/**
			 * The checks run in order: 110 when not openable, 113 when openable but progressive
			 * start is off, 112 when progressive start is on but the book is not a ready
			 * BookRecord (so it is hidden), and 111 otherwise.
			 */
			private int codeForUnavailable(BookInfoSource book) {
				if (!isOpenable(book)) {
					return 110;
				} else if (!isProgressiveStart()) {
					return 113;
				} else if (!isReadyToOpenRecord(book)) {
					return 112;
				} else {
					return 111;
				}
			}

			/**
			 * A download that is running or queued goes to the unavailable codes; otherwise an
			 * entry that is not on the device gives 120 and one that is gives 100.
			 */
			private int codeForLocalBook(String uuid) {
				targetBook = bookshelfStore.findBook(uuid);
				if (isDownloadingOrQueued(targetBook)) {
					return codeForUnavailable(targetBook);
				} else if (!isAvailableOnDevice(targetBook)) {
					return codeLoginRead(targetBook);
				} else {
					return codeLoginOpen(targetBook);
				}
			}

			/**
			 * Example: an off-sale digital product gives 399. An off-sale non-digital one gives
			 * 401 if reserved, else 400 while viewState reports logged in, else 402 if it can be
			 * reserved, else 200. An on-sale product gives 300 if digital and 200 if not.
			 */
			private int codeForProduct(ProductInfo product) {
				if (!product.isOnSale() && product.isDigital()) {
					return 399;
				}
				if (!product.isOnSale()) {
					if (product.isReserved()) {
						return 401;
					}
					if (viewState.isLoggedIn()) {
						return 400;
					}
					if (product.isCanReservation()) {
						return 402;
					}
				}
				return product.isDigital() ? 300 : 200;
			}

			/**
			 * Runs on the UI thread. Null targets are skipped without a message; 110, -1 and any
			 * unknown code fall to the default and do nothing.
			 */
			void performAction() {
				int code = this.actionCode;
				if (code == 0) {
					Toast.makeText(FinishReadingActivity.this, R.string.error_action_detection, Toast.LENGTH_SHORT).show();
				} else if (code == 100) {
					if (targetBook != null) {
						presenter.checkLoginThenRead(targetBook, true);
					}
				} else if (code == 120) {
					if (targetBook != null) {
						presenter.checkLoginThenOpen(targetBook, true);
					}
				} else if (code == 200 || code == 300) {
					if (targetProduct != null) {
						presenter.startReadingBook(targetProduct, true);
					}
				} else {
					switch (code) {
						case 111:
							if (targetBook != null) {
								presenter.openBookFromLocal(targetBook, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, true);
								// Codes 111 and 112 also leave this screen once the open or fetch
								// has been requested.
								finishAndReturn();
							}
							break;
						case 112:
							if (targetBook != null) {
								requestFetch(targetBook.getVersion(), FinishReadingActivity.this, targetBook);
								finishAndReturn();
							}
							break;
						case 113:
							Toast.makeText(FinishReadingActivity.this, R.string.error_not_start_read_download, Toast.LENGTH_SHORT).show();
							break;
						case 399:
							if (targetProduct != null) {
								presenter.requestPurchase(targetProduct);
							}
							break;
						case 400:
							presenter.showSimpleDialogAt(FinishReadingActivity.this, R.string.dialog_need_login_title, R.string.dialog_back);
							break;
						case 401:
							presenter.showSimpleDialogAt(FinishReadingActivity.this, R.string.alert_sold_out, R.string.dialog_back);
							break;
						case 402:
							if (targetProduct != null) {
								presenter.showDialogWithAction(FinishReadingActivity.this, R.string.alert_reserve_cancel, R.string.okmsg_book, targetProduct);
							}
							break;
						default:
							break;
					}
				}
			}

			/**
			 * Runs on the executor's thread, so only the computation happens off the UI thread;
			 * the resolver is then handed to a SecondaryRunnable posted to the UI thread.
			 */
			void resolveAction() {
				actionCode = computeActionCode();
				runOnUiThread(new SecondaryRunnable(this));
			}

			void startResolve() {
				// Each swipe gets a fresh single-thread executor; shutdown lets the queued task
				// finish and then ends the thread.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(new PrimaryRunnable(this));
				executor.shutdown();
			}
		}

		private void resolveAction() {
			new ActionResolver().startResolve();
		}

		private void finishAndReturnAction() {
			finishAndReturn();
		}

		private void exitAction() {
			exitWithResult();
		}

		/**
		 * Ordinal 0 resolves the next action and ordinal 1 exits with a result; other directions
		 * keep the adapter's handling. onSwipeRight swaps these two.
		 */
		@Override
		protected boolean onSwipeLeft() {
			switch (direction.ordinal()) {
				case 0:
					resolveAction();
					return true;
				case 1:
					exitAction();
					return true;
				default:
					return super.onSwipeLeft();
			}
		}

		@Override
		protected boolean onSwipeRight() {
			switch (direction.ordinal()) {
				case 0:
					exitAction();
					return true;
				case 1:
					resolveAction();
					return true;
				default:
					return super.onSwipeRight();
			}
		}

		@Override
		protected boolean onSwipeUp() {
			// Acts only when the scroll view is at its very top, so an ordinary upward scroll
			// inside the content is left alone.
			if (scrollView == null
					|| scrollView.getScrollY() != 0) {
				return super.onSwipeUp();
			}
			// In top-to-bottom reading a swipe up exits with a result; every other direction
			// returns to the reader through the finish broadcast.
			if (PageDirection.TOP_TO_BOTTOM == direction) {
				exitAction();
				return true;
			}
			finishAndReturnAction();
			return true;
		}

		@Override
		protected boolean onSwipeDown() {
			boolean topToBottom = PageDirection.TOP_TO_BOTTOM == direction;
			if (topToBottom) {
				// Acts only in top-to-bottom reading and only at the bottom: with content 3000
				// high, a view 1800 high and scrollY 1200, 1200 + 1800 is not below 3000, so the
				// action is resolved.
				if (scrollView == null
						|| (scrollView.getScrollY()
						+ scrollView.getHeight()) < scrollView
						.getChildAt(0).getHeight()) {
					return super.onSwipeDown();
				}
			} else {
				return super.onSwipeDown();
			}
			resolveAction();
			return true;
		}
	}

	/**
	 * Returns false until the swipe detector exists, so the touch is not consumed.
	 */
	private boolean handleTouch(View v, MotionEvent event) {
		if (swipeDetector == null) {
			return false;
		}
		return swipeDetector.onTouchEvent(event);
	}
	@Override
	protected void onDestroy() {
		// Clears the current download record before teardown, as exitWithResult does.
		BookDownloadManager.clearCurrentDownload();
		super.onDestroy();
		open = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here and set again in onStop.
		KreaderBaseActivity.sEnabled = false;
		// Must stay paired with the registration in onResume, since each pause follows a resume.
		unregisterReceiver(downloadReceiver);
		// Any pending close request from the continuations purchase screen is dropped on pause.
		if (ContinuationsPurchaseActivity.isCloseRequested()) {
			ContinuationsPurchaseActivity.setCloseRequested(false);
		}
		// The reader callback is skipped when the screen is closing, has no book, or the book is
		// completed; wasPaused then stays false, so onResume sends no second dispatch.
		if (isFinishing()
				|| currentBook == null
				|| currentBook.isCompleted()) {
			return;
		}
		PageViewActivity.CallbackHolder.dispatchFirst();
		wasPaused = true;
	}

	@Override
	protected  void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
		// The receiver is registered as not exported, so only broadcasts from this app reach it.
		registerReceiver(downloadReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
		if (wasPaused) {
			PageViewActivity.CallbackHolder.dispatchSecond();
			wasPaused = false;
		}
		// Each resume redraws the presenter's view and rebinds every row in both lists.
		presenter.refreshView();
		refreshAdapters();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppPreferences.clearUncaughtExceptionUri(this);
		KreaderBaseActivity.sEnabled = true;
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return bookshelfStore;
	}

	@Override
	protected void onDataReady() {
	}

	@Override
	protected void onStartupComplete() {
	}

	protected void markReturnPending() {
		returnPending = true;
	}

	/**
	 * Loads the series lists again, as onCreate does; the loader finds the series (seriesId) from
	 * the book just read.
	 */
	final void reloadSeries(int seriesId) {
		new ReadingPositionLoader(this, bookshelfStore, currentUuid, new DataListener(this)).load();
	}

	/** True from this screen's onCreate until its onDestroy. */
	public static boolean isOpen() {
		return open;
	}

	/**
	 * Returns true once per markReturnPending and clears the flag, so a second call returns false.
	 */
	public static boolean consumeReturnPending() {
		if (returnPending) {
			returnPending = false;
			return true;
		}
		return false;
	}

	public void onClickContinuationsBookCheckTapArea(View view) {
		presenter.onClickContinuationsBookCheckTapArea(view);
	}

	public void onContinuationsBookButton(View view) {
		presenter.onContinuationsBookButton(view);
	}

	/**
	 * Refreshes the presenter when the target is its current book, then rebinds the status icon of
	 * the first matching row in each list; a row without a bound view holder is skipped.
	 */
	public void highlightItem(String targetUuid) {
		ProductInfo current = presenter.getCurrentBook();
		if (current != null && targetUuid.equals(presenter.getCurrentBook().getUuid())) {
			presenter.refreshView();
		}
		for (int i = 0, count = primaryItems.size(); i < count; i++) {
			if (targetUuid.equals(((ProductInfo) primaryItems.get(i)).getUuid())) {
				FinishReadingViewHolder vh = (FinishReadingViewHolder) primaryList.findViewHolderForAdapterPosition(i);
				if (vh != null) {
					primaryAdapter.bindStatusIcon(vh);
				}
				break;
			}
		}
		for (int i = 0, count = secondaryItems.size(); i < count; i++) {
			if (targetUuid.equals(((ProductInfo) secondaryItems.get(i)).getUuid())) {
				FinishReadingViewHolder vh = (FinishReadingViewHolder) secondaryList.findViewHolderForAdapterPosition(i);
				if (vh != null) {
					secondaryAdapter.bindStatusIcon(vh);
				}
				break;
			}
		}
	}

	public void requestRead(ProductInfo product) {
		presenter.startReadingBook(product, false);
	}

	public void startReadingItem(ProductInfo product) {
		presenter.requestBuyOrDownload(product, false);
	}

	public void requestDownloadAndOpen(BookInfoSource book) {
		presenter.openBookFromLocal(book, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, false);
	}

	public void requestFetch(String uuid, Context context, BookInfoSource book) {
		presenter.fetchBookOrAlert(uuid, context, book);
	}

	/**
	 * Sets the checked flag on the presenter's current book and on every matching item in both
	 * lists, since the same uuid can appear in more than one.
	 */
	public void applyCheckedState(String uuid, boolean checked) {
		ProductInfo product = presenter.getCurrentBook();
		if (product != null && uuid.equals(product.getUuid())) {
			product.setChecked(checked);
		}
		primaryItems.forEach(item -> checkIfUuidMatches(uuid, checked, (ProductInfo) item));
		secondaryItems.forEach(item -> checkIfUuidMatchesAlt(uuid, checked, (ProductInfo) item));
	}

	private class PresenterCallback implements FinishReadingPresenter.FinishReadingCallback {
		@Override
		public void onFinishReading() {
			finishAndReturn();
		}

		@Override
		public void onClose() {
			refreshSourceScreen();
		}

		@Override
		public void showMessage(String uri) {
			openStoreUrl(uri);
		}

		@Override
		public void openBook(String uuid, boolean streaming, boolean preview) {
			finishToStore(uuid, streaming, preview);
		}

		@Override
		public void onNoEntry() {
			notifyMessage(R.string.subscription_no_target_message);
		}

		@Override
		public ProductInfo findBook(String uuid) {
			if (primaryItems != null) {
				Iterator it = primaryItems.iterator();
				while (it.hasNext()) {
					ProductInfo product = (ProductInfo) it.next();
					if (uuid.equals(product.getUuid())) {
						return product;
					}
				}
			}
			if (secondaryItems != null) {
				Iterator it = secondaryItems.iterator();
				while (it.hasNext()) {
					ProductInfo product = (ProductInfo) it.next();
					if (uuid.equals(product.getUuid())) {
						return product;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Tells the screen that opened the reader, as stored in PageViewActivity.sourceClass, how to
	 * refresh; any other source class gets nothing.
	 */
	private void refreshSourceScreen() {
		Class sourceClass = (Class) PageViewActivity.sourceClass;
		if (sourceClass == MyBookListActivity.class) {
			MyBookListActivity.requestReload();
		} else if (sourceClass == BookDetailViewActivity.class) {
			BookDetailViewActivity.markSuppressRefresh();
		} else if (sourceClass == BookshelfViewPagerActivity.class) {
			BookshelfViewPagerActivity.markBookshelfReady();
		}
	}

	private void bindBookDetails(BookInfoSource book) {
		bindCoverAndText(book);
		bindRating(book);
		bindCoverClick(book);
	}

	/**
	 * The cover is loaded at the size given in the image view's layout params.
	 */
	private void bindCoverAndText(BookInfoSource book) {
		ImageView cover = findViewById(R.id.bookImage01b);
		ViewGroup.LayoutParams lp = cover.getLayoutParams();
		Rect rect = new Rect(0, 0, lp.width, lp.height);
		BookImageCache.loadPermanentWithScaleType(book.getVersion(), book.getThumbnailUrl(), cover, this, null, rect, false, 1);
		((TextView) findViewById(R.id.title)).setText(book.getTitle());
		TextView authorText = findViewById(R.id.following_author_tx);
		// Tags are read as role at index 0 and author at index 1, and at least three are needed;
		// otherwise the author line is cleared.
		String[] tags = book.getTags();
		if (tags.length >= 3) {
			String roleName = tags[0];
			String authorName = tags[1];
			String rolePrefix = roleName.length() > 0
					? getString(R.string.story_list_view_special_thhe, roleName, authorName)
					: getString(R.string.story_list_view_special_the, authorName);
			CharSequence displayText;
			// With more than three tags the "more" text is added, and everything after rolePrefix
			// is drawn small; the span starts at rolePrefix.length(), so the formatted string must
			// begin with rolePrefix.
			if (tags.length > 3) {
				String moreText = getString(R.string.story_list_view_more, rolePrefix);
				SpannableString spannable = new SpannableString(moreText);
				int textSize = getResources().getDimensionPixelSize(R.dimen.game_item_text_small_size);
				spannable.setSpan(new AbsoluteSizeSpan(textSize), rolePrefix.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				displayText = spannable;
			} else {
				displayText = rolePrefix;
			}
			authorText.setText(displayText);
		} else {
			authorText.setText("");
		}
	}

	/**
	 * A click on the writer image opens the finish popup for this book, anchored under that image.
	 */
	private void bindCoverClick(BookInfoSource book) {
		ImageView writerImage = findViewById(R.id.writerImage);
		writerImage.setOnClickListener(v -> showPopupAt(writerImage, book, v));
	}

	private void bindRating(BookInfoSource book) {
		String uuid = book.getVersion();
		CustomRatingBar ratingBar = findViewById(R.id.ratingbar);
		// A negative stored rating leaves the bar at its layout default.
		int rating = ratingDao.getRating(uuid);
		if (rating >= 0) {
			ratingBar.setRating(rating);
		}
		ratingBar.setOnRatingBarChangeListener((bar, value, fromUser) -> saveRating(uuid, bar, value, fromUser));
		// The rating is fetched from the server and, on success, shown again from the DAO;
		// failures leave the local value as it is.
		RatingUpdateTask2.start(FinishReadingActivity.this, uuid, new RatingUpdateTask2.Callback() {
			@Override
			public void onSuccess() {
				// This sets the bar in code, which fires the change listener with fromUser false;
				// saveRating then sees the stored value and returns without storing or sending it.
				ratingBar.setRating(ratingDao.getRating(uuid));
			}

			@Override
			public void onError(ApiResultCode code) {

			}
		});
	}

	/**
	 * Collapsed hides the list and footer; expanded shows the list and shows the footer only when
	 * footerEnabled. The expanded state is saved to preferences in every branch.
	 */
	final void updateStatus(boolean expanded) {
		if (titleText == null
				|| statusIcon == null
				|| primaryList == null
				|| footerText == null) {
			return;
		}
		if (!expanded) {
			titleText.setText(R.string.dialog_other_book);
			statusIcon.setImageResource(R.drawable.item_not_open);
			primaryList.setVisibility(View.GONE);
			footerText.setVisibility(View.GONE);
			AppPreferences.setSeriesExpand(FinishReadingActivity.this, expanded);
		} else {
			titleText.setText(R.string.dialog_other_book_);
			statusIcon.setImageResource(R.drawable.item_opened);
			primaryList.setVisibility(View.VISIBLE);
			if (footerEnabled) {
				footerText.setVisibility(View.VISIBLE);
				AppPreferences.setSeriesExpand(FinishReadingActivity.this, expanded);
			} else {
				footerText.setVisibility(View.GONE);
				AppPreferences.setSeriesExpand(FinishReadingActivity.this, expanded);
			}
		}
	}

	private void showPopupAt(ImageView anchorView, final BookInfoSource book, final View dummyView) {
		// Example: end padding 24 gives an x offset of 12; an anchor whose top in the window is at
		// 400, 120 high with 20 bottom padding, puts the popup at y 500.
		int padding = anchorView.getPaddingEnd() / 2;
		int[] position = new int[2];
		anchorView.getLocationInWindow(position);
		int y = position[1] + anchorView.getHeight() - anchorView.getPaddingBottom();
		FinishPopup popup = new FinishPopup(this);
		popup.showAt(book, padding, y, new ActionListener(FinishReadingActivity.this, book));
	}

	private static void noOpClick(View v) {
	}

	/**
	 * Only results sent under the follow dialog's request key are handled, and only result 0 shows
	 * the confirmation; a missing result gives -1 and is ignored.
	 */
	private void onFollowResult(String requestKey, Bundle result) {
		if (!"FollowAuthorDialog.request_key".equals(requestKey)) {
			return;
		}
		int resultKey = result.getInt("FollowAuthorDialog.result_key", -1);
		if (resultKey == 0) {
			showUpdateDialog(result.getBoolean("result_key_is_update_bool"));
		}
	}

	private void showUpdateDialog(boolean isUpdate) {
		jp.galnorex.kreader.android.epub.widget.CustomDialog.Builder builder = new jp.galnorex.kreader.android.epub.widget.CustomDialog.Builder(this);
		if (isUpdate) {
			builder.setMessage(R.string.follow_author_updated);
		} else {
			builder.setMessage(R.string.follow_author_followed);
		}
		android.app.Dialog popup = builder.build();
		popup.show();
		// A separate thread waits about one second and then dismisses the popup.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}
				popup.dismiss();
			}
		}.start();
	}

	private void setupFollowButton(List authors) {
		View followBtn = findViewById(R.id.following_bt);
		// With no authors the follow button is hidden and its click handler removed.
		if (authors.isEmpty()) {
			followBtn.setVisibility(View.GONE);
			followBtn.setOnClickListener(null);
			return;
		}
		ChecklistViewModel.ChecklistViewModelFactory factory = new ChecklistViewModel.ChecklistViewModelFactory(authors);
		// ViewModelProvider returns the same view model for this activity on later calls, so the
		// author list given to the factory applies only when the view model is first created.
		ViewModelProvider provider = new ViewModelProvider(this, factory);
		ChecklistViewModel viewModel = provider.get(ChecklistViewModel.class);
		viewModel.getUiStateLiveData().observe(this, uiState -> handleUiState((ChecklistViewModel.UiState) uiState));
		FragmentManager fm = FinishReadingActivity.this.getSupportFragmentManager();
		String key = "FollowAuthorDialog.request_key";
		// Registered under the same key that onFollowResult checks, with this activity as the
		// lifecycle owner.
		fm.setFragmentResultListener(key, this, (requestKey, result) -> onFollowResult(requestKey, result));
		followBtn.setVisibility(View.VISIBLE);
		followBtn.setOnClickListener(v -> showFollowDialog(fm, v));
	}

	private static void showFollowDialog(FragmentManager fm, View anchor) {
		FollowAuthorDialog dialog = FollowAuthorDialog.newInstance();
		dialog.show(fm);
	}

	/**
	 * Any state other than loading closes the wait dialog.
	 */
	private void handleUiState(ChecklistViewModel.UiState uiState) {
		if (uiState instanceof ChecklistViewModel.UiState.LoadingState) {
			showWaitDialog();
		} else {
			dismissWaitDialog();
		}
	}


	/**
	 * Created lazily and never shown twice; setProgressMessage swaps in a new instance with a
	 * message.
	 */
	final void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = new WaitDialog(this);
			waitDialog.setCancelable(false);
		}
		if (waitDialog.isShowing()) {
			return;
		}
		waitDialog.show();
	}

	/**
	 * The next showWaitDialog shows this message; an open dialog is closed first.
	 */
	final void setProgressMessage(int messageRes) {
		dismissWaitDialog();
		waitDialog = new WaitDialog(this, messageRes);
		waitDialog.setCancelable(false);
	}

	final void dismissWaitDialog() {
		if (waitDialog == null) {
			return;
		}
		if (!waitDialog.isShowing()) {
			return;
		}
		waitDialog.dismiss();
	}

	final void showSelectedDialog(List entries, Map bodyData, List peopleList) {
		// One entry picks the singular title and more picks the plural one; either way the count
		// is formatted in. The "name" entry of bodyData becomes the message, and the dialog closes
		// itself after about one second.
		int baseTitle = entries.size() == 1 ? R.string.already_active_selected : R.string.already_active_selected_;
		String title = String.format(getString(baseTitle), entries.size());
		CustomDialog dialog = new CustomDialog.CustomDialogBuilder(this)
				.setTitle(title)
				.bindList(bodyData, peopleList)
				.setMessage((String) bodyData.get("name"))
				.create();
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {}
				dialog.dismiss();
			}
		}.start();
	}

	private static void checkIfUuidMatches(String target, boolean state, ProductInfo product) {
		if (target.equals(product.getUuid())) {
			product.setChecked(state);
		}
	}

	/**
	 * The buyable flag picks the title and message; yes opens the store URL given as id, and no
	 * does nothing.
	 */
	private void showConfirmDialog(final boolean buyable, final String id, final View v) {
		InputDialog.Builder builder = new InputDialog.Builder(FinishReadingActivity.this);
		if (buyable) {
			builder.setTitle(R.string.dialog_need_login_title);
			builder.setMessage(R.string.dialog_back);
		} else {
			builder.setTitle(R.string.remove_book_dialog_title);
			builder.setMessage(R.string.okmsg_book);
		}
		builder.setPositiveButton(R.string.okyesmsg, view -> onStoreUrlClick(id, view));
		builder.setNegativeButton(R.string.nomsg_book, view -> noOpClick(view));
		builder.setCancelable(true);
		builder.create().show();
	}

	private void onStoreUrlClick(final String uri, final View view) {
		openStoreUrl(uri);
	}

	/**
	 * Leaves through the finish broadcast, with finishToStore set and the URL to open.
	 */
	final void openStoreUrl(String uri) {
		Intent intent = finishBroadcast(viewerSettings.isBookMarkSaveChk(), currentUri)
				.putExtra("finishToStore", true)
				.putExtra("finishToStoreUrl", uri);
		sendAndFinish(intent);
	}

	final void addBookToShelf(BookInfoSource book) {
		// The notification shows at once, while the shelf data is built in the background and the
		// sheet appears when that finishes.
		notifyMessage(R.string.add_book_to_shelf);
		showShelfSelector(this, Collections.singletonList(book));
	}

	final void runBookMeterSync(BookInfoSource book) {
		// The sync runs with the book's version value, and a ShareListener bound to this screen
		// receives its outcome.
		new BookMeterSyncTask(FinishReadingActivity.this, book.getVersion(),
				new ShareListener(FinishReadingActivity.this, FinishReadingActivity.this)).execute(new Void[0]);
	}

	final void shareBook(BookInfoSource book) {
		ShareHelper.shareInBackground(FinishReadingActivity.this, book);
	}

	/**
	 * Both reload and showLogin end here: the source screen is told to refresh and the reader gets
	 * the finish broadcast.
	 */
	private void handleBack() {
		refreshSourceScreen();
		finishAndReturn();
	}

	private void finishAndReturn() {
		// The bookmark-save setting is sent as goto_head for the reader to act on.
		boolean checked = viewerSettings.isBookMarkSaveChk();
		Intent intent = finishBroadcast(checked, currentUri);
		sendAndFinish(intent);
	}

	/**
	 * Unlike the broadcast exits, this sets RESULT_OK with currentUri for the caller and finishes.
	 */
	private void exitWithResult() {
		BookDownloadManager.clearCurrentDownload();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("currentUri", currentUri);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void finishToStore(String target, boolean finishToStore, boolean isLoading) {
		boolean checked = viewerSettings.isBookMarkSaveChk();
		// The second and third arguments go into the finishToStoreIsAdult and finishToStoreIsWauri
		// extras, in that order.
		Intent intent = finishBroadcast(checked, currentUri)
				.putExtra("finishToStore", true)
				.putExtra("finishToStoreUuid", target)
				.putExtra("finishToStoreIsAdult", finishToStore)
				.putExtra("finishToStoreIsWauri", isLoading);
		sendAndFinish(intent);
	}

	private void sendAndFinish(Intent intent) {
		// The given intent is sent before the bookInfoSendOnly broadcast, and the screen finishes
		// only after both.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bookInfoBroadcast());
		finish();
	}

	/**
	 * The read button's state for the next volume (primary): logged in, on sale, and its uuid.
	 */
	final void loadStoreInfo(app.reader.glue.BaseActivity series, ProductInfo primary, ProductInfo secondary) {
		// primary may be null; the on-sale flag is then false and the uuid null.
		viewState = new ReadingState(LoginState.needsLogin(this), primary != null && primary.isOnSale(),
				primary == null ? null : primary.getUuid());
		updateSections(viewState, primary, secondary);
	}

	// The finish popup's restart reads the book again from its head.
	final void restartReading(BookInfoSource book) {
		presenter.onBookReadComplete(book, book.getVersion());
	}

	// The finish popup's next book is the continuation button's action.
	final void openNextBook(BookInfoSource book) {
		presenter.onContinuationsBookButton(null);
	}

	final void updateSections(ReadingState state, ProductInfo primary, ProductInfo secondary) {
		TextView sectionHeader = (TextView) findViewById(R.id.finish_book_download_title);
		Button readBtn = (Button) findViewById(R.id.following_read_bt);
		Button followBtn = (Button) findViewById(R.id.following_bt);
		// The header, read button and follow button are shown only when there is a primary item
		// and no secondary one.
		if (primary == null || secondary != null) {
			sectionHeader.setVisibility(View.GONE);
			readBtn.setVisibility(View.GONE);
			followBtn.setVisibility(View.GONE);
			return;
		}
		sectionHeader.setVisibility(View.VISIBLE);
		setupReadButton(state.canRead(), state.isLoggedIn(), state.getUuid());
		// Global products stop after the read button, so setupFollowButton is not called for them.
		if (primary.isGlobal()) {
			return;
		}
		setupFollowButton(primary.getAuthors());
	}

	private void setupReadButton(boolean canRead, boolean isLoggedIn, String id) {
		Button readBtn = (Button) findViewById(R.id.following_read_bt);
		// When reading is not possible the button is hidden and its handler dropped, so a stale
		// uuid cannot be used.
		if (!canRead) {
			readBtn.setVisibility(View.GONE);
			readBtn.setOnClickListener(null);
			return;
		}
		readBtn.setVisibility(View.VISIBLE);
		readBtn.setOnClickListener(v -> showConfirmDialog(isLoggedIn, id, v));
	}

	private void saveRating(String uuid, RatingBar ratingBar, float rating, boolean fromUser) {
		// A refresh that only shows the stored rating, or none (0), is not stored or sent again.
		if ((int) rating == Math.max(0, ratingDao.getRating(uuid))) {
			return;
		}
		// Example: stored 3 and a new value of 4 updates the row; with no stored row a value of 2
		// inserts one. Either way the value is then registered with the server.
		boolean hasRating = ratingDao.hasRating(uuid);
		if (hasRating) {
			ratingDao.updateRating(uuid, (int) rating);
		} else {
			ratingDao.insertRating(uuid, (int) rating);
		}
		RatingRegisterTask.register(this, uuid, (int) rating);
	}

	/**
	 * A bare notice to the reader's receiver, sent after each finish broadcast.
	 */
	private static Intent bookInfoBroadcast() {
		return broadcastIntent("bookInfoSendOnly");
	}

	/**
	 * The finish action carries goto_head and the book's uri for the reader.
	 */
	private static Intent finishBroadcast(boolean keepOpen, String uri) {
		return broadcastIntent("finish")
				.putExtra("goto_head", keepOpen)
				.putExtra("currentUri", uri);
	}

	/**
	 * Every broadcast to the reader uses one action string and says what to do in the "action"
	 * extra.
	 */
	private static Intent broadcastIntent(String action) {
		return new Intent("PageViewActivityLocalBroadcastReceiver")
				.putExtra("action", action);
	}

	/**
	 * Rebinds every row in place without structural changes; either adapter may still be null
	 * before the lists are set up.
	 */
	final void refreshAdapters() {
		if (primaryAdapter != null) {
			primaryAdapter.notifyItemRangeChanged(0, primaryAdapter.getItemCount());
		}
		if (secondaryAdapter != null) {
			secondaryAdapter.notifyItemRangeChanged(0, secondaryAdapter.getItemCount());
		}
	}


	final void dismissItemSheet() {
		if (itemSheet != null) {
			itemSheet.hideSheet();
		}
		// Cleared even when no sheet was open, so the next showItemSheet always starts fresh.
		itemSheet = null;
	}

	final void notifyMessage(int messageRes) {
		// The app name is the title and the class name the tag of the notice.
		CharSequence title = getText(R.string.app_name);
		String tag = getClass().getName();
		CharSequence text = getText(messageRes);
		Notifier.show(this, title, tag, text);
	}

	private static void checkIfUuidMatchesAlt(String targetUuid, boolean linked, ProductInfo linkedItem) {
		if (targetUuid.equals(linkedItem.getUuid())) {
			linkedItem.setChecked(linked);
		}
	}

	private void showShelfSelector(Context context, List list) {
		// The shelf data is built in the background, and the result comes back to
		// handleShelfResult with the same context.
		ShelfBookMapBuilder.runInBackground(context, list, result -> handleShelfResult(context, result));
	}

	private void handleShelfResult(Context context, BookshelfAddController.ShelfResult result) {
		// Any result other than an error carries the loaded shelf context.
		if (!(result instanceof BookshelfAddController.ShelfResult.ErrorResult)) {
			// Any non-error result is cast to SuccessResult, so no third kind of result may reach
			// this point.
			showItemSheet(context,
					(ShelfBookMapBuilder.ShelfAddContext) ((BookshelfAddController.ShelfResult.SuccessResult) result).data);
		}
	}

	private void showItemSheet(Context context, ShelfBookMapBuilder.ShelfAddContext blockReference) {
		// Closes any sheet already open, so at most one is shown at a time.
		dismissItemSheet();
		itemSheet = new ItemListSheet(blockReference.context, blockReference.fragmentManager, blockReference.bookDatabase, blockReference.bookshelfDao, blockReference.shelfDao, blockReference.books, blockReference.shelves);
		itemSheet.setCallback(new ShelfCallback(FinishReadingActivity.this, context));
		itemSheet.showSheet();
	}

	/**
	 * Each download callback tells the presenter about the change and then rebinds both lists so
	 * the status icons follow.
	 */
	@Override
	public void onDownloadComplete(String productId, BookEntry entry) {
		presenter.onBookDownloaded(productId, entry);
		refreshAdapters();
	}

	@Override
	public void onDownloadFailed(String productId, BookEntry entry) {
		// Both failure kinds let the base class act first and then treat the book as removed.
		super.onDownloadFailed(productId, entry);
		presenter.onBookRemoved(productId);
		refreshAdapters();
	}

	@Override
	public void onDownloadCancel(String productId) {
		presenter.onBookCancelled(productId);
		refreshAdapters();
	}

	@Override
	public void onDownloadCancelComplete(String productId, BookEntry entry) {
		presenter.onBookUpdated(productId, entry);
		refreshAdapters();
	}

	@Override
	public void onDownloadFailedForMaintenance(String productId, BookEntry entry) {
		super.onDownloadFailedForMaintenance(productId, entry);
		presenter.onBookRemoved(productId);
		refreshAdapters();
	}

	@Override
	public void reload() {
		handleBack();
	}

	@Override
	public void onDownloadStart(String productId) {
		presenter.onBookRefreshed(productId);
		refreshAdapters();
	}

	@Override
	public void onDownloadAddList(String productId) {
		presenter.onBookRefreshed(productId);
		refreshAdapters();
	}

	@Override
	public void showLogin() {
		handleBack();
	}

	@Override
	public void onDownloadCompleteViewReservation(BookInfoSource book) {
		// A visible book on a device without the fonts first offers the font download. Confirm or
		// cancel refreshes the item and stays on this screen, while completion runs this method
		// again, which takes the other branch once the fonts are installed.
		if (!book.isHidden() && !FontInstaller.areFontsInstalled(this)) {
			FontDownloader downloader = new FontDownloader(this);
			String message = getString(R.string.download_message);
			FontDownloader.FontDownloadCallback callback = new FontDownloader.FontDownloadCallback() {
				@Override
				public void onConfirm() {
					presenter.onBookUpdated(book.getVersion(), null);
					refreshAdapters();
				}

				@Override
				public void onCancel() {
					presenter.onBookUpdated(book.getVersion(), null);
					refreshAdapters();
				}

				@Override
				public void onComplete() {
					onDownloadCompleteViewReservation(book);
				}
			};
			downloader.showFontDownloadDialog(message, callback);
		} else {
			// Otherwise the base handling runs, the source screen is told to refresh, and the
			// reader gets the finish broadcast.
			super.onDownloadCompleteViewReservation(book);
			refreshSourceScreen();
			finishAndReturn();
		}
	}

	/**
	 * These public static wrappers let code outside this class reach private methods on a given
	 * instance.
	 */
	public static void showAuthorDialogStatic(FinishReadingActivity activity, boolean buyable, String id, View v) {
		activity.showConfirmDialog(buyable, id, v);
	}

	public static boolean onTouchStatic(FinishReadingActivity activity, View v, MotionEvent event) {
		return activity.handleTouch(v, event);
	}

	public static void showPopupFromView(FinishReadingActivity activity, ImageView anchorView, BookInfoSource book, View dummyView) {
		activity.showPopupAt(anchorView, book, dummyView);
	}

	public static void saveRatingStatic(FinishReadingActivity activity, String uuid, RatingBar ratingBar, float rating, boolean fromUser) {
		activity.saveRating(uuid, ratingBar, rating, fromUser);
	}

	public static void setFlagIfUuidMatchesStatic(String target, boolean state, ProductInfo product) {
		checkIfUuidMatches(target, state, product);
	}

	public static void setFlagForUuidStatic(String targetUuid, boolean linked, ProductInfo linkedItem) {
		checkIfUuidMatchesAlt(targetUuid, linked, linkedItem);
	}

	public static void handleFinishActionStatic(FinishReadingActivity activity, Context context, BookshelfAddController.ShelfResult result) {
		activity.handleShelfResult(context, result);
	}

	public static void ignoreClickStatic(View v) {
		noOpClick(v);
	}
}
