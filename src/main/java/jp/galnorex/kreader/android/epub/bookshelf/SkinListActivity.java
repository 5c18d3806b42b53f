/*
 * Lists stored shelf skins in a grid and applies the tapped one to a shelf, trimming the shelf's
 * books when the new skin does not allow the current count. onCreate opens the database, builds
 * skinItems through loadSkinItems, binds them with createAdapter and then requires a shelf id and
 * a skin id in the intent. A tap reaches onShowBookshelf, which reads the skin id from the cell,
 * calls applySkin, requests a restart from the application and finishes with the id as its result.
 * createSyncListener lets a BookshelfViewPagerActivity open this screen through launchSkinList
 * when a download reports completion, an error or progress.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;

import app.sync.BookDownloader;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * Activity listing shelf skins.
 * スキン一覧画面
 */
public class SkinListActivity extends KreaderBaseActivity {

    // grid of skins
    private GridView skinGridView;

    // skin maintenance
    private SkinDao2 skinListDao;

    private BookshelfDao2 bookshelfDao;

    // database helper
    private DatabaseHelper dbHelper;

    private BookDatabase repository;

    // ID of the shelf we are editing
    private long bookshelfId;
    protected BookDatabase getRepository() {
        return repository;
    }
    @Override
    protected BookshelfStore2 createMenuModel() {
        return getRepository();
    }
    @Override
    protected void onDataReady() {
    }
    @Override
    protected void onStartupComplete() {
    }

	/**
	 * Parallel arrays: the value under itemKeys[i] fills the view itemViewIds[i], so the id key
	 * lands in the skinitem_skinid view that onShowBookshelf reads back.
	 */
	static final String[] itemKeys = { "name", "id", "skin" };
    static final int[] itemViewIds = { R.id.skinname, R.id.skinitem_skinid, R.id.skinwidget };

    /**
     * Static and public, so any caller can bind a list of such maps to the skinitem layout.
     */
    public static SimpleAdapter createAdapter(Context context, List skinItems) {
        return new BookshelfNameAdapter(context, skinItems, R.layout.skinitem, itemKeys, itemViewIds);
    }

    /**
     * Filled once in onCreate with one map per listed skin, before the adapter is created.
     */
    private List skinItems;
    private SimpleAdapter skinAdapter;
	/**
	 * スキン一覧を読み込み（未キャッシュでダウンロードURLがあるものは除く）
	 */
    private void loadSkinItems() {
		SkinDao2.SkinRecord[] skins = skinListDao.getAll();
		for (SkinDao2.SkinRecord skin : skins) {
			Map item = new HashMap();
			// A skin is left out only when it is not cached for its downloaded version and has a
			// download URL; an uncached skin without a URL stays in the list.
			boolean isSkinAvailable = BookshelfSkin.isSkinCached(getApplicationContext(), skin.skinId, skin.downloadedVersion);

			if (!isSkinAvailable) {
				boolean foundDownloadUrl = skin.licenseUnitUrl != null;
				if (foundDownloadUrl) {
					continue;
				}
			}
			item.put("name", skin.name);
			item.put("id", skin.skinId);
			// An internal value of 1 marks the skin as bundled; any other value is stored as not
			// bundled.
			if (skin.internal == 1) {
				item.put("isBundle", AppStrings.BUNDLED);
			} else {
				item.put("isBundle", AppStrings.NOT_BUNDLED);
			}
			skinItems.add(item);
		}
	}

	public static BookDownloader.DownloadListener createSyncListener(final BookshelfViewPagerActivity activity) {
	    return new BookDownloader.DownloadListener() {

			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete() {
				launchSkinList(activity);
			}

			@Override
			public void onError() {
				launchSkinList(activity);
			}

			@Override
			public void onProgress() {
				launchSkinList(activity);
			}

			@Override
			public void onStart() {
			}
        };
	}

	/**
	 * Passes the shelf id and the skin id of the shelf's placing item under the two keys onCreate
	 * requires; without either extra, onCreate throws.
	 */
	private static void launchSkinList(BookshelfViewPagerActivity activity) {
		Intent activeIntent = new Intent();
        activeIntent.setClass(activity, SkinListActivity.class);
        activeIntent.putExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.BookshelfId", activity.getNavigator().getShelfId(activity.getShelfIdInt()));
        activeIntent.putExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.SkinId", activity.getNavigator().getPlacingItem(activity.getShelfIdInt()).getSkinId());
        activity.startActivity(activeIntent);
	}

    /**
     * スキンを適用（冊数上限を超える場合は書棚の本を減らす）
     */
    private void applySkin(Long shelfId, String selectedSkinId) {
		// The skin is saved directly when isWithinBookLimit accepts this count; otherwise the
		// excess books are trimmed first.
		int bookCount = bookshelfDao.countVisibleBooks(this, repository, shelfId);

		boolean allowedToChange = skinListDao.isWithinBookLimit(this, selectedSkinId, bookCount);
		if (allowedToChange) {
			bookshelfDao.updateSkin(shelfId, selectedSkinId, this, repository);
			return;
		}

		// Example: 30 visible books and a new shelf state count of 20 give trimBookSize 10, so
		// trimShelf is asked to drop 10 books before the skin is saved.
		int trimBookSize = bookshelfDao.countVisibleBooks(this, repository, shelfId)
				- skinListDao.newShelfState(getApplicationContext(), selectedSkinId).getBookCount();
		this.repository.trimShelf(shelfId, trimBookSize);
		bookshelfDao.updateSkin(shelfId, selectedSkinId, this, repository);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(ApplicationStatus.appTitle);

        setContentView(R.layout.skinlist);
        skinGridView = (GridView) findViewById(R.id.skinlistgrid);

        dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        repository = new BookDatabase(this, database);
        skinListDao = new SkinDao2(database);
        bookshelfDao = new BookshelfDao2(database);

        skinItems = new LinkedList();
        loadSkinItems();
        skinAdapter = createAdapter(this, skinItems);
        skinGridView.setAdapter(skinAdapter);

        Intent intent = getIntent();
        // -1 is the default when the extra is missing, and in that case the activity stops with an
        // exception.
        bookshelfId = intent.getLongExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.BookshelfId", -1);
        if (bookshelfId == -1) {
            throw new RuntimeException("SkinListActivity created without valid intent");
        }
        Intent intent2 = getIntent();
        String skinId = intent2.getStringExtra("jp.galnorex.kreader.android.BookshelfViewPagerActivity.SkinId");
        if (skinId == null) {
            throw new RuntimeException("SkinListActivity created without valid intent");
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity destroyed before onCreate created the helper; the
        // helper is closed before the base teardown.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    public void onShowBookshelf(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), BookshelfViewPagerActivity.class);
        TextView skinIdTextView = (TextView) view.findViewById(R.id.skinitem_skinid);

        // The skin id comes from the id view in the tapped cell, which the adapter filled from the
        // id key.
        String selectedSkinId = String.valueOf(skinIdTextView.getText());
        applySkin(bookshelfId, selectedSkinId);

        ApplicationStatus app = (ApplicationStatus) getApplication();
        app.markRestartRequested();

        // The result carries the chosen skin id, read again from the same cell, under the
        // SelectedBookshelfId key.
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.SelectedBookshelfId", String.valueOf(skinIdTextView.getText()));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
