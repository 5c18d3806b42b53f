/*
 * Reads one value from the device's secure settings through the context's content resolver, using
 * a key built by a string decoder.
 */
package com.adjust.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.grpc.ClientStreamTracer$1;

public class AndroidIdUtil {
    public static String getAndroidId(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The settings key depends on a check against the decoder's seed
            String key;
            int seed = ClientStreamTracer$1.startsWith();
            if (seed * 3 % seed != 0) {
                key = ClientStreamTracer$1.startsWith("", 87);
            } else {
                key = "";
            }
            // The branch result is fed into a second decode call, and that output is the key
            // handed to Settings.Secure.getString.
            return Settings.Secure.getString(contentResolver, ClientStreamTracer$1.startsWith(key, 9));
        } catch (AndroidIdUtil$IOException unused) {
            return null;
        }
    }
}
