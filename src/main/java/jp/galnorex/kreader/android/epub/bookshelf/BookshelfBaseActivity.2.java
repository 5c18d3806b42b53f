package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import app.db.BookDatabase;
import db.BookshelfDao;
import app.db.SkinDao2;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.book.storage.DrawableTouchListener;
import app.bookshelf.ui.OwnerFunction;
import sync.BookDownloadTask;
import app.sync.BookDownloader;

import util001.framework.init.AppStrings;

/**
 * Abstract base for bookshelf screens. It keeps every book in allBooks and the searched and sorted
 * subset in displayedBooks, and lets the search box drive that subset.
 */
public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost {
	/**
	 * ソート順
	 */
	private static SortOrder sortOrder;

	private BookshelfDao bookshelfDao;
	private EditText searchEditText;
	private RadioGroup radioGroup;

	private BookDatabase bookDatabase;

	/**
	 * 全ての本
	 */
	protected SkinDao2.SkinDetail[] allBooks = new SkinDao2.SkinDetail[0];

	/**
	 * 検索・ソートした書籍
	 */
	protected SkinDao2.SkinDetail[] displayedBooks = new SkinDao2.SkinDetail[0];

	/**
	 * Text last seen in the search box. Typing only updates this; the list is filtered only when
	 * the IME Search action runs.
	 */
	private String searchText;

	/**
	 * Search text that was last applied to displayedBooks by the Search action, or null once the
	 * box is emptied.
	 */
	private String appliedSearchText;

	SkinDao2 skinDao;

	/**
	 * The clear icon and touch handling go on p_editText, while the text, editor-action and focus
	 * listeners go on the searchEditText field.
	 */
	private void initSearchBox(final EditText p_editText) {
		final Drawable clearDrawable = this.getResources().getDrawable(R.drawable.book_list_text_seachbox_clear_image_selector);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its intrinsic size first.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		// 検索
		p_editText.setCompoundDrawables(null, null, clearDrawable, null);
		p_editText.setOnTouchListener(new DrawableTouchListener(p_editText) {
			@Override public boolean handleOtherTouch(final MotionEvent p_event) {
				p_editText.setText(null);
				searchText = null;
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
				return false;
			}

			// The Search action makes the box unfocusable, so focus is re-enabled here before
			// requesting it and showing the keyboard. The value 1 is SHOW_IMPLICIT.
			@Override public boolean handleDrawableTouch(final View p_v, final MotionEvent p_event) {
				BookshelfBaseActivity.this.setUpperBarOffset(0);
				BookshelfBaseActivity.this.findViewById(R.id.BookshelfListControllerContainer).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox_layout).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setFocusable(true);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setFocusableInTouchMode(true);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).requestFocus();
				final InputMethodManager m = (InputMethodManager) BookshelfBaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.showSoftInput(BookshelfBaseActivity.this.findViewById(R.id.searchbox), 1);
				return false;
			}
		});
		// The field starts without a clear icon; onTextChanged adds it once there is text.
		this.searchEditText.setCompoundDrawables(null, null, null, null);
		// 検索
		this.searchEditText.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(final Editable editable) {
				final PullToRefreshListView listView =
						(PullToRefreshListView)BookshelfBaseActivity.this.findViewById(R.id.pull_to_refresh_listview);
				// Pull-to-refresh is allowed only while the box is empty.
				listView.setMode(EpubTextUtils.isNullOrEmpty(editable.toString()) ? Mode.PULL_FROM_START : Mode.DISABLED);
				// Emptying the box undoes a previous search by clearing both search strings and
				// rebuilding displayedBooks. If nothing was searched before, the list is left as
				// it is.
				if (EpubTextUtils.isNullOrEmpty(editable.toString())) {
					// 前回の検索文字列も無ければ何もしない
					if (EpubTextUtils.isNullOrEmpty(BookshelfBaseActivity.this.searchText)) return;
					// 検索・ソートした本を初期化
					BookshelfBaseActivity.this.appliedSearchText = BookshelfBaseActivity.this.searchText = null;
					// 全本を対象にソート
					if (!BookshelfBaseActivity.this.isSortDescending()) {
						BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.allBooks; // 全本をソート
						BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					}
					// 抽出した本でソート
					else {
						BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.collectSelectedItems(); // 抽出した本をソート
						BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					}
					return;
				}
				else if (!EpubTextUtils.isNullOrEmpty(BookshelfBaseActivity.this.searchText)
						&& BookshelfBaseActivity.this.searchText.equals(editable.toString())) // 前回検索時と同じ
				{
					return;
				}
				else {
					// Only remembered here; the list is not filtered until the Search action.
					BookshelfBaseActivity.this.searchText = editable.toString();
				}
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
			}

			@Override
			public void
					beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override public void onTextChanged(final CharSequence charSequence,
					final int start,
					final int before,
					final int count) {
				// Runs on every edit, including ones that end with an empty box.
				BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);
				// 入力の有無でクリアアイコンを切り替え
				if (start == 0 && 0 == count && 0 == charSequence.length()) {
					BookshelfBaseActivity.this.searchEditText.setCompoundDrawables(null, null, null, null);
				}
				else {
					final Drawable[] drawables = BookshelfBaseActivity.this.searchEditText.getCompoundDrawables();
					if (null == drawables || null == drawables[2]) {
						BookshelfBaseActivity.this.searchEditText.setCompoundDrawables(null, null, clearDrawable, null);
					}
				}
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
			}
		});
		// 本検索
		this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView p_view, final int p_actionId, final KeyEvent p_event) {
				// 「Search」ボタン入力時
				if (EditorInfo.IME_ACTION_SEARCH == p_actionId) {
					if (EpubTextUtils.isNullOrEmpty(p_view.getText().toString())) {
						// 文字列がない場合は全文検索
						BookshelfBaseActivity.this.searchText = null;
					}
					else {
						// 入力文字列で検索
						BookshelfBaseActivity.this.searchText = p_view.getText().toString();
					}
					BookshelfBaseActivity.this.appliedSearchText = BookshelfBaseActivity.this.searchText;
					// 抽出した本でソート
					BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.collectSelectedItems(); // 抽出した本をソート
					BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					// The box stays unfocusable until its drawable is touched again.
					p_view.setFocusable(false);
					p_view.setFocusableInTouchMode(false);
					BookshelfBaseActivity.this.findViewById(R.id.BookshelfListControllerContainer).setVisibility(
							View.GONE);
					BookshelfBaseActivity.this.radioGroup.setVisibility(View.GONE);
					BookshelfBaseActivity.this.findViewById(R.id.ListviewControllerContainer).setVisibility(View.GONE);
					BookshelfBaseActivity.this.findViewById(R.id.book_list_text).setVisibility(View.VISIBLE);
					final InputMethodManager m =
							(InputMethodManager) BookshelfBaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard with HIDE_IMPLICIT_ONLY (1) and then HIDE_NOT_ALWAYS (2).
					m.hideSoftInputFromWindow(p_view.getWindowToken(), 1);
					m.hideSoftInputFromWindow(p_view.getWindowToken(), 2);
					if (BookshelfBaseActivity.this.isEditing()) {
						BookshelfBaseActivity.this.updateActionButton();
					}
					return true;
				}
				return false;
			}
		});
		// フォーカス中はプルリフレッシュを無効化
		this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(final View v, final boolean hasFocus) {
				// While hasSearchText() is true, focus changes leave the mode as afterTextChanged
				// set it.
				if (BookshelfBaseActivity.this.hasSearchText()) return;
				final PullToRefreshListView listView =
						(PullToRefreshListView)BookshelfBaseActivity.this.findViewById(R.id.pull_to_refresh_listview);
				listView.setMode(hasFocus ? Mode.DISABLED : Mode.PULL_FROM_START);
			}
		});
	}

	/**
	 * Of the five section buttons, only p_resId is left visible.
	 */
	private void setSectionButtonVisibility(final int p_resId) {
		if (KReaderLog.enabled) KReaderLog.warn("BookshelfDesignBaseActivity setSectionButtonVisibility rid : "
				+ p_resId);
		this.findViewById(R.id.oButtonDeleteBook).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonClearAllReserve).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonShowMyreviewComment).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonReviewToStar).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonToBought).setVisibility(View.GONE);
		this.findViewById(p_resId).setVisibility(View.VISIBLE);
	}

	/**
	 * 本のリストから検索条件と合致する本を抽出して返す
	 * @param p_data 抽出元の本のリスト。nullの場合は全本が対象
	 * @return 抽出した本のリスト
	 */
	private List retainMatching(final List p_data) {
		final SkinDao2.SkinDetail[] books;
		final List data;
		if (null != p_data) {
			// The list is copied out before clear(); clearing first would leave nothing to test.
			books = (SkinDao2.SkinDetail[]) p_data.toArray(new SkinDao2.SkinDetail[0]);
			p_data.clear();
			data = p_data;
		}
		else {
			// nullの場合は全本が対象
			data = new ArrayList();
			books = this.allBooks;
		}
		for (int i = 0, j = books.length; i < j; i++) {
			if (this.matchesFilter(books[i])) { // 検索条件による抽出
				data.add(books[i]);
			}
		}
		return data;
	}

	/**
	 * The action button is enabled only if at least one displayed book has state 0; with no
	 * displayed books it is disabled.
	 */
	private void updateActionButton() {
		final SkinDao2.SkinDetail[] books = this.getDisplayedBooks();
		boolean hasDeletable = false;
		// 状態が0の本が一冊でもあればボタンを有効化
		for (int i = 0, j = books.length; i < j; ++i) {
			if (books[i].state == 0) {
				hasDeletable = true;
				break;
			}
		}
		this.findViewById(R.id.action_button).setEnabled(hasDeletable);
	}

	private String[] queryBookIds(final long book_id) {
		final Cursor cursor = this.bookDatabase.queryBookshelfCursor(book_id);
		final int rowCount = cursor.getCount();
		if (1 <= rowCount) {
			final String[] uuids = new String[rowCount];
			String book_ids = null;
			cursor.moveToNext();
			while (cursor.moveToNext()) {
				uuids[0] = cursor.getString(cursor.getColumnIndex("_uuid"));
				book_ids = cursor.getString(cursor.getColumnIndex("_book_ids"));
			}
			cursor.close();
			// The ids are split on AppStrings.BOOK_ID_SEPARATOR. Empty pieces, such as one between
			// two adjacent separators, are dropped.
			if (!TextUtils.isEmpty(book_ids)) {
				final String[] uuids1 = book_ids.split(AppStrings.BOOK_ID_SEPARATOR);
				final ArrayList items = new ArrayList();
				for (int i = 0, j = uuids1.length; i < j; i++) {
					final String item = uuids1[i];
					if (TextUtils.isEmpty(item)) {
						continue;
					}
					items.add(item);
				}
				return (String[]) items.toArray(new String[0]);
			}
			return (String[]) uuids;
		}
		// null when the shelf query returns no rows.
		return null;
	}

	/**
	 * Every callback except onStart merges p_data back, so the list refreshes on progress,
	 * completion, cancel and error alike.
	 */
	private void syncBooks(final List p_data) {
		final List items =
				(List) p_data.stream().map(new OwnerFunction(this)).collect(Collectors.toList());
		new BookDownloader(new BookDownloadTask.DownloadListener() {
			@Override
			public void onCancel() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onComplete() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onError() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onProgress() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override public void onStart() {
			}
		}).start(items);
	}

	/**
	 * Within the limit, only the skin is updated. Otherwise the excess books are taken from the
	 * end of the id list. For example, with 12 visible books, a maximum of 10 and 12 ids: excess
	 * is 2, total is 11 and endIndex is 9, so ids 11 and 10 each get a selection dialog.
	 */
	private void pruneBookVolumes(final long p_id, final String p_storeId) {
		boolean isWithinLimit = this.skinDao.isWithinBookLimit(this,
				p_storeId,
				this.bookshelfDao.countVisibleBooks(this, this.bookDatabase, p_id));
		if (isWithinLimit) {
			this.bookshelfDao.updateSkin(p_id, p_storeId, this, this.bookDatabase);
			return;
		}
		final int excessCount = this.bookshelfDao.countVisibleBooks(this, this.bookDatabase, p_id)
				- this.skinDao.newShelfState(this.getApplicationContext(), p_storeId).getMaxCount();
		final String[] bookIds = this.queryBookIds(p_id);
		final int total = bookIds.length - 1;
		final int endIndex = total - excessCount;
		// 上限を超えた分の本を末尾から処理
		for (int i = total; endIndex < i; --i) {
			this.showSelectionDialog(String.valueOf(p_id), this.bookDatabase.getBookByIdAndTime(bookIds[i], p_id));
		}
		// The skin is updated on both paths.
		this.bookshelfDao.updateSkin(p_id, p_storeId, this, this.bookDatabase);
	}

	private void pruneBook(final String p_genreId, final String p_storeId) {
		// A non-numeric p_genreId throws NumberFormatException here.
		final long genre_id = Long.parseLong(p_genreId);
		this.pruneBookVolumes(genre_id, p_storeId);
	}
}
