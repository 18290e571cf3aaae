/*
 * Baseline benchmark that runs the same recursive compute tasks on the java.util.concurrent
 * runtime without any early exit, so every task walks its full depth. initialize selects the
 * runtime and fills ForkJoinConfig, which runIteration then reads for the task count and depth.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;

public class ForkJoinJucTaskBenchmark extends Benchmark {
    private ForkJoinJucTaskBenchmark() {
        // use main()
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinJucTaskBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.set(RuntimeType.JAVA_UTIL_CONCURRENT.shortName);
        ForkJoinConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        ForkJoinConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        this.run(ForkJoinConfig.numTasks, ForkJoinConfig.callDepth);
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    }



  public void run(final int numTasks, final int callDepth) throws SuspendableException {
        // The finish scope holds the iteration open until the spawner and all numTasks compute
        // tasks it launches have completed.
        Module0.finish(new JucTaskTaskSpawner(this, numTasks, callDepth));
    }

  }
