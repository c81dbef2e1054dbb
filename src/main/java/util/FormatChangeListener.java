/*
 * Passes every checked change of the format radio group to SettingActivity.onFormatSelected with
 * the group and the new button id, including changes made in code, such as the cancel listener's
 * setChecked.
 */
package util;

import ama.hidden.snap.capture.screenshot.privatescreenshots.SettingActivity;

import android.widget.RadioGroup;

/**
 * Hands a change of the checked format button to the settings screen.
 */
public class FormatChangeListener implements RadioGroup.OnCheckedChangeListener {
    public SettingActivity activity;

    public FormatChangeListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.onFormatSelected(group, checkedId);
    }
}
