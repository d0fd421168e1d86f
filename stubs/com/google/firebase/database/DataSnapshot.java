// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the value read at a
// path, null where nothing was written.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
