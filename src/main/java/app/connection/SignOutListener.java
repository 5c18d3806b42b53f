/*
 * On sign-out, posts a SignOutNotifier to the client's handler so the follow-up runs on the
 * handler's thread, not the callback's.
 */
package app.connection;

import app.internal.RemoteClient;

final class SignOutListener implements RemoteClient.SignOutCallback{
	final BaseActivity2 client;

	SignOutListener(BaseActivity2 client){
		this.client=client;
	}

	@Override
	public final void onSignOut(){
		ActivityClickListener.getHandler(client.clickListener).post(new SignOutNotifier(this));
	}
}
