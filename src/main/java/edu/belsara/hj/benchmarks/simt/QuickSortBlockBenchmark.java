/*
 * Benchmarks quicksort of a large short array in modes chosen by seq: fully sequential, parallel
 * recursion with sequential partition, and parallel recursion with block-parallel partition.
 * initialize reads the worker count and the arguments, sets the threshold and fills numbers with
 * random values. runIteration sorts them, and cleanupIteration refills them. The suspendable
 * methods switch on f.pc to start or resume, pass f.down() to their callee, and save a state when
 * up() returns 2. Block-parallel partitioning shares one OBJ per range, whose workers claim blocks
 * from both ends and add counts that bound the final sequential pass.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I3;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Quick Sort benchmark with sequential and block-parallel partitioning
 */
public class QuickSortBlockBenchmark extends Benchmark {

    /**
     * The array is sorted in place by each iteration. generateNumbers refills it in initialize and
     * in cleanupIteration, so every iteration starts from unsorted data.
     */
    private short[] numbers;
    private short[] buffer;
    /**
     * Both are set to length / maxNumThreads in initialize. A parallel call whose span gML - gL is
     * below SORT_THRESHOLD sorts sequentially. With the default length 100000000 and 8 workers,
     * the threshold is 12500000.
     */
    private int SORT_THRESHOLD;
    private int MERGE_THRESHOLD;
    private int length = 100000000;
    /**
     * These set the grain of block-parallel partitioning. partitionParallel divides the span by
     * BLOCKSIZE and then by ADJUST to get maxTh and waitTime, and OBJ uses ten times BLOCKSIZE as
     * its block length.
     */
    private int BLOCKSIZE = 8096;
    private int ADJUST = 125;

    private final int Int16MaxValue = 32767;

    /**
     * runIteration reads this value: 1 sorts sequentially, 2 uses the parallel partition, and 0
     * uses the sequential partition with parallel recursion. initialize only sets 1 or 2, from
     * -seq and -par. Any other value makes runIteration return without sorting.
     */
    private int seq = 2;
    private int maxNumThreads;
    public static final boolean $isWoven = true;

    private QuickSortBlockBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new QuickSortBlockBenchmark());
    }

    /**
     * min and max pick the smallest and largest of three samples, and callers use their midpoint
     * as the pivot. Both are shorts, so their int sum cannot overflow before the shift.
     */
    private static short min(short a, short gL, short pivot) {
        return (short) Math.min(a, Math.min(gL, pivot));
    }

    private static short max(short a, short gL, short pivot) {
        return (short) Math.max(a, Math.max(gL, pivot));
    }


    @Override
    public void initialize(final String[] args) {

        // The properties are set before numWorkers is read. maxNumThreads must parse as an integer
        // and must not be zero, because length is divided by it below.
        HjSystemProperty.runtime.setProperty("simt");
        HjSystemProperty.maxThreads.set(700);

        maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());

        // -len takes the next argument as length and skips over it, and a trailing -len with no
        // value leaves length unchanged. Unknown arguments are ignored, and between -seq and -par
        // the later one wins.
        final int argLimit = args.length;
        for (int i = 0; i < argLimit; i++) {
            final String argName = args[i];
            if (argName.equalsIgnoreCase("-len")) {
                if (i + 1 < argLimit) {
                    length = Integer.parseInt(args[i + 1]);
                    i++;
                }
            } else if (argName.equalsIgnoreCase("-seq")) {
                seq = 1;
            } else if (argName.equalsIgnoreCase("-par")) {
                seq = 2;
            }
        }
        SORT_THRESHOLD = MERGE_THRESHOLD = length / maxNumThreads;
        buffer = new short[length];
        numbers = new short[length];
        generateNumbers();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "VectorLength", length);
    }

    /**
     * Dispatches on seq and, for the parallel modes, calls one suspendable sort on the whole
     * array. In the labeled block, a plain break reaches quickSortParallelS (mode 0, or pc 1 when
     * resuming there). break parallelPartition skips ahead to quickSortParallel (mode 2, or pc 2).
     * The pc stored on suspension is what sends a resumed call back into the same callee.
     */
    @Override
    public void runIteration(Fiber f) throws SuspendableException {
        short[] n;
        int gL;
        int gML;
        parallelPartition:
        {
            switch (f.pc) {
                case 0:
                    if (seq == 0) {
                        System.out.println("Parallel sort, seq partition");
                        n = numbers;
                        gL = 0;
                        gML = length - 1;
                        break;
                    }
                    if (seq == 1) {
                        System.out.println("Sequential sort");
                        quickSortSequential(numbers, 0, length - 1);
                        return;
                    }
                    if (seq == 2) {
                        System.out.println("Parallel sort, parallel partition");
                        n = numbers;
                        gL = 0;
                        gML = length - 1;
                        break parallelPartition;
                    }
                    return;
                default:
                    f.wrongPC();
                case 1:
                    // resumed: the callee restores its own arguments
                    n = null;
                    gL = 0;
                    gML = 0;
                    break;
                case 2:
                    n = null;
                    gL = 0;
                    gML = 0;
                    break parallelPartition;
            }
            quickSortParallelS(n, gL, gML, f.down());
            switch (f.up()) {
                // quickSortParallelS paused. Saving pc 1 makes the resumed call re-enter that
                // callee rather than restart the iteration.
                case 2: {
                    State state = new State();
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
        quickSortParallel(n, gL, gML, f.down());
        switch (f.up()) {
            // The block-parallel path paused. pc 2 makes resumption take the break
            // parallelPartition branch straight back into quickSortParallel.
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 2;
                f.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Refills numbers so the next iteration again sorts random data. The System.gc calls before
     * and after only request a collection.
     */
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        System.gc();
        System.gc();
        System.gc();
        generateNumbers();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Values fall in 0 to 32766. Math.random() is below 1, so the product is below 32767, and the
     * cast truncates it.
     */
    private void generateNumbers() {
        for (int i = 0; i < length; i++) {
            numbers[i] = (short) (Math.random() * Int16MaxValue);
        }
    }

    private void printNumbers(final short[] n) {
        for (int i = 0; i < length; i++) {
            System.out.print(n[i] + " ");
        }
        System.out.println();
    }

    /**
     * Reports at most once, at the first descending pair, and prints nothing when the array is
     * sorted.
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
     * Hoare-style partition of [gL, gML] around pivot. Elements before the returned index end up
     * at most pivot, and those from it on are at least pivot; elements equal to pivot may land on
     * either side. Example: [5,1,4,2] with pivot 3 swaps 5 and 2 to give [2,1,4,5], stops with i =
     * 2 and j = 1, and returns 2.
     */
    private int partitionSequential(short[] n, int gL, int gML, short pivot) {
        int i = gL;
        int j = gML;
        while (i <= j) {
            while (i <= j && n[i] < pivot) {
                i++;
            }
            while (j >= i && n[j] > pivot) {
                j--;
            }
            if (i <= j) {
                short swap = n[i];
                n[i] = n[j];
                n[j] = swap;
                i++;
                j--;
            }

        }
        return Math.min(i, length);
    }

    /**
     * Recursive sort of [gL, gML], which must be a valid non-empty range. The pivot is the
     * midpoint of the extremes of the first, last and middle elements: with 10, 2 and 7 it is (2 +
     * 10) >> 1 = 6. Each side that has at least two elements recurses.
     */
    private void quickSortSequential(short[] n, int gL, int gML) {
        short pivotL = min(n[gL], n[gML], n[(gL + gML) / 2]);
        short pivotLM = (short) max(n[gL], n[gML], n[(gL + gML) / 2]);
        short pivot = (short) ((pivotL + pivotLM) >> 1);
        final int index = partitionSequential(n, gL, gML, pivot);
        if (gL < index - 1) {
            quickSortSequential(n, gL, index - 1);
        }
        if (index < gML) {
            quickSortSequential(n, index, gML);
        }
    }

    /**
     * Parallel recursion with a sequential partition. A span below SORT_THRESHOLD is sorted
     * sequentially. Otherwise partitionSequential splits the range, and a
     * QuickSortBlockBenchmark$1 holding gL, index and gML runs inside Module0.finish, which spawns
     * the two halves. Those halves continue through access$000 into quickSortParallel. Nothing
     * after finish reads the arguments, so a suspension saves only pc 1.
     */
    private void quickSortParallelS(short[] n, int gL, int gML, Fiber f) throws SuspendableException {
        QuickSortBlockBenchmark$1 body;
        switch (f.pc) {
            case 0: {
                if (gML - gL < SORT_THRESHOLD) {
                    quickSortSequential(n, gL, gML);
                    return;
                }
                short pivotL = (short) min(n[gL], n[gML], n[(gL + gML) / 2]);
                short pivotLM = (short) max(n[gL], n[gML], n[(gL + gML) / 2]);
                short pivot = (short) ((pivotL + pivotLM) >> 1);
                final int index = partitionSequential(n, gL, gML, pivot);
                body = new QuickSortBlockBenchmark$1(this, gL, index, n, gML);
                break;
            }
            default:
                f.wrongPC();
            case 1:
                // resumed inside finish
                body = null;
                break;
        }
        Module0.finish(body, f.down());
        switch (f.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                f.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    private void quickSortParallelS(short[] n, int gL, int gML) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Parallel recursion with a block-parallel partition. partitionParallel splits the range, then
     * a QuickSortBlockBenchmark$2 with the split index runs inside Module0.finish, and the halves
     * it spawns recurse here through access$000. pc 1 resumes inside partitionParallel and pc 2
     * inside finish. Spans below SORT_THRESHOLD are sorted sequentially instead.
     */
    final void quickSortParallel(short[] n, int gL, int gML, Fiber f) throws SuspendableException {
        QuickSortBlockBenchmark$2 body;
        partitioned:
        {
            short[] partArray;
            int partLeft;
            int partRight;
            switch (f.pc) {
                case 0:
                    if (gML - gL < SORT_THRESHOLD) {
                        quickSortSequential(n, gL, gML);
                        return;
                    }
                    partArray = n;
                    partLeft = gL;
                    partRight = gML;
                    break;
                default:
                    f.wrongPC();
                case 1:
                    // resumed inside partitionParallel
                    partArray = null;
                    partLeft = 0;
                    partRight = 0;
                    break;
                case 2:
                    // resumed inside finish
                    body = null;
                    break partitioned;
            }
            final int index = partitionParallel(partArray, partLeft, partRight, f.down());
            switch (f.up()) {
                case 1: {
                    // Resuming after partitionParallel has returned. n, gL and gML are read back
                    // from the saved S_OI2 because the body built below needs them.
                    S_OI2 saved = (S_OI2) f.curState;
                    n = (short[]) saved.f0;
                    gL = saved.f1;
                    gML = saved.f2;
                    break;
                }
                case 2: {
                    // partitionParallel paused. The arguments are saved in an S_OI2 under pc 1 so
                    // they survive until the split index arrives.
                    S_OI2 state = new S_OI2();
                    state.self = this;
                    state.pc = 1;
                    state.f0 = n;
                    state.f1 = gL;
                    state.f2 = gML;
                    f.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            body = new QuickSortBlockBenchmark$2(this, gL, index, n, gML);
        }
        Module0.finish(body, f.down());
        switch (f.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 2;
                f.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
    }

    private void quickSortParallel(short[] n, int gL, int gML) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Splits [gL, gML] around the midpoint pivot and returns the first index of the upper part, as
     * partitionSequential does. Small spans fall back to the sequential partition. Larger ones run
     * maxTh block workers through QuickSortBlockBenchmark$3 inside Module0.finish, then gather and
     * resolve leftover blocks, and partition only the middle that is still unresolved.
     */
    private int partitionParallel(short[] n, int gL, int gML, Fiber f) throws SuspendableException {
        short pivot;
        OBJ partCommon;
        QuickSortBlockBenchmark$3 body;
        switch (f.pc) {
            case 0: {
                pivot = (short) ((Math.min(Math.min(n[gL], n[gML]), n[(gL + gML) / 2])
                        + Math.max(Math.max(n[gL], n[gML]), n[(gL + gML) / 2])) >> 1);

                // Spans below BLOCKSIZE give zero here and are partitioned sequentially.
                if ((gML - gL) / BLOCKSIZE == 0) {
                    return partitionSequential(n, gL, gML, pivot);
                }
                // centro un tot di blocchi per ogni thread della gpu.
                final int waitTime = Math.max(1, (gML - gL) / BLOCKSIZE / ADJUST);
                // Both divide the span by BLOCKSIZE and then by ADJUST. A span of 99999999 gives
                // 99999999 / 8096 = 12351 and then 12351 / 125 = 98, so maxTh is the smaller of 98
                // and the worker count. Any span below 2 * 125 * 8096 = 2024000 gives maxTh of at
                // most 1 and takes the sequential path.
                final int maxTh = Math.min(maxNumThreads, (gML - gL) / BLOCKSIZE / ADJUST);
                if (maxTh <= 1) {
                    return partitionSequential(n, gL, gML, pivot);
                }
                partCommon = new OBJ(maxTh, gL, gML);
                body = new QuickSortBlockBenchmark$3(this, waitTime, maxTh, partCommon, n, pivot);
                break;
            }
            default:
                f.wrongPC();
            case 1:
                // resumed inside finish
                pivot = 0;
                partCommon = null;
                body = null;
                break;
        }
        Module0.finish(body, f.down());
        switch (f.up()) {
            case 1: {
                // Resuming after finish. Every local the tail needs comes back from the S_O2I3,
                // with f1 holding partCommon and f4 the pivot.
                S_O2I3 saved = (S_O2I3) f.curState;
                n = (short[]) saved.f0;
                gL = saved.f2;
                gML = saved.f3;
                pivot = (short) saved.f4;
                partCommon = (OBJ) saved.f1;
                break;
            }
            case 2: {
                S_O2I3 state = new S_O2I3();
                state.self = this;
                state.pc = 1;
                state.f0 = n;
                state.f1 = partCommon;
                state.f2 = gL;
                state.f3 = gML;
                state.f4 = pivot;
                f.setState(state);
                return 0;
            }
            case 3:
                return 0;
            default:
                break;
        }
        // The order matters. Leftover blocks are gathered only after finish, then neutralized and
        // moved, so the last partitionSequential scans only the middle between the two counters.
        partCommon.addRemainingForAll();
        partCommon.seqNeutralizeThCopy(n, pivot);
        // The counters count elements already on their correct side. With gL 0, gML 999 and
        // counters of 400 and 300, the final pass covers [400, 699].
        return partitionSequential(n, gL + partCommon.getLeftCounter(), gML - partCommon.getRightCounter(), pivot);
    }

    private int partitionParallel(short[] n, int gL, int gML) throws SuspendableException {
        KilimTask.errNotWoven();
        return 0;
    }

    /*
    indexleft: indice iniziale di sinistra.
    leftSize: grandezza del blocco di sinistra.
    indexright: indice iniziale di destra.
    rightSize: grandezza del blocco di destra.
     */
    final int neutralize(final short[] n, final int indexleft, final int leftSize, final int indexright, final int rightSize, final short pivot) {
        // Swaps elements above pivot in the left block with elements below pivot in the right
        // block, scanning both upward until one block is used up. Returns -1 when both end
        // together, otherwise the first unscanned index of the block that is left over. Callers
        // tell the two apart by comparing the result with the left block's bounds. Example: left
        // [8,2], right [1,9] and pivot 5 swap 8 and 1, then both scans reach their ends and the
        // result is -1.
        int i = indexleft, j = indexright;
        int leni = indexleft + leftSize;
        int lenj = indexright + rightSize;
        while (true) {
            while (i < leni && n[i] <= pivot) {
                i++;
            }
            while (j < lenj && n[j] >= pivot) {
                j++;
            }
            if (i == leni || j == lenj) {
                break;
            }
            // swap
            short tmp = n[i];
            n[i] = n[j];
            n[j] = tmp;
            i++;
            j++;
            if (i >= leni || j >= lenj) {
                break;
            }
        }
        if (i == leni && j == lenj) {
            return -1;
        } else if (i == leni) {
            return j;
        } else {
            return i;
        }
    }

    /**
     * Selection sort of begins[from..to-1] in ascending order, swapping ends in step so each
     * interval keeps its pair. The arrays hold maxTh entries, which keeps the quadratic cost
     * small.
     */
    private void sortIntervals(int[] begins, int[] ends, int from, int to) {
        // selection sort
        for (int i = from; i < to - 1; i++) {
            int min = begins[i];
            int pos = i;
            for (int j = i + 1; j < to; j++) {
                if (begins[j] < min) {
                    min = begins[j];
                    pos = j;
                }
            }
            if (pos != i) {
                int tmp = begins[i];
                begins[i] = begins[pos];
                begins[pos] = tmp;
                tmp = ends[i];
                ends[i] = ends[pos];
                ends[pos] = tmp;
            }
        }
    }

    /**
     * Static entry the spawned half-tasks use to reach quickSortParallel on the benchmark
     * instance. On resume (pc 1) the target comes from f.getCallee(), and a suspension stores only
     * pc 1.
     */
    static void access$000(QuickSortBlockBenchmark benchmark, short[] n, int gL, int gML, Fiber f)
            throws SuspendableException {
        QuickSortBlockBenchmark target;
        switch (f.pc) {
            case 0:
                target = benchmark;
                break;
            default:
                f.wrongPC();
            case 1:
                // resumed: the callee restores its own arguments
                target = (QuickSortBlockBenchmark) f.getCallee();
                n = null;
                gL = 0;
                gML = 0;
                break;
        }
        target.quickSortParallel(n, gL, gML, f.down());
        switch (f.up()) {
            case 2: {
                State state = new State();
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

    static void access$000(QuickSortBlockBenchmark benchmark, short[] n, int gL, int gML) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Shared state for one block-parallel partition of [left, right]. A packed counter hands out
     * blocks from both ends, and per-id arrays hold each worker's current blocks. Atomic counters
     * add up settled elements, and the l_ and r_ lists gather unfinished blocks for
     * seqNeutralizeThCopy.
     */
    class OBJ {

        int maxTh;
        int left;
        int right;
        int LBLOCKSIZE;
        /**
         * Packed claim counter: the high 16 bits count left blocks taken and the low 16 bits count
         * right blocks. One atomic add therefore claims a side and reads both counts.
         */
        AtomicInteger nextBlock = new AtomicInteger(0);
        private final int c_leftBlock = 65536;
        private final int c_rightBlock = 1;
        private final int c_lowWordMask = 65535;
        private int m_blockCount;
        private int m_blockSize;
        // i blocchi di sinistra rimasti da neutralizzare.
        int[] l_begin;
        int[] l_end;
        int l_count = 0;
        // i blocchi di destra rimasti da neutralizzare.
        int[] r_begin;
        int[] r_end;
        int r_count = 0;
        // Il contatore finale di sinistra
        AtomicInteger atLeftCounter = new AtomicInteger(0);
        // Il contatore finale di destra
        AtomicInteger atRightCounter = new AtomicInteger(0);
        AtomicInteger ids = new AtomicInteger(0);
        /**
         * Each worker's current blocks, indexed by the id from giveMeId. A start of -1 means the
         * worker has no block on that side.
         */
        int[] startL;
        int[] szL;
        int[] startR;
        int[] szR;

        /**
         * Blocks are min(right - left, ten times BLOCKSIZE) long, and their count rounds up. For
         * left 0 and right 1999999, 2000000 / 80960 is 24 with 56960 left over, so m_blockCount is
         * 25 and the claim that reaches it gets 56960 elements.
         */
        public OBJ(int maxTh, int left, int right) {
            this.maxTh = maxTh;
            this.left = left;
            this.right = right;
            LBLOCKSIZE = BLOCKSIZE * 10;
            this.m_blockSize = Math.min(right - left + 0, LBLOCKSIZE);
            this.m_blockCount = (right - left + 1) / m_blockSize + ((right - left + 1) % m_blockSize == 0 ? 0 : 1);
            l_begin = new int[maxTh];
            l_end = new int[maxTh];
            r_begin = new int[maxTh];
            r_end = new int[maxTh];
            startL = new int[maxTh];
            szL = new int[maxTh];
            startR = new int[maxTh];
            szR = new int[maxTh];
        }

        public void incrementLeftCounter(int i) {
            atLeftCounter.addAndGet(i);
        }

        public void incrementRightCounter(int i) {
            atRightCounter.addAndGet(i);
        }

        public int getLeftCounter() {
            return atLeftCounter.get();
        }

        public int getRightCounter() {
            return atRightCounter.get();
        }

        /**
         * Finishes the work the workers left behind. First it pairs leftover left and right blocks
         * with neutralize, adding to local copies of the counters. Then, if one side still has
         * blocks, it moves their elements out of the settled outer region. leftStart and rightEnd
         * bound the middle that still needs partitioning.
         */
        public void seqNeutralizeThCopy(short[] n, short pivot) {
            int leftCounter = atLeftCounter.get();
            int rightCounter = atRightCounter.get();
            int i = 0, j = 0;
            while (i < l_count && j < r_count) {
                int l_size = l_end[i] - l_begin[i] + 1;
                int r_size = r_end[j] - r_begin[j] + 1;
                int index = neutralize(n, l_begin[i], l_size, r_begin[j], r_size, pivot);
                if (index < 0) {
                    // ho esaurito tutto il blocco di sinistra e di destra, 
                    // quindi passo al blocco di destra e di sinistra successivo.
                    leftCounter = leftCounter + l_size;
                    i++;
                    rightCounter = rightCounter + r_size;
                    j++;
                } else if (index <= l_end[i]) {
                    // ho esaurito tutto il blocco di destra, passo al successivo 
                    // e utilizzo quello di sinistra. 
                    rightCounter = rightCounter + r_size;
                    j++;
                    leftCounter = leftCounter + (index - l_begin[i]);
                    l_begin[i] = index;
                } else {
                    leftCounter = leftCounter + l_size;
                    i++;
                    rightCounter = rightCounter + (index - r_begin[j]);
                    r_begin[j] = index;
                }
            }
            int leftStart = left + leftCounter;
            int rightEnd = right - rightCounter;
            int[] midbegins = new int[maxTh];
            midbegins[0] = leftStart;
            int[] midends = new int[maxTh];
            midends[0] = rightEnd;
            int midcount = 0;
            // Leftover left blocks are sorted by start and split at leftStart. Blocks at or after
            // leftStart lie in the middle and are cut out of the midbegins/midends intervals.
            // Blocks below it, including the lower part of a straddling block, have their elements
            // swapped into those intervals. Example: leftStart 100 and block [90, 109] set
            // midbegins[0] to 110 and trim the block to [90, 99].
            if (i < l_count) {
                sortIntervals(l_begin, l_end, i, l_count);
                int starti = l_count;
                for (int fi = i; fi < l_count; fi++) {
                    if (l_end[fi] >= leftStart) {
                        if (l_begin[fi] < leftStart) {
                            midbegins[midcount] = l_end[fi] + 1;
                            l_end[fi] = leftStart - 1;
                            fi++;
                        }
                        starti = fi;
                        break;
                    }
                }
                int c = 0;
                for (int fi = starti; fi < l_count; fi++) {
                    if (midbegins[midcount] == l_begin[fi]) {
                        midbegins[midcount] = l_end[fi] + 1;
                    } else {
                        midends[midcount] = l_begin[fi] - 1;
                        midbegins[midcount + 1] = l_end[fi] + 1;
                        midends[midcount + 1] = rightEnd;
                        midcount++;
                    }
                    l_begin[fi] = -1;
                }
                int midStart = midbegins[c];
                for (int fi = i; fi < starti; fi++) {
                    for (int fij = l_begin[fi]; fij <= l_end[fi]; fij++) {
                        short tmp = n[midStart];
                        n[midStart] = n[fij];
                        n[fij] = tmp;
                        midStart++;
                        if (midStart > midends[c] && c < midcount) {
                            c++;
                            midStart = midbegins[c];
                        }
                    }
                }
            } else if (j < r_count) {
                // Mirror case for leftover right blocks, scanned downward from the highest. Blocks
                // at or below rightEnd are cut out of the middle intervals. Blocks above it,
                // including the upper part of a straddling block, are swapped into the remaining
                // middle positions.
                sortIntervals(r_begin, r_end, j, r_count);
                int endj = j - 1;
                for (int fj = r_count - 1; fj >= j; fj--) {
                    if (r_begin[fj] <= rightEnd) {
                        if (r_end[fj] > rightEnd) {
                            midends[midcount] = r_begin[fj] - 1;
                            r_begin[fj] = rightEnd + 1;
                            fj--;
                        }
                        endj = fj;
                        break;
                    }
                }
                int c = 0;
                for (int fj = endj; fj >= j; fj--) {
                    if (midends[midcount] == r_end[fj]) {
                        midends[midcount] = r_begin[fj] - 1;
                    } else {
                        midbegins[midcount] = r_end[fj] + 1;
                        midends[midcount + 1] = r_begin[fj] - 1;
                        midbegins[midcount + 1] = leftStart;
                        midcount++;
                    }
                    r_begin[fj] = -1;
                }
                int midStart = midbegins[c];
                for (int fj = r_count - 1; fj > endj; fj--) {
                    for (int fji = r_begin[fj]; fji <= r_end[fj]; fji++) {
                        short tmp = n[midStart];
                        n[midStart] = n[fji];
                        n[fji] = tmp;
                        midStart++;
                        if (midStart > midends[c] && c < midcount) {
                            c++;
                            midStart = midbegins[c];
                        }
                    }
                }
            }
        }

        /**
         * Ids are handed out as 0, 1, 2 in call order and index the per-worker arrays of maxTh
         * entries.
         */
        public int giveMeId() {
            int myId = ids.getAndIncrement();
            return myId;
        }

        /**
         * Claims the next block from the left end. leftMic and rightMic are the numbers of left
         * and right blocks claimed so far. A claim holds while their sum stays within
         * m_blockCount, and the claim that makes the sum equal to it takes the short final block.
         * Example: with 3 left and 2 right taken, the counter becomes 4 * 65536 + 2, the sum 6
         * fits within 25, and startL is left + 3 * m_blockSize. The counter never decreases, so
         * once a claim fails, every later claim fails too.
         */
        public boolean giveMeLeft(int myId) {
            int counter = nextBlock.addAndGet(c_leftBlock);
            int leftMic = counter >> 16;
            int rightMic = counter & 0xFFFF;
            if (leftMic + rightMic <= m_blockCount) {
                startL[myId] = left + m_blockSize * (leftMic - 1);
                if (leftMic + rightMic == m_blockCount) {
                    szL[myId] = ((right - left + 1) % m_blockSize == 0 ? m_blockSize : (right - left + 1) % m_blockSize);
                } else {
                    szL[myId] = m_blockSize;
                }
            } else {
                startL[myId] = -1;
            }
            return (startL[myId] != -1);
        }

        /**
         * Claims the next block from the right end, counting downward. With right 1999999 and
         * m_blockSize 80960, the first claim gives startR = 1999999 - 0 - 80960 + 1 = 1919040, the
         * block [1919040, 1999999]. szR is set first because startR depends on it.
         */
        public boolean giveMeRight(int myId) {
            int counter = nextBlock.addAndGet(c_rightBlock);
            //leftblock from 32 to 17, rightblock from 16 to 1
            int leftMic = counter >> 16;
            int rightMic = counter & 0xFFFF;
            if (leftMic + rightMic <= m_blockCount) {
                if (leftMic + rightMic == m_blockCount) {
                    szR[myId] = ((right - left + 1) % m_blockSize == 0 ? m_blockSize : (right - left + 1) % m_blockSize);
                } else {
                    szR[myId] = m_blockSize;
                }
                startR[myId] = right - m_blockSize * (rightMic - 1) - szR[myId] + 1;
            } else {
                startR[myId] = -1;
            }
            return (startR[myId] != -1);
        }

        /**
         * Runs after all workers have finished, and ids.get() bounds the ids that were handed out.
         * For each id, a block with a positive start is appended to the leftover lists, whose
         * counts can reach maxTh.
         */
        public void addRemainingForAll() {
            int maxId = ids.get();
            for (int myId = 0; myId < maxId; myId++) {
                if (startL[myId] > 0) {
                    l_begin[l_count] = startL[myId];
                    l_end[l_count] = startL[myId] + szL[myId] - 1;
                    l_count++;
                }
                if (startR[myId] > 0) {
                    r_begin[r_count] = startR[myId];
                    r_end[r_count] = startR[myId] + szR[myId] - 1;
                    r_count++;
                }
            }
        }
    }

}
