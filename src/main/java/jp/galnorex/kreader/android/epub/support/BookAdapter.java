package jp.galnorex.kreader.android.epub.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The push notifications' channel, which the splash screen creates and every push notification is
 * posted on, and the cloud store collection that the device registrations are kept in.
 */
public class BookAdapter {

    /** The collection of the registered devices (DeviceRegistrar, DeviceTokenRegistrar). */
    public static final String deviceCollection = "devices";

    private static final String CHANNEL_ID = "jp.galnorex.kreader.android.epub.support.PushNotification";
    private static final String CHANNEL_NAME = "Notifications";

    private final Context context;

    public BookAdapter(Context context) {
        this.context = context;
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }

    public static void prepare(Context context) {
        new BookAdapter(context).createNotificationChannel();
    }

    /**
     * Creating a channel that exists already keeps the user's settings, so this may run on every
     * notification.
     */
    public void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
