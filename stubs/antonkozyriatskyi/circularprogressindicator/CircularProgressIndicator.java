// Stand-in for antonKozyriatskyi's CircularProgressIndicator (not served here): a ring whose arc
// shows the current progress out of the maximum, with the percentage written inside.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {

    private double maxProgress = 100;
    private double progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    /**
     * This stub ignores attrs apart from handing them to View and always draws with fixed colours,
     * unlike the library's view, which reads its colours and styling from XML attributes.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(double maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(double progress, double maxProgress) {
        this.maxProgress = maxProgress;
        setCurrentProgress(progress);
    }

    public void setCurrentProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 10;
        rect.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(rect, paint);
        paint.setColor(0xFF1E88E5);
        float sweep = maxProgress > 0 ? (float) (360 * progress / maxProgress) : 0;
        canvas.drawArc(rect, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4);
        int percent = maxProgress > 0 ? (int) Math.round(100 * progress / maxProgress) : 0;
        canvas.drawText(percent + "%", size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
