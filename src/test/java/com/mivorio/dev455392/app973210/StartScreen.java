/*
 * Takes a screen name from the screen system property, Custompage869646 by default, and finds its
 * activity class through the launcher entry. It starts the local content server on the fixed port
 * and opens the screen through ServiceHost. After giving background work about three seconds, it
 * draws the decor view at 480 by 800 into a PNG. It then walks the visible view tree and prints
 * the text and web page addresses it finds.
 */
package com.mivorio.dev455392.app973210;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens a screen through its launcher entry, as Android does, saves a picture of it
 * under target/ and prints its visible text, with the content server's stand-in running. Run as
 * mvn -q test -Dtest=StartScreen [-Dscreen=Audio532252]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Custompage869646");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                ServiceHost.launcher(screen).getComponent().getClassName());
        // The content host's stand-in serves the tracks and feeds the lists name.
        HttpServer content = ContentServer.start(new File("stubs/content"), ContentServer.PORT);
        ServiceHost host = new ServiceHost();
        Activity activity = host.open(type).get();
        // The playlist managers' background work (a feed to expand) ends before the picture.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of a 100 ms sleep plus host.run, about three seconds, so intents
            // started by background work are delivered.
            Thread.sleep(100);
            host.run();
        }
        // Stopped at once before drawing; nothing after this point reaches the server.
        content.stop(0);

        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 480 by 800, the bitmap's size, so the whole
        // tree has a size to draw at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ", picture " + file);
        print(root);
    }

    private static void print(View view) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        // For a WebView, prints the last URL Robolectric's shadow saw it load.
        if (view instanceof WebView)
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
