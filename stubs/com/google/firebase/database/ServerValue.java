// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a value that the
// database adds to the number stored at a path.
package com.google.firebase.database;

public class ServerValue {

    static class Increment {
        final long delta;

        Increment(long delta) {
            this.delta = delta;
        }
    }

    public static Object increment(long delta) {
        return new Increment(delta);
    }
}
