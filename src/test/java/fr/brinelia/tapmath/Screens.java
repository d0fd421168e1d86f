package fr.brinelia.tapmath;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amplitude.api.Amplitude;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.brinelia.tapmath.model.GameMode;

/** Test helper: opens the screens the way the app does and collects the analytics events. */
class Screens {

    static final List<JSONObject> events = new ArrayList<>();
    private static boolean listening;

    /** Resets the menu's shared state and starts the launcher activity, until its cover is gone. */
    static ActivityController<MainActivity> startMenu() {
        MainActivity.gameMode = GameMode.normal;
        MainActivity.SIGNEDIN = false;
        Arrays.fill(MainActivity.tablemode, false);
        if (!listening) {
            Amplitude.getInstance().setOffline(true);
            Amplitude.getInstance().addEventMiddleware((payload, next) -> {
                synchronized (events) {
                    events.add(payload.event);
                }
                next.run(payload);
            });
            listening = true;
        }
        synchronized (events) {
            events.clear();
        }
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> menu.get().findViewById(R.id.fondcache).getVisibility() != View.VISIBLE);
        return menu;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The analytics event of that name, waiting for Amplitude's thread to log it. */
    static JSONObject event(String name) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (events) {
                for (JSONObject event : events) {
                    if (name.equals(event.optString("event_type"))) found[0] = event.optJSONObject("event_properties");
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks a view and starts the activity that the click started. */
    static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** From the main menu through the game-choice screen's button of a mode, as a player does. */
    static ActivityController<TapMath> startGame(Activity menu, int modeButton) {
        ChoixdujeuActivity choice = open(menu, R.id.gobutton, ChoixdujeuActivity.class).get();
        return open(choice, modeButton, TapMath.class);
    }
}
