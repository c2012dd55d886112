/* Stand-in for MPAndroidChart's line data set (see components/ComponentBase). */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Mode has only LINEAR; circle hole, values and fill are stored, but the chart here never draws
 * them.
 */
public class LineDataSet {
    public enum Mode { LINEAR }

    public final List<Entry> entries;
    public final String label;
    public int color = 0xFF1976D2;
    public float lineWidth = 1f;
    public int circleColor = 0xFF1976D2;
    public float circleRadius = 4f;
    public boolean drawCircleHole = true;
    public boolean drawValues = true;
    public boolean drawFilled;
    public Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setDrawCircleHole(boolean draw) { drawCircleHole = draw; }
    public void setDrawValues(boolean draw) { drawValues = draw; }
    public void setDrawFilled(boolean draw) { drawFilled = draw; }
    public void setMode(Mode mode) { this.mode = mode; }
}
