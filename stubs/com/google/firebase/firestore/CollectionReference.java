// Stand-in for a Firestore collection (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final String mPath;

    CollectionReference(String path) {
        mPath = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(mPath, documentPath);
    }

    /**
     * Delivers one snapshot and returns nothing; Firestore keeps listening and returns a
     * ListenerRegistration.
     */
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : FirebaseFirestore.read(mPath).entrySet()) {
            documents.add(new DocumentSnapshot(document.getValue()));
        }
        FirebaseFirestore.deliver(() -> listener.onEvent(new QuerySnapshot(documents), null));
    }
}
