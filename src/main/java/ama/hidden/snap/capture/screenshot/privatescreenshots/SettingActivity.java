/*
 * Shows the settings screen: an opacity slider for the capture service's floating icon, a choice
 * of saved image format, and a how-to-use dialog, with a banner ad loaded into adMobView. Each
 * slider move is stored at once in the default SharedPreferences and, while MainActivity's switch
 * is checked, applied live to ScreenShotService.floatingView; onResume reads the stored value
 * back. A format change opens a confirmation dialog in onFormatSelected; its OK listener receives
 * the chosen code and its Cancel listener receives the radio group. The dialog flag stops a second
 * change from opening another dialog while one is already shown.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import util.FormatCancelListener;
import util.FormatChangeListener;
import util.FormatConfirmListener;
import util.FormatSettings;

import ama.hidden.snap.capture.screenshot.privatescreenshots.splashExit.adclass.MyApplication;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    public boolean formatDialogShown = false;  //To show dialog once

    public SeekBar opacitySeekBar;
    public TextView opacityText;
    public ImageView folderIcon;
    public LinearLayout howToUseLayout;
    /**
     * Set in onCreate and read again in onResume to restore the slider.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public FrameLayout adContainer;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);

        adContainer = findViewById(R.id.adMobView);
        MyApplication.loadBannerAd(SettingActivity.this, adContainer);

        folderIcon = findViewById(R.id.iv_folder);
        howToUseLayout = findViewById(R.id.tv_howtouse);
        opacityText = findViewById(R.id.tv_opacity);
        opacitySeekBar = findViewById(R.id.seekbar);

        folderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.onBackPressed();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // floatingView is only touched while the switch is checked, because it exists only
                // after the service has created its overlay.
                if (MainActivity.showSwitch.isChecked())
                    ScreenShotService.floatingView.setAlpha((float) progress / 255);
                opacityText.setText(String.valueOf(opacitySeekBar.getProgress()));
                int mySeekBarProgress = opacitySeekBar.getProgress();

                // Progress is divided by 255, so 255 gives full opacity and 128 about 0.50; both
                // the raw progress and that alpha are saved, and commit writes synchronously.
                prefsEditor = prefs.edit();
                prefsEditor.putInt("mMySeekBarProgress", mySeekBarProgress);
                prefsEditor.putFloat("mMySeekBaropacity", progress / 255f);
                prefsEditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        howToUseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHowToUseDialog();
            }
        });

        RadioGroup rg = findViewById(R.id.radioGroup);
        RadioButton currentFormatSelected;
        // The current format is checked before the listener is attached, so restoring it does not
        // open the confirmation dialog; the child order PNG, JPG, WEBP matches the codes 0, 1, 2
        // used in onFormatSelected.
        switch (FormatSettings.getFormat(this)) {
            case PNG:
                currentFormatSelected = (RadioButton) rg.getChildAt(0);
                currentFormatSelected.setChecked(true);
                break;
            case JPG:
                currentFormatSelected = (RadioButton) rg.getChildAt(1);
                currentFormatSelected.setChecked(true);
                break;
            case WEBP:
                currentFormatSelected = (RadioButton) rg.getChildAt(2);
                currentFormatSelected.setChecked(true);
                break;
        }

        rg.setOnCheckedChangeListener(new FormatChangeListener(this));
    }

    /**
     * Asks the user to confirm the newly checked format, with one dialog open at a time.
     */
    public void onFormatSelected(RadioGroup group, int checkedId) {
        if (!formatDialogShown) {
            // The dialog's OK and Cancel listeners clear the flag again.
            formatDialogShown = true;

            // The stored format codes are PNG 0, JPG 1, WEBP 2. The code stays -1, with an empty
            // title suffix, when checkedId matches no format button.
            int formatCode = -1;
            String formatType = "";
            if (checkedId == R.id.jpg_select) {
                formatCode = 1;
                formatType = "JPG?";
            } else if (checkedId == R.id.png_select) {
                formatCode = 0;
                formatType = "PNG?";
            } else if (checkedId == R.id.webp_select) {
                formatCode = 2;
                formatType = "WEBP?";
            }

            // The dialog reuses the delete_dialog layout, filling the window, with a title ending
            // in the chosen format, such as "JPG?".
            Dialog dialog = new Dialog(SettingActivity.this, R.style.MyDialog);
            dialog.setContentView(R.layout.delete_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView txt_title = dialog.findViewById(R.id.tv_title);
            txt_title.setText("Do you want to change the formate to " + formatType);
            TextView txt_cancel = dialog.findViewById(R.id.txt_cancel);
            // Cancel gets the group and OK gets the format code, and both get the dialog so they
            // can close it.
            txt_cancel.setOnClickListener(new FormatCancelListener(this, group, dialog));
            TextView txt_ok = dialog.findViewById(R.id.txt_ok);
            txt_ok.setOnClickListener(new FormatConfirmListener(this, formatCode, dialog));
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to 255, full opacity, when nothing is stored; setProgress fires
        // onProgressChanged when the value changes, which reapplies the alpha and rewrites the
        // same preferences.
        int savedProgress = prefs.getInt("mMySeekBarProgress", 255);
        opacitySeekBar.setProgress(savedProgress);
        opacityText.setText(String.valueOf(savedProgress));
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void showHowToUseDialog() {
        // A full-window dialog with step-by-step help whose OK button only dismisses it.
        Dialog dialog = new Dialog(SettingActivity.this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_howtouse);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView okBtn = dialog.findViewById(R.id.txt_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
