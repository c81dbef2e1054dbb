/*
 * Robolectric tests of the capture path: launching MainActivity, starting ScreenShotService
 * through the permission and consent chain, tapping or dragging the floating icon, and checking
 * the files written to the Private Screenshot folder and the list. A frame is put on the screen by
 * drawing straight onto the service's ImageReader surface. Taps go through
 * FloatingView.dispatchTouchEvent, and then the main looper is run so that posted work and the
 * save finish. PhoneTest resets the static state of the activity and service after each test.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import util.FloatingView;
import util.FormatSettings;
import util.ScreenshotFormat;

/**
 * Native graphics make drawn frames and bitmap encoding produce real pixels; one test runs in
 * legacy mode instead.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends PhoneTest {

    @Before
    public void saveInline() {
        // The save task runs at once, so that its result is there when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void openingTheAppShowsTheSwitchOffAndTheSavedScreenshots() throws Exception {
        // mkdirs returns false if the folder already exists, so each test must start without it.
        // The two files have different extensions and both are expected in the list, so the list
        // is not filtered by format.
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "Screenshot_a.png").createNewFile());
        assertTrue(new File(folder, "Screenshot_b.jpg").createNewFile());

        MainActivity main = launch();

        // No service is running at launch, so the switch starts unchecked.
        assertFalse(MainActivity.showSwitch.isChecked());
        assertEquals(2, ((ListView) main.findViewById(R.id.lv_screenshots)).getAdapter().getCount());
    }

    @Test
    public void startingCaptureRunsTheServiceWithItsNotificationAndFloatingIcon() throws Exception {
        ScreenShotService service = startCapture(launch()).get();

        assertTrue(ScreenShotService.isRunning);
        // The service is expected to have made a virtual display, posted a foreground notification
        // with the app's title and added the floating icon to its window manager.
        assertNotNull(service.virtualDisplay);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_Title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(windowViews(service).getViews().contains(ScreenShotService.floatingView));
    }

    @Test
    public void tappingTheIconSavesTheScreenInTheSavedFormatAndListsIt() throws Exception {
        // JPG is stored before the capture so the test can check that the saved file's extension
        // and encoding follow the preference rather than the PNG default.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(FormatSettings.KEY_FORMAT, ScreenshotFormat.JPG.ordinal()).commit();
        MainActivity main = launch();
        ScreenShotService service = startCapture(main).get();
        ListView list = main.findViewById(R.id.lv_screenshots);
        assertEquals(0, list.getAdapter().getCount());

        capture(service, Color.RED);

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(files[0])) {
            saved = BitmapFactory.decodeStream(in);
        }
        // Only the width is compared with the service's screen width. The centre pixel is checked
        // against a tolerance, since JPG is lossy and pure red need not come back exact.
        assertEquals(service.screenWidth, saved.getWidth());
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        // The save also refreshes the list: 0 entries before the tap, 1 after.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void twoCapturesInOneSecondLeaveTwoFiles() throws Exception {
        // Both captures happen within one second, so names built from the time alone would
        // collide; the test expects two files, not one overwritten.
        ScreenShotService service = startCapture(launch()).get();

        capture(service, Color.RED);
        capture(service, Color.BLUE);

        assertEquals(2, folder.listFiles().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aCaptureWithNoFrameReportsFailureAndWritesNothing() throws Exception {
        startCapture(launch());

        // A tap with no frame drawn, so the reader holds no image. The test expects the error
        // toast and no file, and allows for the folder never having been made.
        tap(0, 0, 0, 0);

        assertEquals("Some error occurred. Please try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists() && folder.listFiles().length > 0);
    }

    @Test
    public void draggingTheIconMovesItAndAsksForNoCapture() throws Exception {
        ScreenShotService service = startCapture(launch()).get();
        int x = service.layoutParams.x;
        int y = service.layoutParams.y;

        // Press at (100,100), then move and lift at (180,160). The travel of 80 and 60 exceeds the
        // touch slop, so the icon moves by exactly that and the lift is not a click. No toast
        // means no capture ran.
        tap(100, 100, 180, 160);

        assertEquals(x + 80, service.layoutParams.x);
        assertEquals(y + 60, service.layoutParams.y);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void turningTheSwitchOffStopsTheServiceAndRemovesTheIcon() throws Exception {
        MainActivity main = launch();
        ServiceController<ScreenShotService> controller = startCapture(main);
        // Taken while the service still runs, because the check after the stop needs the same
        // window manager and icon.
        ShadowWindowManagerImpl windowViews = windowViews(controller.get());
        FloatingView icon = ScreenShotService.floatingView;

        MainActivity.showSwitch.setChecked(false);
        // In Robolectric, stopService only records the intent. destroy() is what runs the
        // service's onDestroy, which the test expects to clear isRunning and remove the icon.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ScreenShotService.class.getName(), stopped.getComponent().getClassName());
        controller.destroy();

        assertFalse(ScreenShotService.isRunning);
        assertFalse(windowViews.getViews().contains(icon));
    }

    @Test
    public void startingAsksForEachMissingPermissionInTheTutorialsOrder() throws Exception {
        MainActivity main = launch();

        // With no permission granted, the first step is the storage request.
        MainActivity.showSwitch.setChecked(true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the answer by itself, so the test grants the permission and
        // then calls the result method. That runs startCapture again, which reaches the overlay
        // screen.
        main.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // receiveResult sends the result to onActivityResult with the overlay request's code.
        // canDrawOverlays is now true, so the chain moves on to the capture consent.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_OK, null);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        MediaProjectionManager projections = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(consent.filterEquals(projections.createScreenCaptureIntent()));
        // The switch stays on while consent is pending.
        assertTrue(MainActivity.showSwitch.isChecked());
    }

    @Test
    public void refusedConsentTurnsTheSwitchBackOff() throws Exception {
        MainActivity main = launch();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity.showSwitch.setChecked(true);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled consent with no data takes the last branch of onActivityResult: the switch
        // goes off and no service is started.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);

        assertFalse(MainActivity.showSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Puts a frame of one colour on the screen, then taps the floating icon. */
    public void capture(ScreenShotService service, int color) {
        // Posting a canvas to the reader's own surface queues an image in the reader, as a frame
        // from the screen would.
        Surface screen = service.imageReader.getSurface();
        Canvas canvas = screen.lockHardwareCanvas();
        canvas.drawColor(color);
        screen.unlockCanvasAndPost(canvas);
        // Down, move and up all at one point, so the travel stays inside the slop and the lift
        // counts as a click.
        tap(10, 10, 10, 10);
    }

    /** Touches the floating icon at one point and lifts at another, then lets the app run. */
    public void tap(float downX, float downY, float upX, float upY) {
        long now = SystemClock.uptimeMillis();
        ScreenShotService.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        ScreenShotService.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, upX, upY, 0));
        ScreenShotService.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, upX, upY, 0));
        // idleFor moves the looper clock 50 ms ahead so work posted with a short delay runs; the
        // following idle then runs anything that work posted in turn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(getMainLooper()).idle();
    }

    public static ShadowWindowManagerImpl windowViews(ScreenShotService service) {
        // The shadow of the service's window manager, whose view list shows whether the icon is on
        // screen.
        return Shadow.extract(service.windowManager);
    }
}
