package fr.brinelia.tapmath;

import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;

public class Fonctions {

    private static final Random random = new Random();

    // A uniform integer from min to max, both included.
    static int aleatoireint(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    // Shows the view and slides it into its place from above the screen.
    static void appearfromtopwithovershoot(View view, int duration, float tension) {
        appearwithovershoot(view, -view.getResources().getDisplayMetrics().heightPixels, duration, tension);
    }

    // Shows the view and slides it into its place from below the screen.
    static void appearfrombottomwithovershoot(View view, int duration, float tension) {
        appearwithovershoot(view, view.getResources().getDisplayMetrics().heightPixels, duration, tension);
    }

    private static void appearwithovershoot(View view, float fromY, int duration, float tension) {
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(fromY);
        view.animate().translationY(0).setDuration(duration).setInterpolator(new OvershootInterpolator(tension)).start();
    }

    // Subscribes this device to a Firebase Cloud Messaging topic.
    static void subscribeToPushChannel(String channel) {
        FirebaseMessaging.getInstance().subscribeToTopic(channel);
    }
}
