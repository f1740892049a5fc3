// Stand-in for a Firestore document snapshot: its fields, or none for a missing document.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> mData;

    DocumentSnapshot(Map<String, Object> data) {
        mData = data;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public Object get(String field) {
        return mData == null ? null : mData.get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
