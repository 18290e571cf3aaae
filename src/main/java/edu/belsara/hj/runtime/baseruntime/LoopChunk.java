package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;

/**
 * One task of a parallel loop: runs the body for the indices lo..hi (inclusive) in order, and
 * resumes at pc 1 with the index whose body paused.
 */
public abstract class LoopChunk extends HjSuspendable {

    private final int lo;
    private final int hi;
    public static final boolean $isWoven = true;

    protected LoopChunk(final int lo, final int hi) {
        this.lo = lo;
        this.hi = hi;
    }

    /**
     * Runs the body once for the index. It takes the fiber first because it hands it on
     * unchanged to the body: it is not a woven frame of its own.
     */
    protected abstract void apply(Fiber fiber, int index) throws SuspendableException;

    @Override
    public void run(final Fiber fiber) throws SuspendableException {
        int i;
        switch (fiber.pc) {
            case 0:
                i = lo;
                break;
            default:
                fiber.wrongPC();
            case 1:
                i = ((S_I) fiber.curState).f0;
                break;
        }
        for (; i <= hi; i++) {
            apply(fiber.down(), i);
            switch (fiber.up()) {
                case 2: {
                    final S_I state = new S_I();
                    state.self = this;
                    state.pc = 1;
                    state.f0 = i;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * The number of chunks a range of n indices is split into: one a worker, at most one an index.
     */
    public static int chunks(final int n, final int workers) {
        return Math.max(1, Math.min(n, workers));
    }
}
