/*
 * Android Handler subclass that passes the given looper and optional callback straight to the base
 * class.
 */
package common.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {
    private final Looper mainLooper = Looper.getMainLooper();
    public MainHandler(Looper looper) {
        super(looper);
    }

    public MainHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
