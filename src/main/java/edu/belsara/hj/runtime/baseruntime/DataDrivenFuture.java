package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;

/**
 * The runtime's future: a data-driven future, also the result of a future task. Under abstract
 * metrics a put stores the putter's clock with the future, and a get joins the reader to it.
 */
public class DataDrivenFuture<V> extends ParallelFuture<V> implements HjDataDrivenFuture<V> {

    /**
     * The putter's clock, set at STORE. The value (and the readers waiting for it) goes out before
     * STORE, so a get waits until this is the clock it carries before it joins.
     */
    private volatile CompanionMetrics companion = new CompanionMetrics();

    public DataDrivenFuture(final boolean allowDuplicatePuts) {
        super(allowDuplicatePuts);
        final AbstractMetricsManager metricsManager = BaseRuntime.metricsManager();
        if (metricsManager.enabled()) {
            attachListener(event -> {
                final HabaneroActivity activity = HabaneroActivity.current();
                if (!(event.getNewValue() instanceof CompanionMetrics)) {
                    return;
                }
                final CompanionMetrics carried = (CompanionMetrics) event.getNewValue();
                if (EventType.STORE.name().equals(event.getPropertyName())) {
                    if (activity != null) {
                        carried.advanceTo(activity.metrics.time());
                        metricsManager.log("STORE", activity, this);
                    }
                    companion = carried;
                } else if (activity != null && EventType.RESTORE.name().equals(event.getPropertyName())) {
                    while (companion != carried) {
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
