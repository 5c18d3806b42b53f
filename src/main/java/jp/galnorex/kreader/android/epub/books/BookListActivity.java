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
import android.content.Context;
import java.util.List;
import text.StringDecoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

/**
 * The book list under the name that its callers and AddingBookListActivity use: the screen itself
 * is MyBookListActivity.
 */
public class BookListActivity extends MyBookListActivity implements BookListContract.ListHost {

    /**
     * Takes the books chosen for an action: canHandle keeps the caller's loaded flag and answers
     * whether the action is taken, handle runs it on the books of the store.
     */
    public interface ActionHandler {
        boolean canHandle(boolean loaded);

        void handle(Context context, BookshelfStore2 store, List books);
    }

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

    /** The grouped list's adapter, where a screen shows the books in an ExpandableListView. */
    protected BookListAdapter bookListAdapter;

    public BookListAdapter getBookListAdapter() {
        return bookListAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent();
    }

    /** Checks the books that the starting intent names; the list itself checks none. */
    protected void initFromIntent() {
    }

    /** Back is consumed when handleBackKey says so. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    protected boolean handleBackKey(int keycode, KeyEvent event) {
        return false;
    }

    /** Updates the shelves, then loads the books. */
    public void syncLibrary() {
        loadBooks();
    }

    /**
     * The skin scan that follows a book list update (BookListUpdateTask.openSkinList): the list is
     * loaded again once the scan ends or fails; start, progress and cancel change nothing.
     */
    public static app.sync.BookDownloader.DownloadListener createSyncCallback(final BookListActivity activity) {
        return new app.sync.BookDownloader.DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onError() {
                activity.runOnUiThread(activity::syncLibrary);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete() {
                activity.runOnUiThread(activity::syncLibrary);
            }
        };
    }

    public void loadBooks() {
        refreshData();
    }

    public void loadBooks(boolean cache) {
        onRefreshRequested(cache);
    }

    public void refresh() {
        refreshAdapter();
    }

    public boolean isReadOnly() {
        return false;
    }

    protected boolean isFeatureEnabled() {
        return BuildVariant.isFeatureEnabled();
    }

    /** The books chosen in the list, under their keys. */
    public Map resolveBooks() {
        return getItemMap();
    }

    /** Covers show unless the list shows titles only. */
    @Override
    public ThumbnailMode getViewMode() {
        return coverMode == jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter.DisplayStyle.TITLE
                ? ThumbnailMode.THUMBNAIL_OFF : ThumbnailMode.THUMBNAIL_ON;
    }

    /** Series order with series grouping on (as applySortOrder groups the books). */
    @Override
    public boolean isSectionMode() {
        return SortOrder.ORDER_BY_SERIES == getSortOrder() && AppPreferences.isSeriesExpanded(this);
    }

    /** Opens or closes the section at this position of the list. */
    public void expandGroup(int groupPosition, boolean expand) {
        items.get(groupPosition).setExpanded(expand);
        refreshAdapter();
    }

    /** The add button of the multi-shelf change; only the adding screen shows it. */
    public void onMultiChangeBookshelfButton(View view) {
    }

    /** Transfers are not locked in the book list (as isTransferLocked of the shelf screens). */
    public static boolean isTransferDisabled() {
        return false;
    }

    /** A book that is downloading or queued opens as a tap opens it. */
    public void openBook3(BookInfoSource book) {
        openBook2(book);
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
