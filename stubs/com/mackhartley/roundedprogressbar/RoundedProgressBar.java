// Stand-in for MackHartley's RoundedProgressBar (not served here): a rounded bar filled to the
// given percentage, with the percentage written on it.
package com.mackhartley.roundedprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class RoundedProgressBar extends View {

    private double percentage;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundedProgressBar(Context context) {
        this(context, null);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressPercentage(double percentage, boolean shouldAnimate) {
        // shouldAnimate is ignored and the bar jumps to the new value, where the library animates
        // the fill when it is true.
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        rect.right = (float) (w * percentage / 100);
        paint.setColor(0xFF1E88E5);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(h * 0.6f);
        canvas.drawText(String.format(Locale.US, "%.1f%%", percentage), w / 2, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
