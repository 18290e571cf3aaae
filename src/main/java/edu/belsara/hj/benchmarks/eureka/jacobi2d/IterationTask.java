/*
 * Creates one iteration's block tasks: each block future runs the kernel with this iteration's
 * source and destination buffers once its dependences in the previous iteration's block grid
 * resolve. The grid is then stored in iterDataBlockTracker under this iteration, a
 * BlockCompletionTask is queued to wait for every block, and only after that is currIterSpawnDdf
 * put, which releases the next iteration's IterationTask.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unchecked")
final class IterationTask extends HjSuspendable {

    final int iteration;
    final ConcurrentHashMap iterDataBlockTracker;
    final AtomicReference resultRef;
    final ConcurrentHashMap iterSpawnTracker;
    final HjLambda convergenceChecker;
    final HjDataDrivenFuture currIterSpawnDdf;

    IterationTask(final int iteration, final ConcurrentHashMap iterDataBlockTracker, final AtomicReference resultRef, final ConcurrentHashMap iterSpawnTracker, final HjLambda convergenceChecker, final HjDataDrivenFuture currIterSpawnDdf) {
        this.iteration = iteration;
        this.iterDataBlockTracker = iterDataBlockTracker;
        this.resultRef = resultRef;
        this.iterSpawnTracker = iterSpawnTracker;
        this.convergenceChecker = convergenceChecker;
        this.currIterSpawnDdf = currIterSpawnDdf;
    }

    @Override
    public void run() throws SuspendableException {
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;

        final int numBuffers = Jacobi2dConfig.numBuffers;
        final double[][][] bufferedDataArray = Jacobi2dConfig.bufferedArray;

        // Buffers rotate by iteration; with numBuffers 3, iteration 4 reads buffer 1 and writes
        // buffer 2.
        final double[][] src = bufferedDataArray[iteration % numBuffers];
        final double[][] dest = bufferedDataArray[(iteration + 1) % numBuffers];

        //noinspection unchecked
        final HjFuture<Double>[][] blockTrackerArray = new HjFuture[numBlocks][numBlocks];

        final List<HjFuture<Double>> currBlockList = new ArrayList<>();

        Jacobi2dConfig.onLoopBodyCreate();

        for (int rr = 0; rr < numBlocks; rr++) {
            for (int cc = 0; cc < numBlocks; cc++) {

                // Block corners are offset by one; with blockSize 4, block rr = 2 starts at row 9.
                final int r = rr * Jacobi2dConfig.blockSize + 1;
                final int c = cc * Jacobi2dConfig.blockSize + 1;

                // The previous grid is always present here, because the next IterationTask starts
                // only after currIterSpawnDdf is put, which follows the grid's put; iteration 0
                // reads the seeded -1 grid.
                final HjFuture<Double>[][] prevBlocks = (HjFuture<Double>[][]) iterDataBlockTracker.get(iteration - 1);
                final List<HjFuture<Double>> blockDependences = Jacobi2dConfig.buildDependences(rr, cc, numBlocks, prevBlocks);

                final HjFuture<Double> blockFuture = Module1.futureAwait(blockDependences, new BlockKernelCallable(resultRef, r, c, dest, src));
                blockTrackerArray[rr][cc] = blockFuture;
                // currBlockList collects every block future so BlockCompletionTask can wait on all
                // of them and take their maximum delta.
                currBlockList.add(blockFuture);
            }
        }

        //noinspection unchecked
        iterDataBlockTracker.put(iteration, blockTrackerArray);

        // gather for the entire block
        Module1.asyncAwait(currBlockList, new BlockCompletionTask(this, currBlockList));

        // done spawning for this iteration
        currIterSpawnDdf.put(Boolean.TRUE);
    }
}
