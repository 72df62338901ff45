// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.charts.LineChart (the library is not served by
// any registry): a View that keeps the data, axes and settings it is given, highlights like the library
// (calling the value-selected listener and the marker), and draws the data sets plainly as polylines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Touch, drag, zoom, double-tap and highlight-per-drag settings are only stored here. The view has
 * no touch handling and never calls the gesture listener, unlike the library, which acts on
 * gestures and reports them to that listener.
 */
public class LineChart extends View {

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private MarkerView mMarker;
    private OnChartGestureListener mGestureListener;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight[] mIndicesToHighlight;

    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private boolean mDrawGridBackground = false;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mPinchZoomEnabled = false;
    private int mAnimateXDuration = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** As in the library: drops the data and the highlight, so the no-data text shows. */
    public void clear() {
        setData(null);
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public MarkerView getMarker() {
        return mMarker;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public String getNoDataText() {
        return mNoDataText;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    /** No animation: the duration is kept and the chart redrawn. */
    public void animateX(int durationMillis) {
        mAnimateXDuration = durationMillis;
        invalidate();
    }

    public int getAnimateXDuration() {
        return mAnimateXDuration;
    }

    /**
     * As in the library: highlights the entry at x in the given data set and calls the listener
     * (onValueSelected, or onNothingSelected when there is no such entry).
     */
    public void highlightValue(float x, int dataSetIndex) {
        Highlight high = null;
        Entry e = null;
        if (mData != null && dataSetIndex >= 0 && dataSetIndex < mData.getDataSetCount()) {
            List<Entry> entries = mData.getDataSetByIndex(dataSetIndex).getEntriesForXValue(x);
            if (!entries.isEmpty()) {
                e = entries.get(0);
                high = new Highlight(x, Float.NaN, dataSetIndex);
            }
        }
        mIndicesToHighlight = high == null ? null : new Highlight[]{high};
        if (e != null && mMarker != null) {
            // The marker's content is refreshed at once but never drawn, because onDraw here draws
            // no marker; the library draws it at the highlighted entry.
            mMarker.refreshContent(e, high);
        }
        if (mSelectionListener != null) {
            if (e == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    // value range: a custom axis minimum/maximum when set, else the data's
    private float dataMin(boolean xValues) {
        float min = Float.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                for (Entry e : set.getValues()) {
                    min = Math.min(min, xValues ? e.getX() : e.getY());
                }
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    private float dataMax(boolean xValues) {
        float max = -Float.MAX_VALUE;
        if (mData != null) {
            for (LineDataSet set : mData.getDataSets()) {
                for (Entry e : set.getValues()) {
                    max = Math.max(max, xValues ? e.getX() : e.getY());
                }
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getXChartMin() {
        return mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : dataMin(true);
    }

    public float getXChartMax() {
        return mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : dataMax(true);
    }

    /**
     * Reads only the left axis and the raw data values. The library instead takes the lower of the
     * left and right axis minimums, which include the axis spacing around the data.
     */
    public float getYChartMin() {
        return mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : dataMin(false);
    }

    public float getYChartMax() {
        return mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : dataMax(false);
    }

    /** Nothing is zoomed, so the whole x range is visible. */
    public float getLowestVisibleX() {
        return getXChartMin();
    }

    public float getHighestVisibleX() {
        return getXChartMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (mData == null || mData.getDataSetCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(12 * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        // Only each data set's lines and circles are drawn. The library also draws the axes,
        // labels, grid, limit lines, legend and description; none of these appear here, although
        // their settings are kept.
        float pad = 16 * density;
        float w = getWidth() - 2 * pad;
        float h = getHeight() - 2 * pad;
        float xMin = getXChartMin();
        float xRange = Math.max(getXChartMax() - xMin, 1f);
        float yMin = getYChartMin();
        float yRange = Math.max(getYChartMax() - yMin, 1f);
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            float prevX = 0f;
            float prevY = 0f;
            for (int i = 0; i < values.size(); i++) {
                float px = pad + (values.get(i).getX() - xMin) / xRange * w;
                float py = pad + h - (values.get(i).getY() - yMin) / yRange * h;
                if (i > 0 && set.getLineWidth() > 0f) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(set.getColor());
                    mPaint.setStrokeWidth(set.getLineWidth() * density);
                    canvas.drawLine(prevX, prevY, px, py, mPaint);
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(px, py, set.getCircleRadius() * density, mPaint);
                prevX = px;
                prevY = py;
            }
        }
    }
}
