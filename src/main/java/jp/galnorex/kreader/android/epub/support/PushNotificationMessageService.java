/*
 * Builds and posts a notification from the title, message, ticker, URL and image URL extras of a
 * start intent. onStartCommand copies those extras into a map that showNotification reads. A tap
 * either opens PushNotificationMessageActivity or, on the Tw build, views the URL directly. With
 * no image URL the notification is posted at once with the launcher icon; otherwise ImageLoadTask
 * downloads the image and its callback posts it, falling back to a bundled logo. The context field
 * must be set, by onCreate or setContext, before onStartCommand runs.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

import jp.galnorex.kreader.android.epub.R;

/**
 * プッシュ通知メッセージを表示するサービス
 */
public class PushNotificationMessageService extends Service {
	/**
	 * Used for every resource and system-service call in showNotification; when
	 * PushNotificationWorker builds this service with new, setContext fills it because that code
	 * never calls onCreate.
	 */
	private Context context;

	/**
	 * 通知を画面上に表示
	 * @param options オプション情報
	 */
	private void showNotification(HashMap options) {
		int sdkVersion = Build.VERSION.SDK_INT;
		BookAdapter adapter = new BookAdapter(this.context);
		
		adapter.createNotificationChannel();
		
		// Chosen once here and captured by the image callback, so both the immediate and the
		// delayed path post under the same random id on Android 12 and later.
		final int notificationId = new Random().nextInt(Integer.MAX_VALUE);
		String channel = BookAdapter.getChannelId();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channel);
		
		//ステータスバー通知オブジェクト
		NotificationManager manager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);

		//Builder設定
		//アイコン
		builder.setSmallIcon(2131231352);
		
		//時間
		builder.setWhen(System.currentTimeMillis());
        
        //自動で消えるように設定
		builder.setAutoCancel(true);
		
		// The random request code below keeps each notification's PendingIntent distinct; with a
		// fixed code, getActivity could return an existing PendingIntent for an equal intent, and
		// that one would keep the older URL extra.
		Intent notifyIntent;
		
		//タップ後に開くウィジェットを設定
		int code = new Random().nextInt(Integer.MAX_VALUE);
		
		if (!BuildVariant.isTwBuild()) {
			notifyIntent = new Intent();
			notifyIntent.setClass(this.context, PushNotificationMessageActivity.class);
			notifyIntent.putExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", true);
			notifyIntent.putExtra("jp.galnorex.kreader.android.epub.OPEN_URL", (String) options.get("url"));
		} else {
			String url = (String) options.get("url");
			// A missing URL gives a null data Uri rather than a parse failure.
			Uri uri = url != null ? Uri.parse(url) : null;
			notifyIntent = new Intent(Intent.ACTION_VIEW, uri);
		}
		
		PendingIntent notifyPendingIntent
				= PendingIntent.getActivity(this.context, code, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(notifyPendingIntent);

		//タイトル
		String title = (String)options.get("title");
		builder.setContentTitle(title);
		
		//文字列
		String ticker = (String)options.get("ticker");
		builder.setTicker(ticker);
		
		//メッセージ
		String text = (String)options.get("message");
		
		//大きいTextView
		NotificationCompat.BigTextStyle builderForBigStyle = new NotificationCompat.BigTextStyle();
		builderForBigStyle.bigText(text);
		builder.setStyle(builderForBigStyle);
		
		//Priority（優先度）
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setFullScreenIntent(null, true);
		
        // ラージアイコンの画像読み込みが必要ならバックグラウンドスレッドで実行
		String imageUrl = (String)options.get("imageUrl");
		// A null or empty image URL posts at once, using the launcher mipmap as the large icon.
		if(EpubTextUtils.isNullOrEmpty(imageUrl)){
            //Largeアイコン
			Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher_coomic);
			builder.setLargeIcon(icon);

			//ノーティフィケーション生成
            Notification noti = builder.build();
            // On Android 12 and later the notification goes through NotificationManagerCompat;
            // earlier versions enter the foreground with id 20 and then detach, which leaves the
            // notification showing after the service leaves the foreground state.
            if (sdkVersion >= Build.VERSION_CODES.S) {
            	NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            	notificationManager.notify(notificationId, noti);
            }
            else {
		        startForeground(20, noti);
		        stopForeground(STOP_FOREGROUND_DETACH); //サービスを非フォアグランドサービスに設定
            }
		}else{
            //ラージアイコン画像のサイズ指定
            Rect rect = new Rect(0, 0, 150, 214);
            // The 150x214 bounds go to HttpHelper.downloadBitmap; the builder is finished and
            // posted only in the callback, so nothing appears until the download ends or fails.
            new ImageLoadTask(this, imageUrl, rect, new ImageLoadTask.ImageLoadListener() {
                  @Override
                  public void onBitmapLoaded(final Bitmap bitmap_) {
                	  //ラージアイコンの設定
					Bitmap iconImage = bitmap_;

                	  // A null bitmap means the download failed, since decodeBitmap swallows
                	  // IOException, so the orange logo drawable is used instead.
                	  if (iconImage == null) {
                		  iconImage = BitmapFactory.decodeResource(context.getResources(),
                				  R.drawable.icon_logo_orange);
                  	  }
                	  
                	  builder.setLargeIcon(iconImage);
                	  
                	  //ノーティフィケーション生成
                	  Notification noti = builder.build();

                	  int sdkVersion = Build.VERSION.SDK_INT;
                      if (sdkVersion >= Build.VERSION_CODES.S) {
                      	NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                      	notificationManager.notify(notificationId, noti);
                      }
                      else {
		                startForeground(20, noti);
		                stopForeground(STOP_FOREGROUND_DETACH); //サービスを非フォアグランドサービスに設定
                      }

                  }
              }).execute();
           }
	}
	
    /**
     * Downloads the large-icon image in doInBackground and hands the result, which may be null, to
     * the listener from onPostExecute.
     */
    static class ImageLoadTask extends AsyncTaskWrapper {

        interface ImageLoadListener {
            void onBitmapLoaded(Bitmap bitmap);
        }

        String url;
        Rect bounds;
        /**
         * Holds the service weakly so a pending download does not keep it alive; if it has been
         * collected, downloadBitmap receives a null context.
         */
        WeakReference serviceRef;
        ImageLoadListener listener;

        ImageLoadTask(PushNotificationMessageService service, String url, Rect bounds, final ImageLoadListener listener) {
            this.url = url;
            this.bounds = bounds;
            this.listener = listener;
            this.serviceRef = new WeakReference(service);
        }

        protected Bitmap decodeBitmap(Void... params) {
            Bitmap bitmap = null;
            try {
                bitmap = HttpHelper.downloadBitmap(this.url, this.bounds, (Context) this.serviceRef.get());
            } catch (IOException e) {
            }
            return bitmap;
        }

        protected void deliverBitmap(Bitmap bitmap) {
            this.listener.onBitmapLoaded(bitmap);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeBitmap((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverBitmap((Bitmap) result);
        }
    }

	/**
	 * 特に利用なし
	 * @param intent  intent
	 * @return null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * サービスが呼ばれたタイミングで読み込まれるメソッド
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if(KReaderLog.enabled) 
			KReaderLog.debug("PushNotificationMessageService.onCreate()");
		
		//Applicationのコンテキストを取得
		this.context = this.getApplicationContext();
	}
	
	/**
	 * サービスが削除/停止されたタイミングで読み込まれるメソッド
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(KReaderLog.enabled) 
			KReaderLog.warn("PushNotificationMessageService.onDestroy()");
	}
	
	/**
	 * コンテキストの設定
	 * @param context  context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * サービスが呼ばれたタイミングで読み込まれるメソッド
	 * @param intent  intent
	 * @param flag1  flag1
	 * @param flag2  flag2
	 */
	@Override
	public int onStartCommand(android.content.Intent intent, int flag1, int flag2) {
		if(KReaderLog.enabled) 
			KReaderLog.debug("PushNotificationMessageService.onStartCommand() id " + flag2 + ": " + intent);

		// Raw map keyed by the names showNotification reads; extras that are missing are stored as
		// null and passed on to the builder as null.
		HashMap map = new HashMap();
		map.put("title", intent.getStringExtra("title"));
		map.put("message", intent.getStringExtra("message"));
		map.put("ticker", intent.getStringExtra("ticker"));
		map.put("url", intent.getStringExtra("url"));
		map.put("imageUrl", intent.getStringExtra("imageUrl"));
		
		//通知を表示
		showNotification(map);
		
		/* 
		 * Service再起動設定
		 * 設定値によって動作が異なる。
		 *  - START_STICKY:                  強制終了されてもOS側で再作成処理が実行される
		 *  - START_NOT_STICKY:              再作成で動作しない
		 *  - START_REDELIVER_INTENT:        起動時のIntentでServiceを起動する
		 *  - START_STICKY_COMPATIBILITY：   START_STICKYの互換設定
		 */
		return Service.START_NOT_STICKY;
	}
}
