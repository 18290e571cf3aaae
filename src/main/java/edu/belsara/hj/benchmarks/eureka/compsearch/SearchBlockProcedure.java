package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.javafj.AbortedException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

/**
 * A {@link HjSuspendingProcedure} class that performs a sequential search of
 * one block of rows of a 2d array.
 *
 * <p>
 * Calls {@link #search1dArray(Object[], int)} on each row of the block.
 * As soon as the Eureka object is found, it throws an {@link AbortedException}.
 **/
class SearchBlockProcedure extends HjSuspendingProcedure {
    final int blockSize;
    final SearchBlocksTask parent;
    public static final boolean $isWoven = true;

    /**
     * Constructs a SearchBlockProcedure.
     *
     * @param parent    The task that runs this search for-loop.
     * @param blockSize Number of contiguous elements that should be searched in one chunk.
     */
    SearchBlockProcedure(final SearchBlocksTask parent, final int blockSize) {
        this.parent = parent;
        this.blockSize = blockSize;
    }

    /**
     * Searches a contiguous set of elements in a 2d array.
     *
     * @param b Contains block-index of set of elements to check.
     */
    public void apply(final Integer b, final Fiber f) throws SuspendableException {
        // Skips the whole block if another block has already recorded a result.
        if (parent.eurekaObject.get() != null) {
            throw AbortedException.INSTANCE;
        }

        // Find base of work to execute
        int base = b * blockSize;

        // Search 'blockSize' consecutive rows
        for (int i = 0; i < blockSize; i++, base++) {
            final Object[] arrayToSearch = parent.dataArray[base];

            // search for eureka objects in any sub-element. Throws AbortedException
            search1dArray(arrayToSearch, base);
            // Stop executing as soon as Eureka is found
            if (parent.eurekaObject.get() != null) {
                throw AbortedException.INSTANCE;
            }
        }
    }

    public void apply(final Integer b) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    private void search1dArray(final Object[] arrayToSearch, final int base) {
        final int granularity = CompositeSearchConfig.granularity;
        // The reference is read once every granularity elements rather than on every element. For
        // example, granularity 100 checks before elements 100, 200, and so on.
        int granularityCtr = granularity;

        // search for target element in the first dimension
        for (int i = 0; i < arrayToSearch.length; i++, granularityCtr--) {
            if (granularityCtr == 0) {
                // check for an eureka and reset granularityCtr
                if (parent.eurekaObject.get() != null) {
                    throw AbortedException.INSTANCE;
                }
                granularityCtr = granularity;
            }
            if (CompositeSearchConfig.itemFoundPredicate(arrayToSearch, i)) {
                // Stores {row, column}. compareAndSet keeps the first result when blocks finish
                // concurrently.
                parent.eurekaObject.compareAndSet(null, new int[]{base, i});
                return;
            }
        }
    }

    @Override
    public void apply(final Object x0, final Fiber f) throws SuspendableException {
        SearchBlockProcedure callee;
        Integer blockIndex;
        switch (f.pc) {
            case 0:
                callee = this;
                blockIndex = (Integer) x0;
                break;
            default:
                f.wrongPC();
            case 1:
                callee = this;
                blockIndex = null;
                break;
        }
        callee.apply(blockIndex, f.down());
        switch (f.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                f.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    @Override
    public void apply(final Object x0) throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
