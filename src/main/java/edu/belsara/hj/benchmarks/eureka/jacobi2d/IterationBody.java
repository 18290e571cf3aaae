/*
 * Builds the task graph for one Jacobi iteration. Each block becomes a future that waits on the
 * blocks that buildDependences picks from the previous iteration's grid, which is read from
 * iterDataBlockTracker under iteration - 1. The new grid is stored under this iteration. A
 * BlockCompletion is queued to run after every block, and only then is currIterSpawnDdf filled,
 * which releases the body of iteration + 1.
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

final class IterationBody extends HjSuspendable {

    final int iteration;
    final ConcurrentHashMap iterDataBlockTracker;
    final AtomicReference resultRef;
    final ConcurrentHashMap iterSpawnTracker;
    final HjLambda convergenceChecker;
    final HjDataDrivenFuture currIterSpawnDdf;

    IterationBody(final int iteration, final ConcurrentHashMap iterDataBlockTracker, final AtomicReference resultRef, final ConcurrentHashMap iterSpawnTracker, final HjLambda convergenceChecker, final HjDataDrivenFuture currIterSpawnDdf) {
        this.iteration = iteration;
        this.iterDataBlockTracker = iterDataBlockTracker;
        this.resultRef = resultRef;
        this.iterSpawnTracker = iterSpawnTracker;
        this.convergenceChecker = convergenceChecker;
        this.currIterSpawnDdf = currIterSpawnDdf;
    }

    public void run() throws SuspendableException {
        final int numBlocks = Jacobi2dConfig.dataSize / Jacobi2dConfig.blockSize;
        final int numBuffers = Jacobi2dConfig.numBuffers;

        final double[][][] bufferedDataArray = Jacobi2dConfig.bufferedArray;
        // Buffers rotate by iteration; with numBuffers 2, iteration 3 reads buffer 1 and writes
        // buffer 0.
        final double[][] src  = bufferedDataArray[iteration % numBuffers];
        final double[][] dest = bufferedDataArray[(iteration + 1) % numBuffers];

        @SuppressWarnings("unchecked") final HjFuture<Double>[][] blockTrackerArray = (HjFuture<Double>[][]) (new HjFuture<?>[numBlocks][numBlocks]);
        final List<HjFuture<Double>> currBlockList = new ArrayList<>();

        Jacobi2dConfig.onLoopBodyCreate();

        // scan the 2D-array in stencil task order
        for (int rr = 0; rr < numBlocks; rr++) {

            for (int cc = 0; cc < numBlocks; cc++) {
                // The +1 skips row and column 0; with blockSize 4, block (2, 1) starts at r = 9, c
                // = 5.
                final int r = rr * Jacobi2dConfig.blockSize + 1;
                final int c = cc * Jacobi2dConfig.blockSize + 1;

                // For iteration 0 this is the -1 grid of already-filled futures, so the first
                // blocks can start at once.
                final HjFuture<Double>[][] prevBlocks = (HjFuture<Double>[][]) iterDataBlockTracker.get(iteration - 1);

                final List<HjFuture<Double>> blockDependences = Jacobi2dConfig.buildDependences(rr, cc, numBlocks, prevBlocks);

                final HjFuture<Double> blockFuture = Module1.futureAwait(blockDependences,
                        new BlockKernelTask(this, r, c, dest, src));

                blockTrackerArray[rr][cc] = blockFuture;
                currBlockList.add(blockFuture);
            }
        }

        // This must happen before currIterSpawnDdf is filled: iteration + 1 reads this entry in
        // its own lookup, and only that future holds it back.
        iterDataBlockTracker.put(iteration, blockTrackerArray);
        
        Module1.asyncAwait(currBlockList, new BlockCompletion(this, currBlockList));

        // Enable the next iteration, i.e., iteration + 1, to be spawned
        currIterSpawnDdf.put(true);
    }
}
