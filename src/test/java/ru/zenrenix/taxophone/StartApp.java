/*
 * Runs the app under Robolectric with native graphics against a local Server. It follows the
 * launcher's start from screen to screen, then prints the last screen's texts and saves it as a
 * PNG. Each activity is built and set up. StartSequenceTest.reached and StartSequenceTest.started
 * then decide whether another screen was launched, and the loop builds that screen from its
 * intent. The server's port comes from the "port" system property.
 */
package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import server.Server;

/**
 * The README's start command (not part of the test suite): starts the stand-in server and the app
 * from its launcher activity, lets the start sequence run, prints each screen reached and the texts
 * on the last one, and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        // Integer.getInteger reads the JVM system property "port", so -Dport=8080 passes 8080 and
        // an unset property passes the default 0.
        Server server = Server.start(Integer.getInteger("port", 0));
        // Both location permissions are granted before any activity is built, so the launcher
        // finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = Robolectric.buildActivity(InitialActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getName());
        // The loop goes on only while reached returns non-null and the last started intent names a
        // component. An intent without a component ends the walk, because Class.forName below
        // needs a class name.
        while (StartSequenceTest.reached(screen, "") != null && StartSequenceTest.started.getComponent() != null) {
            Intent next = StartSequenceTest.started;
            // The next activity is built with the very intent that started it, so its extras reach
            // it as in a real launch. The cast is unchecked and assumes the named class is an
            // Activity.
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            System.out.println("screen: " + screen.getClass().getName());
        }
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. A width or height of zero makes
        // Bitmap.createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and target/ must already exist there.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("picture: target/screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth-first and prints each view before its children. A view that is
     * INVISIBLE or GONE is skipped together with its whole subtree. Buttons and EditTexts also
     * subclass TextView, so their non-empty texts are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
