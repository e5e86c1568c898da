/*
 * On large screens, picks a span count so each column in the RecyclerView is about as wide as one
 * column of the full screen width split into the requested count. It learns the RecyclerView when
 * attached to a window and keeps only a weak reference. If the view has not been measured yet, it
 * applies the requested count and recomputes from a one-shot global layout listener.
 */
package com.talnotra.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Requested count from the constructor; every span computation starts from it.
     */
    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it holds null when
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class ColumnGridLayoutManagerListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnGridLayoutManagerListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so it runs once per registration; older API levels only have
            // the differently named method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Example: screen 1200 and columnCount 3 give colWidth 400. A 1600-wide view gives 3→533 (diff
     * 133), 4→400 (diff 0), then 5→320 (diff 80 > 0), so the loop stops and returns 4. A 900-wide
     * view gives 3→300 (diff 100), then 4→225 (diff 175), so it returns 3.
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // A width of 0 means no layout yet, so the listener retries once layout has happened.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManagerListener(recyclerView));
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int colWidth = ScreenUtils.getScreenWidth(context) / columnCount;
            int diff, newColumnCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int optimalColCount = columnCount;
            // Tries at most nine counts, from columnCount to columnCount + 8, and stops early once
            // the difference grows.
            for (int i=0; i<9; i++) {
                newColumnCount = columnCount + i;
                diff = Math.abs(recyclerViewWidth / newColumnCount - colWidth);
                if (diff < minDiff) {
                    optimalColCount = newColumnCount;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return optimalColCount;
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before computeSpanCount, which needs the view to measure its width.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        // Only the span changes. columnCount keeps the constructor value, so every
        // computeSpanCount starts from it rather than from the last applied span.
        super.setSpanCount(columnCount);
    }
}
