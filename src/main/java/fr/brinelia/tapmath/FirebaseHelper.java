/*
 * Keeps one shared reference to this device's node under players/ in the Firebase Realtime
 * Database and writes counters, flags and numbers to its child keys. createFirebasePlayerEntry
 * must run first, since every writer goes through the reference it sets.
 */
package fr.brinelia.tapmath;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

/**
 * The player's entry in the Firebase Realtime Database, under players/ and this device's id.
 */
public class FirebaseHelper {

    private static final FirebaseHelper shared = new FirebaseHelper();

    private DatabaseReference playerReference;

    public static FirebaseHelper getShared() {
        return shared;
    }

    public void createFirebasePlayerEntry(Context context) {
        playerReference = FirebaseDatabase.getInstance().getReference("players").child(Helper.getMobileId(context));
    }

    /**
     * The server adds one to the stored value, so increments sent from separate sessions are not
     * lost.
     */
    public void playerIncrementKey(String key) {
        playerReference.child(key).setValue(ServerValue.increment(1));
    }

    public void playerSetBool(boolean value, String key) {
        playerReference.child(key).setValue(value);
    }

    public void playerSetInt(int value, String key) {
        playerReference.child(key).setValue(value);
    }
}
