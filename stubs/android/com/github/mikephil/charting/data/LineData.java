// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.data.LineData: the list of data sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) {
        mDataSets = new ArrayList<LineDataSet>(Arrays.asList(dataSets));
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    /**
     * Minimum and maximum are not recalculated here, unlike the library.
     */
    public void addDataSet(LineDataSet d) {
        if (d != null) {
            mDataSets.add(d);
        }
    }

    public boolean removeDataSet(LineDataSet d) {
        return d != null && mDataSets.remove(d);
    }

    /** Nothing is cached here (minimum and maximum are computed by the chart when drawn). */
    public void notifyDataChanged() {
    }

    public void clearValues() {
        mDataSets.clear();
    }
}
