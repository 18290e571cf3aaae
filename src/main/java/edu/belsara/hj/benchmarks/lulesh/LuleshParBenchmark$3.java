/*
 * Turns one element's stress into forces on its eight corners. It gathers the corner coordinates
 * from the domain and passes them with the 3x8 matrix B, the determinant array and k to
 * calcElemShapeFunctionDerivatives. It then passes B's rows to calcElemNodeNormals. Finally,
 * sumElemStressesToNodeForces combines B with the element's sigxx, sigyy and sigzz and writes into
 * the force arrays starting at offset k*8.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final  class LuleshParBenchmark$3 extends HjSuspendingProcedure {
    final Domain val$domain;
    final double[] val$determinant;
    final double[] val$sigxx;
    final double[] val$sigyy;
    final double[] val$sigzz;
    final double[] val$fxElem;
    final double[] val$fyElem;
    final double[] val$fzElem;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$3(Domain domain, double[] determinant, double[] sigxx, double[] sigyy, double[] sigzz, double[] fxElem, double[] fyElem, double[] fzElem) {
      this.val$domain = domain;
      this.val$determinant = determinant;
      this.val$sigxx = sigxx;
      this.val$sigyy = sigyy;
      this.val$sigzz = sigzz;
      this.val$fxElem = fxElem;
      this.val$fyElem = fyElem;
      this.val$fzElem = fzElem;
    }

    public void apply(Integer k, Fiber fiber) throws SuspendableException {
      // The scratch arrays are allocated on each call, so calls that share this object do not
      // share working space.
      double[][] B = new double[3][8];
      double[] xLocal = new double[8];
      double[] yLocal = new double[8];
      double[] zLocal = new double[8];
      // nodelist gives the element's global node numbers, one for each local corner 0 to 7.
      int[] elemNodes = this.val$domain.nodelist(k);
      for (int lnode = 0; lnode < 8; ++lnode) {
        int gnode = elemNodes[lnode];

        xLocal[lnode] = this.val$domain.x(gnode);
        yLocal[lnode] = this.val$domain.y(gnode);
        zLocal[lnode] = this.val$domain.z(gnode);
      }

      LuleshParBenchmark.calcElemShapeFunctionDerivatives(xLocal, yLocal, zLocal, B, this.val$determinant, k);
      LuleshParBenchmark.calcElemNodeNormals(B[0], B[1], B[2], xLocal, yLocal, zLocal);
      // Element k's eight corner forces sit at entries 8k to 8k+7 of each force array. For
      // example, k=3 uses entries 24 to 31, so distinct elements use separate blocks.
      LuleshParBenchmark.sumElemStressesToNodeForces(B, this.val$sigxx[k.intValue()], this.val$sigyy[k.intValue()], this.val$sigzz[k.intValue()], this.val$fxElem, k.intValue() * 8, this.val$fyElem, k.intValue() * 8, this.val$fzElem, k.intValue() * 8);
    }

    public void apply(Integer k) throws SuspendableException {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$3 target;
      Integer k;
      // pc 0 is a fresh call that unboxes arg; pc 1 is a resumed call that leaves arg unread.
      switch (fiber.pc) {
        case 0:
          target = this;
          k = (Integer) arg;
          break;
        default:
          fiber.wrongPC();
        case 1:
          target = this;
          k = null;
          break;
      }
      target.apply(k, fiber.down());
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
