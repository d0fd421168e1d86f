/*
 * Holds one test whose expectations follow BuildConfig.platform: the amazon build must hide the
 * leaderboards button and report "amazon" in the rating event, and any other build must show the
 * button and report "google".
 */
package fr.brinelia.tapmath;

import static fr.brinelia.tapmath.Screens.event;
import static fr.brinelia.tapmath.Screens.startMenu;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.brinelia.tapmath.model.Platform;

/** Runs in both builds: .ci/run runs it again with -Dplatform=amazon. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void theAmazonBuildHasNoLeaderboardsAndReportsItsPlatform() throws Exception {
        MainActivity menu = startMenu().get();
        boolean amazon = BuildConfig.platform == Platform.amazon;
        assertEquals(amazon ? View.INVISIBLE : View.VISIBLE, menu.findViewById(R.id.leaderboardsbutton).getVisibility());
        menu.findViewById(R.id.ratebutton).performClick();
        // event polls until Amplitude's thread has logged the click's event, so this check does
        // not race the analytics queue.
        assertEquals(amazon ? "amazon" : "google", event("Rating launched").getString("system"));
    }
}
