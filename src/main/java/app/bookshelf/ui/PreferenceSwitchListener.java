/*
 * Binds an activity, a DeviceTokenRegistrar and a Switch at construction. On each click it passes
 * all three, plus the clicked view, to ApplicationPreferenceActivity.invokeSyncSwitchOn.
 */
package app.bookshelf.ui;

import android.view.View;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;

public final class PreferenceSwitchListener implements View.OnClickListener {

	public final ApplicationPreferenceActivity activity;
	public final DeviceTokenRegistrar registrar;
	/**
	 * Kept apart from the clicked view, so the switch passed on need not be the view that got the
	 * click.
	 */
	public final Switch switchView;

	public PreferenceSwitchListener(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView) {
		this.activity = activity;
		this.registrar = registrar;
		this.switchView = switchView;
	}

	@Override
	public final void onClick(View buttonProxy) {
		ApplicationPreferenceActivity.invokeSyncSwitchOn(activity, registrar, switchView, buttonProxy);
	}
}
