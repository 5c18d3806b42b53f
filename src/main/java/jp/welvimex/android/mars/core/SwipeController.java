/*
 * Turns horizontal drags, flings and API requests into page moves of a viewer, driving four
 * PageScroller instances and reporting to a SwipeCallback. Touch events go to GestureHandler,
 * which fixes a direction on the first scroll, keeps positions in normalized -1..1 coordinates and
 * pushes them to the turn scroller through setTouchPoints. On release or fling, startMove picks a
 * target offset and a duration, and advanceAnimation interpolates toward that target frame by
 * frame. Anchor chooses between edge mode, which uses the full x range with a masked turn
 * scroller, and center mode, where the turn scroller's side sets the reading direction.
 * activeDirection, startTime and durationMs together decide whether an animation is running, and
 * setViewSize must supply positive sizes before touches are accepted.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * スワイプ操作によるページ移動を制御する
 */
class SwipeController {
    /** マスク色 */
    private static final int MASK_COLOR = Color.argb(230, 255, 255, 255);

    /**
     * 進行方向
     */
    enum ReadingDirection {
        /**
         * In center mode resolveDirection returns LEFT_TO_RIGHT when the turn scroller is on the
         * left side and RIGHT_TO_LEFT when it is on the right side.
         */
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
    }

    /** 移動要因 */
    enum MoveCause {
        /**
         * The cause is passed to canScroll and canMove so the callback can decide per source:
         * moveByApi passes API, onScroll passes SCROLL, onFling passes FLING and handleTouch
         * passes TOUCH_CANCEL on release or cancel.
         */
        API,         // API呼び出し
        SCROLL,      // スクロール
        FLING,       // フリック
        TOUCH_CANCEL // タッチ終了
    }

    /** 基準位置 */
    enum Anchor {
        /**
         * EDGE lets x range over -1..1 with a masked, centered turn scroller, while CENTER limits
         * x to one half chosen by the turn scroller's side.
         */
        EDGE,
        CENTER
    }

    /** 中央スクローラ */
    private final PageScroller centerScroller = new PageScroller(1);
    /** 左スクローラ */
    private final PageScroller leftScroller = new PageScroller(1);
    /** 右スクローラ */
    private final PageScroller rightScroller = new PageScroller(1);
    /** めくり用スクローラ(マスクを兼ねる) */
    private final PageScroller pageScroller = new PageScroller(12);

    /** ジェスチャ検出 */
    private final GestureHandler gestureHandler;
    /** ビューア */
    private final ViewerCore viewer;
    /** コールバック */
    private final SwipeCallback callback;

    /** 現在のタッチ位置(正規化座標) */
    private final PointF startPoint = new PointF();
    /** ドラッグベクトル(正規化座標) */
    private final PointF endPoint = new PointF();

    /** アニメーション開始オフセット */
    private final PointF startOffset = new PointF();
    /** アニメーションゴールオフセット */
    private final PointF targetOffset = new PointF();
    /** アニメーション現在オフセット */
    private final PointF currentOffset = new PointF();
    /** アニメーション中のドラッグベクトル */
    private final PointF velocityOffset = new PointF();

    /** 基準とする Anchor */
    private Anchor anchor;
    /** 現在の移動方向 */
    private Direction activeDirection;
    /** アニメーション開始時刻 */
    private long startTime;
    /** アニメーション所要時間 */
    private int durationMs;
    /** 閾値 */
    private float threshold;
    /** Viewの幅 */
    private int viewWidth;
    /** Viewの高さ */
    private int viewHeight;
    /** 読み進め方向 */
    private ReadingDirection readingDirection = ReadingDirection.RIGHT_TO_LEFT;

    /**
     * コンストラクタ
     */
    SwipeController(Context context, ViewerCore viewer, SwipeCallback callback) {
        this.viewer = viewer;
        this.callback = callback;
        this.gestureHandler = new GestureHandler(context.getApplicationContext());
        this.leftScroller.setSide(PageScroller.Side.LEFT);
        this.rightScroller.setSide(PageScroller.Side.RIGHT);
        // The anchor field starts null, so this call always takes the EDGE branch: the turn
        // scroller is centered and masked, and the state is reset.
        this.setAnchor(Anchor.EDGE);
    }

    /**
     * 指定された方向に遷移を開始する
     */
    private boolean startMove(Direction direction, int duration, boolean animate, MoveCause cause) {
        // The duration is only a base that calcDuration scales; zero or a negative value throws
        // instead of starting a move.
        if(duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        // A move already in progress wins, and the new request is dropped and reported as false.
        if(isAnimating()) {
            return false;
        }
        if(!callback.canScroll(direction, cause)) {
            return false;
        }

        // スクロールとフリックはGestureHandlerで方向が決まっている
        if(gestureHandler.hasDirection() || prepareStart(direction, cause)) {
            // アニメーション実行可能な状態
            activeDirection = direction;
            // A non-zero startTime together with activeDirection and durationMs is what
            // isAnimating checks.
            startTime = System.currentTimeMillis();
            // When the animated direction differs from the dragged one, or nothing was dragged,
            // the animation starts from a fixed point: the left or right edge at one sixth of the
            // height. With viewHeight 600, y = 100 normalizes to 1 - 200/600 ≈ 0.667; otherwise it
            // continues from the last touch point.
            if(animate && direction != gestureHandler.getDirection()) {
                // 正規化座標
                float x = (direction == Direction.LEFT) ? 0f : viewWidth;
                startOffset.set(toNormalizedX(x), toNormalizedY(viewHeight / 6f));
            } else {
                startOffset.set(startPoint.x, startPoint.y);
            }

            // Edge mode aims at the opposite edge: LEFT targets toNormalizedX(viewWidth) = 1 and
            // RIGHT targets -1, keeping the start y.
            if(anchor != Anchor.CENTER) {
                targetOffset.set(toNormalizedX((direction == Direction.LEFT) ? viewWidth : 0f), startOffset.y);
            } else {
                // Center mode takes the x target from the resolved reading direction, and the y
                // component keeps whatever targetOffset already held.
                ReadingDirection readingDirection = this.resolveDirection();
                if(readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                    if(direction == Direction.RIGHT) {
                        targetOffset.set(0f, targetOffset.y);
                    } else {
                        targetOffset.set(1f, targetOffset.y);
                    }
                } else {
                    if(direction == Direction.RIGHT) {
                        targetOffset.set(-1f, targetOffset.y);
                    } else {
                        targetOffset.set(0f, targetOffset.y);
                    }
                }
            }

            // velocityOffset is passed as the second point to setTouchPoints on every animation
            // frame.
            if(!gestureHandler.hasDirection()) {
                // ドラッグ情報が無い場合は固定のベクトルを使う
                velocityOffset.set(0f, 0.03f);
            } else {
                // ドラッグ中は最終Dragのベクトルを使う
                velocityOffset.set(endPoint.x, endPoint.y);
            }
            durationMs = this.calcDuration(startOffset, targetOffset, duration);

            // Without animation, one advanceAnimation step is applied, activeDirection is cleared
            // so isAnimating turns false, the gesture is cleared and the move is reported finished
            // at once.
            if(!animate) {
                this.advanceAnimation();
                this.activeDirection = null;
                gestureHandler.reset();
                callback.onMoveEnd(direction);
                return true;
            }

            // canTurn lets the callback confirm the move. On refusal, reset returns the scroller
            // and gesture state to idle, and it fires onMoveCancel when a direction was set. Here
            // LEFT maps to DUAL_RIGHT, the reverse of the mapping in onScroll.
            if(callback.canTurn(direction)) {
                // 移動確定
                SpreadController.SpreadMode spreadMode = (direction == Direction.LEFT)
                    ? SpreadController.SpreadMode.DUAL_RIGHT
                    : SpreadController.SpreadMode.DUAL_LEFT;
                callback.setDualPageSide(spreadMode);

                // activeDirection stays set here, so later advanceAnimation calls keep
                // interpolating until durationMs has passed, and then reset clears the state.
                this.advanceAnimation();
                gestureHandler.reset();
                callback.onMoveEnd(direction);
                return true;
            } else {
                // 中央に戻す
                this.reset();
                return false;
            }
        }

        // This is reached when canMove refuses and no drag direction is held.
        return false;
    }

    /**
     * タッチ位置を設定する
     */
    private void setTouchPoints(PointF startPoint, PointF endPoint) {
        // The values are copied, so callers can keep reusing currentOffset and scrollOffset.
        this.startPoint.set(startPoint.x, startPoint.y);
        this.endPoint.set(endPoint.x, endPoint.y);

        pageScroller.update(this.resolveDirection(), startPoint, endPoint, 0.13333333333333333);
        // Runs after every position change, whether it comes from a drag or from an animation
        // frame.
        callback.onDragUpdate();
    }

    /**
     * Anchorに応じて移動範囲を限定する
     */
    private void clampOffset(PointF offset) {
        // This local shadows the field and holds a reading direction, not a move direction.
        ReadingDirection activeDirection = this.resolveDirection();
        float min, max;
        // In CENTER mode, right-to-left reading keeps x in 0..1 and left-to-right keeps it in
        // -1..0; for example, x = -0.4 becomes 0 when reading right-to-left.
        if(anchor == Anchor.EDGE) {
            min = -1f;
            max = 1f;
        } else {
            boolean forward = (activeDirection == ReadingDirection.RIGHT_TO_LEFT)
                ? true
                : false;
            min = forward
                ? 0f
                : -1f;
            max = forward
                ? 1f
                : 0f;
        }

        if(offset.x < min) {
            offset.x = min;
        } else if(offset.x > max) {
            offset.x = max;
        }

        // y is bounded to -1..1 in both modes.
        if(offset.y < -1f) {
            offset.y = -1f;
        } else if(offset.y > 1f) {
            offset.y = 1f;
        }
    }

    /**
     * -1:1の範囲にクランプ
     */
    private static void clampToUnit(PointF offset) {
        // Unlike clampOffset this ignores the anchor, and it is applied to the drag delta.
        if(offset.x < -1f) {
            offset.x = -1f;
        } else if(offset.x > 1f) {
            offset.x = 1f;
        }
        if(offset.y < -1f) {
            offset.y = -1f;
        } else if(offset.y > 1f) {
            offset.y = 1f;
        }
    }

    /**
     * アニメーションの所要時間を計算する
     */
    private int calcDuration(PointF startOffset, PointF endOffset, int duration) {
        // The direction here comes from the sign of the x change, not from the requested move. In
        // edge mode, start 0.2 moving right gives goal 1 and diff 0.8, halved to 0.4, so a base of
        // 250 gives 100 ms. In center mode reading right-to-left, start 0.5 moving left gives goal
        // 0 and 125 ms.
        Direction edgeDir = (startOffset.x > endOffset.x)
            ? Direction.LEFT
            : Direction.RIGHT;
        int goal;
        if(anchor != Anchor.EDGE) {
            ReadingDirection readingDirection = this.resolveDirection();
            if(readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if(edgeDir == Direction.RIGHT) {
                    goal = 1;
                } else {
                    goal = 0;
                }
            } else {
                if(edgeDir == Direction.RIGHT) {
                    goal = 0;
                } else {
                    goal = -1;
                }
            }
        } else {
            if(edgeDir == Direction.RIGHT) {
                goal = 1;
            } else {
                goal = -1;
            }
        }
        // A start already at the goal yields 0, which isAnimating treats as not animating.
        double diffRatio = goal - startOffset.x;

        // The edge range spans a width of 2, so halving turns the distance into a 0..1 fraction,
        // while the center range already spans 1.
        if(anchor == Anchor.EDGE) {
            diffRatio /= 2;
        }
        return (int)(duration * Math.abs(diffRatio));
    }

    /**
     * -1～1の正規化した座標に変換(X)
     */
    private float toNormalizedX(float point) {
        // x = 0 maps to -1, viewWidth/2 to 0 and viewWidth to 1; the division needs a non-zero
        // width.
        return -1f + 2f * point / viewWidth;
    }

    /**
     * -1～1の正規化した座標に変換(Y)
     */
    private float toNormalizedY(float point) {
        // The axis is flipped: the top (0) maps to 1 and the bottom (viewHeight) to -1.
        return 1f - 2f * point / viewHeight;
    }

    /**
     * スクローラを更新する
     */
    private void applyScroll(PageScroller pageScroller, PageContent activeC0, PageContent activeT0) {
        // Pages are handed over while a move runs or a drag direction is fixed; otherwise the
        // scroller keeps its previous pages.
        if(activeDirection != null) {
            pageScroller.setPages(activeC0, activeT0);
        } else {
            // 移動方向が決まっていない場合は更新しない
            Direction d = gestureHandler.getDirection();
            if(d == null) return;
            pageScroller.setPages(activeC0, activeT0);
        }
    }

    /**
     * 現在の読み進め方向を返す
     * <p>CENTERの場合はめくり用スクローラの側から決まる</p>
     */
    private ReadingDirection resolveDirection() {
        // Edge mode returns the value from setDirection, right-to-left by default. Center mode
        // derives it from the turn scroller's side, and the CENTER side that setAnchor(EDGE) sets
        // throws here.
        if(anchor == Anchor.EDGE) {
            return readingDirection;
        }
        switch(pageScroller.getSide()) {
        case LEFT:
            return ReadingDirection.LEFT_TO_RIGHT;
        case RIGHT:
            return ReadingDirection.RIGHT_TO_LEFT;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Swipeによる遷移開始が可能かどうかを判定する
     *
     * @param direction 進行方向
     * @param cause 移動要因
     * @return Swipeによる遷移開始が可能な場合はtrue
     */
    private boolean prepareStart(Direction direction, MoveCause cause) {
        // The callback's veto comes first, and edge mode needs no further setup.
        if(!callback.canMove(direction, cause)) {
            return false;
        }

        if(anchor != Anchor.CENTER) {
            return true;
        }

        // In center mode the turn scroller's side follows the move, which also decides
        // resolveDirection: LEFT gives left-to-right reading.
        if(direction == Direction.LEFT) {
            this.pageScroller.setSide(PageScroller.Side.LEFT);
        } else {
            this.pageScroller.setSide(PageScroller.Side.RIGHT);
        }
        return true;
    }

    /**
     * タッチイベントを処理する
     * @return 処理した場合はtrue
     */
    boolean handleTouch(MotionEvent e) {
        // サイズが無効のときはTouchを無効とする
        if(viewWidth < 1) {
            // Normalization divides by both sizes, so touches are refused until setViewSize has
            // given positive values.
            return false;
        }
        if(viewHeight < 1) {
            return false;
        }

        // アニメ中は何もしない
        if(this.isAnimating()) {
            // During an animation, events are not passed to the detector at all.
            return false;
        }

        // タッチ処理
        gestureHandler.onTouchEvent(e);

        // タッチ終了時のみ処理する
        switch(e.getAction()) {
        // Only release or cancel goes further; other actions are consumed after the detector has
        // seen them.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            break;
        default:
            return true;
        }

        // null means no direction is held, for instance when no scroll happened or when a fling
        // already reset the handler.
        Direction swipeDirection = gestureHandler.getSwipeDirection();
        if(swipeDirection == null) {
            return true;
        }

        // ドラッグ方向へそのまま進む場合はアニメーションさせる
        boolean animate = swipeDirection == gestureHandler.getDirection();
        // The result of startMove is ignored, and the event counts as handled either way.
        this.startMove(swipeDirection, 250, animate, MoveCause.TOUCH_CANCEL);
        return true;
    }

    /**
     * 状態をクリアする
     */
    void reset() {
        // onMoveCancel fires only when a move or a drag direction was active; zeroing startTime
        // and durationMs makes isAnimating false.
        if(activeDirection != null || gestureHandler.getDirection() != null) {
            callback.onMoveCancel();
        }

        this.activeDirection = null;
        this.startTime = 0;
        this.durationMs = 0;
        this.startPoint.set(0f, 0f);
        this.endPoint.set(0f, 0f);
        this.pageScroller.reset();
        gestureHandler.reset();
    }

    /**
     * Anchorを設定する
     * <p>キャンセルされる</p>
     */
    void setAnchor(Anchor anchor) {
        // Setting the same anchor again is ignored, so it does not cancel a drag in progress.
        if(anchor == this.anchor) {
            return;
        }

        this.anchor = anchor;
        // Edge mode centers the turn scroller and masks it with white at alpha 230, while center
        // mode uses color 0, which is fully transparent; both branches reset.
        if(anchor == Anchor.EDGE) {
            this.pageScroller.setSide(PageScroller.Side.CENTER);
            this.pageScroller.setMaskColor(MASK_COLOR);
            this.reset();
        } else {
            this.pageScroller.setMaskColor(0);
            this.reset();
        }
    }

    /**
     * ReadingDirectonを設定する
     * @param rd 読み進め方向
     */
    void setDirection(ReadingDirection rd) {
        // This is read only in edge mode by resolveDirection and does not cancel a running move.
        this.readingDirection = rd;
    }

    /**
     * thresholdを設定する
     * @param threshold 閾値
     */
    public void setThreshold(float threshold) {
        // isPastThreshold compares this against getRemainingDistance, and a release counts as
        // passing only when that value is strictly greater.
        this.threshold = threshold;
    }

    /**
     * APIで移動する
     */
    boolean moveByApi(Direction direction, int duration) {
        // API moves always ask for animation, but the start point still depends on whether a held
        // drag direction matches.
        return startMove(direction, duration, true, MoveCause.API);
    }

    /**
     * アニメーションを実行する
     */
    boolean advanceAnimation() {
        if(isAnimating()) {
            // time is the elapsed fraction, capped at 1: with start x 0.2, target 1 and 50 of 100
            // ms gone, x = 0.6.
            float time = (float)(System.currentTimeMillis() - this.startTime) / durationMs;
            if(time > 1f) {
                time = 1f;
            }

            // 単純に線形補間
            currentOffset.set(
                this.startOffset.x + (this.targetOffset.x - this.startOffset.x) * time,
                this.startOffset.y + (this.targetOffset.y - this.startOffset.y) * time);
            this.setTouchPoints(currentOffset, velocityOffset);
            return true;
        } else {
            // アニメーション不要
            if(activeDirection == null) {
                return false;
            }
            reset();
        }
        return false;
    }

    /**
     * ページをスクローラに割り当てる
     */
    void onDrag(PageContent activeC0, PageContent activeT0) {
        // Anchorの位置を基準にしてスクロールモードを変更する
        if(anchor != Anchor.CENTER) {
            // In edge mode, viewer.isRightToLeft decides which page stays under centerScroller and
            // which one goes to the turn scroller.
            boolean simpeMode = viewer.isRightToLeft();
            if(simpeMode) {
                centerScroller.setPage(activeC0);
                applyScroll(this.pageScroller, activeT0, null);
            } else {
                centerScroller.setPage(activeT0);
                applyScroll(this.pageScroller, activeC0, null);
            }
            return;
        }

        // In center mode the side scroller is the right one for right-to-left and the left one
        // otherwise; the turn scroller then gets both pages, ordered by its side, and gets none
        // while it is centered.
        boolean isTurnable = viewer.isRightToLeft();
        if(isTurnable) {
            centerScroller.setPage(activeC0);
            applyScroll(this.rightScroller, activeT0, null);
        } else {
            centerScroller.setPage(activeT0);
            applyScroll(this.leftScroller, activeC0, null);
        }

        switch(pageScroller.getSide()) {
            case LEFT:
                applyScroll(this.pageScroller, activeT0, activeC0);
                break;
            case RIGHT:
                applyScroll(this.pageScroller, activeC0, activeT0);
                break;
            default:
                break;
        }
    }

    /**
     * 移動方向へのページ移動の進み具合を返す
     */
    float getRemainingDistance() {
        // The live drag direction is preferred, then the animation's direction, and 0 is returned
        // when neither exists.
        Direction direction = gestureHandler.getDirection();
        if(direction == null) {
            direction = activeDirection;
            if(direction == null) {
                return 0;
            }
        }

        float distance;
        // Taken from startPoint.x. In edge mode, x = 0.2 gives 0.6 for LEFT and 0.4 for RIGHT; in
        // center mode, x = 0.5 gives 1.5 for LEFT and 0.5 for RIGHT.
        switch(direction) {
        case LEFT:
            if(anchor == Anchor.EDGE) {
                distance = (startPoint.x + 1.0f) / 2.0f;
            } else {
                distance = startPoint.x + 1.0f;
            }
            break;
        case RIGHT:
            if(anchor == Anchor.EDGE) {
                distance = -((startPoint.x - 1.0f) / 2.0f);
            } else {
                distance = -(startPoint.x - 1.0f);
            }
            break;
        default:
            throw new IllegalStateException("direction=" + direction);
        }
        return distance;
    }

    /**
     * アニメーション中かどうかを返す
     */
    boolean isAnimating() {
        // All three checks are needed, because reset zeroes startTime and durationMs; after that,
        // the wall-clock time alone ends the animation.
        if(activeDirection == null) {
            return false;
        }
        if(this.startTime == 0) {
            return false;
        }
        if(durationMs == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - this.startTime;
        return elapsed < durationMs;
    }

    /**
     * The same renderer goes to all four scrollers.
     */
    void setScrollerListener(ViewerRenderer renderer) {
        this.centerScroller.setRenderer(renderer);
        this.leftScroller.setRenderer(renderer);
        this.rightScroller.setRenderer(renderer);
        this.pageScroller.setRenderer(renderer);
    }

    void stopScrollers() {
        this.centerScroller.stop();
        this.leftScroller.stop();
        this.rightScroller.stop();
        this.pageScroller.stop();
    }

    /**
     * The sizes are kept for normalization and forwarded to every scroller.
     */
    void setViewSize(int w, int h) {
        // Viewのサイズを保持
        this.viewWidth = w;
        this.viewHeight = h;

        // スクローラーのサイズを変更
        this.centerScroller.setViewSize(w, h);
        this.leftScroller.setViewSize(w, h);
        this.rightScroller.setViewSize(w, h);
        this.pageScroller.setViewSize(w, h);
    }

    /**
     * ジェスチャー処理クラス(GestureDetector)
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /** Gesture Detector */
        private final GestureDetector detector;
        /** 実際のスクリーン・密度に合わせたFling判定 */
        private final int maxFlingVelocity;
        /** 押下点 */
        private final PointF downPoint = new PointF();
        /** スクロール時の移動点 */
        private final PointF scrollOffset = new PointF();
        /** ドラッグの移動量 */
        private final PointF dragDelta = new PointF();
        /** ドラッグ方向 */
        private Direction direction;
        /** スクロール開始時の縦方向(null:未開始, true:distanceY<0) */
        private Boolean verticalDirection;
        /** タッチ中 */
        private boolean touching;

        /**
         * コンストラクタ
         */
        GestureHandler(Context context) {
            // The detector sends its gesture callbacks to this handler.
            this.detector = new GestureDetector(context, this);
            final ViewConfiguration vc = ViewConfiguration.get(context);
            // The device-scaled maximum fling velocity, in pixels per second, is used to normalize
            // fling speed.
            this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        /**
         * Clearing touching makes hasDirection false until the next onDown, so later scroll and
         * fling callbacks of the same gesture are ignored.
         */
        void reset() {
            this.direction = null;
            this.verticalDirection = null;
            this.touching = false;
        }

        Direction getDirection() {
            return this.direction;
        }

        /**
         * Below the threshold the drag direction is reversed, so the page falls back.
         */
        Direction getSwipeDirection() {
            if(!hasDirection()) {
                return null;
            }

            // 移動距離がトリガー距離に達していない
            if(!isPastThreshold()) {
                // 方向転換
                if(this.direction == Direction.LEFT) {
                    return Direction.RIGHT;
                } else {
                    return Direction.LEFT;
                }
            }

            return this.direction;
        }

        /**
         * Needs an ongoing touch and a fixed direction.
         */
        boolean hasDirection() {
            if(!touching) {
                return false;
            }
            if(this.direction == null) {
                return false;
            }
            return this.direction != null;
        }

        /**
         * With no direction held, the drag counts as past the threshold.
         */
        boolean isPastThreshold() {
            if(!hasDirection()) {
                return true;
            }

            float distance = getRemainingDistance();
            if(distance > threshold) {
                return true;
            } else {
                return false;
            }
        }

        boolean onTouchEvent(MotionEvent e) {
            return detector.onTouchEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Clearing direction and verticalDirection lets the first onScroll of this gesture
            // choose them.
            this.downPoint.set(toNormalizedX(e.getX()), toNormalizedY(e.getY()));
            this.dragDelta.set(0f, 0f);
            this.direction = null;
            this.verticalDirection = null;
            this.touching = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(!touching) return true;

            // 速度が小さいフリックは無視する
            double distance = Math.abs(velocityX) / maxFlingVelocity;
            if(distance < 0.1) {
                return true;
            }
            Direction flingDirection = (velocityX > 0f)
                ? Direction.LEFT
                : Direction.RIGHT;
            SwipeController.this.startMove(
                flingDirection,
                250,
                direction == null || direction == flingDirection,
                MoveCause.FLING);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(!touching) return true;

            // GestureDetector reports distanceX as previous minus current, so a negative value
            // means the finger moved right, matching the fling mapping. If prepareStart refuses,
            // nothing is fixed and the next scroll event tries again.
            if(this.verticalDirection == null) {
                // distanceX < 0 のときは LEFT、それ以外は RIGHT
                Direction scrollDirection = (distanceX < 0f)
                    ? Direction.LEFT
                    : Direction.RIGHT;

                if(!SwipeController.this.prepareStart(scrollDirection, MoveCause.SCROLL)) return true;

                callback.setDualPageSide((scrollDirection == Direction.LEFT)
                    ? SpreadController.SpreadMode.DUAL_LEFT
                    : SpreadController.SpreadMode.DUAL_RIGHT);
                this.direction = scrollDirection;

                // true when distanceY < 0, that is when the finger moves down.
                this.verticalDirection = distanceY < 0f;

                // ロケーションを初期化する
                this.scrollOffset.set(
                    toNormalizedX((scrollDirection == Direction.LEFT) ? 0f : viewWidth),
                    this.downPoint.y);
            }
            // Each step adds -4*distanceX/viewWidth to x and 4*distanceY/viewHeight to y; with a
            // width of 1000 and distanceX = -10, x grows by 0.04.
            this.scrollOffset.offset(
                toNormalizedX(viewWidth / 2f - distanceX * 2f),
                toNormalizedY(viewHeight / 2f - distanceY * 2f));
            // dragDelta is the total movement since the down point, in normalized units.
            this.dragDelta.set(
                toNormalizedX(e2.getX()) - this.downPoint.x,
                toNormalizedY(e2.getY()) - this.downPoint.y);

            // Anchorに応じて移動範囲を限定する
            clampOffset(scrollOffset);
            clampToUnit(dragDelta);

            // 縦方向のドラッグ量がゼロや開始時と逆向きにならないようにする
            boolean setY0;
            // A downward start keeps dragDelta.y at or below -0.000001 and an upward start keeps
            // it at or above 0.000001, so the vertical sign never becomes zero or flips.
            if(this.verticalDirection) {
                setY0 = this.dragDelta.y > -0.000001f;
                if(setY0) this.dragDelta.y = -0.000001f;
            } else {
                setY0 = this.dragDelta.y < 0.000001f;
                if(setY0) this.dragDelta.y = 0.000001f;
            }
            SwipeController.this.setTouchPoints(this.scrollOffset, this.dragDelta);
            return true;
        }
    }

    /**
     * スワイプのコールバック
     */
    interface SwipeCallback {
        /**
         * Checked first in startMove, before anything else.
         */
        boolean canScroll(Direction direction, MoveCause cause);
        /**
         * Checked in prepareStart, both for moves and for the first scroll of a drag.
         */
        boolean canMove(Direction direction, MoveCause cause);
        /**
         * Confirms an animated move; on refusal the state is reset.
         */
        boolean canTurn(Direction direction);
        /**
         * Fired by reset whenever a move or a drag direction was active.
         */
        void onMoveCancel();
        /**
         * Fired after every position update.
         */
        void onDragUpdate();
        /**
         * Fired when a move is accepted, both with and without animation.
         */
        void onMoveEnd(Direction direction);
        /**
         * Receives the spread side chosen on the first scroll and on an accepted move.
         */
        void setDualPageSide(SpreadController.SpreadMode spreadMode);
    }
}
