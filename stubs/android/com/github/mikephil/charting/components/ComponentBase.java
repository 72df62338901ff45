// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.ComponentBase (the library is not
// served by any registry): only the enabled flag the app sets on axes, legend and description.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
