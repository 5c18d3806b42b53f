/*
 * Listener for changes to an enabled flag and a visibility flag.
 */
package app.reader.view;

import java.util.EventListener;

public interface StateListener extends EventListener {

    void onEnabledChanged(boolean enabled);

    void onVisibilityChanged(boolean visible);
}
