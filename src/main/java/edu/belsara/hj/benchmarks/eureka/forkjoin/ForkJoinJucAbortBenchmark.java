/*
 * Benchmark that runs recursive compute tasks on the java.util.concurrent runtime, where each task
 * aborts by throwing AbortedException at the bottom of its recursion. initialize selects the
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

public class ForkJoinJucAbortBenchmark extends Benchmark {
    private ForkJoinJucAbortBenchmark() {
        // use main()
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinJucAbortBenchmark());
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
        // Module0.finish wraps the spawner so the iteration ends only after the tasks it launches
        // have finished or aborted.
        Module0.finish(new JucAbortTaskSpawner(this, numTasks, callDepth));
    }
}
