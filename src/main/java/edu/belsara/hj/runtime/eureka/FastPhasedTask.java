/*
 * Drives a run of phases as one suspendable task. run(Fiber) takes its starting phase from the
 * fiber's saved S_I state, runs each phase's body and then the barrier step, and on a pause stores
 * the pc and phase with save, so that the next call picks up at the same point. run() without a
 * fiber only reports that the class is not woven.
 */
package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjPhasedBody;
import edu.belsara.hj.runtime.phasers.PhaserManager;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;

/**
 * A task of asyncFastPhased: for each phase p it runs {@code bodies[p % bodies.length]} and then
 * waits at the barrier. An abort ends only the phase's body. Resumes at pc 1 in a body, at pc 2
 * at the barrier, with the phase.
 */
public final class FastPhasedTask extends HjSuspendable {

    private final HjPhasedBody[] bodies;
    private final int numPhases;
    public static final boolean $isWoven = true;

    public FastPhasedTask(final HjPhasedBody[] bodies, final int numPhases) {
        this.bodies = bodies;
        this.numPhases = numPhases;
    }

    @Override
    public void run(final Fiber fiber) throws SuspendableException {
        int phase;
        int pc = fiber.pc;
        switch (pc) {
            case 0:
                phase = 0;
                break;
            default:
                fiber.wrongPC();
            case 1:
            case 2:
                phase = ((S_I) fiber.curState).f0;
                break;
        }
        // pc marks the resume point only for the first pass: the loop update resets it to 0, so
        // every later phase runs its body.
        for (; phase < numPhases; phase++, pc = 0) {
            // On a resume at pc 2 the body has already finished, so only the barrier step is
            // redone.
            if (pc != 2) {
                // Bodies are picked cyclically by phase: with 3 bodies, phase 4 runs bodies[1].
                bodies[phase % bodies.length].run(phase, fiber.down());
                final int status = fiber.up();
                // Status 2 saves pc 1 so the body is entered again, and status 3 returns without
                // saving. Statuses below 2, and aborts that absorbAbort takes, go on to the
                // barrier.
                if (status >= 2 && !fiber.absorbAbort()) {
                    if (status == 2) {
                        save(fiber, 1, phase);
                    }
                    return;
                }
            }
            PhaserManager.next(fiber.down());
            switch (fiber.up()) {
                case 2:
                    save(fiber, 2, phase);
                    return;
                case 3:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Packs the resume point and phase into a fresh S_I, which run reads back through
     * fiber.curState.
     */
    private static void save(final Fiber fiber, final int pc, final int phase) {
        final S_I state = new S_I();
        state.pc = pc;
        state.f0 = phase;
        fiber.setState(state);
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
