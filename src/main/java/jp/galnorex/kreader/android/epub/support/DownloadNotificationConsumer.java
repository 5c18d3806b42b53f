/*
 * A Consumer that casts its argument to Integer and cancels the notification with that id on the
 * held NotificationManager through PushNotificationDownloadService.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.NotificationManager;

import java.util.function.Consumer;

public final class DownloadNotificationConsumer implements Consumer {
	public final NotificationManager notificationManager;

	public DownloadNotificationConsumer(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	@Override
	public final void accept(Object t) {
		PushNotificationDownloadService.cancelNotification(notificationManager, (Integer)t);
	}
}
