/*
 * Transforms the even-indexed elements of the owner's input view into the first half of the
 * owner's output by calling fftMain on a problem of size n/2. The result goes into y starting at
 * the owner's yIndex. A fresh run (pc 0) builds these arguments from the owner. On pc 1 it
 * re-enters fftMain with placeholders and relies on fftMain's saved state. A pause stores pc 1
 * together with this task.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class FftLeftHalfTask extends HjSuspendable {

    final FftHalvesTask owner;
    public static final boolean $isWoven = true;

    FftLeftHalfTask(FftHalvesTask owner) {
        this.owner = owner;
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
        Complex[] mainY;
        int mainYIndex;
        StrideArray mainA;
        int mainN;
        switch (self.pc) {
            case 0: {
                // Selects positions 0, 2, 4 of the owner's view. Example: an owner view with start
                // 0 and stride 1 gives start 0 and stride 2; an owner view with start 1 and stride
                // 2 gives start 1 and stride 4.
                StrideArray Ap = owner.a.newStride(0, 2);
                int YpIndex = owner.yIndex;
                mainY = owner.y;
                mainYIndex = YpIndex;
                mainA = Ap;
                // Integer division: for n 8 this half gets 4 points.
                mainN = owner.n / 2;
                break;
            }
            default:
                self.wrongPC();
            case 1:
                // resuming inside fftMain, which restores its own arguments
                mainY = null;
                mainYIndex = 0;
                mainA = null;
                mainN = 0;
                break;
        }
        FftSimtBenchmark.fftMain(mainY, mainYIndex, mainA, mainN, self.down());
        // <va_save>
        switch (self.up()) {
            case 2: {
                State suspendState = new State();
                suspendState.self = this;
                suspendState.pc = 1;
                self.setState(suspendState);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
        // </va_save>
    }

}
