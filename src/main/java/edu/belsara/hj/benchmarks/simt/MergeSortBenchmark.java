/*
 * Sorts a large array of random shorts with a top-down merge sort, run either on one path or split
 * into parallel tasks, under a benchmark runner that calls initialize once and then runIteration
 * and cleanupIteration for each iteration. runIteration picks mergeSortSequential or
 * mergeSortParallel from the seq flag. The parallel sort sorts both halves in async tasks inside a
 * finish, merges them with mergeParallel into the shared buffer, and then copies the result back
 * with an asyncSimt loop. Every merge of vec[low,high) writes only buffer[low,high), so tasks
 * working on disjoint ranges share buffer without overlapping. On a pause, each Fiber-taking
 * method stores its resume point and needed locals in a State, S_OI2 or S_OI3, and on resume it
 * uses f.pc to choose where to continue.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.S_OI3;
import edu.belsara.kilim.State;

/**
 * Merge sort benchmark. The methods taking a {@link Fiber} carry their own
 * suspend/resume handling: a frame resumed with a non-zero pc ignores its
 * arguments and restores its locals from the saved fiber state.
 * In the codes returned by {@code Fiber.up()}, 1 means a saved state was
 * restored, 2 means pausing and this frame must save its state, 3 means
 * pausing with the state already saved.
 */
public class MergeSortBenchmark extends Benchmark {

  /** Marks this class as already woven for Kilim. */
  public static final boolean $isWoven = true;

  /**
   * Sorted in place each iteration; generateNumbers refills it with random values before the first
   * iteration and after every iteration.
   */
  private short[] numbers;

  /**
   * Merge scratch array the same size as numbers; a merged run is written here at the indices of
   * its source range and then copied back.
   */
  short[] buffer;

  /**
   * Element count, replaced by the value after -len.
   */
  private int length = 100*1000*1000;

  /**
   * mergeSortParallel sorts ranges shorter than this sequentially; with length 100,000,000 it is
   * 25,000,000, so sizes 100M and 50M split, 25M also splits (not strictly less), and eight 12.5M
   * leaves go sequential.
   */
  private int SORT_THRESHOLD;

  /**
   * mergeParallel merges sequentially when the two ranges together hold fewer elements than this.
   */
  private int MERGE_THRESHOLD;

  /**
   * Set by -seq and cleared by -par; the last of them in the arguments wins.
   */
  private boolean seq = false;

  /**
   * Only main creates instances.
   */
  private MergeSortBenchmark() {
  }

  public static void main(final String[] argv) {
    BenchmarkRunner.runBenchmark(argv, new MergeSortBenchmark());
  }

  /**
   * Sets the runtime property before anything else, then parses arguments; a trailing -len with no
   * value is ignored, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public void initialize(final String[] args) {
    HjSystemProperty.runtime.setProperty("simt");

    final int argCount = args.length;
    for (int i=0; i<argCount; i++) {
      final String loopArg = args[i];
      if (loopArg.equalsIgnoreCase("-len")) {
        if (i+1 < argCount) {
          length = Integer.parseInt(args[i + 1]);
          i++;
        }
      } else if (loopArg.equalsIgnoreCase("-seq")) {
        seq = true;
      } else if (loopArg.equalsIgnoreCase("-par")) {
        seq = false;
      }
    }

    // Runs after parsing so both thresholds follow the final length; for lengths below 4 they are
    // 0, and the size checks in the sort and merge then decide alone when to stop splitting.
    SORT_THRESHOLD = MERGE_THRESHOLD = length/4;

    buffer = new short[length];

    numbers = new short[length];
    generateNumbers();
  }

  public void printArgInfo() {
    System.out.printf("%25s = %-10s \n", "VectorLength", length);
  }

  /**
   * The saved pc records which sort was running (1 sequential, 2 parallel), so a resumed iteration
   * continues the same sort whatever seq holds now.
   */
  public void runIteration(Fiber f) throws SuspendableException {
    boolean sequential;
    switch (f.pc) {
    case 0 :
      sequential = seq;
      break;
    default:
      f.wrongPC();
    case 1 :
      sequential = true;
      break;
    case 2 :
      sequential = false;
      break;
    }
    if (sequential) {
      mergeSortSequential(numbers, 0, length, f.down());
    } else {
      mergeSortParallel(numbers, 0, length, f.down());
    }
    if (f.up() == 2) {
      final State state = new State();
      state.self = this;
      state.pc = sequential ? 1 : 2;
      f.setState(state);
    }
  }

  public void runIteration() throws SuspendableException {
    // Only the Fiber overload is usable.
    KilimTask.errNotWoven();
  }

  /**
   * Refills numbers so the next iteration sorts random data again rather than the array the last
   * iteration already sorted.
   */
  public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
    generateNumbers();
  }

  private void generateNumbers() {
    for (int i = 0; i < length; i++) {
      // Math.random() is in [0,1), so after truncation each value lies in 0..Short.MAX_VALUE-1 and
      // is never negative.
      numbers[i] = (short) (Math.random() * Short.MAX_VALUE);
    }
    // Requests collection before the next timed run; System.gc is only a request to the JVM.
    System.gc();
    System.gc();
    System.gc();
  }

  /**
   * Runs in stages chosen by resumeAt: 1 sorts the whole range sequentially, 2 sorts both halves
   * in parallel, 3 merges them into buffer, and 4 copies buffer back into vec; a fresh call starts
   * at stage 1 or 2 and falls through the later stages.
   */
  final void mergeSortParallel(short[] vec,
                               int low,
                               int high,
                               final Fiber f) throws SuspendableException {
    int middle = 0;
    HjSuspendable sortHalves = null;
    int resumeAt;
    switch (f.pc) {
    case 0 :
      if (!(low < high)) {
        return;
      }
      final int size = high - low;
      // The size < 2 test prevents endless splitting when SORT_THRESHOLD is 0: one element would
      // split into an empty half and the same one-element half again.
      if (size < SORT_THRESHOLD || size < 2) {
        resumeAt = 1;
      } else {
        // Taking low plus half the difference keeps the intermediate value within int range,
        // unlike (low + high) / 2.
        middle = low + ((high - low) / 2);
        final short[] vecCopy = vec;
        final int lowCopy = low;
        final int middleCopy = middle;
        final int highCopy = high;
        // Sorts both halves in parallel
        sortHalves = new HjSuspendable() {
          public static final boolean $isWoven = true;

          @Override
          public void run(Fiber f) throws SuspendableException {
            if (f.pc == 0) {
              // The lower half runs as a separate task while this task sorts the upper half; the
              // enclosing finish returns only after both are done.
              Module1.async(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber f) throws SuspendableException {
                  if (f.pc != 0 && f.pc != 1) {
                    f.wrongPC();
                  }
                  mergeSortParallel(vecCopy, lowCopy, middleCopy, f.down());
                  if (f.up() == 2) {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    f.setState(state);
                  }
                }

                @Override
                public void run() throws SuspendableException {
                  KilimTask.errNotWoven();
                }
              });
            } else if (f.pc != 1) {
              f.wrongPC();
            }
            mergeSortParallel(vecCopy, middleCopy, highCopy, f.down());
            if (f.up() == 2) {
              final State state = new State();
              state.self = this;
              state.pc = 1;
              f.setState(state);
            }
          }

          @Override
          public void run() throws SuspendableException {
            KilimTask.errNotWoven();
          }
        };
        resumeAt = 2;
      }
      break;
    default:
      f.wrongPC();
    case 1 :
      resumeAt = 1;
      break;
    case 2 :
      resumeAt = 2;
      break;
    case 3 :
      resumeAt = 3;
      break;
    case 4 :
      resumeAt = 4;
      break;
    }

    if (resumeAt == 1) {
      this.mergeSortSequential(vec, low, high, f.down());
      if (f.up() == 2) {
        final State state = new State();
        state.self = this;
        state.pc = 1;
        f.setState(state);
      }
      return;
    }

    if (resumeAt == 2) {
      // Both halves must be sorted before the merge reads them; on resume S_OI3 restores vec, low,
      // high and middle.
      Module0.finish(sortHalves, f.down());
      switch (f.up()) {
      case 1 : {
        final S_OI3 state = (S_OI3) f.curState;
        vec = (short[]) state.f0;
        low = state.f1;
        high = state.f2;
        middle = state.f3;
        break;
      }
      case 2 : {
        final S_OI3 state = new S_OI3();
        state.self = this;
        state.pc = 2;
        state.f0 = vec;
        state.f1 = low;
        state.f2 = high;
        state.f3 = middle;
        f.setState(state);
        return;
      }
      case 3 :
        return;
      default:
        break;
      }
    }

    // Runs for a fresh stage 2 and for a resume at stage 3; the saved S_OI2 omits middle because
    // no later step reads it.
    if (resumeAt <= 3) {
      mergeParallel(vec, low, middle, middle, high, buffer, low, f.down());
      switch (f.up()) {
      case 1 : {
        final S_OI2 state = (S_OI2) f.curState;
        vec = (short[]) state.f0;
        low = state.f1;
        high = state.f2;
        break;
      }
      case 2 : {
        final S_OI2 state = new S_OI2();
        state.self = this;
        state.pc = 3;
        state.f0 = vec;
        state.f1 = low;
        state.f2 = high;
        f.setState(state);
        return;
      }
      case 3 :
        return;
      default:
        break;
      }
    }

    HjSuspendable copyBack = null;
    // Rebuilt only when resuming before stage 4; on a resume at pc 4 copyBack stays null, the same
    // pattern mergeParallel uses for its pc 1.
    if (resumeAt <= 3) {
      final short[] vecCopy1 = vec;
      final int lowCopy1 = low;
      final int highCopy1 = high;
      // Copies the merged run from the buffer back into vec
      copyBack = new HjSuspendable() {
        public static final boolean $isWoven = true;

        @Override
        public void run(Fiber f) throws SuspendableException {
          // The range passed is inclusive, hence highCopy1 - 1 here and i <= end in the loop; for
          // low 0 and high 8 the body covers indices 0 through 7.
          ModuleS.asyncSimt((long) 1, 8, lowCopy1, highCopy1 - 1,
            new HjSuspendingProcedureInt2D() {
              public static final boolean $isWoven = true;

              @Override
              public void apply(int start, int end, Fiber f) throws SuspendableException {
                for (int i = start; i <= end; i++)
                  vecCopy1[i] = buffer[i];
              }

              @Override
              public void apply(int start, int end) throws SuspendableException {
                KilimTask.errNotWoven();
              }
            }
          );
        }

        @Override
        public void run() throws SuspendableException {
          KilimTask.errNotWoven();
        }
      };
    }
    Module0.finish(copyBack, f.down());
    if (f.up() == 2) {
      final State state = new State();
      state.self = this;
      state.pc = 4;
      f.setState(state);
    }
  }

  private void mergeSortParallel(final short[] vec, final int low, final int high) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Recursive sort that may pause inside either recursive call; pc 1 means it paused in the
   * lower-half call and pc 2 in the upper-half call, with S_OI3 holding vec, low, high and middle.
   */
  private void mergeSortSequential(short[] vec,
                                   int low,
                                   int high,
                                   final Fiber f) throws SuspendableException {
    int middle;
    boolean sortLowerHalf;
    switch (f.pc) {
    case 0 :
      // Ranges with fewer than two elements are already sorted.
      if (!(low < (high - 1))) {
        return;
      }
      final int size = (high - 1) - low;
      // Two elements are swapped directly: for low 4 and high 6 it compares vec[4] and vec[5].
      if (size == 1) {
        if (vec[low] > vec[high - 1]) {
          final int tmp = vec[low];
          vec[low] = vec[high - 1];
          vec[high - 1] = (short) tmp;
        }
        return;
      }
      middle = low + ((high - low) / 2);
      sortLowerHalf = true;
      break;
    default:
      f.wrongPC();
    case 1 :
      // Placeholder only; the real middle comes back from S_OI3 when the resumed call returns with
      // code 1.
      middle = 0;
      sortLowerHalf = true;
      break;
    case 2 :
      middle = 0;
      sortLowerHalf = false;
      break;
    }

    if (sortLowerHalf) {
      this.mergeSortSequential(vec, low, middle, f.down());
      switch (f.up()) {
      case 1 : {
        final S_OI3 state = (S_OI3) f.curState;
        vec = (short[]) state.f0;
        low = state.f1;
        high = state.f2;
        middle = state.f3;
        break;
      }
      case 2 : {
        final S_OI3 state = new S_OI3();
        state.self = this;
        state.pc = 1;
        state.f0 = vec;
        state.f1 = low;
        state.f2 = high;
        state.f3 = middle;
        f.setState(state);
        return;
      }
      case 3 :
        return;
      default:
        break;
      }
    }

    this.mergeSortSequential(vec, middle, high, f.down());
    switch (f.up()) {
    case 1 : {
      final S_OI3 state = (S_OI3) f.curState;
      vec = (short[]) state.f0;
      low = state.f1;
      high = state.f2;
      middle = state.f3;
      break;
    }
    case 2 : {
      final S_OI3 state = new S_OI3();
      state.self = this;
      state.pc = 2;
      state.f0 = vec;
      state.f1 = low;
      state.f2 = high;
      state.f3 = middle;
      f.setState(state);
      return;
    }
    case 3 :
      return;
    default:
      break;
    }
    // Merges the two sorted halves into buffer at the same offset, then copies exactly high - low
    // elements back.
    mergeSequential(vec, low, middle, middle, high, buffer, low);
    System.arraycopy(buffer, low, vec, low, high - low);
  }

  private void mergeSortSequential(final short[] vec, final int low, final int high) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Divide-and-conquer merge: it takes the middle element of the longer range, finds its insertion
   * point in the shorter range, writes it straight to its final buffer slot, and then merges the
   * left parts and the right parts in parallel.
   */
  final void mergeParallel(final short[] vec,
                           final int arg_b1,
                           final int arg_e1,
                           final int arg_b2,
                           final int arg_e2,
                           final short[] buf,
                           final int bufi,
                           final Fiber f) throws SuspendableException {
    HjSuspendable mergeHalves;
    switch (f.pc) {
    case 0 : {
      int length1 = arg_e1 - arg_b1;

      int length2 = arg_e2 - arg_b2;

      final int b1;
      final int e1;
      final int b2;
      final int e2;
      // Keep the longer range first
      if (length1 < length2) {
        b1 = arg_b2;
        e1 = arg_e2;
        b2 = arg_b1;
        e2 = arg_e1;
        final int tmp = length1;
        length1 = length2;
        length2 = tmp;
      } else {
        b1 = arg_b1;
        e1 = arg_e1;
        b2 = arg_b2;
        e2 = arg_e2;
      }

      // Because length1 is the longer length, zero here means both ranges are empty.
      if (length1 == 0) {
        return;
      }

      if ((length1 + length2) < MERGE_THRESHOLD) {
        mergeSequential(vec, b1, e1, b2, e2, buf, bufi);
        return;
      }

      final int q1 = (b1 + e1) / 2;

      // q2 is the first index in [b2,e2) whose value is >= vec[q1], so equal values from the
      // second range go into the right part.
      final int q2 = binarySearch(vec[q1], vec, b2, e2);

      // dptr counts the elements placed before vec[q1]: with b1 0, q1 5, b2 10, q2 13 and bufi 0
      // it is 0 + 5 + 3 = 8.
      final int dptr = bufi + (q1 - b1) + (q2 - b2);

      buf[dptr] = vec[q1];

      // Merges the parts below and above the split element in parallel
      mergeHalves = new HjSuspendable() {
        public static final boolean $isWoven = true;

        @Override
        public void run(Fiber f) throws SuspendableException {
          if (f.pc == 0) {
            Module1.async(new HjSuspendable() {
              public static final boolean $isWoven = true;

              @Override
              public void run(Fiber f) throws SuspendableException {
                if (f.pc != 0 && f.pc != 1) {
                  f.wrongPC();
                }
                mergeParallel(vec, b1, q1, b2, q2, buf, bufi, f.down());
                if (f.up() == 2) {
                  final State state = new State();
                  state.self = this;
                  state.pc = 1;
                  f.setState(state);
                }
              }

              @Override
              public void run() throws SuspendableException {
                KilimTask.errNotWoven();
              }
            });
          } else if (f.pc != 1) {
            f.wrongPC();
          }
          // Starts at dptr + 1 and skips q1, because vec[q1] was already written to buf[dptr].
          mergeParallel(vec, q1 + 1, e1, q2, e2, buf, dptr + 1, f.down());
          if (f.up() == 2) {
            final State state = new State();
            state.self = this;
            state.pc = 1;
            f.setState(state);
          }
        }

        @Override
        public void run() throws SuspendableException {
          KilimTask.errNotWoven();
        }
      };
      break;
    }
    default:
      f.wrongPC();
    case 1 :
      mergeHalves = null;
      break;
    }
    Module0.finish(mergeHalves, f.down());
    if (f.up() == 2) {
      final State state = new State();
      state.self = this;
      state.pc = 1;
      f.setState(state);
    }
  }

  private void mergeParallel(final short[] vec,
                             final int low1,
                             final int high1,
                             final int low2,
                             final int high2,
                             final short[] buf,
                             final int bufi) throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * Two-pointer merge of vec[low1,high1) and vec[low2,high2) into buf from bufi; the <= test takes
   * from the first range on ties, and either range may be empty.
   */
  private void mergeSequential(final short[] vec,
                               final int low1,
                               final int high1,
                               final int low2,
                               final int high2,
                               final short[] buf,
                               final int bufi) {
    int index1 = low1;
    int index2 = low2;
    int out = bufi;

    while (index1 < high1 && index2 < high2){
      if (vec[index1] <= vec[index2]) {
        buf[out++] = vec[index1++];
      } else {
        buf[out++] = vec[index2++];
      }
    }
    while (index1 < high1) {
      buf[out++] = vec[index1++];
    }
    while (index2 < high2) {
      buf[out++] = vec[index2++];
    }
  }

  /**
   * Returns the lower bound of value in vec[b2,e2): with 1,3,3,7 at indices 0..3, value 3 gives 1,
   * value 9 gives 4, and an empty or inverted range gives b2 because of Math.max.
   */
  private int binarySearch(final short value, final short[] vec, final int b2, final int e2) {
    int low = b2;
    int high;
    high =  Math.max(b2, e2);

    while (low < high) {
      final int middle = (low + high) / 2;
      if (value <= vec[middle]) {
        high = middle;
      } else {
        low = middle + 1;
      }
    }
    return low;
  }

}
