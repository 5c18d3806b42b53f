package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.sync.BookDownloader;
import app.sync.LoginTask2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.SkinDao2;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KReaderBaseActivity;

/**
 * Bookshelf screen base. allBooks holds every external skin, allBooks2 maps skinId to the same
 * objects, and visibleBooks is what the list currently shows.
 */
public abstract class BookshelfBaseActivity extends KReaderBaseActivity implements BookListAdapter.ListHost  {
	private TextView emptyText;

	/**
	 * Static, so one sort order is shared by every instance of this activity.
	 */
	private static SortOrder sortOrder;

	private PullToRefreshBase.State refreshMode;

	private Animation expandAnimation;
	private Animation collapseAnimation;

	private ImageView arrowIcon;
	private ProgressBar progressBar;
	private SQLiteDatabase database;

	private BookshelfDao2 bookStore;
	SkinDao2 bookCatalog;
	private CoverDao downloadStore;

	private LinkedHashMap selectedBooks;
	private String bookshelfId;
	String currentGroup;

	private String searchText;
	private String appliedKeyword;
	private RadioGroup filterGroup;
	private EditText searchInput;

	/**
	 * Starts empty rather than null so code that runs before rebuildBookIndex sees no books.
	 */
	protected SkinDao2.SkinDetail[] allBooks = new SkinDao2.SkinDetail[0];
	protected LinkedHashMap allBooks2 = new LinkedHashMap();
	protected SkinDao2.SkinDetail[] visibleBooks = new SkinDao2.SkinDetail[0];

	/**
	 * Every dialog button clears this flag, so a new shelf action can start after any answer.
	 */
	private boolean actionInProgress=false;

	/**
	 * Removes only the downloaded files of selected books. Shelf records stay. The dialog is not
	 * cancelable, so only its buttons close it.
	 */
	private AlertDialog.Builder buildRemoveDownloadDialog() {
		return new AlertDialog.Builder(this).setTitle(2131756371).setMessage(2131756370).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress = false;
				LinkedHashMap refs = new LinkedHashMap();
				// collect the selected books that are cached and have a license unit
				for(Object item : selectedBooks.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					if(true==BookshelfSkin.isSkinCached(getApplicationContext(), model.skinId, model.downloadedVersion)) {
						if(model.licenseUnitUrl!=null){
							refs.put(model.skinId, model);
						}
					}
				}

				// Files are deleted only after the candidates are collected, so the loop never
				// reads selectedBooks while files change.
				for(Object item : refs.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					BookshelfSkin.deleteSkinFiles(model.skinId,
							BookshelfBaseActivity.this);
				}
				refreshListAndLayout(false);
				switchToList();
			}
		}).setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
			}
		}).setCancelable(false);
	}

	/**
	 * The button listeners are set after show() because getButton has no buttons before the dialog
	 * is created. Replacing the handler keeps the dialog open when nothing is checked (position
	 * -1). Choice 0 removes downloads and choice 1 deletes books.
	 */
	private void showActionChoiceDialog() {
		Resources res = getResources();
		final CharSequence[] names = {
				res.getString(2131755528),
				res.getString(2131755078)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setSingleChoiceItems(names, -1, null);
		builder.setPositiveButton(2131756185, null);
		builder.setNegativeButton(2131755423, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListView lv = dialog.getListView();
				KReaderLog.warn("getCheckedItemPosition : " + lv.getCheckedItemPosition());
				int selectedItem = lv.getCheckedItemPosition();
				if (selectedItem == 0) {
					buildRemoveDownloadDialog().show();
					actionInProgress = false;
					dialog.dismiss();
				} else if (selectedItem == 1) {
					buildDeleteBooksDialog().show();
					actionInProgress = false;
					dialog.dismiss();
				}
			}
		});

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionInProgress = false;
				dialog.dismiss();
			}
		});
	}

	/**
	 * Updates entries already in allBooks2 in place from a fresh catalog read. Books missing from
	 * the catalog or from allBooks2 are skipped, never added.
	 */
	private void mergeBookList(List books) {
		((ApplicationStatus)getApplication()).setEnabled(false);
		applySelectedItems(books);
		SkinDao2.SkinDetail[] insertItems = bookCatalog.getExternalSkins();

		for (Object book1 : books) {
			SkinDao2.SkinRecord book = (SkinDao2.SkinRecord)book1;
			bookCatalog.load(book);
			SkinDao2.SkinDetail book2 = null;
			for (SkinDao2.SkinDetail re2 : insertItems) {
				if (book.skinId.equals(re2.skinId)) {
					book2 = re2;
					break;
				}
			}
			if (book2 == null) {
				continue;
			}
			SkinDao2.SkinDetail oldB = ((SkinDao2.SkinDetail)allBooks2.get(book2.skinId));
			if (oldB != null) {
				oldB.setMaxBooks(book2.getMaxBooks());
				oldB.downloadedVersion = book2.downloadedVersion;
				oldB.licenseUnitUrl = book2.licenseUnitUrl;
			}
		}
		refreshListAndLayout(false);
		actionInProgress=false;
	}


	private AlertDialog.Builder buildDeleteBooksDialog() {
		return new AlertDialog.Builder(this).setTitle(2131755306).setMessage(2131756367).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
				// A shallow copy, so later changes to the selection do not alter which ids are
				// sent to the login task.
				LinkedHashMap refs = (LinkedHashMap)selectedBooks.clone();
				final List<String> authUnits = new ArrayList<String>();
				for(Object item : refs.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					authUnits.add(model.skinId);
				} // for
				final int size = authUnits.size();
				// With nothing selected, no login task is started.
				if(0 < size){
					final String[] targets = authUnits.toArray(new String[0]);
					if (0 < targets.length) {
						LoginTask2.LoginCallback callbacks = new LoginTask2.LoginCallback() {
							@Override
							public void onSignupRequired() {
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755161).setPositiveButton(2131756185, null).show();
							}
							@Override
							public void onLoggedIn(Context context, String[] resultParams) {
								// Files are deleted before the transaction, outside it, so a
								// rollback does not bring them back.
								for (int i=0, len=resultParams.length; i<len; i++) {
									BookshelfSkin.deleteSkinFiles(resultParams[i], context);
								}
								// The purge and reset for all ids commit together or not at all.
								database.beginTransaction();
								try {
									for (int i=0, len=resultParams.length; i<len; i++) {
										String skinId = resultParams[i];
										bookCatalog.purgeSkin(skinId);
										downloadStore.resetByOriginalId(skinId);
									}
									database.setTransactionSuccessful();
								} finally {
									database.endTransaction();
								}


								// The index must be rebuilt before sorting and refreshing, or the
								// list would still show purged books.
								switchToList();
								rebuildBookIndex();
								applySortMode(sortOrder);
								refreshListAndLayout(false);
							}
							@Override
							public void onFailed() {
								// Failure and a locked account show the same message.
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755160).setPositiveButton(2131756185, null).show();
							}
							@Override
							public void onAccountLocked() {
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755160).setPositiveButton(2131756185, null).show();
							}
						};
						LoginTask2 task = new LoginTask2(getApplicationContext(), targets, callbacks);
						task.fetchLogin(new Void[0]);
					}
				}
			}
		}).setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
			}
		}).setCancelable(false);
	}

	// Updates the pull-to-refresh header for the given state.
	private void setRefreshState(PullToRefreshBase.State t) {
		refreshMode = t;
		switch (t) {
			case OVERSCROLLING:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				break;
			case RESET:
				// RESET changes only the text and leaves every visibility as it was.
				emptyText.setText(2131756817);
				arrowIcon.clearAnimation();
				break;
			case PULL_TO_REFRESH:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756817);
				// Collapse only if the arrow is still in its expanded state.
				if (expandAnimation == arrowIcon.getAnimation()) {
					arrowIcon.startAnimation(collapseAnimation);
				}
				break;

			case RELEASE_TO_REFRESH:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756819);
				arrowIcon.startAnimation(expandAnimation);
				break;

			case MANUAL_REFRESHING:
			case REFRESHING:
				arrowIcon.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756818);
				arrowIcon.clearAnimation();
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the map from scratch. A skin with names gets their count and their concatenation
	 * with no separator as its tag, so ["a","b"] gives 2 and "ab".
	 */
	private void rebuildBookIndex() {
		allBooks2.clear();
		final SkinDao2.SkinDetail[] newAll = bookCatalog.getExternalSkins();
		int i = 0;
		for (final int NN = newAll.length; i < NN; i++) {
			SkinDao2.SkinDetail model = newAll[i];
			final String[] books = bookStore.getNamesBySkin(model.skinId);
			if (books != null && 0<books.length) {
				model.setProductVersionSys(books.length);
				String bookKey = EpubTextUtils.joinStrings(books, "");
				model.setTag(bookKey);
			}
			allBooks2.put(model.getSkinId(), model);
		}
		allBooks = newAll;
		// Run after allBooks is replaced, so the visible list comes from the new data.
		visibleBooks = collectSelectedItems();
	}


	public static BookDownloader obtainBookItem(BookshelfBaseActivity main, SkinDao2.SkinRecord item) {
		return main.createItemHolder(item);
	}

	private void resetSearchView() {
		findViewById(2131297788).setFocusable(false);
		findViewById(2131297788).setFocusableInTouchMode(false);
		findViewById(2131297302).setVisibility(View.GONE);
		filterGroup.setVisibility(View.GONE);
		findViewById(2131297012).setVisibility(View.GONE);
		findViewById(2131297603).setVisibility(View.VISIBLE);

		// hide ime keybord
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hidden with both flags, one call after the other.
		imm.hideSoftInputFromWindow(findViewById(2131297788).getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(findViewById(2131297788).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Discards unapplied input and restores the last applied keyword.
		searchInput.setText(appliedKeyword);
		searchText = appliedKeyword;
	}

	/**
	 * Clears the saved list position and layout keys. The search keyword and bsdb_refineDownload
	 * are kept. commit() writes synchronously.
	 */
	public static void clearSavedState(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("bsdb_position");
		editor.remove("bsdb_y");
		editor.remove("bsdb_expandedGroup");
		editor.remove("bsdb_scrollX");
		editor.remove("bsdb_visibleSectionButton");
		editor.commit();
	}

	private void restoreScrollPosition(int first, int y) {
		AbsListView aL = null;
		if (isSupportedMode()) {
			aL = (ListView) ((PullToRefreshListView) findViewById(2131296840)).getRefreshableView();
		}

		// A scroll is restored only for a row past the first, with a top offset of zero or less,
		// meaning the row was partly scrolled off.
		if (0 < first) {
			if(y <= 0) {
				aL.setSelectionFromTop(first, y);
			}
		}
	}

	private void clearRefineDownloadPref() {

		SharedPreferences pref = BookshelfBaseActivity.this.getSharedPreferences(BookshelfBaseActivity.this.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("bsdb_refineDownload");
		editor.commit();

	}

	private void restoreSavedState() {

		SharedPreferences pref = BookshelfBaseActivity.this.getSharedPreferences(BookshelfBaseActivity.this.getPackageName(), MODE_PRIVATE);
		setKeyword(pref.getString("bsdb_searchKeyword", null));
		// -1 means no filter was saved.
		int z = pref.getInt("bsdb_refineDownload", -1);
		selectOrder(z);

		restoreScrollPosition(pref.getInt("bsdb_position", 0), pref.getInt("bsdb_y", 0));
	}

	/**
	 * Prunes first, then hands the shelf id and name back to the caller and closes.
	 */
	private void returnBookshelfResult(String bookshelfName) {
		pruneBook(bookshelfId, currentGroup);
		Intent i = new Intent();
		i.putExtra("bookshelfId", bookshelfId);
		i.putExtra("bookshelfName", bookshelfName);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

}
