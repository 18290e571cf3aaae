/*
 * Computes one block of a Jacobi sweep, reading src and writing dest, and returns the kernel's
 * value as the block's delta through the future that IterationBody creates for it.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;

class BlockKernelTask extends HjSuspendingCallable {

    final int rowStart;

    final int colStart;

    final double[][] dest;

    final double[][] src;

    final IterationBody iterationBody;

    BlockKernelTask(final IterationBody iterationBody, final int rowStart, final int colStart, final double[][] dest, final double[][] src) {
        this.iterationBody = iterationBody;
        this.rowStart = rowStart;
        this.colStart = colStart;
        this.dest = dest;
        this.src = src;
    }

    public Double call() throws SuspendableException {
        // Do we have a result? If yes, do nothing
        if (iterationBody.resultRef.get() != null) {
            // Returning 0.0 once a result is recorded means this block adds nothing to the max
            // taken in BlockCompletion, and the kernel work is skipped.
            return 0.0d;
        }
        return Jacobi2dConfig.jacobiIterationKernel(rowStart, colStart, Jacobi2dConfig.blockSize, dest, src);
    }
}
