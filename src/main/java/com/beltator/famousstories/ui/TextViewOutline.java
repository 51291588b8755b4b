/*
 * Outlines the text by calling TextView's own onDraw twice with the same paint: first stroked at
 * OUTLINE_WIDTH in black, then filled in the colour saved at the start.
 */
package com.beltator.famousstories.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

import com.beltator.famousstories.R;

/**
 * TextView that draws its text twice: first as a black stroke, then filled in its own colour, so
 * titles stay readable over any cover picture.
 */
public class TextViewOutline extends TextView {

    public static float OUTLINE_WIDTH = 4f;

    // While drawing, the colour changes below must not schedule another draw.
    boolean drawing = false;

    public TextViewOutline(Context context) {
        super(context);
    }

    @Override
    public void invalidate() {
        // setTextColor inside onDraw asks for another draw, which would start a new onDraw each
        // frame without end.
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawing = true;
        int textColor = getCurrentTextColor();
        TextPaint paint = getPaint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(OUTLINE_WIDTH);
        setTextColor(getResources().getColor(R.color.black));
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        // Restores the view's own colour, so getCurrentTextColor is right again for the next draw.
        setTextColor(textColor);
        super.onDraw(canvas);
        drawing = false;
    }
}
