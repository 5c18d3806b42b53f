/*
 * Assigns spread slots 0 to 2 to a left and a right compositor, according to a SpreadMode, the
 * reading direction and a reflowable-page policy. Each side is exposed as a PageContent that
 * reports the viewer's density, the shared scale and a live list of page rectangles. setMode,
 * setScale, setVisibility and refresh all rebuild those lists in place. setMode also detaches
 * every slot and hands the new mode's slots to the compositors. It also clears the rendering flag,
 * which either compositor's listener sets when it starts.
 */
package jp.welvimex.android.mars.core;

import app.util3.AppLogger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SpreadController {

    private final ViewerCore viewer;
    private final CompositorControl leftRenderer;
    private final CompositorControl rightRenderer;
    private final PageContent leftSide;
    private final PageContent rightSide;
    private final CompositorListener leftListener = new RenderingStateListener();
    private final CompositorListener rightListener = new RenderingStateListener();
    /**
     * Cleared and refilled in place on every rebuild, so PageContent callers keep the same list
     * object; copy-on-write lets a reader iterate a stable snapshot while it is refilled.
     */
    private final CopyOnWriteArrayList leftRects = new CopyOnWriteArrayList();
    private final CopyOnWriteArrayList rightRects = new CopyOnWriteArrayList();
    private SpreadMode mode;
    private float scale = 1.0f;
    /**
     * Set by either listener when rendering starts and cleared only by setMode; finishing does not
     * clear it.
     */
    private boolean rendering;
    /**
     * By default a visible page is shown only when the viewer reports that it is not in a spread.
     */
    private ReflowableShowPolicy visibility = ReflowableShowPolicy.SHOW_IF_BOTH_REFLOWABLE;

    SpreadController(ViewerCore vc) {
        viewer = vc;
        // true is passed when creating the left compositor and false for the right.
        leftRenderer = viewer.createCompositor(true);
        rightRenderer = viewer.createCompositor(false);

        leftRenderer.setListener(leftListener);
        rightRenderer.setListener(rightListener);

        leftSide = new PageContent() {
            @Override
            public float getDensity() {
                return viewer.getDensity();
            }

            @Override
            public void startRendering() {
                leftRenderer.start();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @Override
            public List getPageRects() {
                return leftRects;
            }

        };

        rightSide = new PageContent() {
            @Override
            public float getDensity() {
                return viewer.getDensity();
            }

            @Override
            public void startRendering() {
                rightRenderer.start();
            }

            @Override
            public float getScale() {
                return scale;
            }

            @Override
            public List getPageRects() {
                return rightRects;
            }

        };
    }

    /**
     * The viewer's rectangle for the slot is added only when isPageVisible allows it, so a list
     * can hold fewer rectangles than its mode assigns slots.
     */
    private void addPageIfVisible(List list, int index) {
        if (isPageVisible(index)) {
            list.add(viewer.getPageRect(index));
        }
    }

    /**
     * A page the viewer hides is never shown; otherwise the policy decides: SHOW always shows it,
     * NONE never does, and SHOW_IF_BOTH_REFLOWABLE shows it only when the page is not in a spread.
     */
    private boolean isPageVisible(int i) {
        if (viewer.isPageVisible(i)) {
            switch (visibility) {
                case SHOW:
                    return true;
                case SHOW_IF_BOTH_REFLOWABLE:
                    return !viewer.isPageInSpread(i);
                case NONE:
                    return false;
                default:
                    throw new IllegalStateException();
            }
        } else {
            return false;
        }
    }

    /**
     * With no mode set, both lists stay empty. Single modes put their slots on one side: the right
     * for left-to-right reading, the left for right-to-left. Dual modes split a pair across both
     * sides; for example, DUAL_RIGHT puts slot 1 on the left and slot 2 on the right.
     */
    private void rebuildPageLists() {
        leftRects.clear();
        rightRects.clear();
        SpreadMode spreadMode = mode;
        if (spreadMode != null) {
            switch (spreadMode) {
                case SINGLE_ALL:
                    boolean isRightToLeft1 = this.viewer.isRightToLeft();
                    if (!isRightToLeft1) {
                        addPageIfVisible(this.rightRects, 0);
                        CopyOnWriteArrayList list1 = this.rightRects;
                        addPageIfVisible(list1, 1);
                        CopyOnWriteArrayList list2 = this.rightRects;
                        addPageIfVisible(list2, 2);
                        return;
                    }
                    addPageIfVisible(leftRects, 0);
                    CopyOnWriteArrayList list1 = leftRects;
                    addPageIfVisible(list1, 1);
                    CopyOnWriteArrayList list2 = this.leftRects;
                    addPageIfVisible(list2, 2);
                    return;
                case SINGLE_CENTER_ONLY:
                    boolean isRightToLeft2 = this.viewer.isRightToLeft();
                    if (!isRightToLeft2) {
                        addPageIfVisible(this.rightRects, 1);
                        return;
                    }
                    addPageIfVisible(leftRects, 1);
                    return;
                case DUAL_LEFT:
                    addPageIfVisible(leftRects, 0);
                    addPageIfVisible(this.rightRects, 1);
                    return;
                case DUAL_RIGHT:
                    addPageIfVisible(leftRects, 1);
                    addPageIfVisible(this.rightRects, 2);
                    return;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Releases both compositors; the rectangle lists are left as they are.
     */
    void destroy() {
        leftRenderer.destroy();
        rightRenderer.destroy();
    }

    SpreadMode getMode() {
        return mode;
    }

    PageContent getLeftSide() {
        return leftSide;
    }

    PageContent getRightSide() {
        return rightSide;
    }

    void setMode(SpreadMode spreadMode) {
        // Repeating the current mode does nothing: no log, no detach, no rebuild, and the
        // rendering flag keeps its value.
        if (spreadMode == mode) {
            return;
        }
        AppLogger.logInfo("mode=%s", spreadMode);
        mode = spreadMode;
        // Every slot from 0 to 2 is detached before the switch hands the new mode's slots to the
        // compositors.
        viewer.detachSpreadFromCompositor(0);
        viewer.detachSpreadFromCompositor(1);
        viewer.detachSpreadFromCompositor(2);
        // Slots go to the same side as in rebuildPageLists; for example, SINGLE_CENTER_ONLY in
        // right-to-left reading gives only slot 1, to the left compositor.
        switch (spreadMode) {
            case SINGLE_ALL:
                boolean isRightToLeft1 = this.viewer.isRightToLeft();
                if (!isRightToLeft1) {
                    rightRenderer.setAlpha(0);
                    rightRenderer.setAlpha(1);
                    rightRenderer.setAlpha(2);
                    break;
                } else {
                    leftRenderer.setAlpha(0);
                    leftRenderer.setAlpha(1);
                    leftRenderer.setAlpha(2);
                    break;
                }
            case SINGLE_CENTER_ONLY:
                boolean isRightToLeft2 = this.viewer.isRightToLeft();
                if (!isRightToLeft2) {
                    rightRenderer.setAlpha(1);
                    break;
                } else {
                    leftRenderer.setAlpha(1);
                    break;
                }
            case DUAL_LEFT:
                leftRenderer.setAlpha(0);
                rightRenderer.setAlpha(1);
                break;
            case DUAL_RIGHT:
                leftRenderer.setAlpha(1);
                rightRenderer.setAlpha(2);
                break;
            default:
                throw new IllegalArgumentException("mode=" + spreadMode);
        }
        // The lists are rebuilt for the new mode, and the flag is cleared so that isRendering
        // reports false until a compositor starts again.
        rebuildPageLists();
        rendering = false;
    }

    void setSingleSpread(boolean singleSpread) {
        // true selects SINGLE_ALL, with all three slots on one side, and false selects
        // SINGLE_CENTER_ONLY, with slot 1 only.
        this.setMode((singleSpread) ? SpreadMode.SINGLE_ALL : SpreadMode.SINGLE_CENTER_ONLY);
    }

    boolean isRendering() {
        return rendering;
    }

    /**
     * Both sides read this value through getScale, and the rebuild refreshes their rectangles
     * after it changes.
     */
    void setScale(float value) {
        this.scale = value;
        this.rebuildPageLists();
    }

    void refresh() {
        this.rebuildPageLists();
    }

    void setVisibility(ReflowableShowPolicy visibility) {
        this.visibility = visibility;
        this.rebuildPageLists();
    }

    enum SpreadMode {
        SINGLE_ALL,
        SINGLE_CENTER_ONLY,
        DUAL_LEFT,
        DUAL_RIGHT,
    }

    /**
     * There is one instance per compositor, but both write the shared flag, so isRendering is true
     * once either side has started.
     */
    private class RenderingStateListener implements CompositorListener {

        @Override
        public void onStartRendering() {
            rendering = true;
        }

        @Override
        public void onFinishRendering() {
        }

    }

}
