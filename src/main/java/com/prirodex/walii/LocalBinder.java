/*
 * Wraps a service in a Binder that holds it only weakly, so clients call service.get() and must
 * handle null once the service has been collected.
 */
package com.prirodex.walii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: clients in the same process reach the service
 * instance through it. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
