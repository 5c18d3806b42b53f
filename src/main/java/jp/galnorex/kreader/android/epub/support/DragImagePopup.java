/*
 * Shows a floating overlay window that stands in for a view being dragged. The constructor calls
 * startDrag, which snapshots the view into a bitmap, stacks three ImageViews (top marker, tinted
 * snapshot, bottom marker), hides the original view and adds the stack to the WindowManager.
 * moveDrag then moves the overlay vertically from touch events, clamped to list bounds read from
 * the host. dismiss removes the overlay, shows the view again and clears the state. View work is
 * posted to the host's UI handler when isUiThreadAvailable returns false and is done directly
 * otherwise.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class DragImagePopup {
  private static final Bitmap.Config     bitmapConfig     = Bitmap.Config.ARGB_8888;
  
  private static final int overlayColor   = Color.argb(0x20, 0x00, 0x20, 0x80); // 薄めのブルー
  private static final int highlightColor = Color.argb(0x40, 0x80, 0xA0, 0xFF); // 薄いブルー
  
  private UiContextProvider host           = null;
  
  private UiHandlerHost     uiHost         = null;
  private ListViewHelper    listHost        = null;
  private LinearLayout      popupLayout     = null;
  private Bitmap            dragBitmap      = null;
  private View              dragView        = null;
  
  private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
  private final ArrayList<ImageView>       imageViews   = new ArrayList<ImageView>();
  
  /**
   * Subtracted from the event's Y in moveDrag before any boundary checks.
   */
  int touchOffset = 0;
  
  public DragImagePopup (View initialDragView, UiContextProvider host, int touchOffset) {
    super();
    this.host = host;
    // The host must also implement UiHandlerHost and ListViewHelper, or these casts throw
    // ClassCastException.
    this.uiHost = (UiHandlerHost) host;
    listHost = (ListViewHelper) host;
    this.touchOffset = touchOffset;
    startDrag(initialDragView);
  }
  
  /**
   * Adds the status bar and header tab heights, e.g. viewY 100 with a bar of 24 and tabs of 48
   * gives 172.
   */
  private int toWindowY(final float viewY) {
    return (int) viewY + host.getStatusBarHeightUi() + host.getHeaderTabsHeightUi();
  }
  
  private void initLayoutParams(WindowManager.LayoutParams lp, View view) {
    if(KReaderLog.enabled) KReaderLog.debug("initLayoutParams");
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // Because the window is not touchable, touches reach the views underneath, so the list keeps
    // receiving the move events that drive moveDrag.
    lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE // タッチイベントを伝播する
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS // 画面領域外まで配置できる様にする
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    ;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.windowAnimations = 0;
    lp.x = 0;
    // The starting Y is the dragged view's top, converted to window coordinates and raised by the
    // boundary margin.
    setLayoutY(toWindowY(view.getTop()) - getBoundaryMargin());
  }
  
  private void hideDragView() {
    if (!uiHost.isUiThreadAvailable()) {
      uiHost.getUiHandleUi().post(new Runnable() {
        @Override
        public void run() {
          // Checked inside the runnable because dismiss may null dragView before the posted task
          // runs.
          if (dragView == null) return;
          dragView.setVisibility(View.INVISIBLE);
        }
      });
    } else {
      if (dragView == null) return;
      dragView.setVisibility(View.INVISIBLE);
    }
  }
  
  private void showDragView() {
    if (!uiHost.isUiThreadAvailable()) {
      uiHost.getUiHandleUi().post(new Runnable() {
        @Override
        public void run() {
          if (dragView == null) return;
          dragView.setVisibility(View.VISIBLE);
        }
      });
    } else {
      if (dragView == null) return;
      dragView.setVisibility(View.VISIBLE);
    }
  }
  
  private void showPopup() {
    if(KReaderLog.enabled) KReaderLog.debug("showMovingPopup");
    // The overlay is built and added only once; later calls do nothing while popupLayout exists.
    if (popupLayout == null) {
      
      // popupレイアウト生成
      popupLayout = new LinearLayout(host.getContextUi());
      popupLayout.setOrientation(LinearLayout.VERTICAL);
      popupLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      if (imageViews != null) {
        for (ImageView iv : imageViews) {
          if (iv == null) continue;
          popupLayout.addView(iv);
        }
      }
      
      if (!uiHost.isUiThreadAvailable()) {
        uiHost.getUiHandleUi().post(new Runnable() {
          @Override
          public void run() {
            if (popupLayout == null) return;
            // If the layout is already attached, it is removed and added again so the window takes
            // the current layoutParams.
            if (popupLayout.isShown() == false) {
              host.getWindowManagerUi().addView(popupLayout, layoutParams);
            } else {
              host.getWindowManagerUi().removeView( popupLayout );
              host.getWindowManagerUi().addView( popupLayout, layoutParams );
            }
          }
          
        });
      } else {
        if (popupLayout.isShown() == false) {
          host.getWindowManagerUi().addView(popupLayout, layoutParams);
        } else {
          host.getWindowManagerUi().removeView( popupLayout );
          host.getWindowManagerUi().addView( popupLayout, layoutParams );
        }
      }
    }
  }
  
  /** ドラッグポップアップ破棄 (= Pop dismissDragImageView)
   */
  public void dismiss() {
    if(KReaderLog.enabled) KReaderLog.debug("Pop dismissDragImageView");
    if(popupLayout != null) {
      
      // Restores the original view that startDrag hid.
      showDragView();
      
      // popupで表示していたlayoutを破棄する
      if (popupLayout.isShown() == true) {
        host.getWindowManagerUi().removeView(popupLayout);
      }
      
      // Each image view is detached so it no longer belongs to the discarded layout before the
      // list is cleared.
      for (ImageView iv : imageViews) {
        ViewParent parent = iv.getParent();
        if (parent == null) continue;
        popupLayout.removeView(iv);
      }
      imageViews.clear();
      popupLayout = null;
      dragView = null;
      dragBitmap = null;
    }
  }
  
  /**
   * @return ドラッグ要素の移動可能範囲からの余白(画面位置→Y座標補正用)
   */
  public int getBoundaryMargin() {
    // A fixed 20 px margin, used for both the starting position and the clamping in moveDrag.
    return 20;
  }
  
  /** ドラッグポップアップが表示済みか
   */
  public boolean isPopupShowing() {
    return popupLayout != null ? popupLayout.isShown() : false;
  }
  
  /** ドラッグを開始する
   * @param mView ドラッグ対象のView
   */
  public void startDrag(final View mView) {
    // dragView is assigned before the guards below, so an early return still leaves it replaced.
    dragView = mView;
    if( dragView == null ) return;
    // Only one overlay exists at a time; dismiss must run before a new drag can build one.
    if (popupLayout != null) return;
    final Canvas canvas = new Canvas();
    try {
      // A view with zero width or height makes createBitmap throw; no overlay is created then and
      // the view stays visible.
      dragBitmap = Bitmap.createBitmap( dragView.getWidth(), dragView.getHeight(), bitmapConfig );
    } catch(IllegalArgumentException e) {
      // dragView のサイズが0で例外発生すると、落ちるため対応
      return;
    }
    canvas.setBitmap(dragBitmap);
    // Drawing into the canvas fills dragBitmap. Off the UI thread it is posted, so the snapshot
    // may be drawn after the ImageView gets the bitmap.
    if (!uiHost.isUiThreadAvailable()) {
      uiHost.getUiHandleUi().post(new Runnable() {
        @Override
        public void run() {
          if (dragView == null) return;
          dragView.draw(canvas);
        }
      });
    } else {
      dragView.draw(canvas);
    }
    initLayoutParams(layoutParams, dragView);
    
    // Index 0 is the top marker, 1 the snapshot and 2 the bottom marker. The vertical layout adds
    // them in list order, so the indices fix the stacking.
    imageViews.add(new ImageView(host.getContextUi()));
    imageViews.get(0).setColorFilter(highlightColor);
    imageViews.get(0).setImageDrawable(
        host.getResourcesUi().getDrawable(R.drawable.drag_marker_top)
    );
    imageViews.get(0).setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    );
    // FILL_PARENT width with FIT_XY stretches the marker drawable across the overlay's width.
    imageViews.get(0).setScaleType(ImageView.ScaleType.FIT_XY);
    
    imageViews.add(new ImageView(host.getContextUi()));
    imageViews.get(1).setColorFilter(overlayColor);
    // No layout params are set here, so the snapshot keeps the dragged view's pixel size, which
    // sets the overlay's width.
    imageViews.get(1).setImageBitmap(dragBitmap);
    imageViews.add(new ImageView(host.getContextUi()));
    imageViews.get(2).setColorFilter(highlightColor);
    imageViews.get(2).setImageDrawable(
        host.getResourcesUi().getDrawable(R.drawable.drag_marker_bottom)
    );
    imageViews.get(2).setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    );
    imageViews.get(2).setScaleType(ImageView.ScaleType.FIT_XY);
    
    // The original view is hidden while its snapshot is shown in its place.
    hideDragView();
    showPopup();
  }
  /** ポップアップウィンドウのY座標を設定(ウィンドウ座標系:上部に標題バー・タブがある場合の上辺の座標が起点)
   */
  public void setLayoutY(int y) {
    // Only stored; it takes effect on the next addView or updateViewLayout.
    layoutParams.y = y;
  }
  
  /** ドラッグポップアップの移動する(ポップアップ位置調整)
   * @return 移動を実行したか否か
   */
  public boolean moveDrag(MotionEvent event, int dragHeight_px) {
    
    if (event == null) return false;
    
    // Example with dragHeight 80, list height 1000 and margin 20: half is 40, and the limit below
    // is 1000+40+20-80 = 980.
    int dragHalf_px = dragHeight_px/2;
    int touch_px = (int) event.getY() - touchOffset;
    
    int listViewTop = listHost.getListViewTop();
    
    // A touch at or above the list top pins the overlay there: with top 0, the Y is
    // toWindowY(0-20-40) = toWindowY(-60).
    if (touch_px > listViewTop) {
      // コンテンツ領域内
      int touchLimit_px = (listHost.getListViewHeight() + dragHalf_px + getBoundaryMargin() - dragHeight_px);
      // Past the limit the overlay is clamped: touch 990 gives toWindowY(1000-40-20) =
      // toWindowY(940); touch 500 follows the finger as toWindowY(440).
      if(touch_px >= touchLimit_px) {
        if(KReaderLog.enabled) KReaderLog.debug("Boundary C");
        setLayoutY(toWindowY(listHost.getListViewHeight() - dragHalf_px - getBoundaryMargin() ));
      } else {
        if(KReaderLog.enabled) KReaderLog.debug("Boundary D");
        setLayoutY(toWindowY(touch_px - dragHalf_px - getBoundaryMargin() ));
      }
    } else {
      // Boundary A -- コンテンツ領域外
      if(KReaderLog.enabled) KReaderLog.debug("Boundary A VISIBLE_BOOK_FARST");
      setLayoutY(toWindowY(listHost.getListViewTop() - getBoundaryMargin() - dragHalf_px));
    }
    
    // The window is updated only while attached; otherwise the stored Y is used when the layout is
    // added.
    if (isPopupShowing()) {
      host.getWindowManagerUi().updateViewLayout(popupLayout, layoutParams);
    }
    // Returns true for any non-null event, whether or not the window was updated.
    return true;
  }
}
