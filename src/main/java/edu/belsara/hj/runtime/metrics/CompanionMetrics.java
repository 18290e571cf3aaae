package edu.belsara.hj.runtime.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A logical clock in work units: of an activity (the work on the longest chain that leads to
 * where it is now), of a finish (the latest of the activities that ended in it), or of a future
 * (the putter's clock at the put, which travels with the STORE and RESTORE events).
 */
public class CompanionMetrics {

    private final AtomicLong time = new AtomicLong();

    public long time() {
        return time.get();
    }

    public void add(final long work) {
        time.addAndGet(work);
    }

    /**
     * Moves the clock forward to {@code other} if that is later: a join.
     */
    public void advanceTo(final long other) {
        time.accumulateAndGet(other, Math::max);
    }
}
