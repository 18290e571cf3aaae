package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A 2-D integer loop body that may pause; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingProcedureInt2D {

    public abstract void apply(final int i, final int j) throws SuspendableException;

    public void apply(final int i, final int j, final Fiber fiber) throws SuspendableException {
        apply(i, j);
    }
}
