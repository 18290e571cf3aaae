/*
 * Serves as the body of the finish in ModuleY.forallItemsSusp. It passes its task count, items and
 * suspending procedure to ModuleY.forasyncItemsSusp through the fiber, so the finish waits for the
 * workers that call spawns.
 */
package edu.belsara.hj.experimental;

import edu.belsara.hj.api.HjIndexable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class ForallItemsSuspBody extends HjSuspendable {
  final int numTasks;
  final HjIndexable items;
  final HjSuspendingProcedure processBody;
  public static final boolean $isWoven = true;

  ForallItemsSuspBody(final int numTasks, final HjIndexable items, final HjSuspendingProcedure processBody) {
    super();
    this.numTasks = numTasks;
    this.items = items;
    this.processBody = processBody;
  }

  @Override
  public void run(final Fiber fiber) throws SuspendableException {
    int tasks;
    HjIndexable indexable;
    HjSuspendingProcedure procedure;
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = items;
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        // resuming: the callee restores its own state
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    ModuleY.forasyncItemsSusp(tasks, indexable, procedure, fiber.down());
    // Only code 2 saves state, with self set so that this object re-enters at case 1. Code 3 and
    // normal completion both return with nothing saved.
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
}
