/*
 * Shows a full-screen, non-cancelable dialog of page images in a ViewFlipper, paged by horizontal
 * swipes. onCreateDialog picks the image array from the type of the hosting activity and sets the
 * matching tutorial preference. It builds one scaled page view per image and registers this
 * fragment as each page's touch listener. onTouch turns each down/up pair into next, previous or
 * close, and closing goes through notifyDismissed, which fires the registered callback before
 * dismissing. A static flag, shared by all instances, is true between onStart and onStop.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PreviousFlipperActivity;

public class PagePreviewDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnTouchListener {
    /**
     * Static, so one value serves every instance; onStart sets it true and onStop sets it false.
     */
    private static boolean started;
    private ViewFlipper flipper;
    private Animation nextInAnim;
    private Animation nextOutAnim;
    /**
     * Set in onCreateDialog only when the host activity matches a known type; while null, no pages
     * are added and onTouch ignores ACTION_UP.
     */
    private TypedArray pageDrawables;
    private Animation previousInAnim;
    private Animation previousOutAnim;
    private DismissCallback dismissListener;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to tell swipes from taps.
     */
    private float touchStartX;

    public interface DismissCallback {
        void onDismissed();
    }

    /**
     * Inflates one page, sets its image scaled to the display, and gives the image's parent
     * FrameLayout the page index as its id and this fragment as its touch listener, so touches on
     * any page reach onTouch. Each array entry must be a BitmapDrawable because of the cast.
     */
    private void addPageView(Drawable originalImage, int i, LayoutInflater inflater, Display display) {
        View page = inflater.inflate(2131493176, null);
        ImageView image = (ImageView) page.findViewById(2131297356);
        image.setImageBitmap(scaleToDisplay(((BitmapDrawable) originalImage).getBitmap(), display));
        FrameLayout pageViewParent = (FrameLayout) image.getParent();
        pageViewParent.setId(i);
        pageViewParent.setOnTouchListener(this);
        this.flipper.addView(page);
    }

    private void notifyDismissed() {
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed();
            // Cleared after the call so a later dismissal cannot fire the same callback again.
            this.dismissListener = null;
        } else {
            this.dismissListener = null;
        }
        dismiss();
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Uses one uniform factor, the smaller of the width and height ratios, so the whole bitmap
     * fits the portrait screen with its aspect kept. Example: a 1000x2000 bitmap on a 1080x1920
     * screen gives ratios 1.08 and 0.96, so 0.96 is used and the result is 960x1920.
     */
    private Bitmap scaleToDisplay(Bitmap bitmap, Display display) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float screenWidth = display.getWidth();
        float screenHeight = display.getHeight();
        // Scale against portrait dimensions even when the display is in landscape
        if (display.getWidth() > display.getHeight()) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
        }
        float widthScaleFactor = screenWidth / bitmapWidth;
        float heightScaleFactor = screenHeight / bitmapHeight;
        Matrix matrix = new Matrix();
        if (widthScaleFactor > heightScaleFactor) {
            matrix.postScale(heightScaleFactor, heightScaleFactor);
        } else {
            matrix.postScale(widthScaleFactor, widthScaleFactor);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    public boolean isDialogShowing() {
        // Returns false both when getDialog() returns null and when its dialog is not showing.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return false;
        } else if (getDialog().isShowing()) {
            return true;
        } else return false;
    }

    public void setDismissListener(DismissCallback dismissCallback) {
        this.dismissListener = dismissCallback;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN only records the start X. The swipe or tap is decided on ACTION_UP by
        // comparing X against it.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.touchStartX = event.getX();
            return true;
        }
        // Other actions, such as ACTION_MOVE, fall through to the final return.
        if (action == MotionEvent.ACTION_UP && this.pageDrawables != null) {
            float currentX = event.getX();
            float currentY = event.getY();
            // Horizontal travel of more than 20 counts as a swipe, and anything within 20 counts
            // as a tap. Example: down at 300 and up at 250 gives 300 > 270, a left swipe.
            if (this.touchStartX > currentX + 20.0f) {
                // Swipe to the left: next page unless already on the last one
                int currentFlipViewIndex = this.flipper.getDisplayedChild() + 1;
                int maxFlipViewIndex = this.flipper.getChildCount();
                // getDisplayedChild is zero-based, so adding one and comparing with the child
                // count detects the last page.
                if (currentFlipViewIndex != maxFlipViewIndex) {
                    this.flipper.setInAnimation(this.nextInAnim);
                    this.flipper.setOutAnimation(this.nextOutAnim);
                    this.flipper.showNext();
                }
            } else if (this.touchStartX < currentX - 20.0f) {
                // Swipe to the right: previous page unless already on the first one
                if (this.flipper.getDisplayedChild() != 0) {
                    this.flipper.setInAnimation(this.previousInAnim);
                    this.flipper.setOutAnimation(this.previousOutAnim);
                    this.flipper.showPrevious();
                }
            } else {
                // Tap near the bottom of the last page closes the preview
                int currentFlipViewIndex = this.flipper.getDisplayedChild() + 1;
                int maxFlipViewIndex = this.flipper.getChildCount();
                if (currentFlipViewIndex == maxFlipViewIndex) {
                    // Only the bottom tenth of the flipper counts: with a height of 1000,
                    // btnBottom is 900 and the tap must land below Y 900.
                    float btnBottom = (float) ((int) (this.flipper.getHeight() * 0.9d));
                    if (btnBottom < currentY) {
                        notifyDismissed();
                    }
                }
            }
        }
        // Always returns true, so the ACTION_UP event keeps reaching this listener after ACTION_DOWN.
        return true;
    }

    /**
     * Falls back to the superclass dialog when there is no context or no inflater, and then the
     * flipper and animations stay unset.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view;
        Context context = getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(2131493175, null);
                this.flipper = (ViewFlipper) view.findViewById(2131297271);
                Dialog dialog = new Dialog(context);
                // requestFeature has to come before content is added, which is why setContentView
                // runs last.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Together with setCancelable(false), neither outside taps nor the back key close
                // the preview; within this class, only the bottom tap on the last page does.
                dialog.setCanceledOnTouchOutside(false);
                setCancelable(false);
                this.previousInAnim = AnimationUtils.loadAnimation(context, 2130772000);
                this.nextInAnim = AnimationUtils.loadAnimation(context, 2130772002);
                this.nextOutAnim = AnimationUtils.loadAnimation(context, 2130772001);
                this.previousOutAnim = AnimationUtils.loadAnimation(context, 2130772003);

                androidx.fragment.app.FragmentActivity parent = getActivity();
                if (parent != null) {
                    // Each branch picks the page images and also sets its tutorial preference to
                    // true as soon as the dialog is built.
                    if (parent instanceof PageViewActivity || parent instanceof PreviousFlipperActivity) {
                        this.pageDrawables = context.getResources().obtainTypedArray(2130903045);
                        AppPreferences.setTutorialForViewVisible(context, true);
                    }
                    if (parent instanceof BookshelfListActivity) {
                        this.pageDrawables = context.getResources().obtainTypedArray(2130903044);
                        AppPreferences.setTutorialForBookshelfVisible(context, true);
                    }
                }
                if (this.pageDrawables != null) {
                    Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
                    for (int pageIndex = 0; pageIndex < this.pageDrawables.length(); pageIndex++) {
                        addPageView(this.pageDrawables.getDrawable(pageIndex), pageIndex, inflater, display);
                    }
                    // Recycled once every drawable has been read; the field keeps its reference,
                    // and onTouch uses it only as a non-null check.
                    this.pageDrawables.recycle();
                }
                dialog.setContentView(view);
                return dialog;
            }
            return super.onCreateDialog(savedInstanceState);
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
