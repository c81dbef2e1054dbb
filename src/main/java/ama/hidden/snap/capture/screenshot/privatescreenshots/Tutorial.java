/*
 * Builds a numbered list of usage steps into this LinearLayout once it has been inflated from XML.
 * Each row comes from v_tutorial_item, and its number is the child count right after the row is
 * added, so numbering continues from any children declared in XML. The overlay-permission step is
 * added only on Android M and later while drawing over other apps is not yet allowed; with that
 * permission granted the steps run 1 to 4, otherwise 1 to 5.
 */
package ama.hidden.snap.capture.screenshot.privatescreenshots;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the numbered steps for using the app.
 */
public class Tutorial extends LinearLayout {
    public Tutorial(Context context) {
        super(context);
    }

    public Tutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tutorial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Tutorial(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void addStepView(LayoutInflater layoutInflater, int resId) {
        // Inflating with attachToRoot false returns the row itself with this layout's parameters;
        // the number must be read after addView so that getChildCount includes the new row.
        View stepLayout = layoutInflater.inflate(R.layout.v_tutorial_item, this, false);
        addView(stepLayout);
        ((TextView) stepLayout.findViewById(R.id.number)).setText(getResources().getString(R.string.fmt_number, getChildCount()));
        ((TextView) stepLayout.findViewById(R.id.text)).setText(resId);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        addStepView(layoutInflater, R.string.step_press_start);

        // The permission is checked only once, at inflation, so granting it later does not remove
        // this step until the view is inflated again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            addStepView(layoutInflater, R.string.step_allow_draw_over);
        }

        addStepView(layoutInflater, R.string.step_allow_capture);
        addStepView(layoutInflater, R.string.step_make_screenshot);
        addStepView(layoutInflater, R.string.step_press_stop);
    }
}
