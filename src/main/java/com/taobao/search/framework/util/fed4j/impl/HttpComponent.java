/*
 * A Component whose call sends an asynchronous HTTP request for a fixed URL through the shared
 * AsyncHttp client and returns that request's response future. A WorkFlow that waits on this
 * component therefore waits for the HTTP response.
 */
package com.taobao.search.framework.util.fed4j.impl;

import com.taobao.search.framework.util.asychttp.AsyncHttp;
import com.taobao.search.framework.util.fed4j.Component;

import java.net.URL;
import java.util.concurrent.Future;

import org.apache.asyncweb.client.codec.HttpRequestMessage;
import org.apache.asyncweb.client.codec.HttpResponseMessage;

public class HttpComponent extends Component {

    private final String url;

    public HttpComponent(String _name, String _url) {
        super(_name);

        url = _url;
    }

    @Override
    public Future<HttpResponseMessage> call() {
        HttpRequestMessage request = null;
        try {
            request = new HttpRequestMessage(new URL(url), null);
        } catch (Exception e) {
            // A malformed URL gives a DoneFuture built from the exception instead of a thrown
            // exception, so the flow carries on.
            return new DoneFuture<HttpResponseMessage>(e.getMessage(), e);
        }
        AsyncHttp.sendRequest(request);
        // The request is already sent at this point; its future completes later on the client's
        // I/O threads.
        return request.getResponseFuture();
    }

}
