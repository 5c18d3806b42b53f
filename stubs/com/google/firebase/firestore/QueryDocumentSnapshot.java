/*
 * Stand-in for Cloud Firestore's QueryDocumentSnapshot: a copy of one matched document.
 */
package com.google.firebase.firestore;

import java.util.Map;

public final class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
