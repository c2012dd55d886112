/*
 * Draws a ring progress indicator: a full background circle plus an arc that starts at the top and
 * is proportional to progress. Progress is kept as a 0–1 fraction, set either as a percent or as a
 * float. Both setters clamp the value and invalidate, so onDraw always sees an in-range value.
 * Stroke width is stored in px and applied to both paints.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class CircularProgressView extends View {
    private final Paint bgPaint;
    private final Paint progressPaint;
    private final RectF rectF = new RectF();
    private float progress = 0f; // 0~1
    private float strokeWidth;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default stroke is 4dp converted to px.
        strokeWidth = 4 * context.getResources().getDisplayMetrics().density;

        int bgColor = ContextCompat.getColor(context, R.color.progress_bg);
        int progressColor = ContextCompat.getColor(context, R.color.error);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setColor(bgColor);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStrokeWidthDp(float dp) {
        strokeWidth = dp * getResources().getDisplayMetrics().density;
        bgPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setColors(int bgColor, int progressColor) {
        bgPaint.setColor(bgColor);
        progressPaint.setColor(progressColor);
        invalidate();
    }

    // 接受百分比 int 入参
    public void setProgress(int percent) {
        // The percent is clamped to 0–100 before dividing, so 150 becomes 1.0 and 37 becomes 0.37.
        setProgressFloat(Math.max(0, Math.min(100, percent)) / 100f);
    }

    // 接受 0~1 浮点
    public void setProgressFloat(float p) {
        progress = Math.max(0f, Math.min(1f, p));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole stroke inside the view bounds.
        float inset = strokeWidth / 2;
        rectF.set(inset, inset, getWidth() - inset, getHeight() - inset);

        // 背景圆弧
        canvas.drawArc(rectF, 0, 360, false, bgPaint);

        // 进度弧
        float sweepAngle = 360 * progress;
        // At zero progress the progress arc is skipped entirely, so only the background ring is
        // drawn.
        if (sweepAngle > 0) {
            // Starting at -90° puts the arc's start at 12 o'clock, and a positive sweep runs
            // clockwise: progress 0.25 gives 90° and ends at 3 o'clock.
            canvas.drawArc(rectF, -90, sweepAngle, false, progressPaint);
        }
    }
}
