package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.CancellationException;

/**
 * The body of a future's task: puts what the callable returns, or fails the future with what it
 * throws. A future cancelled before its task starts fails without running the callable.
 */
public final class FutureBody<V> extends HjSuspendable {

    private final HjSuspendingCallable<V> callable;
    private final DataDrivenFuture<V> future;
    public static final boolean $isWoven = true;

    public FutureBody(final HjSuspendingCallable<V> callable, final DataDrivenFuture<V> future) {
        this.callable = callable;
        this.future = future;
    }

    /**
     * Woven: resumes at pc 1 inside the callable.
     */
    @Override
    public void run(final Fiber fiber) throws SuspendableException {
        if (fiber.pc == 0 && !future.markStart()) {
            future.failed(new CancellationException("cancelled before it started"));
            return;
        }
        final V value;
        try {
            value = callable.call(fiber.down());
            switch (fiber.up()) {
                case 2: {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
        } catch (final RuntimeException failure) {
            fiber.upEx();
            future.failed(failure);
            return;
        }
        future.put(value);
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
