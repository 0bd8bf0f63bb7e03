/*
 * Tests AsyncHttp against three local endpoints: a site that answers, a socket that accepts but
 * never replies, and a port with nothing listening. The tests check that sendRequest completes
 * each request's own future. They check that invokeAll returns one slot per request in request
 * order, with null for refused, unanswered or cancelled requests, within time. They also check
 * that invokeAllWithPriority keeps both slots and leaves unanswered ones null.
 */
package com.taobao.search.framework.util.asychttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.asyncweb.client.codec.HttpRequestMessage;
import org.apache.asyncweb.client.codec.HttpResponseMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sites.SiteServer;

public class AsyncHttpTest {

    private static HttpServer site;
    private static ServerSocket silent;
    private static String answered;
    private static String unanswered;
    private static String refused;

    @BeforeClass
    public static void startServers() throws Exception {
        site = SiteServer.start(0);
        answered = "http://localhost:" + site.getAddress().getPort();
        // accepts connections in its backlog and never answers
        silent = new ServerSocket(0);
        unanswered = "http://localhost:" + silent.getLocalPort() + "/";
        // Binding and then closing finds a free port that has no listener, so connecting there
        // fails.
        ServerSocket closed = new ServerSocket(0);
        refused = "http://localhost:" + closed.getLocalPort() + "/";
        closed.close();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        site.stop(0);
        silent.close();
    }

    private static List<HttpRequestMessage> requests(String... urls) throws Exception {
        List<HttpRequestMessage> requests = new ArrayList<HttpRequestMessage>();
        for (String url : urls) {
            // Each URL gets a new request without a callback, because a request's future completes
            // only once.
            requests.add(new HttpRequestMessage(new URL(url), null));
        }
        return requests;
    }

    @Test
    public void sendRequestCompletesItsFuture() throws Exception {
        HttpRequestMessage ok = requests(answered + "/a").get(0);
        HttpRequestMessage bad = requests(refused).get(0);
        // sendRequest returns without waiting, so both requests are in flight before either future
        // is read.
        AsyncHttp.sendRequest(ok);
        AsyncHttp.sendRequest(bad);
        assertEquals(200, ok.getResponseFuture().get().getStatusCode());
        try {
            // A refused connection shows up as an ExecutionException from get, never as a
            // response.
            bad.getResponseFuture().get();
            fail();
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void invokeAllFillsEverySlotWithinBudget() throws Exception {
        // Slots 3 and 4 both go to the silent socket. Slot 4's future is cancelled before the
        // call, so invokeAll gets a future that is already done.
        List<HttpRequestMessage> requests = requests(answered + "/a", answered + "/b", refused, unanswered, unanswered);
        requests.get(4).getResponseFuture().cancel(false);
        long start = System.currentTimeMillis();
        List<HttpResponseMessage> responses = AsyncHttp.invokeAll(requests, 1000);
        // The budget is 1000 and the bound is 4000, which leaves slack for the calls to return
        // after the unanswered requests give up.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals(5, responses.size());
        // The site's page starts with the method and URI, so "GET /a " shows which request filled
        // slot 0.
        assertTrue(responses.get(0).getContent().startsWith("GET /a "));
        assertTrue(responses.get(1).getContent().startsWith("GET /b "));
        assertNull(responses.get(2));
        assertNull(responses.get(3));
        assertNull(responses.get(4));
    }

    @Test
    public void invokeAllWithPriorityWaitsForTheFirstOnly() throws Exception {
        // With a 60000 budget and a second request that never gets an answer, the assertions
        // expect the first slot filled and the second null.
        List<HttpResponseMessage> responses = AsyncHttp.invokeAllWithPriority(requests(answered + "/a", unanswered), 60000);
        assertTrue(responses.get(0).getContent().startsWith("GET /a "));
        assertNull(responses.get(1));

        long start = System.currentTimeMillis();
        // Here the unanswered request comes first. The call must still return within the bound,
        // with a null first slot and both slots present.
        responses = AsyncHttp.invokeAllWithPriority(requests(unanswered, answered + "/b"), 1000);
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertNull(responses.get(0));
        assertEquals(2, responses.size());
    }
}
