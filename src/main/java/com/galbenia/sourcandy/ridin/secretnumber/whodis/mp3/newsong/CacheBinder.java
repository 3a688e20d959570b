package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.os.Binder;

/**
 * Returned by a service's onBind; clients in the same process get the service from it.
 */
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    } // constructor

    public T getService() {
        return service;
    } // getService
} // CacheBinder
