// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.utils.ViewPortHandler: the app only names it as
// a parameter type of IValueFormatter.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
