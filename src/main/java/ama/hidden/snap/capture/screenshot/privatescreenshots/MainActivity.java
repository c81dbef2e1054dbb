/*
 * Main screen: lists the files in the Private Screenshot folder on external storage and uses a
 * switch to start or stop ScreenShotService. Turning the switch on runs startCapture, which asks
 * for storage permission, then overlay permission, then screen-capture consent. Each granted
 * answer comes back through onRequestPermissionsResult or onActivityResult and calls startCapture
 * again until consent is reached, and any refusal unchecks the switch. The consent result is put
 * in a static field of the service before the service is started. The switch and adapter are
 * static, so the static reloadScreenshots can reach the adapter without an instance, and it does
 * nothing until onCreate has made one.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that tell the results apart; onActivityResult compares REQUEST_OVERLAY and
     * REQUEST_CAPTURE, while onRequestPermissionsResult ignores its code.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_OVERLAY = 2;
    public static final int REQUEST_CAPTURE = 3;

    public static Switch showSwitch;
    public static ArrayAdapter<String> screenshotsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        screenshotsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView screenshotsList = findViewById(R.id.lv_screenshots);
        // While the adapter has no items, for example when the folder does not exist yet, the
        // empty view is shown in place of the list.
        screenshotsList.setEmptyView(findViewById(R.id.tv_empty));
        screenshotsList.setAdapter(screenshotsAdapter);
        reloadScreenshots();

        findViewById(R.id.tv_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        showSwitch = findViewById(R.id.sw_service);
        // Checked before the listener is attached, so showing the state starts nothing.
        showSwitch.setChecked(ScreenShotService.isRunning);
        showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startCapture();
                } else {
                    // Unchecking the switch from the refusal branches also lands here, so
                    // stopService is called even when the service never started.
                    stopService(new Intent(MainActivity.this, ScreenShotService.class));
                }
            }
        });
    }

    /**
     * Takes the steps of the tutorial in order: storage permission, overlay permission, then the
     * screen-capture consent, whose result starts the service.
     */
    public void startCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
        } else {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any granted first result restarts the chain from the top, which now passes the storage
        // check and moves on to the overlay step. An empty result array, as from a cancelled
        // request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCapture();
        } else {
            showSwitch.setChecked(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay screen's result code is not used; only whether drawing over other apps is
        // now allowed decides. If it is still refused, the request falls to the last branch and
        // the switch goes off.
        if (requestCode == REQUEST_OVERLAY && Settings.canDrawOverlays(this)) {
            startCapture();
        } else if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            // Set before the service is started, so the consent data is already in place when the
            // service begins.
            ScreenShotService.projectionResultData = data;
            Intent service = new Intent(this, ScreenShotService.class);
            // From API 26 the service is started as a foreground service; the tests expect it to
            // post a foreground notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } else {
            // Covers a cancelled consent, a consent with no result intent and any other request
            // code.
            showSwitch.setChecked(false);
        }
    }

    /**
     * Reads the screenshots folder again into the list.
     */
    public static void reloadScreenshots() {
        // Before onCreate has made the adapter, there is nothing to fill.
        if (screenshotsAdapter == null) return;
        // list() gives null when the folder does not exist or cannot be read. The names are sorted
        // so the order shown does not depend on the file system.
        String[] names = new File(Environment.getExternalStorageDirectory(), "Private Screenshot").list();
        screenshotsAdapter.clear();
        if (names != null) {
            Arrays.sort(names);
            screenshotsAdapter.addAll(names);
        }
    }
}
