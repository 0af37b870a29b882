/*
 * Runs a dismiss callback when the user taps anywhere outside a visible tools panel and its
 * toggle, while the touch still reaches the children underneath.
 */
package dev.tracker.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class MapToolsFrame extends FrameLayout {
    private final GestureDetector taps;
    private View panel;
    private View toggle;
    private Runnable dismiss;
    private boolean watching;

    MapToolsFrame(Context context) {
        super(context);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (outsideTools(event)) dismiss.run();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });
        // With no double-tap listener, every quick tap reports onSingleTapUp, including the second
        // tap of a double tap.
        taps.setOnDoubleTapListener(null);
    }

    void bindTools(View panel, View toggle, Runnable dismiss) {
        this.panel = panel;
        this.toggle = toggle;
        this.dismiss = dismiss;
    }

    /**
     * getX and getY are in the parent's coordinates, so the panel and toggle must be direct
     * children of this frame. The right and bottom edges count as outside.
     */
    private static boolean hits(View view, MotionEvent event) {
        return event.getX() >= view.getX() && event.getX() < view.getX() + view.getWidth()
                && event.getY() >= view.getY() && event.getY() < view.getY() + view.getHeight();
    }

    private boolean outsideTools(MotionEvent event) {
        return panel != null && panel.getVisibility() == VISIBLE
                && !hits(panel, event) && !hits(toggle, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Decided once per gesture, at the down event. Returning true while watching keeps the
        // rest of the gesture coming even when no child took the down event.
        if (action == MotionEvent.ACTION_DOWN) watching = outsideTools(event);
        boolean observe = watching;
        if (observe) taps.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            watching = false;
        }
        return super.dispatchTouchEvent(event) || observe;
    }
}
