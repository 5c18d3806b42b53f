/*
 * Declares the Binder contract of a measurement service, so implementations can be passed across
 * processes. Most methods take an n6_2 argument, plain strings or a Bundle, and either push data
 * in (events, items, values, options) or return lists, a key string or encoded bytes. Two methods
 * return their results later through UploadBatchesCallback or TriggerUrisCallback instead of a
 * return value. The List return types have no element type, so callers must cast each element
 * themselves.
 */
package app.analytics;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.G_2;
import com.google.android.gms.measurement.internal.i6_2;
import com.google.android.gms.measurement.internal.n6_2;

import java.util.List;

public interface AppMeasurementServiceApi extends IInterface {
    void notifyApp(n6_2 app);

    List getValues(String str, String str2, String str3, boolean z);

    BundleParcelable getAppBundle(n6_2 app);

    List getAppValues(n6_2 app, boolean z);

    void prepareApp(n6_2 app);

    List getValuesForApp(String str, String str2, boolean z, n6_2 app);

    void refreshApp(n6_2 app);

    List getEntriesForApp(String str, String str2, n6_2 app);

    void recordValue(long j, String str, String str2, String str3);

    String getAppKey(n6_2 app);

    void sendBundle(Bundle bundle, n6_2 app);

    void sendItem(com.google.android.gms.measurement.internal.i_2 item);

    byte[] encodeEvent(G_2 event, String str);

    void sendItemForApp(com.google.android.gms.measurement.internal.i_2 item, n6_2 app);

    void sendValueForApp(i6_2 value, n6_2 app);

    /**
     * The result comes back through uploadBatchesCallback, not as a return value; the integers to
     * act on travel in the IntegerListParcel.
     */
    void uploadBatches(n6_2 app, IntegerListParcel integerListParcel, UploadBatchesCallback uploadBatchesCallback);

    void resetApp(n6_2 app);

    List getEntries(String str, String str2, String str3);

    void syncApp(n6_2 app);

    void startApp(n6_2 app);

    void sendEvent(G_2 event, String str, String str2);

    void finishApp(n6_2 app);

    void sendEventForApp(G_2 event, n6_2 app);

    void applyOptions(n6_2 app, com.google.android.gms.measurement.internal.g_2 options);

    List queryWithBundle(n6_2 app, Bundle bundle);

    void requestTriggerUris(n6_2 app, Bundle bundle, TriggerUrisCallback triggerUrisCallback);
}
