package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The resource an attribute refers to, such as a theme overlay; 0 when unset. */
    static int getResourceIdAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The theme's primary text colour. */
    static int getForegroundColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour at half opacity. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
}
