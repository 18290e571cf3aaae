package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjPlace;
import edu.belsara.hj.experimental.api.HjEureka;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work the scheduler runs: an async, a future's task, or the body of a launch. It is
 * counted in the finish it was spawned in until it ends. {@link #run()} runs again each time a
 * paused activity is handed back to the scheduler.
 */
public abstract class HabaneroActivity implements Runnable {

    private static final ThreadLocal<HabaneroActivity> CURRENT = new ThreadLocal<HabaneroActivity>();
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * The activity's clock for the abstract metrics.
     */
    public final CompanionMetrics metrics = new CompanionMetrics();
    protected final String activityName;
    protected final HjPlace hjPlace;
    protected final ActivityListener.ListenerList listenerList = new ActivityListener.ListenerList();
    private HabaneroActivity parentActivity;
    /**
     * The finish this activity is counted in.
     */
    FinishState finishState;
    /**
     * The innermost finish this activity is inside: where its spawns are counted.
     */
    volatile FinishState currentFinish;
    private final AtomicBoolean bodyEnded = new AtomicBoolean();
    private final AtomicBoolean ended = new AtomicBoolean();

    protected HabaneroActivity(final String activityName, final HjPlace hjPlace) {
        this.activityName = activityName + "-" + IDS.incrementAndGet();
        this.hjPlace = hjPlace;
    }

    /**
     * The activity running on this thread, or null outside of any.
     */
    public static HabaneroActivity current() {
        return CURRENT.get();
    }

    @Override
    public void run() {
        final HabaneroActivity previous = CURRENT.get();
        CURRENT.set(this);
        try {
            if (shouldBypassExecution()) {
                activityEnded();
            } else {
                executeTask();
            }
        } finally {
            CURRENT.set(previous);
        }
    }

    protected abstract void executeTask();

    protected abstract boolean completedExecution();

    public abstract void prepareToRunInFinish();

    /**
     * Whether the body is skipped because the target finish already found a eureka.
     */
    protected boolean shouldBypassExecution() {
        return retrieveTargetFinishState().eurekaFound();
    }

    /**
     * A suspendable operation (a wait that pauses) is refused unless a subclass allows it.
     */
    protected void checkSuspendableOperation() {
        throw new IllegalStateException(activityName + " cannot suspend");
    }

    protected boolean isAborted() {
        return false;
    }

    public HabaneroActivity getParentActivity() {
        return parentActivity;
    }

    public FinishState retrieveTargetFinishState() {
        return finishState;
    }

    /**
     * The innermost finish this activity is inside.
     */
    public FinishState currentFinishState() {
        return currentFinish;
    }

    public void registerListener(final ActivityListener listener) {
        listenerList.addIfAbsent(listener);
    }

    /**
     * Makes this activity the root of a launch: it is counted in {@code launch} and its spawns
     * in the finish its body opens.
     */
    void startLaunch(final FinishState launch) {
        finishState = launch;
        currentFinish = new FinishState(launch, null);
        prepareToRunInFinish();
    }

    /**
     * On the parent: counts the child in this activity's innermost finish; the child inherits
     * the parent's listeners.
     */
    public void finalizeActivitySpawn(final HabaneroActivity child) {
        child.parentActivity = this;
        child.finishState = currentFinish;
        child.currentFinish = currentFinish;
        child.listenerList.addAllAbsent(listenerList);
        child.metrics.advanceTo(metrics.time());
        currentFinish.activitySpawned();
    }

    public void notifyActivitySpawn(final HabaneroActivity child) {
        listenerList.onActivitySpawn(this, child);
    }

    FinishState openFinish(final HjEureka<?, ?, ?> eureka) {
        final FinishState finish = new FinishState(currentFinish, eureka);
        if (eureka != null) {
            eureka.onRegistration();
        }
        currentFinish = finish;
        return finish;
    }

    /**
     * Leaves the finish and throws what its activities threw.
     */
    void closeFinish(final FinishState finish) {
        currentFinish = finish.parent;
        if (finish.eureka() != null) {
            finish.eureka().onCleanup();
        }
        BaseRuntime.metricsManager().onJoin(this, "finish", finish.metrics.time());
        finish.rethrow();
    }

    /**
     * The body of an activity that opened its own finish has ended: true the first time only.
     */
    boolean markBodyEnded() {
        return bodyEnded.compareAndSet(false, true);
    }

    /**
     * Ends the activity once: its listeners see it and its finish stops counting it.
     */
    void activityEnded() {
        if (ended.compareAndSet(false, true)) {
            listenerList.onActivityEnd(this);
            finishState.metrics.advanceTo(metrics.time());
            finishState.activityEnded();
        }
    }

    @Override
    public String toString() {
        return activityName;
    }
}
