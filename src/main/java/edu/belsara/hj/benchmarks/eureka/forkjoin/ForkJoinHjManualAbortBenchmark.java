/*
 * Benchmark that runs recursive compute tasks on the fork-join runtime, where each task stops
 * early by checking a flag it carries down its recursion. initialize selects the runtime and fills
 * ForkJoinConfig; runIteration reads numTasks and callDepth from there, so it depends on
 * initialize having parsed the arguments first.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;

import java.io.IOException;

public class ForkJoinHjManualAbortBenchmark extends Benchmark {
    private ForkJoinHjManualAbortBenchmark() {
        // use main()
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinHjManualAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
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
       // Module1.finish waits until the spawner and all tasks it launches with async have ended,
       // so one iteration covers the whole batch.
       Module1.finish(new HjManualAbortTaskSpawner(this, numTasks, callDepth));
    }
}
