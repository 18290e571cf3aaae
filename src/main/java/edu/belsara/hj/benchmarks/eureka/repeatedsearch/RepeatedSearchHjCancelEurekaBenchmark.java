package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjSearchEureka;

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
 * One of the searches finishes execution when found
 * The entire search finishes when ALL the searches have finished
 * [note that NOT ALL the searches make progress towards the actual solution of
 * the original problem]
 */
public class RepeatedSearchHjCancelEurekaBenchmark extends Benchmark {

  private RepeatedSearchHjCancelEurekaBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new RepeatedSearchHjCancelEurekaBenchmark());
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
    // Keyed by phase, so the printed size counts phases with at least one find. A concurrent map
    // because blocks of a phase put in parallel.
    final Map<Integer, RepeatedSearchConfig.IntPair> resultObject = new ConcurrentHashMap<Integer, RepeatedSearchConfig.IntPair>();

    for (int phase = 0; phase < RepeatedSearchConfig.numPhases; phase++) {
      // A fresh eureka for each phase, so an offer made in one phase never cuts short a later
      // phase. The finish waits for all blocks of the phase before the next one starts.
      final HjSearchEureka<Boolean> eureka = ModuleZ.newSearchEureka(null);
      ModuleZ.finish(eureka, new RepeatedSearchCancelEurekaPhase(this, dataArray, phase, resultObject));
    }

    System.out.printf("%25s = %-10s \n", "Items found", resultObject.size());
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    RepeatedSearchConfig.cleanup(this);
  }
}
