/*
 * Executor that runs each task by posting it to the wrapped handler, so the task runs on that
 * handler's thread.
 */
package app.connection;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor{
	public final Handler handler;
	public HandlerExecutor(Handler h){
		handler=h;
	}

	@Override
	public final void execute(Runnable runnable){
		handler.post(runnable);
	}
}
