package com.miritix.phillcollins;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder handed to clients of a local service; it holds the service weakly,
 * so a client that keeps the binder does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    /** The bound service; clients read it through <code>service.get()</code>. */
    public final WeakReference<T> service;

    /** @param service  the service this binder stands for */
    public ServiceBinder(T service) {
        // get() gives null once the service has been collected, so clients check it before use.
        this.service = new WeakReference<>(service);
    }
}
