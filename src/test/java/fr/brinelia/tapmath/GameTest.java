/*
 * Robolectric tests that drive a real menu and game, checking the falling frame, scoring, levels,
 * game over, saving, reporting and sharing. Time moves only when fall idles the main looper, so
 * the frame stands still between calls. Answers are chosen by comparing a button's text with the
 * game's right answer. Some tests set MainActivity's static tablemode array before starting a
 * game.
 */
package fr.brinelia.tapmath;

import static fr.brinelia.tapmath.Screens.event;
import static fr.brinelia.tapmath.Screens.startGame;
import static fr.brinelia.tapmath.Screens.startMenu;
import static fr.brinelia.tapmath.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** Taps the button that shows the right answer, or the other one. */
    static void answer(TapMath game, boolean right) {
        // The right answer is on button1 when its text equals resultatString. Tapping button1
        // exactly when first equals right gives the wanted answer: first true and right false taps
        // button2.
        boolean first = text(game, R.id.button1text).equals(game.resultatString);
        game.findViewById(first == right ? R.id.button1 : R.id.button2).performClick();
    }

    static void fall(Duration time) {
        // Runs the main looper's tasks due within this span of virtual time, which is when the
        // game's frame moves.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void rightAnswersLiftTheFrameAndScoreAndAWrongOneEndsTheGame() {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        // Removing the zeros leaves nothing, so the score shows only zeros at the start.
        assertEquals("", text(game, R.id.scoretext).replace("0", ""));
        fall(Duration.ofSeconds(3));
        float fallen = game.cadrepositiony;
        // After 3 seconds the frame has fallen more than one increment, so a full increment can be
        // lifted from it in the next check.
        assertTrue(fallen > game.increment);
        answer(game, true);
        // A right answer lifts the frame by exactly one increment, within 0.01.
        assertEquals(fallen - game.increment, game.cadrepositiony, 0.01f);
        assertEquals("1", text(game, R.id.scoretext));
        assertFalse(game.resultatString.isEmpty());

        // Normal goes up a level at 10 points and again at 30.
        game.score = 9;
        // Score 9 plus one right answer reaches 10 and level 1; 29 plus one reaches 30 and level
        // 2.
        answer(game, true);
        assertEquals(1, game.niveaudifficulte);
        game.score = 29;
        answer(game, true);
        assertEquals(2, game.niveaudifficulte);

        // The wrong answer ends the game, and the final score is the 30 left by the last right
        // answer.
        answer(game, false);
        assertTrue(game.findepartie);
        assertEquals(View.VISIBLE, game.findViewById(R.id.popupView).getVisibility());
        assertEquals("30", text(game, R.id.scorefinaltext));
    }

    @Test
    public void theFrameReachingTheAnswersEndsTheGame() {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        // Five seconds are not enough for the frame to reach the answers, but 35 in all are.
        fall(Duration.ofSeconds(5));
        assertFalse(game.findepartie);
        fall(Duration.ofSeconds(30));
        assertTrue(game.findepartie);
        // The game ended because the frame's bottom edge, its position plus its height, passed
        // lpboutonbleu's top margin.
        assertTrue(game.cadrepositiony + game.lpi.height > game.lpboutonbleu.topMargin);
        assertEquals(View.VISIBLE, game.findViewById(R.id.popupView).getVisibility());
    }

    @Test
    public void tableModeAsksOnlyTheCheckedTable() {
        MainActivity menu = startMenu().get();
        MainActivity.tablemode[0] = MainActivity.tablemode[7] = true;
        TapMath game = startGame(menu, R.id.easybutton).get();
        for (int i = 0; i < 20; i++) {
            assertEquals("x", text(game, R.id.operandelabel));
            // Each of the 20 questions is a multiplication with 7 as nbA or nbB.
            assertTrue(game.nbA == 7 || game.nbB == 7);
            answer(game, true);
        }
    }

    @Test
    public void gameOverSavesTheGameAndTheMenuListsIt() {
        ActivityController<MainActivity> menu = startMenu();
        TapMath game = startGame(menu.get(), R.id.normalbutton).get();
        // The menu is stopped while the game runs, so the restart below can show the new score.
        menu.pause().stop();
        for (int i = 0; i < 3; i++) answer(game, true);
        answer(game, false);
        assertEquals("3", text(game, R.id.highscoretext));
        // The best normal score waits in the secure preferences under highscoretosave, for the
        // leaderboard.
        assertEquals(3, MainActivity.securePrefs.getInt("highscoretosave", 0));
        assertEquals(1, game.getSharedPreferences("myDataStorage", Context.MODE_PRIVATE).getInt("gamecount", 0));
        // A game played with all three operations is reported with codeoperations 7.
        assertEquals("7", event("Tap game finished").optString("codeoperations"));

        game.findViewById(R.id.popupokbutton).performClick();
        // The OK button of the game-over popup closes the game.
        assertTrue(game.isFinishing());
        menu.restart();
        assertEquals("3", text(menu.get(), R.id.sc1));

        Helper.logGames(game);
        // logGames writes the saved game to the log under the Helper tag.
        assertTrue(ShadowLog.getLogsForTag("Helper").stream().anyMatch(log -> log.msg.contains("score: 3 typeexxercice=0 codeoperations7")));
    }

    @Test
    public void theFortiethGameSendsAReportAndSubscribesToThePushChannel() {
        MainActivity menu = startMenu().get();
        // A count of 39 makes the next finished game the fortieth, which sends the report.
        menu.getSharedPreferences("myDataStorage", Context.MODE_PRIVATE).edit().putInt("gamecount", 39).commit();
        TapMath game = startGame(menu, R.id.normalbutton).get();
        answer(game, false);
        // The single game ended at 0, and the report's band value is 0.
        assertEquals("0", event("Report at game 40").optString("Tranche de score moyen par 10"));
    }

    @Test
    public void gamesWithATableKeepNoRecord() {
        MainActivity menu = startMenu().get();
        MainActivity.tablemode[0] = MainActivity.tablemode[3] = true;
        TapMath game = startGame(menu, R.id.normalbutton).get();
        answer(game, true);
        answer(game, false);
        // With a table chosen, the game neither shows a high score nor stores one.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.highscoretext).getVisibility());
        assertEquals(0, MainActivity.securePrefs.getInt("highscoretosave", 0));
    }

    @Test
    public void backButtonLeavesTheGame() {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        game.findViewById(R.id.backButton).performClick();
        assertTrue(game.isFinishing());
        float position = game.cadrepositiony;
        fall(Duration.ofSeconds(2));
        // Once the game is left, the frame no longer moves as time passes.
        assertEquals(position, game.cadrepositiony, 0f);
    }

    @Test
    public void theFrameStopsWhileTheGameIsHiddenAndFallsAtOneRateOnReturn() {
        ActivityController<TapMath> controller = startGame(startMenu().get(), R.id.normalbutton);
        TapMath game = controller.get();
        float start = game.cadrepositiony;
        fall(Duration.ofSeconds(2));
        float fallen = game.cadrepositiony - start;
        controller.pause().stop();
        float left = game.cadrepositiony;
        fall(Duration.ofSeconds(2));
        // While the game is stopped, the frame does not move at all.
        assertEquals(left, game.cadrepositiony, 0f);
        controller.restart().resume();
        fall(Duration.ofSeconds(2));
        // After returning, the frame falls about the same distance in 2 seconds as it did before,
        // within two yspeed steps.
        assertEquals(fallen, game.cadrepositiony - left, 2 * game.yspeed);
    }

    @Test
    public void gameOverSharesTheScoreAndRates() {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        answer(game, true);
        answer(game, true);
        answer(game, false);
        game.findViewById(R.id.sharebutton).performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the final score of 2 from the two right answers.
        assertEquals("I scored 2 at Tap Math!", share.getStringExtra(Intent.EXTRA_TEXT));

        game.findViewById(R.id.ratebutton).performClick();
        // Rating opens the store page link.
        assertEquals(Uri.parse(Application.LINKTOSTORE), shadowOf(game).getNextStartedActivity().getData());
    }
}
