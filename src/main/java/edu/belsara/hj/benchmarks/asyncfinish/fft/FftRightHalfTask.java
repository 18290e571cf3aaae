/*
 * Transforms the odd-indexed elements of the owner's input into the second half of the owner's
 * output. It mirrors FftLeftHalfTask, but uses newStride(1, 2) and an output offset of yIndex +
 * n/2. It runs as the second async spawned by FftHalvesTask, writing a range of y that does not
 * overlap the left half's. On pc 1 it re-enters fftMain with placeholder arguments, because
 * fftMain restores its own. A pause records pc 1 and this task.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class FftRightHalfTask extends HjSuspendable {

    final FftHalvesTask owner;
    public static final boolean $isWoven = true;

    FftRightHalfTask(FftHalvesTask owner) {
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
                // Selects positions 1, 3, 5 of the owner's view. Example: a view with start 0 and
                // stride 1 becomes start 1 and stride 2.
                StrideArray App = owner.a.newStride(1, 2);
                // Example: yIndex 0 and n 8 put this half's 4 results in y[4..7].
                int YppIndex = owner.yIndex + owner.n / 2;
                mainY = owner.y;
                mainYIndex = YppIndex;
                mainA = App;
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
