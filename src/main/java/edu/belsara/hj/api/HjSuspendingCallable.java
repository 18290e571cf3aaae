package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A future body that may pause; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingCallable<V> {

    public abstract V call() throws SuspendableException;

    public V call(final Fiber fiber) throws SuspendableException {
        return call();
    }
}
