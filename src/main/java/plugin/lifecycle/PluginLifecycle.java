/*
 * Lifecycle callbacks forwarded from a host: attaching to a lifecycle, destruction, activity and
 * permission results, state save and restore, detach and reattach, and new intents. Both result
 * callbacks return a boolean to the caller.
 */
package plugin.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.g_2;

import io.flutter.embedding.android.b_2;

public interface PluginLifecycle {
    public void attachToLifecycle(b_2 host, g_2 lifecycle);

    public void onDestroy();

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public void saveState(Bundle stateBundle);

    public void restoreState(Bundle bundle);

    public void onDetach();

    public void onReattach();

    public void onNewIntent(Intent intent);
}
