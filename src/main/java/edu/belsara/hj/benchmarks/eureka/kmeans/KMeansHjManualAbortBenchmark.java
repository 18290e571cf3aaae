/*
 * Benchmark driver that runs k-means as a chain of asynchronous iteration steps. runIteration
 * seeds a tracker map, keyed by iteration index, with the initial centers under key -1 and runs
 * the chain inside a finish. spawnIteration starts step i once the centers published under i-1
 * exist. It stops when the result reports resolved or when maxIters is reached.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class KMeansHjManualAbortBenchmark extends Benchmark {
  private KMeansHjManualAbortBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new KMeansHjManualAbortBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    KMeansConfig.parseArgs(args);
    KMeansConfig.initializeDataArray();
  }

  @Override
  public void printArgInfo() {
    KMeansConfig.printArgs();
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    KMeansConfig.cleanup();
  }

  @Override
  public void runIteration() throws SuspendableException {
    // Each iteration adds one entry keyed by its index, hence the maxIters sizing.
    final ConcurrentHashMap<Integer, HjFuture<KMeansConfig.Point[]>> iterCenterTracker =
      new ConcurrentHashMap<Integer, HjFuture<KMeansConfig.Point[]>>(KMeansConfig.maxIters);
    final HjDataDrivenFuture<KMeansConfig.Point[]> initalFuture = Module0.newDDF();
    initalFuture.put(KMeansConfig.centers);
    // Key -1 lets iteration 0 use the same iterIndex - 1 lookup as every later iteration.
    iterCenterTracker.put(-1, initalFuture);

    final KMeansConfig.IterationResult resultObject = new KMeansConfig.IterationResult();

    HjSuspendable fstFiber = new FirstIteration(this, resultObject, iterCenterTracker);
    Module0.finish(fstFiber);

    System.out.printf("%25s = %-10s \n", "Convergence Iteration",
        resultObject.get());
  }

  final void spawnIteration(final KMeansConfig.IterationResult resultObject, final int iterIndex,
    final ConcurrentHashMap<Integer, HjFuture<KMeansConfig.Point[]>> iterCenterTracker) {

    // check if convergence is already achieved
    if (resultObject.resolved()) {
      return;
    }

    // check if max iteration count has been exceeded
    if (iterIndex >= KMeansConfig.maxIters) {
      return;
    }

    // The previous step stores its future in the tracker before calling here, so this lookup finds
    // it.
    final HjFuture<KMeansConfig.Point[]> currentCenterFuture = iterCenterTracker.get(iterIndex - 1);
    HjSuspendable stepFiber = new IterationStep(this, currentCenterFuture, resultObject, iterIndex, iterCenterTracker);
    // The step waits until the previous iteration's CenterPublish has filled this future.
    Module1.asyncAwait(currentCenterFuture, stepFiber);
  }
}
