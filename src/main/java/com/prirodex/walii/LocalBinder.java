package com.prirodex.walii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handing a bound client the service instance itself. (Minimal: the LocalBinder issue
 * fills it in.)
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
