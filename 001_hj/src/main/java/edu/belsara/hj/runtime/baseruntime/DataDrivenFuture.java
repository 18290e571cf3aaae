package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjDataDrivenFuture;

/**
 * The runtime's future: a data-driven future, also the result of a future task.
 */
public class DataDrivenFuture<V> extends ParallelFuture<V> implements HjDataDrivenFuture<V> {

    public DataDrivenFuture(final boolean allowDuplicatePuts) {
        super(allowDuplicatePuts);
    }
}
