/*
 * A RecyclerView item animator that keeps `DefaultItemAnimator` behaviour but runs add and remove
 * animations over 300 ms each. It always lets a changed item reuse its existing view holder.
 */
package com.dranonia.tongpro.calendar;

import android.content.Context;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

public class TimedItemAnimator extends  DefaultItemAnimator
{
    
    public TimedItemAnimator(Context context) {
        super();

        setAddDuration(300);
        setRemoveDuration(300);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder oldHolder,
                               int fromX, int fromY, int toX, int toY) {
        return super.animateMove(oldHolder, fromX, fromY, toX, toY);
    }
    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
    }
    /**
     * Returning true makes change animations run on the same holder instead of cross-fading
     * between an old and a new one.
     */
    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
        return true;
    }

}
