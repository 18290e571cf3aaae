/*
 * Child task for the second half of one FFT step, which transforms the odd part of the input into
 * the upper half of the parent's output range. It reads A, Y, Yindex and N through the enclosing
 * FftHjBenchmark$3 task and recurses with half the size.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class FftHjBenchmark$3$2 extends HjSuspendable {
  final FftHjBenchmark$3 this$0;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$3$2(FftHjBenchmark$3 outer) {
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
        // The stride array passed to the second recursive call to FFT
        StrideArray App = this.this$0.val$A.newStride(1, 2);
        // The upper half is offset by N/2, so with Yindex 8 and N 8 this gives 12 and the call
        // fills Y[12..15].
        int YppIndex = this.this$0.val$Yindex + this.this$0.val$N / 2;
        Y = this.this$0.val$Y;
        Yindex = YppIndex;
        A = App;
        N = this.this$0.val$N / 2;
        break;
      }
      default:
        fiber.wrongPC();
      // These values are placeholders, because fftMain restores its own saved locals when it
      // resumes.
      case 1:
        Y = null;
        Yindex = 0;
        A = null;
        N = 0;
        break;
    }
    FftHjBenchmark.fftMain(Y, Yindex, A, N, fiber.down());
    switch (fiber.up()) {
      // The call below paused, so pc 1 is saved to resume this recursive call.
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
