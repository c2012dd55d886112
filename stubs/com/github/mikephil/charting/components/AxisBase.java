/* Stand-in for MPAndroidChart's axis (see ComponentBase): lines, labels, bounds and formatter. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Only stores settings: setLabelCount drops its force flag, which MPAndroidChart uses to fix the
 * label count exactly.
 */
public class AxisBase extends ComponentBase {
    public boolean drawGridLines = true;
    public boolean drawAxisLine = true;
    public boolean drawLabels = true;
    public int gridColor = 0xFFE0E0E0;
    public float granularity = 1f;
    public float axisMinimum = Float.NaN;
    public float axisMaximum = Float.NaN;
    public int labelCount = 6;
    public ValueFormatter valueFormatter;

    public void setDrawGridLines(boolean draw) { drawGridLines = draw; }
    public void setDrawAxisLine(boolean draw) { drawAxisLine = draw; }
    public void setDrawLabels(boolean draw) { drawLabels = draw; }
    public void setGridColor(int color) { gridColor = color; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
}
