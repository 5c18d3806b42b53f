package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class BroadcastCompat {
	
	/**
	 * Sends the broadcast with the given receiver permission and options.
	 */
	 public static void sendBroadcast(Context context, Intent intent, String receiverPermission, Bundle opts) {
		 context.sendBroadcast(intent, receiverPermission, opts);
	 } 
	 
}
