/*
 * Touch handling tells a tap from a drag by distance. On a press it records the overlay's window
 * position and the raw touch point. Moves past the system touch slop switch it into dragging,
 * which sets the window position to the start plus the finger's travel. A release that never
 * dragged becomes performClick, which calls the capture listener.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The floating capture button drawn over other apps. A tap asks for a capture; a drag moves the
 * overlay through the window manager it was added to.
 */
public class FloatingView extends ImageView {

    public interface CaptureListener {
        void onCaptureRequested();
    }

    public WindowManager windowManager;
    public CaptureListener listener;
    public int touchSlop;
    /**
     * The window position and raw touch point at ACTION_DOWN. Each move is measured from these,
     * not from the previous move, so int rounding does not build up over a drag.
     */
    public int startX;
    public int startY;
    public float touchX;
    public float touchY;
    public boolean dragging;

    public FloatingView(Context context, WindowManager windowManager, CaptureListener listener) {
        super(context);
        this.windowManager = windowManager;
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The opacity chosen in Settings, fully opaque until one is saved.
        setAlpha(PreferenceManager.getDefaultSharedPreferences(context).getFloat("mMySeekBaropacity", 1f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cast holds only while the view is attached through a WindowManager; a view in any
        // other parent has params of another type.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                touchX = event.getRawX();
                touchY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchX;
                float dy = event.getRawY() - touchY;
                // Once dragging starts it stays on until the next press, so later small moves
                // inside the slop still move the icon. Example: a press at (100,100) and a move to
                // (180,160) gives dx 80 and dy 60, past the slop, so the overlay moves by (80,60)
                // and the lift asks for no capture.
                if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    windowManager.updateViewLayout(this, params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Returning true for each handled action keeps the rest of the gesture coming to
                // this view.
                if (!dragging) performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        listener.onCaptureRequested();
        return true;
    }
}
