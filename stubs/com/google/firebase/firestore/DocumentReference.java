/*
 * Stand-in for Cloud Firestore's DocumentReference over the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public final class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Changes the given fields of an existing document; a missing document fails the task. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> document = firestore.documents(collectionPath).get(id);
            if (document == null) {
                return Tasks.forException(new IllegalStateException("No document to update: " + collectionPath + "/" + id));
            }
            document.putAll(FieldValue.resolve(data));
        }
        return Tasks.forResult(null);
    }
}
