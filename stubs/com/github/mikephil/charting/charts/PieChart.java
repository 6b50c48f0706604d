// Stand-in for MPAndroidChart's PieChart (refused here): draws the data set's entries as slices of
// a ring (or a full pie), each value written on its slice through the formatter, the centre text
// in the hole and a legend of colours and labels below; animateY grows the slices in.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * This is a plain View here; MPAndroidChart's PieChart is a ViewGroup that draws through renderers
 * and handles touch.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Legend legend = new Legend();
    private final float density;
    private PieData data;
    private CharSequence centerText = "";
    private Typeface centerTextTypeface;
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 12f;
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private final float[] offsets = new float[4];
    private float phase = 1f;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** The translucent ring around the hole is not drawn here. */
    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** The chart is not turned by touch here. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Slices are not highlighted on tap here. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** No description label is drawn here. */
    public void setDescription(Object description) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsets[0] = left;
        offsets[1] = top;
        offsets[2] = right;
        offsets[3] = bottom;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    /** Slices are not highlighted here, so there is none to undo. */
    public void highlightValues(Object[] highlights) {
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without data here; MPAndroidChart writes its no-data text, by default
        // "No chart data available."
        if (data == null) {
            return;
        }
        PieDataSet set = data.dataSet;
        float legendLine = (legend.textSize + legend.yEntrySpace) * density * 1.3f;
        float legendHeight = legend.orientation == Legend.LegendOrientation.VERTICAL
                ? set.entries.size() * legendLine : legendLine;
        float left = offsets[0] * density, top = offsets[1] * density;
        float right = getWidth() - offsets[2] * density;
        float bottom = getHeight() - offsets[3] * density - legendHeight - legend.yOffset * density;
        float radius = Math.max(0, Math.min(right - left, bottom - top) / 2);
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        float total = 0;
        for (PieEntry e : set.entries) {
            total += e.getValue();
        }
        float inner = drawHole ? radius * holeRadius / 100 : 0;
        float ring = radius - inner;
        rect.set(cx - inner - ring / 2, cy - inner - ring / 2, cx + inner + ring / 2, cy + inner + ring / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        float angle = rotationAngle;
        for (int i = 0; i < set.entries.size() && total > 0; i++) {
            PieEntry e = set.entries.get(i);
            float sweep = 360f * e.getValue() / total * phase;
            paint.setColor(set.colors.isEmpty() ? Color.GRAY : set.colors.get(i % set.colors.size()));
            // The slice space is read as degrees of arc here; MPAndroidChart reads it in dp.
            canvas.drawArc(rect, angle + set.sliceSpace / 2, Math.max(0, sweep - set.sliceSpace), false, paint);
            drawValue(canvas, e, total, angle + sweep / 2, cx, cy, inner + ring / 2);
            angle += sweep;
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawHole && Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        if (drawCenterText && centerText.length() > 0) {
            paint.setTypeface(centerTextTypeface);
            paint.setColor(centerTextColor);
            paint.setTextSize(centerTextSize * density);
            // The centre text is drawn as one line, even across line breaks; MPAndroidChart lays
            // it out inside the hole with a StaticLayout, which wraps it.
            canvas.drawText(centerText.toString(), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
        drawLegend(canvas, set, left, bottom + legend.yOffset * density, legendLine);
    }

    private void drawValue(Canvas canvas, PieEntry e, float total, float angle, float cx, float cy, float r) {
        float value = usePercentValues ? e.getValue() / total * 100 : e.getValue();
        String text = data.valueFormatter != null ? data.valueFormatter.getFormattedValue(value) : String.valueOf(value);
        if (drawEntryLabels && e.getLabel() != null) {
            // The label and value share one line and the value paint here; MPAndroidChart draws
            // the entry label on its own line with its own paint.
            text = e.getLabel() + " " + text;
        }
        double rad = Math.toRadians(angle);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(data.valueTypeface);
        paint.setColor(data.valueTextColor);
        paint.setTextSize(data.valueTextSize * density);
        canvas.drawText(text, cx + (float) (r * Math.cos(rad)), cy + (float) (r * Math.sin(rad)), paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void drawLegend(Canvas canvas, PieDataSet set, float x0, float y0, float line) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(legend.typeface);
        paint.setTextSize(legend.textSize * density);
        float box = legend.textSize * density, x = x0, y = y0;
        for (int i = 0; i < set.entries.size(); i++) {
            String label = set.entries.get(i).getLabel();
            float width = box * 1.5f + paint.measureText(label == null ? "" : label);
            // The legend wraps whenever a row is full here; MPAndroidChart wraps only when word
            // wrap is enabled, which is off by default.
            if (legend.orientation == Legend.LegendOrientation.HORIZONTAL && x > x0 && x + width > getWidth()) {
                x = x0;
                y += line;
            }
            paint.setColor(set.colors.isEmpty() ? Color.GRAY : set.colors.get(i % set.colors.size()));
            canvas.drawRect(x, y, x + box, y + box, paint);
            paint.setColor(legend.textColor);
            canvas.drawText(label == null ? "" : label, x + box * 1.5f, y + box, paint);
            if (legend.orientation == Legend.LegendOrientation.VERTICAL) {
                y += line;
            } else {
                x += width + legend.xEntrySpace * density;
            }
        }
    }
}
