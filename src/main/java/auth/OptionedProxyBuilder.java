/*
 * Builder that casts the untyped options to k2.a_2.a_3 and forwards them unchanged, with every
 * other argument, to a new E2.g_2 client.
 */
package auth;

import E2.g_2;

import android.content.Context;
import android.os.Looper;

final class OptionedProxyBuilder extends r2.a_2.a_3 {
    @Override // r2.a_2.a_3
    public final r2.a_2.f_2 c(Context context, Looper looper, t2.d_2 settings, Object obj, r2.f_2.b_2 connectionCallbacks, r2.f_2.c_2 failedListener) {
        k2.a_2.a_3 options = (k2.a_2.a_3) obj;
        return new g_2(context, looper, settings, options, connectionCallbacks, failedListener);
    }
}
