/*
 * Wraps the top-level recursive transform as a suspendable task that fft runs inside its first
 * finish. It calls fftMain on the whole output array Y from index 0, with input stride array A and
 * size N, all captured when the task is built.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class FftHjBenchmark$1 extends HjSuspendable {
  final Complex[] val$Y;
  
  final StrideArray val$A;
  
  final int val$N;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$1(Complex[] Y, StrideArray A, int N) {
    this.val$Y = Y;
    this.val$A = A;
    this.val$N = N;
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
      case 0:
        Y = this.val$Y;
        Yindex = 0;
        A = this.val$A;
        N = this.val$N;
        break;
      default:
        fiber.wrongPC();
      // On resume the locals are placeholders, because fftMain rebuilds its own locals from the
      // state saved in the fiber below.
      case 1:
        Y = null;
        Yindex = 0;
        A = null;
        N = 0;
        break;
    }
    FftHjBenchmark.fftMain(Y, Yindex, A, N, fiber.down());
    switch (fiber.up()) {
      // Status 2 means the call below paused, so saving pc 1 makes the next run take the resume
      // branch instead of reading the captured fields again.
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
