/*
 * Header bar that switches between a rearrange button and a close button, and reports entering and
 * leaving rearrange mode through a RearrangeListener. swapButtonVisibility keeps the two buttons
 * in opposite visibility, and the close button's visibility is the state that records whether
 * rearrange mode is open. Button clicks and the programmatic openRearrange and closeRearrange all
 * swap the buttons first and then notify the listener, so a listener must be set before any of
 * them runs. The header also sets the shelf title and exposes a separate book-close button.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class HeaderView extends FrameLayout {

    public interface RearrangeListener {
        void onRearrangeRequested();
        void onRearrangeCancelled();
    }

    /**
     * Called after every swap, without a null check.
     */
    private RearrangeListener rearrangeListener;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        // Inflated without a parent and then added as a child of this FrameLayout.
        View view = View.inflate(getContext(), R.layout.header_view, null);
        addView(view);
        setUpClickListeners();
    }

    private void setUpClickListeners() {
        findViewById(R.id.rearrangeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The swap runs first, so the buttons already show the new mode when the listener
                // is called.
                swapButtonVisibility();
                rearrangeListener.onRearrangeRequested();
            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swapButtonVisibility();
                rearrangeListener.onRearrangeCancelled();
            }
        });
    }

    // 並べ替えボタンと閉じるボタンの表示を切り替える
    private void swapButtonVisibility() {

        final View rearrange = findViewById(R.id.rearrangeBtn);
        final View close = findViewById(R.id.closeBtn);

        // Only the close button decides: if it is GONE the header enters rearrange mode (close
        // shown, rearrange GONE); any other state, including INVISIBLE, returns to normal mode.
        if (close.getVisibility() == View.GONE) {
            rearrange.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        } else {
            rearrange.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        }
    }

    public void setRearrangeButtonEnabled(boolean enable) {
        // Disabling leaves visibility unchanged, so the mode state is not affected.
        findViewById(R.id.rearrangeBtn).setEnabled(enable);
    }

    public void showRearrangeButton() {
        findViewById(R.id.rearrangeBtn).setVisibility(View.VISIBLE);
    }

    /**
     * 当該メソッドでは INVISIBLE に設定します。
     */
    public void hideRearrangeButton() {
        // INVISIBLE keeps the button's space in the layout. isRearrangeButtonGone still returns
        // false; openRearrange and closeRearrange read the close button instead.
        findViewById(R.id.rearrangeBtn).setVisibility(View.INVISIBLE);
    }

    public void setTitle( int resId ) {
        TextView shelf_name_label = (TextView) findViewById(R.id.shelf_name_label);
        shelf_name_label.setText(resId);
    }

    public void setOnBookCloseButtonClickListener(View.OnClickListener listener) {
        findViewById(R.id.bookCloseBtn).setOnClickListener(listener);
    }

    public void showBookCloseButton() {
        findViewById(R.id.bookCloseBtn).setVisibility(View.VISIBLE);
    }

    public void setOnRearrangeButtonClickListener(RearrangeListener listener) {
        rearrangeListener = listener;
    }

    public boolean isRearrangeButtonGone() {
        // swapButtonVisibility sets GONE when rearrange mode opens, so this reads true while that
        // mode is open.
        return (View.GONE == findViewById(R.id.rearrangeBtn).getVisibility());
    }

    public void openRearrange() {
        // The guard makes the call a no-op when the mode is already open, so the listener is not
        // told twice.
        if (findViewById(R.id.closeBtn).getVisibility() == View.GONE) {
            swapButtonVisibility();
            rearrangeListener.onRearrangeRequested();
        }
    }

    public void closeRearrange() {
        // Mirror of openRearrange: acts only while the close button is not GONE.
        if (findViewById(R.id.closeBtn).getVisibility() != View.GONE) {
            swapButtonVisibility();
            rearrangeListener.onRearrangeCancelled();
        }
    }
}
