/*
 * Stand-in for Cloud Firestore's FieldValue: the server timestamp sentinel, which the in-memory
 * store replaces with the time of the write.
 */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    static Map<String, Object> resolve(Map<String, Object> data) {
        Map<String, Object> resolved = new HashMap<>(data);
        Date now = new Date();
        for (Map.Entry<String, Object> field : resolved.entrySet()) {
            if (field.getValue() == SERVER_TIMESTAMP) {
                field.setValue(now);
            }
        }
        return resolved;
    }
}
