/*
 * Provides a base for bottom-sheet dialog fragments. Each one builds its content view once in the
 * constructor, either by inflating a layout resource or by taking a view passed in, and gives it
 * to the subclass's onBindView before the fragment is ever shown. showSheet adds the fragment
 * through the stored FragmentManager, and onCreateView returns the prebuilt view. onStart finds
 * the sheet container, forces it expanded and attaches a drag and slide callback. Only onStart
 * fills the container and behavior fields, so hideSheet does nothing until the sheet has started.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import jp.galnorex.kreader.android.epub.support.KReaderLog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {
    protected FragmentManager fragmentManager;
    /**
     * Each constructor calls this, so it runs before a subclass's constructor body and field
     * setup; it must rely only on its arguments and this.
     */
    abstract void onBindView(Context context, View view);

    private BottomSheetBehavior behavior;
    protected View contentView;
    /**
     * When false, the sheet cannot be hidden by dragging, and any drag snaps it back to expanded.
     */
    private boolean hideable;
    protected int layoutResId;
    private FrameLayout sheetContainer;
    protected Context context;

    public BaseBottomSheetDialog(Context context, FragmentManager fragmentManager, int layoutResId, boolean hideOnDrag) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.fragmentManager = fragmentManager;
        this.hideable = hideOnDrag;
        if (this.contentView != null) {
            this.onBindView(this.context, this.contentView);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent view, so the view is created detached and is later handed back
        // from onCreateView.
        this.contentView = inflater.inflate(this.layoutResId, null);
        this.onBindView(this.context, this.contentView);
    }

    public BaseBottomSheetDialog(Context context, FragmentManager fragmentManager, View contentView, boolean hideOnDrag) {
        this.context = context;
        this.contentView = contentView;
        this.fragmentManager = fragmentManager;
        this.hideable = hideOnDrag;
        this.onBindView(context, contentView);
    }

    public void hideSheet() {
        // Dismisses only after onStart has found the container and its behavior; before that, or
        // if the lookup failed, the call is ignored.
        if (this.sheetContainer == null) {
            return;
        }

        if (this.behavior == null) {
            return;
        }

        this.dismiss();
    }

    public void showSheet() {
        // Uses a fixed tag, so every subclass instance is added under the same tag.
        this.show(this.fragmentManager, "BaseBottomSheetDialog");
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in the constructor instead of inflating here, so each view
        // creation reuses the same view object.
        return this.contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        BottomSheetDialog dialog = (BottomSheetDialog) this.requireDialog();
        BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View containerView, int state) {
                if (BaseBottomSheetDialog.this.hideable) {
                    return;
                }

                if (state != BottomSheetBehavior.STATE_DRAGGING) {
                    return;
                }

                // Resetting to expanded as soon as dragging starts keeps a non-hideable sheet from
                // being pulled down.
                BaseBottomSheetDialog.this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View containerView, float dragProgress) {
                KReaderLog.debug("slideOffset:" + dragProgress);
                // Negative offsets lie between collapsed (0) and hidden (-1); going past halfway
                // dismisses, e.g. -0.6 dismisses while -0.3 does not.
                if (dragProgress < 0.0F) {
                    if (dragProgress < -0.5) {
                        BaseBottomSheetDialog.this.dismiss();
                    }

                    return;
                }

                // Between collapsed and expanded, an offset below 0.5 also dismisses; 0.3
                // dismisses, while 0.7 or exactly 0 does not.
                if (dragProgress > 0.0F && dragProgress < 0.5) {
                    BaseBottomSheetDialog.this.dismiss();
                }
            }
        };
        // design_bottom_sheet is the Material library's id for the frame hosting the content; if
        // it is absent, no behavior is set up.
        this.sheetContainer = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (this.sheetContainer == null) {
            return;
        }

        this.behavior = BottomSheetBehavior.from(this.sheetContainer);
        this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        this.behavior.setHideable(this.hideable);
        this.behavior.addBottomSheetCallback(sheetCallback);
    }
}
