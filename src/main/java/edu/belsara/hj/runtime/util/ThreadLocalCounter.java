package edu.belsara.hj.runtime.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that many tasks increment: each thread counts in its own cell, and {@link #get()}
 * adds the cells up.
 */
public final class ThreadLocalCounter {

    private final Map<Thread, AtomicLong> cells = new ConcurrentHashMap<Thread, AtomicLong>();
    private final ThreadLocal<AtomicLong> cell = ThreadLocal.withInitial(() -> {
        final AtomicLong mine = new AtomicLong();
        cells.put(Thread.currentThread(), mine);
        return mine;
    });

    public void increment() {
        increment(1);
    }

    public void increment(final int delta) {
        cell.get().addAndGet(delta);
    }

    public long get() {
        long total = 0;
        for (final AtomicLong part : cells.values()) {
            total += part.get();
        }
        return total;
    }

    public void reset() {
        for (final AtomicLong part : cells.values()) {
            part.set(0);
        }
    }
}
