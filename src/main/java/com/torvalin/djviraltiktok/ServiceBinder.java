/*
 * Wraps the service object in a Binder; getService returns that same object, not a copy.
 */
package com.torvalin.djviraltiktok;

import android.os.Binder;

/**
 * Returned by onBind: a client in the same process gets the service back from it as T.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
