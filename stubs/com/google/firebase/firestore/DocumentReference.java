// Stand-in for a Firestore document (see FirebaseFirestore).
package com.google.firebase.firestore;

public class DocumentReference {
    private final String mCollection;
    private final String mId;

    DocumentReference(String collection, String id) {
        mCollection = collection;
        mId = id;
    }

    /**
     * Only one snapshot here; Firestore keeps listening for changes.
     */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snapshot = new DocumentSnapshot(FirebaseFirestore.read(mCollection).get(mId));
        FirebaseFirestore.deliver(() -> listener.onEvent(snapshot, null));
    }
}
