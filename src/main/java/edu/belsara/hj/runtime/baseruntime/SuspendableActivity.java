/*
 * An activity whose body runs as a Kilim coroutine and may pause on a data-driven control. The
 * invocation strategy starts as ASYNC_DEFAULT. prepareToRunInFinish and prepareToCompleteFinish
 * each replace it and rebuild the coroutine, so they must run before executeTask. executeTask
 * delegates to the strategy. processCoroutine resumes the coroutine; if the coroutine pauses on a
 * DDC, it reports the suspension to the listeners and registers a ResumableTask that later
 * reschedules the activity. executeBodyGuarded skips the body once the target finish has found a
 * eureka.
 */
package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjPlace;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.AbortReason;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.PauseReason;
import edu.belsara.kilim.State;

/**
 * A generic Activity that corresponds to the abstract computation steps of a Finish, Async, or Future task.
 * Its body runs as a Kilim coroutine that may suspend on a data-driven control.
 */
public abstract class SuspendableActivity extends HabaneroActivity {

    private InvocationStrategy.SuspendableInvocationStrategy invocationStrategy = InvocationStrategy.SuspendableInvocationStrategy.ASYNC_DEFAULT;
    /**
     * Initialised after invocationStrategy in declaration order, so the first coroutine is built
     * from ASYNC_DEFAULT.
     */
    protected KilimTask coroutine = this.invocationStrategy.createKilimTask(this);
    public static final boolean $isWoven = true;

    protected SuspendableActivity(String activityName, HjPlace hjPlace) {
        super(activityName, hjPlace);
    }

    @Override
    protected void checkSuspendableOperation() {
    }

    @Override
    protected final boolean shouldBypassExecution() {
        return false;
    }

    @Override
    public final void prepareToRunInFinish() {
        // The strategy and the coroutine are replaced together, so the coroutine always matches
        // the strategy.
        this.invocationStrategy = InvocationStrategy.SuspendableInvocationStrategy.ASYNC_IN_FINISH;
        this.coroutine = this.invocationStrategy.createKilimTask(this);
    }

    protected final void prepareToCompleteFinish() {
        this.invocationStrategy = InvocationStrategy.SuspendableInvocationStrategy.COMPLETE_FINISH;
        this.coroutine = this.invocationStrategy.createKilimTask(this);
    }

    @Override
    protected void executeTask() {
        this.invocationStrategy.executeTask(this);
    }

    protected void processCoroutine() {
        coroutine.resumeExecution();
        // Not done after a resume means the coroutine paused.
        if (coroutine.isDone() == false) {
            processYieldReason();
        }
    }

    private void processYieldReason() {
        final PauseReason yieldReason = coroutine.pauseReason();
        // Only a DDC pause registers a wake-up; any other pause reason leaves the activity
        // unscheduled here.
        if (yieldReason instanceof SuspendableUtilities.DdcYieldReason) {
            listenerList.onActivitySuspend(this);
            final DataDrivenControl<?> ddc = ((SuspendableUtilities.DdcYieldReason) yieldReason).reason();
            // When run, the ResumableTask hands this activity back to the runtime scheduler.
            ddc.addResumable(new SuspendableUtilities.ResumableTask(this));
        }
    }

    /**
     * Woven form: skips the body when the target finish already found a eureka; pc 1 resumes after the body.
     */
    public final void executeBodyGuarded(final Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            case 0: {
                final FinishState finishState = retrieveTargetFinishState();
                // Once the target finish has found a eureka, the body is never started.
                if (finishState.eurekaFound()) {
                    return;
                }
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                break;
        }
        executeBody(fiber.down());
        // Same resume protocol as elsewhere: 2 saves a State pointing back at pc 1, and 3 returns
        // without saving.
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
    }

    public final void executeBodyGuarded() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    public abstract void executeBody(Fiber fiber) throws SuspendableException;

    public void executeBody() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    protected boolean completedExecution() {
        // True only when the coroutine finished, not when it merely paused.
        return coroutine.isDone();
    }

    protected boolean isAborted() {
        final PauseReason yieldReason = coroutine.pauseReason();
        // Checks the last pause reason, so this is true only if the coroutine stopped with an
        // AbortReason.
        return (yieldReason instanceof AbortReason);
    }

}
