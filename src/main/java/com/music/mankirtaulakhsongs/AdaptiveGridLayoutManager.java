package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A grid whose column count follows the list's width: each column takes itemWidth dp plus the
 * horizontal spacing, and the count stays between minColumns and maxColumns. With fit only whole
 * columns count, so no item is narrower than itemWidth; without it the count is the nearest one.
 * Items are spaced horizontalSpacing dp apart across and verticalSpacing dp apart down (half of
 * each at the list's edges).
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final float columnWidth;
    private final int minColumns;
    private final int maxColumns;
    private final boolean fit;
    private final RecyclerView.ItemDecoration spacing;

    public AdaptiveGridLayoutManager(Context context, int itemWidth, int minColumns, int maxColumns,
            float horizontalSpacing, float verticalSpacing, boolean fit) {
        super(context, Math.max(1, minColumns));
        float density = context.getResources().getDisplayMetrics().density;
        this.columnWidth = (itemWidth + horizontalSpacing) * density;
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
        this.fit = fit;
        final int x = Math.round(horizontalSpacing * density / 2f);
        final int y = Math.round(verticalSpacing * density / 2f);
        this.spacing = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(x, y, x, y);
            }
        };
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(spacing);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeItemDecoration(spacing);
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && columnWidth > 0) {
            float columns = width / columnWidth;
            int count = fit ? (int) columns : Math.round(columns);
            setSpanCount(Math.max(1, Math.max(minColumns, Math.min(maxColumns, count))));
        }
        super.onLayoutChildren(recycler, state);
    }
}
