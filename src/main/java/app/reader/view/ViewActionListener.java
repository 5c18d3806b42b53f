/*
 * Listener for a dismissal and for an action on a view, given with an OverlayCallback.
 */
package app.reader.view;

import android.view.View;

import java.util.EventListener;

public interface ViewActionListener extends EventListener {

    void onDismiss();

    void onItemAction(View view, OverlayCallback callback);
}
