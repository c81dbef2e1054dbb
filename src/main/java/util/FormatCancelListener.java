/*
 * Checks the radio button of the stored format again, clears the activity's dialog flag so the
 * next change of button can open the dialog again, and dismisses the dialog. It never writes the
 * stored preference, so the choice made before Cancel is dropped.
 */
package util;

import ama.hidden.snap.capture.screenshot.privatescreenshots.SettingActivity;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The Cancel of the format dialog: checks the saved format's button again and closes the dialog.
 */
public class FormatCancelListener implements View.OnClickListener {
    public SettingActivity activity;
    public RadioGroup group;
    public Dialog dialog;

    public FormatCancelListener(SettingActivity activity, RadioGroup group, Dialog dialog) {
        this.activity = activity;
        this.group = group;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The buttons stand in ordinal order (PNG, JPG, WEBP). The flag is still set here, so
        // checking the saved button again opens no new dialog.
        ((RadioButton) group.getChildAt(FormatSettings.getFormat(activity).ordinal())).setChecked(true);
        activity.formatDialogShown = false;
        dialog.dismiss();
    }
}
