/*
 * Draws a square circular progress ring with two layers: a faint full circle, and a solid arc that
 * sweeps clockwise from the top in proportion to progress over max. Colour, thickness, progress
 * and bounds come from XML attributes, read once in the constructor. onMeasure sizes the view and
 * fixes the ring's rectangle, and onDraw paints from that state. setProgress is the only runtime
 * setter and asks for a redraw.
 */
package com.norsavia.batterymanager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norsavia.batterymanager.R;

public class CircularProgressBar extends View {
    private RectF rectF;
    private Paint backgroundPaint;
    private Paint foregroundPaint;

    private float strokeWidth = 4f;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 degrees starts the arc at
     * twelve o'clock.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        rectF = new RectF();

        // Each getter below falls back to the field's current default when the attribute is
        // absent. The TypedArray must be recycled afterwards, which is why that happens in the
        // finally block even if a read throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0);

        try {
            strokeWidth = attributes.getDimension(R.styleable.CircleProgressBar_progressBarThickness, strokeWidth);
            progress = attributes.getFloat(R.styleable.CircleProgressBar_progress, progress);
            color = attributes.getInt(R.styleable.CircleProgressBar_progressbarColor, color);
            this.min = attributes.getInt(R.styleable.CircleProgressBar_min, min);
            this.max = attributes.getInt(R.styleable.CircleProgressBar_max, max);
        } finally {
            attributes.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track uses the same colour at 30% of its alpha, e.g. an opaque alpha of 255 becomes
        // Math.round(76.5) = 77.
        backgroundPaint.setColor(adjustAlpha(color, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
    }

    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Forces a square of the smaller side so the oval drawn later is a circle, e.g. 300x200
        // measures as 200x200.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // Insets the bounds by half the stroke so the centred stroke stays inside the view; with
        // stroke 4 and side 200 the rect spans 2 to 198. rectF must exist before the first measure
        // pass, which init ensures.
        rectF.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawOval(rectF, backgroundPaint);
        // Sweep is progress as a fraction of max, e.g. progress 25 with max 100 gives 90 degrees.
        float angle = 360 * progress / max;
        canvas.drawArc(rectF, startAngle, angle, false, foregroundPaint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // invalidate schedules onDraw so the new sweep appears; like other view updates it belongs
        // on the UI thread.
        invalidate();
    }
}
