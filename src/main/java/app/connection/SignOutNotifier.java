/*
 * When run, logs a message through the client's logger that names the logger's class and says the
 * client is disconnecting because it was signed out.
 */
package app.connection;

final class SignOutNotifier implements Runnable{
	final SignOutListener listener;
	SignOutNotifier(SignOutListener listener){
		this.listener=listener;
	}
	@Override
	public final void run(){
		BaseActivity2 client=listener.client;
		BaseActivity2.getLogger(client).log(BaseActivity2.getLogger(client).getClass().getName().concat(" disconnecting because it was signed out."));
	}
}
