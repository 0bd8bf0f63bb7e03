package org.apache.asyncweb.client.codec;

import java.net.URL;
import java.util.function.BiConsumer;

/**
 * Stand-in for the AsyncWeb HTTP client's request, which no registry serves: a URL to GET and the
 * one future its response completes. A non-null callback is told of the response or the failure.
 */
public class HttpRequestMessage {

    private final URL url;
    private final ResponseFuture responseFuture = new ResponseFuture();

    public HttpRequestMessage(URL _url, BiConsumer<? super HttpResponseMessage, ? super Throwable> callback) {
        url = _url;
        if (null != callback) {
            responseFuture.whenComplete(callback);
        }
    }

    public URL getUrl() {
        return url;
    }

    public ResponseFuture getResponseFuture() {
        return responseFuture;
    }
}
