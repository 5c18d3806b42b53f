/*
 * Drives drag-and-drop reordering of books in a shelf list. startMoveBook records the touched row
 * and creates the floating popup and the gap animator. handleMoveDraw moves the popup on each move
 * event, auto-scrolls near the top or bottom edge, and otherwise animates the gap. onMoveBook
 * computes the drop position, moves the item through the list activity and schedules the landing
 * animation; endMoveBook or cancelMoveBook then clears the state. The methods share the moving
 * flag, the start geometry and a single scroll timer, which move and drop events cancel before
 * acting.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import jp.galnorex.kreader.android.epub.support.BookListHost;
import jp.galnorex.kreader.android.epub.support.DragImagePopup;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ListViewHelper;
import jp.galnorex.kreader.android.epub.support.UiContextProvider;
import jp.galnorex.kreader.android.epub.support.VacantPageAnimator;

public class BookshelfDragController {
    /**
     * One activity fills all three roles below; the constructor assigns the same object to each.
     */
    private UiContextProvider   bookshelfContext;
    private ListViewHelper      listView;

    private BookListHost     host;

    /**
     * Copy of the drop event kept for the delayed runnable in onMoveBook; MotionEvent.obtain makes
     * a separate event, so the caller's event can be reused.
     */
    private MotionEvent         pendingEvent       = null;          // 遅延処理用イベント
    private DragImagePopup      dragView           = null;          // ポップ
    private VacantPageAnimator  animator           = null;          // アニメーション

    /**
     * handleMoveDraw cancels this before dragPageUp or dragPageDown can create a new one, so
     * repeated move events don't stack timers.
     */
    private Timer           scrollTimer        = null;          // スクロール用タイマー
    /**
     * Package-private; true from startMoveBook until endMoveBook resets it. onMoveBook and
     * handleMoveDraw do nothing while it is false.
     */
    boolean                 moving             = false;         // 移動中
    private int                 startTop           = -1;            // 移動開始位置
    private int                 itemHeight         = -1;            // アイテム高さ
    private int                 startPosition      = -1;            // 開始時ポジション
    private int                 targetPosition         = -1;            // 移動先ポジション
    private int           savedFirstPosition         = -1;          // 保存用getFirstVisiblePosition()
    private int                 touchOffset        = 0;             // タッチ位置とViewの中心とのオフセット値

    // Context取得
    BookshelfDragController(BookshelfApplyActivity activity) {
        this.host = activity;
        this.bookshelfContext = activity;
        this.listView = activity;
    }

    // YとPositionの位置を補正する
    private int clampTargetPosition(float moveY, int moveTargetPos) {
        View viewLast = listView.getChildAtPosition(listView.getLastVisiblePositionUi());

        // 最下段からはみ出した
        if((viewLast != null && moveY > listView.getChildAtPosition(listView.getLastVisiblePositionUi()).getTop())
                || moveTargetPos >= listView.getLastVisiblePositionUi()) {
            moveTargetPos = listView.getLastVisiblePositionUi();
            if(KReaderLog.enabled) KReaderLog.debug("correctOutOfBoundaryY C getLastVisiblePosition():" + listView.getLastVisiblePositionUi());

        // 最上段からはみ出した
        } else if(moveY < 0 && listView.getFirstVisiblePositionUi() > 0) {
            moveTargetPos = listView.getFirstVisiblePositionUi();
            if(KReaderLog.enabled) KReaderLog.debug("correctOutOfBoundaryY B getFirstVisiblePosition():" + listView.getFirstVisiblePositionUi());

        // ポジションが-1（マイナス）
        } else if(moveTargetPos < 0) {
            moveTargetPos = 0;
            if(KReaderLog.enabled) KReaderLog.debug("correctOutOfBoundaryY A getFirstVisiblePosition():" + listView.getFirstVisiblePositionUi());
        }

        return moveTargetPos;
    }

    // データの変更を通知させる
    private void scheduleRefresh() {
        if(KReaderLog.enabled) KReaderLog.debug("onRefreshDataListener");
        listView.setPointSelectionUi(savedFirstPosition);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dragView.dismiss();
                dragView = null;
                startLandingAnimation();
            }
        }, 20);
    }

    // 移動開始後のオブジェクトを全て削除して移動ステータスを初期化する
    private void resetMoveState(boolean resetAnimations) {
        if(resetAnimations){ releaseAnimations(); }
        moving = false;
        startTop = -1;
        itemHeight = -1;
        startPosition = -1;
        if(scrollTimer != null){ scrollTimer.cancel(); }
        scrollTimer = null;
        touchOffset = 0;
    }

    // ポップとアニメーションのオブジェクトを削除する
    private void releaseAnimations() {
        targetPosition = -1;
        savedFirstPosition = -1;
        BookshelfListActivity.bookshelfListener.dragState.clearDragState();

        if(dragView != null) {
            dragView.dismiss();
            dragView = null;
        }
        if(animator != null) {
            animator.resetVisibleAnimations(null);
            animator = null;
        }
    }

    // 移動開始後のアニメーションリセット
    private void startLandingAnimation() {
        if(KReaderLog.enabled) KReaderLog.debug("moveLandingAnimation");

        if(targetPosition >= 0) {
            View viewNew = listView.getChildAtPosition(targetPosition);
            if (KReaderLog.enabled) KReaderLog.debug("Animation getChildByIndex view :" + viewNew + " mPositionTo :" + targetPosition);
            if (viewNew != null) {
                animator.startLandingAnimation(viewNew);
            }
        }
    }

    // 移動時のアニメーション
    private void updateVacantAnimation(MotionEvent ev) {
        if(KReaderLog.enabled) KReaderLog.debug("moveVacantAnimation");

        if(ev != null) {
            int movePos = listView.positionForOffset(0, (int)ev.getY());
            int moveTargetPos = clampTargetPosition(ev.getY(), movePos);

            // ポジションの変化がない場合はアニメーション無し
            if(movePos < 0 || movePos == startPosition) return;

            View viewPrev = listView.getChildAtPosition(moveTargetPos-1);

            // 視覚的な次の位置を取得
            View viewNext;
            // When the dragged book sits directly after the target, the row after the target is
            // the dragged book itself, so no next neighbour is passed.
            if(startPosition == moveTargetPos+1){
                viewNext = null;
            } else{
                viewNext = listView.getChildAtPosition(moveTargetPos+1);
            }

            // 先頭位置ではアニメーション無し
            if(movePos == 0) return;
            View viewCurrent = listView.getChildAtPosition(moveTargetPos);
            if(viewCurrent == null) return;

            animator.startVacantAnimation(viewCurrent, viewPrev, viewNext);
        }
    }

    // Bookshelfのアニメーション処理
    boolean onMoveBook(MotionEvent ev, final BookshelfListActivity.PlatformKind kind) {
        if(KReaderLog.enabled) KReaderLog.debug("moveBookAction event:" + ev);

        // スクロール用タイマーを停止
        if(scrollTimer != null){
            scrollTimer.cancel();
            scrollTimer = null;
        }

        // 本体の移動処理
        if (moving) {
            targetPosition = listView.positionForOffset(0, (int)ev.getY());
            // On SCR, a drop inside the dragged row's original band, shifted up by the popup
            // margin, counts as no move.
            if(kind == BookshelfListActivity.PlatformKind.SCR){
                if((startTop - dragView.getBoundaryMargin()) < ev.getY() && ev.getY() < (startTop + itemHeight - dragView.getBoundaryMargin())){
                    if(KReaderLog.enabled) KReaderLog.debug("moveBookAction pop touch moveTargetView cansel");
                    releaseAnimations();
                    return true;
                }
            }
            if(startPosition == targetPosition){
                if(KReaderLog.enabled) KReaderLog.debug("moveBookAction own cansel mPositionTo:" + targetPosition);
                releaseAnimations();
                return true;
            }

            targetPosition = clampTargetPosition(ev.getY(), targetPosition);
            // When moving upward, the target is bumped by one. Non-SCR example: y=200,
            // touchOffset=-10, itemHeight=80, margin=5 gives 200+10-40-5=165>0, so target 2
            // becomes 3. On SCR the bump always happens. If the bump lands back on the start
            // position, the drop is cancelled.
            if(startPosition > targetPosition){
                if(kind != BookshelfListActivity.PlatformKind.SCR){
                    if(((int)ev.getY() - touchOffset - itemHeight/2 - dragView.getBoundaryMargin()) > 0) {
                        targetPosition ++;
                    }
                }else{
                    targetPosition ++;
                }

                if(startPosition == targetPosition){
                    if(KReaderLog.enabled) KReaderLog.debug("moveBookAction own cansel mPositionTo:" + targetPosition);
                    releaseAnimations();
                    return true;
                }
            }

            // Saved before moveShelfItem changes the list, so scheduleRefresh can restore the same
            // scroll position.
            savedFirstPosition = listView.getFirstVisiblePositionUi();
            BookshelfListActivity.bookshelfListener.dragState.clearDragState();
            host.getBookshelfListActivity().moveShelfItem(startPosition, targetPosition);

            pendingEvent = MotionEvent.obtain(ev);
            // Only the IOS kind replays the gap animation, 20 ms after the move, using the copied
            // event.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(kind == BookshelfListActivity.PlatformKind.IOS){
                        updateVacantAnimation(pendingEvent);
                    }
                }
            }, 20);

            scheduleRefresh();
            return true;
        } else{
            if(KReaderLog.enabled) KReaderLog.debug("moveBookAction null moveTargetView");
        }

        return false;
    }


    /**
     * Abandons a drag with no event and discards the popup and animations too. Does nothing if no
     * drag is active.
     */
    public void cancelMoveBook() {
        endMoveBook(null, true);
    }

    // Bookshelfの移動終了処理
    public boolean endMoveBook(MotionEvent ev, boolean resetAnimations) {
        if (KReaderLog.enabled) KReaderLog.debug("moveBookEnd event:" + ev);

        if(moving) {
            resetMoveState(resetAnimations);
            return true;

        } else{
            if(KReaderLog.enabled) KReaderLog.debug("moveBookEnd !isMoving");
        }

        return false;
    }

    // Bookshelfの移動開始処理
    boolean startMoveBook(MotionEvent ev) {
        if(KReaderLog.enabled) KReaderLog.debug("moveBookStart event:" + ev);

        if(ev != null) {
            View moveTargetView = listView.getChildAtPosition(listView.pointToPosition2(ev));
            if(KReaderLog.enabled) KReaderLog.debug("moveBookStart getChildByIndex view :" + moveTargetView);

            if(moveTargetView == null) return false;

            // 表示されている本を移動できるようにする
            if (!moving) {
                if (dragView == null) {
                    moving = true;
                    startTop = moveTargetView.getTop();
                    itemHeight = moveTargetView.getHeight();
                    // The start position comes from the row's top edge rather than the touch
                    // point, so it names the row itself.
                    startPosition = listView.positionForOffset(0, moveTargetView.getTop());
                    BookshelfListActivity.bookshelfListener.dragState.beginDrag(moveTargetView);

                    // Example: touch y=130, row top 100, height 80 gives 30-40 = -10, meaning 10
                    // px above the row centre.
                    touchOffset = ((int)ev.getY() - startTop) - (itemHeight/2);

                    dragView = new DragImagePopup(moveTargetView, bookshelfContext, touchOffset);
                    animator = new VacantPageAnimator((ListViewHelper) bookshelfContext);
                    return true;
                }
            }else{
                return true;
            }
        }

        return false;
    }

    // 移動時の描画処理
    boolean handleMoveDraw(MotionEvent ev) {
        if (KReaderLog.enabled) KReaderLog.debug("moveDrawAction event:" + ev);

        if(scrollTimer != null){
            scrollTimer.cancel();
            scrollTimer = null;
        }

        if (null != ev) {
            if(moving) {
                if(dragView != null){
                    // ドラッグの描画
                    int startPos = listView.getFirstVisiblePositionUi();
                    // A first position of zero or below falls back to 0.
                    startPos = (startPos > 0) ? listView.getFirstVisiblePositionUi() : 0;
                    View topView = listView.getChildAtPosition(startPos);
                    View bottomView = listView.getChildAtPosition(listView.getLastVisiblePositionUi());
                    boolean dragSuccess = dragView.moveDrag(ev, itemHeight);

                    if(dragSuccess) {
                        if(ev.getY() <= (topView.getTop() + itemHeight/2)){
                            dragPageUp(ev);

                        }else if(ev.getY() >= bottomView.getTop()){
                            dragPageDown();

                        }else{
                            updateVacantAnimation(ev);
                        }
                        int moveTargetPos = listView.positionForOffset(0, (int)ev.getY());
                        moveTargetPos = clampTargetPosition(ev.getY(), moveTargetPos);
                        View viewPos = listView.getChildAtPosition(moveTargetPos);
                        if(KReaderLog.enabled) KReaderLog.debug("moveDrawAction viewTo:" + viewPos + " positionToDelta:" + moveTargetPos);

                        animator.resetVisibleAnimations(viewPos);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // 上端付近までドラッグした場合は上へスクロールさせる
    private void dragPageUp(MotionEvent ev) {
        int startPos = listView.getFirstVisiblePositionUi();

        if(startPos > 0) {
            scrollTimer = new Timer();
            // TimerTask runs on the timer's own thread, so each tick posts the one-row scroll to
            // the activity's handler. It fires at once and then every 250 ms until cancelled.
            scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // ドラッグしたまま上スクロールさせる
                    host.getBookshelfListActivity().handler.post(new Runnable(){
                        @Override
                        public void run() {
                            listView.setPointSelectionUi(listView.getFirstVisiblePositionUi()-1);
                        }
                    });
                }
            }, 0, 250);
        }else{
            updateVacantAnimation(ev);
        }
    }

    // 下端までドラッグした場合は下へスクロールさせる
    private void dragPageDown() {
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // ドラッグしたまま下スクロールさせる
                host.getBookshelfListActivity().handler.post(new Runnable(){
                    @Override
                    public void run() {
                        listView.setPointSelectionUi(listView.getFirstVisiblePositionUi()+1);
                    }
                });
            }
        }, 0, 250);
    }
}
