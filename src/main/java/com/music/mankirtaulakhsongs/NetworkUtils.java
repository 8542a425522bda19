package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.net.ConnectivityManager;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Queued downloads restart on their own only over a network that is not metered. */
    static boolean isAutoCacheAllowed() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return AudioCacheUtils.isNetworkAvailable() && (manager != null) && !manager.isActiveNetworkMetered();
    }
}
