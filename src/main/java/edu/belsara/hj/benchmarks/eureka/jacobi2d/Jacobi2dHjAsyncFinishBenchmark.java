/*
 * Runs the Jacobi relaxation as a dataflow graph of futures inside one finish scope. Each
 * iteration waits on the previous iteration's spawn future. It then creates one future per block,
 * and each of those waits on the previous iteration's futures for that block and its neighbours.
 * Once all of an iteration's blocks finish, the next window of iterations is scheduled and the
 * largest block change is tested against epsilon. Two concurrent maps keyed by iteration, with a
 * prefilled entry at -1, hold the spawn futures and block futures, and an AtomicReference keeps
 * the earliest converged iteration. runIteration is a state machine, so its locals can survive a
 * suspension of the finish.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class Jacobi2dHjAsyncFinishBenchmark extends Benchmark {

  public static final boolean $isWoven = true;

  private Jacobi2dHjAsyncFinishBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new Jacobi2dHjAsyncFinishBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    Jacobi2dConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    Jacobi2dConfig.printArgs();
  }

  @Override
  public void runIteration(final Fiber fiber) throws SuspendableException {
    // These locals must survive a suspension, so they are saved into and restored from fiber
    // state.
    ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker;
    AtomicReference<Jacobi2dConfig.IntDouble> resultRef;
    HjSuspendable finishBody;

    // woven state machine: pc 0 starts the finish scope, pc 1 resumes it from the saved state
    switch (fiber.pc) {
      case 0: {
        final HjLambda<Double, Boolean> convergenceChecker = new HjLambda<Double, Boolean>() {
          @Override
          public Boolean apply(final Double delta) {
            return delta < Jacobi2dConfig.epsilon;
          }
        };

        final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> spawnTracker = new ConcurrentHashMap<>();
        // Block futures for each iteration are stored here so the next iteration can look up its
        // dependences.
        final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker = new ConcurrentHashMap<>();
        prepareForZerothIteration(spawnTracker, iterDataBlockTracker);
        // This stays null unless some iteration's delta falls below epsilon.
        final AtomicReference<Jacobi2dConfig.IntDouble> result = new AtomicReference<>(null);

        finishBody = new HjSuspendable() {
          public static final boolean $isWoven = true;

          @Override
          public void run(final Fiber fiber) throws SuspendableException {
            spawnIterations(0, result, spawnTracker, iterDataBlockTracker, convergenceChecker);
          }

          @Override
          public void run() throws SuspendableException {
            KilimTask.errNotWoven();
          }
        };
        iterSpawnTracker = spawnTracker;
        resultRef = result;
        break;
      }
      default:
        fiber.wrongPC();
      case 1:
        iterSpawnTracker = null;
        resultRef = null;
        finishBody = null;
        break;
    }

    Module0.finish(finishBody, fiber.down());
    // Case 1 restores the saved maps after a resume. Case 2 saves them with pc 1 and returns so
    // the finish can continue later. Case 3 returns. Any other value means the finish completed
    // and every spawned task is done.
    switch (fiber.up()) {
      case 1: {
        final S_O2 curState = (S_O2) fiber.curState;
        iterSpawnTracker = (ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>>) curState.f0;
        resultRef = (AtomicReference<Jacobi2dConfig.IntDouble>) curState.f1;
        break;
      }
      case 2: {
        final S_O2 state = new S_O2();
        state.self = this;
        state.pc = 1;
        state.f0 = iterSpawnTracker;
        state.f1 = resultRef;
        fiber.setState(state);
        return;
      }
      case 3:
        return;
      default:
        break;
    }

    // Only the earliest converged iteration is reported, because recordConvergence keeps the
    // smaller iteration number.
    final Jacobi2dConfig.IntDouble result = resultRef.get();
    if (result != null) {
      System.out.printf("%25s = %-10s \n", "Delta", result.delta);
      System.out.printf("%25s = %-10s \n", "#iterations", result.iteration);
    } else {
      // The tracker holds key -1 plus every scheduled iteration, so running all 450 iterations
      // without converging prints 450.
      System.out.printf("%25s = %-10s \n", "No result, #iterations", iterSpawnTracker.size() - 1);
    }
  }

  @Override
  public void runIteration() throws SuspendableException {
    KilimTask.errNotWoven();
  }

  /**
   * This creates a fake iteration -1 whose spawn future and block futures are already filled.
   * Iteration 0 then starts at once and finds a full grid of previous-iteration dependences.
   */
  private static void prepareForZerothIteration(
      final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
      final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker) {
    final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;

    // initialize first fake iteration, never scheduled
    final HjDataDrivenFuture<Boolean> spawnFuture = Module0.newDDF();
    spawnFuture.put(true);
    iterSpawnTracker.put(-1, spawnFuture);

    final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];
    for (int rr = 0; rr < numBlocks; rr++) {
      for (int cc = 0; cc < numBlocks; cc++) {
        final HjDataDrivenFuture<Double> loopDdf = Module0.newDDF();
        loopDdf.put(0.0D);
        blockTrackerArray[rr][cc] = loopDdf;
      }
    }
    iterDataBlockTracker.put(-1, blockTrackerArray);
  }

  protected static void spawnIterations(final int iteration,
      final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
      final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
      final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
      final HjLambda<Double, Boolean> convergenceChecker) {
    // The window spans at most numBuffers iterations and stops at maxIters. With numBuffers 2, a
    // call for iteration 0 schedules 0 and 1. A call for 449 with maxIters 450 schedules only 449.
    final int iterLimit = Math.min(iteration + Jacobi2dConfig.numBuffers, Jacobi2dConfig.maxIters);

    for (int loopIter = iteration; loopIter < iterLimit; loopIter++) {
      scheduleIteration(resultRef, loopIter, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);
    }
  }

  private static void scheduleIteration(
      final AtomicReference<Jacobi2dConfig.IntDouble> resultRef,
      final int iteration,
      final ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterSpawnTracker,
      final ConcurrentHashMap<Integer, HjFuture<Double>[][]> iterDataBlockTracker,
      final HjLambda<Double, Boolean> convergenceChecker) {
    final HjDataDrivenFuture<Boolean> currIterSpawnDdf = Module0.newDDF(true);
    // Overlapping windows request the same iteration more than once, and only the first call goes
    // on to schedule it.
    final HjDataDrivenFuture<Boolean> existingValue = iterSpawnTracker.putIfAbsent(iteration, currIterSpawnDdf);
    if (existingValue != null) {
      // iteration already scheduled
      return;
    }

    // This returns the previous iteration's spawn future. On the call paths shown here that key is
    // already present, with -1 covering iteration 0, so nothing is inserted.
    final HjDataDrivenFuture<Boolean> prevIterSpawnDdf = iterSpawnTracker.putIfAbsent(iteration - 1, currIterSpawnDdf);

    Module1.asyncAwait(prevIterSpawnDdf, new HjSuspendable() {
      public static final boolean $isWoven = true;

      @Override
      public void run(final Fiber fiber) throws SuspendableException {
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;
        final int numBuffers = Jacobi2dConfig.numBuffers;
        final double[][][] bufferedDataArray = Jacobi2dConfig.bufferedArray;
        // With two buffers, iteration 3 reads copy 1 and writes copy 0.
        final double[][] src = bufferedDataArray[iteration % numBuffers];
        final double[][] dest = bufferedDataArray[(iteration + 1) % numBuffers];

        final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];
        final List<HjFuture<Double>> currBlockList = new ArrayList<HjFuture<Double>>();
        Jacobi2dConfig.onLoopBodyCreate();
        for (int rr = 0; rr < numBlocks; rr++) {
          for (int cc = 0; cc < numBlocks; cc++) {
            // Block rr = 2 with block size 100 starts at row 201 and covers rows 201 to 300.
            final int r = rr * Jacobi2dConfig.blockSize + 1;
            final int c = cc * Jacobi2dConfig.blockSize + 1;

            // This lookup relies on the previous iteration having stored its blocks before it
            // filled its spawn future.
            final HjFuture<Double>[][] prevBlocks = iterDataBlockTracker.get(iteration - 1);
            final List<HjFuture<Double>> blockDependences = Jacobi2dConfig.buildDependences(rr, cc, numBlocks, prevBlocks);

            // Each block runs only after its own block and its neighbouring blocks from the
            // previous iteration have produced their deltas.
            final HjFuture<Double> blockFuture = Module1.futureAwait(blockDependences, new HjSuspendingCallable() {
              public static final boolean $isWoven = true;

              public Double call_2(final Fiber fiber) throws SuspendableException {
                return Jacobi2dConfig.jacobiIterationKernel(r, c, Jacobi2dConfig.blockSize, dest, src);
              }

              public Double call_3() throws SuspendableException {
                KilimTask.errNotWoven();
                return null;
              }

              @Override
              public Object call(final Fiber fiber) throws SuspendableException {
                // woven state machine: pc 1 resumes after a suspension
                switch (fiber.pc) {
                  case 0:
                    break;
                  default:
                    fiber.wrongPC();
                  case 1:
                    break;
                }
                final Double result = call_2(fiber.down());
                switch (fiber.up()) {
                  case 2: {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return null;
                  }
                  case 3:
                    return null;
                  default:
                    return result;
                }
              }

              @Override
              public Object call() throws SuspendableException {
                KilimTask.errNotWoven();
                return null;
              }
            });
            blockTrackerArray[rr][cc] = blockFuture;
            currBlockList.add(blockFuture);
          }
        }

        // The blocks are published before currIterSpawnDdf is filled, so the next iteration never
        // finds this key missing.
        iterDataBlockTracker.put(iteration, blockTrackerArray);

        // Data for this iteration has been fully initialized.
        // Spawn the next one.
        Module1.asyncAwait(currBlockList, new HjSuspendable() {
          public static final boolean $isWoven = true;

          @Override
          public void run(final Fiber fiber) throws SuspendableException {
            // The next window is scheduled before this iteration's delta is tested, so scheduling
            // continues whether or not this iteration converged.
            spawnIterations(iteration + 1, resultRef, iterSpawnTracker, iterDataBlockTracker, convergenceChecker);

            double delta = 0;
            for (int i = 0; i < currBlockList.size(); i++) {
              final HjFuture<Double> loopDelta = currBlockList.get(i);
              // All futures in currBlockList are complete here, because this task waited on the
              // whole list.
              delta = Math.max(delta, loopDelta.safeGet());
            }

            // The iteration's delta is the largest change over all blocks; with epsilon 0.001, a
            // delta of 0.0009 counts as converged.
            if (convergenceChecker.apply(delta)) {
              // The earliest converged iteration keeps its result, even when a later one gets
              // here first.
              Jacobi2dConfig.recordConvergence(resultRef, iteration, delta);
            }
          }

          @Override
          public void run() throws SuspendableException {
            KilimTask.errNotWoven();
          }
        });

        // Filling this future releases the next iteration's task, which is waiting on it.
        currIterSpawnDdf.put(true);
      }

      @Override
      public void run() throws SuspendableException {
        KilimTask.errNotWoven();
      }
    });
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    // The working buffers are restored from the starting grid so each benchmark repetition starts
    // from the same data; when counting is on, this also prints and resets the block counters of
    // the run that just ended.
    Jacobi2dConfig.initializeBufferedDataArray();
  }
}
