package fr.brinelia.tapmath;

import com.amplitude.api.Amplitude;
import com.google.firebase.FirebaseApp;

public class Application extends android.app.Application {

    // Set only by MainActivity's InitTask, from the secure preferences.
    public static boolean OPTIONSPACK1BOUGHT = false;
    public static final String LINKTOSTORE = "https://play.google.com/store/apps/details?id=fr.brinelia.tapmath";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Amplitude drops every event logged before it is initialised.
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key));
    }
}
