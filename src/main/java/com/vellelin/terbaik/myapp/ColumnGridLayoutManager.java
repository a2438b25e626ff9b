/*
 * Grid layout manager that, on large screens, raises the column count so each column on a wide
 * RecyclerView comes close to the width it would have if the requested count spanned the whole
 * screen. The requested count stays in spanCount. Attaching to a RecyclerView recomputes the real
 * count from it, and if the view has no width yet, a one-shot layout listener repeats the
 * computation after layout. On other screens the requested count is used as is.
 */
package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it holds nothing until attached,
     * and again after a detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * The requested span count, as last passed to setSpanCount. Each recompute starts from it and
     * hands its result to GridLayoutManager directly, so the request stays as it was.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }

    /**
     * Example: screen width 1200 and spanCount 4 give a target of 300. For a view 1800 wide, 4
     * columns give a delta of 150, 5 give 60 and 6 give 0; at 7 columns the width is 257, a delta
     * of 43, which rises, so the result is 6. spanCount must be at least 1 to avoid division by
     * zero.
     */
    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // Width 0 means the view is not laid out yet, so the requested count is used for now and
        // recomputed after layout.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {

            int targetSize;
            int width = recyclerView.getWidth();
            int bestColumnCount = spanCount;
            int columnCount;
            int bestWidthDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            int delta;

            int screenWidth = ScreenUtils.getScreenWidth(context);
            targetSize = screenWidth / spanCount;

            // try up to nine column counts, stopping once the column width moves away from the target
            for (columnCount = spanCount; columnCount < spanCount + 9; ++columnCount) {
                int columnWidth = width / columnCount;
                delta = Math.abs(columnWidth - targetSize);
                if (delta < bestWidthDelta) {
                    bestColumnCount = columnCount;
                    bestWidthDelta = delta;
                } else if (delta > previousDelta) {

                    break;
                }
                previousDelta = delta;
            }

            return bestColumnCount;

        } else {

            return spanCount;
        }
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

        // Calls super directly so the recomputed count does not overwrite the requested one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Before Jelly Bean only removeGlobalOnLayoutListener exists; removing the listener
            // first makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // computeSpanCount reads the outer weak reference, so after a detach it returns the
            // requested count unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
