/*
 * Draws a one-night sleep timeline: a centered color legend along the top, a thin gray axis near
 * the bottom, one colored block per sound event placed by its time within the sleep period, and
 * five clock labels under the axis. Callers supply the period with setSleepPeriod and the events
 * with setEvents, and each setter stores its input and calls invalidate. onDraw then rebuilds the
 * whole picture from those fields on every pass. The legend labels and legendColors are parallel
 * arrays matched by index, and getColorForType maps event types onto the same colors.
 */
package com.bratelio.sleep_detective;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SleepTimelineView extends View {

    /**
     * Immutable pair of an event time and its sound type; timestamp is measured against
     * sleepStartTime and sleepEndTime, so it must use the same millisecond clock.
     */
    public static class TimelineEvent {
        public final long timestamp;
        public final AudioAnalyzer.SoundType type;
        public TimelineEvent(long ts, AudioAnalyzer.SoundType t) { timestamp = ts; type = t; }
    }

    private static final int COLOR_SNORE  = 0xFF1976D2;
    private static final int COLOR_TALK   = 0xFF4CAF50;
    private static final int COLOR_COUGH  = 0xFFF44336;
    private static final int COLOR_TURN   = 0xFF999999;
    private static final int COLOR_WAKE   = 0xFFFF9800;
    private static final int COLOR_APNEA  = 0xFFE91E63;

    private long sleepStartTime;
    private long sleepEndTime;
    private final List<TimelineEvent> events = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint legendDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private float density;

    private final String[] legendLabels;
    /**
     * Index i pairs this color with legendLabels[i] from the constructor, so reordering one array
     * without the other mislabels the legend.
     */
    private final int[] legendColors = {COLOR_SNORE, COLOR_TALK, COLOR_COUGH, COLOR_TURN, COLOR_WAKE, COLOR_APNEA};

    public SleepTimelineView(Context context) { this(context, null); }
    public SleepTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 从 string resources 加载标签，支持多语言
        legendLabels = new String[]{
            context.getString(R.string.label_snore),
            context.getString(R.string.label_talk),
            context.getString(R.string.label_cough),
            context.getString(R.string.label_turn),
            context.getString(R.string.label_wake),
            context.getString(R.string.label_apnea)
        };
        // density must be set before the dp() calls below, because dp multiplies by it and it is
        // still 0 before this line.
        density = getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setColor(0xFFE0E0E0);
        timeTextPaint.setTextSize(dp(11));
        timeTextPaint.setColor(0xFF999999);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        legendTextPaint.setTextSize(dp(10));
        legendTextPaint.setColor(0xFF666666);
        legendDotPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float v) { return v * density; }

    public void setSleepPeriod(long start, long end) {
        sleepStartTime = start; sleepEndTime = end; invalidate();
    }

    public void setEvents(List<TimelineEvent> list) {
        events.clear();
        // Elements are copied into the view's own list, so later changes to the caller's list only
        // show after another setEvents call; null leaves the timeline empty.
        if (list != null) events.addAll(list);
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        // Takes the exact height when the layout fixes one, otherwise 110dp even under an AT_MOST
        // limit; width always takes the spec size.
        int hSpec = MeasureSpec.getMode(h) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(h) : (int)dp(110);
        setMeasuredDimension(MeasureSpec.getSize(w), hSpec);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        float legendTop = dp(4);
        float legendH = dp(18);
        // From the top: legend row from 4dp to 22dp, an 8dp gap, then event blocks; with density
        // 1, barTop = 4 + 18 + 8 = 30. barH is the axis thickness.
        float barTop = legendTop + legendH + dp(8), barH = dp(2);
        // The axis sits 22dp above the bottom to leave room for time labels 16dp below it; at the
        // default 110dp height and density 1 it lands at y = 88.
        float barBot = h - dp(22);
        float padL = dp(15), padR = dp(15);
        float usable = w - padL - padR;

        // Legend
        int nL = legendLabels.length;
        float dotR = dp(3.5f), dotTextGap = dp(4), itemGap = dp(12);
        float totalLW = 0;
        // First pass sums the legend width (dot diameter, gap and text per item, itemGap only
        // between items) so the second pass can start at (w - totalLW) / 2 and center it.
        for (int i = 0; i < nL; i++) {
            totalLW += dotR * 2 + dotTextGap + legendTextPaint.measureText(legendLabels[i]);
            if (i < nL - 1) totalLW += itemGap;
        }
        float legendX = (w - totalLW) / 2;
        float legendCY = legendTop + legendH / 2;
        for (int i = 0; i < nL; i++) {
            legendDotPaint.setColor(legendColors[i]);
            canvas.drawCircle(legendX + dotR, legendCY, dotR, legendDotPaint);
            legendX += dotR * 2 + dotTextGap;
            // The baseline sits 4dp below the dot center so the small text appears level with the
            // dot.
            canvas.drawText(legendLabels[i], legendX, legendCY + dp(4), legendTextPaint);
            legendX += legendTextPaint.measureText(legendLabels[i]);
            if (i < nL - 1) legendX += itemGap;
        }

        // Axis
        canvas.drawRect(padL, barBot, w - padR, barBot + barH, axisPaint);

        // 发声事件块绘制在时间轴上方
        if (sleepEndTime > sleepStartTime && !events.isEmpty()) {
            // The enclosing check keeps dur positive, so the division below never divides by zero.
            long dur = sleepEndTime - sleepStartTime;
            float blkW = dp(10);
            for (TimelineEvent ev : events) {
                // Position is the event's fraction of the period, clamped so events outside it pin
                // to an edge; for an 8h period, an event 2h in gives ratio 0.25 and cx = padL +
                // 0.25 * usable.
                float ratio = (float)(ev.timestamp - sleepStartTime) / dur;
                if (ratio < 0) ratio = 0; if (ratio > 1) ratio = 1;
                float cx = padL + ratio * usable;
                float l = cx - blkW / 2, r = cx + blkW / 2;
                // The 10dp block is clipped to the padding, so an event at ratio 0 or 1 draws only
                // half as wide.
                if (l < padL) l = padL;
                if (r > w - padR) r = w - padR;
                barPaint.setColor(getColorForType(ev.type));
                canvas.drawRect(l, barTop + dp(1), r, barBot - dp(4), barPaint);
            }
        }

        // Time labels
        if (sleepStartTime > 0 && sleepEndTime > sleepStartTime) {
            // Labels also need a nonzero start time, so an unset period shows no times.
            long dur = sleepEndTime - sleepStartTime;
            for (int i = 0; i < 5; i++) {
                // Five labels at quarter steps, multiplying before dividing to keep precision; an
                // 8h period gives start, +2h, +4h, +6h and end.
                long t = sleepStartTime + (i * dur) / 4;
                float x = padL + (i * usable) / 4;
                String label = timeFormat.format(new Date(t));
                // The paint is shared, so alignment is reset per label; the end labels align left
                // and right to stay inside the padding.
                timeTextPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == 4 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(label, x, barBot + dp(16), timeTextPaint);
            }
        }
    }

    /**
     * null and any type not listed fall back to the snore color.
     */
    private int getColorForType(AudioAnalyzer.SoundType type) {
        if (type == null) return COLOR_SNORE;
        switch (type) {
            case SNORE:       return COLOR_SNORE;
            case TALK:        return COLOR_TALK;
            case COUGH:       return COLOR_COUGH;
            case TURN: return COLOR_TURN;
            case WAKE:        return COLOR_WAKE;
            case APNEA:       return COLOR_APNEA;
            default:          return COLOR_SNORE;
        }
    }
}
