package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A loop body that may pause; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingProcedure<T> {

    public abstract void apply(T t) throws SuspendableException;

    public void apply(final T t, final Fiber fiber) throws SuspendableException {
        apply(t);
    }
}
