/* Stand-in for MPAndroidChart's legend (see ComponentBase). */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
