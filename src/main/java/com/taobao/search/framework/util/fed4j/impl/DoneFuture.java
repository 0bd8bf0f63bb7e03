/*
 * Returns an outcome that is already known wherever a Future is expected. The one-argument
 * constructor holds a value. The two-argument constructor builds one ExecutionException from the
 * message and cause, and every get rethrows that same instance. Neither get waits. cancel always
 * refuses, and isCancelled is always false.
 */
package com.taobao.search.framework.util.fed4j.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Future that is complete when it is made, holding either a value or a failure.
 */
public class DoneFuture<T> implements Future<T> {

    private final T value;
    private final ExecutionException failure;

    public DoneFuture(T _value) {
        value = _value;
        failure = null;
    }

    public DoneFuture(String message, Throwable cause) {
        value = null;
        failure = new ExecutionException(message, cause);
    }

    @Override
    public T get() throws ExecutionException {
        if (null != failure) {
            throw failure;
        }
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        // The result is already fixed, so the timeout is ignored.
        return get();
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }
}
