/*
 * Benchmarks quicksort over an array of random short values, driven by BenchmarkRunner: initialize
 * reads the options and fills the array, runIteration sorts it and checks the order, and
 * cleanupIteration refills it. With -seq the sort is plain recursion. Otherwise quickSortParallel
 * splits the range with partitionParallel, which walks fixed-size blocks from both ends, and hands
 * the two parts to PartitionHalvesTask, whose child tasks recurse through quickSortParallelOn.
 * Every method taking a Fiber can pause: it records a pc in a State before returning and, when
 * re-entered, uses that pc to jump back into the call it paused in.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.State;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HJ-lib benchmark that implements a parallel quicksort algorithm.
 * The algorithm proceeds in two steps: partition then sort.
 * Performs partition in parallel using a different algorithm (see partitionParallel())
 */
public class QuickSortWebBenchmark extends Benchmark {
    /**
     * 32767 is the largest short. generateNumbers draws values below it, and BlockCounter divides
     * by it to size its blocks.
     */
    private final int Int16MaxValue = (1 << 15) - 1;
    /**
     * (1 << 31) is Integer.MIN_VALUE, and subtracting one wraps to 2147483647;
     * AllocateRemainingArray fills unused slots with this value so they sort after real block
     * indices.
     */
    private final int Int32MaxValue = (1 << 31) - 1;

    private short[] numbers;
    private short[] buffer;
    /**
     * Set to length / 2 in initialize. With the default 100,000,000 elements this gives
     * 50,000,000, so with an even split only the top-level range is divided and each part is
     * sorted sequentially.
     */
    private int SORT_THRESHOLD;
    private int MERGE_THRESHOLD;

    private int length = 100 * 1000 * 1000; // length to sort
    /**
     * In partitionParallel, spans shorter than this skip the block scheme and go straight to
     * SequentialPartition.
     */
    private int BLOCKSIZE = 8 * 1024; // 8k
    /**
     * 1 selects the sequential sort, 2 the parallel sort with parallel partitioning, and 0 the
     * parallel sort with sequential partitioning; initialize only ever sets 1 or 2.
     */
    private int seq = 2;

    /**
     * Read from the numWorkers property. It caps the worker count that partitionParallel computes.
     */
    private int maxNumThreads;

    public static final boolean $isWoven = true;

    // Instances are created only by main.
    private QuickSortWebBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new QuickSortWebBenchmark());
    }

    /**
     * Paired with max to build the pivot from three samples. The minimum of shorts always fits
     * back into a short.
     */
    private static short min(final short x, final short y, final short z) {
        return (short) Math.min(x, Math.min(y, z));
    }

    private static short max(final short x, final short y, final short z) {
        return (short) Math.max(x, Math.max(y, z));
    }

    @Override
    public void initialize(final String[] args) {
        HjSystemProperty.runtime.setProperty("simt");
        HjSystemProperty.maxThreads.set(700);
        maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());

        int i = 0;
        final int argCount = args.length;
        // Options are read left to right, and unknown options are skipped. -len consumes the next
        // argument; a trailing -len with no value is ignored. A non-numeric length makes
        // Integer.parseInt throw NumberFormatException.
        while (i < argCount) {
            final String loopOptionKey = args[i];
            if (loopOptionKey.equalsIgnoreCase("-len")) {
                if (i + 1 < argCount) {
                    length = Integer.parseInt(args[i + 1]);
                    i++;
                }
            } else if (loopOptionKey.equalsIgnoreCase("-seq")) {
                seq = 1;
            } else if (loopOptionKey.equalsIgnoreCase("-par")) {
                seq = 2;
            }
            i++; // Advance to next option.
        }

        // Thresholds and arrays depend on length, so they are set only after every option has been
        // parsed.
        SORT_THRESHOLD = MERGE_THRESHOLD = length / 2;
        buffer = new short[length];

        numbers = new short[length];
        generateNumbers();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "VectorLength", length);
    }

    /**
     * Chooses the sort by seq. Each parallel path calls down into a fiber frame; if that call
     * pauses, it stores a State whose pc (1 for the sequential-partition path, 2 for the
     * parallel-partition path) sends the next run back into the same call. verify runs only after
     * the sort returns without pausing.
     */
    @Override
    public void runIteration(final Fiber __fiber__) throws SuspendableException {
        QuickSortWebBenchmark parRef;
        short[] parItems;
        int parLeft;
        int parRight;
        // Leaving this labelled block skips the quickSortParallelS call and continues at the
        // quickSortParallel call below it.
        parallelPartition:
        {
            QuickSortWebBenchmark seqRef;
            short[] seqItems;
            int seqLeft;
            int seqRight;
            // pc 0 is the first entry; other values resume the call that paused
            switch (__fiber__.pc) {
                case 0:
                    if (seq == 0) {
                        System.out.println("Parallel sort, seq partition");
                        seqRef = this;
                        seqItems = numbers;
                        seqLeft = 0;
                        seqRight = length - 1;
                        break;
                    }
                    if (seq == 1) {
                        System.out.println("Sequential sort");
                        quickSortSequential(numbers, 0, length - 1);

                        verify();
                        return;
                    }
                    if (seq == 2) {
                        System.out.println("Parallel sort, parallel partition");
                        parRef = this;
                        parItems = numbers;
                        parLeft = 0;
                        parRight = length - 1;
                        break parallelPartition;
                    }
                    // Any other seq value sorts nothing and only checks the current order.
                    verify();
                    return;
                default:
                    __fiber__.wrongPC();
                case 1:
                    seqRef = this;
                    seqItems = null;
                    seqLeft = 0;
                    seqRight = 0;
                    break;
                case 2:
                    parRef = this;
                    parItems = null;
                    parLeft = 0;
                    parRight = 0;
                    break parallelPartition;
            }
            seqRef.quickSortParallelS(seqItems, seqLeft, seqRight, __fiber__.down());
            // 2: pausing, this frame must save its state; 3: pausing, state already saved
            switch (__fiber__.up()) {
                case 2: {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    __fiber__.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    verify();
                    return;
            }
        }
        parRef.quickSortParallel(parItems, parLeft, parRight, __fiber__.down());
        switch (__fiber__.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 2;
                __fiber__.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }

        verify();
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        // The array is refilled with new random values so that every iteration starts from
        // unsorted data.
        generateNumbers();
    }

    /**
     * Math.random() is below 1.0 and the cast truncates, so every value lies in 0..32766.
     */
    private void generateNumbers() {
        for (int i = 0; i < length; i++) {
            numbers[i] = (short) (Math.random() * Int16MaxValue);
        }
    }

    private void printNumbers(final short[] numbers) {
        for (int i = 0; i < length; i++) {
            System.out.print(numbers[i] + " ");
        }

        System.out.println();
    }

    /**
     * Prints a message at the first out-of-order pair and stops. A failure shows only as printed
     * output.
     */
    private void verify() {
        for (int i = 0; i < length - 1; i++) {
            if (numbers[i] > numbers[i + 1]) {
                System.out.println("Verify failed");
                break;
            }
        }
    }

    /**
     * Hoare-style pass with inclusive bounds. i moves right past values below the pivot, j moves
     * left past values above it, and out-of-place pairs are swapped until the two cross.
     * Afterwards everything before i is at most the pivot and everything from i onwards is at
     * least the pivot. Values equal to the pivot may end up on either side.
     */
    private int partitionSequential(final short[] items, final int left, final int right, final short pivot) {
        int i = left;
        int j = right;
        while (i <= j) {
            while ((i <= j) && (items[i] < pivot)) {
                i++;
            }

            while ((j >= i) && (items[j] > pivot)) {
                j--;
            }

            if (i <= j) {
                final short tmpx = items[i];//Swap.
                items[i] = items[j];
                items[j] = tmpx;
                i++;
                j--;
            }
        }

        return Math.min(i, length);
    }

    /**
     * The pivot is the midpoint of the smallest and largest of the first, middle and last values;
     * e.g. samples 10, 300 and 50 give (10 + 300) >> 1 = 155. A part is recursed into only if it
     * has at least two elements, which ends the recursion.
     */
    private void quickSortSequential(final short[] items, final int left, final int right) {
        final short pivotMin = min(items[left], items[right], items[(left + right) / 2]);
        final short pivotMax = max(items[left], items[right], items[(left + right) / 2]);
        final short pivot = (short)((pivotMin + pivotMax) >> 1);

        final int index = partitionSequential(items, left, right, pivot);
        if (left < index - 1) {
            quickSortSequential(items, left, index - 1);
        }

        if (index < right) {
            quickSortSequential(items, index, right);
        }
    }

    /**
     * Ranges below SORT_THRESHOLD are sorted in place at once. Larger ranges are split with
     * partitionSequential, and a SortHalvesTask for the two parts is run through Module0.finish.
     * If finish pauses, pc 1 is saved, and on resume the method goes straight back into finish
     * without partitioning again.
     */
    private void quickSortParallelS(final short[] items, final int left, final int right, final Fiber __fiber__) throws SuspendableException {
        SortHalvesTask halves;
        switch (__fiber__.pc) {
            case 0: {
                if (right - left < SORT_THRESHOLD) {
                    quickSortSequential(items, left, right);
                    return;
                }
                final short pivotMin = min(items[left], items[right], items[(left + right) / 2]);
                final short pivotMax = max(items[left], items[right], items[(left + right) / 2]);
                final short pivot = (short)((pivotMin + pivotMax) >> 1);
                final int index = partitionSequential(items, left, right, pivot);
                halves = new SortHalvesTask(this, left, index, items, right);
                break;
            }
            default:
                __fiber__.wrongPC();
            case 1:
                halves = null;
                break;
        }
        Module0.finish(halves, __fiber__.down());
        switch (__fiber__.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                __fiber__.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    private void quickSortParallelS(final short[] items, final int left, final int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Same shape as quickSortParallelS, but it partitions with partitionParallel and splits
     * through PartitionHalvesTask. pc 1 resumes inside partitionParallel and pc 2 inside
     * Module0.finish. A pause during partitioning saves items, left and right in an S_OI2, because
     * the split task needs them after partitioning finishes.
     */
    final void quickSortParallel(short[] items, int left, int right, final Fiber __fiber__) throws SuspendableException {
        PartitionHalvesTask halves;
        partitioned:
        {
            QuickSortWebBenchmark ref;
            short[] partItems;
            int partLeft;
            int partRight;
            switch (__fiber__.pc) {
                case 0:
                    if (right - left < SORT_THRESHOLD) {
                        quickSortSequential(items, left, right);
                        return;
                    }
                    ref = this;
                    partItems = items;
                    partLeft = left;
                    partRight = right;
                    break;
                default:
                    __fiber__.wrongPC();
                case 1:
                    ref = this;
                    partItems = null;
                    partLeft = 0;
                    partRight = 0;
                    break;
                case 2:
                    halves = null;
                    break partitioned;
            }
            final int partitionIndex = ref.partitionParallel(partItems, partLeft, partRight, __fiber__.down());
            switch (__fiber__.up()) {
                case 1: {
                    // Resumed: restore the arguments saved when pausing.
                    final S_OI2 saved = (S_OI2) __fiber__.curState;
                    items = (short[]) saved.f0;
                    left = saved.f1;
                    right = saved.f2;
                    break;
                }
                case 2: {
                    final S_OI2 saved = new S_OI2();
                    saved.self = this;
                    saved.pc = 1;
                    saved.f0 = items;
                    saved.f1 = left;
                    saved.f2 = right;
                    __fiber__.setState(saved);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            final int index = partitionIndex;
            // The left part is left..index-1 and the right part is index..right, the same split
            // that SortHalvesTask uses.
            halves = new PartitionHalvesTask(this, left, index, items, right);
        }

        Module0.finish(halves, __fiber__.down());
        switch (__fiber__.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 2;
                __fiber__.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    private void quickSortParallel(final short[] items, final int left, final int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Partitions items[left..right] around the three-sample midpoint pivot and returns the first
     * index of the upper part. Large spans are cut into equal blocks taken from the front and the
     * back. ArrangeBlocks swaps high values in a front block with low values in a back block until
     * one block is used up, and only that side then takes a new block. ArrangeRemainingBlocks then
     * reorders the unfinished blocks and returns how far the arranged blocks reach on each side,
     * and SequentialPartition finishes the range between them.
     */
    private int partitionParallel(final short[] items, final int left, final int right, final Fiber __fiber__) throws SuspendableException {
        final short pivot = (short)((Math.min(Math.min(items[left], items[right]), items[(left + right) / 2]) + Math.max(Math.max(items[left], items[right]), items[(left + right) / 2])) >> 1);
        // Spans under BLOCKSIZE (8192) elements, e.g. right - left = 8191, are partitioned
        // directly.
        // The partition works on the half-open range [left, end).
        final int end = right + 1;
        if ((end - left) / BLOCKSIZE == 0) {
            return SequentialPartition(items, left, end, pivot);
        }
        // With the default 100,000,000 elements, the block size is max(100000000 / 32767, 1024) =
        // 3051 and the count is 100000000 / 3051 = 32776. The 424 elements left over lie in the
        // middle range that SequentialPartition handles.
        final BlockCounter counter = new BlockCounter(end - left);
        final int blockCount = counter.BlockCount();
        final int blockSize = counter.BlockSize();
        // Half the block count, capped by maxNumThreads; it sizes the per-worker arrays below.
        final int workerCount = Math.min(maxNumThreads, blockCount / 2);
        final int[] leftRemaining = AllocateRemainingArray(workerCount);
        final int[] rightRemaining = AllocateRemainingArray(workerCount);
        final int[] leftMostBlocks = AllocateMostArray(workerCount);
        final int[] rightMostBlocks = AllocateMostArray(workerCount);
        final AtomicInteger workerIndex = new AtomicInteger(0);
        // getAndIncrement on a new counter returns 0, so this call fills slot 0 of each per-worker
        // array.
        final int sIndex = workerIndex.getAndIncrement();
        // These hold the last block on each side that was fully arranged; -1 means no block has
        // been arranged yet.
        int localLeftMost = -1;
        int localRightMost = -1;
        int leftBlock = localLeftMost;
        int rightBlock = localRightMost;
        int leftFrom = 0;
        int leftTo = 0;
        int rightFrom = 0;
        int rightTo = 0;
        // Starting with Both makes the first pass take one block from each end.
        InPlace result = InPlace.Both;
        final ArrangeBlocksStruct ret = new ArrangeBlocksStruct(0, 0);
        final intWrap blockWrap = new intWrap(0);
        while (true) {
            // A side takes a new block only when its previous block was used up. The other side
            // keeps its partly scanned block, whose position came back in ret.
            if (result == InPlace.Left || result == InPlace.Both) {
                localLeftMost = leftBlock;
                blockWrap.lr = leftBlock;
                // The claim fails once the blocks taken from both ends together would exceed the
                // block count, and the loop ends there.
                if (!counter.TakeLeftBlock(blockWrap)) {
                    leftBlock = blockWrap.lr;
                    break;
                }
                leftBlock = blockWrap.lr;
                leftFrom = left + leftBlock * blockSize;
                leftTo = leftFrom + blockSize;
            }
            if (result == InPlace.Right || result == InPlace.Both) {
                localRightMost = rightBlock;
                blockWrap.lr = rightBlock;
                if (!counter.TakeRightBlock(blockWrap)) {
                    rightBlock = blockWrap.lr;
                    break;
                }
                rightBlock = blockWrap.lr;
                // Right blocks count back from the end: block 0 is [end - blockSize, end), and
                // block 1 is the block just before it.
                rightTo = end - rightBlock * blockSize;
                rightFrom = rightTo - blockSize;
            }
            result = ArrangeBlocks(items, pivot, leftFrom, leftTo, rightFrom, rightTo, ret);
            leftFrom = ret.leftFrom;
            rightFrom = ret.rightFrom;
        }
        // A block whose scan did not reach its end is recorded as unfinished for
        // ArrangeRemainingBlocks.
        if (rightFrom != rightTo) {
            rightRemaining[sIndex] = rightBlock;
        }
        if (leftFrom != leftTo) {
            leftRemaining[sIndex] = leftBlock;
        }
        leftMostBlocks[sIndex] = localLeftMost;
        rightMostBlocks[sIndex] = localRightMost;
        final int leftMostMax = MostBlocksMax(leftMostBlocks);
        final int rightMostMax = MostBlocksMax(rightMostBlocks);
        final int leftStep = 1;
        final int rightStep = -1;
        // The left side is walked forward from left. The right side starts at end - blockSize with
        // step -1, so right block k lies k blocks before that start.
        final int leftMostBlock = ArrangeRemainingBlocks(items, left, blockSize, leftRemaining, leftMostMax, leftStep);
        final int rightMostBlock = ArrangeRemainingBlocks(items, end - blockSize, blockSize, rightRemaining, rightMostMax, rightStep);
        // Everything before partitionFrom and from partitionTo onwards is treated as arranged;
        // e.g. leftMostBlock 4 with blockSize 1024 puts partitionFrom at left + 5120.
        final int partitionFrom = left + (leftMostBlock + 1) * blockSize;
        final int partitionTo = end - (rightMostBlock + 1) * blockSize;
        return SequentialPartition(items, partitionFrom, partitionTo, pivot);

    }

    private int partitionParallel(final short[] items, final int left, final int right) throws SuspendableException {
        KilimTask.errNotWoven(); return 0;
    }

    /**
     * Works on the half-open range [left, right). Each value below the pivot is swapped to
     * position j, so on return items[left..j) are below the pivot and items[j..right) are at least
     * the pivot. If no value is smaller, j stays at left.
     */
    public int SequentialPartition(final short[] items, final int left, final int right, final short pivot) {
        int j = left;
        for (int i = left; i < right; i++) {
            if (items[i] < pivot) {
                SwapElements(items, i, j++);
            }
        }

        return j;
    }

    /**
     * Returns the largest entry, or -1 if every entry is -1 or the array is empty.
     */
    private int MostBlocksMax(final int[] mostBlocks) {
        int mostLeftBlock = -1;
        for (int leftThread = 0; leftThread < mostBlocks.length; leftThread++) {
            if (mostBlocks[leftThread] > mostLeftBlock) {
                mostLeftBlock = mostBlocks[leftThread];
            }
        }

        return mostLeftBlock;
    }

    /**
     * Sorts the unfinished block indices, so unused slots holding 2147483647 go last. It then
     * steps mostLeftBlock down from the highest arranged block while an unfinished index is still
     * at or below it. When the entry at last equals the current block, that block is passed over.
     * Otherwise the block at the lowest unfinished index is swapped with block mostLeftBlock, and
     * first advances. The returned index bounds the blocks treated as arranged on this side.
     */
    private int ArrangeRemainingBlocks(final short[] items, final int left, final int BLOCKSIZE, final int[] nextBlocks, int mostLeftBlock, final int step) {
        Arrays.sort(nextBlocks);
        int last = ArraysFindLastIndex(nextBlocks, mostLeftBlock);
        for (int first = 0; (first < nextBlocks.length) && (nextBlocks[first] <= mostLeftBlock); mostLeftBlock--) {
            if (nextBlocks[last] == mostLeftBlock) {
                last--;
            } else {
                SwapBlocks(items, left + step * nextBlocks[first] * BLOCKSIZE, left + step * mostLeftBlock * BLOCKSIZE, BLOCKSIZE);
                first++;
            }
        }

        return mostLeftBlock;
    }

    /**
     * Scans from the end for the last value below param and returns its index, or -1 if there is
     * none.
     */
    private int ArraysFindLastIndex(final int[] array, final int param) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] < param) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Slots never written keep 2147483647, which sorts after every real block index.
     */
    private int[] AllocateRemainingArray(final int length) {
        final int[] ret = new int[length];
        for (int i = 0; i < length; i++) {
            ret[i] = Int32MaxValue;
        }

        return ret;
    }

    /**
     * -1 marks a slot that recorded no arranged block, which MostBlocksMax passes over.
     */
    private int[] AllocateMostArray(final int length) {
        final int[] ret = new int[length];
        for (int i = 0; i < length; i++) {
            ret[i] = -1;
        }

        return ret;
    }

    /**
     * Exchanges two equal-length ranges one element at a time.
     */
    private void SwapBlocks(final short[] items, final int left, final int right, final int BLOCKSIZE) {
        for (int i = 0; i < BLOCKSIZE; i++) {
            SwapElements(items, left + i, right + i);
        }
    }

    // This method swaps elements between two blocks: items[leftFrom] with items[rightFrom]
    // It exits with leftFrom == leftTo || rightFrom == rightTo
    private InPlace ArrangeBlocks(final short[] items, final short pivot, int leftFrom, final int leftTo, int rightFrom, final int rightTo, final ArrangeBlocksStruct ret) {
        while (leftFrom < leftTo && rightFrom < rightTo) {
            // Repeat while items[leftFrom] <= pivot
            while (items[leftFrom] <= pivot && ++leftFrom < leftTo) {//Empty.
            }

            // Repeat while items[rightFrom] >= pivot
            while (items[rightFrom] >= pivot && ++rightFrom < rightTo) {//Empty.
            }

            // Stop once either block is exhausted.
            if (leftFrom == leftTo || rightFrom == rightTo) {
                break;
            }
            // At this point items[leftFrom] is above the pivot and items[rightFrom] is below it,
            // so swapping them moves both to their proper side.
            SwapElements(items, leftFrom++, rightFrom++);
        }

        // The result names the block that was used up, so the caller replaces only that block. ret
        // carries both scan positions back because Java passes ints by value.
        if (leftFrom == leftTo && rightFrom == rightTo) {
            ret.leftFrom = leftFrom;
            ret.rightFrom = rightFrom;
            return InPlace.Both;
        }

        if (leftFrom == leftTo) {
            ret.leftFrom = leftFrom;
            ret.rightFrom = rightFrom;
            return InPlace.Left;
        }

        ret.leftFrom = leftFrom;
        ret.rightFrom = rightFrom;
        return InPlace.Right;
    }

    private void SwapElements(final short[] items, final int left, final int right) {
        final short tmp = items[left];
        items[left] = items[right];
        items[right] = tmp;
    }

    // Static entry used by the half tasks; on resume the instance is taken back from the fiber.
    static void quickSortParallelOn(final QuickSortWebBenchmark benchmark, final short[] items, final int left, final int right, final Fiber __fiber__) throws SuspendableException {
        QuickSortWebBenchmark ref;
        short[] callItems;
        int callLeft;
        int callRight;
        switch (__fiber__.pc) {
            case 0:
                ref = benchmark;
                callItems = items;
                callLeft = left;
                callRight = right;
                break;
            default:
                __fiber__.wrongPC();
            case 1:
                ref = (QuickSortWebBenchmark) __fiber__.getCallee();
                callItems = null;
                callLeft = 0;
                callRight = 0;
                break;
        }
        ref.quickSortParallel(callItems, callLeft, callRight, __fiber__.down());
        // The State is saved without self because the method is static; pc 1 resumes at the
        // quickSortParallel call.
        switch (__fiber__.up()) {
            case 2: {
                final State state = new State();
                state.pc = 1;
                __fiber__.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    static void quickSortParallelOn(final QuickSortWebBenchmark benchmark, final short[] items, final int left, final int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Tells partitionParallel which block ArrangeBlocks used up: the left one, the right one, or
     * both.
     */
    private enum InPlace {
        Left, Right, Both;
    }

    /**
     * Returns ArrangeBlocks' final scan positions to partitionParallel.
     */
    private class ArrangeBlocksStruct {
        public ArrangeBlocksStruct(final int left, final int right) {
            leftFrom = left;
            rightFrom = right;
        }

        int leftFrom;
        int rightFrom;
    }

    /**
     * A mutable int box, so that TakeBlock can pass a block index back to its caller.
     */
    private class intWrap {
        intWrap(final int par) { lr = par; }

        int lr;
    }

    /**
     * Hands out block indices from both ends of a range through one AtomicInteger. The high 16
     * bits count left blocks taken and the low 16 bits count right blocks, so a single addAndGet
     * both claims a block and reads both totals.
     */
    private class BlockCounter {
        private final int c_minBlockSize = 1024;
        private final int c_leftBlock = 0x10000;
        private final int c_rightBlock = 0x00001;
        private final int c_lowWordMask = 0x0000FFFF;
        private int m_blockCount;
        private int m_blockSize;
        private AtomicInteger m_counter = new AtomicInteger(0);

        public BlockCounter(final int length) {
            // Blocks are at least 1024 elements long and are sized to keep the block count within
            // a 16-bit half of the counter; e.g. length 10,000 gives size 1024 and 9 blocks.
            m_blockSize = Math.max(length / Int16MaxValue, c_minBlockSize);
            m_blockCount = length / m_blockSize;
        }

        public int BlockSize() {
            return m_blockSize;
        }

        public int BlockCount() {
            return m_blockCount;
        }

        public boolean TakeLeftBlock(final intWrap leftBlock) {
            final intWrap rightBlock = new intWrap(0);
            return TakeBlock(c_leftBlock, leftBlock, rightBlock);
        }

        public boolean TakeRightBlock(final intWrap rightBlock) {
            final intWrap leftBlock = new intWrap(0);
            return TakeBlock(c_rightBlock, leftBlock, rightBlock);
        }

        // Calculate next left and right block
        // Returns true while left + right does not exceed blockCount
        private boolean TakeBlock(final int counterIncrement, final intWrap left, final intWrap right) {
            // With 9 blocks, the first left claim makes the counter 0x10000, giving 1 left and 0
            // right; the sum 1 is within 9, and the post-decrement turns the count into the
            // zero-based index 0. A later right claim makes the counter 0x10001, and the right
            // index becomes 0. The check uses the counts before they are decremented.
            final int counter = m_counter.addAndGet(counterIncrement);
            left.lr = counter >> 16;
            right.lr = counter & c_lowWordMask;
            return (left.lr-- + right.lr--) <= m_blockCount;
        }
    }
}
