package com.music.mankirtaulakhsongs;

import android.content.Context;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at index in activity_000_classes, from its
     * "<class>_activity_title" string; the app's name for an index out of range.
     */
    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
