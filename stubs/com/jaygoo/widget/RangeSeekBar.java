// Stand-in for Jay-Goo's RangeSeekBar (com.jaygoo.widget), which no registry here serves: a track
// with two thumbs that select a range between min and max.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a track and two thumbs, mapping min..max linearly onto the width minus one thumb radius at
 * each end, so with min 0, max 100, width 220 and radius 10, value 50 sits at x 110. A press picks
 * the nearer thumb (the left on a tie) and drags it without passing the other. Each change goes
 * through update, which sorts and clamps both values and tells the listener.
 */
public class RangeSeekBar extends View {
    private float min = 0;
    private float max = 100;
    private final SeekBarState left = new SeekBarState();
    private final SeekBarState right = new SeekBarState();
    private OnRangeChangedListener listener;
    private SeekBarState dragged;
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.rgb(0x0D, 0x47, 0xA1));
        right.value = max;
    }

    public void setRange(float min, float max) {
        if (max <= min) {
            throw new IllegalArgumentException("max (" + max + ") must be above min (" + min + ")");
        }
        this.min = min;
        this.max = max;
        left.value = clamp(left.value);
        right.value = clamp(right.value);
        invalidate();
    }

    public void setProgress(float leftValue, float rightValue) {
        update(leftValue, rightValue, false);
    }

    /**
     * The left thumb's state, then the right one's.
     */
    public SeekBarState[] getRangeSeekBarState() {
        return new SeekBarState[]{left, right};
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private void update(float leftValue, float rightValue, boolean isFromUser) {
        left.value = clamp(Math.min(leftValue, rightValue));
        right.value = clamp(Math.max(leftValue, rightValue));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, left.value, right.value, isFromUser);
        }
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float toX(float value) {
        return thumbRadius + (value - min) / (max - min) * (getWidth() - 2 * thumbRadius);
    }

    private float toValue(float x) {
        return min + (x - thumbRadius) / (getWidth() - 2 * thumbRadius) * (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, trackPaint);
        canvas.drawLine(toX(left.value), y, toX(right.value), y, rangePaint);
        canvas.drawCircle(toX(left.value), y, thumbRadius, thumbPaint);
        canvas.drawCircle(toX(right.value), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= 2 * thumbRadius) {
            return false;
        }
        float value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = Math.abs(value - left.value) <= Math.abs(value - right.value) ? left : right;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragged == left);
                }
                // fall through: the pressed thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (dragged == left) {
                    update(Math.min(value, right.value), right.value, true);
                } else if (dragged == right) {
                    update(left.value, Math.max(value, left.value), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null && listener != null) {
                    listener.onStopTrackingTouch(this, dragged == left);
                }
                dragged = null;
                return true;
            default:
                return true;
        }
    }
}
