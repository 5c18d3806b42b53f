/*
 * Raw Predicate that casts each element to StatusBarNotification and keeps those
 * PushNotificationDownloadService.isOwnNotification accepts; elements of other types throw
 * ClassCastException.
 */
package jp.galnorex.kreader.android.epub.support;

import android.service.notification.StatusBarNotification;

import java.util.function.Predicate;

public final class NotificationFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return PushNotificationDownloadService.isOwnNotification((StatusBarNotification)obj);
    }
}
