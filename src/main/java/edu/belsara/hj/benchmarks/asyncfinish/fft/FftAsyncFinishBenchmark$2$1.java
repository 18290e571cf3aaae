/*
 * Task body for the first recursive half-transform: it reads the view of A that starts at element
 * 0 with step 2 and writes N/2 results from Yindex, so for N = 8 and Yindex = 0 it fills Y[0]
 * through Y[3].
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class FftAsyncFinishBenchmark$2$1 extends HjSuspendable {

      // Transforms the even-indexed elements into the first half of Y
      @Override
      public void run() throws SuspendableException {
          FftAsyncFinishBenchmark.fftMain(__this_2.Y, __this_2.Yindex, __this_2.A.newStride(0, 2), __this_2.N / 2);
      }

      FftAsyncFinishBenchmark$2$1(final FftAsyncFinishBenchmark$2 __this_2) {
        super();
        this.__this_2 = __this_2;
      }

      final FftAsyncFinishBenchmark$2 __this_2;
    }
