/*
 * Runs the sequential butterflies for one inclusive index range handed out by ModuleS.asyncSimt.
 * It reads the output array, its offset and the problem size from the owning FftRecombineTask.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class FftRecombineRangeBody extends HjSuspendingProcedureInt2D {

    final FftRecombineTask owner;
    public static final boolean $isWoven = true;

    FftRecombineRangeBody(FftRecombineTask owner) {
        this.owner = owner;
    }

    @Override
    public void apply(int start, int end) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
     * Suspendable version of apply(int, int)
     */
    @Override
    public void apply(int start, int end, Fiber self) throws SuspendableException {
        // end is inclusive, so the count is end - start + 1. Example: range 0..63 recombines 64
        // butterflies starting at index 0.
        FftSimtBenchmark.seqRecombine(owner.y, owner.yIndex, owner.n, start, end - start + 1);
    }

}
