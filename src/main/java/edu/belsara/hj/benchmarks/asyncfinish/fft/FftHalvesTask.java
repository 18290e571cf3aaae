/*
 * Holds one FFT subproblem: input view a, output array y starting at yIndex, and size n. It spawns
 * the two halves as async tasks, which read these fields through their owner reference. fftMain
 * runs it under Module0.finish, so both halves complete before recombining.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class FftHalvesTask extends HjSuspendable {

    final StrideArray a;
    final int yIndex;
    final Complex[] y;
    final int n;
    public static final boolean $isWoven = true;

    FftHalvesTask(StrideArray a, int yIndex, Complex[] y, int n) {
        this.a = a;
        this.yIndex = yIndex;
        this.y = y;
        this.n = n;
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

        FftLeftHalfTask fftLeftHalfTask = new FftLeftHalfTask(this);

        Module1.async(fftLeftHalfTask);

        FftRightHalfTask fftRightHalfTask = new FftRightHalfTask(this);

        // Both halves are spawned before either is awaited, so they may run in parallel. They
        // write disjoint ranges of y: the left half writes y[yIndex..yIndex+n/2-1] and the right
        // half writes y[yIndex+n/2..].
        Module1.async(fftRightHalfTask);
    }

}
