/*
 * Starts a BusServer and passes its url in the bus.server system property. It then builds whatever
 * activity the package's launch intent names, runs it for about three seconds, and draws its
 * window into a PNG under target.
 */
package com.telrevan.bus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import busserver.BusServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: runs the app's launcher activity under Robolectric against the server stand-in and
 * writes a picture of its screen. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BusServer server = BusServer.start(0);
        System.setProperty("bus.server", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The launcher comes from the manifest's launch intent, not from a fixed class name.
            // If no launcher is declared, this gives null and the next line throws a
            // NullPointerException.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Each round sleeps 100 ms of real time for background threads, then advances the
            // paused main looper by 100 ms to run what they posted. 30 rounds give about 3
            // seconds.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View screen = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so the window must have been laid out
            // by setup.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + launcher.getSimpleName() + ": " + png);
        } finally {
            // The server is stopped even when drawing or writing fails.
            server.stop();
        }
    }
}
