/*
 * A named unit of work whose call returns a Future; this base version returns an already-done
 * future holding the name followed by " success", and subclasses override call.
 */
package com.taobao.search.framework.util.fed4j;

import com.taobao.search.framework.util.fed4j.impl.DoneFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class Component implements Callable<Future<?>> {

    private final String name;

    public Component(String _name) {
        name = _name;
    }

    @Override
    public Future<?> call() {
        return new DoneFuture<String>(name + " success");
    }

    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
