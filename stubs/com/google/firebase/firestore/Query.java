/*
 * Stand-in for Cloud Firestore's Query over the in-memory store: equality filters on fields.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> document : firestore.documents(collectionPath).entrySet()) {
                if (matches(document.getValue())) {
                    matches.add(new QueryDocumentSnapshot(document.getKey(), new HashMap<>(document.getValue())));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            // Objects.equals treats 1, 1L and 1.0 as different, while Firestore compares numbers
            // by value, so such values match there but not in this stub.
            if (!data.containsKey(filter.getKey()) || !Objects.equals(data.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
