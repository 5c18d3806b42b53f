/*
 * Adapter that feeds a list of the user's books from a tree of AdapterNode objects, where each
 * node holds one book, an array of books drawn as one horizontally scrolling row, or a String
 * folder label. getCount and getNode flatten only the expanded part of the tree, and getView picks
 * a binder by the node's content type, switching to section rows when the host is in section mode.
 * Book-array rows inflate only enough cell views to cover the screen and rebind them as the row
 * scrolls, keeping the scroll offset and visible window in the node. In section mode, rows tied to
 * a series go through ViewCache, which queues series one at a time, shows a placeholder, and
 * rebinds the row once ChapterLoadTask completes and the row still shows that node. Edit mode
 * turns rows into checkboxes whose state is mirrored into the activity's opened-book list.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import app.db.DatabaseHelper;
import app.db.UnpurchasedBookDao;

import app.subscription.CourseStatusManager;

import app.sync.ChapterLoadTask;
import app.sync.ProductInfo;
import app.sync.UnpurchasedBookListService;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;

import util001.framework.init.AppStrings;

/**
 * Positions seen by the list are zero-based, while AdapterNode positions are one-based with the
 * root at 0; getNode adds one to bridge them.
 */
public class BookListAdapter2 extends BaseAdapter {
	private BookListActivity activity;
	/**
	 * Holds the same object as activity, seen through the ListHost interface; view mode, edit mode
	 * and section mode are read from it on each bind, so rows follow the host's current settings.
	 */
	private BookListContract.ListHost state;
	/**
	 * Root of the display tree; it has no content, and its children become list items only once it
	 * is expanded, since countItems and findByIndex return nothing for a collapsed node.
	 */
	private AdapterNode rootNode;
	
	/**
	 * Created on the first section-mode book-array row, because its constructor opens the writable
	 * database; it then lives as long as the adapter.
	 */
	private ViewCache cache = null;
	
	public BookListAdapter2(BookListActivity activity)
	{
		this.activity = activity;
		this.state = activity;
		this.rootNode = new AdapterNode(activity);
	}
	
	/**
	 * 本棚セルの表示処理を行う
	 */
	private void bindBookView(View convertView, final BookInfoSource book)
	{
	
		// 値
		setTextWithDefaultColor(convertView, R.id.text_version, book.getVersion());
		// 画像
		ImageView img = (ImageView)convertView.findViewById(R.id.cover_image);
		int bmInitW = img.getDrawable().getIntrinsicWidth();
		int bmInitH = img.getDrawable().getIntrinsicHeight();
		// Scale that fits the drawable currently in the cover view inside the view's layout size,
		// keeping its aspect ratio: a 100x150 drawable in an 80x120 view gives min(0.8, 0.8) =
		// 0.8. A zero intrinsic size leaves the rate at 0, so the cover half-sizes below become 0
		// and the icons gather at the cell centre.
		float rate = 0f;
		if(bmInitW != 0 && bmInitH != 0){
			rate = Math.min(((float)img.getLayoutParams().width)/((float)bmInitW),
					((float)img.getLayoutParams().height)/((float)bmInitH));
		}
		// Half the drawn cover size: with rate 0.8 and a 100x150 drawable, 40 and 60 px. Each
		// overlay icon below is placed from these halves and the cell centre, i.e. relative to the
		// cover's corners.
		int coverHalfWidth = (int)(bmInitW*rate/2); 
		int coverHalfHeight = (int)(bmInitH*rate/2);
		// Cell centre taken from the layout params that layoutBookRowCells sets just before
		// calling here, so the width half is cellWidth/2 and the height half is half of 130 dp.
		int cellHalfWidth = convertView.getLayoutParams().width/2;
		int cellHalfHeight = convertView.getLayoutParams().height/2;
		// ログインダイアログ要否判定
		boolean needLogin = LoginPrompts.buildLoginDialog(activity, book) != null;
		// 書棚の本
		if(book instanceof ShelfBook){
			// Shelf books count as needing login whatever the dialog check says, which hides the
			// free badge, bookmark, action icon and read icon for them.
			needLogin = true;
		}	
		// サンプル
		ImageView sampleIv = (ImageView)convertView.findViewById(R.id.purchase_image);
		// The free badge is shown only for trial books that need no login; otherwise a purchase
		// status picks the purchased or sample badge.
		boolean freeLead = book.isTrial() && !needLogin;
		// The chosen badge is centred on the cover's bottom-right corner: its left margin is
		// cellHalfWidth + coverHalfWidth minus half the icon width, and its top margin is worked
		// out the same way vertically.
		if(freeLead || book.hasPurchaseStatus()){
			if(freeLead){
				sampleIv.setImageResource(R.drawable.lead_free);
			} else {
				if(book.isPurchased()){
					sampleIv.setImageResource(R.drawable.lead_purchased);
				} else {
					sampleIv.setImageResource(R.drawable.lead_sample);
				}
			}
			((RelativeLayout.LayoutParams)sampleIv.getLayoutParams()).setMargins(
					cellHalfWidth + coverHalfWidth - sampleIv.getDrawable().getIntrinsicWidth()/2, 
					cellHalfHeight + coverHalfHeight - sampleIv.getDrawable().getIntrinsicHeight()/2, 0, 0);
			sampleIv.setVisibility(View.VISIBLE);
		} else {
			sampleIv.setVisibility(View.GONE);
			// Clearing the drawable means a reused cell carries no badge from the book it showed
			// before.
			sampleIv.setImageDrawable(null);
		}
		// ブックマーク
		if(AppPreferences.isBookmarkIconVisible(activity)){
			if(!needLogin){
				int position = book.getReadProgress();
				String localpath = book.getReadPosition();
				if (!EpubTextUtils.isNullOrEmpty(localpath)) {
					// The bookmark needs a stored read position and a progress strictly between 0
					// and 100, or exactly -1; progress 0 and 100 both hide it.
					if (position > 0 && position < 100 || position == -1) {
						// One of five vertical slots from the progress by integer division: 45
						// gives 45/20 + 1 = 3, 99 gives 5, and -1 gives 0 + 1 = 1.
						int dest = (position/20)+1;
						// Pins -1 to the first slot; the read position was already found non-empty
						// above, so this holds for every -1.
						if(position == -1 && !EpubTextUtils.isNullOrEmpty(book.getReadPosition())){
							dest = 1;
						}
						// The bookmark's left edge sits on the cover's right edge; its top starts
						// half an icon above the cover top and moves down by dest thirds of the
						// cover half-height, so slot 3 centres the icon on the cell centre.
						ImageView bmIv = (ImageView)convertView.findViewById(R.id.portion_image);
						((RelativeLayout.LayoutParams)bmIv.getLayoutParams()).setMargins(
								cellHalfWidth + coverHalfWidth, 
								cellHalfHeight - coverHalfHeight - bmIv.getDrawable().getIntrinsicHeight()/2 +
								dest*coverHalfHeight/3, 0, 0);
						bmIv.setVisibility(View.VISIBLE);
					} else {
						convertView.findViewById(R.id.portion_image).setVisibility(View.GONE);
					}
				} else {
					
					convertView.findViewById(R.id.portion_image).setVisibility(View.GONE);
				
				}
			} else {


				convertView.findViewById(R.id.portion_image).setVisibility(View.GONE);
			
			}
		} else {
		
			convertView.findViewById(R.id.portion_image).setVisibility(View.GONE);

		}
		// 本棚上に配置するゲージ部分
		LinearLayout gauge = (LinearLayout)convertView.findViewById(R.id.thumb_layout);
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Three scaled pixels between the cover bottom and the progress gauge; with a
		// scaledDensity of 2 that is 6 px.
		int margin = (int)(3 * dm.scaledDensity);
		boolean downloading = BookDownloadManager.isActive(book.getVersion());
		// Three cases: neither downloading nor queued hides icon and gauge; downloading shows the
		// icon and a gauge with a progress bar; queued only shows the icon without a gauge. The
		// queue lookup uses the product type that matches whether the book is a sample.
		if(!downloading
				&& !BookDownloadManager.isQueued(book.getVersion(),
				book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)
		){
			convertView.findViewById(R.id.download_image).setVisibility(View.GONE);
			gauge.setVisibility(View.GONE);
		} else if(downloading){
			gauge.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)gauge.getLayoutParams()).setMargins(0, cellHalfHeight + coverHalfHeight + margin, 0, 0);
			// Empties the gauge before adding the progress bar, so a reused cell holds a single
			// bar for its current book.
			if(gauge.getChildCount() > 0){
				((ViewGroup)gauge.getChildAt(0).getParent()).removeAllViews();
			}
			gauge.addView(BookDownloadManager.getProgressBar(activity, book.getVersion()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			convertView.findViewById(R.id.download_image).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.download_image).setVisibility(View.VISIBLE);
			gauge.setVisibility(View.GONE);
		}
		// アクションアイコン
		if(book.isAvailable(activity) || needLogin){
			// The action icon is hidden for books that are available or need login; otherwise it
			// is centred on the cover's top-right corner.
			convertView.findViewById(R.id.action_image).setVisibility(View.GONE);
		} else {
			ImageView actionIv = (ImageView)convertView.findViewById(R.id.action_image);
			((RelativeLayout.LayoutParams)actionIv.getLayoutParams()).setMargins(
					cellHalfWidth + coverHalfWidth - actionIv.getDrawable().getIntrinsicWidth()/2, 
					cellHalfHeight - coverHalfHeight - actionIv.getDrawable().getIntrinsicHeight()/2, 0, 0);
			actionIv.setVisibility(View.VISIBLE);
		}
		// サンプルバッジ
		if(book.isSample()){
			// The sample badge sits at the cell's left edge with its bottom on the cover's bottom
			// line.
			ImageView sampleBadgeIv = (ImageView)convertView.findViewById(R.id.sample_image);
			((RelativeLayout.LayoutParams)sampleBadgeIv.getLayoutParams()).setMargins(
					0, 
					cellHalfHeight + coverHalfHeight - sampleBadgeIv.getDrawable().getIntrinsicHeight(), 0, 0);
			sampleBadgeIv.setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.sample_image).setVisibility(View.GONE);
		}
		// 移行中マーク表示・非表示
		if (book.isUnpurchased()) {
			// Unpurchased books look up their delivery service type in the database on each bind,
			// through a DAO built on the helper's writable database.
			SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
			UnpurchasedBookDao dao = new UnpurchasedBookDao(db);

			// The transfer mark stays hidden unless the delivery service type has the bit with
			// value 2 set, transfers are not disabled and a saved course exists.
			if (!((dao.getDeliveryServiceType(book.getVersion()) & 2) != 0)
					|| BookListActivity.isTransferDisabled()
					|| !new CourseStatusManager().hasSavedCourse(activity)) {
				convertView.findViewById(R.id.transfering_image).setVisibility(View.GONE);
			} else {
				// The mark is placed 5 px above and left of the cover's top-left corner.
				ImageView transferingIv = (ImageView)convertView.findViewById(
						R.id.transfering_image);
				((RelativeLayout.LayoutParams)transferingIv.getLayoutParams()).setMargins(
						cellHalfWidth - coverHalfWidth - 5, cellHalfHeight - coverHalfHeight - 5, 0, 0);
				transferingIv.setVisibility(View.VISIBLE);
			}
		} else if (book.isTransferring() && !BookListActivity.isTransferDisabled() && new CourseStatusManager().hasSavedCourse(activity)) {
			// Other books get the same mark when they report transferring, under the same transfer
			// and course conditions but with no delivery type check.
			ImageView transferingIv = (ImageView)convertView.findViewById(
					R.id.transfering_image);
			((RelativeLayout.LayoutParams)transferingIv.getLayoutParams()).setMargins(
					cellHalfWidth - coverHalfWidth - 5, cellHalfHeight - coverHalfHeight - 5, 0, 0);
			transferingIv.setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.transfering_image).setVisibility(View.GONE);
		}
		// 既読アイコン
		ImageView readIv = (ImageView)convertView.findViewById(R.id.read_image);
		// Read-state icon: skipped for samples and login-gated books; a finished book shows the
		// read icon and a book with no read position the unread icon, each only if its preference
		// is on, and a book in progress shows neither.
		if(!book.isSample() && !needLogin){
			if (book.isReadComplete()) {
				if(AppPreferences.isFinishReadingIconVisible(activity)){
					// Both read-state icons sit with their left on the cover's left edge and their
					// bottom on the cover's bottom.
					readIv.setImageResource(R.drawable.lead_read);
					((RelativeLayout.LayoutParams)readIv.getLayoutParams()).setMargins(
							cellHalfWidth - coverHalfWidth, 
							cellHalfHeight + coverHalfHeight - readIv.getDrawable().getIntrinsicHeight(), 0, 0);
					readIv.setVisibility(View.VISIBLE);
				} else {
					readIv.setVisibility(View.GONE);
					readIv.setImageDrawable(null);
				}
			} else if(EpubTextUtils.isNullOrEmpty(book.getReadPosition())){
				if(AppPreferences.isUnReadingIconVisible(activity)){
					readIv.setImageResource(R.drawable.lead_unread);
					((RelativeLayout.LayoutParams)readIv.getLayoutParams()).setMargins(
							cellHalfWidth - coverHalfWidth, 
							cellHalfHeight + coverHalfHeight - readIv.getDrawable().getIntrinsicHeight(), 0, 0);
					readIv.setVisibility(View.VISIBLE);
				} else {
					readIv.setVisibility(View.GONE);
					readIv.setImageDrawable(null);
				}
			} else {
				readIv.setVisibility(View.GONE);
				readIv.setImageDrawable(null);
			}
		} else {
			readIv.setVisibility(View.GONE);
			readIv.setImageDrawable(null);
		}
		// 未購入本は各アイコンを隠す
		if (book.isUnpurchased()) {
			// Runs last, so it overrides the icon decisions above for unpurchased books; only the
			// purchase badge and the transfer mark from earlier steps remain.
			convertView.findViewById(R.id.portion_image).setVisibility(View.GONE);
			convertView.findViewById(R.id.download_image).setVisibility(View.GONE);
			gauge.setVisibility(View.GONE);
			convertView.findViewById(R.id.action_image).setVisibility(View.GONE);
			convertView.findViewById(R.id.sample_image).setVisibility(View.GONE);
			readIv.setVisibility(View.GONE);
			readIv.setImageDrawable(null);
			// A book whose version equals the literal unpurchased_dummy_book gets the download
			// icon back after the blanket hide.
			if (book.getVersion().equals("unpurchased_dummy_book")) {
				convertView.findViewById(R.id.download_image).setVisibility(View.VISIBLE);
			}
		}
	
	}
	
	/** サムネイル状態を反映させる */
	private void bindThumbnailState(View view, BookInfoSource itemBook) {
		// Hides the user view with INVISIBLE, which keeps its space, then binds the badge and
		// transfer mark for list rows.
		view.findViewById(R.id.user).setVisibility(View.INVISIBLE);
		ImageView purchaseIv = (ImageView)view.findViewById(R.id.purchase_image);
		// With thumbnails off the badge goes to the shelf image's own badge view instead of the
		// cover's.
		if(BookListActivity.ThumbnailMode.THUMBNAIL_OFF == state.getViewMode()) {
			purchaseIv = (ImageView)view.findViewById(R.id.bookshelf_purchase_image);
		}
		boolean freeLead = false;
		// Here the free badge needs only a trial book with no login dialog; unlike bindBookView,
		// shelf books are not forced into the login state.
		if(itemBook.isTrial()){
			AlertDialog.Builder needLoginDialog = LoginPrompts.buildLoginDialog(activity, itemBook);
			freeLead = needLoginDialog == null;
		}
		if(freeLead){
			purchaseIv.setVisibility(View.VISIBLE);
			purchaseIv.setImageResource(R.drawable.lead_free);
		} else if (itemBook.hasPurchaseStatus()){
			purchaseIv.setVisibility(View.VISIBLE);
			if(!itemBook.isPurchased()){
				purchaseIv.setImageResource(R.drawable.lead_sample);
			} else {
				purchaseIv.setImageResource(R.drawable.lead_purchased);
			}
		} else {
			// The badge view is hidden and its bitmap cleared so a reused row shows no stale
			// badge.
			purchaseIv.setVisibility(View.GONE);
			purchaseIv.setImageBitmap(null);
		}
		
		// The transfer mark here checks only the transferring flag and the global switch, not the
		// saved course or delivery type that bindBookView checks.
		if(itemBook.isTransferring()){
			if(!BookListActivity.isTransferDisabled()){
				view.findViewById(R.id.transfering_image).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.transfering_image).setVisibility(View.GONE);
			}
		} else {
			view.findViewById(R.id.transfering_image).setVisibility(View.GONE);
		}
		
	}
	
	/** 書籍ノード用の表示処理を行う */
	private void bindBookItem(View rowView, AdapterNode node)
	{
		// List-row binder for a single book: shows the thumb items, hides the folder arrow and
		// clears any box_menu content a book-array row may have left in this reused view.
		rowView.findViewById(R.id.arrow).setVisibility(View.GONE);
		rowView.findViewById(R.id.symbol).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.thumb_items).setVisibility(View.VISIBLE);
		
		LinearLayout boxMenu = (LinearLayout)rowView.findViewById(R.id.box_menu);
		boxMenu.setVisibility(View.GONE);
		boxMenu.removeAllViews();
		
		final BookInfoSource itemBook = (BookInfoSource)node.getContent();
		
		
		setTextWithDefaultColor(rowView, R.id.text_version, itemBook.getVersion());
		// Compact size uses INVISIBLE rather than GONE, so both text views keep their space in the
		// layout.
		if(isCompact()){
			rowView.findViewById(R.id.text_category).setVisibility(View.INVISIBLE);
			rowView.findViewById(R.id.text_lastdate).setVisibility(View.INVISIBLE);
		} else {
			setTextWithColor(rowView, R.id.text_category, itemBook.getCategory(), getSecondaryTextColor());
			// A last page above 1 replaces the category with the bookmark label; page 12 formats
			// label_bookmarkPortion with "12".
			if(itemBook.getLastPage() > 1){
				setTextWithColor(rowView, R.id.text_category, String.format(activity.getString(R.string.label_bookmarkPortion), String.valueOf(itemBook.getLastPage())), getSecondaryTextColor());
			}
			String bookDetail;
			// Shelf books supply their own detail text; other books show completed, reading (a
			// read position is stored) or unread.
			if(itemBook instanceof ShelfBook){
				bookDetail = ((ShelfBook)itemBook).getDetailText();
			} else {
				if(itemBook.isReadComplete()){
					bookDetail = activity.getString(R.string.label_bookDetail_completed);
				} else {
					if(!EpubTextUtils.isNullOrEmpty(itemBook.getReadPosition())){
						bookDetail = activity.getString(R.string.label_bookDetail_reading);
					} else {					
						bookDetail = activity.getString(R.string.label_bookDetail_unread);
					}
				}
			}
			setTextWithColor(rowView, R.id.text_lastdate, bookDetail, getSecondaryTextColor());
			rowView.findViewById(R.id.text_category).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.text_lastdate).setVisibility(View.VISIBLE);
		}
		
		// 画像
		if(itemBook instanceof ShelfBook){
			// Shelf books first pass their cover through BookImageCache.deleteExpiredFile before
			// any cover is loaded below.
			BookImageCache.deleteExpiredFile(itemBook.getVersion(),
				itemBook.getCoverUrl(), activity, false);
		}
		
		// Thumbnail on loads the cover into cover_frame; thumbnail off shows the shelf image
		// instead. Any other mode leaves both cover views and the badges as the reused row had
		// them.
		if(BookListActivity.ThumbnailMode.THUMBNAIL_ON == state.getViewMode())
		{
			rowView.findViewById(R.id.cover_frame).setVisibility(View.VISIBLE);
			setCoverImage(rowView, R.id.cover_image, itemBook.getCoverUrl(), itemBook.getVersion());
			rowView.findViewById(R.id.bookshelf_cover_image).setVisibility(View.GONE);
			bindThumbnailState(rowView, itemBook);
		}
		else if(BookListActivity.ThumbnailMode.THUMBNAIL_OFF == state.getViewMode())
		{
			rowView.findViewById(R.id.cover_frame).setVisibility(View.GONE);
			rowView.findViewById(R.id.bookshelf_cover_image).setVisibility(View.VISIBLE);
			bindThumbnailState(rowView, itemBook);
		}	
		
		// 編集モードか否かで通常表示とチェックボックス表示とを分ける
		if(state.isEditMode())
		{
			rowView.findViewById(R.id.arrow_frame).setVisibility(View.VISIBLE);
			final CheckBox chk = (CheckBox)rowView.findViewById(R.id.bookitem_check);
			// The listener is detached before setChecked so that restoring this book's state from
			// the activity does not fire a listener left by the row's previous book.
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(activity.containsBook(itemBook.getVersion(), itemBook.getTimestamp()));
			chk.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {							
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						// applyChecked updates the node flag and the activity's opened-book list;
						// notifyDataSetChanged then rebinds the visible rows.
						node.applyChecked(isChecked);
						notifyDataSetChanged();
					}
				});

			rowView.findViewById(R.id.action_button).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.read_button).setVisibility(View.GONE);
			// In edit mode shelf books get neither button; other books show the cart button when
			// not available and the arrow button otherwise.
			if(!(itemBook instanceof ShelfBook)){
				if(!itemBook.isAvailable(activity)){
					rowView.findViewById(R.id.cart_button).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.arrow_button).setVisibility(View.GONE);
				} else {
					rowView.findViewById(R.id.arrow_button).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.cart_button).setVisibility(View.GONE);
				}
			} else {
				rowView.findViewById(R.id.arrow_button).setVisibility(View.GONE);
				rowView.findViewById(R.id.cart_button).setVisibility(View.GONE);
			}
		}
		else
		{
			rowView.findViewById(R.id.arrow_frame).setVisibility(View.GONE);
			if(!isCompact()){
				rowView.findViewById(R.id.text_category).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.text_category).setVisibility(View.INVISIBLE);
			}
			rowView.findViewById(R.id.action_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.arrow_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.cart_button).setVisibility(View.GONE);
			// Outside edit mode a non-shelf book shows buy when not available and read when
			// available; each button's background depends on sample status and thumbnail mode.
			if(!(itemBook instanceof ShelfBook)){
				if(!itemBook.isAvailable(activity)){
					View buttonBuy = rowView.findViewById(R.id.buy_button);
					buttonBuy.setVisibility(View.VISIBLE);
					if(!itemBook.isSample()){
						// Button size follows thumbnail mode: 200x30 dp with thumbnails on and
						// 88x30 dp otherwise, both with layout weight 17.
						if(BookListActivity.ThumbnailMode.THUMBNAIL_ON != state.getViewMode()){
							buttonBuy.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_buy_selector));
							buttonBuy.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						} else {
							buttonBuy.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_buy_selector));
							buttonBuy.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						}
					} else {
						if(BookListActivity.ThumbnailMode.THUMBNAIL_ON != state.getViewMode()){
							buttonBuy.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_buy_selector));
							buttonBuy.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						} else {
							buttonBuy.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_buy_sample_selector));
							buttonBuy.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						}
					}
					rowView.findViewById(R.id.read_button).setVisibility(View.GONE);
				} else {
					View buttonRead = rowView.findViewById(R.id.read_button);
					buttonRead.setVisibility(View.VISIBLE);
					if(!itemBook.isSample()){
						if(BookListActivity.ThumbnailMode.THUMBNAIL_ON != state.getViewMode()){
							buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_read_selector));
							buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						} else {
							buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_read_selector));
							buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						}
					} else {
						if(BookListActivity.ThumbnailMode.THUMBNAIL_ON != state.getViewMode()){
							buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_read_sample_selector));
							buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						} else {
							buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_read_sample_selector));
							buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
						}
					}
					rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
				}
			} else {
				// In normal mode shelf books get the read button, with a shelf-specific background
				// when thumbnails are on.
				View buttonRead = rowView.findViewById(R.id.read_button);
				buttonRead.setVisibility(View.VISIBLE);
				if(BookListActivity.ThumbnailMode.THUMBNAIL_ON != state.getViewMode()){
					buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_read_selector));
					buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				} else {
					buttonRead.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_shelf_selector));
					buttonRead.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				}
				rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
			}
			rowView.findViewById(R.id.check_frame).setVisibility(View.GONE);
		}

		// 著者とタイトル
		if(!itemBook.isAvailable(activity)){
			// Books that are not available draw both authors and title in the secondary colour;
			// available ones use the default colour.
			setMultiLineText(rowView, R.id.text_author, authorsOf(itemBook), getSecondaryTextColor());
			setTextWithColor(rowView, R.id.text_title, getTitleText(itemBook), getSecondaryTextColor());
			// Debug builds rewrite the title with an M prefix built from the major and minor
			// numbers joined by AppStrings.NUMBER_SEPARATOR, or no prefix if either number is
			// null.
			if(BuildVariant.isDebugBuild()){
				String prefix;
				if(itemBook.getMajorNumber() != null && itemBook.getMinorNumber() != null){
					prefix = "M" + itemBook.getMajorNumber() + AppStrings.NUMBER_SEPARATOR + itemBook.getMinorNumber();
				} else {
					prefix = "";
				}
				setTextWithColor(rowView, R.id.text_title, prefix + getTitleText(itemBook), getSecondaryTextColor());
			}
		} else {
			setTextLines(rowView, R.id.text_author, authorsOf(itemBook));
			setTextWithDefaultColor(rowView, R.id.text_title, getTitleText(itemBook));
			if(BuildVariant.isDebugBuild()){
				String prefix;
				if(itemBook.getMajorNumber() != null && itemBook.getMinorNumber() != null){
					prefix = "M" + itemBook.getMajorNumber() + AppStrings.NUMBER_SEPARATOR + itemBook.getMinorNumber();
				} else {
					prefix = "";
				}
				setTextWithDefaultColor(rowView, R.id.text_title, prefix + getTitleText(itemBook));
			}
		}

		// ダウンロード状態に応じたボタン表示
		if(!BookDownloadManager.isActive(itemBook.getVersion()))
		{
			// Queued but not downloading: buy and read give way to the queue layout and the open
			// button, which is hidden in edit mode; cart and arrow go INVISIBLE so they keep their
			// space.
			if(BookDownloadManager.isQueued(itemBook.getVersion(),
					itemBook.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK))
			{
				rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
				rowView.findViewById(R.id.read_button).setVisibility(View.GONE);
				LinearLayout inQueueLayout = (LinearLayout)rowView.findViewById(R.id.queue_gaugelayout);
				inQueueLayout.setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.thumb_layout).setVisibility(View.GONE);
				TextView textOpen = (TextView)rowView.findViewById(R.id.text_btn_open);
				textOpen.setVisibility(View.VISIBLE);
				View buttonOpen = rowView.findViewById(R.id.open_button);
				if(state.isEditMode())
				{
					buttonOpen.setVisibility(View.GONE);				
				} else {
					buttonOpen.setVisibility(View.VISIBLE);				
				}
				rowView.findViewById(R.id.sample_button).setVisibility(View.GONE);
				if(BookListActivity.ThumbnailMode.THUMBNAIL_ON == state.getViewMode()){
					inQueueLayout.setGravity(Gravity.CENTER);
					buttonOpen.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_green_selector));
					buttonOpen.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
					textOpen.setGravity(Gravity.CENTER);
					rowView.findViewById(R.id.cart_button).setVisibility(View.INVISIBLE);
					rowView.findViewById(R.id.arrow_button).setVisibility(View.INVISIBLE);
				} else {
					inQueueLayout.setGravity(Gravity.END);
					buttonOpen.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_green_selector));
					buttonOpen.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
					textOpen.setGravity(Gravity.END);
					rowView.findViewById(R.id.cart_button).setVisibility(View.INVISIBLE);
					rowView.findViewById(R.id.arrow_button).setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// Neither downloading nor queued: each download-related view is hidden, leaving
				// the buy or read button chosen above.
				rowView.findViewById(R.id.queue_gaugelayout).setVisibility(View.GONE);
				rowView.findViewById(R.id.thumb_layout).setVisibility(View.GONE);
				rowView.findViewById(R.id.text_btn_open).setVisibility(View.GONE);
				rowView.findViewById(R.id.open_button).setVisibility(View.GONE);
				rowView.findViewById(R.id.sample_button).setVisibility(View.GONE);
			}
		}
		else
		{
			// While downloading, the row shows the queue layout and a gauge rebuilt from
			// BookDownloadManager.getProgressBar for this book.
			rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.read_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.queue_gaugelayout).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.thumb_layout).setVisibility(View.VISIBLE);
			rowView.findViewById(R.id.text_btn_open).setVisibility(View.GONE);
			rowView.findViewById(R.id.sample_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.open_button).setVisibility(View.GONE);
			ViewGroup gauge = (LinearLayout)rowView.findViewById(R.id.thumb_layout);
			// Clears any previous bar so the reused row holds only this book's gauge.
			if(gauge.getChildCount() > 0){
				((ViewGroup)gauge.getChildAt(0).getParent()).removeAllViews();
			}
			gauge.addView(BookDownloadManager.getProgressBar(activity, itemBook.getVersion()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			View buttonOpen = rowView.findViewById(R.id.open_button);
			if(!state.isEditMode()){
				buttonOpen.setVisibility(View.VISIBLE);
			} else {
				buttonOpen.setVisibility(View.GONE);
			}
			View buttonSample;
			// The sample button takes the open button's place only for full books that have a
			// sample, and only while progressive reading (opening a book before its download ends)
			// is off.
			if(!itemBook.isSample() && itemBook.hasSample() && !AppPreferences.isBookReadingProgressive(activity)){
				buttonOpen.setVisibility(View.GONE);
				buttonSample = rowView.findViewById(R.id.sample_button);
				if(state.isEditMode()){
					buttonSample.setVisibility(View.GONE);
				} else {
					buttonSample.setVisibility(View.VISIBLE);
				}
			} else {
				buttonSample = null;
			}
			// Whichever of sample and open is showing gets the mode's style: red sample or green
			// open buttons 200 dp wide with thumbnails on, green buttons 88 dp wide otherwise.
			if(BookListActivity.ThumbnailMode.THUMBNAIL_ON == state.getViewMode()){
				if(buttonSample != null){
					buttonSample.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_red_selector));
					buttonSample.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				} else {
					buttonOpen.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rect_green_selector));
					buttonOpen.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 200), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				}
				rowView.findViewById(R.id.cart_button).setVisibility(View.INVISIBLE);
				rowView.findViewById(R.id.arrow_button).setVisibility(View.INVISIBLE);
			} else if(buttonSample != null){
				buttonSample.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_green_selector));
				buttonSample.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				rowView.findViewById(R.id.cart_button).setVisibility(View.INVISIBLE);
				rowView.findViewById(R.id.arrow_button).setVisibility(View.INVISIBLE);
			} else {
				buttonOpen.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_back_rectangle_green_selector));
				buttonOpen.setLayoutParams(new LinearLayout.LayoutParams((int)LayoutUtils.dpToPx(activity, 88), (int)LayoutUtils.dpToPx(activity, 30), 17.0F));
				rowView.findViewById(R.id.cart_button).setVisibility(View.INVISIBLE);
				rowView.findViewById(R.id.arrow_button).setVisibility(View.INVISIBLE);
			}
		}
		
		// ダウンロード完了アイコン
		View completeIcon = rowView.findViewById(R.id.complete_button);
		// Checked after all branches above, so a completed download overrides them: buy, read,
		// queue, gauge, open and sample views are hidden and only the complete icon shows.
		if (BookDownloadManager.isCompleted(itemBook.getVersion())) {
			rowView.findViewById(R.id.buy_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.read_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.queue_gaugelayout).setVisibility(View.GONE);
			rowView.findViewById(R.id.thumb_layout).setVisibility(View.GONE);
			rowView.findViewById(R.id.open_button).setVisibility(View.GONE);
			rowView.findViewById(R.id.sample_button).setVisibility(View.GONE);
			completeIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			completeIcon.setVisibility(View.GONE);
		}
	}

	/** フォルダノード用の表示処理を行う */
	private void bindFolderItem(View rowView, AdapterNode node)
	{
		// Folder binder: shows the arrow frame, hides book parts and clears box_menu content left
		// by a reused book-array row.
		rowView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		rowView.findViewById(R.id.symbol).setVisibility(View.GONE);
		rowView.findViewById(R.id.thumb_items).setVisibility(View.GONE);
		
		LinearLayout boxMenu = (LinearLayout)rowView.findViewById(R.id.box_menu);
		boxMenu.setVisibility(View.GONE);
		boxMenu.removeAllViews();
		
		View frame = rowView.findViewById(R.id.arrow);
		// Depth 1 folders get the level-1 background; each deeper folder uses the level-2 one.
		frame.setBackgroundResource((node.getDepth() == 1) ? R.drawable.tree_item_back_level1 : R.drawable.tree_item_back_level2);
		float density = activity.getResources().getDisplayMetrics().density;
		// Indents 20 dp per level below the first: with density 2, depth 1 gets 0 px and depth 3
		// gets 20 * 2 * 2 = 80 px.
		rowView.findViewById(R.id.arrow).setPadding((int)(20 * density * (node.getDepth() - 1)), 0, 0, 0);
		
		((TextView)rowView.findViewById(R.id.label)).setText(node.getContent().toString());
		// countBooks counts books under the folder whether or not it is expanded; in section mode
		// unpurchased books inside rows are left out.
		int nBooks = node.countBooks();
		TextView countLabel = (TextView)rowView.findViewById(R.id.count);
		// A node with a rank shows the volume label, any other the list-count label, both filled
		// with the same count.
		countLabel.setText(((node.getRank() != null) ? activity.getString(R.string.label_volume, String.valueOf(nBooks)) : activity.getString(R.string.label_listCount, String.valueOf(nBooks))));
		countLabel.setVisibility(View.VISIBLE);

		ImageView imageArrow = (ImageView)rowView.findViewById(R.id.arrow_image);

		// An empty folder keeps its arrow INVISIBLE so the layout does not shift; otherwise the
		// image shows close or open by the expanded state.
		imageArrow.setVisibility((nBooks > 0) ? View.VISIBLE : View.INVISIBLE);
		imageArrow.setImageResource(node.isExpanded() ? R.drawable.to_close : R.drawable.to_open);
		
		CheckBox chkArrow = (CheckBox)rowView.findViewById(R.id.dir_check);
		if(state.isEditMode())
		{
			chkArrow.setVisibility(View.VISIBLE);

			// Detached before setChecked so restoring this node's flag does not fire the listener
			// of the folder the row showed before.
			chkArrow.setOnCheckedChangeListener(null);
			chkArrow.setChecked(node.isChecked());
			chkArrow.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {							
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						// A folder check cascades through setCheckedRecursive to each descendant
						// and into the activity's opened-book list.
						node.setCheckedRecursive(isChecked);
						notifyDataSetChanged();					
					}
				});

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)countLabel.getLayoutParams();
			// addRule with anchor 0 removes the right-align rule in edit mode; the other branch
			// restores it, and both are needed because rows are reused.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
		else
		{
			chkArrow.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)countLabel.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);			
		}
	}

	private void bindBookRow(View rowView, AdapterNode node)  
	{
		// Binds a horizontally scrolling row of covers into box_menu; a fresh scroll view and cell
		// set are built on each call, and removeAllViews drops the previous ones with their
		// listeners.
		rowView.findViewById(R.id.arrow).setVisibility(View.GONE);
		rowView.findViewById(R.id.symbol).setVisibility(View.GONE);
		rowView.findViewById(R.id.thumb_items).setVisibility(View.VISIBLE);
		
		LinearLayout boxMenu = (LinearLayout)rowView.findViewById(R.id.box_menu);
		boxMenu.removeAllViews();
		boxMenu.setVisibility(View.VISIBLE);

		ObservableHorizontalScrollView scroll = new ObservableHorizontalScrollView(activity);

		final BookInfoSource[] books = (BookInfoSource[])node.getContent();

		// 書籍ごとの表示幅
		final int cellWidth = (int)(100 * activity.getResources().getDisplayMetrics().density);
		
		// 連続する書籍の表示部分を処理する
		RelativeLayout rowLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The inner layout is as wide as all books together, e.g. 20 books at 200 px give 4000 px,
		// so the scroll range covers each book although only a few cells exist.
		rowParams.width = books.length * cellWidth;
		rowLayout.setLayoutParams(rowParams);
		
		final LinkedList<ViewGroup> views = new LinkedList<ViewGroup>();
					
		int maxX = activity.getResources().getDisplayMetrics().widthPixels;
		// Only enough cells to cover the screen plus two spare are inflated: a 1080 px screen with
		// 200 px cells gets 1080/200 + 2 = 7 cells, or fewer when the row has fewer books.
		int nCells = Math.min((maxX / cellWidth) + 2, books.length);
		for(int i = 0; i < nCells; i++)
		{
			ViewGroup cell = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.bookitem_cell, null);
			rowLayout.addView(cell);
			views.add(cell);
		}
		
		// Disables splitting of multi-touch events among sibling cells, so one gesture is not
		// delivered to several cells at once.
		rowLayout.setMotionEventSplittingEnabled(false);
		scroll.addView(rowLayout);
		
		boxMenu.addView(scroll);

		final ObservableHorizontalScrollView finalScroll = scroll;

		// スクロール位置を決定する
		int scrollW = books.length * cellWidth - maxX;
		// Largest scroll offset: 4000 - 1080 = 2920 px in the example above, or 0 when all books
		// fit on screen.
		if(scrollW < 0){
			scrollW = 0;
		}
		// The stored offset is clamped into 0..scrollW so an offset saved for a longer row or a
		// narrower screen stays in range.
		if(node.getScrollX() > scrollW)
		{
			node.setScrollX(scrollW);
		}					
		if(node.getScrollX() < 0)
		{
			node.setScrollX(0);
		}
		
		// force is true because the cells were just inflated and hold no book yet.
		layoutBookRow(node, cellWidth, views, scroll, true);

		scroll.setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {
			
			@Override
			public void onScrolled(ObservableHorizontalScrollView scrollView, int l, int t,
					int oldl, int oldt) {
				// Events that leave the horizontal offset unchanged are ignored; otherwise the
				// offset is saved in the node, so the next bind restores it, and cells are
				// recycled without force.
				if(l == oldl){
					return;
				}					
				node.setScrollX(l);
				layoutBookRow(node, cellWidth, views, finalScroll, false);
			}
		});
	}

	/**
	 * 連続する書籍のビューを個別に構成する
	 * @param node 書籍の並びを持つノード。
	 * @param cellWidth セル幅。px単位
	 * @param views 再利用するセルのビュー。
	 * @param sv 横スクロールビュー。
	 * @param force 表示範囲が変わらなくても全セルを更新するか。
	 */
	private void layoutBookRow(AdapterNode node, int cellWidth, LinkedList<ViewGroup> views, ObservableHorizontalScrollView sv, boolean force)
	{
		// Maps the node's scroll offset to a window of book indices as long as the cell list and
		// rebinds only cells whose book changed; a null or empty array does nothing.
		final BookInfoSource[] books = (BookInfoSource[])node.getContent();
		if(books == null){
			return;
		}
		if (books.length == 0) {
			return;
		}

		// E.g. scrollX 650 with 200 px cells starts at book 3; with 7 cells the window is 3..9.
		int newFirst = node.getScrollX() / cellWidth;
		if(newFirst < 0){
			newFirst = 0;
		}
		int newLast = newFirst + views.size() - 1;
		
		// Near the end the window is pulled back to end on the last book: for 20 books and 7 cells
		// a first index of 14 becomes 13..19, and a row shorter than the cell list starts at 0.
		if(newLast >= books.length){
			newLast = books.length - 1;
			newFirst = newLast - views.size() + 1;
			if(newFirst < 0){
				newFirst = 0;
			}
		}
		
		sv.setScrollXonLayout(node.getScrollX());
		
		// Full rebind when forced or when the new window does not overlap the old one, binding
		// book i to views.get(i - newFirst) so list order matches book order.
		if(force
			|| newFirst > node.lastVisible
			|| newLast < node.firstVisible)
		{
			for(int i = newFirst; i <= newLast; i++)
			{	
				layoutBookRowCells(views.get(i - newFirst), cellWidth, i, books[i]);
			}
		}
		else if(newFirst <= node.firstVisible)
		{
			// 末尾のセルを先頭へ回して構成し直す
			for(int i = 0; i < (node.lastVisible - newLast); i++)
			{	
				// Scrolling left: from 5..11 to 3..9, two cells move from the end to the front and
				// get books 4 then 3, stopping before index 0.
				int leadIndex = node.firstVisible - 1 - i;
				if(leadIndex < 0)
				{
					break;
				}
				ViewGroup cell = views.removeLast();
				views.addFirst(cell);				
				layoutBookRowCells(cell, cellWidth, leadIndex, books[leadIndex]);
			}
		}
		else
		{
			// 先頭のセルを末尾へ回して構成し直す
			for(int i = 0; i < (newFirst - node.firstVisible); i++)
			{	
				// Scrolling right: from 3..9 to 5..11, two cells move from the front to the end
				// and get books 10 then 11, stopping at the array end.
				int leadIndex = node.lastVisible + 1 + i;
				if(leadIndex >= books.length)
				{
					break;
				}
				ViewGroup cell = views.removeFirst();
				views.addLast(cell);				
				layoutBookRowCells(cell, cellWidth, leadIndex, books[leadIndex]);
			}
		}
		// The window is stored in the node so the next scroll event can tell which cells are
		// already bound.
		node.firstVisible = newFirst;
		node.lastVisible = newLast;
	}
	
	/**
	 * 連続する本のビューを個別に構成する
	 */
	private void layoutBookRowCells(final ViewGroup cell, int cellWidth, int index, final BookInfoSource book)
	{
		// Each cell is placed in the RelativeLayout by a left margin of cellWidth * index, e.g.
		// book 4 at 800 px with 200 px cells, and given a height of 130 dp.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)cell.getLayoutParams();
		lp.setMargins(cellWidth * index, 0, 0, 0);
		lp.width = cellWidth;
		lp.height = (int)(activity.getResources().getDisplayMetrics().density * 130);
		cell.setLayoutParams(lp);

		ImageView img = (ImageView)(cell.findViewById(R.id.cover_image));
		
		// 未購入本のみ画像を変える
		if (book.isUnpurchased()) {		
			// Unpurchased covers get a colour filter and load through loadThumbnail with the
			// series id; others clear the filter, which a reused cell may still carry, and load
			// from the file cache.
			img.setColorFilter(0x66000000);
			BookImageCache.loadThumbnail(book.getVersion(), seriesIdOf(book), book.getCoverUrl(), true, img, activity);
		} else {
			img.setColorFilter(null);
			BookImageCache.loadFromFileCache(book.getVersion(), book.getCoverUrl(), img, activity);
		}
		
		final CheckBox chk = (CheckBox)(cell.findViewById(R.id.bookitem_check));
		
	
		cell.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Normal-mode click order: shelf books open in an external app, available books
				// show the book menu, downloading or queued books open, other purchased books show
				// the book dialog, and unpurchased books fall through to the store dialogs below.
				if(!state.isEditMode()){
					BookInfoSource latest = book;
					if (!book.isUnpurchased()) {
						// Purchased books are reloaded from the DAO so availability is judged on
						// the stored state rather than the bound copy; the later checks still use
						// the bound book.
						latest = activity.getBookDao().findBook(book.getVersion());
						if (KReaderLog.enabled) {
							KReaderLog.debug("\u2605\u2605\u2605\u6700\u65b0\u72b6\u614b\u3092\u53d6\u5f97\u3059\u308b uuid:"
									+ latest.getVersion() + " title:" + latest.getTitle());
						}
					}
					if (book instanceof ShelfBook) {
						ShareHelper.openExternalApp(activity, book);
						return;
					}
					if (latest.isAvailable(activity)) {
						// サムネイルメニュー表示
						activity.showBookMenu(book);
						return;
					}
					if(BookDownloadManager.isActive(book.getVersion())
							|| BookDownloadManager.isQueued(book.getVersion(),
							book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)
					){
						// 書籍を読む
						activity.openBook3(book);
						return;
					}
					if (!book.isUnpurchased()) {
						activity.showBookDialog(book);
						return;
					}
					
					// For unpurchased books whose delivery type has the bit with value 2 and with
					// a saved course, a single-choice dialog offers delete or open-store, with
					// nothing preselected (-1).
					SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
					UnpurchasedBookDao dao = new UnpurchasedBookDao(db);
					if ((dao.getDeliveryServiceType(book.getVersion()) & 2) != 0
							&& (new CourseStatusManager().hasSavedCourse(activity))) {
						Resources res = activity.getResources();
						final CharSequence[] items = {
								res.getString(R.string.unpurchased_dialog_item_delete),
								res.getString(R.string.store_dialog_button_open) };
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setCancelable(false);
						builder.setSingleChoiceItems(items, -1, null);
						builder.setPositiveButton(R.string.label_yes, null);
						builder.setNegativeButton(R.string.label_cancel, null);
						final AlertDialog dialog = builder.create();
						dialog.show();
						// The positive button's listener is replaced after show(), since getButton
						// returns the button only once the dialog is shown; the replacement also
						// keeps the dialog open when nothing is chosen.
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AbsListView listview = dialog.getListView();
								KReaderLog.warn("getCheckedItemPosition : " + listview.getCheckedItemPosition());
								int selectedPosition = listview.getCheckedItemPosition();
								// Choice 0 deletes the book through the activity and 1 opens its
								// store page, each then closing the dialog; with no choice nothing
								// happens.
								switch (selectedPosition) {
								case 0:
									activity.onBookDeleted(book);
									dialog.dismiss();
									return;
								case 1:
									StoreLauncher.openStoreUrl(activity, book.getVersion(), false);
									dialog.dismiss();
									return;
								default:
									return;
								}
							}
						});
						return;
					}
					
					// ステータスをみて確認ダイアログの表示を判別する
					if(!AppPreferences.isUnpurchaseStoreStatus(activity)){
						// ストアに飛ばす
						StoreLauncher.openStoreUrl(activity, book.getVersion(), false);
						return;
					}
					// With the confirm preference on, a dialog with a do-not-show-again checkbox
					// asks before opening the store; cancel does nothing.
					final LayoutInflater factory = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					final View dialogLayout = factory.inflate(R.layout.dialog_pair, null);
					final CheckBox box = (CheckBox)dialogLayout.findViewById(R.id.dialog_check);
					TextView text = (TextView)dialogLayout.findViewById(R.id.dialog_check_text);
					text.setText(R.string.store_dialog_not_show_again);
					box.setChecked(false);
					new AlertDialog.Builder(activity)
					.setMessage(R.string.store_dialog_message)
					.setView(dialogLayout)
					.setCancelable(false)
					.setPositiveButton(R.string.store_dialog_button_open, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ストアに飛ばす
							StoreLauncher.openStoreUrl(activity, book.getVersion(), false);
							// チェックボックスをチェックしたかを保存する
							if(!box.isChecked()){
								return;
							}
							// Ticking the checkbox turns the preference off, so the next click on
							// an unpurchased book goes straight to the store.
							AppPreferences.setUnpurchaseStoreStatus(activity, false);
						}
					})
					.setNegativeButton(R.string.label_cancel, null)
					.show();
					return;
				}
				// In edit mode a click toggles the cell checkbox, whose listener, set below for
				// books that are not unpurchased, adds or removes the book from the activity's
				// selection.
				chk.setChecked(!chk.isChecked());
				notifyDataSetChanged();
			}
		});

		cell.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false in edit mode or for unpurchased books leaves the long press
				// unhandled; otherwise the book goes to onBookSelected and the event is consumed.
				if(state.isEditMode()){
					return false;
				}
				// 未購入本はなにもしない
				if (book.isUnpurchased()) {
					return false;
				}
		   		activity.onBookSelected(book);
				return true;
			}
		});
		
		// The checkbox shows only in edit mode for books that are not unpurchased; its listener is
		// cleared before restoring the state from activity.containsBook so the restore triggers no
		// add or remove.
		if(!state.isEditMode() || book.isUnpurchased()){
			chk.setVisibility(View.GONE);
			bindBookView(cell, book);
		} else {
			chk.setVisibility(View.VISIBLE);
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(activity.containsBook(book.getVersion(), book.getTimestamp()));
			chk.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {							
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						if(isChecked){
							activity.addOpenedBook(book);
						} else {
							activity.removeBook(book);
						}
						notifyDataSetChanged();					
					}
				});
	
			bindBookView(cell, book);
		}
	}

	private void setCoverImage(View view, int id, String res, String version)
	{
		setCoverImage(view, id, res, version, null);
	}

	private void setCoverImage(View view, int id, String res, String version, ImageLoader.ImageCallback callback)
	{
		ImageView img = (ImageView)view.findViewById(id);
		// Clears the old bitmap first so a reused row does not show the previous cover while the
		// new one loads.
		img.setImageBitmap(null);
		Rect cover;
		// The request rectangle differs between tablets and other devices; the values are passed
		// to loadPermanentWithRect as they stand.
		if (!ScreenUtils.isTablet(activity)) {
			cover = new Rect(0, 0, 326, 414);
		} else {
			cover = new Rect(0, 0, 150, 214);
		}
		BookImageCache.loadPermanentWithRect(version, res, img, activity, callback, cover ,false);
	}


	private int getDefaultTextColor()
	{
		return activity.getResources().getColor(R.color.black);
	}

	/** 一覧に表示するタイトルを返す */
	private String getTitleText(BookInfoSource book)
	{
		// The transferring title format applies only with thumbnails off, transfers not disabled
		// and a transferring book; every other case gets the plain display title.
		if(BookListActivity.ThumbnailMode.THUMBNAIL_OFF != state.getViewMode()
				|| BookListActivity.isTransferDisabled()
				|| !book.isTransferring()){
			return book.getDisplayTitle(activity);
		}
		return String.format(activity.getResources().getString(R.string.format_transferring_title), book.getDisplayTitle(activity));
	}

	/** The book's series id as a number; 0 (no series) when it has none. */
	private static int seriesIdOf(BookInfoSource book)
	{
		String id = book.getSeriesId();
		// Integer.parseInt throws NumberFormatException for a non-numeric series id.
		return EpubTextUtils.isNullOrEmpty(id) ? 0 : Integer.parseInt(id);
	}

	/** Compact rows: the my books display size is SMALL (the display size setting). */
	private boolean isCompact()
	{
		return BaseBookView.ViewSize.SMALL.toString().equals(AppPreferences.getMyBookDisplaySize(activity));
	}

	private int getSecondaryTextColor()
	{
		return activity.getResources().getColor(R.color.generic_dark_gray);
	}

	/** The book's author list as the (id, name, kana) entries that setMultiLineText reads; empty when it has none. */
	private static String[] authorsOf(BookInfoSource book)
	{
		List authors = book.getAuthors();
		String[] text = new String[authors == null ? 0 : authors.size()];
		for(int i = 0; i < text.length; i++){
			text[i] = String.valueOf(authors.get(i));
		}
		return text;
	}

	private void setTextLines(View parent, int id, String[] text)
	{
		setMultiLineText(parent, id, text, getDefaultTextColor());
	}
	
	private void setMultiLineText(View parent, int id, String[] text, int color)
	{
		StringBuilder builder = new StringBuilder();
		// Reads the entries as triples and keeps the middle one of each: six entries give text[1]
		// and text[4]. A trailing partial triple still counts, so four entries give text[1], then
		// the separator with nothing after it.
		int nLines = (int)Math.ceil((double)text.length / 3);
		for(int i = 0, index = 0; i < nLines; i++, index += 3)
		{
			int index1 = index + 1;
			String word = ((index1 < text.length) ? text[index1] : "");
			if(i > 0){
				builder.append(AppStrings.SEPARATOR);
			}
			if (!EpubTextUtils.isNullOrEmpty(word)) {
				builder.append(word);
			}
		}
		
		setTextWithColor(parent, id, builder.toString(), color);
	}

	private void setTextWithDefaultColor(View parent, int id, String text)
	{
		setTextWithColor(parent, id, text, getDefaultTextColor());
	}

	private void setTextWithColor(View parent, int id, String text, int color)
	{
		TextView textView = (TextView)parent.findViewById(id);
		textView.setTextColor(color);
		textView.setText(text);
	}

	/** セクションノード用のViewを取得する */
	private View getSectionView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		// convertView is reused only when it carries a ViewHolder; a view recycled from getView's
		// book-list mode has no tag and is replaced by a fresh inflation.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false);
			holder.titleView = (TextView) view.findViewById(R.id.section_title);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
			if (holder == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false);
				holder.titleView = (TextView) view.findViewById(R.id.section_title);
				view.setTag(holder);
			}
		}

		AdapterNode node = getNode(position);
		// The title shows the list position while its tag holds node.getPosition(), one higher;
		// ViewCache finds the row by that tag to check it still shows the same node.
		holder.titleView.setText(String.valueOf(position));
		holder.titleView.setTag(String.valueOf(node.getPosition()));

		// Book-array rows go through the series cache, created on first use; folder rows bind
		// directly, and any other content leaves the view as it was.
		if(node.getContent() instanceof BookInfoSource[])
		{
			if(cache == null){
				cache = new ViewCache();
			}
			// 連続する書籍のキャッシュを行う
			cache.loadItem(node, view);
		}
		else if(node.getContent() instanceof String)
		{
			bindFolderItem(view, node);
		}


		return view;
	}

	private class ViewHolder {
		TextView titleView;
	}

	/**
	 * ノードを追加する。
	 * @return 追加したノード。
	 */
	public AdapterNode addNodeToRoot(Object content)
	{
		return rootNode.addChild(content);
	}

	@Override
	public int getCount() {
		// Counts only rows visible under expanded nodes; a collapsed root gives 0.
		return rootNode.countItems();
	}

	@Override
	public Object getItem(int position) {
		return getNode(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 本一覧モードとセクション一覧モードでレイアウトを変える。
		if(state.isSectionMode()){
			return getSectionView(position, convertView, parent);
		}
		// Book-list mode inflates section_item as well, then binds by content type; other content
		// types leave the view as reused.
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_item, parent, false);
		}

		((TextView) rowView.findViewById(R.id.section_title)).setText(String.valueOf(position));

		AdapterNode node = getNode(position);
		if(node.getContent() instanceof BookInfoSource)
		{
			bindBookItem(rowView, node);
		}
		else if(node.getContent() instanceof BookInfoSource[])
		{
			bindBookRow(rowView, node);
		}
		else if(node.getContent() instanceof String)
		{
			bindFolderItem(rowView, node);
		}

		return rowView;
	}
	public void resetRoot()
	{
		// The new root starts collapsed, so getCount is 0 until it gains children and is expanded.
		this.rootNode = new AdapterNode(activity);
	}
	public AdapterNode getNode(int position)
	{
		// findByIndex treats index 0 as the node itself, so list position 0 maps to the root's
		// first visible child.
		return rootNode.findByIndex(position + 1);
	}
	public AdapterNode getRootNode()
	{
		return rootNode;
	}

	/** ツリーノードを表します。 */
	public class AdapterNode
	{
		/**
		 * A BookInfoSource for a single book, a BookInfoSource array for a row, a String for a
		 * folder, or null for a root.
		 */
		private Object content;
		/**
		 * Created by the first addChild; null marks a leaf, which setExpanded and the count
		 * methods rely on.
		 */
		private List children; /* <AdapterNode> */
		private AdapterNode parent;
		private boolean expanded;	// 本体要素が展開済か。
		private boolean checked;	// 本体要素がチェック済か。
		private int depth;			// このノードの段数。0でルート。ルートの下がDepth=1。
		private int lastVisible;	// 連続する書籍の表示で何番目の本までセルに割り当てているかを保持。
		private int firstVisible;	// 連続する書籍の表示で何番目の本から
									// セルに割り当てているかを保持。
		private int scrollX;				// 横スクロールの保持量
		/**
		 * When non-null, the folder row shows the volume label instead of the list count.
		 */
		private Integer rank;
		private BookListActivity activity;
		/**
		 * Child constructor used by addChild, which then copies the activity and sets parent and
		 * depth.
		 */
		private AdapterNode(Object content) { this.content = content; }
		/**
		 * Root constructor: no content, no parent, depth 0.
		 */
		public AdapterNode(BookListActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * New children are appended, so list order follows insertion order; depth is the parent's
		 * plus one, 1 directly under the root.
		 */
		public AdapterNode addChild(Object content)
		{
			AdapterNode node = new AdapterNode(content);
			node.activity = this.activity;
			node.parent = this;
			node.depth = depth + 1;
			if(children != null){
				children.add(node);
				return node;
			}
			children = new ArrayList<Object>();
			children.add(node);
			return node;
		}
		
		public Integer getRank()
		{
			return rank;
		}
		
		public List getChildren()
		{
			return children;
		}
		
		public int getDepth()
		{
			return depth;
		}
		
		/**
		 * Visible descendants in list order: each child counts 1 plus its own visible descendants,
		 * and a collapsed or childless node counts 0. An expanded root with two folders, the first
		 * expanded with three books, gives 2 + 3 = 5.
		 */
		public int countItems()
		{
			if(children == null){
				return 0;
			}
			if(!expanded){
				return 0;
			}
			int count = children.size();
			for(Object child : children)
			{
				count += ((AdapterNode)child).countItems();
			}
			return count;

		}
		
		/**
		 * Counts books under the node whatever the expansion: an array child adds its length, or
		 * in section mode only its books that are not unpurchased; a single-book child adds 1; and
		 * each child's own subtree is added.
		 */
		public int countBooks()
		{
			if(children == null){
				return 0;
			}
			int count = 0;
			for(Object node : children)
			{
				AdapterNode child = (AdapterNode)node;
				if(child.getContent() instanceof BookInfoSource[]){
					if(!state.isSectionMode()){
						count += ((BookInfoSource[])child.getContent()).length;
					} else {
						BookInfoSource[] books = (BookInfoSource[])child.getContent();
						for(int i = 0; i < books.length; i++){
							if(!books[i].isUnpurchased()){
								count++;
							}
						}
					}

				}
				else if(child.getContent() instanceof BookInfoSource)
				{
					count++;
				}

				count += child.countBooks();
			}

			return count;

		}
		
		/**
		 * Counts children with non-null content plus each child's countBooks, so a folder holding
		 * one row of 4 books counts 1 + 4 = 5 for its parent.
		 */
		public int countLeaves()
		{
			if(children == null){
				return 0;
			}
			int count = 0;
			for(Object child : children)
			{
				AdapterNode node = (AdapterNode)child;
				if(node.getContent() == null){
				}
				else
				{
					count++;
				}

				count += node.countBooks();
			}

			return count;

		}
		
		public Object getContent()
		{
			return content;
		}
		
		public AdapterNode getParent2()
		{
			return parent;
		}
		
		/**
		 * リスト全体の中でのこの要素の位置を返す。
		 * @return 位置。
		 */
		public int getPosition()
		{
			// One-based position in the flattened visible list, with the root at 0. Each earlier
			// sibling adds itself and its visible descendants: the second root child after a
			// sibling with 3 visible items gets 1 + 3 + 0 + 1 = 5.
			if(parent == null){
				return 0;
			}
			int index = parent.getChildren().indexOf(this);
			int pos = index;
			for(int i = 0; i < index; i++)
			{
				AdapterNode sibling = (AdapterNode)parent.getChildren().get(i);
				pos += sibling.countItems();
			}
			return pos + parent.getPosition() + 1;
		}
		
		public int getScrollX()
		{
			return scrollX;
		}
			
		/**
		 * Inverse of getPosition: walks the children, using up one per child plus its visible
		 * count; with a first child holding 3 visible items, 5 yields the second child. A
		 * collapsed or childless node, and indexes past the end, give null.
		 */
		public AdapterNode findByIndex(int i)
		{
			if(i == 0)
			{
				return this;
			}
			if(i < 0){
				return null;
			}
			if(children == null){
				return null;
			}
			if(!expanded){
				return null;
			}

			for(Object child : children)
			{
				AdapterNode node = (AdapterNode)child;
				if(--i == 0)
				{
					return node;
				}
				else
				{
					int count = node.countItems();
					if(i <= count)
					{
						return node.findByIndex(i);
					}
					else
					{
						i -= count;
					}
				}
			}
			return null;
		}
		
		/** チェック状態かどうかを取得する */
		public boolean isChecked()
		{
			return checked;
		}

		/** 展開状態かどうかを取得する */
		public boolean isExpanded()
		{
			return expanded;
		}
		
		/**
		 * チェック状態を設定する。
		 * @param check 設定したい状態。
		 */
		public void applyChecked(boolean check)
		{
			// Besides the flag, single-book and book-array nodes add to or remove from the
			// activity's opened-book list; folder nodes only change the flag.
			this.checked = check;

			// 書籍が直接ツリーに格納されている場合は、オープンリストに追加・解除する。
			if(content instanceof BookInfoSource)
			{				
				if(check){
					this.activity.addOpenedBook((BookInfoSource)content);
				} else {
					this.activity.removeBook((BookInfoSource)content);
				}

			}
			// 同様に、書棚形式になっている場合も処理を行う
			else if(content instanceof BookInfoSource[])
			{		
				if(check){
					for(BookInfoSource book : (BookInfoSource[])content)
					{
						// Section mode skips unpurchased books, matching the rule in countBooks.
						if(!state.isSectionMode()){
							this.activity.addOpenedBook(book);
						} else {
							if(!book.isUnpurchased()){
								this.activity.addOpenedBook(book);
							}
						}
					}
				} else {
					for(BookInfoSource book : (BookInfoSource[])content)
					{
						if(!state.isSectionMode()){
							this.activity.removeBook(book);
						} else {
							if(!book.isUnpurchased()){
								this.activity.removeBook(book);
							}
						}
					}

				}

			}

		}
		/**
		 * 自要素と全ての子要素のチェック状態を設定する。
		 * @param check 設定したい状態。
		 */
		public void setCheckedRecursive(boolean check)
		{
			// 自要素のチェック状態を更新する。必要に応じてオープンリストも処理する
			applyChecked(check);
			
			// 全ての子要素を走査する
			if(children == null){
				return;
			}
			for(Object child : children)
			{
				((AdapterNode)child).setCheckedRecursive(check);
			}
		}
		
		/**
		 * 自要素の展開状態を設定する。
		 * @param expand 設定したい状態。
		 */
		public void setExpanded(boolean expand)
		{
			// A node without children cannot be expanded; the call is ignored for it.
			if(children == null){
				return;
			}
			expanded = expand;

		}
		/**
		 * 全ての子要素の展開状態を設定する。
		 * @param expand 設定したい状態。
		 */
		public void setExpandedRecursive(boolean expand)
		{
			// Stops at leaves, so only nodes with children in the subtree get the new state.
			if(children == null){
				return;
			}
			expanded = expand;
			for(Object child : children)
			{
				((AdapterNode)child).setExpandedRecursive(expand);
			}
		}
		
		/**
		 * 自要素の展開を設定する。また、親要素をすべて辿り、展開する。
		 * @param expand 設定したい状態。
		 */
		public void propagateExpanded(boolean expand)
		{
			// Sets this node if it has children, then each ancestor up to the root, so expanding a
			// deep node makes its whole path visible; with false it collapses the whole path.
			if(children != null){
				expanded = expand;
			}
			if(parent != null){
				parent.propagateExpanded(expand);
			}
		}

		
		public void setContent(Object content) { this.content = content; }
		public void setScrollX(int scrollX) { this.scrollX = scrollX; }

	}
	
	/**
	 * Loads series book lists for section-mode rows one series at a time. Each pending entry is a
	 * map from a series id to a map from node to row view, and processNext works on the head
	 * entry.
	 */
	class ViewCache {
		HashMap viewMap = null;
		HashMap tagMap = null;
		LinkedList pending = new LinkedList();
		ViewCache() {
			// Opens the writable database for the DAO used by every lookup of this cache.
			database = DatabaseHelper.getInstance(activity).getWritableDatabase();
			dao = new UnpurchasedBookDao(database);
		}

		UnpurchasedBookDao dao;
		SQLiteDatabase database;
		
		/**
		 * 本のノードのキャッシュ登録を行う。
		 * @param key シリーズID。
		 * @param view キー登録するView。
		 * @param node キー登録するノード。
		 */
		private void bindRegister(int key, View view, AdapterNode node){
			
			// Fresh maps on each call, so each queued entry holds exactly one series, node and
			// view.
			viewMap = new HashMap();
			tagMap = new HashMap();
			
			// The row is first bound to a throwaway node holding one dummy book from the DAO, so
			// it shows a placeholder until the real list arrives.
			AdapterNode fake = new AdapterNode(activity);
			BookInfoSource[] fakeBooks = {dao.createDummyBook()};
			fake.setContent(fakeBooks);
			bindBookRow(view, fake);

			tagMap.put(node, view);
			viewMap.put(key, tagMap);

			pending.addLast(viewMap);

			// Processing starts only when this entry is the only one queued; otherwise the running
			// chain reaches it after the earlier entries finish.
			if (1 == pending.size()) {
				processNext();
			}
		}
		/**
		 * 一件のノードを処理する。処理終了後、次のノードを処理する。
		 */
		private void processNext() {
			if (pending.isEmpty()) return;
			
			HashMap h = (HashMap)pending.element();
	        Set pairs = h.entrySet();
	        Iterator itr = pairs.iterator();
	        Map.Entry e = (Map.Entry) itr.next();
	        HashMap tag = (HashMap)e.getValue();
	        Set pairs2 = tag.entrySet();
	        Iterator itr2 = pairs2.iterator();
	        Map.Entry tagEntry = (Map.Entry) itr2.next();
	        final int key = (Integer)e.getKey();
	        final AdapterNode node = (AdapterNode)tagEntry.getKey();
	        final View nodeView = (View)tagEntry.getValue();
	        // Finds the row by the position tag set in getSectionView; null means the view now
	        // shows another row, so the entry is dropped and the next one starts.
	        final View myView = nodeView.findViewWithTag(String.valueOf(node.getPosition()));
			if(myView == null){
				// この時点でレイアウトに含まれていない行に関わる処理は生じさせない。
				removeEntry(key);
				processNext();
				return;
			}

			// Runs ChapterLoadTask for the node; its completion callback reloads the series from
			// the DAO, rechecks the row, rebinds it and only then moves on, so entries are handled
			// in queue order.
			new ChapterLoadTask(activity, database, node, new ChapterLoadTask.CompletionListener() {
				@Override
				public void onComplete() {
					// The loaded list replaces the node's content before the recheck, so the node
					// holds the new books even if its row has gone.
					BookInfoSource[] books = dao.getBooks(activity, key);
					node.setContent(books);
					final View myView = nodeView.findViewWithTag(String.valueOf(node.getPosition()));
					// 行がまだ表示中か再チェックする
					if(myView == null){
						// この時点でレイアウトに含まれていない行に関わる処理は生じさせない。
						removeEntry(key);
						processNext();
						return;
					}
					bindBookRow(nodeView, node);
					notifyDataSetChanged();
					// The entry is removed only after the rebind, so loadItem treats the series as
					// pending until then.
					removeEntry(key);
					processNext();
				}}).fetchInBackground(new Void[0]);

		}

		/**
		 * キャッシュ情報を削除する。
		 * @param key シリーズID。
		 */
		private void removeEntry(int key)
		{
			// indexOfEntry is one-based with -1 for a missing key, so index 3 removes list element
			// 2 and a missing key removes nothing.
			int index = indexOfEntry(key);
			if(index > 0){
				pending.remove(index - 1);
			}
		}
		
		/**
		 * ノードにリストされているシリーズを取得し、未登録のシリーズだった場合は処理対象に加える。
		 * @param node シリーズ取得対象のノード。
		 * @param view 処理対象のノードを表示しているビュー。
		 */
		private void loadItem(final AdapterNode node, View view){

			// The series id comes from the first book in the row; 0 means no series and the row
			// binds straight away.
			final int key = seriesIdOf(((BookInfoSource[])node.getContent())[0]);
			if(key == 0){
				// ノードにシリーズIDがないのでそのまま表示する
				bindBookRow(view, node);
				return;
			}
			long date = dao.getLastAccessDate(key);
			long now = System.currentTimeMillis();
			// Offline, the stored series list is shown as it is and nothing is queued.
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				// オフライン中は保存済みの一覧で表示する
				node.setContent(dao.getBooks(activity, key));
				bindBookRow(view, node);
				return;
			}
			// Nothing is bound here for a series already queued; its queued entry rebinds the view
			// it was registered with.
			if(-1 != indexOfEntry(key)){
				// 処理中のシリーズは何もしない
				return;
			}
			// A series not yet in the database is inserted and queued; a known series is read from
			// storage while its last access is within UnpurchasedBookListService.refreshInterval
			// and queued again once it is older.
			boolean isNew = !dao.hasSeries(key);
			if(isNew){
				dao.insertSeries(key);
			} else {
				if(now - date > UnpurchasedBookListService.refreshInterval){
				} else {
					node.setContent(dao.getBooks(activity, key));
					bindBookRow(view, node);
					return;
				}
			}			
			bindRegister(key, view, node);
		}
		
		/**
		 * 指定したキーが処理待ちリストで保持される位置を返す
		 * @param key シリーズID。
		 */
		private int indexOfEntry(int key)
		{
			// Returns the one-based position of the first entry whose map holds the key, or -1 if
			// none does.
			int i = 0;
			Iterator itr = pending.iterator();
		    while(itr.hasNext()) {
		        HashMap map = (HashMap)itr.next();
		        ++i;
		        if(map.containsKey(key)){
		        	return i;
		        }
		    }
		    return -1;
		}
	}
}
