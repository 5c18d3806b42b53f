/*
 * Stand-in for Cloud Firestore's QuerySnapshot: the documents a query matched, in id order.
 */
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public final class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
