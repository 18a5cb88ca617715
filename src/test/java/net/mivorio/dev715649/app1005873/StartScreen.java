/*
 * Launches one activity chosen by the screen system property, runs the services it binds and
 * starts through ScreenServices, prints the visible texts of its view tree and saves a PNG of its
 * decor view. A name without a dot is taken as a class in the app's package, and a full class name
 * is used as it is. The NATIVE graphics mode makes Robolectric draw real pixels, so the saved
 * bitmap shows the laid-out screen.
 */
package net.mivorio.dev715649.app1005873;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (its name matches none of the test run's patterns):
 * {@code mvn -B test -Dtest=StartScreen -Dscreen=Website760028} launches the screen, prints the
 * texts it shows and writes its screenshot to target/<screen>.png. The services a screen binds and
 * starts run as they would on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Website760028");
        // For example, "Website760028" becomes net.mivorio.dev715649.app1005873.Website760028.
        // asSubclass throws ClassCastException if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(screen.contains(".") ? screen
                : "net.mivorio.dev715649.app1005873." + screen).asSubclass(Activity.class);
        // The audio screens bind the player and the cache and start their playlist manager.
        ScreenServices services = new ScreenServices();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        services.run();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + type.getName());
        print(decor);
        // After setup the decor has its window size, so the bitmap matches it. A zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Prints the toolbar title, each shown text and a WebView's page, depth first. */
    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so that subtree is not walked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            System.out.println("toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0
                && !(view.getParent() instanceof Toolbar)) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
