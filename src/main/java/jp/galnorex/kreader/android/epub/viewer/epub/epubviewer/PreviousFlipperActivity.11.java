package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.EpubInfo;
import app.db.BookshelfStore2;
import app.net.EpubException;
import app.sync.ReadingNotesSyncTask;
import app.sync.SystemTimeRequest;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import java.beans.PropertyChangeListener;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Activity-wide state is held in static fields (start/finish times, callback), so a newer instance
 * overwrites what an older one set.
 */
public class PreviousFlipperActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {

    public static final String EXTRA_KEY_PRIMARY;
    public static final String EXTRA_KEY_SECONDARY;

    private BookInfoSource book;

    private BookshelfStore2 bookRepository;

    private DownloadActionReceiver screenReceiver = new DownloadActionReceiver(PreviousFlipperActivity.this);

    private boolean active = true;
    private boolean autoFlip = false;

    private boolean loading;
    private String bookTitle;
    private String bookTitle2;
    private EpubInfo bookInfo;

    private PreviousHeaderMenu headerMenu;

    private PreviousMenu menu;

    /**
     * 開始時間のタイマー
     */
    private static Time sStartTime;

    /**
     * 終了時間のタイマー
     */
    static Time sFinishTime;

    private OrientationEventListener orientationListener;

    private boolean loaded = false;

    /**
     * Holds one static callback; each setCallback replaces the previous one, and dispatch does
     * nothing while none is set.
     */
    public abstract static class CallbackHolder {
        public interface Action {
            void dispatch();
        }

        private static Action callback;

        public static void setCallback(Action action) {
            callback = action;
        }

        public static void dispatch() {
            if (callback == null) {
                return;
            }
            callback.dispatch();
        }
    }

    private PropertyChangeListener propertyListener = null;

    private boolean debugMode = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU: {
            if (menu.isOpened()) {
                menu.hide();
                headerMenu.setVisibility(View.GONE);
                setMenuShown(false);
                applyFullscreen();
                return true;
            } else if (menu.isHidden()) {
                menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 2130772018));
                headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 2130772017));
                menu.show();
                headerMenu.setVisibility(View.VISIBLE);
                setMenuShown(true);
                clearFullscreen();
                return true;
            }
            // Reached when the menu is neither opened nor hidden: it is shown without animation
            // and fullscreen is not changed.
            menu.show();
            return true;
        }

        case KeyEvent.KEYCODE_BACK: {
            // Back first closes a visible menu; only with the menu hidden does the default back
            // handling run.
            if (!menu.isHidden()) {
                menu.hide();
                headerMenu.setVisibility(View.GONE);
                setMenuShown(false);
                applyFullscreen();
                return true;
            }
            break;
        }

        case KeyEvent.KEYCODE_VOLUME_UP: {
            final boolean enabled = getViewerSettings().isVolumeKeyPageTurnEnabled();
            if (enabled) {
                goToPreviousPage(getCurrentPageId());
                return true;
            }
            break;
        }

        case KeyEvent.KEYCODE_VOLUME_DOWN: {
            final boolean enabled = getViewerSettings().isVolumeKeyPageTurnEnabled();
            if (enabled) {
                goToNextPage(getCurrentPageId());
                return true;
            }
            break;
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean enabled = getViewerSettings().isVolumeKeyPageTurnEnabled();
        if (!enabled) {
            return super.onKeyUp(keyCode, event);
        }

        // Consumes the key-up of volume keys that onKeyDown used for page turns, so default volume
        // handling does not run on release.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN: {
            if (getViewerSettings().isVolumeKeyPageTurnEnabled()) {
                return true;
            }
            break;
        }
        case KeyEvent.KEYCODE_VOLUME_UP: {
            if (getViewerSettings().isVolumeKeyPageTurnEnabled()) {
                return true;
            }
            break;
        }
        }

        return super.onKeyUp(keyCode, event);
    }

    private static int flipCount;

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        KReaderLog.warn("onMultiWindowModeChanged isInMultiWindowMode : " + isInMultiWindowMode);
        // A failing orientation request is ignored so the mode change is not interrupted.
        try {
            if (getViewerSettings().isOrientationUnlocked()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getScreenOrientation());
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final boolean inMultiWindowMode = isInMultiWindow();
        if (!inMultiWindowMode) {
            ChapterNavigator.clearSession();
            // Registered in onResume. Outside multi-window mode it is unregistered here; in
            // multi-window mode the activity can be paused while still visible, so onStop
            // unregisters it instead.
            unregisterReceiver(screenReceiver);
        }

        updateReadingPercent();

        if (loaded) {
            ChapterNavigator.resolveChapterById(getCurrentPageIndex(), bookInfo, new ChapterNavigator.NavigationCallback() {
                @Override
                public void onPage(String id) {
                    if (EpubTextUtils.isNullOrEmpty(id)) {
                        return;
                    }
                    if (book == null) {
                        return;
                    }
                    // Saves the resolved position for this book, passing -1L for both numeric
                    // fields. An empty id or a null book leaves the stored bookmark unchanged.
                    final boolean success = bookRepository.insertBook(book, id, -1L, book.getFontSize(), book.isDownloadComplete(), -1L);
                    if (!success) {
                        return;
                    }

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PageViewActivity finish updateBookmark");
                    }

                    final boolean isPoint = isSyncBookmarkPoint();
                    if (!isPoint) {
                        return;
                    }

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PageViewActivity finish isSyncBookmarkPoint");
                    }
                }

                @Override
                public void onEmpty() {
                    if (KReaderLog.enabled) {
                        Toast.makeText(PreviousFlipperActivity.this, "しおりの変換に失敗しました onPause", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        // When inactive, no finish time is recorded and openBook is not called.
        if (!active) {
            return;
        }

        // 終了時間のセット
        sFinishTime = new Time();
        sFinishTime.setToNow();

        // ネットワークに接続している場合、終了時間を再取得
        if (book == null || !book.isCompleted() || !NetworkUtils.isNetworkAvailable(this)) {
            // openBook runs exactly once, either here or after the background time request.
            openBook();
            return;
        }

        // The Handler is created on the thread running onPause, so openBook is posted back to that
        // thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // システム時刻を再計測
                    sFinishTime = SystemTimeRequest.getSystemTime(PreviousFlipperActivity.this);
                    sFinishTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());

                }

                // openBook runs whether or not the request succeeded; on failure sFinishTime keeps
                // the local time set above.
                handler.post(new Runnable() {
                    public void run() {
                        openBook();
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void onResume() {
        final IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION);
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        updateOrientationState();

        // autoFlip suppresses one setStartReadingPoint call and is then cleared.
        if (!autoFlip) {
            setStartReadingPoint();
        } else {
            autoFlip = false;
        }

        if (loading) {
            resumeLoading();
        }

        headerMenu.updatePageText();
        menu.refreshSeekBar();
        menu.setProgressBarVisible(true);
        setMenuShown(true);

        bindFlipButtons();
        hideOverlays();
        showPageImage(bookTitle2, false);

        if (orientationListener != null) {
            orientationListener.enable();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset so that onPause skips saving the reading position until loading sets this flag
        // again.
        loaded = false;

        // 開始時間のセット
        sStartTime = new Time();
        sStartTime.setToNow();

        // book must already be set here, since it is dereferenced without a null check.
        if (!book.isCompleted() || !NetworkUtils.isNetworkAvailable(this)) {
            loadBook();
            return;
        }

        // The server time is fetched in the background, and loadBook does not wait for it.
        // sStartTime keeps the local time if the request fails, or until it returns.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // システム時刻を再計測
                    sStartTime = SystemTimeRequest.getSystemTime(PreviousFlipperActivity.this);
                    sStartTime.switchTimezone("Asia/Tokyo");
                } catch (EpubException e) {
                    KReaderLog.error(e.toString());
                }
            }
        });
        thread.start();

        loadBook();
    }

    @Override
    protected void onStop() {
        super.onStop();

        final boolean inMultiWindowMode = isInMultiWindow();
        // Counterpart of the onPause branch: only one of the two unregisters, chosen by the
        // multi-window state at that moment.
        if (inMultiWindowMode) {
            ChapterNavigator.clearSession();
            unregisterReceiver(screenReceiver);
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        // 終了時はコールバックとリスナーを解除
        if (isFinishing()) {
            // The static holder outlives this activity, so the callback is cleared once the
            // activity is finishing.
            CallbackHolder.setCallback(null);
            // This handler is process-wide, so clearing it affects every thread, not only this
            // screen.
            Thread.setDefaultUncaughtExceptionHandler(null);

            if (propertyListener != null) {
                getViewerSettings().removePropertyChangeListener(propertyListener);
                propertyListener = null;
            }

            if (orientationListener != null) {
                orientationListener = null;
            }
        }
    }

}
