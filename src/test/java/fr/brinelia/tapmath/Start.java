/*
 * Finds the launcher class by name from the package manager's launch intent, then builds and sets
 * it up with that same intent. It polls the main looper while the cover is visible, prints by a
 * recursive walk of the decor view, and draws that same view onto a bitmap.
 */
package fr.brinelia.tapmath;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, from the launcher activity that the manifest
 * names: waits until the main menu's cover is gone, prints the texts and buttons that show and
 * saves the screen as target/screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View cover = activity.findViewById(R.id.fondcache);
        // This waits up to 500 rounds of 20 ms, about ten seconds; unlike Screens.waitFor, nothing
        // fails if the cover stays up, and the screen is captured as it is.
        for (int i = 0; i < 500 && cover.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + launcher.getName() + ":");
        print(screen);
        // The bitmap is sized from the decor view as laid out by setup, and createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, whose target folder must
        // already exist; PNG is lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons pass the check above and are bracketed here; for
            // example, a button reading Go prints as [Go].
            System.out.println("  " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
