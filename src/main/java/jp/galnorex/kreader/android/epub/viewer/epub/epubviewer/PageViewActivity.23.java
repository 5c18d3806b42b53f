package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.BookConfig;
import app.db.SkinRepository;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.content.Intent;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.talbeza.bookreader.BookPageView;
import jp.galnorex.kreader.android.epub.bookshelf.PagePreviewDialogFragment;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    /**
     * The file path is stored under this key, so a restored bundle must be read with the same key.
     */
    private static final String KEY_BOOK_PATH = "_BOOKMARK";

    /**
     * Results for this request code and REQUEST_SPEECH_VOICE set awaitingResult, which makes the
     * next onStart skip startSession and onRestart skip the memo sync.
     */
    private static final int REQUEST_BOOKMARK_LIST = 14;
    private static final int REQUEST_SPEECH_VOICE = 20;

    boolean backFromFinishReading = false;

    private boolean awaitingResult = false;
    private OrientationEventListener orientationListener;
    private boolean analysisFinished = false;
    private boolean isCopyAllowed = false;
    private int pageIndex = 0;
    private boolean paused = false;
    /**
     * A negative value means no reading point is set yet; onResume calls initReadingPoint only
     * while it stays below zero.
     */
    protected double lastProgress = -1;
    private boolean isResumed = false;
    private boolean hasPickedUri = false;
    boolean flag = false;
    private boolean isVisible = true;
    private boolean canRestoreState = true;
    private boolean isDirty = false;
    int bottomMargin = 0;

    BookPageView pageView;
    BookInfoSource book;
    private boolean isLoading = false;
    private boolean finishing = false;
    private EpubViewerMenu menu;
    private EpubViewerHeaderMenu headerMenu;
    private AudioPlaybackController mediaPlayer;
    private LinearLayout bottomLayout;
    private View contentView;
    private boolean pendingReload;
    int currentPage;
    float pageScale;
    String bookId4;
    private BookConfig notesManager;
    SkinRepository highlightStore;
    /**
     * Runs on every global layout pass, so adjustViewerLayout must stay cheap and must not change
     * layout on each call, or passes repeat.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            adjustViewerLayout();
        }
    };
    /**
     * Holds one static listener for the whole process; setting a new one replaces the old, and
     * dispatching with none set does nothing.
     */
    public static abstract class CallbackHolder {

        public interface Callback {
            void onFirst();
            void onSecond();
        }

        private static Callback listener;

        public static void setCallback(Callback callback) {
            listener = callback;
        }

        public static void dispatchFirst() {
            if (listener != null) {
                listener.onFirst();
            }
        }

        public static void dispatchSecond() {
            if (listener != null) {
                listener.onSecond();
            }
        }
    }
    public static abstract class ArgsCallbackHolder {

        public interface ArgsCallback {
            void onDispatch(String[] args);
        }

        private static ArgsCallback listener;

        public static void setListener(ArgsCallback callback) {
            listener = callback;
        }

        public static void dispatch(String[] args) {
            if (listener != null) {
                listener.onDispatch(args);
            }
        }
    }
    public static abstract class ReloadNotifier {

        public interface ReloadListener {
            void onDispatch();
        }

        private static ReloadListener listener;

        public static void setListener(ReloadListener l) {
            listener = l;
        }

        public static void dispatch() {
            if (listener != null) {
                listener.onDispatch();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(KReaderLog.enabled) KReaderLog.debug("onRestart");
        // While a result is pending, the mark sync is deferred so it does not run each time a
        // child screen returns.
        if (awaitingResult) {
            return;
        }

        if(!needsMarkMemo()) return;
        if(book.isCompleted()) return;
        // Every outcome except onLoginFailed ends in restoreHighlights, so highlights are redrawn
        // even when the sync fails.
        MemoUpdateTask.start(this, highlightStore, book.getVersion(), true, new MemoUpdateTask.Callback() {
            @Override
            public void onSuccess() {
                if(KReaderLog.enabled) Toast.makeText(PageViewActivity.this, "☆マーク情報受信に成功しました", Toast.LENGTH_SHORT).show();

                restoreHighlights();
            }
            @Override
            public void onLoginFailed() {
                Toast.makeText(PageViewActivity.this, 2131756055, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onParseError() {
                Toast.makeText(PageViewActivity.this, 2131756058, Toast.LENGTH_SHORT).show();
                restoreHighlights();
            }
            @Override
            public void onMaintenance() {
                // The maintenance toast shows only while ready is false; setting it to true
                // silences later maintenance results in this process.
                if (BookInfoUpdateTask.ready) {
                    restoreHighlights();
                } else {
                    Toast.makeText(PageViewActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
                    BookInfoUpdateTask.ready = true;
                    restoreHighlights();
                }
            }
            @Override
            public boolean needsMarkMemo() {
                if(book.isNew()) return false;
                if(book.isLocked()) return false;
                if(book.isHidden()) return false;
                if(book.isCompleted()) return false;
                if(!((ApplicationStatus)getApplication()).getAppSettings().isMarkSyncEnabled()) return false;
                return true;
            }

            @Override
            public void onConflict() {
                // When the store is not enabled for this version, a conflict counts as merged and
                // is not flagged on the menu.
                if(!highlightStore.isEnabled(book.getVersion())){
                    if(KReaderLog.enabled) {
                        Toast.makeText(PageViewActivity.this, "☆マークが正常にマージされた。", Toast.LENGTH_SHORT).show();
                    }
                    restoreHighlights();
                    return;
                }
                Toast.makeText(PageViewActivity.this, 2131756057, Toast.LENGTH_SHORT).show();
                menu.setMarkConflict();
                restoreHighlights();
            }

            @Override
            public void onFailure() {
                restoreHighlights();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(KReaderLog.enabled) KReaderLog.debug("onResume");

        // isDirty is set only when REQUEST_SPEECH_VOICE is launched, so the blank screen is left
        // as is for exactly one resume.
        if (!isDirty) {
            BlankScreenHelper.setBlankScreen(this, false);
        }
        isDirty = false;

        if (orientationListener != null) {
            orientationListener.enable();
        }

        if (!book.isLocked()) {
            AppPreferences.setUncaughtExceptionUuid(this, book.getVersion());
        }

        // hasPickedUri is cleared further down, so both branches must read it before that.
        if (paused) {
            if(!hasPickedUri) {
                KReaderLog.info("[reading notes] Screen-On amountReadPages set ");
                updateReadPageCount();
                if(analysisFinished && 0.0 > lastProgress){
                    initReadingPoint();
                }
                paused = false;
                // Returning from a pause resets the page index to 0 and turns copying back on.
                pageIndex = 0;
                isCopyAllowed = true;
            }
        } else {
            if(!hasPickedUri) {
                if(analysisFinished && 0.0 > lastProgress){
                    initReadingPoint();
                }
            }
        }

        if(hasPickedUri) {
            hasPickedUri = false;
            isCopyAllowed = true;
        }

        // hideOverlayViews runs in both branches; the flag only decides whether isResumed is
        // reset.
        if (flag) {
            flag = false;
            isResumed = false;
            hideOverlayViews();
        } else {
            hideOverlayViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_BOOK_PATH, book.getFilePath());
        if(KReaderLog.enabled) KReaderLog.debug("onSaveInstanceState:save bookmark to bundle : " + book.getFilePath());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(KReaderLog.enabled) KReaderLog.debug("onStart");
        if (mediaPlayer != null) {
            mediaPlayer.resumeAndNotify(true);
        }
        pageView.Y0();
        if (this.awaitingResult) {
            awaitingResult = false;
        } else {
            startSession();
            isCopyAllowed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        KReaderLog.debug("onStop");
        if (mediaPlayer != null) {
            mediaPlayer.pauseAndNotify(true);
        }
        pageView.Z0();
        BookInfoUpdateTask.cancelUpdate(bookId4);
        MemoUpdateTask.cancel(bookId4);
        if (orientationListener != null) {
            orientationListener.disable();
        }

        // An activity that is only stopping keeps its static listeners; they are cleared only when
        // it is finishing.
        if (!this.isFinishing()) {
            KreaderBaseActivity.sEnabled = true;
            return;
        }

        // These static fields would otherwise keep pointing at this activity's callbacks after it
        // finishes.
        CallbackHolder.setCallback(null);
        ArgsCallbackHolder.setListener(null);
        ReloadNotifier.setListener(null);
        Thread.setDefaultUncaughtExceptionHandler(null);

        if (orientationListener != null) {
            orientationListener = null;
        }

        // sEnabled is set to true on both paths out of onStop.
        KreaderBaseActivity.sEnabled = true;
    }

    @Override
    protected void onUserLeaveHint() {
        if(KReaderLog.enabled) KReaderLog.debug("onUserLeaveHint");
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        KReaderLog.debug("PageViewAct.onWindowFocusChanged");

        if (mediaPlayer != null) {
            mediaPlayer.resumeAndNotify(true);
        }

        // The margin is 5 less than the bar height, e.g. a 120 px bar gives 115.
        bottomMargin = (bottomLayout.getHeight() - 5);

        DisplayCutoutHelper.applyCutoutInfo(this);

        // With the header menu shown, the status bar is forced visible whatever the setting says.
        if (headerMenu.getVisibility() != View.VISIBLE) {
            DisplayCutoutHelper.applySystemUiFlags(getViewerSettings().isStatusBarShown(),
                    getViewerSettings().isNavigationBarShown(), getWindow().getDecorView(), false, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(getViewerSettings().isStatusBarShown(), getViewerSettings().isStatusBarShown());
            applyLayoutMargins(getViewerSettings().isNavigationBarShown(), getViewerSettings().isNavigationBarShown());
        } else {
            DisplayCutoutHelper.applySystemUiFlags(true,
                    getViewerSettings().isNavigationBarShown(), getWindow().getDecorView(), true, isInMultiWindow(), isToolbarShown());
            applySystemBarLayout(true, getViewerSettings().isStatusBarShown());
            applyLayoutMargins(true, getViewerSettings().isNavigationBarShown());
        }

        restorePageAfterDelay(0);
        adjustViewerLayout();
        positionBottomBar();
        // The tutorial shows only once; the preference is set right after the dialog opens.
        boolean isFlg = AppPreferences.isTutorialForViewVisible(this);
        if (isFlg) {
            return;
        }

        new PagePreviewDialogFragment().B(r1(), "tutorialDialog");
        AppPreferences.setTutorialForViewVisible(this, true);
    }

    /**
     * Subclasses can override this; here page flipping is never disabled.
     */
    protected boolean isPageFlipDisabled() {
        return false;
    }

    @Override
    public void onBookmarkError() {
        showToast(2131756413, null, false);
    }

    @Override
    public void showBookmarkList() {
        showToast(2131756410, null, true);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The viewer is marked hidden before the launch unless keepsViewerVisible accepts this
        // request code.
        if (!this.keepsViewerVisible(requestCode)) this.isVisible = false;

        if (requestCode == REQUEST_BOOKMARK_LIST || requestCode == REQUEST_SPEECH_VOICE) {
            this.awaitingResult = true;
        }

        if (requestCode == REQUEST_SPEECH_VOICE) {
            this.isDirty = true;
            super.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

}
