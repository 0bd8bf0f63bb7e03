package org.apache.asyncweb.client.codec;

/**
 * Stand-in for the AsyncWeb HTTP client's response, which no registry serves: status code and body.
 */
public class HttpResponseMessage {

    private final int statusCode;
    private final String content;

    public HttpResponseMessage(int _statusCode, String _content) {
        statusCode = _statusCode;
        content = _content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
