/*
 * Feeds every touch event to a GestureDetector whose listener judges each fling: a swipe to the
 * right calls onSwipeRight and one to the left calls onSwipeLeft, and callers subclass this class
 * to fill them in. onTouch returns the detector's answer, so the view counts the touch as consumed
 * when a down or a recognised swipe was handled.
 */
package com.beltator.famousstories.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns horizontal flings into onSwipeLeft() and onSwipeRight(). Both do
 * nothing unless overridden.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Least horizontal distance in px, and least speed in px per second; e.g. a 150 px move at 500
     * px/s counts, while an 80 px one doesn't.
     */
    static final int SWIPE_THRESHOLD = 100;
    static final int SWIPE_VELOCITY_THRESHOLD = 100;

    GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // A fling is reported only to a detector that took the down event.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without the first event there is no distance to measure.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Only a mostly horizontal, long and fast enough move counts as a swipe.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // A positive X difference means the finger moved right.
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
