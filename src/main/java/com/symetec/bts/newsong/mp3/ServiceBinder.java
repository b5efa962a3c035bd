/*
 * Gives a client bound through this Binder the service object passed at construction, typed as T.
 */
package com.symetec.bts.newsong.mp3;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
