/*
 * Tests WorkFlow dispatch on a cached thread pool. diamond builds A to B and C, which both lead to
 * D. The tests check that each component runs once with "<name> success" as its result, and that a
 * second dispatch returns the same future. They check that a failing component is recorded as an
 * ExecutionException while its successor still runs. They also check that Profiler logs each
 * component with nesting.
 */
package com.taobao.search.framework.util.fed4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taobao.search.framework.util.fed4j.impl.HttpComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class WorkFlowTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own pool, which shutdownNow
     * ends afterwards.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @After
    public void shutdown() {
        executor.shutdownNow();
    }

    private WorkFlow diamond(Component a, Component b, Component c, Component d) {
        WorkFlow flow = new WorkFlow();
        flow.addAdjacent(a, b);
        flow.addAdjacent(a, c);
        flow.addAdjacent(b, d);
        flow.addAdjacent(c, d);
        return flow;
    }

    @Test
    public void diamondRunsEachComponentOnce() throws Exception {
        Component a = new Component("A"), b = new Component("B"), c = new Component("C"), d = new Component("D");
        WorkFlow flow = diamond(a, b, c, d);
        Future<Map<Component, Object>> future = flow.dispatch(executor);
        // Dispatching again returns the same future; it does not start a second run.
        assertSame(future, flow.dispatch(executor));
        Map<Component, Object> results = future.get();
        // Four entries, one for each distinct component, even though D has two predecessors.
        assertEquals(4, results.size());
        for (Component comp : Arrays.asList(a, b, c, d)) {
            assertEquals(comp.getName() + " success", results.get(comp));
        }
    }

    @Test
    public void failureKeepsGoingAndUnreachedHaveNoEntry() throws Exception {
        // "not a url" cannot be parsed as a URL, so this component fails.
        Component a = new Component("A"), bad = new HttpComponent("bad", "not a url"), c = new Component("C");
        Component x = new Component("X"), y = new Component("Y");
        WorkFlow flow = new WorkFlow();
        flow.addAdjacent(a, bad);
        flow.addAdjacent(bad, c);
        flow.addAdjacent(x, y);
        Map<Component, Object> results = flow.dispatch(executor).get();
        // Three entries, for A, bad and C. X and Y are joined only to each other, and they get
        // none.
        assertEquals(3, results.size());
        assertTrue(results.get(bad) instanceof ExecutionException);
        // C still runs and succeeds after its predecessor failed.
        assertEquals("C success", results.get(c));
    }

    @Test
    public void profilerLogsEachComponentNested() throws Exception {
        final List<String> lines = new ArrayList<String>();
        Logger log = Logger.getLogger(Profiler.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Strips the trailing elapsed time, which varies, so lines can be compared
                // exactly.
                lines.add(record.getMessage().replaceAll(" \\d+ ms$", ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Profiler logs at FINE, so the logger must allow it. A Handler's own level defaults to
        // ALL.
        log.setLevel(Level.FINE);
        log.addHandler(handler);
        try {
            diamond(new Component("A"), new Component("B"), new Component("C"), new Component("D")).dispatch(executor).get();
        } finally {
            log.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again.
            log.setLevel(null);
        }
        // Expected release order and indentation: B and C log one level in, D two levels, and A at
        // the top level.
        assertEquals(Arrays.asList("  B", "    D", "  C", "A"), lines);
    }
}
