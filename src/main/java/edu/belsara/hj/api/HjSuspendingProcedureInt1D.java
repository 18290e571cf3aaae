package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A 1-D integer loop body that may pause; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingProcedureInt1D {

    public abstract void apply(final int i) throws SuspendableException;

    public void apply(final int i, final Fiber fiber) throws SuspendableException {
        apply(i);
    }
}
