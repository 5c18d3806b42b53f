/*
 * A Predicate that casts its argument to StatusBarNotification and tests it with
 * PushNotificationSubscDownloadService.isOwnNotification.
 */
package jp.galnorex.kreader.android.epub.support;

import android.service.notification.StatusBarNotification;

import java.util.function.Predicate;

public final class SubscNotificationFilter implements Predicate {
	@Override
	public final boolean test(Object sbn) {
		return PushNotificationSubscDownloadService.isOwnNotification((StatusBarNotification)sbn);
	}
}
