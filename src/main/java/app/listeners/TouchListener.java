/*
 * Touch listener whose result comes from BarHider.onTouchEvent; returning true tells Android the
 * touch was consumed.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return BarHider.onTouchEvent(view, event);
    }

}
