/*
 * Runs the manual-abort variant of the two-value search as a benchmark. Each iteration builds a
 * fresh result object for the configured mode and hands it to a ManualBlockSearchTask run under
 * ModuleZ.finish. Once that returns, it checks both found flags against the mode. initialize must
 * run first: it selects the fork-join runtime and fills the static DualLinearSearchConfig that the
 * other methods read.
 */
package edu.belsara.hj.benchmarks.eureka.duallinearsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;

public class DualLinearSearchHjManualAbortBenchmark extends Benchmark {

  private DualLinearSearchHjManualAbortBenchmark() {
  }

  public static void main(final String[] argv) {
    BenchmarkRunner.runBenchmark(argv, new DualLinearSearchHjManualAbortBenchmark());
  }

  @Override
  public void initialize(final String[] argv) throws IOException {
    HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
    DualLinearSearchConfig.parseArgs(argv);
  }

  @Override
  public void printArgInfo() {
    DualLinearSearchConfig.printArgs();
  }

  @Override
  public void runIteration() throws SuspendableException {
    // A new result object per iteration keeps flags found in one run from resolving the next.
    final DualLinearSearchConfig.DualAtomicBoolean resultObject = new DualLinearSearchConfig.DualAtomicBoolean(
        DualLinearSearchConfig.mode);
    final ManualBlockSearchTask searchTask = new ManualBlockSearchTask(this, resultObject);
    ModuleZ.finish(searchTask);

    // The flags are read only after finish returns.
    final boolean res1 = resultObject.get(0);
    final boolean res2 = resultObject.get(1);
    // The mode decides whether this pair of flags counts as success; a miss is printed, not
    // thrown.
    if (!DualLinearSearchConfig.mode.evaluate(res1, res2)) {
      System.out.println("[ERROR] Did not find element(s)!");
    }
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    // Runs after every iteration; lastIteration and the timing are not used here.
    DualLinearSearchConfig.cleanup(this);
  }
}
