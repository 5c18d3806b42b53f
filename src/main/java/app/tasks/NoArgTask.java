/*
 * Runnable that calls FinishReadingLoader.load when run.
 */
package app.tasks;

public final class NoArgTask implements Runnable{
	@Override
	public final void run(){
		FinishReadingLoader.load();
	}
}
