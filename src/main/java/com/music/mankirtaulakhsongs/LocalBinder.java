package com.music.mankirtaulakhsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself; clients run in the same process.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
