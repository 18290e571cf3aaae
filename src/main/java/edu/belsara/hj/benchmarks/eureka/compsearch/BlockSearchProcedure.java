/*
 * Searches a consecutive run of rows of a 2D array, one block per call, alongside other blocks
 * searched in parallel. Each row is scanned left to right, and the first hit is published through
 * the parent's shared atomic reference as a {row, column} pair. The reference is checked before
 * the block starts and after each row, so that work stops soon after any block has a result.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;

class BlockSearchProcedure extends HjSuspendingProcedure<Integer> {

    final int blockSize;
    final BlockSearchTask parent;

    BlockSearchProcedure(BlockSearchTask parent, int blockSize) {
        this.parent = parent;
        this.blockSize = blockSize;
    }

    @Override
    public void apply(Integer b) throws SuspendableException {
        // if the result is resolved during the N dimensional search allow this task to exit
        if (parent.eurekaObject.get() != null) {
            return;
        }

        // Block b covers rows b * blockSize up to b * blockSize + blockSize - 1; for example, b =
        // 3 with blockSize = 4 covers rows 12 to 15.
        int i = b * blockSize;

        for (int k = 0; k < blockSize; k++) {
            Object[] arrayToSearch = parent.dataArray[i];
            search1dArray(arrayToSearch, i);

            // if eureka has been found return
            if (parent.eurekaObject.get() != null) {
                return;
            }
            i++;
        }
    }

    private void search1dArray(final Object[] arrayToSearch, final int i) {

        for (int j = 0; j < arrayToSearch.length; j++) {
            if (CompositeSearchConfig.itemFoundPredicate(arrayToSearch, j)) {
                // Only the first writer wins, because compareAndSet succeeds only while the
                // reference is still null; the scan of this row stops after a hit even if another
                // block already won.
                parent.eurekaObject.compareAndSet(null, new int[]{i, j});
                return;
            }
        }
    }
}
