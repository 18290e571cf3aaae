package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Find all items in 2D array that satisfy a given predicate P<br>
 * <p/>
 * This version uses coarse-grain parallelism.<br>
 * The highest-level search is divided into a fixed no of tasks - numPhases.
 * Within a phase,
 * the search space is divided into blocks, and all blocks are processed
 * concurrently
 * <p/>
 * Every block of a phase is searched in full; no search is cancelled
 */
public class RepeatedSearchHjAsyncFinishBenchmark extends Benchmark {

  private RepeatedSearchHjAsyncFinishBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new RepeatedSearchHjAsyncFinishBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    RepeatedSearchConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    RepeatedSearchConfig.printArgs();
  }

  @Override
  public void runIteration() throws SuspendableException {
    final Object[][] dataArray = RepeatedSearchConfig.dataArray;
    // Keyed by phase, so a phase holds at most one position and a later find in it replaces an
    // earlier one. A concurrent map because blocks of a phase write in parallel.
    final Map<Integer, RepeatedSearchConfig.IntPair> resultObject = new ConcurrentHashMap<Integer, RepeatedSearchConfig.IntPair>();

    // Each finish waits for every block of its phase, so phases run strictly one after another.
    for (int phase = 0; phase < RepeatedSearchConfig.numPhases; phase++) {
      ModuleZ.finish(new RepeatedSearchAsyncFinishPhase(this, dataArray, phase, resultObject));
    }

    System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    RepeatedSearchConfig.cleanup(this);
  }
}
