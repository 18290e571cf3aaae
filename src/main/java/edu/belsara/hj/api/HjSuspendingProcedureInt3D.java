package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A 3-D integer loop body that may pause; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingProcedureInt3D {

    public abstract void apply(final int i, final int j, final int k) throws SuspendableException;

    public void apply(final int i, final int j, final int k, final Fiber fiber) throws SuspendableException {
        apply(i, j, k);
    }
}
