package com.norridex.media.gus.azmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service from
 * {@link #serviceReference}; the reference is weak so a held binder does not keep a destroyed
 * service alive.
 *
 * @param <T> The service type
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
