package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.reader.view.BookPageKey;
import app.reader.view.LinkFilter;
import app.reader.view.Orientation;

import app.bookshelf.ui.BookInfoSource;
import app.db.DatabaseHelper;
import app.db.BookshelfStore2;
import app.db.SkinRepository;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import app.sync.LoginTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.o_2;
import java.util.Map;
import epub.Rendition2;
import epub.EpubPublication;
import epub.PublicationSource;
import epub.PackSource;
import epub.PageDirection;
import epub.PageDisplayMode;
import app.books.api.EpubInfo;
import app.font.FontNames;
import app.license.NamedNumber;
import app.license.BookSource;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.UriSource;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

	public static final String EXTRA_BOOK_PATH;
	public static final String EXTRA_HIGHLIGHT_KEY;

	private OrientationEventListener orientationListener;
	private boolean analysisFinished = false;
	String bookId4;
	private String bookUrl;
	private NamedNumber bookmarkRepository;
	BookInfoSource book;
	SkinRepository highlightStore;
	BookshelfStore2 bookRepository;
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private LinearLayout toolbarLayout;
	private View contentView;
	private View contentView2;
	private String bookId2;
	private String bookId;
	private int lastScrollY = 0;
	private int pageIndex = 0;
	private boolean paused = false;
	private boolean isLoading = false;
	private boolean finishing = false;
	private boolean isVisible = true;
	private boolean pendingFlag;
	private boolean pendingReload;
	private float density;
	private BookSource currentContent;
	private o_2 bookSession;
	BookPageView pageView;
	protected Rendition2 bookPackage;
	protected EpubPublication container;
	private BookPageKey currentItem;
	int currentPage;
	int requestedIndex = -1;


	private TextView bottomLeftLabel;
	/**
	 * Shared by all instances; loadBook clears it before each pending load.
	 */
	public static boolean amountReadPagesAdded = false;

	/**
	 * コールバックのリスナー設定、リスナーある状態での処理実施
	 */
	public static abstract class CallbackHolder {
		/**
		 * Holds one listener at a time; a new setCallback replaces it, and null makes notifyNext
		 * and notifyPrev do nothing.
		 */
		private static CallbackListener listener;

		public static void setCallback(CallbackListener listener) {
			CallbackHolder.listener = listener;
		}

		public static void notifyNext() {
			if (listener != null) {
				listener.onNext();
			}
		}

		public static void notifyPrev() {
			if (listener != null) {
				listener.onPrev();
			}
		}

		/**
		 * コールバック処理のリスナーインタフェース
		 */
		public interface CallbackListener {
			void onNext();

			void onPrev();
		}
	}

	/**
	 * Applies the saved bookmark first, so a path passed in EXTRA_BOOK_PATH, applied later,
	 * replaces it. Ends by opening the book directly, or by handing off to postPageLoad when
	 * pendingFlag is set.
	 */
	private void loadBook(Uri uri, Bundle bundle) {
		String string = null;
		if (bundle != null) {
			string = bundle.getString("_BOOKMARK");
			if (!StringUtil.isNullOrEmpty(string)) {
				book.setAuthorKana(string);
				KReaderLog.debug("load bookmark from bundle : " + string);
			}

		}

		UriSource source = createDocumentLoader(uri);
		// Only FILE_NOT_FOUND and IO_ERROR stop loading; any other error type falls through and
		// loading continues.
		if (source.getErrorType() != null) {
			if (source.getErrorType() == UriSource.ErrorType.FILE_NOT_FOUND) {
				showFileNotFound();
				return;
			}
			if (source.getErrorType() == UriSource.ErrorType.IO_ERROR) {
				showFileNotFound();
				return;
			}
		}

		PublicationSource container = source.createReader();
		// A null reader or writer is only logged; bookPackage then keeps whatever value it had
		// before.
		if (container == null) {
			KReaderLog.error("container is null");
		} else {
			PackSource pub = source.createWriter();
			if(pub == null) {
				KReaderLog.error("publication is null");
			} else {
				this.bookPackage = (Rendition2) source.createWriter();
			}
		}

		if (!this.isPagingSupported()) {
			this.container = (EpubPublication) source.createReader();
			this.container.setPageDirection(PageDirection.LEFT_TO_RIGHT);
		}

		if (BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) {
			this.pageView.setSlideAnimationDuration(this.getViewerSettings().getSlideAnimationDuration());
		}

		if (BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) {
			this.pageView.setSlideAnimationDuration(this.getViewerSettings().getSlideAnimationDuration());
		}

		if (this.book.isHidden()) {
			this.bookSession.a0(false);
			this.pageView.setSlideAnimationDuration(this.getLayoutWidth());
			if (this.isPagingSupported()) {
				this.bookSession.S(0);
				this.pageView.setKeepScale(true);
				if (this.getViewerSettings().getOrientation() == Orientation.VERTICAL) {
					this.bookSession.T(o_2.c_2.SINGLE_SCROLLABLE);
				}
			}
		} else {
			this.bookSession.N(this.getViewerSettings().getTextSize());
			if (this.getViewerSettings().isTextSizeShared()) {
				this.bookSession.d0(this.getViewerSettings().getTextSize());
			}

			// -1 is passed when brightness control is off, so any stored level is ignored.
			int light = this.getViewerSettings().isBrightnessEnabled() ? this.getViewerSettings().getBrightness() : -1;
			this.setBrightness(light);
			this.applyMargins(this.getViewerSettings().getMarginTop(), this.getViewerSettings().getMarginSide(), this.getViewerSettings().getMarginBottom());
			this.applyColorTheme(this.getViewerSettings().getColorTheme());
			this.bookSession.a0(this.getViewerSettings().isPageAnimationEnabled());
			this.bookSession.b0(this.getViewerSettings().isPageAnimationEnabled());
			this.bookSession.R(12);
			this.bookSession.Q(FontNames.serifFontName);
			source.setListener(PageDisplayMode.SHOWN_AS_NORMAL_PAGES);
		}

		// The scramble key and file listener are set only when the book is bookmarked and its sync
		// state is ready.
		if (this.book.isBookmarked() && this.book.getSyncState().isReady()) {
			this.pageView.setFileScrambleKey(bookmarkRepository.getNumber());
			KReaderLog.debug("FileScrambleKey set");
			KReaderLog.debug("FileScrambleKey get");
			this.pageView.setFileScrambleListener(new LinkFilter() {
				@Override
				public boolean matches(String str) {
					KReaderLog.debug("FileScrambleListener : onFileRead : href : " + str);
					if (!StringUtil.isNullOrEmpty(str)) {
						// PNG paths match only when they equal the current content's path. JPEG
						// paths always match, in all-lowercase or all-uppercase form only:
						// "p/1.jpg" matches, "p/1.Jpg" does not.
						if ((str.endsWith(AppStrings.suffixA) || str.endsWith(".PNG")) && PageViewActivity.this.currentContent != null && !StringUtil.isNullOrEmpty(PageViewActivity.this.currentContent.getPath()) && str.equals(PageViewActivity.this.currentContent.getPath())) {
							return true;
						}
						return str.endsWith(".jpg") ? true : (str.endsWith(".JPG") ? true : (str.endsWith(".jpeg") ? true : str.endsWith(".JPEG")));
					} else {
						return false;
					}
				}
			});
		}

		if (!this.isPagingSupported()) {
			String cacheText = ContentsCache.readCacheFile(this.getApplicationContext(), this.bookId4);
			if (cacheText != null) {
				this.pageView.S0(cacheText);
			}
		}

		// Highlights load when no mark memo is needed or the book is completed.
		if (!this.needsMarkMemo() || this.book.isCompleted()) {
			String highlightData = this.highlightStore.getValue(this.bookId4);
			if (highlightData != null) {
				this.pageView.setTextHighlightData(highlightData);
			}
		}

		// The path is URI-decoded only for completed books; otherwise it is used as passed.
		if (!this.book.isCompleted()) {
			this.bookId2 = this.getIntent().getStringExtra(EXTRA_BOOK_PATH);
		} else {
			this.bookId2 = Uri.decode(this.getIntent().getStringExtra(EXTRA_BOOK_PATH));
		}

		if (!StringUtil.isNullOrEmpty(this.bookId2)) {
			// The extra is removed so a later load with the same intent doesn't apply this
			// position again.
			this.getIntent().removeExtra(EXTRA_BOOK_PATH);
			this.book.setAuthorKana(this.bookId2);
			this.bookRepository.insertBook(this.book, this.bookId2, -1L, this.book.getFontSize(), this.book.isDownloadComplete(), -1L);
			// Needs at least one character inside the parentheses: "solnevex(/6/4!/4/2)" matches,
			// "solnevex()" does not.
			if (this.bookId2.matches("^epubcfi\\(.+\\)$")) {
				String highlightKey = this.getIntent().getStringExtra(EXTRA_HIGHLIGHT_KEY);
				if (!StringUtil.isNullOrEmpty(highlightKey) && highlightKey.equals(AppStrings.extraMarker)) {
					// Alpha 150 of 255 is about 59% opacity.
					this.currentItem = new BookPageKey("id", this.bookId2, "extra", Color.argb(150, 255, 140, 0));
				}
			}
		}

		// Without pendingFlag the book opens at the stored path, or with no start position when
		// that path is empty, and the read-pages and postPageLoad steps below are skipped.
		if (!this.pendingFlag) {
			if (!StringUtil.isNullOrEmpty(this.book.getFilePath())) {
				KReaderLog.debug("openBook bookmark : " + this.withCfiPrefix(this.book.getFilePath()));
				this.pageView.b1(source.createReader(), Uri.parse(this.withCfiPrefix(this.book.getFilePath())));
			} else {
				this.pageView.b1(source.createReader(), null);
			}
			return;
		}

		this.setAmountReadPages(lastScrollY);
		// Reset on every pending load, so each one can add read pages once.
		amountReadPagesAdded = false;
		// The repository is taken and then cleared, so each stored value reaches postPageLoad
		// once.
		EpubInfo epubInfo = ((ApplicationStatus)getApplication()).getDataRepository();
		((ApplicationStatus) getApplication()).setDataRepository(null);
		postPageLoad(this.pageIndex, this.lastScrollY, epubInfo, source);
	}

	@Override
	public void showReadingPointError() {
		showToast(2131756006, null, true);
	}

	public void showErrorDialog(){
		new AlertDialog.Builder(new ContextThemeWrapper(this, 2131820813))
				.setMessage(2131756194)
				.setPositiveButton(2131756185, null)
				.show();
	}

	public void shareToSns(String text, Map actions) {
		// Every failure path falls back to shareBook; the choice dialog appears only on success
		// when posting is allowed.
		LoginTask check = new LoginTask(this, bookId4, new LoginTask.Callbacks() {
			@Override
			public void onNetworkError() {
				shareBook();
			}

			@Override
			public void onLoginFailed() {
				shareBook();
			}

			@Override
			public void onServerMaintenance() {
				shareBook();
			}

			@Override
			public void onUnexpectedError() {
				if (!KReaderLog.enabled) {
					shareBook();
				} else {
					KReaderLog.debug("SNS\u6295\u7a3f\u53ef\u5426\u914d\u4fe1API\u53d6\u5f97\u5931\u6557");
					shareBook();
				}
			}

			@Override
			public void onSuccess(Context context, boolean allowed, String copyRightString) {
				if(KReaderLog.enabled) {
					KReaderLog.debug("copyRightString:" + copyRightString);
				}
				PageViewActivity.this.setCopyright(copyRightString);
				if(!allowed) {
					if(KReaderLog.enabled) {
						KReaderLog.debug("\u3053\u306e\u672c\u306fSNS\u6295\u7a3f\u8a31\u53ef\u3055\u308c\u3066\u3044\u306a\u3044\u66f8\u7c4d\u3067\u3059");
					}

					PageViewActivity.this.shareBook();
				} else {
					PageViewActivity.this.showChoiceDialogWithActions(text, actions);
				}

			}
		});
		check.executeSerially(new Void[0]);
	}

	@Override
	public void onMarkMemoError() {
		showToast(2131756058, null, true);
	}

	protected void showFileNotFound() {
		PageViewActivity.ExitConfirmDialog.newInstance(PageViewActivity.this).show(PageViewActivity.this.getSupportFragmentManager(), "fileNotFound");
	}

	@Override
	public void showBookmarkError() {
		showToast(2131756413, null, true);
	}

	public static class ExitConfirmDialog extends DialogFragment {

		/**
		 * Static, so the dialog acts on the activity passed to the most recent newInstance call.
		 */
		static PageViewActivity activity;

		public static PageViewActivity.ExitConfirmDialog newInstance(PageViewActivity a) {
			PageViewActivity.ExitConfirmDialog fragment = new PageViewActivity.ExitConfirmDialog();
			activity = a;
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2131820813));
			builder.setMessage(2131756193);
			builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ExitConfirmDialog.activity.finish();
				}
			});
			// Not cancelable, so the button is the only way out, and it finishes the activity.
			builder.setCancelable(false);
			return builder.create();
		}
	}
}
