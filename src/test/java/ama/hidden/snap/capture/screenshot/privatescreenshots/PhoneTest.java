/*
 * Base for the Robolectric tests. It holds the application and the screenshots folder, and after
 * each test it resets the static fields of MainActivity and ScreenShotService. Its helpers open
 * the launcher activity, run the whole start chain with permissions granted and a consent result,
 * and open the settings screen through its button.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Environment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Drives the app as a person on the phone would, and stands in for the parts of the phone that no
 * package gives: the screen-capture consent screen's token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File folder = new File(Environment.getExternalStorageDirectory(), "Private Screenshot");

    @After
    public void clearStatics() {
        ScreenShotService.isRunning = false;
        ScreenShotService.floatingView = null;
        ScreenShotService.projectionResultData = null;
        MainActivity.showSwitch = null;
        MainActivity.screenshotsAdapter = null;
    }

    /** Opens the activity that the launcher opens. */
    public MainActivity launch() throws Exception {
        // Launching through the manifest's launch intent, not by naming MainActivity, checks that
        // MainActivity is what the launcher opens; otherwise the cast fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Turns the switch on with the permissions granted and consents to the capture. */
    public ServiceController<ScreenShotService> startCapture(MainActivity main) throws Exception {
        // With both permissions in place, checking the switch goes straight to the consent
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity.showSwitch.setChecked(true);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, consentToken());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenShotService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and taken through onCreate and onStartCommand, with flags 0 and
        // start id 1.
        return Robolectric.buildService(ScreenShotService.class, service).create().startCommand(0, 1);
    }

    /** What the consent screen hands back: a token whose interface is a media projection. */
    public static Intent consentToken() throws Exception {
        Class<?> projection = Class.forName("android.media.projection.IMediaProjection");
        // Every method of the proxy returns the default of its primitive return type (0 or false),
        // read from a new one-element array, and null for object and void returns.
        Object impl = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection},
                (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
        // queryLocalInterface returning the proxy means the AIDL asInterface conversion hands back
        // the proxy itself, with no binder transaction.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) impl;
            }
        };
        Bundle extras = new Bundle();
        // The extra key under which MediaProjectionManager.getMediaProjection looks for the
        // binder.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    public SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.tv_settings).performClick();
        // The click only records the intent, so the settings activity is built from that intent
        // with whatever it carries.
        Intent settings = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
    }
}
