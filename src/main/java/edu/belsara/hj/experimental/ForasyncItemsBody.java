/*
 * Wraps a non-suspending per-item procedure as a suspendable body so ModuleY.forallItems can hand
 * it to finish. Running it starts numTasks non-blocking tasks that share one index counter.
 */
package edu.belsara.hj.experimental;

import edu.belsara.hj.api.HjIndexable;
import edu.belsara.hj.api.HjProcedure;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

final class ForasyncItemsBody extends HjSuspendable {
  final int numTasks;
  final HjIndexable items;
  final HjProcedure processBody;
  public static final boolean $isWoven = true;

  ForasyncItemsBody(final int numTasks, final HjIndexable items, final HjProcedure processBody) {
    super();
    this.numTasks = numTasks;
    this.items = items;
    this.processBody = processBody;
  }

  @Override
  public void run(final Fiber fiber) throws SuspendableException {
    // The call takes no fiber, so this body never records a pc or a state.
    ModuleY.forasyncItems(numTasks, items, processBody);
  }

  @Override
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }

}
