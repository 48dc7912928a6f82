/*
 * Runs the app as Android would start it, against the local channel server that AppRule starts,
 * and then records what the app shows. If the start.uri property is set, AdSchemeActivity runs on
 * that link first, and the activity it started becomes the one to launch; otherwise the package's
 * launch intent is used. The main looper then runs for start.millis (8000 ms by default). If the
 * shown activity started one more activity, that one is shown instead. Its decor view is drawn
 * into target/screen.png, and every visible non-empty text in the view tree is printed.
 */
package com.belroto.partneratarikafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroto.partneratarikafa.activities.AdSchemeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (not a test; the test command leaves it out): the channel stand-in on 127.0.0.1, then the app
 * as Android starts it, from the launcher or through the deep link in -Dstart.uri. It lets the app load, saves
 * the screen to target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        System.out.println("Channel stand-in on " + app.server.getBase());
        String uri = System.getProperty("start.uri", "");
        Intent launch = app.application.getPackageManager().getLaunchIntentForPackage(app.application.getPackageName());
        if (!uri.isEmpty()) {
            Robolectric.buildActivity(AdSchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
            // The intent the link activity started replaces the launcher intent, so the app opens
            // where the link leads.
            launch = shadowOf(app.application).getNextStartedActivity();
        }
        // The class is looked up by the name in the intent's component, so the launcher path and
        // the deep-link path use the same code.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup().visible();
        final long end = System.currentTimeMillis() + Long.getLong("start.millis", 8000);
        // The condition turns true only after the deadline, so this runs the main looper in 50 ms
        // steps for the whole time; start.millis has to stay under the 10 s limit of waitFor, or
        // the wait ends in its AssertionError.
        app.waitFor(() -> System.currentTimeMillis() > end);
        Activity shown = controller.get();
        Intent next = shadowOf(app.application).getNextStartedActivity();
        // Only one further start is followed: if the first activity started another, that one is
        // built and shown instead.
        if (next != null) shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        // One more looper pass lets the activity now shown settle before it is drawn.
        app.waitFor(() -> true);

        View screen = shown.getWindow().getDecorView();
        // Math.max(1, ...) keeps the size above zero, which createBitmap rejects, when the view
        // has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + shown.getClass().getSimpleName() + " saved to target/screen.png; its texts:");
        print(screen);
    }

    /**
     * Walks the tree depth first and skips whole subtrees that are not VISIBLE, printing each
     * TextView that has text, indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
