/*
 * Listener with one callback for showing and one for hiding.
 */
package app.reader.view;

import java.util.EventListener;

public interface VisibilityListener extends EventListener {

    void onShow();

    void onHide();
}
