package edu.belsara.kilim;

import edu.belsara.hj.api.SuspendableException;

/**
 * A coroutine over a woven {@link #execute(Fiber)}. {@link #resumeExecution()} runs it from the
 * start, or after a pause from the frames' saved states, until it finishes or pauses again.
 */
public abstract class KilimTask {

    private final Fiber fiber = new Fiber(this);
    private volatile boolean done;
    volatile PauseReason<?> pauseReason;

    public abstract void execute(Fiber fiber) throws SuspendableException;

    public void execute() throws SuspendableException {
        errNotWoven();
    }

    /**
     * Runs the task on the calling thread until it finishes (normally or by an exception, which
     * is thrown on) or pauses. A later call may come from another thread.
     */
    public synchronized void resumeExecution() {
        pauseReason = null;
        fiber.begin();
        try {
            execute(fiber);
        } catch (final SuspendableException failure) {
            done = true;
            throw new IllegalStateException(failure);
        } catch (final RuntimeException | Error failure) {
            done = true;
            throw failure;
        }
        if (!fiber.isPausing()) {
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    public PauseReason<?> pauseReason() {
        return pauseReason;
    }

    /**
     * Woven pause: on a fresh call the task starts to unwind with this reason; at pc 1, when the
     * task is resumed, it just returns. A fiber that no task drives cannot pause: callers check
     * {@link Fiber#canPause()} first and block instead.
     */
    public static void pause(final PauseReason<?> reason, final Fiber fiber) {
        if (fiber.pc == 0) {
            if (!fiber.canPause()) {
                throw new IllegalStateException("No task drives this fiber, so it cannot pause");
            }
            fiber.startPause(reason);
            final State state = new State();
            state.pc = 1;
            fiber.setState(state);
        }
    }

    /**
     * The plain twin of a woven method was called.
     */
    public static void errNotWoven() {
        throw new IllegalStateException("Not woven: this method runs only in its Fiber form");
    }
}
