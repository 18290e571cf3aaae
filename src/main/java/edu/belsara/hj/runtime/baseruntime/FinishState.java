package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjEureka;
import edu.belsara.hj.runtime.javafj.AbortedException;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.S_O2;
import edu.belsara.kilim.State;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One finish scope: counts its owner's body and every activity spawned in it, collects their
 * exceptions, and is complete when the count reaches zero.
 */
public class FinishState {

    final FinishState parent;
    private final HjEureka<?, ?, ?> eureka;
    private final AtomicInteger pending = new AtomicInteger(1);
    final DataDrivenControl<Boolean> completion = new DataDrivenControl<Boolean>(true);
    private final Queue<Throwable> exceptions = new ConcurrentLinkedQueue<Throwable>();
    /**
     * The latest clock of the activities that ended in this finish.
     */
    final CompanionMetrics metrics = new CompanionMetrics();

    public FinishState(final FinishState parent, final HjEureka<?, ?, ?> eureka) {
        this.parent = parent;
        this.eureka = eureka;
    }

    public FinishState parent() {
        return parent;
    }

    /**
     * The eureka bound to this finish, or null.
     */
    public HjEureka<?, ?, ?> eureka() {
        return eureka;
    }

    /**
     * Whether the eureka of this finish or of an enclosing one is resolved.
     */
    public boolean eurekaFound() {
        for (FinishState finish = this; finish != null; finish = finish.parent) {
            if (finish.eureka != null && finish.eureka.resolved()) {
                return true;
            }
        }
        return false;
    }

    void activitySpawned() {
        pending.incrementAndGet();
    }

    /**
     * An activity counted here, or the owner's body, has ended.
     */
    void activityEnded() {
        if (pending.decrementAndGet() == 0) {
            completion.setValue(Boolean.TRUE);
        }
    }

    /**
     * Keeps an exception for the end of the finish; an abort ends a task normally.
     */
    void pushException(final Throwable failure) {
        if (!(failure instanceof AbortedException)) {
            exceptions.add(failure);
        }
    }

    /**
     * At the end of the finish: throws the first exception collected, with the others suppressed.
     */
    void rethrow() {
        final Throwable first = exceptions.poll();
        if (first == null) {
            return;
        }
        for (Throwable next; (next = exceptions.poll()) != null; ) {
            first.addSuppressed(next);
        }
        if (first instanceof Error) {
            throw (Error) first;
        }
        throw first instanceof RuntimeException ? (RuntimeException) first : new IllegalStateException(first);
    }

    /**
     * Runs the body in a new finish of the current activity, bound to the eureka if not null,
     * and blocks until the body and every activity spawned in it have ended, then throws what
     * they threw. An abort ends the body as if it had finished.
     */
    public static void finish(final HjEureka<?, ?, ?> eureka, final HjSuspendable body) throws SuspendableException {
        final HabaneroActivity owner = BaseRuntime.currentActivity();
        final FinishState finish = owner.openFinish(eureka);
        try {
            body.run(new Fiber());
        } catch (final RuntimeException | Error failure) {
            finish.pushException(failure);
        }
        BaseRuntime.phaserManager().onFinishBodyEnd(owner, finish);
        finish.activityEnded();
        BaseRuntime.awaitValue(finish.completion);
        owner.closeFinish(finish);
    }

    /**
     * Woven finish: runs the body in a new finish of the current activity (bound to the eureka
     * if not null), then waits for every activity spawned in it, pausing where the body or the
     * wait pause. An abort ends the body as if it had finished. Resumes at pc 1 inside the body,
     * at pc 2 inside the wait. A fiber that no task drives takes the blocking form.
     */
    public static void finish(final HjEureka<?, ?, ?> eureka, HjSuspendable body, final Fiber fiber) throws SuspendableException {
        final int pc = fiber.pc;
        FinishState finish;
        switch (pc) {
            case 0:
                if (!fiber.canPause()) {
                    finish(eureka, body);
                    return;
                }
                finish = BaseRuntime.currentActivity().openFinish(eureka);
                break;
            case 2:
                finish = null;
                break;
            default:
                fiber.wrongPC();
            case 1: {
                final S_O2 state = (S_O2) fiber.curState;
                finish = (FinishState) state.f0;
                body = (HjSuspendable) state.f1;
                break;
            }
        }
        if (pc != 2) {
            int status;
            try {
                body.run(fiber.down());
                status = fiber.up();
                if (status >= 2 && fiber.absorbAbort()) {
                    status = 0;
                }
            } catch (final RuntimeException | Error failure) {
                fiber.upEx();
                fiber.setState(null);
                finish.pushException(failure);
                status = 0;
            }
            switch (status) {
                case 2: {
                    final S_O2 state = new S_O2();
                    state.pc = 1;
                    state.f0 = finish;
                    state.f1 = body;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
        }
        complete(finish, fiber.down());
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.pc = 2;
                fiber.setState(state);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Woven: the owner's body has ended; waits (pausing) for every activity counted here, then
     * closes the scope on the owner and throws what the activities threw. Resumes at pc 1 with
     * the finish from this frame's state.
     */
    static void complete(FinishState finish, final Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            case 0:
                BaseRuntime.phaserManager().onFinishBodyEnd(HabaneroActivity.current(), finish);
                finish.activityEnded();
                break;
            default:
                fiber.wrongPC();
            case 1:
                finish = (FinishState) ((S_O) fiber.curState).f0;
                break;
        }
        DataDrivenControl.pauseOnDdc(finish.completion, null, fiber.down());
        switch (fiber.up()) {
            case 2: {
                final S_O state = new S_O();
                state.pc = 1;
                state.f0 = finish;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        HabaneroActivity.current().closeFinish(finish);
    }
}
