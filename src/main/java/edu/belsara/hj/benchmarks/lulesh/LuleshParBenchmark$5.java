/*
 * Prepares per-corner data for one element. It gathers the eight corner coordinates and has
 * calcElemVolumeDerivative fill pfx, pfy and pfz from them. It then copies both the derivatives
 * and the coordinates into the element's eight-entry block of the flat arrays dvdx, dvdy, dvdz and
 * x8n, y8n, z8n. It also stores volo*v as the element's determinant, and throws
 * IllegalStateException when v is not positive.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final  class LuleshParBenchmark$5 extends HjSuspendingProcedure {
    final Domain val$domain;
    final double[] val$dvdx;
    final double[] val$dvdy;
    final double[] val$dvdz;
    final double[] val$x8n;
    final double[] val$y8n;
    final double[] val$z8n;
    final double[] val$determinant;
    public static final boolean $isWoven = true;

    LuleshParBenchmark$5(Domain domain, double[] dvdx, double[] dvdy, double[] dvdz, double[] x8n, double[] y8n, double[] z8n, double[] determinant)
    {
      this.val$domain = domain;
      this.val$dvdx = dvdx;
      this.val$dvdy = dvdy;
      this.val$dvdz = dvdz;
      this.val$x8n = x8n;
      this.val$y8n = y8n;
      this.val$z8n = z8n;
      this.val$determinant = determinant;
    }

    public void apply(Integer i, Fiber fiber) throws SuspendableException {
      double[] x1 = new double[8];
      double[] y1 = new double[8];
      double[] z1 = new double[8];
      double[] pfx = new double[8];
      double[] pfy = new double[8];
      double[] pfz = new double[8];
      // These node numbers are passed with x1, y1 and z1 to collectDomainNodesToElemNodes, whose
      // results are copied out below.
      int[] elemToNode = this.val$domain.nodelist(i);

      LuleshParBenchmark.collectDomainNodesToElemNodes(this.val$domain, elemToNode, x1, y1, z1);

      LuleshParBenchmark.calcElemVolumeDerivative(pfx, pfy, pfz, x1, y1, z1);

      for (int ii = 0; ii < 8; ++ii) {
        // jj = 8i+ii places corner ii of element i in the block 8i to 8i+7. For example, i=2
        // writes entries 16 to 23.
        int jj = 8 * i.intValue() + ii;

        this.val$dvdx[jj] = pfx[ii];
        this.val$dvdy[jj] = pfy[ii];
        this.val$dvdz[jj] = pfz[ii];
        this.val$x8n[jj] = x1[ii];
        this.val$y8n[jj] = y1[ii];
        this.val$z8n[jj] = z1[ii];
      }
      // For example, volo=2 and v=0.5 give a determinant of 1.0.
      this.val$determinant[i.intValue()] = (this.val$domain.volo(i.intValue()) * this.val$domain.v(i.intValue()));
      // A v of exactly zero is rejected too, and the message reports v and the element index.
      if (this.val$domain.v(i.intValue()) <= 0.0D)
        throw new IllegalStateException("Negative volume (" + this.val$domain.v(i.intValue()) + ") at position " + i);
    }

    public void apply(Integer i) throws SuspendableException {
      KilimTask.errNotWoven();
    }

    @Override
    public void apply(Object arg, Fiber fiber) throws SuspendableException {
      // Woven entry point: runs the body and saves the state if it paused
      LuleshParBenchmark$5 target;
      Integer i;
      // pc 0 is a fresh call that unboxes arg; pc 1 is a resumed call that leaves arg unread.
      switch (fiber.pc) {
        case 0:
          target = this;
          i = (Integer) arg;
          break;
        default:
          fiber.wrongPC();
        case 1:
          target = this;
          i = null;
          break;
      }
      target.apply(i, fiber.down());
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
