/*
 * The weak reference lets the service be collected while clients still hold the binder. After
 * that, get() returns null.
 */
package com.cyvodor.btsidol;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client a weak reference to its service.
 *
 * @param <S> the service class
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
