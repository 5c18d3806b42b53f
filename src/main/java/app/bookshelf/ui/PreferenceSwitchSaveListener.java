/*
 * Binds an activity, a DeviceTokenRegistrar and a Switch at construction. On each click it passes
 * all three, plus the clicked view, to ApplicationPreferenceActivity.invokeSyncConfirmDialog.
 */
package app.bookshelf.ui;

import android.view.View;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;

public final class PreferenceSwitchSaveListener implements View.OnClickListener {

	public final ApplicationPreferenceActivity activity;
	public final DeviceTokenRegistrar registrar;
	/**
	 * Carries the same three values as PreferenceSwitchListener; only the activity method called
	 * differs.
	 */
	public final Switch switchView;

	public PreferenceSwitchSaveListener(ApplicationPreferenceActivity activity, DeviceTokenRegistrar registrar, Switch switchView) {
		this.activity = activity;
		this.registrar = registrar;
		this.switchView = switchView;
	}

	@Override
	public final void onClick(View buttonProxy) {
		ApplicationPreferenceActivity.invokeSyncConfirmDialog(activity, registrar, switchView, buttonProxy);
	}
}
