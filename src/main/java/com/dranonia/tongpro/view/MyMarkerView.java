/*
 * Chart marker that puts the highlighted entry's y value, rounded to one decimal, into its
 * layout's text view before the base refresh.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * The grade chart's marker: shows the value of the highlighted entry (one decimal, as the chart's values).
 */
public class MyMarkerView extends MarkerView {

    private final TextView valueText;
    /**
     * The pattern drops a trailing zero, so 12.0 shows as 12 and 12.34 as 12.3.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("###.#");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        valueText = findViewById(R.id.txt_marker_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        valueText.setText(decimalFormat.format(e.getY()));

        // The text is set first because the base refresh measures and lays out the marker.
        super.refreshContent(e, highlight);
    }
}
