/*
 * Static helpers used across the app: network checks, file downloads into the app's external files
 * directory, mapping the device locale to a language label, analytics logging, the click sound,
 * the stored gem count and random choices for the gem view. A download runs from
 * getFileFromURLAndSave through downloadFile to getHttpConnection, and a file already on disk is
 * not fetched again. logEventAnalytics merges the caller's event properties with the device
 * profile built by getAnalyticsParams. Several methods read static state on MainActivity and
 * Application, such as the sound pool, sign-in flag and secure preferences, so that state must be
 * set up before they run.
 */
package fr.brinelia.tapmath;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.amplitude.api.Amplitude;

import fr.brinelia.tapmath.model.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Helper {

    // --------------------------- IS CONNECTION AVAILABLE?  -----------------------------------------------

    static boolean isConnectionAvailable(Context context)
    {
        // create get service
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // create network info
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // check null for network info
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;

        // A null NetworkInfo means there is no active network, so this returns false, as it does
        // for a network that is neither connected nor connecting.
        return false;
    }

    // ---------------------------  GET ANALYTICS PARAMETERS -----------------------------------------------

    public static Map<String,String> getAnalyticsParams(Context context) {
        // Builds a fresh map of device and user traits that logEventAnalytics attaches to every
        // event.
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences myPrefs = context.getSharedPreferences("myDataStorage", Context.MODE_PRIVATE);
        // The locale's display name is human-readable text, so the checks below match substrings
        // of it rather than language codes.
        String language = context.getResources().getConfiguration().locale.getDisplayName();

        // -- Langue
        params.put("Language","English");
        // Each match overwrites the previous value, so the last matching check wins; for example
        // "English (United Kingdom)" passes no check until "Kingdom" and ends as "UK english",
        // while an unmatched name keeps "English".
        if(language.contains("fran"))
            params.put("Language","French");
        if(language.contains("eutsc"))
            params.put("Language","Deutsch");
        if(language.contains("espa"))
            params.put("Language","Spanish");
        if(language.contains("ita"))
            params.put("Language","Italian");
        if(language.contains("portu"))
            params.put("Language","Portuguese");
        if(language.contains("中国"))
            params.put("Language","Chinese");
        if(language.contains("한국어"))
            params.put("Language","Korean");
        if(language.contains("日本語"))
            params.put("Language","Japanese");
        if(language.contains("Kingdom"))
            params.put("Language","UK english");

        // -- Google play
        params.put("Play Services",(MainActivity.SIGNEDIN)?"YES":"NO");

        // -- OS
        params.put("system",BuildConfig.platform.rawValue());

        // -- Options bought
        params.put("optionspack1bought",(!Application.OPTIONSPACK1BOUGHT)?"NO":"YES");

        // -- Screen size
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
            // The mask keeps only the screen-size bits of screenLayout, so each comparison ignores
            // the other layout flags.
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                params.put("screen size","Large screen");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                params.put("screen size","Normal screen");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                params.put("screen size","Small screen");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                params.put("screen size","Xlarge screen");
            } else params.put("screen size","Undefined screen");
        } else {
            // This branch has no XLARGE case, so an extra-large screen falls through to "Undefined
            // screen" here.
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                params.put("screen size","Large screen");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                params.put("screen size","Normal screen");
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                params.put("screen size","Small screen");
            } else params.put("screen size","Undefined screen");
        }
        // An empty string is sent when no A/B group has been stored under "groupeAB".
        params.put("GroupeAB",myPrefs.getString("groupeAB",""));

        return params;
    }

    // --------------------------- CLICK SOUND  -----------------------------------------------

    public static void playClickSound() {
        // The sound plays only when sound is on and the pool has finished loading, at half volume
        // on both channels, priority 0, no loop and normal rate.
        if (!MainActivity.SOUNDOFF && MainActivity.soundLoaded) {
            MainActivity.soundPool.play(MainActivity.soundClick, 0.5f, 0.5f, 0, 0, 1f);
        }
    }

    // --------------------------- LOG ALL GAMES IN SQLITE DATABASE -----------------------------------------------

    public static void logGames(Context context) {
        // Writes each row of the games cursor to the debug log; the columns are read by index, so
        // they depend on the column order DBAdapter returns.
        DBAdapter db = new DBAdapter(context);
        db.open();
        Cursor c = db.getContacts(true);
        if (c.moveToFirst()) {
            do {
                // Integer.parseInt throws NumberFormatException if column 6 or 8 does not hold
                // digits, which would stop the loop before the cursor is closed.
                Log.d("Helper","game, date:"+c.getString(3)+" score: "+c.getInt(2)+" typeexxercice="+Integer.parseInt(c.getString(6))+" codeoperations"+Integer.parseInt(c.getString(8)));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    // --------------------------- DRAWABLE  -----------------------------------------------

    static Drawable customGetDrawable(Context context,int id) {
        // Passing the context's theme lets theme attributes inside the drawable resolve.
        return ResourcesCompat.getDrawable(context.getResources(), id,context.getTheme());
    }

    // --------------------------- GET LANGUAGE -----------------------------------------------

    static String getLanguage()
    {
        String lang = "en";
        String language = Locale.getDefault().getDisplayName();
        // Each match overwrites lang, so a later check wins over an earlier one, and any name that
        // matches none keeps "en".
        if(language.contains("fran"))
            lang = "fr";
        if(language.contains("eutsc"))
            lang = "de";
        if(language.contains("espa"))
            lang = "es";
        return lang;
    }

    // --------------------------- GET IMAGE -----------------------------------------------

    static Bitmap getImage(Context context,String nameFile) {
        // String concatenation turns the directory into its path text; BitmapFactory.decodeFile
        // returns null when the file is missing or cannot be decoded.
        String rootPath = "" + context.getExternalFilesDir(null);       // gets the external storage directory with the application package name appended
        return BitmapFactory.decodeFile(rootPath + "/" + nameFile);
    }

    // --------------------------- DOWNLOAD FILE FROM URL -----------------------------------------------

    static boolean getFileFromURLAndSave(Context context,String url) {
        String path = "" + context.getExternalFilesDir(null).getAbsolutePath();       // gets the external storage directory with the application package name appended
        // The file name is the text after the last '/', so "a/b/c.png" gives "c.png"; a URL with
        // no '/' gives lastIndexOf -1, so the whole string is used.
        String filename = url.substring(url.lastIndexOf('/') + 1, url.length());

        // An existing file is taken as already downloaded and the method returns true without
        // checking its contents.
        boolean fileExist = new File(path + "/" + filename).exists();
        if (!fileExist) {
            if (!downloadFile(context,url)) {
                // A failed or cut download keeps no file, so a later call downloads again.
                new File(path + "/" + filename).delete();
                return false;
            }
            Log.d("Helper","saved on disk="+filename);
        }
        return true;
    }

    private static boolean downloadFile(Context context,String fileURL) {
        try {
            // getHttpConnection returns null for any response other than 200, so the output file
            // below is still created, left empty, and false is returned.
            InputStream stream = getHttpConnection(fileURL);
            String root = "" + context.getExternalFilesDir(null).getAbsolutePath();       // gets the external storage directory with the application package name appended

            File myDir = new File(root);

            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            String filename = fileURL.substring(fileURL.lastIndexOf('/') + 1, fileURL.length());

            // FileOutputStream replaces any earlier file with this name.
            OutputStream newFileOs = new FileOutputStream(root + "/" + filename);

            // Copies in 4096-byte chunks until read returns -1, writing only the bytesRead bytes
            // filled on each pass.
            byte[] dataBuffer = new byte[4096];
            int bytesRead = 0;
            if (stream != null) {
                while ((bytesRead = stream.read(dataBuffer)) != -1) {
                    newFileOs.write(dataBuffer, 0, bytesRead);
                }
            } else Log.e("helper","downloadfile not found for url="+fileURL);
            newFileOs.close();
            if (stream != null) stream.close();
            else {
                Log.d("download","le stream est nul");
                return false;
            }
            return true;
        } catch (IOException e) {
            Fonctions.logError("Helper","error to get file at url="+fileURL);
            e.printStackTrace();
            return false;
        }
    }

    // --------------------------- HTTP CONNECTION -----------------------------------------------

    static InputStream getHttpConnection(String urlString)
            throws IOException {

        // Stays null unless the server answers 200 OK.
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        try {
            // Errors inside this block, including the cast failing for a non-HTTP URL, are printed
            // and swallowed, so the caller just gets null; errors from new URL or openConnection
            // above still propagate as IOException.
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stream;
    }

    // --------------------------- MOBILE ID -----------------------------------------------

    static String getMobileId(Context context) {
        // Concatenating with "" means the result is never null; a null setting becomes the text
        // "null".
        return ""+Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // --------------------------- READ LANGUAGE -----------------------------------------------

    static String getUserLanguage(Context context) {
        // Matches like getAnalyticsParams but returns short codes; later matches overwrite earlier
        // ones and the default is "en".
        String language = context.getResources().getConfiguration().locale.getDisplayName();
        String userLanguage = "en";
        if(language.contains("fran"))
            userLanguage = "fr";
        if(language.contains("eutsch"))
            userLanguage="de";
        if(language.contains("espa"))
            userLanguage="es";
        if(language.contains("Kingdom"))
            userLanguage="uk";
        if(language.contains("ita"))
            userLanguage="it";
        if(language.contains("portu"))
            userLanguage="pt";
        if(language.contains("中国"))
            userLanguage="zh";
        if(language.contains("한국어"))
            userLanguage="ko";
        if(language.contains("日本語"))
            userLanguage="jp";
        return userLanguage;
    }

    // --------------------------- ARE WE ON TABLET  -----------------------------------------------

    static boolean isIpad()  {
        return false;
    }

    // --------------------------- SET AND GET GEMS NUMBER -----------------------------------------------

    static void setGemsNumber(int number) {
        // The gem count lives in MainActivity.securePrefs under the key "mynumber"; apply updates
        // the in-memory value at once and writes to disk in the background.
        SharedPreferences.Editor editor = MainActivity.securePrefs.edit();
        editor.putInt("mynumber", number);
        editor.apply();
    }

    static int getGemsNumber() {
        // Returns 0 until a count has been stored.
        return MainActivity.securePrefs.getInt("mynumber",0);
    }

    // --------------------------- ANALYTICS EVENT AMPLITUDE -----------------------------------------------

    public static void logEventAnalytics(Context context,String eventname,Map<String,String> eventProperties) {
        // The caller's map, when given, receives the profile entries as well, and a profile key
        // overwrites a caller property of the same name.
        if(eventProperties==null) eventProperties = new HashMap<>();
        Map<String,String> params = getAnalyticsParams(context);
        Set<String> keys = params.keySet();
        for(String currentKey : keys) {
            eventProperties.put(currentKey,params.get(currentKey));
        }
        // The merged map is converted to a JSONObject because Amplitude takes event properties as
        // JSON.
        Amplitude.getInstance().logEvent(eventname,new JSONObject(eventProperties));
    }

    // --------------------------- GET IF WILL SHOW GEM VIEW -----------------------------------------------

    static boolean decideForGemViewShouldShow() {
        // Returns true only when Fonctions.aleatoireint gives 0 for the bounds 0 and
        // Parameters.gemFrequency.
        if(Fonctions.aleatoireint(0,Parameters.gemFrequency)==0) return true;
        return false;
    }

    // --------------------------- GET IF 1 OR 2 GEMS WILL SHOW GEM VIEW -----------------------------------------------

    static int decideForGemViewGemsToShow() {
        int chancesDisproportion = Fonctions.aleatoireint(1,100);
        // Values up to 70 give one gem, higher values give two; for example 70 returns 1 and 71
        // returns 2.
        if(chancesDisproportion<=70) return 1;
        return 2;
    }


}
