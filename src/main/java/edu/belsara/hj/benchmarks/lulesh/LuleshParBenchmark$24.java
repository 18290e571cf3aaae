/*
 * Computes a sound speed for one loop index: it combines the captured pressure, energy and volume
 * arrays at that index, divides by rho0, and replaces tiny or negative results with a fixed small
 * value instead of taking their root. It stores the value in the domain at the element that
 * matElemlist gives. apply(Object, Fiber) unboxes the index and forwards to the body, and the
 * overloads without a Fiber only report an error.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class LuleshParBenchmark$24 extends HjSuspendingProcedure {
    final Domain val$domain;
    final double[] val$pbvc;
    final double[] val$enewc;
    final double[] val$vnewc;
    final double[] val$bvc;
    final double[] val$pnewc;
    final double val$rho0;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$24(Domain domain, double[] pbvc, double[] enewc, double[] vnewc, double[] bvc, double[] pnewc, double rho0)
    {
      this.val$domain = domain;
      this.val$pbvc = pbvc;
      this.val$enewc = enewc;
      this.val$vnewc = vnewc;
      this.val$bvc = bvc;
      this.val$pnewc = pnewc;this.val$rho0 = rho0;
    }

    public void apply(Integer loopIteration, Fiber fiber) throws SuspendableException {
      // The captured arrays are read at the loop index itself, while the result goes to element
      // iz, so those arrays must be ordered like matElemlist.
      int iz = this.val$domain.matElemlist(loopIteration.intValue());
      // Example: pbvc=1, enewc=2, vnewc=1, bvc=1, pnewc=2 and rho0=1 give (2+2)/1 = 4.0, and the
      // root stored is 2.0.
      double ssTmp = (this.val$pbvc[loopIteration.intValue()] * this.val$enewc[loopIteration.intValue()] + this.val$vnewc[loopIteration.intValue()] * this.val$vnewc[loopIteration.intValue()] * this.val$bvc[loopIteration.intValue()] * this.val$pnewc[loopIteration.intValue()]) / this.val$rho0;
      // Any value at or below the threshold, including every negative value, gets the fixed small
      // speed, so Math.sqrt never receives a negative argument.
      if (Double.compare(ssTmp, 1.11111E-037D) <= 0)
        ssTmp = 3.33333E-019D;
      else {
        ssTmp = Math.sqrt(ssTmp);
      }
      this.val$domain.ss(iz, ssTmp);
    }

    public void apply(Integer loopIteration) throws SuspendableException {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$24 target;
      Integer loopIteration;
      switch (fiber.pc) {
        case 0:
          target = this;
          loopIteration = (Integer) arg;
          break;
        default:
          fiber.wrongPC();
        case 1:
          target = this;
          loopIteration = null;
          break;
      }
      target.apply(loopIteration, fiber.down());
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
