/*
 * Child task for the first half of one FFT step, which transforms the even part of the input into
 * the lower half of the parent's output range. It reads A, Y, Yindex and N through the enclosing
 * FftHjBenchmark$3 task and calls fftMain with half the size.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class FftHjBenchmark$3$1 extends HjSuspendable {
  final FftHjBenchmark$3 this$0;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$3$1(FftHjBenchmark$3 outer) {
    this.this$0 = outer;
  }
  
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
  
  public void run(Fiber fiber) throws SuspendableException {
    Complex[] Y;
    int Yindex;
    StrideArray A;
    int N;
    switch (fiber.pc) {
      case 0: {
        // The stride array passed to the first recursive call to FFT
        StrideArray Ap = this.this$0.val$A.newStride(0, 2);
        // The lower half starts where the parent's range starts, so with Yindex 0 and N 8 the call
        // fills Y[0..3].
        int YpIndex = this.this$0.val$Yindex;
        Y = this.this$0.val$Y;
        Yindex = YpIndex;
        A = Ap;
        N = this.this$0.val$N / 2;
        break;
      }
      default:
        fiber.wrongPC();
      // The placeholders are not read on resume, because fftMain restores its own saved locals.
      case 1:
        Y = null;
        Yindex = 0;
        A = null;
        N = 0;
        break;
    }
    FftHjBenchmark.fftMain(Y, Yindex, A, N, fiber.down());
    switch (fiber.up()) {
      // The call below paused, so pc 1 is stored with this task so that a later run resumes the
      // same recursive call.
      case 2: {
        State state = new State();
        state.self = this;
        state.pc = 1;
        fiber.setState(state);
        return;
      }
      case 3:
        return;
      default:
        return;
    }
  }
}
