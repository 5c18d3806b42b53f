/*
 * Handles a tap on a message notification and never shows a screen of its own. If LoginPrompts
 * reports the screen in the foreground, it opens the URL in the store when one is given. Otherwise
 * it restarts the app from its launcher intent, carrying the URL along. Every branch finishes the
 * activity.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;

public class PushNotificationMessageActivity extends AppCompatActivity {
	/**
	 * Activityが開始されたタイミングで呼ばれるメソッド
	 * @param savedInstanceState  savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String openUrl = getIntent().getStringExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
		boolean isTopPage = LoginPrompts.isScreenOnInForeground(this);
		if (isTopPage) {
			if (EpubTextUtils.isNullOrEmpty(openUrl)) {
				finish();
			} else {
				StoreLauncher.launchStorePage(this, openUrl, BaseStoreActivity.StoreKind.NORMAL);
				finish();
			}
		} else {
			// HOME画面起動
			Intent intent = getBaseContext()
					.getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.setAction(Intent.ACTION_MAIN);
			intent.removeCategory(Intent.CATEGORY_LAUNCHER);
			// These flags clear the existing task and start the launch activity fresh; the two
			// extras carry the notification origin and the URL to that activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", true);
			intent.putExtra("jp.galnorex.kreader.android.epub.OPEN_URL", openUrl);
			startActivity(intent);

			finish();
		}
	}
}
