/*
 * A ListView whose rows are JSONObjects held in an ArrayAdapter and drawn by a caller-supplied
 * RowRenderer from a layout inflated per row. Callers set the renderer and layout with
 * resetAdapter, add pages with appendItems, track paging with setHasMore and empty the list with
 * clearItems. An optional no-data view replaces the list whenever it holds nothing. The list is
 * its own scroll listener: while the finger moves it compares the first row's position across
 * callbacks and calls the ActionCallback's onShow or onDismiss.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranonia.tongpro.ActionCallback;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyListView extends ListView implements AbsListView.OnScrollListener {
    private JsonObjectAdapter adapter = null;
    private int layoutResId;
    private ActionCallback onDetectScrollListener;

    private boolean hasMore = true;
    private View noDataView = null;

    private boolean atTop = true;
    private int lastFirstVisibleItem, lastTop;
    private boolean moving = false;


    private RowRenderer rowRenderer = null;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setCacheColorHint(Color.TRANSPARENT);
        // Until resetAdapter supplies them, rowRenderer is null and layoutResId is 0, so
        // resetAdapter must be called before any row is drawn.
        adapter = new JsonObjectAdapter(getContext(), new ArrayList<JSONObject>());
        setAdapter(adapter);
        setOnScrollListener(this);
    }

    public void addFooterView(View v) {
        // Detaching and reattaching the adapter lets a header or footer be added after init has
        // already set one, which older ListView versions refuse.
        setAdapter(null);
        super.addFooterView(v);
        setAdapter(adapter);
    }

    public void addHeaderView(View v) {
        setAdapter(null);
        super.addHeaderView(v);
        setAdapter(adapter);
    }

    public void appendItems(JSONArray rows) {
        if (rows != null && rows.length() != 0) {
            int count = rows.length();
            for (int i = 0; i < count; i++) {
                adapter.add(JsonUtil.getObjectAt(rows, i));
            }
        }

        // This runs even for null or empty input, so appending nothing to an empty list still
        // shows the no-data view.
        setNoDataVisibility(getCountAll() == 0);
    }

    public View getOrInflateView(View v, int resId) {
        if (v == null) {
            // A recycled row view is reused; only a missing one is inflated, with no parent.
            v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        }
        return v;
    }

    public void clearItems() {
        adapter.clear();
        refreshDrawableState();
        hasMore = true;
        setNoDataVisibility(true);
    }

    public JsonObjectAdapter getAdapter() {
        return adapter;
    }

    public int getCountAll() {
        return adapter.getCount();
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public JSONObject getLastItem() {
        int size = getCountAll();
        if (size == 0)
            return null;
        return getAdapter().getItem(size - 1);
    }

    public void resetAdapter(int layoutId, RowRenderer renderer) {
        setAdapter(null);
        // The new adapter starts empty, so current items are dropped; hasMore is left as it was.
        adapter = new JsonObjectAdapter(getContext(), new ArrayList<JSONObject>());
        this.setAdapter(adapter);
        rowRenderer = renderer;
        layoutResId = layoutId;
    }

    @Override
    protected void layoutChildren() {
        // Exceptions thrown while laying out rows are printed and not rethrown.
        try {
            super.layoutChildren();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View topChild = view.getChildAt(0);
        if (topChild == null) {
            atTop = true;
            return;
        } else {
            // The list counts as at the top only when the first adapter row is visible and its top
            // edge meets the top padding.
            atTop = firstVisibleItem == 0 && topChild.getTop() == view.getPaddingTop();
        }

        if (!atTop) {
            View lastChild = view.getChildAt(view.getChildCount() - 1);
            if (lastChild == null)
                return;

            if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                int bottom = lastChild.getBottom();
                int end = view.getHeight() - view.getPaddingBottom();
            }
        }

        // The direction check runs only while the last touch action was ACTION_MOVE, so scrolling
        // that continues after the finger lifts fires no callbacks.
        if (onDetectScrollListener != null) {
            if (moving) {
                checkScrollDirection(view, firstVisibleItem);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setNoData(View noDataView) {
        this.noDataView = noDataView;
        if (noDataView != null)
            noDataView.setVisibility(View.GONE);
    }

    /**
     * Hiding the list needs a no-data view but showing it does not; with noDataView null, true
     * leaves the list visible.
     */
    public void setNoDataVisibility(boolean visible) {
        if (visible) {
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }
        } else {
            if (noDataView != null)
                noDataView.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    public void setOnDetectScrollListener(ActionCallback onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }


    public class JsonObjectAdapter extends ArrayAdapter<JSONObject> {

        public JsonObjectAdapter(Context context, java.util.List<JSONObject> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return rowRenderer.renderRow(this, position, getOrInflateView(view, layoutResId), parent);
        }
    }

    public interface RowRenderer {
        View renderRow(JsonObjectAdapter adapter, int position, View rowView, ViewGroup parent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any other action, such as DOWN or UP, clears the flag.
        moving = (event.getAction() == MotionEvent.ACTION_MOVE);
        return super.onTouchEvent(event);
    }

    private void checkScrollDirection(AbsListView view, int firstVisibleItem) {
        View c = view.getChildAt(0);
        int top = c == null ? 0 : c.getTop();

        Logger.logVerbose("top : " + top + " / oldTop : " + lastTop);
        Logger.logVerbose("top - oldTop = " + (top-lastTop));

        // The baselines move only when the first row's top has shifted by more than 50 pixels, so
        // smaller moves add up until one passes that limit. Example: lastTop -10 and top -70 on
        // the same first row give -60, so onDismiss fires and lastTop becomes -70.
        if (top - lastTop > 50 || top - lastTop < -50) {
            if (firstVisibleItem == lastFirstVisibleItem) {
                if (top > lastTop) {
                    onDetectScrollListener.onShow();
                } else if (top < lastTop) {
                    onDetectScrollListener.onDismiss();
                }
            } else {
                // When the first visible row has changed, the index decides: a larger index calls
                // onDismiss and a smaller one calls onShow.
                if (firstVisibleItem > lastFirstVisibleItem) {
                    onDetectScrollListener.onDismiss();
                } else {
                    onDetectScrollListener.onShow();
                }
            }

            lastTop = top;
            lastFirstVisibleItem = firstVisibleItem;
        }
    }
}
