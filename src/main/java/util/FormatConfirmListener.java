/*
 * Writes the format code fixed when the dialog was built to the default shared preferences under
 * FormatSettings.KEY_FORMAT, clears the activity's dialog flag so the next change can ask again,
 * and dismisses the dialog.
 */
package util;

import ama.hidden.snap.capture.screenshot.privatescreenshots.SettingActivity;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The OK of the format dialog: saves the chosen format code and closes the dialog.
 */
public class FormatConfirmListener implements View.OnClickListener {
    public SettingActivity activity;
    public int formatCode;
    public Dialog dialog;

    public FormatConfirmListener(SettingActivity activity, int formatCode, Dialog dialog) {
        this.activity = activity;
        this.formatCode = formatCode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // commit writes synchronously, so a FormatSettings.getFormat call made right after the
        // click reads the new code.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(FormatSettings.KEY_FORMAT, formatCode).commit();
        activity.formatDialogShown = false;
        dialog.dismiss();
    }
}
