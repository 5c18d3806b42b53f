/*
 * Forwards each background-state change to the owner's handler as a message with what=1 and the
 * boxed flag, so it is handled on the handler's thread.
 */
package app.connection;

final class BackgroundListener implements ReloadListener.BackgroundStateListener{
	final ActivityClickListener owner;
	BackgroundListener(ActivityClickListener listener){owner=listener;}
	@Override
	public final void onBackgroundStateChanged(boolean inBackground){
		ActivityClickListener.getHandler(owner).sendMessage(ActivityClickListener.getHandler(owner).obtainMessage(1,Boolean.valueOf(inBackground)));
	}
}
