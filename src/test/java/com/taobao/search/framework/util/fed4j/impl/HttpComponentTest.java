/*
 * Runs HttpComponents against the local site server. fetch wraps a component in a one-edge
 * workflow, dispatches it on a single-thread executor and casts the component's result to a
 * response. One test checks that a component fetches its own URL. The other points the JVM's HTTP
 * proxy properties at the local server, so a fixed-site component's request arrives there.
 */
package com.taobao.search.framework.util.fed4j.impl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.taobao.search.framework.util.fed4j.Component;
import com.taobao.search.framework.util.fed4j.WorkFlow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.asyncweb.client.codec.HttpResponseMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sites.SiteServer;

public class HttpComponentTest {

    private static HttpServer site;
    private static int port;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteServer.start(0);
        port = site.getAddress().getPort();
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    private static HttpResponseMessage fetch(Component comp) throws Exception {
        WorkFlow flow = new WorkFlow();
        flow.addAdjacent(new Component("start"), comp);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A component that failed has an ExecutionException as its result, so this cast would
            // throw ClassCastException.
            return (HttpResponseMessage) flow.dispatch(executor).get().get(comp);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void fetchesItsUrl() throws Exception {
        HttpResponseMessage response = fetch(new HttpComponent("page", "http://localhost:" + port + "/page"));
        assertEquals(200, response.getStatusCode());
        // The page echoes the method, the URI and the Host header, so this pins down exactly what
        // was requested.
        assertEquals("GET /page Host: localhost:" + port, response.getContent());
    }

    @Test
    public void fixedSiteGoesThroughTheProxy() throws Exception {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            HttpResponseMessage response = fetch(new GoogleInfoHomeComp());
            // Through a proxy, the request line carries the absolute URL, and Host names the
            // target site, not the local server.
            assertEquals("GET http://news.google.com/nwshp?hl=zh-CN&tab=wn Host: news.google.com", response.getContent());
        } finally {
            // Cleared in finally, so requests made later in the same JVM go direct even if the
            // assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
