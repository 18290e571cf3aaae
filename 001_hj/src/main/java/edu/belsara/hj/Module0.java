package edu.belsara.hj;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.BodyActivity;
import edu.belsara.hj.runtime.baseruntime.DataDrivenFuture;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.kilim.Fiber;

/**
 * The basic constructs: finish, non-blocking asyncs and data-driven futures. Methods taking a
 * Fiber are the woven forms, which pause the task; the others block the calling thread.
 */
public class Module0 {

    protected Module0() {
        throw new IllegalStateException("Emptyton, cannot create instance!");
    }

    /**
     * Runs the body and waits for every task it spawned, transitively.
     */
    public static void finish(final HjSuspendable body) throws SuspendableException {
        FinishState.finish(body);
    }

    /**
     * Woven finish; on resume the body is a placeholder and the finish restores its own state.
     */
    public static void finish(final HjSuspendable body, final Fiber fiber) throws SuspendableException {
        FinishState.finish(body, fiber.down());
        fiber.up();
    }

    /**
     * Spawns a task that never pauses; the enclosing finish waits for it.
     */
    public static void asyncNb(final HjRunnable body) {
        BaseRuntime.spawn(new BodyActivity("asyncNb", suspendable(body)));
    }

    public static <T> HjDataDrivenFuture<T> newDDF() {
        return newDDF(false);
    }

    /**
     * @param allowDuplicatePuts whether a second put of an equal value is accepted
     */
    public static <T> HjDataDrivenFuture<T> newDDF(final boolean allowDuplicatePuts) {
        return new DataDrivenFuture<T>(allowDuplicatePuts);
    }

    protected static HjSuspendable suspendable(final HjRunnable body) {
        return new HjSuspendable() {
            @Override
            public void run() {
                body.run();
            }
        };
    }
}
