/*
 * Wraps one client object and exposes named operations, each forwarding its arguments to a single
 * client method and returning that method's result unchanged. The bridge keeps no state of its own
 * besides that client, so call order is left entirely to the client.
 */
package app.analytics.bridge;

import android.os.Bundle;

import app.analytics.EventListener2;

import com.google.android.gms.internal.measurement.L1_2;

import java.util.List;
import java.util.Map;

public class AnalyticsBridge {

    private final L1_2 client;

    public AnalyticsBridge(L1_2 client) {
        this.client = client;
    }

    public void logEvent(String name, String value, Bundle params) {
        client.S(name, value, params);
    }

    public List getConditionalUserProperties(String name, String value) {
        return client.M(name, value);
    }

    public int getMaxUserProperties(String name) {
        return client.y(name);
    }

    public Map getUserProperties(String name, String value, boolean all) {
        return client.N(name, value, all);
    }

    public void setConditionalUserProperty(String name, String value, Bundle params) {
        client.V(name, value, params);
    }

    public void registerEventListener(EventCallback cb) {
        client.c(cb);
    }

    public void setDefaultEventParameters(Bundle params) {
        client.f(params);
    }

    /**
     * Always passes true as the client's fourth argument, so callers cannot choose that flag.
     */
    public void setUserProperty(String name, String value, Object obj) {
        client.p(name, value, obj, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        client.i(enabled);
    }

    /**
     * Callback type accepted by registerEventListener; it adds no members to EventListener2.
     */
    public interface EventCallback extends EventListener2 {
    }
}
