/*
 * A Binder that keeps its service only through a weak reference; clients call
 * serviceReference.get() and must handle null once the service has been collected.
 */
package com.melrilia.nattinatashaaps.apv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so that a client
 * keeping the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
