/*
 * Stand-in for Cloud Firestore's CollectionReference over the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new HashMap<>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath, documentPath);
    }

    /** Stores the data under a new random id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        // The library's ids are 20 random letters and digits; this stub's are 20 hex digits taken
        // from a UUID.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        synchronized (firestore) {
            firestore.documents(collectionPath).put(id, FieldValue.resolve(data));
        }
        return Tasks.forResult(document(id));
    }
}
