/*
 * Broadcast receiver that calls the hide callback and unregisters itself when an intent's data
 * names the package com.google.android.gms. Unregistering acts only if a context was set first
 * through setContext.
 */
package app.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PackageRemovedReceiver extends BroadcastReceiver{
	Context context;
	private final BarHider callback;

	public PackageRemovedReceiver(BarHider barHider){
		callback=barHider;
	}

	public final void setContext(Context context){
		this.context=context;
	}

	public final void unregister(){
		// Synchronized, and clears the context afterward, so a repeated call does nothing.
		synchronized(this){
			Context context=this.context;
			if(context!=null){
				context.unregisterReceiver(this);
			}
			this.context=null;
			return;
		}
	}

	@Override
	public final void onReceive(Context context,Intent intent){
		Uri uri=intent.getData();
		String pkg;
		if(uri==null){
			pkg=null;
		}else{
			pkg=uri.getSchemeSpecificPart();
		}
		boolean flag="com.google.android.gms".equals(pkg);
		if(!flag){
			return;
		}
		callback.hide();
		unregister();
	}
}
