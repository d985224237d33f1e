package com.ixranix.oumkaltoum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand out: their callers take the service
 * from serviceRef.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
