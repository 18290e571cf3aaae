package edu.belsara.hj.experimental;

import edu.belsara.hj.ModuleN;
import edu.belsara.hj.api.HjIndexable;
import edu.belsara.hj.api.HjProcedure;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static-only module of forall and forasync variants that hand out items dynamically. Each task
 * keeps claiming the next unclaimed index from a shared counter. Methods taking a Fiber are the
 * resumable forms. The overloads without one only report code that was not woven.
 */
public class ModuleY extends ModuleN {

  // Marker read by the Kilim runtime to recognise woven classes
  public static final boolean $isWoven = true;

  //A module can not be instantiated just like enumerations
  protected ModuleY() {
    // Throws even when a subclass calls super(), so no instance can ever exist. Protected access
    // only allows subclassing for static use.
    throw new IllegalStateException("Emptyton, cannot create instance!");
  }


  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static /*sync*/ <T> void forallItemsSusp(final int numTasks, final List<T> items,
                                                  final HjSuspendingProcedure<T> processBody,
                                                  final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjSuspendingProcedure<T> procedure;
    // Every Fiber method follows one pattern. A pc of 0 starts fresh from the arguments, and a pc
    // of 1 resumes a paused call. The value of fiber.up() then decides whether to save state and
    // unwind.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        // The list is wrapped, not copied.
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        // Unknown pc values go to wrongPC; case 1 follows it only through switch fall-through.
        fiber.wrongPC();
      case 1:
        // resuming: the callee restores its own state
        tasks = 0;
        // Placeholders so the single call below is definitely assigned on both paths.
        indexable = null;
        procedure = null;
        break;
    }
    // The call sits between down() and up() so the fiber can tell whether the callee finished or
    // paused.
    forallItemsSusp(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      // The callee paused, so save pc 1. The next run of this frame then jumps straight back to
      // the call above.
      case 2: {
        final State state = new State();
        state.pc = 1;
        fiber.setState(state);
        return;
      }
      // Also unwinds, but no new state is stored by this frame.
      case 3:
        return;
      // The callee finished normally, so there is nothing to save.
      default:
        return;
    }
  }

  public static <T> void forallItemsSusp(final int numTasks, final List<T> items,
                                         final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    // Reached only from unwoven code; woven callers use the Fiber overload above.
    KilimTask.errNotWoven();
  }

  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static /*sync*/ <T> void forallItemsSusp(final int numTasks, final HjIndexable<T> items,
                                                  final HjSuspendingProcedure<T> processBody,
                                                  final Fiber fiber
  ) throws SuspendableException {
    ForallItemsSuspBody body;
    switch (fiber.pc) {
      case 0:
        // Built only on first entry. finish() waits for every task the body spawns, which gives
        // the implicit finish.
        body = new ForallItemsSuspBody(numTasks, items, processBody);
        break;
      default:
        fiber.wrongPC();
      case 1:
        body = null;
        break;
    }
    finish(body, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forallItemsSusp(final int numTasks, final HjIndexable<T> items,
                                         final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  private static <T> HjIndexable<T> toIndexable(final List<T> list) {
    return new HjIndexable<T>() {
      @Override
      public int size() {
        return list.size();
      }

      @Override
      public T get(final int index) {
        return list.get(index);
      }
    };
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static   /*async*/<T> void forasyncItemsSusp(final int numTasks, final HjIndexable<T> items,
                                                       final HjSuspendingProcedure<T> processBody,
                                                       final Fiber fiber
  ) throws SuspendableException {
    // Starts at -1 so the first incrementAndGet claims index 0. Example: 3 tasks over 5 items
    // claim 0..4 once each. Each task then draws one out-of-range value, leaving the counter at 7.
    final AtomicInteger index = new AtomicInteger(-1);
    // Size is read once here, so items added later are not processed.
    final int numItems = items.size();

    // All tasks share one worker instance and one counter, so each index goes to exactly one task.
    final HjSuspendable asyncBody = new AsyncItemsWorker(index, numItems, items, processBody);

    // If numTasks is zero or less, nothing is spawned and no item runs. Tasks beyond numItems exit
    // at once. async returns without waiting for the tasks.
    for (int i = 0; i < numTasks; i++) {
      async(asyncBody);
    }
  }

  public static <T> void forasyncItemsSusp(final int numTasks, final HjIndexable<T> items,
                                           final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static   /*async*/<T> void forasyncItemsSusp(final int numTasks, final List<T> items,
                                                       final HjSuspendingProcedure<T> processBody,
                                                       final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjSuspendingProcedure<T> procedure;
    // Same start/resume pattern as the List forallItemsSusp above.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    forasyncItemsSusp(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forasyncItemsSusp(final int numTasks, final List<T> items,
                                           final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }


  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   */
  public static /*sync*/ <T> void forallItems(final int numTasks, final List<T> items,
                                              final HjProcedure<T> processBody,
                                              final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjProcedure<T> procedure;
    // Same start/resume pattern as the List forallItemsSusp above.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    forallItems(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forallItems(final int numTasks, final List<T> items,
                                     final HjProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }


  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   */
  public static /*sync*/ <T> void forallItems(final int numTasks, final HjIndexable<T> items,
                                              final HjProcedure<T> processBody,
                                              final Fiber fiber
  ) throws SuspendableException {
    // ForasyncItemsBody runs the non-suspending forasyncItems. The surrounding finish is what
    // turns it into a forall.
    ForasyncItemsBody body;
    switch (fiber.pc) {
      case 0:
        body = new ForasyncItemsBody(numTasks, items, processBody);
        break;
      default:
        fiber.wrongPC();
      case 1:
        body = null;
        break;
    }
    finish(body, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forallItems(final int numTasks, final HjIndexable<T> items,
                                     final HjProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized. Dynamic load balancing is performed by
   * letting each task take the next unprocessed item.
   */
  public static   /*async*/<T> void forasyncItems(final int numTasks, final HjIndexable<T> items,
                                                   final HjProcedure<T> processBody) {
    final AtomicInteger index = new AtomicInteger(-1);
    final int numItems = items.size();

    final HjRunnable asyncBody = new HjRunnable() {
      @Override
      public void run() {
        // Claim-then-test loop: only indices below numItems are processed, so the final
        // overshooting claim of each task is harmless.
        int i = index.incrementAndGet();
        while (i < numItems) {
          final T loopItem = items.get(i);
          processBody.apply(loopItem);
          i = index.incrementAndGet();
        }
      }
    };

    // Tasks spawned here are not joined by this method; only an enclosing finish waits for them.
    for (int i = 0; i < numTasks; i++) {
      asyncNb(asyncBody);
    }
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized. Dynamic load balancing is performed by
   * letting each task take the next unprocessed item.
   */
  public static   /*async*/<T> void forasyncItems(final int numTasks, final List<T> items,
                                                   final HjProcedure<T> processBody) {
    // Same dynamic claiming over a view of the list.
    forasyncItems(numTasks, toIndexable(items), processBody);
  }


  // Array overloads, wrapped as HjIndexable.


  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static /*sync*/ <T> void forallItemsSusp(final int numTasks, final T[] items,
                                                  final HjSuspendingProcedure<T> processBody,
                                                  final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjSuspendingProcedure<T> procedure;
    // Same start/resume pattern, over an array view.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    forallItemsSusp(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forallItemsSusp(final int numTasks, final T[] items,
                                         final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Wraps the array without copying: element writes stay visible, and the length is fixed.
   */
  private static <T> HjIndexable<T> toIndexable(final T[] array) {
    return new HjIndexable<T>() {
      @Override
      public int size() {
        return array.length;
      }

      @Override
      public T get(final int index) {
        return array[index];
      }
    };
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized.
   * <p/>
   * This allows you to use a suspending process body.
   */
  public static   /*async*/<T> void forasyncItemsSusp(final int numTasks, final T[] items,
                                                       final HjSuspendingProcedure<T> processBody,
                                                       final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjSuspendingProcedure<T> procedure;
    // Same start/resume pattern, over an array view.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    forasyncItemsSusp(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forasyncItemsSusp(final int numTasks, final T[] items,
                                           final HjSuspendingProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }


  /**
   * Same as the forall expression in HJlib where all the tasks specified by
   * the processBody are parallelized. All parallel tasks are ended in an implicit
   * finish.
   */
  public static /*sync*/ <T> void forallItems(final int numTasks, final T[] items,
                                              final HjProcedure<T> processBody,
                                              final Fiber fiber
  ) throws SuspendableException {
    int tasks;
    HjIndexable<T> indexable;
    HjProcedure<T> procedure;
    // Same start/resume pattern, over an array view.
    switch (fiber.pc) {
      case 0:
        tasks = numTasks;
        indexable = toIndexable(items);
        procedure = processBody;
        break;
      default:
        fiber.wrongPC();
      case 1:
        tasks = 0;
        indexable = null;
        procedure = null;
        break;
    }
    forallItems(tasks, indexable, procedure, fiber.down());
    switch (fiber.up()) {
      case 2: {
        final State state = new State();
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

  public static <T> void forallItems(final int numTasks, final T[] items,
                                     final HjProcedure<T> processBody
  ) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Same as the forasync expression in HJlib where all the tasks specified by
   * the processBody are parallelized. Dynamic load balancing is performed by
   * letting each task take the next unprocessed item.
   */
  public static   /*async*/<T> void forasyncItems(final int numTasks, final T[] items,
                                                   final HjProcedure<T> processBody) {
    forasyncItems(numTasks, toIndexable(items), processBody);
  }


}
