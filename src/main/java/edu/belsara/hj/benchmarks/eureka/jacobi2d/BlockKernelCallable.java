/*
 * Per-block task that runs the Jacobi kernel on one blockSize square whose corner is (r, c), using
 * the dest and src buffers, and returns the kernel's result as the block's delta.
 */
package edu.belsara.hj.benchmarks.eureka.jacobi2d;

import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unchecked")
class BlockKernelCallable extends HjSuspendingCallable {

    final AtomicReference resultRef;
    final int r;
    final int c;
    final double[][] dest;
    final double[][] src;

    BlockKernelCallable(final AtomicReference resultRef, final int r, final int c, final double[][] dest, final double[][] src) {
        this.resultRef = resultRef;
        this.r = r;
        this.c = c;
        this.dest = dest;
        this.src = src;
    }

    @Override
    public Double call() throws SuspendableException {
        // Once a converged result is recorded, later blocks skip the kernel and return 0.0, which
        // can never raise the maximum that BlockCompletionTask takes.
        if (resultRef.get() != null) {
            return 0.0;
        }
        return Jacobi2dConfig.jacobiIterationKernel(r, c, Jacobi2dConfig.blockSize, dest, src);
    }
}
