/*
 * Runs components arranged as a directed graph of from→to edges, which are added with addAdjacent.
 * dispatch(Executor) runs the whole flow once on the executor. It finds a root by walking incoming
 * edges back from the first edge's source, then goes depth-first, starting each component only
 * after all its predecessors' futures have finished. The results are gathered into a map keyed by
 * component, with an ExecutionException in place of a failed value. compFutures holds the shared
 * record of which components have started.
 */
package com.taobao.search.framework.util.fed4j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class WorkFlow {

    /**
     * Each row is a two-element {from, to} edge; addAdjacent swaps in a new array rather than
     * changing rows in place.
     */
    private Component adjacentTable[][] = new Component[0][];

    public Future<Map<Component, Object>> dispatch(Executor executor) {
        // runFuture is one FutureTask created in the constructor, and a FutureTask runs its job at
        // most once, so a second dispatch does not rerun the flow.
        executor.execute(runFuture);
        return runFuture;
    }

    // runs a component once all its predecessors have been started and finished
    private void dispatch(Component comp) throws InterruptedException {
        List<Component> incomings = findIncoming(comp);
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (Component in : incomings) {
            Future<?> f = compFutures.get(in);
            // A predecessor has not started yet, so this component is skipped for now; when that
            // predecessor runs, its pass over its outgoing edges dispatches this component again.
            if (null == f) {
                return;
            }
            futures.add(f);
        }
        for (Future<?> f : futures) {
            try {
                // Failures are ignored so that a failed predecessor still lets its successors run.
                f.get();
            } catch (ExecutionException eex) {}
        }
        Profiler.enter(comp.getName());
        // The future is stored before outgoing edges are followed, so successors find this
        // predecessor started.
        compFutures.put(comp, comp.call());
        
        List<Component> outcomings = findOutcoming(comp);
        for (Component next : outcomings) {
            // Components that have already started are skipped, so a component reached through
            // several edges runs only once.
            if (null == compFutures.get(next)) {
                dispatch(next);
            }
        }
        Profiler.release();
    }

    public synchronized void addAdjacent(Component from, Component to) {
        Component[][] old = adjacentTable;
        adjacentTable = new Component[old.length + 1][];
        System.arraycopy(old, 0, adjacentTable, 0, old.length);
        adjacentTable[old.length] = new Component[] {from, to};
    }

    /**
     * Needs at least one edge, or adjacentTable[0] throws; it follows only the first incoming edge
     * of each component it visits.
     */
    private Component findRoot() {
        Component comp = adjacentTable[0][0];
        for (;;) {
            List<Component> incomings = findIncoming(comp);
            if (incomings.isEmpty()) {
                return comp;
            } else {
                comp = incomings.get(0);
            }
        }
    }

    private List<Component> findIncoming(Component comp) {
        ArrayList<Component> in = new ArrayList<Component>();
        for (Component[] adj : adjacentTable) {
            // Compares by identity (==), so an edge matches only the exact Component instance that
            // was added.
            if (comp == adj[1]) {
                in.add(adj[0]);
            }
        }
        return in;
    }

    private List<Component> findOutcoming(Component comp) {
        ArrayList<Component> out = new ArrayList<Component>();
        for (Component[] adj : adjacentTable) {
            if (comp == adj[0]) {
                out.add(adj[1]);
            }
        }
        return out;
    }

    public WorkFlow() {
        Callable<Map<Component, Object>> runJob = new Callable<Map<Component, Object>>() {
            @Override
            public Map<Component, Object> call() throws InterruptedException {
                // Only components reachable from the root are run and appear in the result map.
                dispatch(findRoot());
                Map<Component, Object> results = new HashMap<Component, Object>();
                for (Map.Entry<Component, Future<?>> entry : compFutures.entrySet()) {
                    Object result = null;
                    try {
                        // Blocks until each future is done; for an HttpComponent, that means until
                        // its response arrives.
                        result = entry.getValue().get();
                    } catch (ExecutionException eex) {
                        result = eex;
                    }
                    results.put(entry.getKey(), result);
                }
                return results;
            }
        };
        runFuture = new FutureTask<Map<Component, Object>>(runJob);
    }

    /**
     * Keyed by identity, since Component does not override equals or hashCode.
     */
    private Map<Component, Future<?>> compFutures = new HashMap<Component, Future<?>>();
    private final RunnableFuture<Map<Component, Object>> runFuture;
}
