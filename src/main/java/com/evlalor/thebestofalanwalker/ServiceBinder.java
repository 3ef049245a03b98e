/*
 * Wraps a service in a Binder so that a client in the same process can reach the service object
 * directly.
 */
package com.evlalor.thebestofalanwalker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself. */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak reference: get() returns null once the service has been collected, so clients must
     * check it.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
