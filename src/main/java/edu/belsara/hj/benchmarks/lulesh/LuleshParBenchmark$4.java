/*
 * Adds up, for one global node, the corner forces stored in fxElem, fyElem and fzElem for the
 * elements around it, and writes the three totals to the node's fx, fy and fz in the domain. The
 * entries to sum are the nodeElemCount values in nodeElemCornerList starting at nodeElemStart, and
 * each value is used directly as an index into the force arrays.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final  class LuleshParBenchmark$4 extends HjSuspendingProcedure {
    final Domain val$domain;
    final double[] val$fxElem;
    final double[] val$fyElem;
    final double[] val$fzElem;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$4(Domain domain, double[] fxElem, double[] fyElem, double[] fzElem)
    {
      this.val$domain = domain;
      this.val$fxElem = fxElem;
      this.val$fyElem = fyElem;
      this.val$fzElem = fzElem;
    }

    public void apply(Integer gnode, Fiber fiber) throws SuspendableException {
      int count = this.val$domain.nodeElemCount(gnode.intValue());
      int start = this.val$domain.nodeElemStart(gnode.intValue());
      // A node with a count of zero gets a force of zero.
      double fx = 0.0D;
      double fy = 0.0D;
      double fz = 0.0D;
      for (int i = 0; i < count; ++i) {
        // For example, start=10 and count=3 read list entries 10, 11 and 12.
        int elem = this.val$domain.nodeElemCornerList(start + i);

        fx += this.val$fxElem[elem];
        fy += this.val$fyElem[elem];
        fz += this.val$fzElem[elem];
      }
      this.val$domain.fx(gnode.intValue(), fx);
      this.val$domain.fy(gnode.intValue(), fy);
      this.val$domain.fz(gnode.intValue(), fz);
    }

    public void apply(Integer gnode) throws SuspendableException {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$4 target;
      Integer gnode;
      // pc 0 is a fresh call that unboxes arg; pc 1 is a resumed call that leaves arg unread.
      switch (fiber.pc) {
        case 0:
          target = this;
          gnode = (Integer) arg;
          break;
        default:
          fiber.wrongPC();
        case 1:
          target = this;
          gnode = null;
          break;
      }
      target.apply(gnode, fiber.down());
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
