/*
 * Task body for the second recursive half-transform: it reads the view of A that starts at element
 * 1 with step 2 and writes N/2 results from Yindex + N/2, so for N = 8 and Yindex = 0 it fills
 * Y[4] through Y[7].
 */
package edu.belsara.hj.benchmarks.asyncfinish.fft;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class FftAsyncFinishBenchmark$2$2 extends HjSuspendable {

      // Transforms the odd-indexed elements into the second half of Y
      @Override
      public void run() throws SuspendableException {
          FftAsyncFinishBenchmark.fftMain(__this_3.Y, __this_3.Yindex + __this_3.N / 2, __this_3.A.newStride(1, 2), __this_3.N / 2);
      }

      FftAsyncFinishBenchmark$2$2(final FftAsyncFinishBenchmark$2 __this_3) {
        super();
        this.__this_3 = __this_3;
      }

      final FftAsyncFinishBenchmark$2 __this_3;
    }
