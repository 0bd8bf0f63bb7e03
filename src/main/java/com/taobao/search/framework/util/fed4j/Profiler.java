/*
 * Times nested sections on each thread. enter pushes a named start time, and release pops the
 * innermost one to log it. Calls must pair up on one thread. A release with nothing entered throws
 * NoSuchElementException from LinkedList.pop.
 */
package com.taobao.search.framework.util.fed4j;

import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Per-thread nested timer: release() logs the innermost entry's name and elapsed milliseconds at
 * FINE, indented by its depth.
 */
public class Profiler {

    private static final Logger LOG = Logger.getLogger(Profiler.class.getName());

    /**
     * Each thread gets its own stack, so sections timed on different threads never interleave.
     */
    private static final ThreadLocal<LinkedList<Entry>> STACK = new ThreadLocal<LinkedList<Entry>>() {
        @Override
        protected LinkedList<Entry> initialValue() {
            return new LinkedList<Entry>();
        }
    };

    private static class Entry {
        final String name;
        final long start = System.nanoTime();

        Entry(String _name) {
            name = _name;
        }
    }

    public static void enter(String name) {
        STACK.get().push(new Entry(name));
    }

    public static void release() {
        LinkedList<Entry> stack = STACK.get();
        Entry entry = stack.pop();
        StringBuilder line = new StringBuilder();
        // Counted after the pop, so the outermost entry logs with no indent. If three entries were
        // open, two remain, which gives four spaces.
        for (int i = 0; i < stack.size(); i++) {
            line.append("  ");
        }
        // Integer division truncates, so 1,999,999 ns logs as 1 ms.
        line.append(entry.name).append(' ').append((System.nanoTime() - entry.start) / 1000000).append(" ms");
        LOG.fine(line.toString());
    }
}
