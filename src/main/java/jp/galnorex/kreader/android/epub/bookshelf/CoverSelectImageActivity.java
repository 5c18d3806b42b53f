/*
 * Lets the user choose a cover image for one bookshelf, identified by the long "BookshelfId"
 * extra, either from a bookshelf-image fragment or from the device through an image picker.
 * onCreate reads the id, builds the DAOs, views and fragments in initViews, wires the tab bar and
 * back button in setupTabs, then shows the bookshelf fragment or, in the Th build, opens the
 * picker at once. A picked URI is copied into the cache and handed on to
 * CoverAdjustPositionActivity. Each onStart may run a shelf sync and closes the screen if the
 * bookshelf no longer exists afterwards.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.DownloadError2;
import app.bookshelf.ui.LocalCoverFragment;
import app.bookshelf.ui.Refreshable;

import app.book.storage.BookInfo;

import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;

import app.resultcontracts.PickImageContract;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.startup.SplashActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;

import util001.framework.init.AppStrings;

/**
 * 表紙画像選択時の表示アクティビティ
 */
public class CoverSelectImageActivity extends AppCompatActivity
        implements View.OnClickListener, CoverSelectFragment.FragmentInteraction {

    // 本棚画像選択画面
    private CoverSelectFragment bookshelfFragment;
    // 端末画像選択画面
    private LocalCoverFragment localFragment;
    // フラグメントマネージャ
    private FragmentManager fragmentManager;
    // 表示フラグメント
    private Fragment currentFragment = new Fragment();
    // フラグメントタグ名リスト
    private List tabNames = new ArrayList() {
        {
            // Tag order matches tab positions: index 0 is the bookshelf fragment tag and index 1
            // the local fragment tag, as read by showBookshelfTab and showLocalTab.
            add("bookshelf");
            add("local");
        }
    };

    // notifyListener()で呼び出すリスナー
    private Refreshable listener;
    // UpdateSkinsTaskに渡すDAO
    private SkinDao2 bookshelfDao;
    // 本棚の存在確認用DAO
    private BookshelfDao2 coverDao;
    // データベース
    private SQLiteDatabase database;

    private ImageView backButton;
    private TabLayout tabLayout;
    /**
     * Set once in onCreate from the intent, 0 when the extra is absent; it goes into the bookshelf
     * fragment arguments, the adjust screen extras and the existence check.
     */
    private long bookshelfId;

    // 端末内画像選択用ランチャー
    androidx.activity.result.ActivityResultLauncher pickMediaLauncher = registerForActivityResult(
            new PickImageContract(),
            new DownloadError2(this));

    /**
     * Static route from outside the activity into the private handleSelectedUri, so the handling
     * of a picked image stays in one method.
     */
    public static void forwardSelectedUri(CoverSelectImageActivity activity, Uri uri) {
        activity.handleSelectedUri(uri);
    }

    public long getBookshelfId() {
        return this.bookshelfId;
    }

    private void showBookshelfTab() {
        switchFragment(bookshelfFragment, (String) tabNames.get(0));
    }

    private void showLocalTab() {
        switchFragment(localFragment, (String) tabNames.get(1));
    }

    /**
     * Closes the screen when no bookshelf with the current id is found; onStart calls this after
     * the shelf sync, so the editor does not stay open for a shelf the sync removed.
     */
    private void finishIfMissing() {
        if (this.coverDao.exists(this.bookshelfId)) {
            return;
        }

        finish();
    }

    private void handleSelectedUri(Uri uri) {
        // A null URI means the picker returned no image; the screen then stays open, except in the
        // Th build, where the picker is the whole screen and so the activity finishes.
        if (uri == null) {
            KReaderLog.debug("No media selected");
        } else {
            KReaderLog.debug("URI = " + uri);
            // Works from a cache copy of the picked content; the copy's path is stored through
            // setRevisionDate and the whole BookInfo travels as the "coverInfo" extra.
            String path = FileUtil.copyUriToCache(this, uri);
            KReaderLog.debug("path = " + path);
            BookInfo cover = new BookInfo();
            cover.setRevisionDate(path);
            Intent intent = new Intent(this, CoverAdjustPositionActivity.class);
            intent.putExtra("kind", CoverDao.CoverType.LOCAL);
            intent.putExtra("coverInfo", cover);
            intent.putExtra("BookshelfId", getBookshelfId());
            intent.putExtra("isPickMedia", true);
            startActivity(intent);
            // Returning here limits the Th-build finish below to the null case; after a pick this
            // activity stays behind the adjust screen.
            return;
        }
        if (BuildVariant.isThBuild()) {
            finish();
        }
    }

    private void launchMediaPicker() {
        // The result comes back through the callback registered with the launcher when the
        // activity was constructed.
        pickMediaLauncher.launch(PickImageContract.ImageType.INSTANCE);
    }

    /**
     * タブ設定
     */
    private void setupTabs() {
        // In the Th build initViews has already removed and hidden the tab bar, so only the back
        // button is wired.
        if (!BuildVariant.isThBuild()) {
            // 「戻る」ボタン
            this.backButton.setOnClickListener(this);

            this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // 何もしない
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    KReaderLog.debug(tab.getPosition() + AppStrings.CA + tab.getText());

                    int tabId = tab.getPosition();
                    // Example: tapping position 1 does not show the local fragment; it opens the
                    // system picker and then selects position 0, which fires onTabSelected for
                    // position 0 and shows the bookshelf fragment again, so the bar never rests on
                    // the device-image tab.
                    if (tabId == 0) {
                        showBookshelfTab();
                    } else if (tabId == 1) {
                        launchMediaPicker();
                        // 選択状態を「本棚画像」タブへ戻す
                        tabLayout.getTabAt(0).select();
                        // Moves the indicator to position 0 right away, together with the
                        // selection.
                        tabLayout.setScrollPosition(0, 0.0F, true);
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // 何もしない
                }
            });
        } else {
            // 「戻る」ボタン
            this.backButton.setOnClickListener(this);
        }
    }

    private void showPermissionDeniedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Title, message and both button labels are read from string resources by numeric id.
        builder.setTitle(getResources().getString(2131756826));
        builder.setMessage(getResources().getString(2131756823));

        builder.setPositiveButton(getResources().getString(2131756825), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // アプリの情報画面を表示
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI opens this app's own details page in system settings, where the
                // refused permission can be granted.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);

                startActivityForResult(intent, 1002);
            }
        });

        builder.setNegativeButton(getResources().getString(2131756824), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 画像選択タブを最初のタブへ切り替える
                tabLayout.getTabAt(0).select();
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * フラグメント切替
     *
     * @param fragment 表示フラグメント
     * @param tag      フラグメントタグ
     */
    private void switchFragment(Fragment fragment, String tag) {
        // One fragment is visible at a time: the current one is hidden and the target is shown, or
        // added into cover_select_framelayout under its tag.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (fragment.isAdded()) {
            transaction.hide(currentFragment).show(fragment);

        } else {
            // The field's instance may not be added while a fragment with the same tag is
            // attached, for example one the manager restored; that instance is reused so the tag
            // is never added twice.
            Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

            if (existingFragment != null) {
                transaction.hide(currentFragment).show(existingFragment);
                fragment = existingFragment;

            } else {
                transaction.hide(currentFragment).add(R.id.cover_select_framelayout, fragment, tag);
            }
        }

        // currentFragment must hold the fragment actually shown, the reused one in the tag case,
        // so the next switch hides the right one.
        currentFragment = fragment;
        transaction.commit();
    }

    /**
     * 各変数の初期値設定
     */
    private void initViews() {

        // データベース取得
        database = DatabaseHelper.getInstance(this).getWritableDatabase();
        // SkinDao2 goes to UpdateSkinsTask and BookshelfDao2 answers finishIfMissing; both share
        // one writable database, which onStart also passes to ShelfLoadTask.
        this.bookshelfDao = new SkinDao2(database);
        this.coverDao = new BookshelfDao2(database);

        // 「戻る」ボタン
        this.backButton = findViewById(R.id.cover_select_button_prev);

        this.tabLayout = findViewById(R.id.cover_select_tab);

        this.fragmentManager = this.getSupportFragmentManager();

        // 本棚画像選択フラグメントインスタンス化
        this.bookshelfFragment = new CoverSelectFragment();
        // bookshelfId must already be set here, which is why onCreate reads the extra before
        // calling initViews.
        Bundle bundle = new Bundle();
        bundle.putLong("BookshelfId", this.bookshelfId);
        this.bookshelfFragment.setArguments(bundle);
        // 端末画像選択フラグメントインスタンス化
        this.localFragment = new LocalCoverFragment();

        // The Th build drops the first tab and hides the bar, leaving the device picker as the
        // only way to choose.
        if (BuildVariant.isThBuild()) {
            tabLayout.removeTabAt(0);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListUpdated(boolean isAddData, boolean possibleToStart) {
        // 何もしない
    }

    /**
     * Does nothing while no listener is set; only the last listener given to setListener is held.
     */
    public void notifyListener() {
        if (listener == null) {
            return;
        }
        listener.refresh();
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    /**
     * アクティビティfinish時アニメーション設定
     */
    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation pair after super.finish on every close route, including the
        // back button, the Th-build null pick and finishIfMissing.
        overridePendingTransition(2130772020, 2130772008);
    }

    /**
     * startActivityForResultで起動したactivityから戻ってきた時の処理
     *
     * @param requestCode リクエストコード
     * @param resultCode  リザルトコード
     * @param data        データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener.
        if (view.getId() == R.id.cover_select_button_prev) {
            finish();
        }
    }

    /**
     * 生成時の処理
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 状態復元時はスプラッシュから起動し直す
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        setContentView(2131492893);

        // ステータスバー・ナビゲーションバーの表示色指定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            int uiModeNight = getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;
            if (uiModeNight == Configuration.UI_MODE_NIGHT_YES) {
                controller.setAppearanceLightStatusBars(false);
                controller.setAppearanceLightNavigationBars(false);
            } else {
                controller.setAppearanceLightStatusBars(true);
                controller.setAppearanceLightNavigationBars(true);
            }
        }

        this.bookshelfId = getIntent().getLongExtra("BookshelfId", 0L);
        // Order matters: initViews creates the views, fragment manager and fragments that
        // setupTabs and showBookshelfTab use.
        initViews();
        setupTabs();

        if (!BuildVariant.isThBuild()) {
            showBookshelfTab();
        } else {
            launchMediaPicker();
        }

        // Runs on a thread pool with the SkinDao2 instance, in every build.
        new UpdateSkinsTask(this.bookshelfDao, this, true)
                .executeOnThreadPool(new Void[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 is handled; a grant shows the local fragment, while a refusal or
        // an empty result array, as for an interrupted request, shows the settings dialog.
        if (requestCode != 1001) {
            return;
        }

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showLocalTab();
        } else {
            // 権限拒否のダイアログを表示
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The sync runs on each start only while the auto-sync preference is set; otherwise the
        // shelf is not rechecked.
        if (!AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext())) {
            return;
        }

        ShelfLoadTask task = new ShelfLoadTask(
                this,
                ShelfLoadTask.ShelfAction.COVER_EDIT,
                database, new ShelfLoadTask.ResultListener() {
            @Override
            public void onSuccess(ApiResultCode resultCode) {
                // アプリバージョンエラー時は更新ダイアログを表示
                if (ApiResultCode.ERROR_APP_VERSION != resultCode) {
                    finishIfMissing();
                } else {
                    MinimumVersionCheckTask.showUpdateDialog(CoverSelectImageActivity.this);
                }
            }

            @Override
            public void onFailure(ApiResultCode resultCode) {
                finishIfMissing();
            }
        });
        task.executeOnThreadPool(new Void[0]);
    }
}
