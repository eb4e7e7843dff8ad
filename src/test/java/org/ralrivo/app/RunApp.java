package org.ralrivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric: does the host's part (permissions, media, the Rest setting),
 * starts MainActivity, lets it run a while and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * The host's part, shared by the tests.
     */
    public static void hostSetup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (System.getProperty("minirest.base") == null) {
            System.setProperty("minirest.base", new File("stubs/server").toURI().toString());
        }
    }

    /**
     * Runs the main looper for the given time in steps, giving background threads real time too.
     */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void runApp() throws Exception {
        hostSetup();
        // Frames follow the clock as it is run below; unpaused, each idle would run the critter's
        // frames, and the clock with them, to the end of its walk.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(5000);
        File file = new File("target/screenshot.png");
        screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
