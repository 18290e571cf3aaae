/*
 * Task body that copies the finished transform from the scratch array Y back into the caller's
 * input array; fft runs it inside a finish, so every parallel copy completes before fft returns.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

final class FftAsyncFinishBenchmark$1 extends HjSuspendable {

  final Complex[] aData;
  final Complex[] Y;
  final int N;

  @Override
  public void run() throws SuspendableException {
    FftAsyncFinishBenchmark.fftCopy(aData, 0, Y, 0, N);
  }

  FftAsyncFinishBenchmark$1(final Complex[] aData,
                            Complex[] Y,
                            int N) {
    super();
    this.aData = aData;
    this.Y = Y;
    this.N = N;
  }
}
