/*
 * Runnable that passes its stored view and listener to RefreshListener.refresh when it is run.
 */
package app.tasks;

import android.view.View;

public final class ViewTask implements Runnable{
	public final View view;
	public final RefreshListener callback;

	public ViewTask(View v,RefreshListener r){
		view=v;
		callback=r;
	}
	@Override
	public final void run(){
		RefreshListener.refresh(view,callback);
	}
}
