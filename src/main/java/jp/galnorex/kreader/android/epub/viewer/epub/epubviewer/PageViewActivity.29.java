package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.reader.view.ResultConsumer;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.H_2;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
  private EpubViewerMenu menu;
  private EpubViewerHeaderMenu headerMenu;
  private LinearLayout toolbarLayout;
  private Map highlightMap;
  private View contentView2;
  private View contentView;
  BookPageView pageView;

  private LinearLayout footerView;

  private String baseUrl;

  private String bookName;

  private String bookId3;

  private boolean pendingReload;

  private PropertyChangeListener propertyChangeListener = null;
  boolean ready = false;
  private int count = 0;
  private boolean changed = false;
  private boolean enabled = true;

  private enum SearchState {
    INIT, SELECT_RANGE, SEARCH_MODE, BOOK_RESULT, INTERUPPTING
  }

  public class SelectionView extends View {

    private final Set searchOptions = EnumSet.noneOf(BookPageView.E_2.class);
    private final HandleContainer container = new HandleContainer(PageViewActivity.this);
    private final DragHandleLayout dialogLayout = new DragHandleLayout(PageViewActivity.this);
    private PopupWindow popupWindow;
    private LinearLayout menuLayout = new LinearLayout(PageViewActivity.this);
    private final CursorPosition dragOffset = new CursorPosition();
    SearchState state = SearchState.INIT;

    private EditText searchEditText = null;

    private TextView leftButton = null;
    private TextView bottomButton = null;

    private String lastSearchText = "";
    /**
     * 40 dp in pixels; at density 2.0 this is 80 px, halfHandleSize 20 px (a quarter) and
     * quarterHandleSize 10 px (an eighth).
     */
    private final float handleSize = 40.0f * getResources().getDisplayMetrics().density;
    private final float halfHandleSize = this.handleSize / 4.0f;
    private final float quarterHandleSize = this.handleSize / 8.0f;

    /**
     * Built during field initialization; getCursorPaintState reads no fields, so the order of
     * initializers does not matter here.
     */
    private Paint cursorPaint = getCursorPaintState();

    class CursorPosition {
      public int offsetX;
      public int offsetY;
    }

    private void restartSearch() {
      // An unfinished search is marked INTERUPPTING and stopped with p0 before a new one starts
      // from offset 0.
      if (!SearchState.BOOK_RESULT.equals(state)) {
        KReaderLog.warn("endSearch : " + state.name());
        state = SearchState.INTERUPPTING;
        pageView.p0();
      }

      KReaderLog.debug("startSearch getTextViewSearchWord : " + getTextViewSearchWord());
      KReaderLog.debug("startSearch mSetSearchOptions : " + searchOptions);

      pageView.s1(getTextViewSearchWord(), 0, searchOptions, createSearchCallback());
      // Recorded after s1 is called, so it holds the word of the search just started.
      lastSearchText = getTextViewSearchWord();
      showSearchPanel();
    }

    private void hideSearchPanel() {
      // Hides the panel only while isHandleTwoVisible returns true.
      if (isHandleTwoVisible()) {
        menuLayout.setVisibility(View.GONE);
      }
    }

    private void reset() {
      hideAllPopups();
      state = SearchState.INIT;
    }

    /**
     * searchEditText starts null and must be assigned before this is called.
     */
    final String getTextViewSearchWord() {
      return searchEditText.getText().toString();
    }

    /**
     * 60% for xlarge screens, 80% otherwise. Landscape scales heightPixels, so at 1080 px tall the
     * dialog is 864 px wide.
     */
    private int getDialogWidth() {
      int scrSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

      switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
          switch (scrSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
              return (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
            default:
              return (int) (getResources().getDisplayMetrics().heightPixels * 0.8);
          }
        default:
          switch (scrSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
              return (int) (getResources().getDisplayMetrics().widthPixels * 0.6);
            default:
              return (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
          }
      }
    }


    private Paint getCursorPaintState() {
      Paint cursorPaint = new Paint();
      // Blue at alpha 180 of 255, so the page stays visible under the cursor.
      cursorPaint.setARGB(180, 0, 0, 255);
      cursorPaint.setStrokeWidth(1.0f);
      cursorPaint.setAntiAlias(true);
      cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      return cursorPaint;
    }

    /**
     * In landscape the stored X and Y are passed swapped.
     */
    private void layoutForOrientation() {
      CursorPosition localCursorPosition;
      if (getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_LANDSCAPE) {
        localCursorPosition = SelectionView.this.dragOffset;
        layoutSelectionMenu(localCursorPosition.offsetY, localCursorPosition.offsetX);
        return;
      } else {
        localCursorPosition = SelectionView.this.dragOffset;
        layoutSelectionMenu(localCursorPosition.offsetX, localCursorPosition.offsetY);
      }
    }

    private void layoutAtDragOffset() {
      CursorPosition localCursorPosition = dragOffset;
      layoutSelectionMenu(localCursorPosition.offsetX, localCursorPosition.offsetY);
    }

    /**
     * Clamps in a fixed order: inside the page horizontally, inside the page vertically, above the
     * move-page buttons and navigation bar, then below the status area and header. Each later
     * clamp overrides the earlier ones, so the header limit wins when the dialog cannot fit.
     */
    private void layoutSelectionMenu(int targetX, int targetY) {
      int targetBottom;
      int i14 = dialogLayout.getWidth() + targetX;
      if (i14 > PageViewActivity.this.pageView.getWidth()) {
        targetX = PageViewActivity.this.pageView.getWidth() - dialogLayout.getWidth();
      }
      // Tested after the right-edge clamp, so a dialog wider than the page is pinned to x = 0.
      if (targetX <= 0)
        targetX = 0;
      ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
      if (targetY + dialogLayout.getHeight() > margins.topMargin + pageView.getHeight()) {
        targetBottom = margins.topMargin;
        targetY = targetBottom + pageView.getHeight() - dialogLayout.getHeight();
      }
      if (targetY <= margins.topMargin)
        targetY = margins.topMargin;
      int statuTop = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
      Display lDisplay = PageViewActivity.this.getWindowManager().getDefaultDisplay();
      Point lRealSize = new Point(0, 0);
      Point lSize = new Point(0, 0);
      lDisplay.getRealSize(lRealSize);
      lDisplay.getSize(lSize);
      // Real size minus usable size; e.g. 2400 - 2280 gives a 120 px navigation bar.
      int navigationBarHeight = lRealSize.y - lSize.y;
      int targetTop = targetY;
      targetBottom = targetTop + dialogLayout.getHeight();
      int menuHight = menu.getMovePageButtons().getHeight();
      if (targetBottom > lRealSize.y - menuHight - navigationBarHeight) {
        targetBottom = lRealSize.y - menuHight - navigationBarHeight;
        targetTop = targetBottom - dialogLayout.getHeight();
      }
      int menuBarHeight = headerMenu.getHeight();
      if (targetTop < statuTop + menuBarHeight) {
        targetTop = statuTop + menuBarHeight;
        targetBottom = dialogLayout.getHeight() + targetTop;
      }
      dialogLayout.layout(targetX, targetTop, dialogLayout.getWidth() + targetX, targetBottom);
      // Stored so later relayouts start from the clamped position rather than the requested one.
      dragOffset.offsetX = targetX;
      dragOffset.offsetY = targetTop;
    }

    private LinearLayout.LayoutParams createSimpleLayoutParams(int width, int height) {
      return createLayoutParams(width, height, 0.0F, 0, 0, 0, 0);
    }

    private LinearLayout.LayoutParams createWeightedLayoutParams(int width, int height, float weight) {
      return createLayoutParams(width, height, weight, 0, 0, 0, 0);
    }

    private void showSearchPanel() {
      menuLayout.setVisibility(VISIBLE);
    }

    private void showSearchInput(final int left, final int top, String text) {
      // Set before the text changes so the soft keyboard pans the window instead of resizing it.
      getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      text = removeReplacementChars(text);
      // Text priority: the given text, else the current selection read back through m1, else
      // empty. q0 is called only when G0 is true but there is no selection range.
      if (text != null) {
        searchEditText.setText(text);
      } else if (pageView.G0()) {
        Uri uri = pageView.getSelectionRange();
        KReaderLog.warn("getSelectionRange : " + uri);
        if (uri != null) {
          pageView.m1(uri, new ResultConsumer() {
            public void setSearchText(String s) {
              searchEditText.setText(removeReplacementChars(s));
            }

            @Override
            public void accept(Object result) {
              setSearchText((String) result);
            }
          });
        } else {
          searchEditText.setText(null);
          pageView.q0();
        }
      } else {
        searchEditText.setText(null);
      }

      // Button labels swap with the page direction; neither direction leaves them as they are.
      if (isRightToLeft()) {
        leftButton.setText(PageViewActivity.this.getString(2131756507));
        bottomButton.setText(PageViewActivity.this.getString(2131756511));
      } else if (isLeftToRight()) {
        leftButton.setText(PageViewActivity.this.getString(2131756511));
        bottomButton.setText(PageViewActivity.this.getString(2131756507));
      }
      // INVISIBLE, not GONE, keeps the dialog in layout so the posted runnable can read its real
      // width and height.
      if (dialogLayout.getVisibility() != VISIBLE) {
        dialogLayout.setVisibility(View.INVISIBLE);
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            dialogLayout.setVisibility(View.VISIBLE);
            int left_tmp = 0,
                    top_tmp = 0,
                    right,
                    bottom;
            // The dialog goes to the half opposite the touch. With a page 1000 wide, a dialog 400
            // wide and left = 200, it spans 600..1000; with left = 700 it spans 0..400.
            if (left < pageView.getWidth() / 2) {
              left_tmp = pageView.getWidth() - dialogLayout.getWidth();
            }
            if (top < pageView.getHeight() / 2) {
              top_tmp = pageView.getHeight() - dialogLayout.getHeight();
            }
            right = left < pageView.getWidth() / 2 ? pageView.getWidth() : dialogLayout.getWidth();
            bottom = top < pageView.getHeight() / 2 ? pageView.getHeight() : dialogLayout.getHeight();

            // Without a touch position the dialog is centered horizontally at the top.
            if (left == 0 && top == 0) {
              left_tmp = pageView.getWidth() / 2 - dialogLayout.getWidth() / 2;
              right = pageView.getWidth() / 2 + dialogLayout.getWidth() / 2;
              bottom = dialogLayout.getHeight();
              top_tmp = 0;
            }
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) pageView.getLayoutParams();
            // The values so far are relative to the page; adding topMargin puts them in the
            // parent's coordinates.
            top_tmp += margins.topMargin;
            bottom += margins.topMargin;
            if (bottom > pageView.getHeight() + margins.topMargin) {
              bottom = pageView.getHeight() + margins.topMargin;
              top_tmp = bottom - dialogLayout.getHeight();
            }
            if (top_tmp < margins.topMargin) {
              bottom = margins.topMargin + dialogLayout.getHeight();
              top_tmp = margins.topMargin;
            }
            // The screen-level clamps below apply only while the move-page buttons are visible;
            // otherwise the page bounds are final.
            if (menu.getMovePageButtons().getVisibility() != View.VISIBLE) {
              dialogLayout.layout(left_tmp, top_tmp, right, bottom);
              dragOffset.offsetX = left_tmp;
              dragOffset.offsetY = top_tmp;
              return;
            }
            int statusTop = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
            Display lDisplay = getWindowManager().getDefaultDisplay();
            Point lRealSize = new Point(0, 0);
            Point lSize = new Point(0, 0);
            lDisplay.getRealSize(lRealSize);
            lDisplay.getSize(lSize);
            int navigationBarHeight = lRealSize.y - lSize.y;
            if (bottom > lRealSize.y - menu.getMovePageButtons().getHeight() - navigationBarHeight) {
              bottom = lRealSize.y - menu.getMovePageButtons().getHeight() - navigationBarHeight;
              top_tmp = bottom - dialogLayout.getHeight();
            }
            if (top_tmp < headerMenu.getHeight() + statusTop) {
              top_tmp = headerMenu.getHeight() + statusTop;
              bottom = dialogLayout.getHeight() + top_tmp;
            }
            dialogLayout.layout(left_tmp, top_tmp, right, bottom);
            dragOffset.offsetX = left_tmp;
            dragOffset.offsetY = top_tmp;
          }
        });
        // State becomes SELECT_RANGE either way; an already visible dialog keeps its position.
        state = SearchState.SELECT_RANGE;
        return;
      } else {
        state = SearchState.SELECT_RANGE;
      }
    }

    public void drawCursor(Canvas paramCanvas, H_2 paramPageFrame) {
      paramCanvas.drawPath(buildCursorPath(paramPageFrame, true), this.cursorPaint);
    }

    public void dismissPopup() {
      // popupWindow must already be assigned; it is dismissed only while showing.
      if (this.popupWindow.isShowing())
        this.popupWindow.dismiss();
    }

    /**
     * The horizontal tolerance is halfHandleSize and the vertical one is the full handleSize. The
     * comparisons are strict, so a point exactly on the widened edge is not near.
     */
    public boolean isNearRect(PointF paramPointF, RectF paramRectF) {
      return (paramPointF.x > paramRectF.left - this.halfHandleSize) && (paramPointF.x < paramRectF.right + this.halfHandleSize) && (paramPointF.y > paramRectF.top - this.handleSize) && (paramPointF.y < paramRectF.bottom + this.handleSize);
    }
  }
}
