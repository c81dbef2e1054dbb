/*
 * Builds the launcher activity from the manifest's launch intent, draws its decor view into an
 * ARGB bitmap of the view's laid-out size and writes it as a lossless PNG, then prints the
 * activity name and the file path. It asserts nothing, so it passes whenever the launch and the
 * drawing do not throw.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, standing for the phone (README: mvn test -Dtest=StartApp):
 * opens the launcher's activity as the phone's launcher would and writes a picture of its first
 * screen to target/first-screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup's layout pass. At 360x640 dp and xhdpi (2x),
        // the bitmap is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file goes to the target folder of the working directory, which
        // must already exist.
        File picture = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; its first screen: " + picture.getAbsolutePath());
    }
}
