package org.apache.asyncweb.client.codec;

/**
 * Stand-in for the AsyncWeb HTTP client's session cache, which no registry serves; the client
 * only holds it.
 */
public class SessionCache {
}
