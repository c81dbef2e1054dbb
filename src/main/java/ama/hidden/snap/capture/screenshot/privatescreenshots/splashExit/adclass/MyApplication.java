/*
 * Places one new banner view in the given container on each call, so calling it twice on the same
 * container adds two banners.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots.splashExit.adclass;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import ads.BannerAd;

public class MyApplication extends Application {

    /**
     * Puts a banner ad into the given container.
     */
    public static void loadBannerAd(Activity activity, FrameLayout adContainer) {
        adContainer.addView(new BannerAd(activity));
    }
}
