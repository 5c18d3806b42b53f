/*
 * A Consumer that casts its argument to Integer and cancels the notification with that id on the
 * held NotificationManager through PushNotificationSubscDownloadService.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.NotificationManager;

import java.util.function.Consumer;

public final class SubscNotificationConsumer implements Consumer {
	public final NotificationManager notificationManager;

	public SubscNotificationConsumer(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	@Override
	public final void accept(Object t) {
		PushNotificationSubscDownloadService.cancelNotification(notificationManager, (Integer)t);
	}
}
