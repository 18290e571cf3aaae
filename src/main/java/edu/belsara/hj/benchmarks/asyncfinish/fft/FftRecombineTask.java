package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

/**
 * Recombine step run inside fftRecombine's finish. asyncSimt receives maxNumThreads, the n/2
 * butterflies 0..n/2-1 and FftRecombineRangeBody, plus workInMs as computed in fftRecombine.
 */
final class FftRecombineTask extends HjSuspendable {

    final long workInMs;
    final int n;
    final Complex[] y;
    final int yIndex;
    public static final boolean $isWoven = true;

    FftRecombineTask(long workInMs, int n, Complex[] y, int yIndex) {
        this.workInMs = workInMs;
        this.n = n;
        this.y = y;
        this.yIndex = yIndex;
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Suspendable version of run()
     */
    @Override
    public void run(Fiber self) throws SuspendableException {
        final HjSuspendingProcedureInt2D taskBody =
                new FftRecombineRangeBody(this);
        ModuleS.asyncSimt(workInMs, FftSimtBenchmark.maxNumThreads, 0, n / 2 - 1, taskBody);
    }

}
