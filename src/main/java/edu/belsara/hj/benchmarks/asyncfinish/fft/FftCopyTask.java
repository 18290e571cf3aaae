/*
 * Copies the first n elements of src into dest at offset 0 by calling fftCopy on the task's fiber;
 * fft uses it to move the finished transform back into the caller's array. A fresh run (pc 0)
 * takes its arguments from the fields. On pc 1 it re-enters fftCopy with placeholder arguments,
 * since fftCopy keeps its own saved state. If fftCopy pauses, a State holding pc 1 and this task
 * is stored so the resume path is taken next time.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class FftCopyTask extends HjSuspendable {

    final Complex[] dest;
    final Complex[] src;
    final int n;
    public static final boolean $isWoven = true;

    FftCopyTask(Complex[] dest, Complex[] src, int n) {
        this.dest = dest;
        this.src = src;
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
        Complex[] copyDest;
        Complex[] copySrc;
        int copyN;
        switch (self.pc) {
            case 0:
                copyDest = dest;
                copySrc = src;
                copyN = n;
                break;
            default:
                self.wrongPC();
            case 1:
                // resuming inside fftCopy, which restores its own arguments
                copyDest = null;
                copySrc = null;
                copyN = 0;
                break;
        }
        // Both offsets are 0, so element i of src lands in element i of dest for each i in 0..n-1.
        FftSimtBenchmark.fftCopy(copyDest, 0, copySrc, 0, copyN, self.down());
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
