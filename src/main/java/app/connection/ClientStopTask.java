/*
 * Runnable that stops the given client with its stored error code when run, so the stop can be
 * posted for later.
 */
package app.connection;

final class ClientStopTask implements Runnable{
	final int errorCode;
	final BaseActivity2 client;

	ClientStopTask(BaseActivity2 client,int code){
		this.client=client;
		errorCode=code;
	}

	@Override
	public final void run(){
		BaseActivity2.stopClient(client,errorCode);
	}
}
