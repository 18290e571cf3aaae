/*
 * An index procedure whose body is empty, wrapped in the same fiber dispatch as the other
 * procedures. A call for any index does nothing, and the fiber-less overloads only call
 * errNotWoven.
 */
package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class LuleshParBenchmark$7
extends HjSuspendingProcedure
{
  public static final boolean $isWoven = true;
  
  /**
   * The body never reads the index or the fiber, so the null passed on resume is never used.
   */
  public void apply(Integer arg, Fiber fiber)
    throws SuspendableException
  {}
  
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
    LuleshParBenchmark$7 target;
    Integer integer;
    // pc 0 takes x0 as the index, and pc 1 resumes with a null index. Any other value goes through
    // wrongPC into the resume branch.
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
