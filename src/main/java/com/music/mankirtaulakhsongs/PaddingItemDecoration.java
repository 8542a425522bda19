/*
 * Insets every RecyclerView item equally on all four sides, with a pixel width computed once from
 * 8 dp.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Pads every item by 8 dp. */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
    private final int padding;

    public PaddingItemDecoration(Context context) {
        // Converted to pixels for this display and rounded: 8 dp at density 2.0 becomes 16 px.
        padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(padding, padding, padding, padding);
    }
}
