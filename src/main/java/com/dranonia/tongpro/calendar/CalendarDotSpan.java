package com.dranonia.tongpro.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Draws a dot of the given radius and colour centred under the day text, offset pixels below it.
 */
public class CalendarDotSpan implements LineBackgroundSpan {

    private final float radius;
    private final int color;
    private final int offset;

    public CalendarDotSpan(float radius, int color, int offset) {
        this.radius = radius;
        this.color = color;
        this.offset = offset;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        int oldColor = paint.getColor();
        if (color != 0) {
            paint.setColor(color);
        }
        canvas.drawCircle((left + right) / 2f, bottom + radius + offset, radius, paint);
        paint.setColor(oldColor);
    }
}
