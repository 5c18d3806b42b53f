/*
 * Receives Firebase push messages and turns each accepted one into an Intent for one of three
 * services. Messages are discarded on devices that fail the AndroidDeviceInfo checks or when Wi-Fi
 * is unavailable. The pushType field of the data payload is then matched against the PushType
 * codes. Each type has its own settings check, and its payload fields are copied into extras. The
 * resulting intent starts a foreground service below API 31; from API 31 it is handed to
 * PushNotificationWorker through WorkManager.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.auth.token.TokenStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class PushNotificationListenerService extends FirebaseMessagingService {

    /**
     * Captured in onCreate before any message is handled. It is used for the settings, token and
     * Wi-Fi checks and for WorkManager.
     */
    private Context appContext;

    /**
     * Maps each kind of push to the code string sent in the payload's pushType field. toString
     * returns that code, which onMessageReceived compares against; for example, a pushType of "03"
     * selects the subscription auto-download type.
     */
    public enum PushType {
        AUTO_DOWNLOAD("01"),
        OFFICIAL_MESSAGE("02"),
        KADOKAWA_SUBSCRIPTION_AUTO_DOWNLOAD("03");

        private final String code;

        PushType(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (KReaderLog.enabled) {
            KReaderLog.debug("PushNotificationListenerService.onCreate()");
        }
        this.appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (KReaderLog.enabled) {
            KReaderLog.debug("PushNotificationListenerService.onDestroy()");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("PushNotificationListenerService : onMessageReceived.");
        }
        // Device checks come first, and on either failure the message is discarded with only a
        // warning logged.
        if (AndroidDeviceInfo.isKindleFire()) {
            if (KReaderLog.enabled) {
                KReaderLog.warn("PushNotificationListenerService :this divice is KindleFire.");
            }
            return;
        }
        if (!AndroidDeviceInfo.isCompatible()) {
            if (KReaderLog.enabled) {
                KReaderLog.warn("PushNotificationListenerService : version is under JellyBean.");
            }
            return;
        }
        // Without Wi-Fi every push type, plain messages included, is discarded rather than kept
        // for later.
        if (PushNotificationDownloadService.isWifiAvailable(this.appContext)) {
            KReaderLog.warn(remoteMessage.getData().toString());
            Map data = remoteMessage.getData();
            KReaderLog.debug("received data: pushType = " + ((String) data.get("pushType")));
            // pushType is null when the key is absent. The comparisons below put the constant
            // first, so a null falls through to the undefined-type branch.
            String pushType = (String) data.get("pushType");
            if (KReaderLog.enabled) {
                KReaderLog.debug("received json: pushType = " + pushType);
            }
            // Stays null unless a branch recognises the type and passes its setting check. Known
            // types that are rejected return early, so a null here below means the type was
            // unrecognised.
            Intent intent = null;
            if (PushType.AUTO_DOWNLOAD.toString().equals(pushType)) {
                // The reservation-check preference gates auto downloads; when it is off, the
                // message is dropped.
                if (AppPreferences.isReservationCheck(this.appContext)) {
                    Intent downloadIntent = new Intent(this, (Class<?>) PushNotificationDownloadService.class);
                    downloadIntent.putExtra("memberId", (String) data.get("memberId"));
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("received json: memberId = " + ((String) data.get("memberId")));
                    }
                    intent = downloadIntent;
                } else {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PushNotificationListenerService : disabled download push notification.");
                    }
                    return;
                }
            } else if (PushType.KADOKAWA_SUBSCRIPTION_AUTO_DOWNLOAD.toString().equals(pushType)) {
                // Subscription downloads are handled only on builds where BuildVariant.isBwBuild()
                // is true. Other builds drop them before the setting is even checked.
                if (!BuildVariant.isBwBuild()) {
                    if (KReaderLog.enabled) {
                        KReaderLog.warn("PushNotificationListenerService : disabled download push notification.");
                    }
                    return;
                }
                if (AppPreferences.isReservationCheck(this.appContext)) {
                    Intent subscDownloadIntent = new Intent(this, (Class<?>) PushNotificationSubscDownloadService.class);
                    subscDownloadIntent.putExtra("memberId", (String) data.get("memberId"));
                    subscDownloadIntent.putExtra("uuid", (String) data.get("uuid"));
                    subscDownloadIntent.putExtra("titleName", (String) data.get("titleName"));
                    // uri and hl are copied only when the key is present, so a missing key adds no
                    // extra. The other fields are put even when their value is null.
                    if (data.containsKey("uri")) {
                        subscDownloadIntent.putExtra("uri", (String) data.get("uri"));
                    }
                    if (data.containsKey("hl")) {
                        subscDownloadIntent.putExtra("hl", (String) data.get("hl"));
                    }
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("received json: memberId = " + ((String) data.get("memberId")) + ", uuid = " + ((String) data.get("uuid")) + ", title = " + ((String) data.get("titleName")));
                    }
                    intent = subscDownloadIntent;
                } else {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PushNotificationListenerService : disabled download push notification.");
                    }
                    return;
                }
            } else if (PushType.OFFICIAL_MESSAGE.toString().equals(pushType)) {
                // Official messages need both the info-message setting and a stored token in
                // TokenStore; otherwise they are dropped.
                if (AppPreferences.isReceiveInfoMessageState(this.appContext) && new TokenStore(this.appContext).hasToken()) {
                    Intent messageIntent = new Intent(this, (Class<?>) PushNotificationMessageService.class);
                    messageIntent.putExtra("title", (String) data.get("title"));
                    messageIntent.putExtra("message", (String) data.get("message"));
                    messageIntent.putExtra("ticker", (String) data.get("ticker"));
                    messageIntent.putExtra("url", (String) data.get("url"));
                    messageIntent.putExtra("imageUrl", (String) data.get("imageUrl"));
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("received json: title = " + ((String) data.get("title")) + ", message = " + ((String) data.get("message")));
                        KReaderLog.debug("received json: url = " + ((String) data.get("url")) + ", imageUrl = " + ((String) data.get("imageUrl")));
                    }
                    intent = messageIntent;
                } else {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("PushNotificationListenerService : disabled message push notification.");
                    }
                    return;
                }
            }
            if (intent == null) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("undefined pushType value : " + pushType);
                }
                return;
            }
            // Added last, so every target service receives the push type alongside its own extras.
            intent.putExtra("pushType", pushType);
            // Below API 31 the service starts as a foreground service (before API 26 as a plain
            // one), so it must call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                // From Android 12 the work is handed to a background worker instead of a foreground service.
                PushNotificationWorker.setWorkArgs(this.appContext, intent);
                // The request built here sets no input data; the intent is passed to the worker
                // through setWorkArgs just before enqueueing. The work is tagged
                // "PUSH_NOTIFICATION_WORKER_TAG".
                WorkManager.getInstance(this.appContext).enqueue(new OneTimeWorkRequest.Builder(PushNotificationWorker.class).addTag("PUSH_NOTIFICATION_WORKER_TAG").build());
            }
        } else {
            // The message is only logged here and is lost.
            if (KReaderLog.enabled) {
                KReaderLog.warn("PushNotificationListenerService : disabled wi-fi.");
            }
        }
    }
}
