package jp.galnorex.kreader.android.epub.support;

import android.service.notification.StatusBarNotification;

import java.util.function.Function;

/**
 * Raw Function: a StatusBarNotification to its notification id, which the consumer cancels.
 */
public final class NotificationIdMapper implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((StatusBarNotification) obj).getId();
    }
}
