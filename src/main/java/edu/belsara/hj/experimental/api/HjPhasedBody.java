package edu.belsara.hj.experimental.api;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;

/**
 * The body a fast-phased task runs in each phase; the same instance serves every phase. The
 * Fiber form calls the plain form unless a woven body overrides it.
 */
public abstract class HjPhasedBody {

    public abstract void run(int phase) throws SuspendableException;

    public void run(final int phase, final Fiber fiber) throws SuspendableException {
        run(phase);
    }
}
