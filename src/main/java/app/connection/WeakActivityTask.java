/*
 * Schedules runnables on a MarkStore held only through a weak reference, so this task does not
 * keep it alive. Once the store has been collected, runOn throws IllegalStateException.
 */
package app.connection;

import java.lang.ref.WeakReference;

public final class WeakActivityTask extends ActivityTask{
	private final WeakReference activityRef;
	WeakActivityTask(MarkStore store){
		activityRef=new WeakReference(store);
	}
	@Override
	public final ActivityTask runOn(Runnable runnable){
		MarkStore store=(MarkStore)activityRef.get();
		if(store==null){
			throw new IllegalStateException("The target activity has already been GC'd");
		}else{
			MarkStore.schedule(store,runnable);
			return this;
		}
	}
}
