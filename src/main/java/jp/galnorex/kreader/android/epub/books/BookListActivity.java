package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;
import org.json.JSONObject;
import org.json.JSONException;
import org.json.JSONArray;
import java.util.Map;
import java.util.LinkedHashMap;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import android.widget.Toast;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import app.sync.LoginCheckTask;
import data.BaseRepository;
import data.BookDao;
import android.content.Context;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.books.api.BookshelfEntry;
import jp.galnorex.kreader.android.epub.support.ShelfUtils;
import data.BookmarkDao;
import data.MarkingRepository;
import app.book.storage.BookListLoader;
import tasks.LoadState;
import android.app.AlertDialog;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.BookInfoRequest;
import text.StringDecoder;

/**
 * The book list under the name that its callers and AddingBookListActivity use: the screen itself
 * is MyBookListActivity.
 */
public class BookListActivity extends MyBookListActivity {

    /** Whether the list shows covers; the shelf and the list adapters read it under this name. */
    public enum ThumbnailMode {
        THUMBNAIL_ON, THUMBNAIL_OFF
    }

    /**
     * The books checked in the list, each under its key (getVersion) and its shelf timestamp, so a
     * book that stands on several shelves is checked once a shelf. Insertion order is kept.
     */
    private final Map<String, BookInfoSource> checkedBooks = new LinkedHashMap<>();

    private static String checkedKey(String bookKey, long timestamp) {
        return bookKey + "\n" + timestamp;
    }

    /** Checks the book; false when it was checked already. */
    public boolean addOpenedBook(BookInfoSource book) {
        return checkedBooks.put(checkedKey(book.getVersion(), book.getTimestamp()), book) == null;
    }

    /** Unchecks the book; false when it was not checked. */
    public boolean removeBook(BookInfoSource book) {
        return checkedBooks.remove(checkedKey(book.getVersion(), book.getTimestamp())) != null;
    }

    public boolean containsBook(String bookKey, long timestamp) {
        return checkedBooks.containsKey(checkedKey(bookKey, timestamp));
    }

    /** The first checked book with this key, or null. */
    public BookInfoSource findBookByKey(String bookKey) {
        for (BookInfoSource book : checkedBooks.values()) {
            if (bookKey.equals(book.getVersion())) {
                return book;
            }
        }
        return null;
    }

    /** The checked books as {key: [shelf timestamps]}. */
    public JSONObject buildBookListJson() {
        JSONObject json = new JSONObject();
        try {
            for (BookInfoSource book : checkedBooks.values()) {
                JSONArray timestamps = json.optJSONArray(book.getVersion());
                if (timestamps == null) {
                    timestamps = new JSONArray();
                    json.put(book.getVersion(), timestamps);
                }
                timestamps.put(book.getTimestamp());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Forgets the list position that MyBookListActivity saves, so the list opens at its top. */
    public static void clearSavedPosition(Context context) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove("MyBookListActivityPosition").apply();
    }

    /** The book table of this list (the database that onCreate opens). */
    public BookshelfStore2 getBookDao() {
        return itemDao;
    }

    static class HostCheckToastCallback implements BookListVersionUpTask.ToastListener {
    	@Override
    	public void onToast(Toast toast) {
    		if (this.owner.activity
    			.openBookById(this.owner.serverUrl, this.hostMatched)) {
    			return;
    		}
    		this.owner.activity.showRadioChoiceDialog(false);
    		if(toast == null)
    			return;
    		this.owner.activity.setToast(toast);
    	}

    	private final BookListActivity.HostCheckCallback owner;
    	private final boolean hostMatched;

    	HostCheckToastCallback(BookListActivity.HostCheckCallback owner, boolean hostMatched) {
    		this.owner = owner;
    		this.hostMatched = hostMatched;
    	}
    }

    static class ServerCheckToastCallback implements BookListVersionUpTask.ToastListener {
    	@Override
    	public void onToast(Toast toast) {
    		if (this.owner.activity
    			.openBookById(this.owner.serverUrl, this.hostMatched)) {
    			return;
    		}
    		this.owner.activity.showRadioChoiceDialog(false);
    		if(toast == null)
    			return;
    		this.owner.activity.setToast(toast);
    	}

    	private final BookListActivity.ServerCheckCallback owner;
    	private final boolean hostMatched;

    	ServerCheckToastCallback(BookListActivity.ServerCheckCallback owner, boolean hostMatched) {
    		this.owner = owner;
    		this.hostMatched = hostMatched;
    	}
    }

    static class HostCheckCallback implements LoginCheckTask.LoginCallback {
    	@Override
    	public void onLoginFailed() {
    	}

    	@Override
    	public void onProceed() {
    		if (EpubTextUtils.isEmpty(serverUrl))
    			return;
    		// The seed check selects which encoded literal is decoded for each host comparison.
    		String host = this.activity.intentUri.getHost();
    		int seed = StringDecoder.seed();
    		String encodedHost = seed * 2 % seed == 0 ? "(6evgq"
    			: StringDecoder.decode(83, "e5mag``<vmkf;mu$wth\u007f\u007fz~g-~)zvea72e1b");
    		boolean hostMatched = host.equals(StringDecoder.decode(126, encodedHost));
    		// The second name is decoded and compared only when the first did not match.
    		if (!hostMatched) {
    			String otherHost = this.activity.intentUri.getHost();
    			int otherSeed = StringDecoder.seed();
    			String encodedOtherHost = otherSeed * 5 % otherSeed != 0
    				? StringDecoder.decode(7, "68'>3\"<;<> !+")
    				: "e|esapf|fcqvtDnx\u007f{";
    			hostMatched = otherHost.equals(StringDecoder.decode(14, encodedOtherHost));
    		}
    		if (hostMatched) {
    			BookDownloadManager.clearCurrentDownload();
    			// A true return means the activity has taken over, so no fetch is started; the else
    			// branch follows the same rule without analytics.
    			if (this.activity.openBookById(this.serverUrl, true))
    				return;
    			new BookListVersionUpTask(this.activity.itemDao, null, this.activity.hostActivity,
    				new BookListActivity.HostCheckToastCallback(this, true))
    				.execute(new Void[0]);
    		} else {
    			if (this.activity.openBookById(this.serverUrl, false))
    				return;
    			new BookListVersionUpTask(this.activity.itemDao, null, this.activity.hostActivity,
    				new BookListActivity.HostCheckToastCallback(this, false))
    				.execute(new Void[0]);
    		}
    	}

    	final BookListActivity activity;
    	final String serverUrl;

    	HostCheckCallback(BookListActivity activity, String serverUrl) {
    		this.activity = activity;
    		this.serverUrl = serverUrl;
    	}
    }

    static class SelectionCallback
    	implements BookListActivity.SelectionListener {
    	final BookListActivity activity;
    	boolean needsReload;

    	@Override
    	public boolean setReloadRequested(boolean requested) {
    		// Always returns true; a true flag makes loading end in reloadBookList instead of
    		// refreshList.
    		this.needsReload = requested;
    		return true;
    	}

    	@Override
    	public void collectSelectedBooks(Context context,
    									 BaseRepository repository, List books) {
    		List owned = new ArrayList();
    		List bookIds = new ArrayList();
    		Iterator iter = books.iterator();
    		while (iter.hasNext()) {
    			BookInfoSource book = (BookInfoSource) iter.next();
    			if (!book.isExcluded(this.activity)) {
    				if (!(book instanceof BookshelfEntry))
    					owned.add(book.getBookCode());
    			}
    			// Ids equal to NO_BOOK_ID are skipped and duplicates kept out, while the owned codes
    			// above are not deduplicated.
    			if (!(BaseRepository.NO_BOOK_ID.equals(book.getBookId()))
    				&& !(bookIds.contains(book.getBookId())))
    				bookIds.add(book.getBookId());
    			if (!(repository instanceof BookDao))
    				continue;
    			List relatedIds = book.getRelatedIds();
    			// A null related list counts as empty. Each related id is parsed as a long, so a
    			// non-numeric one throws NumberFormatException before the shelf update and the loader
    			// start.
    			if (relatedIds == null)
    				relatedIds = new ArrayList();
    			Iterator iter2 = relatedIds.iterator();
    			while (iter2.hasNext()) {
    				String relatedId = (String) iter2.next();
    				if (bookIds.contains(Long.parseLong(relatedId)))
    					continue;
    				bookIds.add(Long.valueOf(Long.parseLong(relatedId)));
    			}
    		}
    		if (!owned.isEmpty()) {
    			ShelfUtils.updateShelf(this.activity,
    				(String[]) owned.toArray(new String[0]));
    		}
    		this.activity.getSupportLoaderManager()
    			.restartLoader(2, null, new BookListActivity.SelectionLoaderCallbacks(this,
    				books, repository, bookIds)).forceLoad();
    	}

    	SelectionCallback(BookListActivity activity) {
    		this.activity = activity;
    		this.needsReload = false;
    	}
    }

    static class SelectionLoaderCallbacks implements LoaderManager.LoaderCallbacks<LoadState> {
    	@Override
    	public Loader<LoadState> onCreateLoader(int id, Bundle args) {
    		List selected = new ArrayList();
    		List unowned = new ArrayList();
    		List bookcodes = new ArrayList();

    		Iterator iter = this.books.iterator();
    		while (iter.hasNext()) {
    			BookInfoSource book = (BookInfoSource) iter.next();
    			// A bookshelf entry adds its raw code to unowned and its normalized key to bookcodes;
    			// every other book adds its code only to selected.
    			if ((book instanceof BookshelfEntry)) {
    				if (!unowned.contains(book.getBookCode())) {
    					unowned.add(book.getBookCode());
    				}
    				String key = this.repository.normalizeKey(book
    					.getBookCode());
    				// Drop a leading "E"/"e" prefix from the key.
    				if ((key.startsWith("E")) || (key.startsWith("e"))) {
    					// For example, a normalized key "E123" becomes "123", and a later entry whose
    					// normalized key is "e123" is then skipped as a duplicate.
    					key = key.substring(1);
    				}
    				if (!bookcodes.contains(key)) {
    					bookcodes.add(key);
    				}
    				continue;
    			}
    			if (!selected.contains(book.getBookCode())) {
    				selected.add(book.getBookCode());
    			}
    		}

    		// BookListLoader receives the lists by position as selected, unowned, bookcodes; an empty
    		// list becomes a zero-length array, not null.
    		String[][] parameters = new String[][]{
    			(String[]) selected.toArray(new String[0]),
    			(String[]) unowned.toArray(new String[0]),
    			(String[]) bookcodes.toArray(new String[0])};
    		BookmarkDao dao = new BookmarkDao(this.owner.activity.appContext);
    		MarkingRepository TirectionDao = new MarkingRepository(this.owner.activity.appContext);
    		return new BookListLoader(this.owner.activity, parameters, this.repository, TirectionDao, dao);
    	}

    	@Override
    	public void onLoadFinished(Loader<LoadState> loader, LoadState status) {
    		// ERROR gets the parse-error message; every other non-READY state gets the download-error
    		// message.
    		if (LoadState.READY != status) {
    			if (LoadState.ERROR == status)
    				new AlertDialog.Builder(this.owner.activity)
    					.setMessage(R.string.parse_error_message)
    					.setPositiveButton(R.string.ok, null)
    					.show();
    			else
    				new AlertDialog.Builder(this.owner.activity)
    					.setMessage(R.string.download_error_message)
    					.setPositiveButton(R.string.ok, null)
    					.show();
    		} else {
    			Iterator iter = this.bookIds.iterator();
    			while (iter.hasNext()) {
    				Long bookId = (Long) iter.next();
    				BookInfoRequest.RequestParams params = new BookInfoRequest.RequestParams();
    				// Each id is sent as BOOK_ID in both the primary and the secondary parameter maps
    				// of its own BOOK_INFO request.
    				params.primaryValues.put(BookInfoRequest.ParamKey.BOOK_ID,
    					String.valueOf(bookId));
    				params.secondaryValues.put(BookInfoRequest.ParamKey.BOOK_ID,
    					String.valueOf(bookId));
    				BookInfoRequest request = new BookInfoRequest(
    					this.owner.activity,
    					BookInfoRequest.RequestType.BOOK_INFO,
    					BookInfoRequest.RequestKind.ASYNC, null,
    					params);
    				request.execute();
    			}
    			// Setting the flag here means a READY result always ends in reloadBookList, even with
    			// no ids. refreshList is reached only after a failure with no earlier reload request.
    			this.owner.needsReload = true;
    		}
    		if (this.owner.needsReload)
    			this.owner.activity.reloadBookList();
    		else
    			this.owner.activity.refreshList();
    		this.owner.activity.dismissProgress();
    	}

    	@Override
    	public void onLoaderReset(Loader<LoadState> loader) {
    		this.owner.activity.dismissProgress();
    		if (this.owner.needsReload)
    			this.owner.activity.reloadBookList();
    	}

    	private final BookListActivity.SelectionCallback owner;
    	private final List books;
    	private final BaseRepository repository;
    	private final List bookIds;

    	SelectionLoaderCallbacks(BookListActivity.SelectionCallback owner, List books, BaseRepository repository, List bookIds) {
    		this.owner = owner;
    		this.books = books;
    		this.repository = repository;
    		this.bookIds = bookIds;
    	}
    }

    static class ServerCheckCallback implements LoginCheckTask.LoginCallback {
    	@Override
    	public void onLoginFailed() {
    	}

    	@Override
    	public void onProceed() {
    		if (EpubTextUtils.isEmpty(serverUrl))
    			return;

    		// The seed check selects which encoded literal is decoded for each host comparison.
    		String host = this.activity.intentUri.getHost();
    		int seed = StringDecoder.seed();
    		String encodedHost = seed * 2 % seed == 0 ? "{gjgt`"
    			: StringDecoder.decode(82, "\ud86f\udf0f");
    		boolean hostMatched = host.equals(StringDecoder.decode(141, encodedHost));
    		if (!hostMatched) {
    			String otherHost = this.activity.intentUri.getHost();
    			int otherSeed = StringDecoder.seed();
    			String encodedOtherHost = otherSeed * 2 % otherSeed != 0
    				? StringDecoder.decode(110, "\ud873\uded4")
    				: ":!&6&5%1).233\u0001-% &";
    			hostMatched = otherHost.equals(StringDecoder.decode(465, encodedOtherHost));
    		}
    		if (hostMatched) {
    			BookDownloadManager.clearCurrentDownload();
    		}
    		if (this.activity.openBookById(this.serverUrl, hostMatched)) {
    			return;
    		}
    		new BookListVersionUpTask(this.activity.itemDao, null, this.activity.hostActivity,
    			new BookListActivity.ServerCheckToastCallback(this, hostMatched))
    			.execute(new Void[0]);
    	}

    	final BookListActivity activity;
    	final String serverUrl;

    	ServerCheckCallback(BookListActivity activity, String serverUrl) {
    		this.activity = activity;
    		this.serverUrl = serverUrl;
    	}
    }
}
