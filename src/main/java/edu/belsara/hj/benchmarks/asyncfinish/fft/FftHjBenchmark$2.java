/*
 * Suspendable task that fft runs in its second finish to copy all N transformed values from Y back
 * into aData, from index 0 in both. fftCopy may split the copy into child asyncs that this finish
 * waits for.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class FftHjBenchmark$2 extends HjSuspendable {
  final Complex[] val$aData;
  
  final Complex[] val$Y;
  
  final int val$N;
  
  public static final boolean $isWoven = true;
  
  FftHjBenchmark$2(Complex[] aData, Complex[] Y, int N) {
    this.val$aData = aData;
    this.val$Y = Y;
    this.val$N = N;
  }
  
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
  
  public void run(Fiber fiber) throws SuspendableException {
    FftHjBenchmark.fftCopy(this.val$aData, 0, this.val$Y, 0, this.val$N);
  }
}
