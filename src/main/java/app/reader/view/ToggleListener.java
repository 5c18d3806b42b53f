/*
 * Listener for changes to a selected flag and an enabled flag.
 */
package app.reader.view;

import java.util.EventListener;

public interface ToggleListener extends EventListener {

    void onSelected(boolean selected);

    void onEnabled(boolean enabled);
}
