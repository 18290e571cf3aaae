/*
 * Finds, within one chunk of elements, the smallest Courant time step and the element that gives
 * it, and records both in a per-worker slot. Each call reads inclusive bounds from the 1D
 * subregion and claims a slot by incrementing the shared counter. It lowers that slot of
 * dtCourantPerThread whenever an element beats the stored value. Because a slot can only decrease,
 * the caller must fill the slots with a starting value before the loop runs.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicInteger;

final class LuleshParBenchmark$26 extends HjSuspendingProcedure {
    final AtomicInteger val$counter;
    final Domain val$domain;
    final double val$qqc2;
    final double[] val$dtCourantPerThread;
    final int[] val$courantElemPerThread;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$26(AtomicInteger counter, Domain domain, double qqc2, double[] dtCourantPerThread, int[] courantElemPerThread)
    {
      this.val$counter = counter;
      this.val$domain = domain;
      this.val$qqc2 = qqc2;
      this.val$dtCourantPerThread = dtCourantPerThread;
      this.val$courantElemPerThread = courantElemPerThread;
    }

    public void apply(HjRegion.HjRegion1D subRegion1D, Fiber fiber) throws SuspendableException
    {
      int startIndex = subRegion1D.lowerLimit(0);
      int endIndex = subRegion1D.upperLimit(0);

      // incrementAndGet gives each call a distinct number, so parallel chunks write to distinct
      // slots; the arrays must be longer than the highest number the counter reaches.
      int thread_num = this.val$counter.incrementAndGet();

      for (int i = startIndex; i <= endIndex; ++i) {
        int indx = this.val$domain.matElemlist(i);
        // dtf starts as the squared sound speed of the element mapped from position i.
        double dtf = this.val$domain.ss(indx) * this.val$domain.ss(indx);

        // Only compressing elements (vdov below zero) add qqc2*arealg²*vdov². For example, ss=2,
        // arealg=1, vdov=-1 and qqc2=5 give 4+5=9, a root of 3, and then dtf=1/3.
        if (Double.compare(this.val$domain.vdov(indx), 0.0D) < 0) {
          dtf += this.val$qqc2 * this.val$domain.arealg(indx) * this.val$domain.arealg(indx) * this.val$domain.vdov(indx) * this.val$domain.vdov(indx);
        }

        dtf = Math.sqrt(dtf);

        dtf = this.val$domain.arealg(indx) / dtf;

        // An element with vdov exactly zero never updates the slot, and because the test is
        // strict, a tie keeps the element found first.
        if ((Double.compare(this.val$domain.vdov(indx), 0.0D) != 0) && (dtf < this.val$dtCourantPerThread[thread_num])) {
          this.val$dtCourantPerThread[thread_num] = dtf;
          this.val$courantElemPerThread[thread_num] = indx;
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
      LuleshParBenchmark$26 target;
      HjRegion.HjRegion1D subRegion1D;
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
