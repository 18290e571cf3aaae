package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjFastBarrierEureka;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.phasers.InternalPhaser;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fast-barrier eureka: the tasks that asyncFastPhased starts in its finish pass a number of
 * phases on a barrier. The first offer in a phase resolves that phase; later offers and checks
 * in it abort the caller's part of the phase. It never resolves as a whole.
 */
public final class HjFastBarrierEurekaImpl implements HjFastBarrierEureka {

    private final int numPhases;
    private final AtomicInteger resolvedPhase = new AtomicInteger(-1);
    private InternalPhaser barrier;
    public static final boolean $isWoven = true;

    public HjFastBarrierEurekaImpl(final int numPhases) {
        this.numPhases = numPhases;
    }

    public int numPhases() {
        return numPhases;
    }

    /**
     * The barrier; made on first use, with the current task (the body of the eureka's finish) on
     * it until that body ends, so that no phase ends before every task has joined.
     */
    public synchronized InternalPhaser barrier() {
        if (barrier == null) {
            barrier = BaseRuntime.phaserManager().newPhaser(BaseRuntime.currentActivity(), HjPhaserMode.SIG_WAIT,
                    HjConfiguration.PHASER_BUSY_WAIT_VALUE);
        }
        return barrier;
    }

    @Override
    public synchronized int curPhase() {
        return barrier == null ? 0 : barrier.completedPhases();
    }

    @Override
    public void onRegistration() {
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public boolean resolved() {
        return false;
    }

    @Override
    public boolean shouldAbortOnOffer(final boolean returnValue) {
        return resolvedPhase.get() == curPhase();
    }

    @Override
    public Object get() {
        return curPhase();
    }

    @Override
    public boolean offer(final Object newValue, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0: {
                if (newValue == null) {
                    return false;
                }
                final int phase = curPhase();
                final int resolved = resolvedPhase.get();
                if (resolved < phase && resolvedPhase.compareAndSet(resolved, phase)) {
                    return false;
                }
                abortValue = returnValue;
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                abortValue = false;
                break;
        }
        return HjSearchEurekaImpl.abort(fiber, abortValue);
    }

    @Override
    public boolean offer(final Object newValue, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public boolean check(final Object value, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                if (resolvedPhase.get() != curPhase()) {
                    return false;
                }
                abortValue = returnValue;
                break;
            default:
                fiber.wrongPC();
            case 1:
                abortValue = false;
                break;
        }
        return HjSearchEurekaImpl.abort(fiber, abortValue);
    }

    @Override
    public boolean check(final Object value, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public String toString() {
        return "HjFastBarrierEurekaImpl{numPhases=" + numPhases + ", curPhase=" + curPhase() + '}';
    }
}
