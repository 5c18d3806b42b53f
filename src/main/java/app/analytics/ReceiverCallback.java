/*
 * Contract matching a broadcast receiver's onReceive: it takes the Context and the Intent that was
 * delivered.
 */
package app.analytics;

import android.content.Context;
import android.content.Intent;

public interface ReceiverCallback {
    void onReceive(Context context, Intent intent);
}
