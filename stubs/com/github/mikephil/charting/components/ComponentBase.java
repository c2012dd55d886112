/*
 * Stand-in for MPAndroidChart (no registry here serves it): a small working replacement with
 * only the members this app calls. The base of every chart component: shown or not, text style.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {
    public boolean enabled = true;
    public int textColor = 0xFF000000;
    public float textSize = 10f;
    public float yOffset = 5f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float size) { textSize = size; }
    public void setYOffset(float offset) { yOffset = offset; }
}
