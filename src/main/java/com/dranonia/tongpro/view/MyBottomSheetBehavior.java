package com.dranonia.tongpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * BottomSheetBehavior whose layout, touch and nested-scroll callbacks are all ignored while
 * locked. This freezes the sheet in its current state.
 */
public class MyBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    private boolean locked = false;

    public MyBottomSheetBehavior() {
    }

    public MyBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void A(CoordinatorLayout parent, V child, View dependency) {
        if (!locked)
            super.A(parent, child, dependency);
    }

    @Override
    public boolean C(CoordinatorLayout parent, V child, MotionEvent event) {
        // Short-circuit: while locked, the superclass is never consulted and the event is not
        // consumed.
        return !locked && super.C(parent, child, event);
    }

    /**
     * Locking does not change the sheet state. It only stops further user interaction.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean k(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.k(parent, child, event);
    }

    @Override
    public boolean o(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, float velocityX, float velocityY) {
        return !locked && super.o(coordinatorLayout, child, directTargetChild, velocityX, velocityY);
    }

    @Override
    public void p(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        if (!locked)
            super.p(coordinatorLayout, child, target, dx, dy, consumed);
    }

    @Override
    public boolean y(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        return !locked && super.y(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
