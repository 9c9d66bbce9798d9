package com.jalmelin.kumpulansholawatterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's local services return from onBind; the bound client takes the service
 * from serviceReference. get() may yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
