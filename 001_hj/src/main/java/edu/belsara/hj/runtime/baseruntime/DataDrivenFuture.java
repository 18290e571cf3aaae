package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;

/**
 * The runtime's future: a data-driven future, also the result of a future task. Under abstract
 * metrics a put stores the putter's clock with the future, and a get joins the reader to it.
 */
public class DataDrivenFuture<V> extends ParallelFuture<V> implements HjDataDrivenFuture<V> {

    private volatile CompanionMetrics companion = new CompanionMetrics();
    /**
     * Set once the STORE has moved the future's clock: the value is published (and readers
     * released) before STORE goes out, so a get waits for this before it joins the clock.
     */
    private volatile boolean stored;

    public DataDrivenFuture(final boolean allowDuplicatePuts) {
        super(allowDuplicatePuts);
        final AbstractMetricsManager metricsManager = BaseRuntime.metricsManager();
        if (metricsManager.enabled()) {
            attachListener(event -> {
                final HabaneroActivity activity = HabaneroActivity.current();
                final boolean store = EventType.STORE.name().equals(event.getPropertyName());
                if (activity == null || !(event.getNewValue() instanceof CompanionMetrics)) {
                    stored |= store;
                    return;
                }
                final CompanionMetrics carried = (CompanionMetrics) event.getNewValue();
                if (store) {
                    carried.advanceTo(activity.metrics.time());
                    companion = carried;
                    stored = true;
                    metricsManager.log("STORE", activity, this);
                } else if (EventType.RESTORE.name().equals(event.getPropertyName())) {
                    while (!stored) {
                        Thread.yield();
                    }
                    metricsManager.onJoin(activity, this, carried.time());
                }
            });
        }
    }

    /**
     * The putter's clock at the put.
     */
    long putTime() {
        return companion.time();
    }

    @Override
    public String toString() {
        return "future@" + Integer.toHexString(System.identityHashCode(this));
    }
}
