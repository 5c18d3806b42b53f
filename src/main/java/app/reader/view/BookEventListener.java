/*
 * Listener with callbacks for a start event, a text message and a finish event.
 */
package app.reader.view;

import java.util.EventListener;

public interface BookEventListener extends EventListener {
    void onStart();
    void onMessage(String message);
    void onFinish();
}
