// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
// which is not served here. Only the members the app calls; the data stays in this process's
// memory, keyed by path.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> values = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
