// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Description: the app only
// switches it off (ComponentBase.setEnabled).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
