package com.melrilia.nattinatashaaps.apv;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that automatically fits the number of columns (spans) based on the available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount; // the preferred number of columns

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Applies the computed span count once, after the first layout pass gives the RecyclerView a
     * real width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView layoutRecyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            layoutRecyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View recyclerView = layoutRecyclerView;
            // removeOnGlobalLayoutListener() exists only from API 16 on; older versions use the
            // older name. Removing the listener first keeps it from firing on every later layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) layoutRecyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int basicSpanCount) {

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return basicSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // do it later, when the RecyclerView is laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return basicSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.isAutoColumnCount(context)) { // automatically determine optimal number of columns for grid layout?

            // grid layout should try to use some good column count for the current screen width
            int windowWidth = recyclerView.getWidth();
            // Example: a preferred grid width of 600 with basicSpanCount 2 gives 300 per column.
            int preferredColumnWidth = ThemeUtils.getPreferredGridWidth(context) / basicSpanCount;

            int minDeviation = Integer.MAX_VALUE;
            int bestSpanCount = basicSpanCount;
            int lastDeviation = Integer.MAX_VALUE;

            // try up to 9 column counts starting at basicSpanCount
            for ( int i=0 ; i<9 ; ++i ) {
                int candidateSpanCount = basicSpanCount + i;
                // Example: width 1000 and preferred 300 give deviation 200 for 2 columns, 33 for 3
                // and 50 for 4. The deviation grows at 4, so 3 is returned.
                int deviation = Math.abs(windowWidth / candidateSpanCount - preferredColumnWidth);
                if (deviation < minDeviation) {
                    // new best column count
                    bestSpanCount = candidateSpanCount;
                    minDeviation = deviation;
                } else if (deviation > lastDeviation) {
                    // deviation is growing again, so the best column count has been found
                    return bestSpanCount;
                }
                lastDeviation = deviation;
            }
            return bestSpanCount;
        } else {
            // non-auto-layout option -> fixed column count of basicSpanCount
            recyclerView.getWidth();
            return basicSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Weak so this manager does not keep a detached RecyclerView alive; onDetachedFromWindow()
        // clears it.
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }
}
