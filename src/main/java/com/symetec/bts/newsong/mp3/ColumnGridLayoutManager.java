package com.symetec.bts.newsong.mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, widens the span count so each column stays close to the width the default count
 * gives across the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so each registration fires only once.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Computed from the constructor's value, not from a count already widened.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    /**
     * Weak, so a detached RecyclerView is not kept alive. It is cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int lastSpanCount;
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    // Adjusts the span count to make the columns about the size intended by the default span count.
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)  {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Add a GlobalLayoutListener so we can try again when the RecyclerView's width has been set.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (!DisplayUtils.isLandscape(context)) {
            return defaultSpanCount;
        }

        // Pick the span count whose column width is closest to the width the default span count gives across the whole screen.
        int recyclerViewWidth = recyclerView.getWidth();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        // defaultSpanCount must be positive. For example, screen 1200 with default 3 gives 400.
        // With recycler width 2000: 666, 500, 400, then 333 gets worse, so the result is 5.
        int desiredColumnWidth = screenWidth / defaultSpanCount;

        int newSpanCount = defaultSpanCount;
        int minDifference = Integer.MAX_VALUE;
        int lastDifference = Integer.MAX_VALUE;
        // Tries at most nine counts, from defaultSpanCount to +8, and stops once the difference
        // starts growing.
        for (int increment = 0; increment < 9; increment++) {
            int newColumnWidth = recyclerViewWidth / (defaultSpanCount + increment);
            int widthDifference = Math.abs(newColumnWidth - desiredColumnWidth);
            if (widthDifference < minDifference) {
                // This column width is closer to the desired width.
                minDifference = widthDifference;
                newSpanCount = defaultSpanCount + increment;
            } else if (widthDifference > lastDifference) {
                // The last column width was closer.
                break;
            }
            lastDifference = widthDifference;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        lastSpanCount = spanCount;
    }
}
