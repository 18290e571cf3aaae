/*
 * Loop body for fftCopy's parallel branch: for each index i it copies one element reference from
 * src[srcStart + i] to dest[destStart + i]. Different iterations touch distinct slots, so they can
 * run in any order.
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;

final class FftAsyncFinishBenchmark$6 extends HjSuspendingProcedure<Integer> {

  final Complex[] dest;
  final int destStart;
  final Complex[] src;
  final int srcStart;
  public void apply(final Integer i) throws SuspendableException {
    dest[i + destStart] = src[i + srcStart];
  }

  FftAsyncFinishBenchmark$6(final Complex[] dest,
                            final int destStart,
                            final Complex[] src,
                            final int srcStart) {
    super();
    this.dest = dest;
    this.destStart = destStart;
    this.src = src;
    this.srcStart = srcStart;
  }

}
