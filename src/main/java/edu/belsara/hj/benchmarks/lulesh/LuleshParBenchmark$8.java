/*
 * Turns nodal force into acceleration for node i. It divides fx, fy and fz by the node's nodalMass
 * and stores the results through xdd, ydd and zdd on the shared Domain. The work sits inside the
 * same fiber dispatch wrapper as the other procedures. Each call passes only index i to the
 * Domain.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class LuleshParBenchmark$8
extends HjSuspendingProcedure
{
  final Domain domain;
  public static final boolean $isWoven = true;
  
  LuleshParBenchmark$8(Domain domain)
  {
    this.domain = domain;
  }
  
  public void apply(Integer i, Fiber fiber)
    throws SuspendableException
  {
    // Example: fx 10 and nodalMass 4 give xdd 2.5. Because these are double divisions, a zero mass
    // gives an infinite value, or NaN when the force is also zero.
    double loopNodalMass = domain.nodalMass(i.intValue());
    domain.xdd(i.intValue(), domain.fx(i.intValue()) / loopNodalMass);
    domain.ydd(i.intValue(), domain.fy(i.intValue()) / loopNodalMass);
    domain.zdd(i.intValue(), domain.fz(i.intValue()) / loopNodalMass);
  }
  
  public void apply(Integer integer)
    throws SuspendableException
  {
    KilimTask.errNotWoven();
  }
  
  // Woven entry point; stores a resume state when the call pauses.
  @Override
  public void apply(Object x0, Fiber fiber)
    throws SuspendableException
  {
    LuleshParBenchmark$8 target;
    Integer integer;
    switch (fiber.pc) {
      case 0:
        target = this;
        integer = (Integer) x0;
        break;
      default:
        fiber.wrongPC();
      case 1:
        target = this;
        integer = null;
        break;
    }
    target.apply(integer, fiber.down());
    switch (fiber.up()) {
      case 2:
        {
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
  public void apply(Object o)
    throws SuspendableException
  {
    KilimTask.errNotWoven();
  }
}
