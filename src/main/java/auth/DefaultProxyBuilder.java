/*
 * Builder whose c method passes options to c_2.a, then creates a D2.b_2 client with null where the
 * options would go.
 */
package auth;

import android.content.Context;
import android.os.Looper;

final class DefaultProxyBuilder extends r2.a_2.a_3 {
    @Override // r2.a_2.a_3
    public final r2.a_2.f_2 c(Context context, Looper looper, t2.d_2 settings, Object options, r2.f_2.b_2 connectionCallbacks, r2.f_2.c_2 failedListener) {
        android.support.v4.media.session.c_2.a(options);
        return new D2.b_2(context, looper, settings, null, connectionCallbacks, failedListener);
    }
}
