/*
 * Shows the stored shelf skins in a two-column grid, split into a normal section and a special
 * section, each under a full-width label, and saves a tapped skin to the shelf at once. onCreate
 * opens the database, reads the shelf id and current skin id from the intent, loads both skin
 * arrays through loadSkins and builds the grid in setupRecyclerView, which first moves the current
 * skin to the front of its section. A tap goes through onSkinSelected, which writes the skin to
 * the shelf, stores it in selectedSkinId, shows a toast and moves the highlight in both grids.
 * Back or the finish button returns selectedSkinId to the caller, and onStart may start a
 * background shelf design sync.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookshelfVersionChecker;
import app.bookshelf.ui.MergeAdapter;
import app.bookshelf.ui.TextItemAdapter;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

/**
 * 書棚デザイン選択画面。変更すれば即保存
 */
public class SelectBookshelfDesignActivity extends KreaderBaseActivity {

    /**
     * Opened writable in onCreate and shared by both DAOs, the repository and the sync task
     * started in onStart; it is closed in onDestroy.
     */
    private SQLiteDatabase database;

    private RecyclerView skinRecyclerView;
    private GridLayoutManager layoutManager; // 2列グリッド
    /**
     * Rebuilt on each setupRecyclerView call; the span lookup reads this field lazily, so it must
     * hold the current merged adapter whenever the grid lays out.
     */
    MergeAdapter adapter;
    /**
     * Stays null until its section has at least one skin, since setupRecyclerView only builds the
     * grid for a non-empty array; onSkinSelected checks for null.
     */
    BookshelfAdapter2 normalSkinGrid;
    BookshelfAdapter2 specialSkinGrid;
    /**
     * Start as empty arrays so the length checks and the reordering have something to work on
     * before loadSkins has run.
     */
    protected SkinDao.SkinDetail[] normalSkins = new SkinDao.SkinDetail[0];
    protected SkinDao.SkinDetail[] specialSkins = new SkinDao.SkinDetail[0];

    /**
     * Skin id shown as selected; it starts from the intent extra, is replaced on each tap and is
     * what the activity returns as its result.
     */
    private String selectedSkinId;
    private BookshelfDao2 bookshelfDao;
    private SkinDao skinDao;
    private BookDatabase repository;
    /**
     * Kept as the string from the intent; onSkinSelected parses it with Long.parseLong, so it has
     * to be a decimal number by then.
     */
    private String bookshelfId;
    /**
     * Static, so the toast from the previous tap, even one shown by an earlier instance of this
     * screen, can be cancelled before a new one is shown.
     */
    private static Toast currentToast;

    /**
     * 選択したスキンを書棚に保存
     */
    private void saveSelectedSkin(Long bookshelfId,String selectedSkinId) {
        // When no shelf row has this id, nothing is written and the skin's apply time is left
        // unchanged.
        if (bookshelfDao.exists(bookshelfId)) {
        	bookshelfDao.updateSkinAndNotify(bookshelfId, selectedSkinId,this,repository);
        	// Stamps the chosen skin with the current time in milliseconds, only after the shelf
        	// has been updated.
        	skinDao.updateApplyTime(selectedSkinId, System.currentTimeMillis());
        }
    }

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
    public void finish() {
        super.finish();
        overridePendingTransition(2130772006, 2130772010);
    }

    @Override
    protected void onStartupComplete() {
    }
    @Override
    public void onBackPressed() {
        // Each selection is already saved, so leaving only shows the notice and hands the selected
        // id back with RESULT_OK under the same key the intent used; onFinishClicked does the
        // same.
        Notifier.show(this, getText(R.string.bookshelf_design_published),
        		this.getClass().getName(), getText(R.string.toast_async_running));
        Intent intent = new Intent();
        intent.putExtra("selectBookshelfDesignId", getSelectedSkinId());
 	    setResult(RESULT_OK,intent);
 	    finish();
    }

    /** RecyclerViewを再生成（列数を再設定）  */
	@Override
	public void onConfigurationChanged(final Configuration config)
	{
		super.onConfigurationChanged(config);
		// Builds a new layout manager and new adapters from the current arrays, so after the
		// change the skin selected since launch is moved to the front of its section.
		setupRecyclerView();
	}

	/**
	 * 画面起動.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

	    setContentView(R.layout.bookshelf_design);

        super.onCreate(savedInstanceState);

        overridePendingTransition(2130772007, 2130772009);
        Context context = getApplicationContext();

        database = (new DatabaseHelper(context)).getWritableDatabase();
        bookshelfDao = new BookshelfDao2(database);
        skinDao = new SkinDao(database);
        repository = new BookDatabase(this, database);
        // The shelf id and the starting selection come from the caller's intent; the selection
        // uses the same key the result is later returned under.
        setBookshelfId(getIntent().getStringExtra("bookshelfId"));
        setSelectedSkinId(getIntent().getStringExtra("selectBookshelfDesignId"));
        setCurrentSkinId(getSelectedSkinId());

        // RecyclerViewのセットアップ
        skinRecyclerView = findViewById(R.id.design_gallery);
        // Skins must be loaded before setupRecyclerView, which reorders the arrays and hands them
        // to the adapters.
        loadSkins();
        setupRecyclerView();
    }
    /**
     * スキンリスト読み込み
     */
    private void loadSkins() {
    	// Each section comes from one query on the skin type, with the enum value passed as a
    	// decimal string.
    	normalSkins = skinDao.findByType(Integer.toString(SkinDao.SkinType.NORMAL.getValue()));
    	specialSkins = skinDao.findByType(Integer.toString(SkinDao.SkinType.SPECIAL.getValue()));

		Context applicationContext = getApplicationContext();

    	// Only on this build variant are names and descriptions replaced by string resources named
    	// from the skin id; for id 12 those are skins_v2_12_name and skins_v2_12_description.
    	if(BuildVariant.isThBuild()){
    		for (SkinDao.SkinDetail skin : normalSkins) {
    			String name_resid = "skins_v2_" + skin.id + "_name";
    			int nameResId = getResources().getIdentifier( name_resid, "string" , getPackageName() );
    			// getIdentifier returns 0 when no such resource exists; the skin then keeps its
    			// database text and the gap is only logged.
    			if (nameResId == 0) {
    				KReaderLog.error("skin name not found in localization resource file (skins.xml) id:" + skin.id);
    			} else {
    				skin.name = applicationContext.getString(nameResId);
    			}
    			String description_resid = "skins_v2_" + skin.id + "_description";
    			int descriptionResId = getResources().getIdentifier( description_resid, "string" , getPackageName() );
    			if (descriptionResId == 0) {
    				KReaderLog.error("skin description not found in localization resource file (skins.xml) id:" + skin.id);
    			} else {
    				skin.description = applicationContext.getString(descriptionResId);
    			}
    		}
    	}
    }
    /** RecyclerView作成
     */
    private void setupRecyclerView()
    {
        // 2列に固定
        layoutManager = new GridLayoutManager(this, 2);

        // Labels span both columns and skin cells take one, so each section label gets a
        // full-width row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // ヘッダーは全幅使用
                if ((adapter.getItemViewType(position) % 2 == 1)) {	// ヘッダーの時
                    return 2; // 2列分の幅を使用
                }
                return 1; // 1列分の幅
            }
        });

        skinRecyclerView.setHasFixedSize(true);
        skinRecyclerView.setLayoutManager(layoutManager);
        // スクロール時に非表示のセルを保持しておく数
        skinRecyclerView.setItemViewCacheSize(15);
        adapter = new MergeAdapter(this);
        // Must run before the grids are built, because each BookshelfAdapter2 is given the arrays
        // as they stand at that moment.
        moveSelectedSkinToFront();
        // An empty section gets neither label nor grid, so the merged order is normal label,
        // normal grid, special label, special grid, minus any empty section.
        if (normalSkins != null && normalSkins.length != 0) {
            TextItemAdapter labelAdapter = new TextItemAdapter(this,getWindowManager(), getResources().getString(R.string.bookshelf_design_descriptor_normal));
            adapter.addAdapter(labelAdapter);
	        normalSkinGrid = new BookshelfAdapter2(this,getWindowManager(),normalSkins,selectedSkinId);
	        normalSkinGrid.setListener(new BookshelfAdapter2.OnItemClickListener() {
	            @Override
	            public void onItemSelected(Object item) {
	                // Only SkinDetail items are acted on; any other object passed to the listener
	                // is ignored.
	                if (item instanceof SkinDao.SkinDetail) {
	                    onSkinSelected((SkinDao.SkinDetail) item);
	                }
	            }
	        });
	        adapter.addAdapter(normalSkinGrid);
        }
        if (specialSkins != null && specialSkins.length != 0) {
            TextItemAdapter labelAdapter = new TextItemAdapter(this,getWindowManager(), getResources().getString(R.string.bookshelf_design_descriptor_special));
            adapter.addAdapter(labelAdapter);
	        specialSkinGrid = new BookshelfAdapter2(this,getWindowManager(),specialSkins,selectedSkinId);
	        specialSkinGrid.setListener(new BookshelfAdapter2.OnItemClickListener() {
	            @Override
	            public void onItemSelected(Object item) {
	                if (item instanceof SkinDao.SkinDetail) {
	                    onSkinSelected((SkinDao.SkinDetail) item);
	                }
	            }
	        });
	        adapter.addAdapter(specialSkinGrid);
        }
        skinRecyclerView.setAdapter(adapter);
    }

    private void onSkinSelected(SkinDao.SkinDetail skin) {
    	// The skin is written to the shelf first; a non-numeric bookshelfId makes parseLong throw
    	// before the field, toast or grids change.
    	saveSelectedSkin(Long.parseLong(bookshelfId),skin.id);
    	setSelectedSkinId(skin.id);
        showSkinToast(skin);
        // Both sections get the new id, so a selection moving from one section to the other also
        // moves the highlight; the null checks skip a section that was never built.
        if (normalSkinGrid != null) {
	        normalSkinGrid.setSelectedId(skin.id);
	        normalSkinGrid.notifyDataSetChanged();
        }
        if (specialSkinGrid != null) {
	        specialSkinGrid.setSelectedId(skin.id);
	        specialSkinGrid.notifyDataSetChanged();
        }
    }
    /**
     * 書棚保存完了通知Toast
     */
    private void showSkinToast(SkinDao.SkinDetail skin) {
        LayoutInflater inflater = getLayoutInflater();
        View toastLayout = inflater.inflate(R.layout.bookshelf_skin_update_toast,
            (ViewGroup) findViewById(R.id.toast_layout_root));

        ImageView bookshelfImage = (ImageView) toastLayout.findViewById(R.id.bookshelf_image);
        // A bundleFlg of 1 tells loadThumbnail the skin is bundled; any other value is treated as
        // not bundled.
        boolean isBundle = skin.bundleFlg == 1;
        BookshelfSkin.loadThumbnail(getApplicationContext(),//
        		isBundle,//
        		skin.id,//
        		bookshelfImage);

        TextView bookshelfName = (TextView) toastLayout.findViewById(R.id.bookshelf_name);
        bookshelfName.setText(skin.name);

        // Cancelling the previous toast makes quick taps replace the message instead of queueing
        // several.
        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = new Toast(getApplicationContext());
        currentToast.setView(toastLayout);
        currentToast.setDuration(Toast.LENGTH_SHORT);
        currentToast.setGravity(Gravity.CENTER, 0, 0);
        currentToast.show();
    }
    /**
     * 表示中のスキン情報を（普通→特殊順に）配列の先頭に移動
     */
    private void moveSelectedSkinToFront() {
    	// Example: normal [A, B, C] with C selected becomes [C, A, B] and the special array is
    	// left as it is; if no normal skin matches, the same is tried on the special array.
    	ArrayList<SkinDao.SkinDetail> newNormalSkins = new ArrayList<>();
    	newNormalSkins.addAll(Arrays.asList(normalSkins));
    	SkinDao.SkinDetail curSkin = null;
        // The loop does not stop at a match, so with duplicate ids the last one wins; a null
        // selectedSkinId matches nothing and leaves both arrays unchanged.
        for (SkinDao.SkinDetail skin : normalSkins) {
        	if(skin.id.equals(selectedSkinId)){
        		curSkin = skin;

        	}
        }
        if (curSkin != null) {
        	newNormalSkins.remove(curSkin);
        	newNormalSkins.add(0,curSkin);
        	normalSkins = newNormalSkins.toArray(new SkinDao.SkinDetail[0]);
        	// A match among the normal skins ends the search, so the special array is neither
        	// scanned nor reordered.
        	return;
		}
        // スペシャル確認
        ArrayList<SkinDao.SkinDetail> newSpecialSkins = new ArrayList<>();
    	newSpecialSkins.addAll(Arrays.asList(specialSkins));
        for (SkinDao.SkinDetail skin : specialSkins) {
        	if(skin.id.equals(selectedSkinId)){
        		curSkin = skin;
        	}
        }
        if (curSkin != null) {
        	newSpecialSkins.remove(curSkin);
        	newSpecialSkins.add(0,curSkin);
        	specialSkins = newSpecialSkins.toArray(new SkinDao.SkinDetail[0]);
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after the base class teardown; the DAOs, repository and any sync task share this
        // connection.
        database.close();
    }

    public void onFinishClicked(View view) {
        Notifier.show(this, getText(R.string.bookshelf_design_published),
        		this.getClass().getName(), getText(R.string.toast_async_running));
        Intent intent = new Intent();
        intent.putExtra("selectBookshelfDesignId", getSelectedSkinId());
 	    setResult(RESULT_OK,intent);
 	    finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any pending version check when the screen leaves the foreground.
        BookshelfVersionChecker.cancelCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 設定「書棚デザイン自動同期」に従う
        if(!AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext())){
        	return;
        }
        // The task uses this activity's database; its listener ignores failures and does not
        // reload the grid after success.
        new ShelfLoadTask(this, ShelfLoadTask.ShelfAction.BOOKSHELF_DESIGN, database, new ShelfLoadTask.ResultListener() {
			@Override
			public void onFailure(ApiResultCode resultCode) {
			}
			@Override
			public void onSuccess(ApiResultCode resultCode) {
				// An app-version error arrives through onSuccess, and only then is the update
				// dialog shown.
				if(ApiResultCode.ERROR_APP_VERSION==resultCode){
	        		MinimumVersionCheckTask.showUpdateDialog(SelectBookshelfDesignActivity.this);
	        	}
			}
		}//
        ).executeOnThreadPool(new Void[0]);
    }

	protected String getSelectedSkinId() {
		return selectedSkinId;
	}
    protected void setBookshelfId(String bookshelfId) {
		this.bookshelfId = bookshelfId;
	}

	/**
	 * Writes the same field as setSelectedSkinId, so in onCreate the current skin and the
	 * selection start out equal.
	 */
	protected void setCurrentSkinId(String currentSkinId) {
		this.selectedSkinId = currentSkinId;
	}

	protected void setSelectedSkinId(String selectedSkinId) {
		this.selectedSkinId = selectedSkinId;
	}

}
