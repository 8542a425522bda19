/*
 * Answers whether the device has a connected network, looking up the connectivity service through
 * the application's context.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class AudioCacheUtils {
    private AudioCacheUtils() {
    }

    /** True while the device has a connected network. */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }
}
