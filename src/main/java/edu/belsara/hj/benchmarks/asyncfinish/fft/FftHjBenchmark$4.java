/*
 * Task run by fftMain in its second finish, after both halves are done. It passes start 0 and size
 * N/2 to fftRecombine, which pairs Y[Yindex+k] with Y[Yindex+k+N/2]; for N 8, k runs from 0 to 3.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class FftHjBenchmark$4 extends HjSuspendable {
  final Complex[] val$Y;
  
  final int val$Yindex;
  
  final int val$N;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$4(Complex[] Y, int Yindex, int N) {
    this.val$Y = Y;
    this.val$Yindex = Yindex;
    this.val$N = N;
  }
  
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
  
  public void run(Fiber fiber) throws SuspendableException {
    FftHjBenchmark.fftRecombine(this.val$Y, this.val$Yindex, this.val$N, 0, this.val$N / 2);
  }
}
