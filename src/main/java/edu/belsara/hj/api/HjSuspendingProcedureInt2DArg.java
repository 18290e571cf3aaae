package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A 2-D integer loop body that also receives the launch's argument, in the order the launch takes
 * them; the Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjSuspendingProcedureInt2DArg {

    public abstract void apply(Object arg, int i, int j) throws SuspendableException;

    public void apply(final Object arg, final int i, final int j, final Fiber fiber) throws SuspendableException {
        apply(arg, i, j);
    }
}
