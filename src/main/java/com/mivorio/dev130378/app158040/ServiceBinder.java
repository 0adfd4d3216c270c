package com.mivorio.dev130378.app158040;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; the client reads the service from it. The
 * reference is weak so that a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
