// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the
// in-memory data.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /**
     * In this stub the returned task is already complete, whereas the real client completes it
     * only after the server confirms the write.
     */
    public Task<Void> setValue(Object value) {
        synchronized (database.values) {
            if (value instanceof ServerValue.Increment) {
                Object old = database.values.get(path);
                long start = (old instanceof Number) ? ((Number) old).longValue() : 0;
                value = start + ((ServerValue.Increment) value).delta;
            }
            database.values.put(path, value);
        }
        return Tasks.forResult(null);
    }

    public Task<DataSnapshot> get() {
        synchronized (database.values) {
            return Tasks.forResult(new DataSnapshot(database.values.get(path)));
        }
    }
}
