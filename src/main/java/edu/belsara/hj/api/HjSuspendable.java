package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * A task body that may pause. The runtime always calls {@link #run(Fiber)}; a woven body
 * overrides it, a plain one overrides only {@link #run()}, which blocks where woven code pauses.
 */
public abstract class HjSuspendable {

    public abstract void run() throws SuspendableException;

    public void run(final Fiber fiber) throws SuspendableException {
        run();
    }
}
