package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** A vertical grid with a fixed number of columns. */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }
}
