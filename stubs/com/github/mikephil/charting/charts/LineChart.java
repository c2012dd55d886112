/*
 * Stand-in for MPAndroidChart's LineChart (no registry here serves it): a small working
 * replacement with only the members this app calls. It draws each data set's line and points
 * across the x-axis labels, within the y-axis bounds it is given, with the grid and labels its
 * axes ask for. Touch, drag and zoom settings are kept but there is no gesture handling.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws each data set as straight segments and dots, mapping x from 0 to the largest x, and y
 * between the left axis bounds (taken from the data when unset), onto the padded view, with five
 * grid lines whatever the label count. Unlike MPAndroidChart, the touch, drag, zoom and
 * grid-background setters do nothing, and the right axis, legend, description and y labels are
 * never drawn. With no data it draws nothing rather than the no-data text.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float extraBottomOffset;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean draw) { }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float density = getResources().getDisplayMetrics().density;
        float pad = 16 * density;
        float labelSpace = xAxis.drawLabels ? (xAxis.textSize + xAxis.yOffset + extraBottomOffset) * density : 0;
        float left = pad, right = getWidth() - pad, top = pad, bottom = getHeight() - pad - labelSpace;
        float minX = 0, maxX = 0, minY = axisLeft.axisMinimum, maxY = axisLeft.axisMaximum;
        float dataMinY = Float.MAX_VALUE, dataMaxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.dataSets) {
            for (Entry e : set.entries) {
                maxX = Math.max(maxX, e.getX());
                dataMinY = Math.min(dataMinY, e.getY());
                dataMaxY = Math.max(dataMaxY, e.getY());
            }
        }
        if (Float.isNaN(minY)) minY = Math.min(0, dataMinY);
        if (Float.isNaN(maxY)) maxY = Math.max(minY + 1, dataMaxY);
        float spanX = Math.max(1, maxX - minX), spanY = maxY - minY;

        if (axisLeft.drawGridLines) {
            paint.setColor(axisLeft.gridColor);
            paint.setStrokeWidth(density);
            for (int i = 0; i <= 4; i++) {
                float y = bottom - (bottom - top) * i / 4f;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        if (xAxis.drawLabels && xAxis.valueFormatter != null) {
            paint.setColor(xAxis.textColor);
            paint.setTextSize(xAxis.textSize * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i <= (int) maxX; i++) {
                float x = left + (right - left) * (i - minX) / spanX;
                canvas.drawText(xAxis.valueFormatter.getFormattedValue(i), x,
                        bottom + (xAxis.yOffset + xAxis.textSize) * density, paint);
            }
        }
        for (LineDataSet set : data.dataSets) {
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * density);
            Entry previous = null;
            for (Entry e : set.entries) {
                float x = left + (right - left) * (e.getX() - minX) / spanX;
                float y = bottom - (bottom - top) * (e.getY() - minY) / spanY;
                if (previous != null) {
                    canvas.drawLine(left + (right - left) * (previous.getX() - minX) / spanX,
                            bottom - (bottom - top) * (previous.getY() - minY) / spanY, x, y, paint);
                }
                previous = e;
            }
            paint.setColor(set.circleColor);
            for (Entry e : set.entries) {
                canvas.drawCircle(left + (right - left) * (e.getX() - minX) / spanX,
                        bottom - (bottom - top) * (e.getY() - minY) / spanY, set.circleRadius * density, paint);
            }
        }
    }
}
