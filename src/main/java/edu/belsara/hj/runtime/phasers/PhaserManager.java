package edu.belsara.hj.runtime.phasers;

import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.ActivityListener;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.DataDrivenControl;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.hj.runtime.baseruntime.HabaneroActivity;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.S_OI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phaser registrations of the activities of one launch. An activity drops them when it
 * ends, and its creator's registration on a phaser ends with the body of the finish the phaser
 * was created in.
 */
public final class PhaserManager implements ActivityListener {

    private final Map<HabaneroActivity, List<InternalPhaser>> phasersOf = new ConcurrentHashMap<HabaneroActivity, List<InternalPhaser>>();

    /**
     * A new phaser, with the creator registered on it in the mode.
     */
    public InternalPhaser newPhaser(final HabaneroActivity creator, final HjPhaserMode mode, final int busyWait) {
        final InternalPhaser phaser = new InternalPhaser(creator.currentFinishState(), busyWait);
        register(null, creator, phaser, mode);
        return phaser;
    }

    /**
     * Registers the child on the phaser in the mode, in the phase the parent is in.
     */
    public void register(final HabaneroActivity parent, final HabaneroActivity child, final InternalPhaser phaser, final HjPhaserMode mode) {
        phaser.register(parent, child, mode);
        phasersOf.computeIfAbsent(child, a -> new CopyOnWriteArrayList<InternalPhaser>()).add(phaser);
    }

    /**
     * Refuses a registration in a mode that the current activity's own registration does not cover.
     */
    public void checkPhaserUse(final InternalPhaser phaser, final HjPhaserMode mode) {
        final HjPhaserMode own = phaser.modeOf(BaseRuntime.currentActivity());
        if (own == null || !own.covers(mode)) {
            throw new IllegalStateException("A task registered as " + own + " cannot register another as " + mode);
        }
    }

    /**
     * Registers the child on every phaser of the parent, in the parent's mode.
     */
    public void inheritPhasers(final HabaneroActivity parent, final HabaneroActivity child) {
        for (final InternalPhaser phaser : phasersOf.getOrDefault(parent, List.of())) {
            register(parent, child, phaser, phaser.modeOf(parent));
        }
    }

    @Override
    public void onActivityEnd(final HabaneroActivity activity) {
        final List<InternalPhaser> phasers = phasersOf.remove(activity);
        if (phasers != null) {
            for (final InternalPhaser phaser : phasers) {
                phaser.drop(activity);
            }
        }
    }

    /**
     * The body of the owner's finish has ended: the owner leaves the phasers created in it.
     */
    public void onFinishBodyEnd(final HabaneroActivity owner, final FinishState finish) {
        final List<InternalPhaser> phasers = phasersOf.getOrDefault(owner, List.of());
        for (final InternalPhaser phaser : phasers) {
            if (phaser.scope == finish) {
                phasers.remove(phaser);
                phaser.drop(owner);
            }
        }
    }

    /**
     * A phase the activity waits for, and the spins of a blocking wait for it.
     */
    private record PhaseWait(DataDrivenControl<Long> phase, int busyWait) {
    }

    /**
     * Signals the current activity's phasers and returns the phases it now waits for.
     */
    private List<PhaseWait> signal(final HabaneroActivity activity) {
        final List<PhaseWait> waits = new ArrayList<PhaseWait>();
        for (final InternalPhaser phaser : phasersOf.getOrDefault(activity, List.of())) {
            final DataDrivenControl<Long> phase = phaser.next(activity);
            if (phase != null) {
                waits.add(new PhaseWait(phase, phaser.busyWait));
            }
        }
        return waits;
    }

    /**
     * next(): signals every phaser of the current activity it signals, then blocks until the
     * phases it waits for have ended (spinning a little first).
     */
    public static void next() {
        final HabaneroActivity activity = BaseRuntime.currentActivity();
        final PhaserManager manager = BaseRuntime.phaserManager();
        for (final PhaseWait wait : manager.signal(activity)) {
            for (int spin = 0; spin < wait.busyWait() && !wait.phase().valueAvailable(); spin++) {
                Thread.onSpinWait();
            }
            BaseRuntime.awaitValue(wait.phase());
            BaseRuntime.metricsManager().onJoin(activity, "phase", wait.phase().getValue());
        }
    }

    /**
     * Woven next(): pauses in each phase it waits for; resumes at pc 1 with the phases and the
     * one it paused in.
     */
    public static void next(final Fiber fiber) throws SuspendableException {
        List<PhaseWait> waits;
        int i;
        switch (fiber.pc) {
            case 0:
                waits = BaseRuntime.phaserManager().signal(BaseRuntime.currentActivity());
                i = 0;
                break;
            default:
                fiber.wrongPC();
            case 1: {
                final S_OI state = (S_OI) fiber.curState;
                @SuppressWarnings("unchecked") final List<PhaseWait> saved = (List<PhaseWait>) state.f0;
                waits = saved;
                i = state.f1;
                break;
            }
        }
        for (; i < waits.size(); i++) {
            DataDrivenControl.pauseOnDdc(waits.get(i).phase(), null, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    final S_OI state = new S_OI();
                    state.pc = 1;
                    state.f0 = waits;
                    state.f1 = i;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            BaseRuntime.metricsManager().onJoin(BaseRuntime.currentActivity(), "phase", waits.get(i).phase().getValue());
        }
    }
}
