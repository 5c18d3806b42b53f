/*
 * Server-side binder stub for the IMeasurementService interface. i receives a transaction code and
 * its argument parcel, unpacks that code's arguments in a fixed order, and hands them to an
 * abstract handler declared through AppMeasurementServiceApi. It then writes the no-exception
 * status and any result into the reply. Subclasses supply the handlers. Codes without a case, such
 * as 3, 8, 22, 23 and 28, make i return false, while every handled code returns true.
 */
package app.analytics;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.G_2;
import com.google.android.gms.measurement.internal.g_2;
import com.google.android.gms.measurement.internal.i6_2;
import com.google.android.gms.measurement.internal.i_2;
import com.google.android.gms.measurement.internal.n6_2;

import java.util.List;

public abstract class MeasurementServiceStub extends Q_2 implements AppMeasurementServiceApi {
    public MeasurementServiceStub() {
        // Interface descriptor given to the superclass; the callback descriptors checked in cases
        // 29 and 31 are separate strings for the callback binders.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * A Parcel is read sequentially, so each case must read its arguments in exactly the order the
     * client wrote them. Swapping two reads would misparse that value and every later one. Every
     * case calls S_2.c after its last argument and before its handler.
     */
    @Override
    protected final boolean i(int code, Parcel parcel, Parcel reply, int flags) {
        n6_2 request;
        // Starts as null so that case 31 passes null to fetchTriggerUris when no callback binder
        // was sent; case 29 instead assigns null to its own callback explicitly.
        TriggerUrisCallback triggerUrisCallback = null;
        UploadBatchesCallback uploadBatchesCallback;
        i_2 conditionalProperty;
        g_2 callback;
        i6_2 userProperty;
        switch (code) {
            // Event first, then request; the handler returns nothing, so the reply carries only
            // the status.
            case 1:
                G_2 event = (G_2) S_2.a(parcel, com.google.android.gms.measurement.internal.G_2.CREATOR);
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                logEventBundle(event, request);
                reply.writeNoException();
                break;
            case 2:
                userProperty = (i6_2) S_2.a(parcel, com.google.android.gms.measurement.internal.i6_2.CREATOR);
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                setUserProperty(userProperty, request);
                reply.writeNoException();
                break;
            case 4:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                beginAppSession(request);
                reply.writeNoException();
                break;
            case 5:
                event = (G_2) S_2.a(parcel, com.google.android.gms.measurement.internal.G_2.CREATOR);
                // Case 5 carries the app id and origin as plain strings instead of a request
                // object.
                String appId = parcel.readString();
                String origin = parcel.readString();
                S_2.c(parcel);
                logEvent(event, appId, origin);
                reply.writeNoException();
                break;
            case 6:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                resetData(request);
                reply.writeNoException();
                break;
            case 7:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                // The flag comes after the request, matching the handler's parameter order.
                boolean includeAllProperties = S_2.f(parcel);
                S_2.c(parcel);
                List allUserProperties = getAllUserProperties(request, includeAllProperties);
                reply.writeNoException();
                // The status is written before the list, so the client reads it first;
                // writeTypedList writes a null list as a -1 count.
                reply.writeTypedList(allUserProperties);
                break;
            case 9:
                event = (G_2) S_2.a(parcel, com.google.android.gms.measurement.internal.G_2.CREATOR);
                String uploadAppId = parcel.readString();
                S_2.c(parcel);
                byte[] evaluateEvent = bundleEventForUpload(event, uploadAppId);
                reply.writeNoException();
                // writeByteArray writes a length prefix and then the bytes, and a null result goes
                // out as length -1.
                reply.writeByteArray(evaluateEvent);
                break;
            case 10:
                // Case 10 takes the long value first, then name, origin and app id; these four
                // reads must stay in this order.
                long readLong = parcel.readLong();
                String eventName = parcel.readString();
                String eventOrigin = parcel.readString();
                String eventAppId = parcel.readString();
                S_2.c(parcel);
                logEventAtTime(readLong, eventName, eventOrigin, eventAppId);
                reply.writeNoException();
                break;
            case 11:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                String cachedAppId = getCachedAppId(request);
                reply.writeNoException();
                // writeString also accepts null, so a missing app id reaches the client as null
                // rather than as an error.
                reply.writeString(cachedAppId);
                break;
            case 12:
                conditionalProperty = (i_2) S_2.a(parcel, com.google.android.gms.measurement.internal.i_2.CREATOR);
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                clearConditionalUserProperty(conditionalProperty, request);
                reply.writeNoException();
                break;
            case 13:
                conditionalProperty = (i_2) S_2.a(parcel, com.google.android.gms.measurement.internal.i_2.CREATOR);
                S_2.c(parcel);
                setConditionalUserProperty(conditionalProperty);
                reply.writeNoException();
                break;
            case 14:
                // Here the two strings and the flag come before the request, the reverse of case 7
                // where the request leads.
                String propertyOrigin = parcel.readString();
                String propertyName = parcel.readString();
                boolean includeInternal = S_2.f(parcel);
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                List userPropertiesByName = getUserPropertiesByName(propertyOrigin, propertyName, includeInternal, request);
                reply.writeNoException();
                reply.writeTypedList(userPropertiesByName);
                break;
            case 15:
                String propertiesAppId = parcel.readString();
                String propertiesOrigin = parcel.readString();
                String propertiesName = parcel.readString();
                boolean includeAll = S_2.f(parcel);
                S_2.c(parcel);
                // Case 15 takes no request object, only app id, origin, name and the flag.
                List userProperties = getUserProperties(propertiesAppId, propertiesOrigin, propertiesName, includeAll);
                reply.writeNoException();
                reply.writeTypedList(userProperties);
                break;
            case 16:
                String conditionalOrigin = parcel.readString();
                String conditionalName = parcel.readString();
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                List conditionalUserProperties = getConditionalUserProperties(conditionalOrigin, conditionalName, request);
                reply.writeNoException();
                reply.writeTypedList(conditionalUserProperties);
                break;
            case 17:
                String triggerAppId = parcel.readString();
                String triggerOrigin = parcel.readString();
                String triggerName = parcel.readString();
                S_2.c(parcel);
                List triggerUriList = getTriggerUriList(triggerAppId, triggerOrigin, triggerName);
                reply.writeNoException();
                reply.writeTypedList(triggerUriList);
                break;
            case 18:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                onAppStart(request);
                reply.writeNoException();
                break;
            case 19:
                Bundle bundle = (Bundle) S_2.a(parcel, Bundle.CREATOR);
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                setDefaultEventParameters(bundle, request);
                reply.writeNoException();
                break;
            case 20:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                endAppSession(request);
                reply.writeNoException();
                break;
            case 21:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                // A nullable Parcelable is sent as an int marker. The marker 1 is followed by the
                // object written with flag 1 (PARCELABLE_WRITE_RETURN_VALUE); the marker 0 stands
                // alone when the handler returned null.
                Parcelable appInstanceId = getAppInstanceId(request);
                reply.writeNoException();
                if (appInstanceId != null) {
                    reply.writeInt(1);
                    appInstanceId.writeToParcel(reply, 1);
                    break;
                }
                reply.writeInt(0);
                break;
            case 24:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                // Case 24 reads the request before the bundle, the opposite order to case 19.
                Bundle sessionBundle = (Bundle) S_2.a(parcel, Bundle.CREATOR);
                S_2.c(parcel);
                List sessionEvents = getSessionEvents(request, sessionBundle);
                reply.writeNoException();
                reply.writeTypedList(sessionEvents);
                break;
            case 25:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                flushBatch(request);
                reply.writeNoException();
                break;
            case 26:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                unregisterApp(request);
                reply.writeNoException();
                break;
            case 27:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                S_2.c(parcel);
                onAppStop(request);
                reply.writeNoException();
                break;
            case 29:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                IntegerListParcel integerListParcel = (IntegerListParcel) S_2.a(parcel, IntegerListParcel.CREATOR);
                // A null binder means the caller sent no callback, and null is passed on to the
                // handler.
                IBinder uploadBinder = parcel.readStrongBinder();
                if (uploadBinder == null) {
                    uploadBatchesCallback = null;
                } else {
                    // queryLocalInterface returns the local object when caller and service share a
                    // process, and that object is used directly. Otherwise calls go through a
                    // proxy wrapping the remote binder.
                    IInterface uploadInterface = uploadBinder.queryLocalInterface("com.google.android.gms.measurement.internal.IUploadBatchesCallback");
                    if (uploadInterface instanceof UploadBatchesCallback) {
                        uploadBatchesCallback = (UploadBatchesCallback) uploadInterface;
                    } else {
                        uploadBatchesCallback = new UploadBatchesCallbackProxy(uploadBinder);
                    }
                }
                // The binder is the last argument, so S_2.c comes only after it is read.
                S_2.c(parcel);
                registerUploadBatches(request, integerListParcel, uploadBatchesCallback);
                reply.writeNoException();
                break;
            case 30:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                callback = (g_2) S_2.a(parcel, com.google.android.gms.measurement.internal.g_2.CREATOR);
                S_2.c(parcel);
                registerTriggerCallback(request, callback);
                reply.writeNoException();
                break;
            case 31:
                request = (n6_2) S_2.a(parcel, n6_2.CREATOR);
                Bundle triggerBundle = (Bundle) S_2.a(parcel, Bundle.CREATOR);
                // Resolves the trigger callback the same way case 29 resolves its callback; a
                // missing binder leaves the callback at its initial null.
                IBinder triggerBinder = parcel.readStrongBinder();
                if (triggerBinder != null) {
                    IInterface triggerInterface = triggerBinder.queryLocalInterface("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
                    if (triggerInterface instanceof TriggerUrisCallback) {
                        triggerUrisCallback = (TriggerUrisCallback) triggerInterface;
                    } else {
                        triggerUrisCallback = new TriggerUrisCallbackProxy(triggerBinder);
                    }
                }
                S_2.c(parcel);
                fetchTriggerUris(request, triggerBundle, triggerUrisCallback);
                reply.writeNoException();
                break;
            // Unhandled codes, including gaps in the numbering, return false without writing
            // anything to the reply.
            default:
                return false;
        }
        return true;
    }
}
