/* Stand-in for MPAndroidChart's y axis (see ComponentBase). */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
