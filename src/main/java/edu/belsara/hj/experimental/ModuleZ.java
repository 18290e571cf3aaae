package edu.belsara.hj.experimental;

import edu.belsara.hj.ModuleN;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjEureka;
import edu.belsara.hj.experimental.api.HjExpression;
import edu.belsara.hj.experimental.api.HjExtremaEureka;
import edu.belsara.hj.experimental.api.HjFastBarrierEureka;
import edu.belsara.hj.experimental.api.HjPhasedBody;
import edu.belsara.hj.experimental.api.HjSearchEureka;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.BodyActivity;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.hj.runtime.eureka.FastPhasedTask;
import edu.belsara.hj.runtime.eureka.HjEurekaUtil;
import edu.belsara.hj.runtime.eureka.HjExtremaEurekaImpl;
import edu.belsara.hj.runtime.eureka.HjFastBarrierEurekaImpl;
import edu.belsara.hj.runtime.eureka.HjSearchEurekaImpl;
import edu.belsara.hj.runtime.phasers.PhaserManager;
import edu.belsara.kilim.Fiber;

import java.util.Comparator;

/**
 * Eurekas on top of the other modules. {@code finish(eureka, body)} binds the eureka to that
 * finish and so to every task spawned in it; {@code offerEureka}/{@code checkEureka} go to the
 * eureka of the caller's innermost finish that has one. Once a eureka is resolved, the tasks in
 * its scope are aborted at their next offer or check (an abort ends a task's work up to its
 * innermost finish), and those not yet started skip their body.
 */
public class ModuleZ extends ModuleN {

    protected ModuleZ() {
        super();
    }

    public static <T> HjSearchEureka<T> newSearchEureka(final T initialValue) {
        return new HjSearchEurekaImpl<T>(initialValue);
    }

    public static <T> HjExtremaEureka<T> newExtremaEureka(final T initialValue, final Comparator<T> comparator) {
        return new HjExtremaEurekaImpl<T>(initialValue, comparator);
    }

    public static HjFastBarrierEureka newFastBarrierEureka(final int numPhases) {
        return new HjFastBarrierEurekaImpl(numPhases);
    }

    public static void finish(final HjEureka<?, ?, ?> eureka, final HjSuspendable body) throws SuspendableException {
        FinishState.finish(eureka, body);
    }

    /**
     * Woven finish bound to the eureka; on resume the arguments are placeholders.
     */
    public static void finish(final HjEureka<?, ?, ?> eureka, final HjSuspendable body, final Fiber fiber) throws SuspendableException {
        FinishState.finish(eureka, body, fiber.down());
        fiber.up();
    }

    public static <T> void offerEureka(final T value) throws SuspendableException {
        offerEureka(value, new Fiber());
    }

    /**
     * Woven: offers the value to the current eureka; aborts the caller where the eureka says so.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void offerEureka(final T value, final Fiber fiber) throws SuspendableException {
        final HjEureka eureka = HjEurekaUtil.currentEureka();
        if (eureka == null) {
            return;
        }
        if (eureka.shouldAbortOnOffer(false)) {
            HjEurekaUtil.triggerAbort(false, fiber.down());
        } else {
            eureka.offer(value, false, fiber.down());
        }
        fiber.up();
    }

    public static void checkEureka() throws SuspendableException {
        checkEureka(null, new Fiber());
    }

    public static <T> void checkEureka(final T value) throws SuspendableException {
        checkEureka(value, new Fiber());
    }

    /**
     * Woven: aborts the caller if a eureka of its finishes is resolved, or if the current eureka
     * says so for the value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void checkEureka(final T value, final Fiber fiber) throws SuspendableException {
        final HjEureka eureka = HjEurekaUtil.currentEureka();
        if (eureka == null) {
            return;
        }
        if (BaseRuntime.currentActivity().currentFinishState().eurekaFound()) {
            HjEurekaUtil.triggerAbort(false, fiber.down());
        } else {
            eureka.check(value, false, fiber.down());
        }
        fiber.up();
    }

    /**
     * Spawns one task that runs the phases of the current fast-barrier eureka, phase p with
     * {@code bodies[p % bodies.length]}, waiting for the eureka's other tasks after each.
     */
    public static void asyncFastPhased(final HjPhasedBody... bodies) {
        final HjFastBarrierEurekaImpl eureka = (HjFastBarrierEurekaImpl) HjEurekaUtil.currentEureka();
        final BodyActivity task = new BodyActivity("asyncFastPhased", new FastPhasedTask(bodies, eureka.numPhases()));
        final PhaserManager manager = BaseRuntime.phaserManager();
        manager.register(BaseRuntime.currentActivity(), task, eureka.barrier(), HjPhaserMode.SIG_WAIT);
        BaseRuntime.spawn(task);
    }

    /**
     * Spawns the body to run once the condition holds; the task ends without running it if the
     * condition can no longer hold.
     */
    public static void asyncWhen(final HjExpression condition, final HjRunnable body) {
        final HjDataDrivenFuture<Boolean> decided = newDDF(true);
        for (final HjFuture<?> future : condition.futures()) {
            asyncAwait(future, suspendable(() -> {
                if (condition.decided()) {
                    decided.put(true);
                }
            }));
        }
        asyncAwait(decided, suspendable(() -> {
            if (condition.holds()) {
                body.run();
            }
        }));
    }
}
