/*
 * Wraps a service in a weak reference so that the binder does not keep it alive; callers must
 * check get() for null.
 */
package com.mivorio.dev455392.app973210;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a client in the same process gets the service
 * through serviceRef, which may already be cleared.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
