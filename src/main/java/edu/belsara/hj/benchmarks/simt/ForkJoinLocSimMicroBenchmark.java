/*
 * Benchmarks a mix of task kinds on the runtime selected as simt. Each iteration splits noTasks
 * between a sequential-style command and a per-worker split command according to percent,
 * interleaves their calls inside one finish, and records the smaller count. Both commands spawn
 * async tasks that scan the leading part of simt_array, then spawn a further async per index that
 * scans other_array. Methods taking a Fiber are resumable: each call goes through fiber.down(),
 * and fiber.up() tells the caller to restore its locals from the saved state, save them and
 * unwind, unwind, or carry on. initialize must run first, since it sizes the arrays and reads the
 * worker count that doAsyncSimt divides by.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_I2;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.State;

import java.io.IOException;

public class ForkJoinLocSimMicroBenchmark extends Benchmark {
  /**
   * A unit of work invoked by computestuff1; only the Fiber overload does anything, while the
   * no-argument overload reports through KilimTask.errNotWoven in both implementations, and both
   * return 0.
   */
  interface Command {
    boolean $isWoven = true;

    int execute(final Fiber fiber) throws SuspendableException ;
    int execute() throws SuspendableException ;
  }

  /**
   * Total number of command calls per iteration, set by -tasks; default 1000.
   */
  int noTasks;
  /**
   * Share of noTasks, from 0 to 100, given to doAsyncSimt; initialize clamps values outside that
   * range.
   */
  int percent;

  // concept is work == loadValue * C(i) where C(i) is some cost function.
  int loadValue = 20000;
  /**
   * Number of leading array elements each load scan reads, set by -loadV; it is also the second
   * factor of the array length.
   */
  private int vectLoadValue = 20000;
  /**
   * Inner additions per scanned element; each element adds 0+1+...+(extraLoad-1), which is 496 for
   * the default 32.
   */
  private int extraLoad = 32;

  /**
   * Per-worker share of the timed sequential pass in ms, never below 1.
   */
  long workInMs;
  /**
   * Worker count from the numWorkers property; doAsyncSimt spawns this many tasks and divides
   * loadValue by it, so it must be nonzero.
   */
  int maxNumThreads;

  /**
   * Random ints in [0, loadValue) of length loadValue * vectLoadValue, rebuilt before every
   * iteration; simt_array feeds loadweight and other_array feeds breakLocalityTask.
   */
  int [] simt_array, other_array;

  public static final boolean $isWoven = true;

  private ForkJoinLocSimMicroBenchmark() {}

 public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new ForkJoinLocSimMicroBenchmark());
  }

  /**
   * Parses option name/value pairs, builds the arrays, and times one plain sequential pass to
   * derive workInMs.
   */
  public void initialize(final String[] args) throws IOException {
    // simt, which is set unconditionally here.
    HjSystemProperty.runtime.setProperty("simt");

    // default control variables
    noTasks = 1000;
    percent = 50;

    // Arguments are consumed in pairs: the extra i++ plus the loop step move two places, a
    // trailing name without a value is ignored, and unknown names are skipped together with their
    // value.
    for (int i = 0; i < args.length - 1; i++) {
      final String argName = args[i];
      final String argValue = args[i + 1];
      i++;

      if (argName.equalsIgnoreCase("-tasks")) {
        noTasks = Integer.parseInt(argValue);
      } else if (argName.equalsIgnoreCase("-percent")) {
        percent = Integer.parseInt(argValue);
        if (percent < 0) {
          percent = 0;
        }
        if (percent > 100) {
          percent = 100;
        }
      }  else if (argName.equalsIgnoreCase("-load")) {
        loadValue = Integer.parseInt(argValue);
      } else if (argName.equalsIgnoreCase("-loadV")) {
        vectLoadValue = Integer.parseInt(argValue);
      } else if (argName.equalsIgnoreCase("-extra")) {
        extraLoad = Integer.parseInt(argValue);
      }
    }

    // Throws NumberFormatException if the property does not hold an integer.
    maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());

    // The arrays must exist before the timed pass, because doLoadWork reads simt_array.
    initArrays();

      // time one iteration, then set work so that iteration takes nthreads * work...
      System.out.println("Time one iter");
      long st = System.currentTimeMillis();
      doSequential();
      long end = System.currentTimeMillis();
      long total = end - st;
      // Example: an 80 ms pass with 8 workers gives 80/8 + 1 = 11 ms, and a 0 ms pass gives 1.
      workInMs = (total/maxNumThreads) + 1;
      if (workInMs <= 1) workInMs = 1;
      System.out.println("Total time was " + total + " so I set work to " + workInMs);
    // Rebuilds both arrays, so the first iteration runs on fresh random data rather than the data
    // used for timing.
    initializeForIteration();
  }

  /**
   * With the defaults the length is 20000 * 20000 = 400,000,000 ints per array; the product is int
   * arithmetic, so options whose product passes Integer.MAX_VALUE wrap around before allocation.
   */
  void initArrays() {
    simt_array = new int[loadValue * vectLoadValue];
    other_array = new int[loadValue * vectLoadValue];
    for ( int i = 0; i < loadValue * vectLoadValue; i++ ) {
        simt_array[i] = (int)(Math.random() * loadValue);
        other_array[i] = (int)(Math.random() * loadValue);
    }
  }

  @Override
  public void printArgInfo() {
    System.out.printf("%25s = %-10s \n","noTasks", noTasks);
    System.out.printf("%25s = %-10s \n","percent", percent);
    System.out.printf("%25s = %-10s \n","load", loadValue);
    System.out.printf("%25s = %-10s \n","loadV", vectLoadValue);
  }

  /**
   * Regenerates the arrays after each iteration, so the next one starts with new random contents.
   */
  public void cleanupIteration(final boolean lastIter, final double exeTimeInMillis) {
    initializeForIteration();
  }

  public void initializeForIteration() {
    initArrays();
  }

  //
  // compute X work and do Y/X trials where Y == noTasks
  //
  public void runIteration(final Fiber fiber) throws SuspendableException {
    // pc 0 is a fresh start and pc 1 a resume after a pause inside runFJ; either way control
    // re-enters runFJ, which restores its own progress from the fiber.
    switch (fiber.pc) {
      case 0:
        break;
      default:
        fiber.wrongPC();
      case 1:
        break;
    }
    runFJ(fiber.down());
    // up() returns 2 when runFJ paused, and a State with pc 1 is then saved so the next call
    // resumes here; 3 means unwind without saving, and anything else means runFJ completed.
    switch (fiber.up()) {
      case 2: { State state = new State(); state.self = this; state.pc = 1; fiber.setState(state); return; }
      case 3: return;
      default: return;
    }
  }

  /**
   * Unwoven entry point; only the Fiber overload runs the iteration.
   */
  public void runIteration() throws SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  /**
   * Splits noTasks into async and sequential counts, hands the larger and smaller counts with
   * their commands to computestuff1, and stores the returned count in raport[0].
   */
  private void runFJ(final Fiber fiber) throws SuspendableException {
    int raport[] = null;
    int bigger = 0;
    int smaller = 0;
    Command big = null;
    Command small = null;
    // resume points: 1 = simt first, 2 = sequential first
    int resumePc;

    switch (fiber.pc) {
      case 0: {
        //
        // start simt task, depending on it's direction follow with sequential FJ
        //
        final int asyncCount = noTasks * percent / 100;
        // Example: 1000 tasks at 50% give 500 and 500; the tie is not greater, so doSequential
        // becomes big with resumePc 2. At 70% it is 700 async against 300 sequential, so
        // doAsyncSimt is big with resumePc 1.
        final int seqCount = noTasks - asyncCount;

        raport  = new int [1];

        if(asyncCount > seqCount)
        {
            bigger = asyncCount;
            smaller = seqCount;
            big = new doAsyncSimt();
            small = new doSequential();
            resumePc = 1;
        }
        else {
            bigger = seqCount;
            smaller = asyncCount;
            big = new doSequential();
            small = new doAsyncSimt();
            resumePc = 2;
        }
        break;
      }
      default:
        fiber.wrongPC();
      // On resume only resumePc is rebuilt; bigger, smaller, big and small stay 0 and null, and
      // the nested call continues from the fiber's saved state.
      case 1:
        resumePc = 1;
        break;
      case 2:
        resumePc = 2;
        break;
    }

    final int result = computestuff1(bigger, smaller, big, small, fiber.down());
    switch (fiber.up()) {
      // raport is the one local that must survive a pause, so it is the single field of the S_O
      // state.
      case 1: raport = (int[]) ((S_O) fiber.curState).f0; break;
      // The saved pc is resumePc, so the resume path keeps the ordering chosen on the first pass.
      case 2: { S_O state = new S_O(); state.self = this; state.pc = resumePc; state.f0 = raport; fiber.setState(state); return; }
      case 3: return;
      default: break;
    }
    // Reached only on normal completion; result is the smaller count returned by computestuff1.
    raport[0] = result;
  }

  private void runFJ() throws SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  private int computestuff1( int n, int m, final Command big,  final Command small) throws SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
    return 0;
  }


  /**
   * Makes n calls of big and m calls of small under Module0.finish, placing n/m big calls after
   * each small call, and returns m.
   */
  private int computestuff1( int n, int m, final Command big, final Command small, final Fiber fiberCopy) throws SuspendableException {
      HjSuspendable body = null;
      // resume points: 1 = work split between both commands, 2 = big command only
      int resumePc;
      switch (fiberCopy.pc) {
      case 0: {

      if(m > 0) {

        final int constant = n;
        // Example: n = 700 and m = 300 give count 2; 300 rounds of one small and two big calls
        // make 600 big calls, and the tail adds big calls for i = 600..699, for 700 in total.
        final int count = n/m;
        final int runs = m;

        body = new HjSuspendable() {
          public static final boolean $isWoven = true;

          public void run(Fiber fiber) throws SuspendableException {
            int i = 0;
            int j = 0;
            Command callee = null;
            // next step: 0 = run loop test, 1 = small call, 2 = big call, 3 = extra big call, 4 = extra loop test
            int step;
            // On resume, step mirrors fiber.pc so the loop re-enters the exact call that paused,
            // and the callee is taken back from the fiber instead of being recomputed.
            switch (fiber.pc) {
              case 0:
                step = 0;
                break;
              default:
                fiber.wrongPC();
              case 1:
                callee = (Command) fiber.getCallee();
                step = 1;
                break;
              case 2:
                callee = (Command) fiber.getCallee();
                step = 2;
                break;
              case 3:
                callee = (Command) fiber.getCallee();
                step = 3;
                break;
            }
            while (true) {
              switch (step) {
                case 0:
                  if (i < runs) {
                    callee = small;
                    step = 1;
                  } else {
                    // finish join extra
                    i = runs * count;
                    step = 4;
                  }
                  continue;
                case 1:
                  callee.execute(fiber.down());
                  switch (fiber.up()) {
                    // Only i is saved around the small call, because j is reset to 0 right after
                    // it.
                    case 1: i = ((S_I) fiber.curState).f0; break;
                    case 2: { S_I state = new S_I(); state.self = this; state.pc = 1; state.f0 = i; fiber.setState(state); return; }
                    case 3: return;
                    default: break;
                  }
                  j = 0;
                  break;
                case 2:
                  callee.execute(fiber.down());
                  switch (fiber.up()) {
                    case 1: { S_I2 state = (S_I2) fiber.curState; i = state.f0; j = state.f1; break; }
                    case 2: { S_I2 state = new S_I2(); state.self = this; state.pc = 2; state.f0 = i; state.f1 = j; fiber.setState(state); return; }
                    case 3: return;
                    default: break;
                  }
                  j++;
                  break;
                case 3:
                  callee.execute(fiber.down());
                  switch (fiber.up()) {
                    case 1: i = ((S_I) fiber.curState).f0; break;
                    case 2: { S_I state = new S_I(); state.self = this; state.pc = 3; state.f0 = i; fiber.setState(state); return; }
                    case 3: return;
                    default: break;
                  }
                  i++;
                  step = 4;
                  continue;
                default:
                  // The tail keeps calling big until the count reaches constant, which is n.
                  if (i >= constant) {
                    return;
                  }
                  callee = big;
                  step = 3;
                  continue;
              }
              // After a small call or a big call, the loop makes either another big call in this
              // round or moves to the next round.
              if (j < count) {
                callee = big;
                step = 2;
              } else {
                i++;
                step = 0;
              }
            }
          }

          public void run() throws SuspendableException { edu.belsara.kilim.KilimTask.errNotWoven(); }
        };
        resumePc = 1;

      } else {
        // With no small calls, big is called n times; for example, percent 0 with 1000 tasks calls
        // doSequential 1000 times.
        final int runs = n;
        body = new HjSuspendable() {
          public static final boolean $isWoven = true;

          public void run(Fiber fiber) throws SuspendableException {
            int i = 0;
            Command callee = null;
            boolean calling;
            switch (fiber.pc) {
              case 0:
                calling = false;
                break;
              default:
                fiber.wrongPC();
              case 1:
                callee = (Command) fiber.getCallee();
                calling = true;
                break;
            }
            while (true) {
              if (calling) {
                callee.execute(fiber.down());
                switch (fiber.up()) {
                  case 1: i = ((S_I) fiber.curState).f0; break;
                  case 2: { S_I state = new S_I(); state.self = this; state.pc = 1; state.f0 = i; fiber.setState(state); return; }
                  case 3: return;
                  default: break;
                }
                i++;
                calling = false;
                continue;
              }
              if (i >= runs) {
                return;
              }
              callee = big;
              calling = true;
            }
          }

          public void run() throws SuspendableException { edu.belsara.kilim.KilimTask.errNotWoven(); }
        };
        resumePc = 2;
      }
      break;
      }
      default:
        fiberCopy.wrongPC();
      case 1:
        resumePc = 1;
        break;
      case 2:
        resumePc = 2;
        break;
      }
      // body runs through Module0.finish, and m is the only local saved around it, which keeps the
      // return value across a pause.
      Module0.finish(body, fiberCopy.down());
      switch (fiberCopy.up()) { case 1: m = ((S_I) fiberCopy.curState).f0; break; case 2: { S_I state = new S_I(); state.self = this; state.pc = resumePc; state.f0 = m; fiberCopy.setState(state); return 0; } case 3: return 0; default: break; }
      return m;
  }


  // Doing the work and breaking locality in the runnable class
  class doSequential implements Command {
    public static final boolean $isWoven = true;

    private doSequential() {}

    /**
     * Spawns one async and returns 0 at once; the async visits indices 0 to loadValue inclusive,
     * loadValue + 1 of them, doing a load scan for each and then spawning a further task through
     * breakLocalityWork.
     */
    public int  execute(Fiber fiber) throws SuspendableException {
    Module1.async(
            new HjSuspendable() {
              public static final boolean $isWoven = true;

              public void run(Fiber fiber) throws SuspendableException {
                int i = 0;
                long l = 0;
                boolean calling;
                switch (fiber.pc) {
                  case 0:
                    calling = false;
                    break;
                  default:
                    fiber.wrongPC();
                  case 1:
                    calling = true;
                    break;
                }
                while (true) {
                  if (calling) {
                    breakLocalityWork(l, fiber.down());
                    switch (fiber.up()) {
                      // Only i is restored; l is reassigned before each call, so it needs no
                      // saving.
                      case 1: i = ((S_I) fiber.curState).f0; break;
                      case 2: { S_I state = new S_I(); state.self = this; state.pc = 1; state.f0 = i; fiber.setState(state); return; }
                      case 3: return;
                      default: break;
                    }
                    i++;
                    calling = false;
                    continue;
                  }
                  if (i > loadValue) {
                    return;
                  }
                  doLoadWork(i);
                  l = i;
                  calling = true;
                }
              }

              public void run() throws SuspendableException { edu.belsara.kilim.KilimTask.errNotWoven(); } } );
      return 0;
    }

    public int execute( ) throws SuspendableException {
      edu.belsara.kilim.KilimTask.errNotWoven();
      return 0;
    }
  }

  class doAsyncSimt implements Command {
    public static final boolean $isWoven = true;

    private doAsyncSimt() {}

    /**
     * Spawns maxNumThreads asyncs, with task m covering indices m*loadUnit up to (m+1)*loadUnit -
     * 1. Example: loadValue 20000 with 8 workers gives loadUnit 2500, so task 3 covers 7500..9999;
     * with 3 workers loadUnit is 6666, indices 19998 and 19999 are not visited, and the note is
     * printed.
     */
    public int execute(Fiber fiber) throws SuspendableException {
        if ( loadValue % maxNumThreads != 0 )
            System.err.println("Note: trial simualation, only perfect divid supported.");

        int loadUnit = loadValue / maxNumThreads;
        for (int m = 0; m < maxNumThreads; m++) {
            // mloc is a final copy of the loop index for the anonymous task to capture.
            final int mloc = m;
    Module1.async(
            new HjSuspendable() {
              public static final boolean $isWoven = true;

              public void run(Fiber fiber) throws SuspendableException {
                int i = 0;
                long l = 0;
                boolean calling;
                switch (fiber.pc) {
                  case 0:
                    calling = false;
                    break;
                  default:
                    fiber.wrongPC();
                  case 1:
                    calling = true;
                    break;
                }
                while (true) {
                  if (calling) {
                    breakLocalityWork(l, fiber.down());
                    switch (fiber.up()) {
                      case 1: i = ((S_I) fiber.curState).f0; break;
                      case 2: { S_I state = new S_I(); state.self = this; state.pc = 1; state.f0 = i; fiber.setState(state); return; }
                      case 3: return;
                      default: break;
                    }
                    i++;
                    calling = false;
                    continue;
                  }
                  if (i >= loadUnit) {
                    return;
                  }
                  doLoadWork(mloc * loadUnit + i);
                  l = mloc * loadUnit + i;
                  calling = true;
                }
              }

              public void run() throws SuspendableException { edu.belsara.kilim.KilimTask.errNotWoven(); } } );
            }

      return 0;
    }

    public int execute( ) throws SuspendableException {
      edu.belsara.kilim.KilimTask.errNotWoven();
      return 0;
    }
  }

  /**
   * A plain loop over indices 0..loadValue with no tasks and no second-array work, used by
   * initialize to time one pass.
   */
  private void doSequential() {
    for (int i = 0; i <= loadValue; i++) {
      doLoadWork(i);
    }
  }

  /**
   * Returns -1 after printing when the weighted value is negative, else 0; with loadValue 0 the
   * scan is skipped and jj is checked as given.
   */
  final int doLoadWork(final long jj) {
    long j = jj;
    if (loadValue != 0)
      j = loadweight(j);

    if (j < 0) {
      System.out.print("Error.");
      return -1;
    }
  return 0;
  }

  long loadweight(final long j) {
    long sum = 0;
    // Every call reads the same first vectLoadValue entries, and j only offsets the sum; with
    // values below loadValue and the defaults, the long sum stays near 20000*20000 + 20000*496.
    for (int i = 0; i < vectLoadValue; i++) {
        sum += simt_array[i];
    for (int ii = 0; ii < extraLoad; ii++)
        sum += ii;
    }
    return sum + j;
  }

  /**
   * Spawns an async that scans other_array with breakLocalityTask(i) and prints Error when the
   * result is negative.
   */
  final void breakLocalityWork(final long i, final Fiber fiber) throws SuspendableException {
    Module1.async(  new HjSuspendable() {
      public static final boolean $isWoven = true;

      public void run(Fiber fiber) throws SuspendableException {
      long j = -1;
      if (loadValue != 0) j = breakLocalityTask(i);
      if (j < 0)
        System.out.println("Error.");
    } public void run() throws SuspendableException { edu.belsara.kilim.KilimTask.errNotWoven(); } } );
  }

  /**
   * Unwoven entry point; only the Fiber overload spawns the task.
   */
  private void breakLocalityWork(final long i) throws SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }

  /**
   * Uses the same cost model as loadweight but over other_array, so these tasks read memory
   * separate from the load scan.
   */
  long breakLocalityTask(long j) {
    long sum = 0;
    for (int i = 0; i < vectLoadValue; i++) {
        sum += other_array[i];
        for (int ii = 0; ii < extraLoad; ii++)
            sum += ii;
    }
    return sum + j;
  }
}
