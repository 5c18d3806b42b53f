package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ReadingNotesSyncTask;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PreviousFlipperActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, View.OnTouchListener {

    public static final String ACTION_NOTICE;

    private PreviousMenu menu;
    private PreviousHeaderMenu headerMenu;
    private boolean menuVisible;
    private String bookTitle;
    private BookInfoSource book;

    private static int flipCount;
    private int title = 0;
    private int currentPage = 1;
    private boolean active = true;
    private boolean debugMode = false;


    /** {@inheritDoc} */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();

        boolean pageTurnHorizontal = getViewerSettings().isPageTurnHorizontal();

        // 右開き
        boolean rtl = getReadingDirection().equals("rtl") ? true : false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers the raw X of the touch-down as the swipe origin; ACTION_MOVE measures
                // its travel from this value.
                this.title = (int) event.getRawX();
                // Returning true claims the gesture, so the later MOVE and UP events reach this
                // listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                // menuVisible acts here as a one-shot swipe latch: once a swipe has turned a page,
                // further MOVE events of the same gesture turn nothing. It also makes ACTION_UP
                // skip the tap handling, and is cleared at the end of every UP.
                if (menuVisible) {
                    return false;
                }
                // A rightward drag of more than 50 px counts as a swipe, e.g. down at 300 and move
                // at 360 gives 60. In right-to-left books it goes to the next page, otherwise to
                // the previous one.
                int moveX = x - this.title;
                if (moveX > 50) {
                    menuVisible = true;
                    if (rtl) {
                        turnPageNext(getReadingDirection());
                    } else {
                        turnPagePrevious(getReadingDirection());
                    }
                    return false;
                }
                // Mirror of the check above for a leftward drag, e.g. down at 300 and move at 240
                // gives 60.
                moveX = this.title - x;
                if (moveX > 50) {
                    menuVisible = true;
                    if (rtl) {
                        turnPagePrevious(getReadingDirection());
                    } else {
                        turnPageNext(getReadingDirection());
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                v.performClick();
                if (!menuVisible) {
                    if (isTouchOnLeftPage(event)) {// 左領域
                        boolean pageChangeable = getViewerSettings().isPageChangeable(isPageTurnable());
                        if (pageChangeable) {
                            // Left-region taps turn in opposite directions depending on the
                            // horizontal page-turn setting, each again flipped for right-to-left
                            // reading.
                            if (pageTurnHorizontal) {
                                if (rtl) {
                                    turnPagePrevious(getReadingDirection());
                                } else {
                                    turnPageNext(getReadingDirection());
                                }
                            } else if (rtl) {
                                turnPageNext(getReadingDirection());
                            } else {
                                turnPagePrevious(getReadingDirection());
                            }
                        }
                    } else if (isTouchOnRightPage(event)) {// 右領域
                        boolean pageChangeable = getViewerSettings().isPageChangeable(isPageTurnable());
                        if (pageChangeable) {
                            if (pageTurnHorizontal) {
                                if (rtl) {
                                    turnPageNext(getReadingDirection());
                                } else {
                                    turnPagePrevious(getReadingDirection());
                                }
                            } else if (rtl) {
                                turnPagePrevious(getReadingDirection());
                            } else {
                                turnPageNext(getReadingDirection());
                            }
                        }
                    } else if (menu.isHidden()) {
                        boolean pageChangeable = getViewerSettings().isPageChangeable(isPageTurnable());
                        if (pageChangeable) {
                            menu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_slide_in));
                            headerMenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_fade_in));
                            menu.show();
                            headerMenu.setVisibility(View.VISIBLE);
                            setMenuVisibleState(true);
                            showMenuState();
                            // Posted so it runs after this touch handling returns and the menu is
                            // shown. The layout is reapplied only when the measured status bar
                            // height differs from the saved one, so later opens at the same height
                            // do nothing.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    int previousStatusHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
                                    int currentStatusHeight = DisplayCutoutHelper.getStatusBarHeight(PreviousFlipperActivity.this.getWindow());
                                    // 一致していた場合は処理しない
                                    if (previousStatusHeight == currentStatusHeight) {
                                        return;
                                    }
                                    // 不一致の場合はステータスバー高さを保存して再描画
                                    AppPreferences.setStatusbarHeight(getApplicationContext(), currentStatusHeight);
                                    applyStatusBarLayout(true, getViewerSettings().isShowStatusBar());
                                    KReaderLog.debug("StatusBarHeight will be adjust to " + currentStatusHeight);
                                }
                            });
                        }
                    } else {
                        menu.hide();
                        headerMenu.setVisibility(View.GONE);
                        setMenuVisibleState(false);
                        applyFullscreen();
                    }
                }
                // Reset on every UP so the next gesture can swipe or tap again.
                menuVisible = false;
                break;
            default:
                break;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
        if (KReaderLog.debugEnabled) {
            KReaderLog.debug("onUserLeaveHint");
        }
        super.onUserLeaveHint();
    }

    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on regaining focus; cutout info and the system UI flags are reapplied each
        // time.
        if (!hasFocus) { // 非アクティブになった時は処理しない
            return;
        }
        if (KReaderLog.debugEnabled) {
            KReaderLog.debug("onWindowFocusChanged");
        }
        DisplayCutoutHelper.applyCutoutInfo(this);
        updateSystemUiVisibility();
    }

    /* 現在のSystem UI状態を取得し再レイアウトする */
    public void updateSystemUiVisibility() {
        int currentMenuVisibility = headerMenu.getVisibility();
        // The header visibility picks the layout. With the menu shown, the status bar is forced
        // on. With it hidden, the bars follow the viewer settings in immersive mode. Both paths
        // then resize at once and realign the footer.
        if (currentMenuVisibility == View.VISIBLE) {

            DisplayCutoutHelper.applySystemUiFlags(
                    true,
                    getViewerSettings().isShowNavigationBar(),
                    getWindow().getDecorView(),
                    true,
                    isInMultiWindow(),
                    false
            );
            applyStatusBarLayout(true, getViewerSettings().isShowStatusBar());
            updateMenuLayout(true, getViewerSettings().isShowNavigationBar());
            scheduleResize(0);
            alignFooterToBottom();
        } else {
            DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isShowStatusBar(), getViewerSettings().isShowNavigationBar(), getWindow().getDecorView(), isInMultiWindow());
            applyStatusBarLayout(getViewerSettings().isShowStatusBar(), getViewerSettings().isShowStatusBar());
            updateMenuLayout(getViewerSettings().isShowNavigationBar(), getViewerSettings().isShowNavigationBar());
            scheduleResize(0);
            alignFooterToBottom();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onUpdateSuccess() {
    }

    /** {@inheritDoc} */
    @Override
    public void showBookmarkList() {
    }

    /** {@inheritDoc} */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Request codes for which isNotEnterKey is true launch unchanged. Every other launch first
        // clears active.
        boolean isTarget = isNotEnterKey(requestCode);
        if (isTarget) {
            super.startActivityForResult(intent, requestCode);
            return;
        }
        active = false;
        super.startActivityForResult(intent, requestCode);
    }


    /** {@inheritDoc} */
    @Override
    public boolean isSyncReadingInfo() {
        // Reading info is synced only while this preference is enabled.
        return AppPreferences.isBalsEnabled(getApplicationContext());
    }

    /** {@inheritDoc} */
    @Override
    public void onReadingNotesError() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.reading_notes_error_message, Toast.LENGTH_SHORT).show();
    }

    /** {@inheritDoc} */
    @Override
    public void onReadingNotesInputError() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.reading_notes_input_error_message, Toast.LENGTH_SHORT).show();
    }

    /** {@inheritDoc} */
    @Override
    public void showReadingPointPage() {
        Toast.makeText(PreviousFlipperActivity.this, R.string.continue_reading_page, Toast.LENGTH_SHORT).show();
        this.openFile(this.book.getFilePath());
    }

    /** {@inheritDoc} */
    @Override
    public void onReadingNotesSuccess() {
        // The success toast appears only when debug logging is on.
        if (KReaderLog.debugEnabled) {
            Toast.makeText(PreviousFlipperActivity.this, "☆読書情報送信に成功しました。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds one process-wide callback that outlives any activity instance. setCallback replaces
     * the previous one, and passing null clears it.
     */
    public abstract static class CallbackHolder {

        private static Action callback;

        public interface Action {
            public void dispatch();
        }

        public static void setCallback(Action callback) {
            CallbackHolder.callback = callback;
        }

        public static void dispatch() {
            // Dispatch without a registered callback does nothing.
            if (null == callback) {
                return;
            }
            callback.dispatch();
        }
    }
}
