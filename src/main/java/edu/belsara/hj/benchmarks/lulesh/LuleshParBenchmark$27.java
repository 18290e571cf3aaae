/*
 * Finds, within one chunk of elements, the smallest hydro time-step bound and the element that
 * gives it, and stores both in a per-worker slot of dtHydroPerThread and hydroElemPerThread. The
 * inclusive bounds come from the 1D subregion, and the slot comes from incrementing the shared
 * counter. A slot can only decrease, so it must hold a starting value before the loop.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicInteger;

final class LuleshParBenchmark$27 extends HjSuspendingProcedure {
    final AtomicInteger val$counter;
    final Domain val$domain;
    final double val$dvovmax;
    final double[] val$dtHydroPerThread;
    final int[] val$hydroElemPerThread;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$27(AtomicInteger counter, Domain domain, double dvovmax, double[] dtHydroPerThread, int[] hydroElemPerThread)
    {
      this.val$counter = counter;
      this.val$domain = domain;
      this.val$dvovmax = dvovmax;
      this.val$dtHydroPerThread = dtHydroPerThread;
      this.val$hydroElemPerThread = hydroElemPerThread;
    }

    public void apply(HjRegion.HjRegion1D subRegion1D, Fiber fiber) throws SuspendableException
    {
      int startIndex = subRegion1D.lowerLimit(0);
      int endIndex = subRegion1D.upperLimit(0);

      // Each call gets its own counter value, so concurrent chunks update separate slots; the
      // arrays must cover every value the counter reaches.
      int thread_num = this.val$counter.incrementAndGet();

      for (int i = startIndex; i <= endIndex; ++i) {
        int indx = this.val$domain.matElemlist(i);

        // An element with vdov exactly zero gives no bound and is skipped.
        if (Double.compare(this.val$domain.vdov(indx), 0.0D) != 0) {
          // The added 1e-20 keeps the divisor above zero. For example, dvovmax=0.1 and vdov=-0.5
          // give 0.2.
          double dtdvov = this.val$dvovmax / (Math.abs(this.val$domain.vdov(indx)) + 1.E-020D);

          // The comparison is strict, so on a tie the element found first stays.
          if (this.val$dtHydroPerThread[thread_num] > dtdvov) {
            this.val$dtHydroPerThread[thread_num] = dtdvov;
            this.val$hydroElemPerThread[thread_num] = indx;
          }
        }
      }
    }

    public void apply(HjRegion.HjRegion1D subRegion1D) throws SuspendableException
    {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$27 target;
      HjRegion.HjRegion1D subRegion1D;
      // pc 0 is a fresh call that casts arg to the subregion; pc 1 is a resumed call that leaves
      // arg unread.
      switch (fiber.pc) {
        case 0:
          target = this;
          subRegion1D = (HjRegion.HjRegion1D) arg;
          break;
        default:
          fiber.wrongPC();
        case 1:
          target = this;
          subRegion1D = null;
          break;
      }
      target.apply(subRegion1D, fiber.down());
      switch (fiber.up()) {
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

    @Override
    public void apply(Object o) throws SuspendableException {
      KilimTask.errNotWoven();
    }
}
