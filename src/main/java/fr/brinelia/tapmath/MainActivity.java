/*
 * Shows the title screen with the top five local scores for the current game mode, the sound
 * toggle, and buttons that lead to mode choice, store rating, more games and the leaderboards.
 * onCreate loads shared sounds into a static pool and starts a background load of the secure
 * preferences. Sign-in and sign-out switch the SIGNEDIN flag and the two button states. onResume
 * and a successful sign-in both call reportscores, which sends pending high scores from the secure
 * preferences only once that load has finished. Other activities read the static sound, mode and
 * preference fields.
 */
package fr.brinelia.tapmath;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.securepreferences.SecurePreferences;

import fr.brinelia.tapmath.model.GameMode;
import fr.brinelia.tapmath.model.Platform;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

	/**
	 * Holds the loaded sounds for every screen; the soundX fields are the ids returned by its load
	 * calls.
	 */
	public static SoundPool soundPool;
	private ImageView barresound;
	/**
	 * Mirrors the "SOUNDOFF" entry in the "myDataStorage" preferences; every click handler checks
	 * it before playing.
	 */
	public static boolean SOUNDOFF;
	public static int soundClick;
	/**
	 * Set to false only when the click sound asset fails to open; the other sounds leave their id
	 * unset on failure.
	 */
	public static boolean soundLoaded = true;
	public static int soundjump;
	public static int soundbulbhorn;
	public static int soundCouiccouic;
	public static GameMode gameMode = GameMode.normal;
	public static boolean[] tablemode = new boolean[10];
	public static boolean[] avecoperande = new boolean[3];
	/**
	 * Stays null until InitTask has built it in the background, so readers must check for null.
	 */
	public static SharedPreferences securePrefs;

	ImageView fondCache;

	TextView l1,sc1,l2,sc2,l3,sc3,l4,sc4,l5,sc5;

	Button goButton;
	
	ImageView levelView;

	Button soundbutton;
	Button ratebutton;
	Button leaderboardsbutton;
	Button moregamesbutton;
	
	final int RC_UNUSED = 5001;
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_LEADERBOARD_UI = 9004;
	GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
	
	Button signinButton;
	Button signoutButton;
	/**
	 * Set only by setSignedIn, setNotSignedIn and the sign-out button; reportscores needs it true.
	 */
	public static boolean SIGNEDIN;
	/**
	 * Replaced in onCreate by Helper.getAnalyticsParams; the click handlers read the field when
	 * clicked, so they see the replacement map.
	 */
	Map<String, String> gameParams = new HashMap<>();
	private static final String TAG = "MainActivity";
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Fills the five score labels from the database rows sorted by score for the current mode
	 * (normal 0, easy 1, hardcore 2), reading column 2 of each row.
	 */
	void gethighscores()
	{
		// Slots with no row keep 0, so with three stored scores sc4 and sc5 show "0".
		int highscores[] = {0,0,0,0,0};
		DBAdapter DBaccess = new DBAdapter(this);
		int subgameint = 0;
		if (gameMode == GameMode.easy) subgameint = 1;
		if (gameMode == GameMode.hardcore) subgameint = 2;
		
		DBaccess.open();
		Cursor C = DBaccess.getContactsSortedbyscore(subgameint);
		C.moveToFirst();
		// Caps the loop at five so a larger table doesn't overflow the array and an empty one
		// skips it.
		int niveaumax = Math.min(C.getCount(), 5);
		for (int i = 0;i<niveaumax;i++)
		{
			C.moveToPosition(i);
			highscores[i] = C.getInt(2);
		}
		sc1.setText(String.format(Locale.getDefault(), "%d", highscores[0]));
		sc2.setText(String.format(Locale.getDefault(), "%d", highscores[1]));
		sc3.setText(String.format(Locale.getDefault(), "%d", highscores[2]));
		sc4.setText(String.format(Locale.getDefault(), "%d", highscores[3]));
		sc5.setText(String.format(Locale.getDefault(), "%d", highscores[4]));
		// The cursor is closed before the adapter so the database isn't closed under an open
		// cursor.
		C.close();
		DBaccess.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintap);
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		fondCache = (ImageView) findViewById(R.id.fondcache);
		fondCache.setVisibility(View.VISIBLE);
		// Clearing it before the task starts makes reportscores skip submission until the
		// background load has finished.
		securePrefs = null;
		// The string argument is ignored by doInBackground; the cover image stays visible until
		// the task ends.
		new InitTask().execute("Any parameters my download task needs here");

		levelView = (ImageView)findViewById(R.id.levelView);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The pool is static so other activities can play the same sounds. It allows up to 30
		// simultaneous streams. The pool of an earlier instance of this screen is released first.
		if (soundPool != null) soundPool.release();
		soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
        {
            try {
                AssetManager assetManager = getAssets();
                AssetFileDescriptor assetFileDescriptor = assetManager
                        .openFd("click_start.wav");
                // Priority 1 is passed to SoundPool.load; the returned id is what play calls use
                // later.
                soundClick = soundPool.load(assetFileDescriptor, 1);
            } catch (IOException e) {
                soundLoaded = false;
            }
        }

		{
			try {
				AssetManager assetManager1 = getAssets();
				AssetFileDescriptor assetFileDescriptor1 = assetManager1.openFd("jump1.wav");
				soundjump = soundPool.load(assetFileDescriptor1, 1);
			} catch (IOException e) {
			}
		}

		{
			try {
				AssetManager assetManager1 = getAssets();
				AssetFileDescriptor assetFileDescriptor1 = assetManager1.openFd("bulbhorn.wav");
				soundbulbhorn = soundPool.load(assetFileDescriptor1, 1);
			} catch (IOException e) {
			}
		}

		{
			try {
				AssetManager assetManager1 = getAssets();
				AssetFileDescriptor assetFileDescriptor1 = assetManager1.openFd("couiccouic.wav");
				soundCouiccouic = soundPool.load(assetFileDescriptor1, 1);
			} catch (IOException e) {
			}
		}

		// No-animation flag on the game intent; the go button itself opens the mode choice screen.
		final Intent intentTapmath = new Intent(this, TapMath.class);
		intentTapmath.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		final Intent intentChoixdujeu = new Intent(this, ChoixdujeuActivity.class);

		goButton = (Button) findViewById(R.id.gobutton);
		goButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					// Plays at half volume on both channels, priority 0, no loop, normal rate;
					// every button uses the same call.
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				startActivity(intentChoixdujeu);
			}

		});
		
		leaderboardsbutton = (Button) findViewById(R.id.leaderboardsbutton); 
		leaderboardsbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				// Logged to both the project's analytics helper and Firebase, and flagged on the
				// Firebase player entry.
				Helper.logEventAnalytics(getApplicationContext(), "Leaderboards Button pressed", gameParams);
				FirebaseHelper.getShared().playerSetBool(true, "leaderboards");
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "leaderboards");
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, "leaderboards");
				params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
				onShowLeaderboardsRequested();

			}
		});

		moregamesbutton = (Button) findViewById(R.id.moregamesbutton);
		moregamesbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				Helper.logEventAnalytics(getApplicationContext(), "More games", gameParams);
				FirebaseHelper.getShared().playerSetBool(true, "moregames");
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "moreGames");
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, "moreGames");
				params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
				final Intent intentMoreGames = new Intent(MainActivity.this, MoregamesActivity.class);
				startActivity(intentMoreGames);
			}
		});

		signinButton = (Button) findViewById(R.id.sign_in_button);
		signinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				Helper.logEventAnalytics(getApplicationContext(), "Sign in pressed", gameParams);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);
				// The result arrives in onActivityResult under RC_SIGN_IN.
				startSignInIntent();
			}
		});

		signoutButton = (Button) findViewById(R.id.sign_out_button);
		signoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				gameParams.put("Play Services", "NO");
				Helper.logEventAnalytics(getApplicationContext(), "Sign out pressed", gameParams);
				// The sign-out request is asynchronous; the buttons and flag are switched here at
				// once without waiting for it.
				signOut();
				signinButton.setVisibility(View.VISIBLE);
				signoutButton.setVisibility(View.INVISIBLE);
				SIGNEDIN = false;
			}
		});

		ratebutton = (Button) findViewById(R.id.ratebutton); 
		ratebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SOUNDOFF) {
					soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The target address comes from Application.LINKTOSTORE and opens in whatever app
				// handles ACTION_VIEW.
				intent.setData(Uri.parse(Application.LINKTOSTORE));
				gameParams.put("origin", "main screen");
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "rate");
				params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen");
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
				FirebaseHelper.getShared().playerSetBool(true, "ratinglaunched");
				Helper.logEventAnalytics(getApplicationContext(), "Rating launched", gameParams);
				startActivity(intent);
			}
		});

		barresound = (ImageView) findViewById(R.id.barresound); 

		soundbutton = (Button) findViewById(R.id.soundbutton); 
		soundbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Flips the flag, shows the strike bar when muted and saves it with apply, which
				// writes in the background.
				SOUNDOFF = !SOUNDOFF;

				if (SOUNDOFF) {

					barresound.setVisibility(View.VISIBLE);
				} else {
					barresound.setVisibility(View.INVISIBLE);
				}
				SharedPreferences settings = getSharedPreferences("myDataStorage",MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("SOUNDOFF", SOUNDOFF);

				editor.apply();
				// The click is played only when sound has just been turned back on, so muting
				// stays silent.
				if (!SOUNDOFF) soundPool.play(soundClick, 0.5f, 0.5f, 0, 0, 1f);
			}

		});


		l1 = (TextView) findViewById(R.id.l1);
		sc1 = (TextView) findViewById(R.id.sc1);
		l2 = (TextView) findViewById(R.id.l2);
		sc2 = (TextView) findViewById(R.id.sc2);
		l3 = (TextView) findViewById(R.id.l3);
		sc3 = (TextView) findViewById(R.id.sc3);
		l4 = (TextView) findViewById(R.id.l4);
		sc4 = (TextView) findViewById(R.id.sc4);
		l5 = (TextView) findViewById(R.id.l5);
		sc5 = (TextView) findViewById(R.id.sc5);


		// The same asset font is applied to the go button and all ten score views.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/8bitoperator.ttf");
		goButton.setTypeface(font);
		l1.setTypeface(font);
		sc1.setTypeface(font);
		l2.setTypeface(font);
		sc2.setTypeface(font);
		l3.setTypeface(font);
		sc3.setTypeface(font);
		l4.setTypeface(font);
		sc4.setTypeface(font);
		l5.setTypeface(font);
		sc5.setTypeface(font);

		SharedPreferences settings = getSharedPreferences("myDataStorage",MODE_PRIVATE);
		// Restores the saved mute state, defaulting to sound on.
		SOUNDOFF = settings.getBoolean("SOUNDOFF", false);
		if (SOUNDOFF) {
			barresound.setVisibility(View.VISIBLE);		} else {
			barresound.setVisibility(View.INVISIBLE);
		}

		gameParams = Helper.getAnalyticsParams(this);
		
		// Starts in the signed-out layout; setSignedIn switches it after a successful interactive
		// sign-in.
		signinButton.setVisibility(View.VISIBLE);
		signoutButton.setVisibility(View.INVISIBLE);

		// Amazon builds hide the leaderboards button, and onResume only reports scores on Google
		// builds.
		if (BuildConfig.platform == Platform.amazon) {
			leaderboardsbutton.setVisibility(View.INVISIBLE);
		}

		// All three operand flags are reset to true each time this screen is created.
		avecoperande[0] = true;
		avecoperande[1] = true;
		avecoperande[2] = true;

		// Creates the player entry before incrementing its session counter.
		FirebaseHelper.getShared().createFirebasePlayerEntry(getApplicationContext());
		FirebaseHelper.getShared().playerIncrementKey("sessions");
		if (Application.OPTIONSPACK1BOUGHT) {
            FirebaseHelper.getShared().playerSetBool(true, "optionspack1");
        }
	}

	// Loads the secure preferences off the UI thread, then hides the cover image.
	private class InitTask extends AsyncTask<String, Void, Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {
			// Building SecurePreferences runs in doInBackground, and the purchase flag is read
			// from it here.
			securePrefs = new SecurePreferences(getApplicationContext());
			Application.OPTIONSPACK1BOUGHT = securePrefs.getBoolean("optionspack1bought", false);

			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after loading, revealing the menu beneath the cover.
			fondCache.setVisibility(View.INVISIBLE);
		}
	}
	
	void signoutmessage()
	{
		Toast message = Toast.makeText(MainActivity.this,getString(R.string.signed_out_greeting),Toast.LENGTH_LONG);
		message.show();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Silent sign-in runs on every resume; reportscores still depends on SIGNEDIN, which that
        // path does not set.
        signInSilently();
        if (BuildConfig.platform == Platform.google) {
            reportscores();
        }
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    }
	
    @Override protected void onStart() {
    	super.onStart();
    	// Runs on each start so scores and mode badge reflect a game just played or a mode just
    	// chosen.
    	gethighscores();
		// Normal mode leaves the badge hidden; easy and hardcore show their own image.
		levelView.setVisibility(View.INVISIBLE);
		if (gameMode == GameMode.easy) {levelView.setVisibility(View.VISIBLE); levelView.setImageDrawable(Helper.customGetDrawable(this, R.drawable.easy));}
		if (gameMode == GameMode.hardcore) {levelView.setVisibility(View.VISIBLE); levelView.setImageDrawable(Helper.customGetDrawable(this, R.drawable.hard));}
    }

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void signInSilently() {
    	GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        // Attempts silent sign-in only when the last account lacks the game sign-in scopes.
        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(this),
                signInOption.getScopeArray())) {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOption);
            signInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {

                            if (task.isSuccessful()) {
                            	// The account is kept in a local; buttons and SIGNEDIN change only
                            	// through the interactive path or sign-out.
                            	GoogleSignInAccount signedInAccount = task.getResult();
                            }
                        }
                    });
        }
    }

    
    private void startSignInIntent() {
        startActivityForResult(GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(),
                RC_SIGN_IN);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // Only RC_SIGN_IN results are handled; the leaderboard screen's result goes no further
            // than super.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
            	GoogleSignInAccount signedInAccount = result.getSignInAccount();
                setSignedIn();
            } else {

                setNotSignedIn();
                
                String message = result.getStatus().getStatusMessage();
                // Falls back to a string resource when the status has no message, so the dialog
                // never shows empty.
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.signin_other_error);
                }
                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
            }
        }
    }
    
    private void signOut() {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        signInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // at this point, the user is signed out.
                    	MainActivity.this.signoutmessage();
                    }
                });
    }


    private void setSignedIn() {
    	signoutButton.setVisibility(View.VISIBLE);
        signinButton.setVisibility(View.INVISIBLE);
        SIGNEDIN = true;
        gameParams.put("Play Services", "YES");
        Log.v(TAG, "Signed in success yes");

        // Sends any scores saved while signed out right after signing in.
        reportscores();
    }
    
    private void setNotSignedIn() {
        Log.d(TAG, "Signed in failed");
        signinButton.setVisibility(View.VISIBLE);
        signoutButton.setVisibility(View.INVISIBLE);
        SIGNEDIN = false;
        gameParams.put("Play Services", "NO");
    }

    private boolean isSignedIn() {
        return SIGNEDIN;
    }

    void onShowLeaderboardsRequested() {
        // Needs a last signed-in account; otherwise it only logs a warning and nothing opens.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this,GoogleSignIn.getLastSignedInAccount(this));
            leaderboardsClient.getLeaderboardIntent(getString(R.string.leaderboard_standard))
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // The leaderboard UI is opened only if the intent request succeeds;
                            // failures are silently ignored.
                            startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
        } else {
        	Log.w(TAG, "User is not logged in for Leaderboards");

        }
    }

    // Submits any pending high scores to the leaderboards, then clears them.
    void reportscores()
    {
        // Submits nothing unless both SIGNEDIN is true and a Google account exists, and the secure
        // preferences are loaded.
        int highscore = 0;
        SharedPreferences.Editor editor;
        if (isSignedIn() && (GoogleSignIn.getLastSignedInAccount(this) != null)) {
            Log.d(TAG, "Report score: User IS logged in");
			if (securePrefs != null) {
				editor = securePrefs.edit();
				// A key at 0 means nothing is pending; e.g. highscoretosave = 120 is submitted to
				// the standard board and reset to 0, so the next call skips it.
				if (securePrefs.getInt("highscoretosave", 0) > 0) {
					highscore = securePrefs.getInt("highscoretosave", highscore);
					Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getString(R.string.leaderboard_standard), highscore);
					Log.d(TAG, "just reported:" + highscore);
					// The reset is made right after the submit call, without waiting for its
					// outcome.
					editor.putInt("highscoretosave", 0);
				}
				if (securePrefs.getInt("highscoretosaveeasy", 0) > 0) {
					highscore = securePrefs.getInt("highscoretosaveeasy", highscore);
					Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getString(R.string.leaderboard_easy), highscore);
					Log.d(TAG, "just reported in easy:" + highscore);
					editor.putInt("highscoretosaveeasy", 0);
				}
				if (securePrefs.getInt("highscoretosavehardcore", 0) > 0) {
					highscore = securePrefs.getInt("highscoretosavehardcore", highscore);
					Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getString(R.string.leaderboard_hardcore), highscore);
					Log.d(TAG, "just reported in hardcore:" + highscore);
					editor.putInt("highscoretosavehardcore", 0);
				}
				// All three resets are written together in one apply.
				editor.apply();

			}
		} else {
            Log.d(TAG, "Report score: User not logged in");
        }
    }

}
