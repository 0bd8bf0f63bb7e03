package org.apache.asyncweb.client.codec;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the AsyncWeb HTTP client's response future, which no registry serves: completed by
 * the client with the response, or failed with the I/O error.
 */
public class ResponseFuture extends CompletableFuture<HttpResponseMessage> {
}
