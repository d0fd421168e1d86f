/*
 * Robolectric tests of the main menu and the choice screen. They cover the top-five score list,
 * the sound switch, the operation, table and mode choices, rating, Google sign-in and sign-out,
 * leaderboard submission and analytics. Games are seeded straight into DBAdapter. MainActivity's
 * static fields, such as gameMode, SIGNEDIN and securePrefs, are set or read directly.
 */
package fr.brinelia.tapmath;

import static fr.brinelia.tapmath.Screens.event;
import static fr.brinelia.tapmath.Screens.open;
import static fr.brinelia.tapmath.Screens.startMenu;
import static fr.brinelia.tapmath.Screens.text;
import static fr.brinelia.tapmath.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.brinelia.tapmath.model.GameMode;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static String[] scores(Activity menu) {
        // The five score labels in list order, best first.
        return new String[]{text(menu, R.id.sc1), text(menu, R.id.sc2), text(menu, R.id.sc3), text(menu, R.id.sc4), text(menu, R.id.sc5)};
    }

    @Test
    public void menuListsTheBestFiveGamesOfTheModeWithAllOperations() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Six normal games, with gamemode 0 and codeoperations 7; only five of them fit the list.
        for (int score : new int[]{12, 40, 7, 33, 25, 18}) db.insertContact("Player 1", score, "today", "0", "0", "0", "0", "7");
        // The score of 90 has codeoperations 3, so the sorted query, which keeps only 7, leaves it
        // out.
        db.insertContact("Player 1", 90, "today", "0", "0", "0", "0", "3");
        // The score of 80 is an easy game, with gamemode 1, so it shows only in the easy list.
        db.insertContact("Player 1", 80, "today", "0", "0", "1", "0", "7");
        db.close();

        ActivityController<MainActivity> controller = startMenu();
        MainActivity menu = controller.get();
        // The normal list runs from 40 down to 12, leaving out the lowest game, 7, and the 90 and
        // the 80.
        assertArrayEquals(new String[]{"40", "33", "25", "18", "12"}, scores(menu));
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.levelView).getVisibility());
        assertTrue(MainActivity.soundLoaded);
        assertNotNull(MainActivity.securePrefs);

        MainActivity.gameMode = GameMode.easy;
        // Restarting the menu reloads the list for the easy mode; empty slots read 0, and
        // levelView now shows.
        controller.pause().stop().restart();
        assertArrayEquals(new String[]{"80", "0", "0", "0", "0"}, scores(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.levelView).getVisibility());
    }

    @Test
    public void soundButtonTurnsTheSoundOffAndTheChoiceIsKept() {
        MainActivity menu = startMenu().get();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.barresound).getVisibility());
        menu.findViewById(R.id.soundbutton).performClick();
        // SOUNDOFF becomes true, and barresound becomes visible.
        assertTrue(MainActivity.SOUNDOFF);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.barresound).getVisibility());

        // A new menu reads the choice back, so the sound stays off and barresound stays visible.
        MainActivity next = startMenu().get();
        assertTrue(MainActivity.SOUNDOFF);
        assertEquals(View.VISIBLE, next.findViewById(R.id.barresound).getVisibility());
        next.findViewById(R.id.soundbutton).performClick();
        // Turning the sound back on stores false; true is the default here, so the check fails if
        // the key is missing.
        assertFalse(next.getSharedPreferences("myDataStorage", Context.MODE_PRIVATE).getBoolean("SOUNDOFF", true));
    }

    @Test
    public void choiceScreenSetsOperationsTablesAndModeThenStartsTheGame() {
        MainActivity menu = startMenu().get();
        ChoixdujeuActivity choice = open(menu, R.id.gobutton, ChoixdujeuActivity.class).get();
        CheckBox plus = choice.findViewById(R.id.checkplus), minus = choice.findViewById(R.id.checkminus), fois = choice.findViewById(R.id.checkfois);
        // All three operations start checked.
        assertTrue(plus.isChecked() && minus.isChecked() && fois.isChecked());
        plus.performClick();
        minus.performClick();
        fois.performClick();
        // Unchecking the last operation is undone, so times stays checked and only slot 2 is true.
        assertTrue(fois.isChecked());
        assertArrayEquals(new boolean[]{false, false, true}, MainActivity.avecoperande);

        CheckBox seven = choice.findViewById(R.id.checktable7);
        seven.performClick();
        // Checking table 7 turns table mode on.
        assertTrue(MainActivity.tablemode[0] && MainActivity.tablemode[7]);
        seven.performClick();
        // Unchecking 7, the only checked table, turns table mode off again.
        assertFalse(MainActivity.tablemode[0]);

        choice.findViewById(R.id.hardcorebutton).performClick();
        assertEquals(GameMode.hardcore, MainActivity.gameMode);
        Intent game = shadowOf(choice).getNextStartedActivity();
        assertEquals(TapMath.class.getName(), game.getComponent().getClassName());
        // The flags are exactly FLAG_ACTIVITY_NO_ANIMATION and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, game.getFlags());
        // The choice screen closes behind the game.
        assertTrue(choice.isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        MainActivity menu = startMenu().get();
        menu.findViewById(R.id.ratebutton).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(Application.LINKTOSTORE), store.getData());
        // The rating event records its origin as the main screen.
        assertEquals("main screen", event("Rating launched").getString("origin"));
    }

    @Test
    public void signInSwapsTheButtonsAndSignOutShowsTheToast() {
        MainActivity menu = startMenu().get();
        menu.findViewById(R.id.sign_in_button).performClick();
        // Sign-in starts Play services' SignInHubActivity for a result, and the test answers it
        // with a default account.
        Intent signIn = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));
        shadowOf(menu).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        assertTrue(MainActivity.SIGNEDIN);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_out_button).getVisibility());
        // After sign-in, sign-out is shown and sign-in is hidden.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());

        menu.findViewById(R.id.sign_out_button).performClick();
        assertFalse(MainActivity.SIGNEDIN);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());
        // The toast may appear later, so waitFor keeps checking until it shows.
        waitFor(() -> menu.getString(R.string.signed_out_greeting).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedSignInShowsTheErrorDialog() {
        MainActivity menu = startMenu().get();
        menu.findViewById(R.id.sign_in_button).performClick();
        // A cancelled result with no data counts as a failed sign-in.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(MainActivity.SIGNEDIN);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the signin_other_error message.
        assertEquals(menu.getString(R.string.signin_other_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leaderboardsOpenTheStandardBoardAndPendingScoresAreSubmittedOnce() {
        ActivityController<MainActivity> controller = startMenu();
        MainActivity menu = controller.get();
        // Pending scores are 42 for easy and 17 for standard, with none for hardcore.
        MainActivity.securePrefs.edit().putInt("highscoretosaveeasy", 42).putInt("highscoretosave", 17).commit();
        MainActivity.SIGNEDIN = true;
        // The SIGNEDIN flag alone, without an account in Play services' store, submits nothing, so
        // the pending easy score stays.
        controller.pause().resume();
        assertEquals(42, MainActivity.securePrefs.getInt("highscoretosaveeasy", 0));

        // Play services' own sign-in store, as its sign-in screen leaves it.
        zbn.zbc(menu).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.createDefault());
        // Once an account is stored, resuming submits each pending score to its board and sets the
        // key to 0. The default of -1 in the checks shows the keys were set to 0, not removed.
        controller.pause().resume();
        assertEquals(Long.valueOf(42), LeaderboardsClient.bestScore(menu.getString(R.string.leaderboard_easy)));
        assertEquals(Long.valueOf(17), LeaderboardsClient.bestScore(menu.getString(R.string.leaderboard_standard)));
        // Nothing was pending for hardcore, so its board has no score.
        assertNull(LeaderboardsClient.bestScore(menu.getString(R.string.leaderboard_hardcore)));
        assertEquals(0, MainActivity.securePrefs.getInt("highscoretosaveeasy", -1));
        assertEquals(0, MainActivity.securePrefs.getInt("highscoretosave", -1));

        menu.findViewById(R.id.leaderboardsbutton).performClick();
        // The looper is run so the leaderboard request completes before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent board = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(menu.getString(R.string.leaderboard_standard), board.getStringExtra("leaderboardId"));
    }

    @Test
    public void buttonsLogAnalyticsWithTheSharedParametersAndThePlayerEntry() throws Exception {
        MainActivity menu = startMenu().get();
        String player = "players/" + Helper.getMobileId(menu) + "/";
        // The sessions count after the first menu start.
        Object sessions = FirebaseDatabase.getInstance().getReference(player + "sessions").get().getResult().getValue();
        startMenu();
        // A second menu start adds one to the sessions counter.
        assertEquals((Long) sessions + 1, FirebaseDatabase.getInstance().getReference(player + "sessions").get().getResult().getValue());

        menu.findViewById(R.id.moregamesbutton).performClick();
        JSONObject properties = event("More games");
        assertEquals("English", properties.getString("Language"));
        assertEquals("NO", properties.getString("Play Services"));
        // The shared parameters report English, no Play services, no options pack, and the build's
        // platform name as system.
        assertEquals("NO", properties.getString("optionspack1bought"));
        assertEquals(BuildConfig.platform.rawValue(), properties.getString("system"));
        // The more games button also sets the player's moregames flag to true.
        assertEquals(true, FirebaseDatabase.getInstance().getReference(player + "moregames").get().getResult().getValue());
    }
}
