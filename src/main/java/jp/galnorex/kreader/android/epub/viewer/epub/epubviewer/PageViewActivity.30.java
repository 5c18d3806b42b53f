package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.bookshelf.ui.BookInfoSource;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.H_2;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    public interface LoadState {
    }

    private String bookId;
    private View headerView;
    private EpubViewerHeaderMenu headerMenu;
    private EpubViewerMenu menu;
    private View contentView2;
    private LinearLayout toolbarLayout;
    private View bottomBar2;
    BookPageView pageView;
    BookInfoSource book;
    int displayMode;
    private PropertyChangeListener propertyListener = null;
    SelectionView selectionView = null;

    boolean isReady = false;
    private int pageIndex = 0;
    private boolean isLoading = false;

    /**
     * Runs adjustLayout on every global layout pass of the observed tree.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustLayout();
        }
    };

    private enum SearchState {
        INIT, SELECT_RANGE, SEARCH_MODE, BOOK_RESULT, INTERUPPTING
    }

    private String bookId3;

    private Map highlightMap;

    public interface ActionCallbacks {
        void onStart();

        void onStop();

        void onReset();
    }

    /**
     * Holds one static listener at a time. Setting one replaces the previous, null clears it, and
     * a dispatch with none set does nothing.
     */
    static public abstract class CallbackHolder {
        private static Callback listener;

        public static void dispatchFirst() {
            if (listener == null) {
                return;
            }
            listener.onFirst();
        }

        public static void dispatchSecond() {
            if (listener == null) {
                return;
            }
            listener.onSecond();
        }

        public static void setCallback(Callback callback) {
            listener = callback;
        }

        public interface Callback {
            void onFirst();
            void onSecond();
        }
    }

    /**
     * Same single static listener rule as CallbackHolder.
     */
    static public abstract class ReloadNotifier {
        private static ReloadListener listener;

        public static void dispatch() {
            if (listener == null) {
                return;
            }
            listener.onDispatch();
        }

        public static void setListener(ReloadListener callback) {
            listener = callback;
        }

        public interface ReloadListener {
            void onDispatch();
        }
    }

    /**
     * Same single static listener rule; args are passed on as given.
     */
    static public abstract class ArgsCallbackHolder {
        private static ArgsCallback listener;

        public static void dispatch(String[] args) {
            if (listener == null) {
                return;
            }
            listener.onDispatch(args);
        }

        public static void setListener(ArgsCallback callback) {
            listener = callback;
        }

        public interface ArgsCallback {
            void onDispatch(String[] args);
        }
    }

    /**
     * The activity is kept in a static field, not in the arguments, so newInstance must run before
     * onCreateDialog, and each call replaces it for every instance.
     */
    public static class ExitConfirmDialog extends androidx.fragment.app.DialogFragment {

        static PageViewActivity activity;

        public static ExitConfirmDialog newInstance(PageViewActivity a) {
            ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog();
            activity = a;
            return exitConfirmDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2131820813));
            builder.setMessage(2131756193);
            builder.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    activity.finish();
                }
            });

            // Back and outside touches do not close the dialog; the only button finishes the
            // activity.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    public class SelectionView extends View {
        class CursorPosition {
            public int offsetX;
            public int offsetY;
        }

        private final Set searchOptions = EnumSet.noneOf(BookPageView.E_2.class);
        private final HandleLayout container = new HandleLayout(PageViewActivity.this);
        private final DragHandleLayout dialogLayout = new DragHandleLayout(PageViewActivity.this);
        private final CursorPosition dragOffset = new CursorPosition();
        private final CursorPosition endPoint = new CursorPosition();
        SearchState state = SearchState.INIT;
        private PopupWindow popupWindow;
        private Paint cursorPaint;

        private TextView bottomButton = null;
        private final float handleSize;
        private final float halfHandleSize;

        public SelectionView(Context context) {
            super(context);
            popupWindow = new PopupWindow(container);
            cursorPaint = getCursorPaintState();
            container.addView(dialogLayout);
            // Handle size is 40dp in pixels. Example: density 2.0 gives 80px and a quarter of it,
            // 20px.
            handleSize = 40 * getResources().getDisplayMetrics().density;
            halfHandleSize = handleSize / 4;
        }

        /**
         * The hit area is widened by the smaller margin left and right and by the full handle size
         * above and below. Comparisons are strict, so a point exactly on the widened edge misses.
         */
        public boolean hitTest(PointF pointF, RectF rectF) {
            return pointF.x > (rectF.left - halfHandleSize)
                    && pointF.x < (rectF.right + halfHandleSize)
                    && pointF.y > (rectF.top - handleSize)
                    && pointF.y < (rectF.bottom + handleSize);
        }

        /**
         * Nothing happens unless the scale is exactly 1.0, F0 is false and the book is not a text
         * book.
         */
        public void requestSearchAction(float x, float y) {
            float scale = pageView.getScale();
            if (scale != 1.0F) {
                return;
            }

            final boolean isBusy = pageView.F0();
            if (isBusy) {
                return;
            }

            boolean isTxt = book.isTxt();
            if (isTxt) {
                return;
            }

            switch (state) {

                case INIT:
                    KReaderLog.debug("reqSearchAction INIT");
                    pageView.q0();
                    showSearchInput((int) x, (int) y, null);
                    break;
                // Both branches show the input; t1 runs at the touch point first only when G0 is
                // false.
                case SELECT_RANGE: {
                    KReaderLog.debug("reqSearchAction SELECT_RANGE");
                    boolean isPrepared = pageView.G0();
                    if (isPrepared) {
                        showSearchInput((int) x, (int) y, null);
                    } else {
                        pageView.t1(x, y);
                        showSearchInput((int) x, (int) y, null);
                    }
                    break;
                }
                case BOOK_RESULT: {
                    KReaderLog.debug("reqSearchAction BOOK_RESULT");
                    boolean isPrepared = pageView.G0();
                    if (isPrepared) {
                        showSearchInput((int) x, (int) y, null);
                    } else {
                        pageView.t1(x, y);
                        showSearchInput((int) x, (int) y, null);
                    }
                    break;
                }

                // These states show nothing and only return the state to INIT.
                case INTERUPPTING:
                case SEARCH_MODE:
                default:
                    state = SearchState.INIT;
                    break;
            }
        }

        /**
         * With no popup showing, this goes through the same guards as a tap at (0,0).
         */
        public void dismiss() {
            if (!popupWindow.isShowing()) {
                requestSearchAction(0, 0);
            } else {
                popupWindow.dismiss();
                showSearchInput(0, 0, null);
            }
        }

        public void showText(String word) {
            showSearchInput(0, 0, word);
        }

        /**
         * Only computes the popup position into endPoint; showPopup displays it later.
         */
        public void showHandleAt(float x, float y) {
            if (dialogLayout.getVisibility() == VISIBLE) {
                requestSearchAction(x, y);
                return;
            }

            float scale = pageView.getScale();
            if (scale != 1.0F) {
                return;
            }

            final boolean isBusy = pageView.F0();
            if (isBusy) {
                return;
            }

            boolean isTxt = book.isTxt();
            if (isTxt) {
                return;
            }

            pageView.q0();
            pageView.t1(x, y);

            float scalor = getResources().getDisplayMetrics().density;
            float halfPageWidth = pageView.getWidth() / 2;
            float X;
            // Place the popup on the side of the touch point that has more room
            if (x < halfPageWidth) {
                // Example: font size 16 and density 2 give sqrt(16)*2 = 8px. The right side shifts
                // left by 204dp plus that, 416px in all.
                X = (float) (x + Math.sqrt(getViewerSettings().getFontSize()) * scalor);
            } else {
                X = (float) (x - (204.0F * scalor + Math.sqrt(getViewerSettings().getFontSize()) * scalor));
            }
            float lineHeight = scalor * 40.0F;
            // Raises the popup by 2*lineHeight*sqrt(fontSize)/10. Example: density 2 and font size
            // 16 give 2*80*4/10 = 64px.
            float Y = (float) (y - 2.0F * lineHeight * Math.sqrt(getViewerSettings().getFontSize()) / 10.0);

            // If that goes above the screen, adding 3/10 gives 96px back, so the popup ends 32px
            // below the touch point.
            if (Y < 0) {
                Y = (float) (Y + lineHeight * 3.0F * Math.sqrt(getViewerSettings().getFontSize()) / 10.0);
            }

            // The offset is 0 unless adjustment is enabled in the viewer settings.
            boolean shouldAdjust = getViewerSettings().isAdjustEnabled();
            int offsetY = 0;
            if (shouldAdjust) {
                offsetY = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
            }
            Y += offsetY;

            endPoint.offsetX = (int) X;
            endPoint.offsetY = (int) Y;
        }

        /**
         * Uses endPoint from the last showHandleAt, or (0,0) if that never ran.
         */
        public void showPopup() {
            if (dialogLayout.getVisibility() == VISIBLE) {
                requestSearchAction(0, 0);
                return;
            }

            final boolean isShowing = popupWindow.isShowing();
            if (isShowing) {
                return;
            }

            // Input modes are set before showAtLocation so that they apply to this showing.
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.showAtLocation(getRootView(), Gravity.NO_GRAVITY, endPoint.offsetX, endPoint.offsetY);
        }

        public void drawSelection(Canvas canvas, H_2 pageFrame) {
            Path cursorPath = buildCursorPath(pageFrame, false);
            canvas.drawPath(cursorPath, cursorPaint);
        }

        abstract class ActionButton extends TextView {
            public ActionButton(Context context, String label) {
                super(context);
                setTextColor(getResources().getColor(2131099687));
                setBackgroundResource(2131231174);
                setTextSize(16.0F);
                setGravity(Gravity.CENTER);
                setText(label);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the action runs.
                        hideKeyboard(view);
                        onTap();
                    }
                });
                setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Long clicks are consumed, so they trigger nothing further.
                        return true;
                    }
                });
            }

            abstract void onTap();
        }

        private class HandleLayout extends LinearLayout {
            public HandleLayout(Context context) {
                super(context);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // After the normal layout, the dialog is moved back to the last dragged position.
                dialogLayout.layout(selectionView.dragOffset.offsetX, selectionView.dragOffset.offsetY,
                        selectionView.dragOffset.offsetX + dialogLayout.getWidth(),
                        selectionView.dragOffset.offsetY + dialogLayout.getHeight());
            }
        }

        private class DragHandleLayout extends LinearLayout {
            int downX, downY;

            public DragHandleLayout(Context context) {
                super(context);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        int moveX = (int) event.getX();
                        int moveY = (int) event.getY();
                        // getX() is relative to this layout, which is moved on every step, so the
                        // finger stays near its down point inside it and the difference is the
                        // step since the last move. Example: offset 100, down at 30, move reports
                        // 45, new left 115.
                        int leftPos = moveX + selectionView.dragOffset.offsetX - downX;
                        int topPos = moveY + selectionView.dragOffset.offsetY - downY;
                        int rightPos = leftPos + dialogLayout.getWidth();
                        int pageWidth = pageView.getWidth();
                        // The right edge is clamped first and the left edge last, so a dialog
                        // wider than the page is pinned to 0.
                        if (rightPos > pageWidth) {
                            leftPos = pageView.getWidth() - dialogLayout.getWidth();
                        }
                        if (leftPos <= 0) {
                            leftPos = 0;
                        }
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();

                        int dialogHeight = dialogLayout.getHeight();

                        int bottomPos = topPos + dialogHeight;
                        // Vertical bounds are the page view shifted down by its top margin. The
                        // top clamp runs last, so the margin wins when the dialog is taller than
                        // the page.
                        int pageBottom = pageView.getHeight() + lp.topMargin;
                        if (bottomPos > pageBottom) {
                            topPos = pageView.getHeight() - dialogLayout.getHeight() + lp.topMargin;
                        }
                        if (topPos <= lp.topMargin) {
                            topPos = lp.topMargin;
                        }

                        // While the move-page buttons are shown, these bounds replace the ones
                        // above: the dialog must stay below the header and above the buttons.
                        int visible = menu.getMovePageButtons().getVisibility();
                        if (visible == VISIBLE) {
                            int displayValue = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
                            Display display = getWindowManager().getDefaultDisplay();
                            Point p1 = new Point(0, 0);
                            Point p2 = new Point(0, 0);
                            display.getRealSize(p1); //全スクリーンサイズ
                            display.getSize(p2); // コンテンツ表示サイズ
                            // Example: real height 2400 and content height 2280 give 120; with
                            // 150px buttons the dialog bottom may not pass 2130.
                            int razor = p1.y - p2.y; // 可視カット領域

                            bottomPos = topPos + dialogLayout.getHeight();
                            int menu2Height = menu.getMovePageButtons().getHeight();
                            pageBottom = p1.y - menu2Height - razor;//ページメニュー上端
                            if (bottomPos > pageBottom) {
                                topPos = p1.y - dialogLayout.getHeight() - menu2Height - razor;
                            }
                            int headerBottom = headerMenu.getHeight() + displayValue; //ヘッダーメニュー下端
                            if (topPos < headerBottom) {
                                topPos = headerMenu.getHeight() + displayValue; //ヘッダーメニュー下端
                            }
                        }

                        // The offset is stored as well as applied, because HandleLayout.onLayout
                        // puts the dialog back at dragOffset on every layout pass; without it a
                        // relayout would move the dialog back.
                        dialogLayout.layout(leftPos, topPos, leftPos + dialogLayout.getWidth(), topPos + dialogLayout.getHeight());
                        selectionView.dragOffset.offsetX = leftPos;
                        selectionView.dragOffset.offsetY = topPos;

                        break;
                    }
                }
                // The drag never consumes the event, so child views still receive the same
                // touches.
                return super.dispatchTouchEvent(event);
            }
        }

        private class PreImeEditText extends EditText {

            public PreImeEditText(Context context) {
                super(context);
            }

            @Override
            public boolean onKeyPreIme(int i, KeyEvent keyEvent) {
                return super.onKeyPreIme(i, keyEvent);
            }
        }
    }
}
