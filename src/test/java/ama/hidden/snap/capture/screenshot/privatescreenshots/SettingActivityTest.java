/*
 * Robolectric tests of the settings screen. They cover the opacity bar, which is shown as a
 * number, applied to a running icon as progress/255 and kept for later. They cover the format
 * buttons, whose confirm dialog stores the choice on OK and puts back the stored button on Cancel.
 * They also cover the how-to-use steps, which drop the overlay step once drawing over apps is
 * allowed, plus the back icon and the banner container.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import util.FormatSettings;
import util.ScreenshotFormat;

public class SettingActivityTest extends PhoneTest {

    @Test
    public void movingTheOpacityBarShowsItSetsTheIconAndIsKept() throws Exception {
        MainActivity main = launch();
        startCapture(main);
        SettingActivity settings = openSettings(main);

        ((SeekBar) settings.findViewById(R.id.seekbar)).setProgress(128);

        assertEquals("128", ((TextView) settings.findViewById(R.id.tv_opacity)).getText().toString());
        // 128 of 255 gives an alpha of about 0.502. Reopening settings shows 128 again, so the
        // value is kept outside the activity.
        assertEquals(128 / 255f, ScreenShotService.floatingView.getAlpha(), 0.001f);
        assertEquals(128, ((SeekBar) openSettings(main).findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void theSavedOpacityIsTheIconsOpacityAtTheNextStart() throws Exception {
        MainActivity main = launch();
        ((SeekBar) openSettings(main).findViewById(R.id.seekbar)).setProgress(51);

        startCapture(main);

        assertEquals(0.2f, ScreenShotService.floatingView.getAlpha(), 0.001f);
    }

    @Test
    public void choosingJpgAndOkSavesIt() throws Exception {
        SettingActivity settings = openSettings(launch());

        Dialog dialog = choose(settings, R.id.jpg_select);
        assertEquals("Do you want to change the formate to JPG?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.txt_ok).performClick();

        assertFalse(dialog.isShowing());
        // OK both dismisses the dialog and stores the choice; getFormat reads the stored code
        // back.
        assertEquals(ScreenshotFormat.JPG, FormatSettings.getFormat(settings));
    }

    @Test
    public void aSecondFormatChangeAsksAgainAndIsSaved() throws Exception {
        SettingActivity settings = openSettings(launch());
        // OK has cleared the dialog flag, so a second choice must open a new dialog and not be
        // ignored.
        choose(settings, R.id.jpg_select).findViewById(R.id.txt_ok).performClick();

        Dialog second = choose(settings, R.id.webp_select);
        assertTrue(second.isShowing());
        second.findViewById(R.id.txt_ok).performClick();

        assertEquals(ScreenshotFormat.WEBP, FormatSettings.getFormat(settings));
    }

    @Test
    public void cancelPutsBackTheSavedFormatAndSavesNothing() throws Exception {
        SettingActivity settings = openSettings(launch());

        Dialog dialog = choose(settings, R.id.webp_select);
        // Cancel puts PNG's button back and stores nothing. Since a later choice still opens a
        // dialog, Cancel also cleared the flag.
        dialog.findViewById(R.id.txt_cancel).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(((RadioButton) settings.findViewById(R.id.png_select)).isChecked());
        assertEquals(ScreenshotFormat.PNG, FormatSettings.getFormat(settings));
        assertTrue(choose(settings, R.id.jpg_select).isShowing());
    }

    @Test
    public void howToUseListsTheNumberedSteps() throws Exception {
        ViewGroup tutorial = openTutorial();

        // Five steps while drawing over apps is not yet allowed, with the overlay step as step 2.
        assertEquals(5, tutorial.getChildCount());
        assertStep(tutorial, 1, R.string.step_press_start);
        assertStep(tutorial, 2, R.string.step_allow_draw_over);
        assertStep(tutorial, 5, R.string.step_press_stop);
    }

    @Test
    public void theOverlayStepIsLeftOutOnceDrawingOverIsAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);

        ViewGroup tutorial = openTutorial();

        // With the overlay allowed, that step is gone and the rest are renumbered, so the capture
        // step becomes 2 and the last step is 4.
        assertEquals(4, tutorial.getChildCount());
        assertStep(tutorial, 2, R.string.step_allow_capture);
        assertStep(tutorial, 4, R.string.step_press_stop);
    }

    @Test
    public void backFinishesTheScreen() throws Exception {
        SettingActivity settings = openSettings(launch());

        settings.findViewById(R.id.icon_back).performClick();

        assertTrue(settings.isFinishing());
    }

    @Test
    public void theBannerIsInItsContainer() throws Exception {
        SettingActivity settings = openSettings(launch());

        // Exactly one child, so the banner is added once per screen.
        assertEquals(1, ((FrameLayout) settings.findViewById(R.id.adMobView)).getChildCount());
    }

    public Dialog choose(SettingActivity settings, int buttonId) {
        settings.findViewById(buttonId).performClick();
        // Idling runs the work the click posted, so the dialog exists when the latest one is read.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    public ViewGroup openTutorial() throws Exception {
        openSettings(launch()).findViewById(R.id.tv_howtouse).performClick();
        shadowOf(getMainLooper()).idle();
        // Goes up two levels from a step's number view, first to its step row and then to the
        // container of all rows, so the child count is the step count.
        return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.number).getParent().getParent();
    }

    public void assertStep(ViewGroup tutorial, int number, int text) {
        // Steps are numbered from 1, so step n is child n-1, and its number text reads like "2.".
        ViewGroup step = (ViewGroup) tutorial.getChildAt(number - 1);
        assertEquals(number + ".", ((TextView) step.findViewById(R.id.number)).getText().toString());
        assertEquals(app.getString(text), ((TextView) step.findViewById(R.id.text)).getText().toString());
    }
}
