/*
 * Robolectric tests of gems: offers that appear during play, and paid continues after a game over.
 * Parameters.gemFrequency is a static that every test shares, so each test object saves it when it
 * is built and puts it back after the test. Missed offers are read back from the player's
 * gemsmissed counter in the Firebase Realtime Database.
 */
package fr.brinelia.tapmath;

import static fr.brinelia.tapmath.GameTest.answer;
import static fr.brinelia.tapmath.GameTest.fall;
import static fr.brinelia.tapmath.Screens.text;
import static fr.brinelia.tapmath.Screens.startGame;
import static fr.brinelia.tapmath.Screens.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import fr.brinelia.tapmath.model.Parameters;

@RunWith(RobolectricTestRunner.class)
public class GemsTest {

    /**
     * Captured when the test instance is built, before any test sets the frequency to 0.
     */
    private final int gemFrequency = Parameters.gemFrequency;

    @After
    public void restoreFrequency() {
        // Restores the saved frequency so a value of 0 set by one test does not carry into the
        // next.
        Parameters.gemFrequency = gemFrequency;
    }

    private static long missed(TapMath game) {
        Object count = FirebaseDatabase.getInstance().getReference("players/" + Helper.getMobileId(game) + "/gemsmissed").get().getResult().getValue();
        // A missing key reads as null and counts as 0; a stored count comes back as a Long.
        return count == null ? 0 : (Long) count;
    }

    /** A game whose next question shows a gem offer. */
    private static TapMath gameWithOffer() {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        // With frequency 0, an offer shows about once every 0 + 1 questions, so one right answer
        // brings one up.
        Parameters.gemFrequency = 0;
        answer(game, true);
        assertEquals(View.VISIBLE, game.findViewById(R.id.getGemsView).getVisibility());
        assertEquals("" + game.gemsToWin, text(game, R.id.getGemsLabel));
        return game;
    }

    private static TapMath gameOver(int gems) {
        TapMath game = startGame(startMenu().get(), R.id.normalbutton).get();
        // The balance is set before the wrong answer so the game-over screen shows it.
        Helper.setGemsNumber(gems);
        answer(game, false);
        assertEquals("" + gems, text(game, R.id.gameOverGemsLabel));
        assertEquals(View.VISIBLE, game.findViewById(R.id.continueView).getVisibility());
        return game;
    }

    @Test
    public void aCapturedOfferAddsItsGemsAndIsNotMissed() {
        TapMath game = gameWithOffer();
        long missedBefore = missed(game);
        game.findViewById(R.id.getGemsButton).performClick();
        assertEquals(game.gemsToWin, Helper.getGemsNumber());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.getGemsView).getVisibility());
        // Six seconds pass the offer's time limit, yet a captured offer must not be counted as
        // missed.
        fall(Duration.ofSeconds(6));
        assertEquals(missedBefore, missed(game));
    }

    @Test
    public void anOfferLeftAloneHidesAndCountsAsMissed() {
        TapMath game = gameWithOffer();
        long missedBefore = missed(game);
        // The offer is still up at 3 seconds and gone by 5, and hiding it adds one missed offer.
        fall(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, game.findViewById(R.id.getGemsView).getVisibility());
        fall(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.getGemsView).getVisibility());
        assertEquals(missedBefore + 1, missed(game));
    }

    @Test
    public void aPaidContinueGoesOnPlaying() {
        TapMath game = gameOver(15);
        // The first continue costs 10, so 15 gems leave 5.
        assertEquals("10", text(game, R.id.continueGemLabel));
        game.findViewById(R.id.continueView).performClick();
        assertEquals(5, Helper.getGemsNumber());
        assertFalse(game.findepartie);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.popupView).getVisibility());
        // Both answer buttons accept taps again after the continue.
        assertTrue(game.button1.isClickable() && game.button2.isClickable());
        answer(game, true);
        assertEquals("1", text(game, R.id.scoretext));
        assertEquals(View.VISIBLE, game.findViewById(R.id.cadreView).getVisibility());
    }

    @Test
    public void aContinueWithoutEnoughGemsChangesNothing() {
        // With 5 gems, below the price of 10, the tap leaves the gems, the game-over state and the
        // popup unchanged.
        TapMath game = gameOver(5);
        game.findViewById(R.id.continueView).performClick();
        assertEquals(5, Helper.getGemsNumber());
        assertTrue(game.findepartie);
        assertEquals(View.VISIBLE, game.findViewById(R.id.popupView).getVisibility());
    }

    @Test
    public void theSecondContinueCostsTwenty() {
        TapMath game = gameOver(100);
        game.findViewById(R.id.continueView).performClick();
        answer(game, false);
        // After one continue, the next one costs 20.
        assertEquals("20", text(game, R.id.continueGemLabel));
    }
}
