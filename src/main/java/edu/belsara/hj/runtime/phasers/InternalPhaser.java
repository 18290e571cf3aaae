package edu.belsara.hj.runtime.phasers;

import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.runtime.baseruntime.DataDrivenControl;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A phaser. Phase k ends once every task registered to signal has signalled it (a task that ends
 * or drops out no longer counts); its control then holds the latest clock among those signals. A
 * task registered later starts in the phase its registering parent is in.
 */
public final class InternalPhaser implements HjPhaser {

    private static final class Registration {
        final HjPhaserMode mode;
        int signalled;
        int waited;

        Registration(final HjPhaserMode mode, final int signalled, final int waited) {
            this.mode = mode;
            this.signalled = signalled;
            this.waited = waited;
        }
    }

    /**
     * Spins of a blocking wait before the thread blocks.
     */
    final int busyWait;
    /**
     * The finish the phaser was created in: its creator drops out when that finish's body ends.
     */
    final FinishState scope;
    private final Map<HabaneroActivity, Registration> registrations = new HashMap<HabaneroActivity, Registration>();
    private final List<DataDrivenControl<Long>> phases = new ArrayList<DataDrivenControl<Long>>();
    private final List<Long> signalTimes = new ArrayList<Long>();
    private int completed;

    InternalPhaser(final FinishState scope, final int busyWait) {
        this.scope = scope;
        this.busyWait = busyWait;
    }

    @Override
    public HjPhaserPair inMode(final HjPhaserMode mode) {
        return new HjPhaserPair(this, mode);
    }

    /**
     * The number of phases that have ended.
     */
    public synchronized int completedPhases() {
        return completed;
    }

    synchronized HjPhaserMode modeOf(final HabaneroActivity activity) {
        final Registration registration = registrations.get(activity);
        return registration == null ? null : registration.mode;
    }

    /**
     * Registers the child in the phase the parent is in (the current one without a parent).
     */
    synchronized void register(final HabaneroActivity parent, final HabaneroActivity child, final HjPhaserMode mode) {
        final Registration from = parent == null ? null : registrations.get(parent);
        registrations.put(child, from == null ? new Registration(mode, completed, completed)
                : new Registration(mode, from.signalled, from.waited));
    }

    void drop(final HabaneroActivity activity) {
        final List<Runnable> ended;
        synchronized (this) {
            registrations.remove(activity);
            ended = endPhases();
        }
        release(ended);
    }

    /**
     * Signals the activity's next phase if it signals; returns the control of the phase it waits
     * for next, or null if it does not wait.
     */
    DataDrivenControl<Long> next(final HabaneroActivity activity) {
        final DataDrivenControl<Long> waitFor;
        final List<Runnable> ended;
        synchronized (this) {
            final Registration registration = registrations.get(activity);
            if (registration == null) {
                return null;
            }
            if (registration.mode.signals()) {
                phase(registration.signalled);
                signalTimes.set(registration.signalled, Math.max(signalTimes.get(registration.signalled), activity.metrics.time()));
                registration.signalled++;
            }
            waitFor = registration.mode.waits() ? phase(registration.waited++) : null;
            ended = endPhases();
        }
        release(ended);
        return waitFor;
    }

    private DataDrivenControl<Long> phase(final int k) {
        while (phases.size() <= k) {
            phases.add(new DataDrivenControl<Long>(true));
            signalTimes.add(0L);
        }
        return phases.get(k);
    }

    /**
     * Ends the phases every signaller has signalled, up to the last one asked for; the returned
     * actions release their waiters, outside the lock.
     */
    private List<Runnable> endPhases() {
        final List<Runnable> ended = new ArrayList<Runnable>();
        while (completed < phases.size()) {
            for (final Registration registration : registrations.values()) {
                if (registration.mode.signals() && registration.signalled <= completed) {
                    return ended;
                }
            }
            final DataDrivenControl<Long> phase = phases.get(completed);
            final long time = signalTimes.get(completed);
            ended.add(() -> phase.setValue(time));
            completed++;
        }
        return ended;
    }

    private static void release(final List<Runnable> ended) {
        for (final Runnable end : ended) {
            end.run();
        }
    }
}
