/*
 * A bottom-sheet behavior with a lock switch. While locked it ignores touches, drags, nested
 * scrolls and flings, and skips the reaction to a removed dependent view, so user gestures cannot
 * move the sheet. Unlocked, every override defers to BottomSheetBehavior unchanged.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class MyBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Read on every event, so setLocked takes effect from the next event, even partway through a
     * gesture.
     */
    private boolean locked = false;

    public MyBottomSheetBehavior() {
    }

    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, V child, View dependency) {
        if (!locked)
            super.onDependentViewRemoved(parent, child, dependency);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // The && short-circuits, so while locked the parent behavior never sees the event and its
        // drag tracking is not updated. Returning false leaves the event to other handlers.
        return !locked && super.onTouchEvent(parent, child, event);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY) {
        return !locked && super.onNestedPreFling(coordinatorLayout, child, directTargetChild, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        if (!locked)
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Returning false here means the behavior takes no part in the rest of that nested scroll.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }
}
