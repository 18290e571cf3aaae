/*
 * Task body for the combine step of one fftMain level: it starts fftRecombine over butterfly
 * positions 0 to N/2, whose spawned subtasks are awaited by the finish that fftMain wraps around
 * it.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

final class FftAsyncFinishBenchmark$3 extends HjSuspendable {

  final Complex[] Y;
  final int Yindex;
  final int N;

  @Override
  public void run() throws SuspendableException {
    FftAsyncFinishBenchmark.fftRecombine(Y, Yindex, N, 0, N / 2);
  }

  FftAsyncFinishBenchmark$3(final Complex[] Y,
                            final int Yindex,
                            final int N) {
    super();
    this.Y = Y;
    this.Yindex = Yindex;
    this.N = N;
  }
}
