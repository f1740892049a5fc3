// Stand-in for Cloud Firestore (the cloud database can't be had here). Its data are a JSON file of
// collections, documents and fields: stubs/firestore.json, or the file the system property
// firestore.file names. The file is read when a listener is added, and the snapshot reaches the
// listener on the main thread, as Firestore delivers it. A missing file is an empty database.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // There is no on-device cache here, so persistence has nothing to switch.
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** The documents of a collection, by id, each a map of its fields. */
    static Map<String, Map<String, Object>> read(String collectionPath) {
        File file = new File(System.getProperty("firestore.file", "stubs/firestore.json"));
        Map<String, Map<String, Map<String, Object>>> data = null;
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                data = new Gson().fromJson(in,
                        new TypeToken<Map<String, Map<String, Map<String, Object>>>>() { }.getType());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        Map<String, Map<String, Object>> documents = data == null ? null : data.get(collectionPath);
        return documents == null ? new LinkedHashMap<>() : documents;
    }

    static void deliver(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
