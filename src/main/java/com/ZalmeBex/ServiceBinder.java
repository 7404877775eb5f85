package com.ZalmeBex;

import android.os.Binder;

/**
 * The binder a service hands to the clients bound to it: getService gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Every client bound through this binder gets this same instance.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
