package edu.belsara.hj.api;

import edu.belsara.kilim.Fiber;

/**
 * The value of a task, available once the task has put it (or failed).
 */
public interface HjFuture<V> {

    /**
     * Woven: pauses until the value is there.
     */
    V get(Fiber fiber) throws SuspendableException;

    /**
     * Blocks until the value is there.
     */
    V get() throws SuspendableException;

    /**
     * The value, without waiting; throws if there is none yet.
     */
    V safeGet();

    boolean resolved();

    boolean failed();

    /**
     * Cancels the future's task if it has not started.
     */
    boolean cancel();
}
