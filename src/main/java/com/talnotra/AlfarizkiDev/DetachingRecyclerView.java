/*
 * A RecyclerView that swaps its adapter for null as it leaves a window, removing and recycling its
 * current views, so the adapter stops observing a list that is no longer shown.
 */
package com.talnotra.AlfarizkiDev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first; the adapter is then dropped with
        // removeAndRecycleExistingViews set to true.
        super.onDetachedFromWindow();
        // Auto-detach adapter
        swapAdapter(null, true);
    }
}
