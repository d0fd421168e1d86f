/*
 * Checks the screen that the main menu's more-games button opens. The first test finds that it
 * loads a fixed page in its web view. It also finds that the page's client sends a store link out
 * as a view intent and leaves a link on the page's own host to the web view, and that the back
 * button closes the screen. The second test clears the active network before opening the screen,
 * to bring out the offline message.
 */
package fr.brinelia.tapmath;

import static fr.brinelia.tapmath.Screens.open;
import static fr.brinelia.tapmath.Screens.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoregamesTest {

    @Test
    public void moreGamesShowsThePageOpensStoreLinksOutsideAndGoesBack() {
        MoregamesActivity page = open(startMenu().get(), R.id.moregamesbutton, MoregamesActivity.class).get();
        WebView webView = page.findViewById(R.id.webView1);
        assertEquals("https://www.examplestudio.example/droid_en_us.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's connectivity reports an active network by default, so the message is
        // expected hidden here.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.nonetworkmessage).getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        String store = "https://play.google.com/store/apps/details?id=example";
        // True means the client dealt with the link itself instead of letting the web view load
        // it, and the intent it started is checked next.
        assertTrue(client.shouldOverrideUrlLoading(webView, store));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(store), outside.getData());
        // A link on the same host returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.examplestudio.example/other.html"));

        page.findViewById(R.id.backButton).performClick();
        // The back button is expected to call finish(), which Robolectric reports through
        // isFinishing.
        assertTrue(page.isFinishing());
    }

    @Test
    public void offlineShowsTheMessage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is set before opening, because the message's visibility is read right after setup,
        // with no later event to update it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MoregamesActivity page = open(startMenu().get(), R.id.moregamesbutton, MoregamesActivity.class).get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.nonetworkmessage).getVisibility());
    }
}
