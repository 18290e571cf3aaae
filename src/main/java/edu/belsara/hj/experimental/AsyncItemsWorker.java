/*
 * Runs as one of several concurrent workers of a suspendable forasync loop, each repeatedly
 * claiming the next item index from a shared counter and applying the per-item procedure to it.
 * The fiber's pc chooses between a fresh start and resuming a procedure call that suspended
 * midway.
 */
package edu.belsara.hj.experimental;

import edu.belsara.hj.api.HjIndexable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicInteger;

final class AsyncItemsWorker extends HjSuspendable {

  /**
   * Shared by every worker of one loop and started at -1, so each incrementAndGet claims a
   * distinct index: with 3 items, two workers claim 0 and 1, one then claims 2, and claims of 3 or
   * more end the workers.
   */
  final AtomicInteger index;
  final int numItems;
  final HjIndexable items;
  final HjSuspendingProcedure processBody;
  public static final boolean $isWoven = true;

  AsyncItemsWorker(final AtomicInteger index, final int numItems, final HjIndexable items, final HjSuspendingProcedure processBody) {
    super();
    this.index = index;
    this.numItems = numItems;
    this.items = items;
    this.processBody = processBody;
  }

  @Override
  public void run(final Fiber fiber) throws SuspendableException {
    HjSuspendingProcedure callee = null;
    Object item = null;
    int i = 0;
    boolean doCall;

    switch (fiber.pc) {
      case 0:
        i = index.incrementAndGet();
        doCall = false;
        break;
      default:
        fiber.wrongPC();
      case 1:
        // resuming inside the suspended callee
        callee = (HjSuspendingProcedure) fiber.getCallee();
        item = null;
        doCall = true;
        break;
    }

    while (true) {
      if (doCall) {
        callee.apply(item, fiber.down());
        // Code 2 means the procedure suspended, so pc 1 and self are saved to resume at case 1.
        // Code 3 returns without saving. Other codes mean the item finished.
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
            // The local index is not saved across a suspension; after resuming, the next index is
            // taken fresh from the counter.
            i = index.incrementAndGet();
            doCall = false;
            continue;
        }
      }
      if (i >= numItems) {
        return;
      }
      item = items.get(i);
      callee = processBody;
      doCall = true;
    }
  }

  @Override
  public void run() throws SuspendableException {
    KilimTask.errNotWoven();
  }
}
