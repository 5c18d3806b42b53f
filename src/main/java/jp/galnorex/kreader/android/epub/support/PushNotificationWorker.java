/*
 * Runs one push task per WorkManager execution. setWorkArgs stores the app context and queues an
 * intent. doWork takes the oldest queued intent and picks a service by its pushType extra. It then
 * calls onStartCommand directly on a newly constructed service object, so the system never starts
 * it. The static context is shared by all workers and holds whichever context was set last.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Push通知の種類に応じてサービスを呼び出すワーカー
 */
public class PushNotificationWorker extends Worker {
	/**
	 * Static fields filled by setWorkArgs must be set before doWork runs. Each call queues its
	 * intent, and each worker takes the oldest one.
	 */
	private static Context context;
	private static final Queue<Intent> intents = new ConcurrentLinkedQueue<>();

	public PushNotificationWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}
	
	/**
	 * サービスを呼ぶ前に渡すべきパラメータをセットする。
	 * @param appContext
	 * @param appIntent
	 */
	public static void setWorkArgs(Context appContext, Intent appIntent) {
		context = appContext;
		intents.add(appIntent);
	}
	
	/**
	 * ワーカー実行時に呼ばれるメソッド
	 */
	@Override
	public Result doWork() {
		final Service s;
		final Intent intent = intents.poll();
		// An empty queue, meaning doWork ran without a matching setWorkArgs call, reports failure.
		if (null == intent) {
			return Result.failure();
		}
		boolean isIntentOfDownload = PushNotificationListenerService.PushType.AUTO_DOWNLOAD.toString().equals(intent.getStringExtra("pushType"));
		if (isIntentOfDownload) {
			s = new PushNotificationDownloadService();
			((PushNotificationDownloadService) s).initialize(context);
		} else {
			boolean isIntentOfKadokawaPack = PushNotificationListenerService.PushType.KADOKAWA_SUBSCRIPTION_AUTO_DOWNLOAD.toString().equals(intent.getStringExtra("pushType"));
			if (isIntentOfKadokawaPack) {
				s = new PushNotificationSubscDownloadService();
				((PushNotificationSubscDownloadService) s).initialize(context);
			} else {
				boolean isIntentOfMessage = PushNotificationListenerService.PushType.OFFICIAL_MESSAGE.toString().equals(intent.getStringExtra("pushType"));
				if (isIntentOfMessage) {
					s = new PushNotificationMessageService();
					((PushNotificationMessageService) s).setContext(context);
				} else {
					// An unknown or missing pushType still consumes the intent, which is dropped,
					// and the work reports success.
					s = null;
				}
			}
		}
		
		if(null == s) {
			return Result.success();
		}
		//サービス起動
		s.onStartCommand(intent, 0, 0);
		
		return Result.success();
	}
}
