/*
 * Reads the stored format code and turns it into a ScreenshotFormat by ordinal, giving PNG when no
 * code is stored.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The saved screenshot format, kept in the default shared preferences.
 */
public class FormatSettings {
    public static final String KEY_FORMAT = "mImageFormat";

    public static ScreenshotFormat getFormat(Context context) {
        int code = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_FORMAT, ScreenshotFormat.PNG.ordinal());
        // The stored code must lie in 0..2; any other value throws ArrayIndexOutOfBoundsException
        // here.
        return ScreenshotFormat.values()[code];
    }
}
