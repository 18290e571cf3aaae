package edu.belsara.hj;

import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.BodyActivity;
import edu.belsara.hj.runtime.baseruntime.DataDrivenFuture;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.phasers.InternalPhaser;
import edu.belsara.hj.runtime.phasers.PhaserManager;
import edu.belsara.kilim.Fiber;

import java.util.List;

/**
 * The basic constructs: finish, non-blocking asyncs, data-driven futures and phasers. Methods
 * taking a Fiber are the woven forms, which pause the task; the others block the calling thread.
 */
public class Module0 {

    protected Module0() {
        throw new IllegalStateException("Emptyton, cannot create instance!");
    }

    /**
     * Runs the body and waits for every task it spawned, transitively.
     */
    public static void finish(final HjSuspendable body) throws SuspendableException {
        FinishState.finish(null, body);
    }

    /**
     * Woven finish; on resume the body is a placeholder and the finish restores its own state.
     */
    public static void finish(final HjSuspendable body, final Fiber fiber) throws SuspendableException {
        FinishState.finish(null, body, fiber.down());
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

    /**
     * A new phaser; the current task is registered on it in the mode until it ends or the body of
     * the finish it was created in ends.
     */
    public static HjPhaser newPhaser(final HjPhaserMode mode) {
        return BaseRuntime.phaserManager().newPhaser(BaseRuntime.currentActivity(), mode, HjConfiguration.PHASER_BUSY_WAIT_VALUE);
    }

    /**
     * Spawns a task registered on the phaser in the pair's mode, in the current task's phase.
     */
    public static void asyncPhased(final HjPhaserPair pair, final HjSuspendable body) {
        asyncPhased(List.of(pair), body);
    }

    /**
     * Woven next(): signals the phases of the current task's phasers it signals, then pauses
     * until those it waits for have ended.
     */
    public static void next(final Fiber fiber) throws SuspendableException {
        PhaserManager.next(fiber.down());
        fiber.up();
    }

    protected static void asyncPhased(final List<HjPhaserPair> pairs, final HjSuspendable body) {
        final PhaserManager manager = BaseRuntime.phaserManager();
        final HabaneroActivity parent = BaseRuntime.currentActivity();
        final BodyActivity child = new BodyActivity("asyncPhased", body);
        for (final HjPhaserPair pair : pairs) {
            manager.checkPhaserUse((InternalPhaser) pair.phaser, pair.mode);
            manager.register(parent, child, (InternalPhaser) pair.phaser, pair.mode);
        }
        BaseRuntime.spawn(child);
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
