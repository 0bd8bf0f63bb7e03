/*
 * Runs a fetch workflow and prints what each component produced. A start component fans out to one
 * HttpComponent per argument plus three fixed-site components, and each of these feeds a done
 * component. After the workflow, main sends the arguments again as plain requests through
 * AsyncHttp.invokeAll and invokeAllWithPriority. show renders every result, and requests builds a
 * new request list on each call.
 */
import com.taobao.search.framework.util.asychttp.AsyncHttp;
import com.taobao.search.framework.util.fed4j.Component;
import com.taobao.search.framework.util.fed4j.WorkFlow;
import com.taobao.search.framework.util.fed4j.impl.GoogleInfoHomeComp;
import com.taobao.search.framework.util.fed4j.impl.HttpComponent;
import com.taobao.search.framework.util.fed4j.impl.YahooHomePageComp;
import com.taobao.search.framework.util.fed4j.impl.YahooStockComp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.asyncweb.client.codec.HttpRequestMessage;
import org.apache.asyncweb.client.codec.HttpResponseMessage;

/**
 * Fetches each argument and the fixed sites in one workflow, then the well-formed arguments through
 * both fan-out calls.
 */
public class FetchPages {

    public static void main(String[] args) throws Exception {
        WorkFlow flow = new WorkFlow();
        Component start = new Component("start");
        Component done = new Component("done");
        List<Component> pages = new ArrayList<Component>();
        for (String arg : args) {
            // Each argument is used as both the component's name and the URL it fetches.
            pages.add(new HttpComponent(arg, arg));
        }
        pages.add(new YahooHomePageComp());
        pages.add(new YahooStockComp());
        pages.add(new GoogleInfoHomeComp());
        for (Component page : pages) {
            // Every page gets an edge from start and an edge to done, so the graph fans out and
            // then back in.
            flow.addAdjacent(start, page);
            flow.addAdjacent(page, done);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Blocks until the workflow's future completes, then maps each component to its result.
        Map<Component, Object> results = flow.dispatch(executor).get();
        // The executor's worker thread is not a daemon, so without shutdown it would keep the JVM
        // running after main returns.
        executor.shutdown();
        for (Map.Entry<Component, Object> entry : results.entrySet()) {
            Object result = entry.getValue();
            // A failed component's result is an ExecutionException, so its message is printed in
            // place of a page.
            if (result instanceof ExecutionException) {
                result = ((ExecutionException) result).getMessage();
            }
            System.out.println(entry.getKey() + ": " + show(result));
        }

        // fresh requests for each call: a request's future completes only once
        System.out.println("invokeAll: " + show(AsyncHttp.invokeAll(requests(args), 3000)));
        // Uses the same 3000 budget as the invokeAll call above, on a second fresh list.
        System.out.println("invokeAllWithPriority: " + show(AsyncHttp.invokeAllWithPriority(requests(args), 3000)));
    }

    private static List<HttpRequestMessage> requests(String[] args) {
        List<HttpRequestMessage> requests = new ArrayList<HttpRequestMessage>();
        for (String arg : args) {
            try {
                // A null callback means nothing is told of completion; callers read the request's
                // future instead.
                requests.add(new HttpRequestMessage(new URL(arg), null));
            } catch (MalformedURLException e) {
                // not sent
            }
        }
        // Malformed arguments are dropped, so positions in this list need not match positions in
        // args.
        return requests;
    }

    private static String show(Object result) {
        // Renders a response as its status and body, for example 200 and "ok" become "200 ok".
        if (result instanceof HttpResponseMessage) {
            HttpResponseMessage response = (HttpResponseMessage) result;
            return response.getStatusCode() + " " + response.getContent();
        }
        // Renders each slot recursively, so [a 200 "x" response, null] becomes "[200 x, null]".
        if (result instanceof List) {
            List<String> slots = new ArrayList<String>();
            for (Object slot : (List<?>) result) {
                slots.add(show(slot));
            }
            return slots.toString();
        }
        return String.valueOf(result);
    }
}
