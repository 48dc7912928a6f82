/*
 * Draws a horizontal value bar that can be set by touch or animated. Every change of value goes
 * through setValue, which clamps to min and max and snaps to the interval grid before invalidate
 * schedules onDraw; onDraw derives the filled width from the value's share of the range.
 * Appearance setters redraw at once, while interval and touch settings take effect on the next
 * value change.
 */
package com.belroto.core.valuebarlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar that shows a value between min and max: the whole bar in the overlay colour, the part up to
 * the value in the bar colour, optionally with a border and the value and min/max as text.
 */
public class ValueBar extends View {
    /**
     * The defaults give a 0 to 100 range in whole steps; an interval of 0 or less turns snapping
     * off.
     */
    private float min = 0f, max = 100f, value = 0f, interval = 1f;
    private boolean drawMinMaxText = true, drawValueText = true, drawBorder = true, touchEnabled = true;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValueBar(Context context) {
        this(context, null);
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(39, 140, 230));
        overlayPaint.setColor(Color.LTGRAY);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        textPaint.setColor(Color.BLACK);
        // Text size is 14 scaled by screen density, e.g. 42 px at density 3.
        textPaint.setTextSize(14f * getResources().getDisplayMetrics().density);
    }

    public void setDrawMinMaxText(boolean enabled) { drawMinMaxText = enabled; invalidate(); }
    public void setDrawValueText(boolean enabled) { drawValueText = enabled; invalidate(); }
    public void setDrawBorder(boolean enabled) { drawBorder = enabled; invalidate(); }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setInterval(float interval) { this.interval = interval; }
    public void setOverlayColor(int color) { overlayPaint.setColor(color); invalidate(); }
    public void setColor(int color) { barPaint.setColor(color); invalidate(); }

    public void setMinMax(float min, float max) {
        this.min = min;
        this.max = max;
        // Re-applying the current value fits it to the new range, e.g. 80 becomes 50 after
        // setMinMax(0, 50).
        setValue(value);
    }

    /** Sets the value, kept within min and max and rounded to the interval. */
    public void setValue(float newValue) {
        float clamped = Math.max(min, Math.min(max, newValue));
        // Steps are counted from min, not from zero: with min 3, interval 5 and 14, (14 - 3) / 5 =
        // 2.2 rounds to 2, giving 13.
        value = interval > 0 ? min + Math.round((clamped - min) / interval) * interval : clamped;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /** Moves the value from from to to over durationMs. */
    public void animate(float from, float to, int durationMs) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setValue, so animated values are clamped and snapped too
                // and move in interval steps.
                setValue((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for disabled touch or an empty range leaves the event unconsumed, so it
        // passes on to the parent views.
        if (!touchEnabled || max <= min) return false;
        // The x position maps linearly onto the range: on a 200 px wide bar with range 0 to 100, a
        // touch at x 50 sets 25.
        setValue(min + (max - min) * event.getX() / getWidth());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        canvas.drawRect(0, 0, width, height, overlayPaint);
        // An empty or inverted range draws no fill instead of dividing by zero.
        float filled = max > min ? width * (value - min) / (max - min) : 0;
        canvas.drawRect(0, 0, filled, height, barPaint);
        if (drawBorder) canvas.drawRect(0, 0, width, height, borderPaint);
        // Shifts the baseline by half of ascent plus descent so the text sits vertically centred.
        float baseline = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        // The value label starts at the middle of the filled part.
        if (drawValueText) canvas.drawText(String.valueOf(Math.round(value)), filled / 2, baseline, textPaint);
        if (drawMinMaxText) {
            canvas.drawText(String.valueOf(Math.round(min)), 4, baseline, textPaint);
            String maxText = String.valueOf(Math.round(max));
            canvas.drawText(maxText, width - textPaint.measureText(maxText) - 4, baseline, textPaint);
        }
    }
}
