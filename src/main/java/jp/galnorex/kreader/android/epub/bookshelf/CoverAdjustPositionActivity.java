/*
 * Lets the user position a chosen cover image in an editor view and save the cropped result for
 * one bookshelf. onCreate reads the shelf id, cover info, cover type and pick-media flag from the
 * launching intent and binds the views. Each onResume, unless ActivityTracker reports the app in
 * the foreground, starts CoverLoadTask, which loads the bitmap off the UI thread and hands it to
 * the editor. The save button crops and saves on DispatcherPool, then opens the bookshelf pager.
 * The wait dialog is created once by the load task and reused by the save handler.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.CoverGridAdapter;
import app.book.storage.BookInfo;
import app.db.CoverDao;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import util001.framework.init.CA;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.EpubSupportException;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.HttpHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.CustomImageEditorView;
import jp.galnorex.kreader.android.epub.widget.Notifier;

public class CoverAdjustPositionActivity extends AppCompatActivity {

    /**
     * Holds the loaded bitmap, reports through getCutFlg whether a crop is ready, and performs the
     * save itself.
     */
    private CustomImageEditorView imageEditorView;

    /**
     * Created only in CoverLoadTask.onPreExecute while still null, so later resumes reuse the same
     * dialog instead of stacking new ones.
     */
    private WaitDialog progressDialog;

    /**
     * Picks the load branch in CoverLoadTask, and its getValue() is passed to saveCroppedCover.
     */
    private CoverDao.CoverType kind;

    /**
     * Read from the "BookshelfId" extra, 0 when absent, and forwarded both to the save and to the
     * reselection screen.
     */
    private long bookshelfId;

    /**
     * getRevisionDate() is used as a file path (LOCAL thumbnail and the pick-media temporary
     * file), and getUuid() as the cache key and download source.
     */
    private BookInfo coverInfo;
    /**
     * When true, the file at coverInfo.getRevisionDate() is deleted on finish and after a save.
     */
    private boolean pickMedia;

    /**
     * 保存ボタン.
     */
    private Button saveButton;

    /**
     * 選び直すボタン.
     */
    private ImageView reselectButton;

    /**
     * Both branches apply the same transition; only the pick-media branch first deletes the
     * temporary image file.
     */
    @Override
    public void finish() {
        super.finish();
        if (pickMedia) {
            FileUtil.deleteFile(new ReflectFile(coverInfo.getRevisionDate()));
            overridePendingTransition(2130772006, 2130772010);
        } else {
            overridePendingTransition(2130772006, 2130772010);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493000);
        overridePendingTransition(2130772007, 2130772009);

        // ダークモードに合わせてシステムバーの外観を切り替え
        final int API_VERSION = Build.VERSION.SDK_INT;
        // System bar appearance is adjusted only on API 35 and above: night mode turns light
        // status and navigation bars off, day mode turns them on.
        if (API_VERSION >= 35) {
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            int nightModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlag == Configuration.UI_MODE_NIGHT_YES) {
                windowInsetsController.setAppearanceLightStatusBars(false);
                windowInsetsController.setAppearanceLightNavigationBars(false);
            } else {
                windowInsetsController.setAppearanceLightStatusBars(true);
                windowInsetsController.setAppearanceLightNavigationBars(true);
            }
        }

        Bundle bundle = getIntent().getExtras();
        bookshelfId = bundle.getLong("BookshelfId", 0L);

        coverInfo = (BookInfo) getIntent().getSerializableExtra("coverInfo");
        kind = (CoverDao.CoverType) getIntent().getSerializableExtra("kind");
        pickMedia = getIntent().getBooleanExtra("isPickMedia", false);

        // bindViews must run first, because bindListeners attaches listeners to the fields it
        // fills.
        bindViews();
        bindListeners();
    }

    /**
     * 選択画面表起動
     */
    private void launchCoverSelect() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CoverSelectImageActivity.class);
        // CLEAR_TOP brings an existing selection screen to the top rather than stacking another;
        // the result is requested with code 12.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BookshelfId", bookshelfId);
        startActivityForResult(intent, 12);
    }

    /**
     * リスナーをViewにbind.
     */
    private void bindListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the editor reports that a crop is ready.
                boolean cutFlg = imageEditorView.getCutFlg();
                if (!cutFlg) {
                    return;
                }
                progressDialog.show();
                Notifier.show(getApplicationContext(), getText(2131755825),
                        getClass().getName(), getText(2131755888));

                // The crop and save run on a pool thread; the dialog dismissal and navigation are
                // posted back with runOnUiThread because they touch views.
                DispatcherPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        imageEditorView.saveCroppedCover(CoverAdjustPositionActivity.this, bookshelfId, kind.getValue(), coverInfo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Intent intent = new Intent(CoverAdjustPositionActivity.this, BookshelfViewPagerActivity.class);
                                // NEW_TASK is added because the pager is started from inside a
                                // runnable posted to the UI thread.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                overridePendingTransition(2130772020, 2130772008);

                                if (pickMedia) {
                                    FileUtil.deleteFile(new ReflectFile(coverInfo.getRevisionDate()));
                                }
                            }
                        });
                    }
                });
            }
        });

        reselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity closes first; only TH builds then reopen the selection screen,
                // other builds simply return to the previous screen.
                finish();
                if (!BuildVariant.isThBuild()) {
                    return;
                }
                launchCoverSelect();
            }
        });
    }

    /**
     * ViewをbindするActivityレイアウトを参照.
     */
    private void bindViews() {
        saveButton = (Button) findViewById(R.id.saveButton);
        reselectButton = (ImageView) findViewById(R.id.reselectButton);
        imageEditorView = (CustomImageEditorView) findViewById(R.id.imageEditorView);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On TH builds Back opens the selection screen and is consumed by returning true; on other
        // builds and for other keys the default handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!BuildVariant.isThBuild()) {
                    return super.onKeyDown(keyCode, event);
                }
                launchCoverSelect();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading is skipped while ActivityTracker reports the app in the foreground; otherwise
        // each resume starts a fresh load.
        if (ActivityTracker.isInForeground()) {
            return;
        }

        new CoverLoadTask(this, coverInfo, kind).executeOnThreadPool(new Void[0]);
    }


    /**
     * Loads the cover bitmap in doInBackground, returns null on success or a Throwable, and
     * onLoaded either shows the bitmap or an alert.
     */
    public class CoverLoadTask extends AsyncTaskWrapper {

        private final Context context;

        private final String coverPath;

        private CoverDao.CoverType kind;

        public CoverLoadTask(Context context, BookInfo coverInfoEntry, CoverDao.CoverType kind) {
            this.context = context;
            // The uuid doubles as the image cache key and the download source.
            this.coverPath = coverInfoEntry.getUuid();
            this.kind = kind;
        }

        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                return;
            }
            progressDialog = new WaitDialog(CoverAdjustPositionActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Throwable doInBackground(Object[] param) {
            Throwable error = null;
            // LOCAL decodes a thumbnail from the revisionDate path; V1 uses the thumbnail URL as a
            // version marker: VERSION_1 reads a file under filesDir plus CA.coverImageDir,
            // VERSION_2 tries the cache and then the network.
            if (CoverDao.CoverType.LOCAL == kind) {
                bitmap = CoverGridAdapter.decodeThumbnail(coverInfo.getRevisionDate(), false);
            } else if (CoverDao.CoverType.V1 == kind) {
                if (BookInfo.Versions.VERSION_1.equals(coverInfo.getThumbnailUrl())) {
                    // The file name comes from BookshelfSkin.getBookshelfImageName for the cover's
                    // book id, appended to this directory.
                    String path = getFilesDir().getAbsolutePath() + CA.coverImageDir;
                    bitmap = BitmapFactory.decodeFile(path + BookshelfSkin.getBookshelfImageName(coverInfo.getBookId()));
                } else if (BookInfo.Versions.VERSION_2.equals(coverInfo.getThumbnailUrl())) {
                    // キャッシュになければダウンロードし、最大3回まで試行する
                    for (int i = 0; bitmap == null && i < 3; i++) {
                        try {
                            // Each attempt checks the cache first, so a bitmap saved by an earlier
                            // attempt is found without downloading again. Example: attempt 1
                            // misses the cache and the download throws IOException; attempt 2
                            // misses again, downloads, caches, and the loop stops after two tries.
                            bitmap = BookImageCache.decodeFromFile(coverPath, CoverAdjustPositionActivity.this, false);
                            if (bitmap == null) {
                                bitmap = HttpHelper.downloadBitmap(coverPath, new Rect(0, 0, 0, 0), context);
                                BookImageCache.saveToCache(bitmap, CoverAdjustPositionActivity.this, coverPath);
                            }
                        } catch (OutOfMemoryError | IOException e) {
                            // OutOfMemoryError and IOException are caught so the loop can retry
                            // while bitmap is still null.
                            error = e;
                        }
                    }
                }
            }
            // Success is judged only by whether a bitmap was produced; any kind or version that
            // yields none returns EpubSupportException("not found").
            if (bitmap != null) {
                return null;
            }
            return new EpubSupportException("not found");
        }

        @Override
        protected void onPostExecute(Object error) {
            onLoaded((Throwable) error);
        }

        protected void onLoaded(Throwable error) {
            // The dialog is dismissed before the cancel check, so it is not left showing when the
            // task was cancelled.
            progressDialog.dismiss();
            if (isCancelled()) {
                return;
            }
            if (error == null) {
                // A no-argument Handler binds to the calling thread's looper, so setBitmap runs on
                // a later pass of that thread's message queue.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageEditorView.setBitmap(bitmap);
                    }
                });
                return;
            }
            // The failure is logged only when KReaderLog.enabled is set; the alert is shown either
            // way.
            if (KReaderLog.enabled) {
                KReaderLog.error(error.getMessage(), error);
            }
            // The alert cannot be cancelled by Back or an outside tap; its positive button's
            // listener is empty, so pressing it only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false)
                    .setMessage(context.getString(2131755973))
                    .setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }

}
