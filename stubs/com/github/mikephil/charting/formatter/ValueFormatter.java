/* Stand-in for MPAndroidChart's value formatter (see components/ComponentBase). */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
