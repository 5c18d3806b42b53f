/*
 * Forwards each click to ApplicationPreferenceActivity.invokeSyncSwitchOff along with three
 * references fixed at construction: the activity, a DeviceTokenRegistrar and a Switch.
 */
package app.bookshelf.ui;

import android.view.View;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;

public final class ApplicationPrefSwitchClickListener implements View.OnClickListener {

    public final ApplicationPreferenceActivity activity;
    /**
     * All three fields are final, so one listener stays bound to one activity, registrar and
     * switch; handling a different switch needs a new listener.
     */
    public final DeviceTokenRegistrar registrar;
    public final Switch switchView;

    public ApplicationPrefSwitchClickListener(
        ApplicationPreferenceActivity activity,
        DeviceTokenRegistrar registrar,
        Switch switchRef
    ) {
        this.activity = activity;
        this.registrar = registrar;
        this.switchView = switchRef;
    }

    @Override
    public final void onClick(View v) {
        ApplicationPreferenceActivity.invokeSyncSwitchOff(activity, registrar, switchView, v);
    }
}
