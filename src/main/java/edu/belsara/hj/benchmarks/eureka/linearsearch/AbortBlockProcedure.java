/*
 * Scans one block of consecutive rows for the target element and stops every scanning task through
 * a shared flag. The first task to find a match sets the flag held by the owning search task and
 * throws AbortedException. Other tasks throw the same exception when they next see the flag set.
 * The flag is read before the block, after each row, and every granularity columns within a row.
 */
package edu.belsara.hj.benchmarks.eureka.linearsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.javafj.AbortedException;

class AbortBlockProcedure extends HjSuspendingProcedure<Integer> {

    final AbortSearchTask outer;
    final int blockSize;

    AbortBlockProcedure(final AbortSearchTask task, final int size) {

        this.outer = task;
        this.blockSize = size;
    }

    public void apply(final Integer b) throws SuspendableException {
        // stop early if another task already found the element
        if (outer.resultObject.get()) {
            throw AbortedException.INSTANCE;
        }

        Object[] row;
        // Block b covers rows from b * blockSize onward; with blockSize 4, block 2 scans rows 8 to
        // 11.
        int jStart = b * blockSize;
        for (int j = 0; j < blockSize; j++) {
            row = LinearSearchConfig.retrieveRow(jStart);
            searchArray(row);
            if (outer.resultObject.get()) {
                throw AbortedException.INSTANCE;
            }
            jStart += 1;
        }
    }

    protected boolean searchArray(final Object[] arrayToSearch) throws SuspendableException {
        int chunkCountdown = LinearSearchConfig.granularity;
        for (int i = 0; i < LinearSearchConfig.numCols(); i++) {
            if (chunkCountdown == 0) {

                // check if the sentinel has been set
                if (outer.resultObject.get()) {
                    throw AbortedException.INSTANCE;
                }

                chunkCountdown = LinearSearchConfig.granularity;
            }
            if (LinearSearchConfig.itemFoundPredicate(arrayToSearch, i)) {
                outer.resultObject.set(true);
                throw AbortedException.INSTANCE;
            }
            chunkCountdown--;
        }
        return false;
    }

}
