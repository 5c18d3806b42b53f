/*
 * Stand-in for play-services-auth's Google sign-in client, under the name its builder uses (no
 * registry serves play-services-auth). It is a GmsClient of the served base library, so connecting
 * goes to Google Play services, and where they are missing the connection fails.
 */
package o2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class h_2 extends GmsClient<IInterface> {
    public h_2(Context context, Looper looper, ClientSettings settings, GoogleSignInOptions options,
               GoogleApiClient.ConnectionCallbacks connectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, 91, settings, connectionCallbacks, failedListener);
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return null;
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }
}
