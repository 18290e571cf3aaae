package edu.belsara.hj.runtime.simt;

import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjPlace;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;
import edu.belsara.hj.runtime.baseruntime.SuspendableActivity;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One asyncSimt launch over the inclusive range start..end. The first worker that takes it opens
 * a group that up to maxParallelism workers join (each further one runs a clone) until the group
 * is full or its wait, the estimated work, has passed; the range is then split evenly over the
 * members, and each runs the body once on its share. A member that paused comes back through the
 * pool and is taken by one worker, with no wait.
 */
public class SimtActivity extends SuspendableActivity {

    /**
     * The state every member of a group shares.
     */
    private static final class Group {
        final long waitMillis;
        long deadline;
        int members;
        boolean closed;

        Group(final long waitMillis) {
            this.waitMillis = waitMillis;
        }
    }

    private final long estimatedWorkInMiliseconds;
    private final int maxParallelism;
    private final int start;
    private final int end;
    private final HjSuspendingProcedureInt2D runnable;
    private final SimtRuntime runtime;
    private final HabaneroActivity parentActivity;
    private final HjPhaserPair phPair;
    private final Group group;
    private final int memberIndex;
    /**
     * True while a member that paused is queued again, until a worker takes it.
     */
    private final AtomicBoolean resumable = new AtomicBoolean();
    public static final boolean $isWoven = true;

    public SimtActivity(final String activityName, final HjPlace hjPlace, final long estimatedWorkInMiliseconds,
                        final int maxParallelism, final int start, final int end, final HjSuspendingProcedureInt2D runnable,
                        final SimtRuntime runtime, final HabaneroActivity parentActivity, final HjPhaserPair phPair) {
        this(activityName, hjPlace, estimatedWorkInMiliseconds, maxParallelism, start, end, runnable, runtime,
                parentActivity, phPair, new Group(Math.max(0, estimatedWorkInMiliseconds)), 0);
    }

    private SimtActivity(final String activityName, final HjPlace hjPlace, final long estimatedWorkInMiliseconds,
                         final int maxParallelism, final int start, final int end, final HjSuspendingProcedureInt2D runnable,
                         final SimtRuntime runtime, final HabaneroActivity parentActivity, final HjPhaserPair phPair,
                         final Group group, final int memberIndex) {
        super(activityName, hjPlace);
        this.estimatedWorkInMiliseconds = estimatedWorkInMiliseconds;
        this.maxParallelism = Math.max(1, maxParallelism);
        this.start = start;
        this.end = end;
        this.runnable = runnable;
        this.runtime = runtime;
        this.parentActivity = parentActivity;
        this.phPair = phPair;
        this.group = group;
        this.memberIndex = memberIndex;
    }

    @Override
    public HabaneroActivity getParentActivity() {
        return parentActivity;
    }

    public HjPhaserPair getPhaser() {
        return phPair;
    }

    public Object getCommonSynchronizedData() {
        return group;
    }

    /**
     * Queues a member that paused, for one worker to take.
     */
    void markResumable() {
        resumable.set(true);
    }

    public boolean canJoin() {
        if (resumable.get()) {
            return true;
        }
        synchronized (group) {
            return group.members == 0 || !closeIfDue();
        }
    }

    /**
     * Adds the worker: the first opens the group, a further one joins it with a clone that becomes
     * the thread's current activity; a queued member is taken by one worker. False when there is
     * nothing to take.
     */
    public boolean addWorker(final SimtThread thread) {
        if (resumable.compareAndSet(true, false)) {
            return true;
        }
        final SimtActivity clone;
        synchronized (group) {
            if (group.members == 0) {
                group.members = 1;
                group.deadline = System.currentTimeMillis() + group.waitMillis;
                closeIfDue();
                return true;
            }
            if (closeIfDue()) {
                return false;
            }
            clone = new SimtActivity(activityName + "-" + group.members, hjPlace, estimatedWorkInMiliseconds, maxParallelism,
                    start, end, runnable, runtime, this, phPair, group, group.members);
            group.members++;
            runtime.initializeSimtActivity(clone);
            thread.currentActivity(clone);
            if (closeIfDue()) {
                group.notifyAll();
            }
        }
        return true;
    }

    /**
     * Closes the group once it is full or its wait has passed; true when closed.
     */
    private boolean closeIfDue() {
        if (!group.closed && group.members > 0
                && (group.members >= Math.min(maxParallelism, end - start + 1) || System.currentTimeMillis() >= group.deadline)) {
            group.closed = true;
        }
        return group.closed;
    }

    /**
     * Milliseconds this worker should still wait for partners; 0 once the group is closed.
     */
    public long waitTimePerThreadRemaining() {
        synchronized (group) {
            return closeIfDue() ? 0 : Math.max(1, group.deadline - System.currentTimeMillis());
        }
    }

    /**
     * After a wait: true when the group is closed and waiting ends.
     */
    public boolean lastRemainingTime(final long remainingTime) {
        synchronized (group) {
            return closeIfDue();
        }
    }

    @Override
    public void run() {
        synchronized (group) {
            group.closed = true;
        }
        super.run();
    }

    /**
     * Woven: runs the body on this member's share; resumes at pc 1 inside it.
     */
    @Override
    public void executeBody(final Fiber fiber) throws SuspendableException {
        final int members;
        synchronized (group) {
            members = group.members;
        }
        final long size = end - start + 1;
        final int chunkStart = start + (int) (size * memberIndex / members);
        final int chunkEnd = start + (int) (size * (memberIndex + 1) / members) - 1;
        if (chunkEnd < chunkStart) {
            return;
        }
        runnable.apply(chunkStart, chunkEnd, fiber.down());
        if (fiber.up() == 2) {
            final State state = new State();
            state.self = this;
            state.pc = 1;
            fiber.setState(state);
        }
    }

    @Override
    public void executeBody() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
