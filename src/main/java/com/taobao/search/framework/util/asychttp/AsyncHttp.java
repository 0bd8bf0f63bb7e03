/*
 * Sends HTTP requests through one shared asynchronous client, which is built once at class load
 * with daemon I/O threads and a single daemon scheduler thread for request timeouts. invokeAll
 * sends a batch and then waits on each response future within one time budget that covers both
 * sending and waiting. invokeAllWithPriority sends the same way but waits only for the first
 * request's response. Both methods fill the result list in their finally block, with one entry per
 * request in request order, and null where no response completed.
 */
package com.taobao.search.framework.util.asychttp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.asyncweb.client.AsyncHttpClient;
import org.apache.asyncweb.client.codec.HttpRequestMessage;
import org.apache.asyncweb.client.codec.HttpResponseMessage;
import org.apache.asyncweb.client.codec.ResponseFuture;
import org.apache.asyncweb.client.codec.SessionCache;

public class AsyncHttp {

    /**
     * Shared by every request from this class; it is configured only in the static block below.
     */
    private static final AsyncHttpClient HTTP_CONNECTOR;

    static {
        // Daemon threads, so idle I/O threads don't keep the JVM from exiting.
        Executor ioThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });

        // One scheduler thread handles request timeouts for all requests; it is a daemon thread as
        // well.
        ScheduledExecutorService requestTimoutProcessor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName("com.taobao.tsp.HttpRequestTimeout");
                t.setDaemon(true);
                return t;
            }
        });

        // Connect timeout in milliseconds.
        final int connectTimeout = 3000; // 3 second

        HTTP_CONNECTOR = new AsyncHttpClient(connectTimeout, ioThreadPool, requestTimoutProcessor);
        // Disables Nagle's algorithm, so small requests go out at once instead of being batched.
        HTTP_CONNECTOR.setTcpNoDelay(true);

        // ------------ set session cache -----------
        HTTP_CONNECTOR.setSessionCache(new SessionCache());
    }

    /**
     * Returns without waiting; the outcome arrives later on request.getResponseFuture().
     */
    public static void sendRequest(HttpRequestMessage request) {
        HTTP_CONNECTOR.sendRequest(request);
    }
    
    /**
     * timeoutInMs is a single budget for sending and waiting. For example, with 100 ms where
     * sending takes 10 ms, the first wait may last up to 90 ms; if it takes 60 ms, the next wait
     * gets at most 30 ms.
     */
    public static List<HttpResponseMessage> invokeAll(List<HttpRequestMessage> requests, long timeoutInMs) throws InterruptedException {
        long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutInMs);
        List<HttpResponseMessage> responses = new ArrayList<HttpResponseMessage>(requests.size());
        try {
            long lastTime = System.nanoTime();
            for (HttpRequestMessage req : requests) {
                sendRequest(req);
                long now = System.nanoTime();
                // Subtracts only the time since the previous checkpoint, so the budget is never
                // charged twice for the same interval.
                nanos -= now - lastTime;
                lastTime = now;
                if (nanos <= 0) {
                    // An early return still runs the finally block, which fills this same list
                    // object, so the caller still gets the collected entries.
                    return responses; // timeout
                }
            }
            
            for (HttpRequestMessage req : requests) {
                ResponseFuture f = req.getResponseFuture();
                if (!f.isDone()) {
                    // Earlier waits have already used up the budget, so this unfinished request is
                    // left as null.
                    if (nanos <= 0) {
                        return responses; // timeout
                    }
                    try {
                        // A cancelled or failed request is skipped here; the finally block records
                        // it as null.
                        f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException ce) {
                    } catch (ExecutionException ee) {
                    } catch (TimeoutException toe) {
                        // The budget ran out while waiting on this future, so the remaining
                        // requests are not waited for.
                        return responses; // i/o timeout
                    }
                    long now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                }
            }
        } finally {
            // collect whatever has completed; unfinished requests yield null
            for (HttpRequestMessage req : requests) {
                ResponseFuture f = req.getResponseFuture();
                HttpResponseMessage resp = null;
                // Only futures that are already done are read, so get() does not block here; a
                // cancelled or failed future gives null.
                if (f.isDone()) {
                    try {
                        resp = f.get();
                    } catch (CancellationException ce) {
                    } catch (ExecutionException ee) {
                    }
                }
                responses.add(resp);
            }
        }
        return responses;
    }
    
    /**
     * requests must not be empty, because get(0) would throw. The first request decides how long
     * the call waits; the others are returned only if they finished by then.
     */
    public static List<HttpResponseMessage> invokeAllWithPriority(List<HttpRequestMessage> requests, long timeoutInMs) throws InterruptedException {
        long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutInMs);
        List<HttpResponseMessage> responses = new ArrayList<HttpResponseMessage>(requests.size());
        try {
            long lastTime = System.nanoTime();
            for (HttpRequestMessage req : requests) {
                sendRequest(req);
                long now = System.nanoTime();
                nanos -= now - lastTime;
                lastTime = now;
                if (nanos <= 0) {
                    return responses; // timeout
                }
            }
            
            // only the first request is waited for; the others are taken if already done
            ResponseFuture masterFuture = requests.get(0).getResponseFuture();
            // Whether the first request finishes or times out, the other requests are not waited
            // for.
            if (!masterFuture.isDone()) {
                try {
                    masterFuture.get(nanos, TimeUnit.NANOSECONDS);
                } catch (CancellationException ce) {
                } catch (ExecutionException ee) {
                } catch (TimeoutException toe) {
                    // i/o timeout
                }
            }
        } finally {
            for (HttpRequestMessage req : requests) {
                ResponseFuture f = req.getResponseFuture();
                HttpResponseMessage resp = null;
                if (f.isDone()) {
                    try {
                        // A zero-timeout read of a future that is already done; any exception
                        // leaves the entry as null.
                        resp = f.get(0, TimeUnit.MILLISECONDS);
                    } catch (Exception ee) {
                    }
                }
                responses.add(resp);
            }
        }
        return responses;
    }
}
