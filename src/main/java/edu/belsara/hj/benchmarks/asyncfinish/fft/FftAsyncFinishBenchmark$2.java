/*
 * Task body for the divide step of one fftMain level: it spawns two asynchronous half-transforms
 * that share this object's A, Y, Yindex and N and write disjoint ranges of Y. run returns without
 * waiting for them; fftMain wraps it in a finish so both halves exist before recombination reads
 * them.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

final class FftAsyncFinishBenchmark$2 extends HjSuspendable {

  final StrideArray A;
  final int Yindex;
  final Complex[] Y;
  final int N;

  @Override
  public void run() throws SuspendableException {

    // Parallel Recursion
    final HjSuspendable left_task = new FftAsyncFinishBenchmark$2$1(this);
    Module1.async(left_task);

    final HjSuspendable right_task = new FftAsyncFinishBenchmark$2$2(this);
    Module1.async(right_task);

  }

  FftAsyncFinishBenchmark$2(final StrideArray A,
                            final int Yindex,
                            Complex[] Y,
                            final int N) {
    super();
    this.A = A;
    this.Yindex = Yindex;
    this.Y = Y;
    this.N = N;
  }
}
