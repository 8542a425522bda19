package com.music.mankirtaulakhsongs;

import android.app.Activity;

final class PushHelper {
    private PushHelper() {
    }

    /** The push provider the app was built with; this app was built with none ("none"). */
    static Object getProvider(Activity activity) {
        return null;
    }
}
