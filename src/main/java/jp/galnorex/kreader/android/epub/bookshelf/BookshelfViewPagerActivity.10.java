package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.Book;
import app.bookshelf.ui.BookshelfSortOrder;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import app.sync.ShelfLoadTask;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements
		BookshelfAdapter4.ItemBinder,
		GroupDetailShelfView.ShelfActionListener,
		BookPagerAdapter.PageViewProvider,
		ViewPager.OnPageChangeListener {

	private static boolean sFlag;

	// ---- State ----

	private AlertDialog confirmDialog;

	private Book currentBook;

	private Toolbar toolbar;

	/** Shelf name shown in the toolbar. */
	private TextView titleView;

	/** Subtitle TextView. */
	private TextView subtitleView;

	TextView countView;

	private RelativeLayout contentLayout;

	ImageView coverView;

	private ImageView bookmarkView;

	private Drawable backgroundDrawable;

	long shelfId;

	SQLiteDatabase database;
	BookshelfDao2 shelfRepository;
	BookDatabase bookRepository;

	private CoverDao progressStore;

	private boolean hasPendingSync = false;

	/** Alpha applied to the toolbar background (255 = fully opaque). */
	private int dimAlpha = 255;

	final LinkedList pendingBooks = new LinkedList<>();

	/** Returns the bookshelf IDs sorted by the saved order setting. */
	public List loadShelfIds() {
		List<Long> ids = new ArrayList<>();
		final String orderByColumn;
		final SharedPreferences prefs = getSharedPreferences("bookshelvesSetting", Activity.MODE_PRIVATE);
		// With no saved setting, the value of CREATE_AT is used. An unrecognised stored value
		// passes an empty column name to the query.
		final int order = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
		switch (order) {
			case 0:
				orderByColumn = "_name";
				break;
			case 1:
				orderByColumn = "_create_at";
				break;
			case 2:
				orderByColumn = "_last_add_book_at";
				break;
			case 3:
				orderByColumn = "_display_order";
				break;
			default:
				orderByColumn = "";
		}

		BookshelfDao2.ShelfSummary[] summaries = shelfRepository.getShelfSummaries(orderByColumn);
		final int size = summaries.length;
		for (int i = 0; i < size; i++) {
			ids.add(summaries[i].id);
		}
		return ids;
	}

	private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

	@Override
	public void onDownloadCancelComplete(String uuid, BookEntry bookEntry) {
		// The confirmation dialog is closed before the book row is refreshed, and the field is
		// cleared so a later call does not dismiss it again.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		refreshBook(uuid);
	}

	/** Returns the currently displayed shelf ID. */
	public Long getShelfId() {
		return (long) shelfId;
	}

	/** Returns the shelf ID as an int. */
	public int getShelfIdInt() {
		// A narrowing cast, so IDs outside the int range wrap.
		return (int) shelfId;
	}

	@Override
	public void onDownloadAddList(String uuid) {
		// Runs at most once per pending flag. The flag is cleared only after the views are
		// refreshed.
		if (!hasPendingSync) {
			return;
		}
		updateRecyclerViews();
		hasPendingSync = false;
	}

	/**
	 * Returns the book database.
	 */
	protected BookDatabase getShelfSettings() {
		return bookRepository;
	}

	/**
	 * Updates the toolbar header for the current shelf.
	 */
	public void refreshHeader() {
		// Nothing is changed when no shelf page is current or its list has no adapter.
		BookshelfViewGroup view = (BookshelfViewGroup) getCurrentShelfView();
		if (view == null) return;
		RecyclerView dy = view.findViewById(R.id.recycler_view);
		BookshelfAdapter4 adapter = (BookshelfAdapter4) dy.getAdapter();
		if (adapter == null) return;

		updateShelfHeader(
				shelfId,
				adapter,
				titleView,
				subtitleView,
				countView,
				toolbar,
				backgroundDrawable,
				bookmarkView,
				coverView,
				dy,
				adapter.getBooks(),
				view
		);
	}

	@Override
	public void onBookUpdated(Book book) {
		// The row is refreshed by version before the base class handles the update.
		refreshBook(book.getVersion());
		super.onBookUpdated(book);
	}

	/**
	 * Sets the toolbar title, subtitle, count, icons and transparency from the display mode, the
	 * cover record, the scroll offset and the warning frame. Every branch returns after it is
	 * applied, so only one state ever takes effect.
	 */
	public void updateShelfHeader(long paramLong, BookshelfAdapter4 adapter, TextView title, TextView subtitle, TextView count, Toolbar toolbar, Drawable backgroundDrawable, ImageView cover, ImageView bookmark, RecyclerView view, List selectableItems, View view2) {
		View frameLayout = view2;
		RecyclerView recyclerView = view;
		// Only the displayed shelf may repaint the shared toolbar, so updates for any other page's
		// shelf are dropped.
		if (shelfId != paramLong) {
			return;
		}
		
		contentLayout.setVisibility(View.VISIBLE);
		setupToolbar(paramLong, view);
		CoverDao.CoverRecord localCoverRecord = progressStore.findByBookShelfId(String.valueOf(paramLong));
		List localList2 = flattenSelectable(selectableItems);
		int j2 = countShelfItems(selectableItems);
		// A cover record with displayFlag 0 keeps the header fully opaque whatever the scroll
		// position.
		if (localCoverRecord != null && localCoverRecord.displayFlag == 0) {
			if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
				toolbar.removeAllViews();
				int j = localList2.size();
				// A count of exactly 1 uses the singular string; 0 and larger counts use the
				// plural one.
				if (j != 1) {
					count.setText(getString(R.string.SHELF_BOOK_COUNT, new Object[] { String.valueOf(j) }));
				} else
					count.setText(getString(R.string.SHELF_BOOK_COUNT_ONE, new Object[] { String.valueOf(j) }));
				title.setVisibility(View.GONE);
				subtitle.setVisibility(View.GONE);
				count.setVisibility(View.VISIBLE);
			} else {
				String localObject = shelfRepository.getName(paramLong);
				title.setText((CharSequence)localObject);
				if (j2 != 1) {
					subtitle.setText(getString(R.string.SHELF_IMAGE_ROWS, new Object[] { String.valueOf(j2) }));
				} else {
					subtitle.setText(getString(R.string.SHELF_IMAGE_ROW, new Object[] { String.valueOf(j2) }));
				}
				title.setVisibility(View.VISIBLE);
				subtitle.setVisibility(View.VISIBLE);
				count.setVisibility(View.GONE);
			}
			setHeaderAlpha(1.0f);
			backgroundDrawable.setAlpha(255);
			toolbar.setBackground(backgroundDrawable);
			toolbar.setBackgroundColor(ContextCompat.getColor(ThemeUtils.createThemedContext(getApplicationContext()), R.color.shelf_toolbar_background));
			if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
				cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
				bookmark.setImageResource(R.drawable.icn_toggle_close_white);
				return;
			}

			cover.setImageResource(R.drawable.icn_edit_booksheleves);
			bookmark.setImageResource(R.drawable.icn_toggle_close_white);
			return;
		}

		if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
			toolbar.removeAllViews();
			int k = localList2.size();
			if (k != 1) {
				count.setText(getString(R.string.SHELF_BOOK_COUNT, new Object[] { String.valueOf(k) }));
			} else
				count.setText(getString(R.string.SHELF_BOOK_COUNT_ONE, new Object[] { String.valueOf(k) }));
			title.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			count.setVisibility(View.VISIBLE);
			setHeaderAlpha(1.0f);
			backgroundDrawable.setAlpha(255);
			toolbar.setBackground(backgroundDrawable);
			cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
			bookmark.setImageResource(R.drawable.icn_toggle_close_white);
			return;
		}

		// At scroll offset 0 the header is transparent and shows the empty-shelf icons, with title
		// and subtitle left as they were.
		int j0 = recyclerView.computeVerticalScrollOffset();
		if (0 == j0) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			toolbar.setBackground(null);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			return;
		}

		// While the EPUB warning frame is visible, the header is cleared and all three text views
		// are hidden.
		View localViewEpubWarning = frameLayout.findViewById(R.id.epub_warning_frame);
		if ((localViewEpubWarning != null) && (LayoutUtils.isViewVisible(this, frameLayout.findViewById(R.id.epub_warning_frame)))) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			toolbar.setBackground(null);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			title.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			count.setVisibility(View.GONE);
			return;
		}

		String localObject = shelfRepository.getName(paramLong);
		title.setText((CharSequence)localObject);
		if (j2 != 1) {
			subtitle.setText(getString(R.string.SHELF_IMAGE_ROWS, new Object[] { String.valueOf(j2) }));
		} else {
			subtitle.setText(getString(R.string.SHELF_IMAGE_ROW, new Object[] { String.valueOf(j2) }));
		}
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		count.setVisibility(View.GONE);
		backgroundDrawable.setAlpha(this.dimAlpha);
		toolbar.setBackground(backgroundDrawable);
		// The alpha is read back after it is applied, so a dimAlpha of 0 takes the transparent
		// path.
		int j1 = backgroundDrawable.getAlpha();
		if (j1 == 0) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			return;
		}

		// The delete icon shows only when the flattened selectable list has at least one item.
		if (localList2.size() > 0) {
			cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
		} else {
			cover.setImageResource(R.drawable.icn_edit_booksheleves);
		}

		bookmark.setImageResource(R.drawable.icn_toggle_close_white);
		setImageAlpha(cover, dimAlpha);
		setImageAlpha(bookmark, dimAlpha);
		// Example: dimAlpha 128 gives 128/255 = 0.50196, which rounds half-up (mode 4) to 0.50, so
		// the header fades in two-decimal steps; 255 gives 1.00.
		setHeaderAlpha(BigDecimal.valueOf((float)dimAlpha / 255.0f).setScale(2, 4).floatValue());
	}

	/**
	 * Shows the download status dialog for a book, with buttons to open
	 * the book or go to the download status screen.
	 */
	protected void showBookInfoDialog(final Book book) {
		currentBook = book;
		// Only one book dialog is kept open; any earlier one is dismissed before the new one is
		// built.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		confirmDialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131821190);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customLayout = inflater.inflate(R.layout.bookshelf_book_dialog, null, false);
		final TextView title = (TextView) customLayout.findViewById(R.id.dialog_book_title);//title
		ProductInfo.ProductType type = book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
		// An active download shows a progress bar, a queued one shows the waiting title, and
		// otherwise the layout's own title stays.
		if (BookDownloadManager.isActiveEntry(book.getVersion(), type)) {
			title.setText(R.string.DLTITLE_PROGRESSING);
			LinearLayout layout = (LinearLayout) customLayout.findViewById(R.id.progress_frame);
			layout.addView(BookDownloadManager.getProgressBar(this, book.getVersion()), new ViewGroup.LayoutParams(-1, -1));
		} else if (BookDownloadManager.isQueued(book.getVersion(), type)) {
			title.setText(R.string.WAITING_TITLE);
		}
		BookDatabase localSharedPreferencesShelfSettings = getShelfSettings();

		// The cover area is shown only when the book database is available.
		if (localSharedPreferencesShelfSettings != null) {
			ImageView cover = (ImageView) customLayout.findViewById(R.id.book_cover_image);//cover
			cover.setAdjustViewBounds(true);
			int viewWidth = cover.getLayoutParams().width;
			int viewHeight = cover.getLayoutParams().height;
			// The clip rectangle matches the cover view's declared layout size.
			Rect clipRect = new Rect(0, 0, viewWidth, viewHeight);
			BookImageCache.loadPermanentWithRect(book.getVersion(), book.getThumbnailUrl(), cover, this, null, clipRect, false);
			customLayout.findViewById(R.id.book_cover_layout).setVisibility(View.VISIBLE);
		} else {
			customLayout.findViewById(R.id.book_cover_layout).setVisibility(View.GONE);
		}
		builder.setView(customLayout);
		builder.setNegativeButton(getString(R.string.BOOKSHELF_PAGE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openBook2(book);
				dialogInterface.cancel();
			}
		});
		builder.setNeutralButton(getString(R.string.DLSTATUS_PAGE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				Intent intent = new Intent(getApplicationContext(), DownloadStatusActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("callingClass", "BookshelfViewPagerActivity");
				startActivity(intent);
			}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Clearing the field here keeps later code from dismissing a dialog that is
				// already gone.
				confirmDialog = null;
			}
		});

		builder.setCancelable(true);
		confirmDialog = builder.create();
		confirmDialog.show();
		// AlertDialog buttons exist only after show(), so their colours can be set only at this
		// point.
		confirmDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(
				R.color.navigation_bar_text));
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(
				R.color.navigation_bar_text));
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return getShelfSettings();
	}

	@Override
	protected void onDataReady() {
		runPendingAction(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL, false);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the slide-out animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.page_slide_left_in, R.anim.page_slide_right_out);
	}
}
