/*
 * Receives progress and sign-in callbacks for one API client and routes them to the client
 * registered under the same key in the listener's map. Progress is posted to the listener's
 * handler as a ConnectionFailureTask, which can mark this manager signed in. A sign-in success
 * stores the response and scopes. The service is requested only once both events have happened, in
 * either order, because both paths call the same dispatch.
 */
package app.connection;

import android.os.Handler;
import android.util.Log;

import app.api.ServiceApi;
import app.internal.AccountAccessor;
import app.internal.RemoteClient;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.Set;

final class GoogleClientManager implements RemoteClient.ProgressCallback,ContentDownloader{
	private final ServiceApi.ServiceClient apiClient;
	private final UrlBuilder clientKey;
	final ActivityClickListener clickListener;
	/**
	 * Response and scopes stay null until onSignInSuccess supplies both as non-null values.
	 */
	private AccountAccessor signInResponse;
	private Set scopes;
	private boolean signedIn;
	public GoogleClientManager(ActivityClickListener listener,ServiceApi.ServiceClient apiClient,UrlBuilder key){
		clickListener=listener;
		signInResponse=null;
		scopes=null;
		signedIn=false;
		this.apiClient=apiClient;
		clientKey=key;
	}

	static ServiceApi.ServiceClient getApiClient(GoogleClientManager managerctn){
		return managerctn.apiClient;
	}

	static UrlBuilder getClientKey(GoogleClientManager managerctn){
		return managerctn.clientKey;
	}

	static void setSignedIn(GoogleClientManager managerctn,boolean setSignedIn){
		managerctn.signedIn=true;
	}

	static void sendSignInResponse(GoogleClientManager managerctn){
		managerctn.dispatchSignInResponse();
	}

	/**
	 * Requests the service only when signed in and a response is stored. Whichever event comes
	 * first finds a condition unmet and does nothing; the later one sends the request.
	 */
	private final void dispatchSignInResponse(){
		boolean b1=signedIn;
		AccountAccessor response;
		Set set;
		if(!b1){
			return;
		}
		response=signInResponse;
		if(response==null){
			return;
		}
		set=scopes;
		apiClient.requestService(response,set);
	}

	@Override
	public final void onConnectionProgress(ConnectionResult result){
		Handler handler=ActivityClickListener.getHandler(clickListener);
		Runnable task=new ConnectionFailureTask(this,result);
		handler.post(task);
	}

	@Override
	public final void onSignInSuccess(AccountAccessor response,Set requestedScopes){
		// Both values must be non-null; otherwise the call is logged and handled as a sign-in
		// failure with result code 4.
		if(response!=null){
			if(requestedScopes!=null){
				signInResponse=response;
				scopes=requestedScopes;
				dispatchSignInResponse();
				return;
			}
		}
		Log.wtf("GoogleApiManager","Received null response from onSignInSuccess",new Exception());
		onSignInFailed(new ConnectionResult(4));
	}

	@Override
	public final void onSignInFailed(ConnectionResult result){
		ActivityClickListener listener=clickListener;
		Map clientMap=ActivityClickListener.getClientMap(listener);
		GoogleClientManager managerctn=this;
		BaseActivity2 client=(BaseActivity2)clientMap.get(getClientKey(managerctn));
		// A client no longer in the map is ignored.
		if(client==null){
			return;
		}
		client.failWith(result);
	}

	@Override
	public final void onSuspended(int cause){
		ActivityClickListener listener=clickListener;
		Map clientMap=ActivityClickListener.getClientMap(listener);
		GoogleClientManager managerctn=this;
		BaseActivity2 client=(BaseActivity2)clientMap.get(getClientKey(managerctn));
		if(client==null){
			return;
		}
		// A client that is still signing in is failed with result code 17 instead of being
		// suspended.
		boolean connected=BaseActivity2.isSigningIn(client);
		if(connected){
			client.failWith(new ConnectionResult(17));
			return;
		}
		client.suspendConnection(cause);
	}
}
