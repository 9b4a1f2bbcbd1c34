/*
 * Opens the app as a launcher would and follows it from screen to screen for a fixed time, then
 * dumps the visible texts of the final screen and a PNG of it. A new screen is picked up only from
 * an activity the current screen started, so the run ends on the last screen reached that way.
 */
package com.weldalia.mykifamily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the manifest's launcher activity as a device would, against the stand-in server,
 * follows the screens it opens, prints the texts the last one shows and saves a picture of it in target/start.png.
 * Run with `mvn -q test -Dtest=Start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity's class is resolved by name from the launch intent, and the launch
        // intent is passed to it.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // A hundred passes, each with a 20 ms sleep, give the app at least two seconds to move on;
        // any started activity with a component replaces the current screen.
        for (int settle = 0; settle < 100; settle++) {
            waitFor("a moment", () -> true);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Intents without a component are skipped.
            if (next != null && next.getComponent() != null)
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Thread.sleep(20);
        }
        System.out.println("On screen (" + screen.getClass().getSimpleName() + "):");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // The picture takes the decor view's laid-out size, which follows the screen qualifier in
        // Config.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Hidden views and everything inside them are skipped, and empty texts aren't printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
