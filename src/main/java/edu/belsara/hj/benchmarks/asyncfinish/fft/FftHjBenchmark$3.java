/*
 * Task run by fftMain inside its first finish. It spawns the two half-size recursive transforms as
 * separate asyncs so they may run in parallel, and the enclosing finish waits for both before
 * recombining. Both children read this task's captured fields.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class FftHjBenchmark$3 extends HjSuspendable {
  final StrideArray val$A;
  
  final int val$Yindex;
  
  final Complex[] val$Y;
  
  final int val$N;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$3(StrideArray A, int Yindex, Complex[] Y, int N) {
    this.val$A = A;
    this.val$Yindex = Yindex;
    this.val$Y = Y;
    this.val$N = N;
  }
  
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
  
  public void run(Fiber fiber) throws SuspendableException {
    // Recursion for first half
    Module1.async(new FftHjBenchmark$3$1(this));
    // Recursion for second half
    Module1.async(new FftHjBenchmark$3$2(this));
  }
}
