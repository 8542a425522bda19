package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

/**
 * A grid whose column count follows the list's width: as many items of itemWidth dp (with the
 * horizontal spacing between them) as fit, kept between the minimum and maximum counts.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final float density;
    private final int itemWidth;
    private final int minColumns;
    private final int maxColumns;
    private final float horizontalSpacing;
    private final float verticalSpacing;
    private final boolean fit;

    public AdaptiveGridLayoutManager(Context context, int itemWidth, int minColumns, int maxColumns,
            float horizontalSpacing, float verticalSpacing, boolean fit) {
        super(context, Math.max(1, minColumns));
        this.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                context.getResources().getDisplayMetrics());
        this.itemWidth = itemWidth;
        this.minColumns = minColumns;
        this.maxColumns = maxColumns;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.fit = fit;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && itemWidth > 0) {
            float spacing = horizontalSpacing * density;
            int columns = (int) ((width + spacing) / (itemWidth * density + spacing));
            setSpanCount(Math.max(Math.max(1, minColumns), (maxColumns > 0) ? Math.min(maxColumns, columns) : columns));
        }
        super.onLayoutChildren(recycler, state);
    }
}
