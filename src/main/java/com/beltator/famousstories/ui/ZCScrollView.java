/*
 * On every scroll, checks whether the last child's bottom edge lies within the visible area and,
 * if it does, sends message 0 to the handler given through updateHandler. Without a handler it
 * behaves as a plain ScrollView.
 */
package com.beltator.famousstories.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its handler when it has been scrolled to the bottom, so the screen can
 * append the next block of rows (FragmentList.scrollHandler).
 */
public class ZCScrollView extends ScrollView {

    Handler handler;

    public ZCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(getChildCount() - 1);
        // The bottom is reached when the last child ends inside the visible area.
        if (handler != null && child != null && child.getBottom() <= getHeight() + getScrollY()) {
            // Sent on every scroll step while at the bottom, so the handler can get several
            // messages in a row.
            handler.sendEmptyMessage(0);
        }
    }
}
