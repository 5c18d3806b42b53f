/*
 * Exposes the bound Activity and registers listeners for activity results and permission-request
 * results.
 */
package plugin.lifecycle;

import android.app.Activity;

import io.flutter.plugin.common.k_2;

public interface ActivityBinding {
    public Activity getActivity();

    public void addActivityResultListener(k_2 listener);

    public void addRequestPermissionsResultListener(k_2 listener);
}
