/*
 * Copies one element per loop index from src into dest, each side shifted by its own start offset;
 * fftCopy hands it to Module1.forallChunked as the per-index body. The arrays and offsets are
 * fixed at construction and shared by every index the loop runs. The Object overload unboxes the
 * index and calls the Integer overload through the fiber. If that call pauses, it saves pc 1 and
 * this instance so a later resume re-enters the same call.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class FftCopyBody extends HjSuspendingProcedure {

    final Complex[] dest;
    final int destStart;
    final Complex[] src;
    final int srcStart;
    public static final boolean $isWoven = true;

    FftCopyBody(Complex[] dest, int destStart, Complex[] src, int srcStart) {
        this.dest = dest;
        this.destStart = destStart;
        this.src = src;
        this.srcStart = srcStart;
    }

    @Override
    public void apply(Object index) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
     * Suspendable version of apply(Object)
     */
    @Override
    public void apply(Object index, Fiber self) throws SuspendableException {
        Integer boxedIndex;
        // pc 0 is a fresh call that unboxes the loop index. pc 1 resumes inside the Integer
        // overload, which needs no index restored, so null is passed. Any other pc is reported
        // through wrongPC.
        switch (self.pc) {
            case 0:
                boxedIndex = (Integer) index;
                break;
            default:
                self.wrongPC();
            case 1:
                // resuming inside apply(Integer, Fiber)
                boxedIndex = null;
                break;
        }
        apply(boxedIndex, self.down());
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
    }

    public void apply(Integer index) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
     * Suspendable version of apply(Integer)
     */
    public void apply(Integer index, Fiber self) throws SuspendableException {
        // Example: index 5 with destStart 100 and srcStart 0 stores the element reference from
        // src[5] into dest[105]. A null index would throw while unboxing.
        dest[index.intValue() + destStart] = src[index.intValue() + srcStart];
    }

}
