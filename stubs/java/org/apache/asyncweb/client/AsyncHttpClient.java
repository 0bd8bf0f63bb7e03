package org.apache.asyncweb.client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.asyncweb.client.codec.HttpRequestMessage;
import org.apache.asyncweb.client.codec.HttpResponseMessage;
import org.apache.asyncweb.client.codec.SessionCache;

/**
 * Stand-in for the AsyncWeb HTTP client, which no registry serves: GETs each request's URL through
 * the JDK's HttpURLConnection on the I/O pool. That connection exposes neither TCP_NODELAY nor a
 * session cache, and no caller sets a request timeout, so this client only holds those values.
 */
public class AsyncHttpClient {

    private final int connectTimeout;
    private final Executor ioThreadPool;
    private final ScheduledExecutorService timeoutProcessor;
    private boolean tcpNoDelay;
    private SessionCache sessionCache;

    public AsyncHttpClient(int _connectTimeout, Executor _ioThreadPool, ScheduledExecutorService _timeoutProcessor) {
        connectTimeout = _connectTimeout;
        ioThreadPool = _ioThreadPool;
        timeoutProcessor = _timeoutProcessor;
    }

    public void setTcpNoDelay(boolean _tcpNoDelay) {
        tcpNoDelay = _tcpNoDelay;
    }

    public void setSessionCache(SessionCache _sessionCache) {
        sessionCache = _sessionCache;
    }

    /**
     * Returns at once; the request's future completes with the response, or fails with its
     * exception. An HTTP error status is still a response, with the error body.
     */
    public void sendRequest(final HttpRequestMessage request) {
        ioThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) request.getUrl().openConnection();
                    conn.setConnectTimeout(connectTimeout);
                    int status = conn.getResponseCode();
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String body = "";
                    if (null != in) {
                        body = new String(in.readAllBytes(), "UTF-8");
                        in.close();
                    }
                    request.getResponseFuture().complete(new HttpResponseMessage(status, body));
                } catch (Exception e) {
                    request.getResponseFuture().completeExceptionally(e);
                }
            }
        });
    }
}
