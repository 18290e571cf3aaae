/*
 * Helpers that connect Kilim pauses to data-driven controls. A coroutine pauses with a
 * DdcYieldReason naming the DDC. SuspendableActivity reads that DDC and registers a ResumableTask
 * on it, which puts the activity back on the configured runtime's scheduler. SuspendableKilimTask
 * is the coroutine body that runs the activity through its invocation strategy.
 */
package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.PauseReason;

public interface SuspendableUtilities {

    public final static class DdcYieldReason implements PauseReason<DataDrivenControl<?>> {
        private final DataDrivenControl<?> ddc;

        public DdcYieldReason(final DataDrivenControl<?> ddc) {
            this.ddc = ddc;
        }

        @Override
        public DataDrivenControl<?> reason() {
            return ddc;
        }
    }

    public final static class ResumableTask implements Runnable {

        private final HabaneroActivity activity;

        public ResumableTask(final HabaneroActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Goes through HjConfiguration.runtime() on every run rather than keeping a runtime
            // reference.
            HjConfiguration.runtime().scheduleActivity(activity);
        }
    }

    public final static class SuspendableKilimTask extends KilimTask {
        private final InvocationStrategy.SuspendableInvocationStrategy strategy;
        private final SuspendableActivity activity;
        public static final boolean $isWoven = true;

        SuspendableKilimTask(final InvocationStrategy.SuspendableInvocationStrategy strategy, final SuspendableActivity activity) {
            this.strategy = strategy;
            this.activity = activity;
        }

        @Override
        public void execute(final Fiber fiber) throws SuspendableException {
            // The down/up pair brackets the strategy call; the result of up() is ignored, so no
            // State is saved at this level.
            strategy.executeTask(activity, fiber.down());
            fiber.up();
        }

        @Override
        public void execute() throws SuspendableException {
            KilimTask.errNotWoven();
        }

    }

}
