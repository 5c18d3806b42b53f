/*
 * Runs on the handler thread after a connection result arrives. It looks up the client registered
 * under the manager's key and fails it when result.n() is false. Otherwise it marks the manager
 * signed in, then either dispatches the stored sign-in response or requests the service with the
 * API client's own scopes.
 */
package app.connection;

import android.util.Log;

import app.api.ServiceApi;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;

final class ConnectionFailureTask implements Runnable{
	final GoogleClientManager manager;
	final ConnectionResult result;

	ConnectionFailureTask(GoogleClientManager managerctn,ConnectionResult result){
		manager=managerctn;
		this.result=result;
	}

	@Override
	public final void run(){
		ActivityClickListener listener=manager.clickListener;
		Map map=ActivityClickListener.getClientMap(listener);
		GoogleClientManager cm=manager;
		BaseActivity2 client=(BaseActivity2)map.get(GoogleClientManager.getClientKey(cm));
		// The client may have left the map after the task was posted; the result is then dropped.
		if(client==null){
			return;
		}
		boolean flag=result.n();
		if(!flag){
			client.fail(result,null);
			return;
		}
		GoogleClientManager.setSignedIn(manager,true);
		cm=manager;
		ServiceApi.ServiceClient api=GoogleClientManager.getApiClient(cm);
		if(api.needsSignIn()){
			GoogleClientManager.sendSignInResponse(manager);
			return;
		}
		try{
			cm=manager;
			ServiceApi.ServiceClient api2=GoogleClientManager.getApiClient(cm);
			cm=manager;
			api2.requestService(null,GoogleClientManager.getApiClient(cm).getScopes());
			return;
		}catch(SecurityException e){
			Log.e("GoogleApiManager","Failed to get service from broker. ",e);
			GoogleClientManager.getApiClient(manager).disconnect("Failed to get service from broker.");
			client.fail(new ConnectionResult(10),null);
			return;
		}
	}
}
