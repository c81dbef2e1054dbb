/*
 * Runs a foreground service that mirrors the screen into an ImageReader and saves one frame as an
 * image file each time the floating overlay icon requests a capture. onCreate builds the pieces in
 * a fixed order: first the notification and foreground state, then the overlay, which also reads
 * the screen size and density. Next come the main-thread Handler, the reader sized from those
 * metrics, and the MediaProjection virtual display that feeds the reader's surface. A capture
 * passes from onCaptureRequested to scheduleCapture, captureImage and SaveScreenshotTask, whose
 * background half writes the file and whose main-thread half shows a toast and restores the icon.
 * The static fields are shared with other classes; SettingActivity, for one, changes the overlay's
 * alpha through floatingView.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import util.FloatingView;
import util.FormatSettings;
import util.ScreenshotFormat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenShotService extends Service implements FloatingView.CaptureListener {
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isRunning;
    /**
     * Result Intent of the screen-capture permission; it must be set before the service starts,
     * because startScreenMirror passes it to getMediaProjection together with RESULT_OK.
     */
    public static Intent projectionResultData;
    /**
     * Created in addOverlayView and removed in onDestroy; it is static so that other screens can
     * reach the overlay while the service runs.
     */
    public static FloatingView floatingView;
    public ImageReader imageReader;
    public Handler handler;
    /**
     * Read once from the default display in addOverlayView; the reader, the virtual display and
     * the crop in SaveScreenshotTask all use these values.
     */
    public int screenWidth;
    public int screenHeight;
    public WindowManager.LayoutParams layoutParams;
    public VirtualDisplay virtualDisplay;
    public MediaProjection mediaProjection;
    public int densityDpi;
    public WindowManager windowManager=null;

    public ScreenShotService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        PreferenceManager.getDefaultSharedPreferences(this);
        Notification notification = createNotification();
        // Entering the foreground comes before startScreenMirror, since recent Android versions
        // require a running foreground service before a media projection is obtained.
        startForeground(1, notification);
        // addOverlayView must run before createImageReader and startScreenMirror because it fills
        // screenWidth, screenHeight and densityDpi; the handler must exist before
        // startScreenMirror registers its callback on it.
        addOverlayView();
        createHandler();
        createImageReader();
        startScreenMirror();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        stopForeground(true);
        // windowManager was obtained in addOverlayView, the same call that created floatingView.
        if (floatingView != null) windowManager.removeView(floatingView);
        // The virtual display is released before the reader is closed and the projection is
        // stopped, so no more frames are sent to the reader's surface.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // A capture still pending then acquires nothing from the closed reader and reports failure.
        if (imageReader != null) imageReader.close();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // Stays empty below Android O, where NotificationCompat ignores the channel id.
        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
        builder.setContentTitle(this.getResources().getString(R.string.notification_Title));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(pendingIntent);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        return builder.build();
    }

    public void addOverlayView() {

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        floatingView = new FloatingView(this, windowManager,this);

        showOverlayIcon();

        // Below O the older system-alert type is used; from O apps may only add overlays as
        // TYPE_APPLICATION_OVERLAY.
        int LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        // A 150 by 150 pixel window that takes no focus and lets touches outside it pass to the
        // windows beneath, while keeping the screen on.
        layoutParams = new WindowManager.LayoutParams(
                150, 150,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        // With a screen 1080 pixels wide, x becomes 1080 / 2 - 50 = 490.
        layoutParams.x = screenWidth / 2 - 50;

        windowManager.addView(floatingView, layoutParams);
    }

    @Override
    public void onCaptureRequested() {
        scheduleCapture();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final synchronized String createNotificationChannel() {

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "Snapshot";
        String channelName = "Snapshot";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.enableLights(false);
        chan.setLightColor(Color.BLUE);
        // When no manager is available the service stops itself, but the id is still returned so
        // the notification can be built.
        if(notificationManager != null){
            notificationManager.createNotificationChannel(chan);
        } else {
            stopSelf();
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    public void createImageReader() {
        // RGBA_8888 matches the ARGB_8888 bitmap filled in SaveScreenshotTask; with maxImages 1
        // only one Image can be held at a time, and the task closes it after copying.
        imageReader =  ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
    }

    public File createOutputFile() {
        try {
            String path = Environment.getExternalStorageDirectory() + File.separator + "Private Screenshot";

            File dir = new File(path);
            // mkdir creates only this last folder; if that fails, createNewFile throws and the
            // method returns null.
            if (!dir.exists())   dir.mkdir();

            ScreenshotFormat format = FormatSettings.getFormat(getBaseContext());
            // Falls back to ".png" when the stored format matches none of the three values.
            String _format = ".png";
            if (format == ScreenshotFormat.JPG) {
                _format = ".jpg";
            } else if (format == ScreenshotFormat.PNG) {
                _format = ".png";
            } else if (format == ScreenshotFormat.WEBP) {
                _format = ".webp";
            }

            // Names resolve to the millisecond, so two captures in the same second give two files.
            String ts = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS", Locale.US).format(new Date(System.currentTimeMillis()));
            File file = new File(dir, "Screenshot_" + ts + _format);

            file.createNewFile();
            return file;

        } catch (Exception e) {
            // Any failure yields null; the FileOutputStream constructor then throws
            // NullPointerException, which SaveScreenshotTask's Throwable branch catches.
            return null;
        }
    }

    public void createHandler() {
        // A Handler made without a looper binds to the calling thread's looper; onCreate runs on
        // the main thread, so delayed captures run there too.
        handler = new Handler();
    }

    public void startScreenMirror(){
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, projectionResultData);
        // From Android 14 a callback must be registered before the virtual display is made.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        // AUTO_MIRROR copies the default display into the reader's surface at screen size and
        // density, so each screen pixel maps to one image pixel.
        virtualDisplay = mediaProjection
                .createVirtualDisplay("screen-mirror", screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
    }

    /**
     * doInBackground encodes and writes the file on a worker thread; onPostExecute then reports
     * the outcome on the main thread.
     */
    public class SaveScreenshotTask extends AsyncTask<Image, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Image... images) {

            boolean isSuccess = false;

            // images[0] is null when acquireLatestImage found no frame, and then the task reports
            // failure.
            if (images != null && images.length >= 1 && images[0] != null) {

                Image image = images[0];

                int width = screenWidth;
                int height = screenHeight;
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();

                // Make sure not to create the large bitmap
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows in the buffer may be wider than the screen; for example, width 1080,
                // pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32, so the bitmap
                // is 1080 + 32 / 4 = 1088 pixels wide before it is cropped back to 1080.
                int rowPadding = rowStride - pixelStride * width;

                Bitmap bitmap = Bitmap.createBitmap(
                        width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);

                // create bitmap of actual screenWidth screenHeight
                Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                // Closing the image frees the reader's single slot for the next acquire.
                image.close();

                if (finalBitmap != null) {
                    try (FileOutputStream fos = new FileOutputStream(createOutputFile())) {
                        // Re-reads the same setting that createOutputFile used for the file
                        // extension; PNG ignores the quality value of 100.
                        ScreenshotFormat format = FormatSettings.getFormat(getApplicationContext());
                        if (format == ScreenshotFormat.JPG) {
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } else if (format == ScreenshotFormat.PNG) {
                            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } else if (format == ScreenshotFormat.WEBP) {
                            finalBitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                        }
                        fos.flush();
                        fos.close();
                        finalBitmap.recycle();
                        isSuccess = true;

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Throwable e) {
                        finalBitmap.recycle();
                    }
                }
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The icon is restored in both outcomes, undoing the hiding done in scheduleCapture.
            super.onPostExecute(isSuccess);
            Context context = getApplicationContext();
            if (isSuccess) {
                MainActivity.reloadScreenshots();
                Toast.makeText(context, "Screen shot saved. Please check in gallery", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Some error occurred. Please try again later", Toast.LENGTH_SHORT).show();
            }
            showOverlayIcon();
        }
    }

    public void showOverlayIcon() {
        floatingView.setImageResource(R.drawable.ic_screenshot);
    }

    public void captureImage() {
        // acquireLatestImage drops older frames and returns null when no new frame has arrived
        // since the last acquisition.
        Image image = imageReader.acquireLatestImage();
        new SaveScreenshotTask().execute(image);
    }

    public void scheduleCapture() {
        // The icon is made transparent and the capture waits 50 ms, giving the mirrored screen
        // time to produce a frame without the icon; onPostExecute puts the icon back.
        floatingView.setImageResource(android.R.color.transparent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                captureImage();
            }
        }, 50);
    }
}
