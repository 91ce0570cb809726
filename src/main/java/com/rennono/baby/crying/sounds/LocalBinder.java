/*
 * A client reads the service through serviceReference.get(), which yields null once the service
 * object has been garbage collected.
 */
package com.rennono.baby.crying.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process. It hands the client the service object itself;
 * the weak reference keeps a binder that a client still holds from keeping the service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
