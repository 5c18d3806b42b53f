/*
 * Drives zoom-and-scroll changes of the view's current PageLayout2, with the animation field
 * holding the current animation. startAnimation picks an immediate jump in scroll mode and a
 * frame-by-frame smooth animation otherwise, and runs the first step at once. Layout changes
 * happen under PageLayout2.lock. On normal completion each animation refreshes the view, notifies
 * drawing-area listeners, reports scroll end and clears the field. The smooth one reposts itself
 * with postOnAnimation until its time budget runs out.
 */
package jp.welvimex.android.chogazo.core;

/**
 * PageViewのスクロールアニメーションを行うクラス
 */
class ScrollAnimator {

    /**
     * ページアニメーション
     */
    private Animation animation;

    /**
     * ページビュー
     */
    private final PageView view;

    ScrollAnimator(PageView view) {
        this.view = view;
    }

    /**
     * アニメーションを中止します
     */
    void cancel() {
        // The field is read once into a local because animations set it to null when they finish.
        Animation a = animation;
        if (a != null) {
            a.cancel();
        }
    }

    /**
     * アニメーション中である場合、<code>true</code>を返します
     *
     * @return 成否
     */
    boolean isAnimating() {
        Animation a = animation;
        return ((a != null) && a.isRunning());
    }

    /**
     * スクロールアニメーションを開始します
     *
     * @param offsetX    基準点X座標
     * @param offsetY    基準点Y座標
     * @param sheetScale シートの大きさ
     * @param fast       速く表示する場合は<code>true</code>
     * @return 成否
     */
    boolean startAnimation(float offsetX, float offsetY, float sheetScale, boolean fast) {
        // Refuses a new animation while a smooth one is running; an immediate one never counts as
        // running.
        if (!isAnimating()) {
            // アニメーションを開始してなければ開始

            PageLayout2 page = view.getPager();
            if (page != null) {
                // Starting requires a current pager that reports itself settled.
                if (page.isSettled()) {
                    if (view.isScrollMode()) {
                        animation = new ImmediateAnimation(page, offsetX,
                                offsetY, sheetScale, fast);
                    } else {
                        // SmoothAnimation's constructor temporarily changes the page scale and
                        // lays out lines, so it is built under the layout lock.
                        synchronized (PageLayout2.lock) {
                            animation = new SmoothAnimation(page, offsetX, offsetY, sheetScale, fast);
                        }
                    }
                    // The first frame, or the whole immediate animation, runs synchronously on the
                    // caller's thread.
                    animation.run();
                    return true;
                }
            }
        }
        return false;
    }

    private interface Animation extends Runnable {
        void cancel();

        boolean isRunning();
    }

    /**
     * アニメーション
     */
    private class ImmediateAnimation implements Animation {
        private final PageLayout2 page;

        private final float offsetX;
        private final float offsetY;
        private final float sheetScale;

        /**
         * 基準点からのスクロール量
         */
        private final float complementedX;
        private final float complementedY;

        ImmediateAnimation(PageLayout2 page, float offsetX, float offsetY,
                           float sheetScale, boolean fast) {

            this.page = page;
            this.sheetScale = sheetScale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            // Scroll distance from the anchor point, measured before the scale changes.
            complementedX = page.getScrollX() - offsetX;
            complementedY = page.getScrollY() - offsetY;
        }

        @Override
        public void cancel() {
        }

        /**
         * アニメーション中の場合、<code>true</code>を返します
         *
         * @return 成否
         */
        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void run() {
            synchronized (PageLayout2.lock) {
                // The returned value is added to the horizontal distance when pages cannot be
                // changed, and to the vertical distance otherwise.
                float maxY = page.computeScrollToRange(complementedX, complementedY);

                float dx, dy;
                if (!view.isPageChangeable()) {
                    dx = complementedX - maxY + view.getWidth();
                    dy = complementedY;
                } else {
                    dx = complementedX;
                    dy = complementedY + maxY;
                }
                // Ratio of target to current scale. For example, sheetScale 2 over page scale 1
                // with dx 100 gives resetX = 100 - 200 = -100.
                float scale = sheetScale / page.getScale();
                float resetX = dx - (dx * scale);
                float resetY = dy - (dy * scale);
                // The anchor is added and half the view size taken away, so the anchor point ends
                // up at the view centre.
                float adjustedX = resetX + offsetX - (view.getWidth() / 2.0F);
                float adjustedY = resetY + offsetY - (view.getHeight() / 2.0F);
                // The new scale is applied before scrolling and relayout, so the scroll uses the
                // new geometry.
                page.setBaseScale(sheetScale);
                page.scrollBy(adjustedX, adjustedY);
                page.layoutLines(false);
                page.arrangeParts();
            }
            view.refresh();
            view.getOnDrawingAreaChangedNotifier().notifyListChanged();
            view.getPageManipulationCompleteNotifier().onScrollEnd();

            // Clearing the field lets startAnimation accept the next request.
            animation = null;
        }
    }

    /**
     * アニメーション
     */
    private class SmoothAnimation implements Animation {

        /**
         * アニメーションの対象ページ
         */
        private final PageLayout2 page;

        private final float startX;
        private final float startY;

        private final float endX;
        private final float endY;

        /**
         * スクロール時の補完X軸、Y軸
         */
        private final float scrollRateX;
        private final float scrollRateY;

        /**
         * 最終的なシートの大きさ
         */
        private final float sheetScale;

        /**
         * 1フレームごとのページ拡大率
         */
        private final float animSheetScale;

        /**
         * 1フレームごとに減らす残り時間
         */
        private final float heightDuration;

        private float currentSheetScale;
        private float currentX;
        private float currentY;

        /**
         * 残り時間
         */
        private float restTime;

        /**
         * キャンセルフラグ
         */
        private boolean cancelled;

        SmoothAnimation(PageLayout2 page, float offsetX,
                        float offsetY, float sheetScale, boolean fast) {

            this.page = page;

            // The local startX and startY shadow the fields but read the same paddings.
            float sheetScaleBefore = page.getScale();
            float startX = page.getStartPadding();
            float startY = page.getEndPadding();
            float minWidthBefore = page.getMinWidth();
            float minHeightBefore = page.getMinHeight();
            float width = view.getWidth();
            float height = view.getHeight();
            float viewCenterX = width / 2.0F;
            float viewCenterY = height / 2.0F;

            // アニメーション中の補完に使う開始位置
            this.startX = page.getStartPadding();
            this.startY = page.getEndPadding();

            page.setBaseScale(sheetScale);

            // 拡大率の変化に合わせて、offsetX,offsetYを基準にした終了位置を算出する
            float ratio = sheetScale / sheetScaleBefore;
            float x = startX - offsetX;
            // ページビューの中心を基準にしてズーム率を掛けるので、スタート位置を正しく算出
            float ratioX = (x * ratio) + viewCenterX;
            float ratioY = ((startY - offsetY) * ratio) + viewCenterY;
            this.endX = page.clampStart(ratioX);
            this.endY = page.clampRight(ratioY);
            // 拡大率変更時のスクロール移動量を配分する比率

            float deltaX = startX - endX;
            // This simplifies to new min width minus old min width. scrollRateX = deltaX/totalX,
            // so per-frame shifts of (oldWidth - newWidth) * rate add up to endX - startX. For
            // example, width 800 to 1600 with endX -400 gives a rate of 0.5.
            float totalX = ((width - minWidthBefore) - startX) - ((width -
                    page.getMinWidth()) - endX) + deltaX;
            float deltaY = startY - endY;
            float totalY = ((height - minHeightBefore) - startY) - ((height -
                    page.getMinHeight()) - endY) + deltaY;
            // A zero size change would divide by zero, so the rate falls back to 1.
            scrollRateX = (totalX == 0.0F) ? 1.0F : deltaX / totalX;
            scrollRateY = (totalY == 0.0F) ? 1.0F : deltaY / totalY;

            // The flag passed to layoutLines is true only when zooming in.
            page.layoutLines(sheetScaleBefore < sheetScale);
            page.setBaseScale(sheetScaleBefore);

            this.sheetScale = sheetScale;
            // The scale moves in ten equal steps: restTime 300 over 30 per frame gives ten frames.
            // The fast setting uses 300, which ends after one frame.
            animSheetScale = ((sheetScale - sheetScaleBefore) / 10.0F);
            heightDuration = fast ? 300.0F : 30.0F;

            currentX = startX;
            currentY = startY;
            currentSheetScale = sheetScaleBefore;
            restTime = 300.0F;
            cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        /**
         * アニメーション中の場合、<code>true</code>を返します
         *
         * @return 成否
         */
        @Override
        public boolean isRunning() {
            return restTime > 0.0F;
        }

        @Override
        public void run() {
            // Aborts without reporting scroll end if the pager was replaced or is no longer
            // settled.
            if (page != view.getPager()) {
                animation = null;
                return;
            }
            if (!page.isSettled()) {
                animation = null;
                return;
            }

            if (!cancelled) {
                restTime -= heightDuration;
                currentSheetScale += animSheetScale;

                // 残り時間がなくなったら最終的な拡大率にして終了する
                if (restTime <= 0.0F) {
                    // Snaps to the exact target so accumulated float steps cannot miss it, and
                    // cancel() marks this frame as the last.
                    currentSheetScale = sheetScale;
                    cancel();
                }

                synchronized (PageLayout2.lock) {
                    // When the scale changes, position follows the change in page size. Otherwise
                    // it moves linearly by (end - start) / (300 / heightDuration) per frame, a
                    // tenth at 30.
                    if (animSheetScale != 0.0F) {
                        float oldWidth = page.getMinWidth();
                        float oldHeight = page.getMinHeight();

                        page.setBaseScale(currentSheetScale);

                        float newWidth = page.getMinWidth();
                        float newHeight = page.getMinHeight();
                        // 画像の拡大率が変わるときは、画像拡大にともなうスクロール移動距離を、位置補完する
                        currentX += ((oldWidth - newWidth) * scrollRateX);
                        currentY += ((oldHeight - newHeight) * scrollRateY);
                    } else {
                        // 補完する
                        currentX += ((endX - startX) / (300.0F / heightDuration));
                        currentY += ((endY - startY) / (300.0F / heightDuration));
                    }

                    // The last frame sets the exact end position instead of an interpolated one.
                    if (restTime <= 0.0F) {
                        // 終了では位置補完せず、設定
                        currentX = endX;
                        currentY = endY;
                    }

                    page.scrollTo(currentX, currentY, false);
                    page.arrangeParts();
                }
                view.refresh();
                view.getOnDrawingAreaChangedNotifier().notifyListChanged();

                // Later frames are reposted to the view's animation timing; the final frame
                // reports scroll end and frees the field.
                if (!cancelled) {
                    view.postInvalidate();
                    view.postOnAnimation(this);
                } else {
                    view.getPageManipulationCompleteNotifier().onScrollEnd();
                    animation = null;
                }
            } else {
                animation = null;
            }
        }
    }
}
