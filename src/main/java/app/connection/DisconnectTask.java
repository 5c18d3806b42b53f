/*
 * Runnable that disconnects the given client when run, so the call can be posted.
 */
package app.connection;

final class DisconnectTask implements Runnable{
	final BaseActivity2 client;
	DisconnectTask(BaseActivity2 client){
		this.client=client;
	}
	@Override
	public final void run(){
		BaseActivity2.disconnect(client);
	}
}
