/*
 * Copies one element's new relative volume from vnew into v, and snaps any value within v_cut of
 * 1.0 to exactly 1.0. apply(Object, Fiber) unboxes the index and forwards to the body, and the
 * overloads without a Fiber only report an error.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class LuleshParBenchmark$25 extends HjSuspendingProcedure {
    final Domain val$domain;
    final double val$v_cut;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$25(Domain domain, double vCut)
    {
      this.val$domain = domain;this.val$v_cut = vCut;
    }

    public void apply(Integer loopIteration, Fiber fiber) throws SuspendableException {
      double tmpV = this.val$domain.vnew(loopIteration.intValue());
      // The test is strict: with v_cut=1e-10, a value of 1.0+5e-11 becomes 1.0, but a value
      // exactly v_cut away is kept as read.
      if (Math.abs(tmpV - 1.0D) < this.val$v_cut)
        tmpV = 1.0D;
      this.val$domain.v(loopIteration.intValue(), tmpV);
    }

    public void apply(Integer loopIteration) throws SuspendableException {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$25 target;
      Integer loopIteration;
      // pc 0 is a fresh call that unboxes arg; pc 1 is a resumed call that leaves arg unread.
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
      // When up() returns 2, a State with pc 1 is saved so the next entry takes the resume branch;
      // any other result just returns.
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
