/*
 * Runs a fixed set of sorting variants at the same time on separate copies of one input, and the
 * first variant to finish claims the result through a shared atomic flag. runIteration opens a
 * finish scope and spawns one async task per Sort instance. Every comparison a variant makes goes
 * through the counting helpers in Sort, which sometimes poll the flag and set earlyReturn so the
 * algorithm unwinds. After the scope closes, the per-variant comparison counts are added into
 * VersionSortConfig. cleanupIteration then clears the flag, the counters and earlyReturn on the
 * static, reused instances so the next iteration starts fresh.
 */
package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bug Description: No interaction among multiple parallel versions of a sort algorithm.
 * Solution Approach: Parallel or eager execution of variants of sort algorithm willing to declare result.
 * Benchmark Source: SIR: VersionSort
 */
public class VersionSortHjManualAbortBenchmark extends Benchmark {

    /**
     * Private constructor, so within the shown code the only instance is the one main creates and
     * hands to the runner.
     */
    private VersionSortHjManualAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new VersionSortHjManualAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Picks the fork-join runtime by setting the system property before any task is spawned in
        // runIteration.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);

        // Fills the static configuration used later: DATA_ARRAY, the granularity the comparison
        // helpers poll by, and the debug flag that turns on validation.
        VersionSortConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        VersionSortConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {

        // The shared input is only read here; each task sorts its own copy, so every variant
        // starts from the same unsorted data.
        final int[] dataArray = VersionSortConfig.DATA_ARRAY;
        // start the computation
        ModuleZ.finish(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
                // spawn all the sort algorithms in parallel
                final Sort[] sortInstances = Sort.sortInstances;
                // One async task per variant; sortInstance is a final local, so each task's
                // anonymous class captures its own variant.
                for (int i = 0; i < sortInstances.length; i++) {
                    final Sort sortInstance = sortInstances[i];
                    Module1.async(new HjSuspendable() {
                        @Override
                        public void run() throws SuspendableException {
                            // the first variant aborting the remaining siblings
                            // wins and prevents the execution of the remaining siblings.
                            // so return early if we are a late comer
                            if (Sort.resultFound.get()) {
                                // A task that starts after some variant has already won skips the
                                // copy and the sort, so its counter keeps the zero left by reset.
                                return;
                            }
                            // Each variant needs a private copy because the variants permute their
                            // arrays at the same time and would corrupt one shared array.
                            final int[] newArray = Arrays.copyOf(dataArray, dataArray.length);
                            // sort, The sort algorithm has to make sure that all cases are covered
                            sortInstance.sort(newArray); // the sorting must abort in case another variant won
                            // if we are the first, cancel all the siblings
                            boolean success = Sort.resultFound.compareAndSet(false, true);
                            // compareAndSet lets exactly one task move the flag from false to
                            // true. A variant that returned early only did so after reading the
                            // flag as true, so its compareAndSet fails; the winner is therefore a
                            // variant that ran to completion.
                            if (success) {
                                // result found
                                System.out.println(sortInstance.name() + " returned result!");
                            }
                            // Validation runs only in debug mode and only for variants that
                            // finished. An aborted copy is left partly sorted and would fail the
                            // check for no real reason.
                            if (!sortInstance.earlyReturn && VersionSortConfig.debug) {
                                // early return means the algorithm was stopped due to a different algorithm having
                                // finished first. This is fine if another algorithm was faster.
                                boolean sortValid = VersionSortConfig.valid(newArray);
                                if (!sortValid) {
                                    System.out.println("ERROR: Sorting invalid for " + sortInstance.name());
                                }
                            }

                        }
                    });
                }
            }
        });
        // done computing; accumulate the comparison counts
        final Sort[] sortInstances = Sort.sortInstances;
        // Runs after the finish block returns, adding each variant's comparison count, whether it
        // won, lost or was aborted, to the running total in VersionSortConfig.
        for (final Sort sortInstance : sortInstances) {
            VersionSortConfig.increment(sortInstance.counter.get());
        }
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // Config cleanup runs first, then the shared per-iteration state is cleared.
        VersionSortConfig.cleanup(this);

        // reset
        Sort.resultFound.set(false);
        // The instances are static and reused. If earlyReturn stayed true, every variant would
        // stop after its first polled comparison in the next iteration, so reset clears it along
        // with the counter.
        for (final Sort sortInstance : Sort.sortInstances) {
            sortInstance.reset();
        }
    }

    /**
     * Base for the variants. The counter is incremented and the abort flag is polled only inside
     * lt, le, gt, ge and eq, so a subclass must compare through them. The subclass must also test
     * earlyReturn itself and return, because the helpers only set the flag and never stop the
     * algorithm.
     */
    abstract static class Sort {

        /**
         * Private constructor: only classes nested in the enclosing benchmark can extend Sort.
         */
        private Sort() {
        }

        protected abstract String name();

        protected abstract void sort(int[] arr);

        /**
         * Shared by all variants and all tasks. False means no variant has finished in this
         * iteration; the winning task sets it and cleanupIteration clears it.
         */
        protected static final AtomicBoolean resultFound = new AtomicBoolean(false);
        /**
         * The 17 variants raced in every iteration. runIteration spawns one task per entry, and
         * the same objects carry their counters and flags from one iteration to the next.
         */
        protected static final Sort[] sortInstances = {
                new BitonicSort(),
                new BubbleSort(),
                new CocktailSort(),
                new CombSort(),
                new CycleSort(),
                new HeapSort(),
                new InsertionSort(),
                new MergeSort(),
                new OddEvenSort(),
                new PancakeSort(),
                new QuickSort(),
                new RadixSort(),
                new SelectionSort(),
                new SeveralUniqueSort(),
                new ShellSort(),
                new SiftSort(),
                new StoogeSort()
        };

        /**
         * Comparison count for this variant; runIteration reads it after the tasks finish and
         * reset clears it.
         */
        private final ThreadLocalCounter counter = new ThreadLocalCounter();
        /**
         * Countdown of comparisons until the next poll of resultFound, refilled from the
         * configured granularity after each poll. With granularity 4, g goes 3, 2, 1, 0, so the
         * flag is read on every fourth comparison.
         */
        private int g = VersionSortConfig.granularity;  // granularity check

        /**
         * Set only by checkGranularity once the flag is seen as true. The algorithms test it to
         * unwind, and runIteration tests it to skip validation of a partial result.
         */
        protected boolean earlyReturn = false;

        protected void reset() {
            counter.reset();
            earlyReturn = false;
        }

        /**
         * Every helper does the same three things: count, maybe poll, then return the plain int
         * comparison. The polling side effect is why the algorithms test earlyReturn soon after
         * comparing.
         */
        protected final boolean lt(final int i, final int j) {
            counter.increment();
            checkGranularity();
            return i < j;
        }

        protected final boolean le(final int i, final int j) {
            counter.increment();
            checkGranularity();
            return i <= j;
        }

        protected final boolean gt(final int i, final int j) {
            counter.increment();
            checkGranularity();
            return i > j;
        }

        protected final boolean ge(final int i, final int j) {
            counter.increment();
            checkGranularity();
            return i >= j;
        }

        protected final boolean eq(final int i, final int j) {
            counter.increment();
            checkGranularity();
            return i == j;
        }

        /**
         * Spacing the polls keeps comparisons from reading the shared atomic every time. The <= 0
         * test also covers a granularity of zero or less: g then drops to zero or below on each
         * call, so the flag is polled on every comparison.
         */
        private void checkGranularity() {
            final int granularityValue = --g;
            if (granularityValue <= 0) {
                // cooperative checking of whether to abort or not
                if (resultFound.get()) {
                    // the result is known, stop
                    earlyReturn = true;
                }
                // The budget is refilled whether or not the flag was set, so comparisons made
                // while unwinding are still counted and polled normally.
                g = VersionSortConfig.granularity;
            }
        }
    }

    /**
     * Recursive bitonic network: the first half is sorted ascending and the second half
     * descending, which forms a bitonic run that bitonicMerge then orders in direction dir. Halves
     * are taken with n / 2 at every level.
     */
    private static class BitonicSort extends Sort {
        private static final boolean ASCENDING = true;
        private static final boolean DESCENDING = false;

        @Override
        protected String name() {
            return "BitonicSort";
        }

        @Override
        public void sort(final int[] a) {
            // Starts with the whole array and direction true, meaning ascending.
            bitonicSort(a, 0, a.length, true);
        }

        private void bitonicSort(final int[] a, final int lo, final int n, final boolean dir) {
            if (n > 1) {
                final int k = n / 2;
                bitonicSort(a, lo, k, ASCENDING);
                // Checked between the two halves, so an abort signalled in the first half skips
                // the second half and the merge.
                if (earlyReturn) {
                    return;
                }
                bitonicSort(a, lo + k, k, DESCENDING);
                if (earlyReturn) {
                    return;
                }
                bitonicMerge(a, lo, n, dir);
            }
        }

        /**
         * Has no abort check of its own; it is always the last step of bitonicSort, so the
         * recursion above it checks earlyReturn once it returns.
         */
        private void bitonicMerge(final int[] a, final int lo, final int n, final boolean dir) {
            if (n > 1) {
                final int k = n / 2;
                for (int i = lo; i < lo + k; i++) {
                    final int j = i + k;
                    // Swaps when the comparison result matches the direction. With dir true,
                    // a[i]=5 and a[j]=2 give gt true, so they are swapped to 2 and 5. With dir
                    // false, the pair is swapped whenever a[i] <= a[j].
                    if (dir == gt(a[i], a[j])) {
                        final int h = a[i];
                        a[i] = a[j];
                        a[j] = h;
                    }
                }
                bitonicMerge(a, lo, k, dir);
                bitonicMerge(a, lo + k, k, dir);
            }
        }
    }

    private static class BubbleSort extends Sort {
        @Override
        protected String name() {
            return "BubbleSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            bubbleSort(dataArray);
        }

        private void bubbleSort(final int[] a) {
            // Decrement-then-test gives i from length-1 down to 0, and each pass bubbles the
            // largest value left in a[0..i] up to index i. For length 4, i takes 3, 2, 1, 0.
            for (int i = a.length; --i >= 0; ) {
                for (int j = 0; j < i; ++j) {
                    if (gt(a[j], a[j + 1])) {
                        final int T = a[j];
                        a[j] = a[j + 1];
                        a[j + 1] = T;
                    }
                    // Tested after every comparison, so a pass stops within one comparison of the
                    // poll that set the flag.
                    if (earlyReturn) {
                        return;
                    }
                }
            }
        }
    }

    private static class CocktailSort extends Sort {
        @Override
        protected String name() {
            return "CocktailSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            bubbleSort(dataArray);
        }

        private void bubbleSort(final int[] a) {
            int limit = a.length;
            int st = -1;
            // Each round moves st up by one and limit down by one before the passes. For length 5
            // the first round has st=0 and limit=4: the forward pass compares pairs j,j+1 for j
            // from 0 to 3, and the backward pass goes from j=3 down to 0.
            while (st < limit) {
                st++;
                limit--;
                boolean flipped = false;
                int j;
                for (j = st; j < limit; ++j) {
                    if (gt(a[j], a[j + 1])) {
                        final int T = a[j];
                        a[j] = a[j + 1];
                        a[j + 1] = T;
                        flipped = true;
                    }
                    if (earlyReturn) {
                        return;
                    }
                }
                // A forward pass with no swap means the window is already in order, so the sort
                // ends here without the backward pass.
                if (!flipped) {
                    return;
                }
                for (j = limit; --j >= st; ) {
                    if (gt(a[j], a[j + 1])) {
                        final int T = a[j];
                        a[j] = a[j + 1];
                        a[j + 1] = T;
                        flipped = true;
                    }
                    if (earlyReturn) {
                        return;
                    }
                }
                if (!flipped) {
                    return;
                }
            }
        }
    }

    private static class CombSort extends Sort {
        @Override
        protected String name() {
            return "CombSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            combSort(dataArray);
        }

        private void combSort(final int[] input) {
            int gap = input.length;
            boolean swapped = true;
            // Keeps looping after the gap reaches 1 until a whole pass makes no swap.
            while (gap > 1 || swapped) {
                if (gap > 1) {
                    // The compound assignment narrows implicitly, as gap = (int) (gap / 1.3). A
                    // gap of 10 shrinks 10, 7, 5, 3, 2, 1.
                    gap /= 1.3;
                }
                swapped = false;
                for (int i = 0; i + gap < input.length; ++i) {
                    if (gt(input[i], input[i + gap])) {
                        final int t = input[i];
                        input[i] = input[i + gap];
                        input[i + gap] = t;
                        swapped = true;
                    }
                    if (earlyReturn) {
                        return;
                    }
                }
            }
        }
    }

    private static class CycleSort extends Sort {
        @Override
        protected String name() {
            return "CycleSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            cycleSort(dataArray);
        }

        /**
         * For each start index cs, counts the later values smaller than seeker to find seeker's
         * final slot, writes it there, and keeps placing each displaced value until the cycle
         * closes back at cs. Returns the number of writes, or 0 on abort; sort ignores the result.
         */
        private int cycleSort(final int[] input) {
            int writes = 0;
            for (int cs = 0; cs < input.length - 1; ++cs) {
                int seeker = input[cs];
                int pos = cs;
                for (int i = cs + 1; i < input.length; ++i) {
                    if (lt(input[i], seeker)) {
                        pos++;
                    }
                    if (earlyReturn) {
                        return 0;
                    }
                }
                if (pos != cs) {
                    // Steps past copies of the same value already in place, so duplicates land in
                    // the next free slot and are not swapped endlessly.
                    while (seeker == input[pos]) {
                        pos += 1;
                    }
                    seeker = set(input, seeker, pos);
                    writes++;
                    while (pos != cs) {
                        pos = cs;
                        for (int i = cs + 1; i < input.length; ++i) {
                            if (lt(input[i], seeker)) {
                                pos += 1;
                            }
                        }
                        while (seeker == input[pos]) {
                            pos += 1;
                        }
                        seeker = set(input, seeker, pos);
                        writes++;
                    }
                }
            }
            return writes;
        }

        // stores data at ndx and returns the value previously there
        private int set(final int[] array, final int data, final int ndx) {
            // The return value array[ndx] is evaluated before the finally block stores data. With
            // array[2]=7 and data=3, the call returns 7 and leaves array[2] equal to 3.
            try {
                return array[ndx];
            } finally {
                array[ndx] = data;
            }
        }
    }

    private static class HeapSort extends Sort {
        /**
         * Last index still inside the heap. It is shared between heapSort and heapify through the
         * instance, so a HeapSort object can run only one sort at a time.
         */
        private int total = 0;

        @Override
        protected String name() {
            return "HeapSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            heapSort(dataArray);
        }

        public void heapSort(final int[] arr) {
            // complexity O(n*log n)
            // converts the array into a heap, where the largest element is in the root,
            // exchanges the root and the last element of the heap
            // and restores the heap on the remaining elements
            //
            // i/2 is the parent of i, i*2 the left child and i*2 + 1 the right child

            // total is the last index of the heap
            total = arr.length - 1;

            // rearrange the array elements to follow heap data structure
            for (int i = total / 2; i >= 0; i--) {
                // Builds the heap by sifting down from index total/2 back to the root; the abort
                // check comes after each sift.
                heapify(arr, i);
                if (earlyReturn) {
                    return;
                }
            }

            // sort the arrays
            for (int i = total; i > 0; i--) {
                // Moves the current maximum from the root to index i. Decrementing total next
                // keeps heapify away from the sorted tail.
                HeapSort.swap(arr, 0, i);
                total--;

                heapify(arr, 0);
                if (earlyReturn) {
                    return;
                }
            }
        }

        /**
         * Recursive sift-down using 2i and 2i+1 as children, bounded by total. The node is swapped
         * with its larger child and the sift continues from there until no child is greater. There
         * is no abort check inside; the callers check after each call.
         */
        private void heapify(final int arr[], final int i) {
            int lft = i * 2;
            final int rgt = lft + 1;
            int grt = i;

            if (lft <= total && gt(arr[lft], arr[grt])) {
                grt = lft;
            }
            if (rgt <= total && gt(arr[rgt], arr[grt])) {
                grt = rgt;
            }

            if (grt != i) {
                HeapSort.swap(arr, i, grt);
                heapify(arr, grt);
            }
        }

        private static void swap(final int arr[], final int a, final int b) {
            final int tmp = arr[a];
            arr[a] = arr[b];
            arr[b] = tmp;
        }
    }

    private static class InsertionSort extends Sort {
        @Override
        protected String name() {
            return "InsertionSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            insertionSort(dataArray);
        }

        private void insertionSort(final int[] a) {

            // Shifts the larger predecessors of B one slot right and drops B into the gap. The
            // abort check comes only after B is written, so an aborted array is still a
            // permutation of the input.
            for (int i = 1; i < a.length; ++i) {
                int j = i;
                final int B = a[i];
                while ((j > 0) && gt(a[j - 1], B)) {
                    a[j] = a[j - 1];
                    j--;
                }
                a[j] = B;
                if (earlyReturn) {
                    return;
                }
            }
        }
    }

    private static class MergeSort extends Sort {
        @Override
        protected String name() {
            return "MergeSort";
        }

        @Override
        public void sort(final int[] a) {
            // Bounds are inclusive. An empty array gives hi = -1, which the lo >= hi test returns
            // on at once.
            sort(a, 0, a.length - 1);
        }

        void sort(final int[] a, final int lo0, final int hi0) {
            int lo = lo0;
            int hi = hi0;

            if (lo >= hi) {
                return;
            }
            final int mid = (lo + hi) / 2;
            sort(a, lo, mid);

            if (earlyReturn) {
                return;
            }

            sort(a, mid + 1, hi);
            if (earlyReturn) {
                return;
            }

            // In-place merge of a[lo..end_lo] and a[start_hi..hi]. When the right head is not
            // smaller, it is inserted before a[lo] and the left run shifts one step right. Example
            // [1,4,2,3]: 1 stays; 2 is inserted giving [1,2,4,3]; then 3 is inserted giving
            // [1,2,3,4].
            int end_lo = mid;
            int start_hi = mid + 1;
            while ((lo <= end_lo) && (start_hi <= hi)) {
                if (lt(a[lo], a[start_hi])) {
                    lo++;
                } else {
                    final int T = a[start_hi];
                    for (int k = start_hi - 1; k >= lo; k--) {
                        a[k + 1] = a[k];
                    }
                    a[lo] = T;
                    lo++;
                    end_lo++;
                    start_hi++;
                }
            }
        }
    }

    private static class OddEvenSort extends Sort {
        @Override
        protected String name() {
            return "OddEvenSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            oddEvenSort(dataArray);
        }

        /**
         * Alternates pairs that start at odd indices with pairs that start at even indices. Any
         * swap clears sorted, so rounds repeat until a full round swaps nothing.
         */
        private void oddEvenSort(final int[] dataArray) {
            boolean sorted = false;
            while (!sorted) {
                sorted = true;
                for (int i = 1; i < dataArray.length - 1; i += 2) {
                    if (gt(dataArray[i], dataArray[i + 1])) {
                        final int temp = dataArray[i];
                        dataArray[i] = dataArray[i + 1];
                        dataArray[i + 1] = temp;
                        sorted = false;
                    }
                    if (earlyReturn) {
                        return;
                    }
                }
                for (int i = 0; i < dataArray.length - 1; i += 2) {
                    if (gt(dataArray[i], dataArray[i + 1])) {
                        final int temp = dataArray[i];
                        dataArray[i] = dataArray[i + 1];
                        dataArray[i + 1] = temp;
                        sorted = false;
                    }
                    if (earlyReturn) {
                        return;
                    }
                }
            }
        }
    }

    private static class PancakeSort extends Sort {
        @Override
        protected String name() {
            return "PancakeSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            pancakeSort(dataArray, dataArray.length);
        }

        private void pancakeSort(final int[] arr, final int n) {
            // Each round flips the largest of the first curr_size values to the front, then flips
            // it down to index curr_size-1. For [3,1,2]: flip(2) gives [2,1,3], then with size 2
            // flip(1) gives [1,2,3].
            for (int curr_size = n; curr_size > 1; --curr_size) {
                final int mi = findMax(arr, curr_size);
                // On abort findMax returns a partial index, so this check comes before the index
                // is used for flipping.
                if (earlyReturn) {
                    return;
                }
                if (mi != curr_size - 1) {
                    flip(arr, mi);
                    flip(arr, curr_size - 1);
                }
            }
        }

        private int findMax(final int[] arr, final int n) {
            int mi = 0;
            for (int i = 0; i < n; ++i) {
                if (gt(arr[i], arr[mi])) {
                    mi = i;
                }
                if (earlyReturn) {
                    return mi;
                }
            }
            return mi;
        }

        /**
         * Reverses arr[0..i] inclusive. i is a parameter copy, so moving it inward does not affect
         * the caller.
         */
        private void flip(final int[] arr, int i) {
            for (int start = 0; start < i; start++, i--) {
                final int temp = arr[start];
                arr[start] = arr[i];
                arr[i] = temp;
            }
        }
    }

    private static class QuickSort extends Sort {
        @Override
        protected String name() {
            return "QuickSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            recursiveQuickSort(dataArray, 0, dataArray.length - 1);
        }

        /**
         * partition returns the first index of the upper part. Recursion covers [startIdx, idx-1]
         * and [idx, endIdx], and each side is skipped when it holds fewer than two elements.
         */
        private void recursiveQuickSort(final int[] array, final int startIdx, final int endIdx) {
            final int idx = partition(array, startIdx, endIdx);

            if (startIdx < (idx - 1)) {
                recursiveQuickSort(array, startIdx, idx - 1);
                if (earlyReturn) {
                    return;
                }
            }
            if (endIdx > idx) {
                recursiveQuickSort(array, idx, endIdx);
                if (earlyReturn) {
                    return;
                }
            }
        }

        /**
         * Hoare-style partition with the first element as pivot. Both scans stop on values equal
         * to the pivot, so equal values are swapped too. For [3,1,4,2]: 3 and 2 swap to give
         * [2,1,4,3], the scans cross, and 2 is returned, splitting into [2,1] and [4,3].
         */
        private int partition(final int[] array, int left, int right) {
            final int pivot = array[left];
            while (left <= right) {
                while (lt(array[left], pivot)) {
                    left++;
                }
                while (gt(array[right], pivot)) {
                    right--;
                }
                if (left <= right) {
                    final int tmp = array[left];
                    array[left] = array[right];
                    array[right] = tmp;
                    left++;
                    right--;
                }
            }
            return left;
        }
    }

    private static class RadixSort extends Sort {
        @Override
        protected String name() {
            return "RadixSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            radixSort(dataArray);
        }

        /**
         * Least-significant-digit radix sort with decimal buckets: one stable counting pass per
         * digit, from ones upward. Values must be non-negative, because a negative value gives a
         * negative remainder and so a negative bucket index. The index loops also compare through
         * lt and ge, so they count and poll too.
         */
        private void radixSort(final int[] a) {
            int m = a[0];
            int exp = 1;
            final int n = a.length;
            final int numBuckets = 10;
            final int[] b = new int[n];

            int i;
            for (i = 1; i < n; ++i) {
                if (gt(a[i], m)) {
                    m = a[i];
                }
            }
            if (earlyReturn) {
                return;
            }

            final int[] bucket = new int[numBuckets];

            // Runs one pass per decimal digit of the maximum. For m=345, exp takes 1, 10 and 100;
            // at 1000 the quotient is 0 and the loop ends.
            while (m / exp > 0) {
                Arrays.fill(bucket, 0);

                for (i = 0; lt(i, n); ++i) {
                    final int bucketIndex = (a[i] / exp) % 10;
                    ++bucket[bucketIndex];
                }

                // The prefix sums turn the bucket counts into end positions: bucket[d] becomes the
                // number of values whose digit is at most d.
                for (i = 1; i < numBuckets; ++i) {
                    bucket[i] += bucket[i - 1];
                }

                // Filling from the back while pre-decrementing end positions keeps values with
                // equal digits in their previous order. The next digit's pass depends on that.
                for (i = n - 1; ge(i, 0); --i) {
                    final int bucketIndex = (a[i] / exp) % 10;
                    final int bIndex = --bucket[bucketIndex];
                    b[bIndex] = a[i];
                }

                // Aborting before the copy-back leaves a in the state of the previous complete
                // pass.
                if (earlyReturn) {
                    return;
                }

                for (i = 0; lt(i, n); ++i) {
                    a[i] = b[i];
                }

                if (earlyReturn) {
                    return;
                }

                exp *= 10;
            }
        }
    }

    private static class SelectionSort extends Sort {
        @Override
        protected String name() {
            return "SelectionSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            selectionSort(dataArray);
        }

        private void selectionSort(final int[] a) {
            // The abort check comes at the top of each step, after the previous swap, so an
            // aborted array is still a permutation of the input.
            for (int i = 0; i < a.length; ++i) {
                if (earlyReturn) {
                    return;
                }
                int min = i;
                for (int j = i + 1; j < a.length; ++j) {
                    if (lt(a[j], a[min])) {
                        min = j;
                    }
                }
                final int T = a[min];
                a[min] = a[i];
                a[i] = T;
            }
        }
    }

    private static class SeveralUniqueSort extends Sort {
        @Override
        protected String name() {
            return "SeveralUniqueSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            severalUniqueSort(dataArray);
        }

        /**
         * Each pass carries the highest value seen so far. Smaller values are moved down to
         * SwapIndex and the high value is pushed after them, so copies of the maximum collect at
         * the end of the range. EndIndex then shrinks to just before them. For [3,1,3,2] the first
         * pass gives [1,2,3,3] with EndIndex 1.
         */
        public void severalUniqueSort(final int[] Element) {
            int Position, NewValue, HighValue, SwapIndex = 0, EndIndex = Element.length - 1;
            do {
                HighValue = 0;
                Position = -1;
                while (Position < EndIndex) {
                    NewValue = Element[++Position];
                    if (lt(NewValue, HighValue)) {
                        Element[SwapIndex++] = NewValue;
                        Element[Position] = HighValue;
                    }

                    if (earlyReturn) {
                        return;
                    }

                    if (gt(NewValue, HighValue)) {
                        HighValue = Element[SwapIndex = Position];
                    }

                    if (earlyReturn) {
                        return;
                    }
                }
                // The next pass stops before the block of maxima just placed. The loop ends once
                // the scan finishes below SwapIndex.
                EndIndex = SwapIndex - 1;
            } while (Position >= SwapIndex);
        }
    }

    private static class ShellSort extends Sort {
        @Override
        protected String name() {
            return "ShellSort";
        }

        @Override
        public void sort(final int[] dataArray) {
            shell(dataArray);
        }

        private void shell(final int[] dataArray) {
            // Gaps start at half the length and shrink by a factor of 5/11, truncated. The special
            // case maps 2 to 1, because 2 * 5/11 truncates to 0 and would skip the final gap-1
            // insertion pass. For length 10 the gaps are 5, 2, 1.
            int increment = dataArray.length / 2;
            while (increment > 0) {
                for (int i = increment; i < dataArray.length; i++) {
                    int j = i;
                    final int temp = dataArray[i];
                    while ((j >= increment) && gt(dataArray[j - increment], temp)) {
                        dataArray[j] = dataArray[j - increment];
                        j = j - increment;
                        if (earlyReturn) {
                            return;
                        }
                    }
                    dataArray[j] = temp;
                }
                increment = (increment == 2) ? 1 : (int) (increment * (5.0 / 11));
            }
        }
    }

    private static class SiftSort extends Sort {
        @Override
        protected String name() {
            return "SiftSort";
        }

        @Override
        public void sort(final int[] l1) {
            int mean = 0;
            for (final int i : l1) {
                mean += i;
            }
            // The first split value is the integer mean of the whole array. [5,1,4,2] sums to 12,
            // so the split is 3.
            sift(l1, 0, l1.length - 1, mean / l1.length);
        }

        private void sift(final int[] l1, final int left, final int right, final int sum) {
            if (right - left < 1) {
                return;
            }

            int i = left, j = right;

            // Values at or below the split value are swapped toward i and those above stay past j.
            // Each recursive call takes the integer mean of its own part as its split value.
            while (i < j) {
                // For [5,1,4,2] with split 3: 2 is swapped to the front, then the scan stops at
                // i=1, leaving [2,1,4,5]. The parts [2,1] and [4,5] then recurse with splits 1 and
                // 4.
                if (le(l1[j], sum)) {
                    while (i < j && lt(l1[i], sum)) {
                        i++;
                    }
                    final int hold = l1[i];
                    l1[i] = l1[j];
                    l1[j--] = hold;
                } else {
                    j--;
                }

                if (earlyReturn) {
                    return;
                }
            }

            // The left part includes index i. Each side recurses only if it spans at least two
            // elements, which the right - left < 1 test enforces.
            if (i > left) {
                sift(l1, left, i, rangeMean(l1, left, i));
            }
            if (i + 1 < right) {
                sift(l1, i + 1, right, rangeMean(l1, i + 1, right));
            }
        }

        /**
         * Bounds are inclusive; the integer division truncates toward zero.
         */
        private static int rangeMean(final int[] l1, final int from, final int to) {
            int total = 0;
            for (int k = from; k <= to; k++) {
                total += l1[k];
            }
            return total / (to - from + 1);
        }
    }

    private static class StoogeSort extends Sort {
        @Override
        protected String name() {
            return "StoogeSort";
        }

        @Override
        public void sort(final int[] a) {
            stoogeSort(a, 0, a.length - 1);
        }

        /**
         * Orders the two end values, then sorts the first two-thirds, the last two-thirds, and the
         * first two-thirds again. For lo=0 and hi=4, third is 1, giving ranges [0,3], [1,4] and
         * [0,3]. Ranges of two or fewer elements stop after the end swap.
         */
        void stoogeSort(final int[] a, final int lo, final int hi) {
            if (gt(a[lo], a[hi])) {
                final int T = a[lo];
                a[lo] = a[hi];
                a[hi] = T;
            }
            if (lo + 1 >= hi) {
                return;
            }
            final int third = (hi - lo + 1) / 3;
            stoogeSort(a, lo, hi - third);

            // Checked between the three recursive calls, so an abort skips the remaining passes.
            if (earlyReturn) {
                return;
            }

            stoogeSort(a, lo + third, hi);

            if (earlyReturn) {
                return;
            }

            stoogeSort(a, lo, hi - third);

            if (earlyReturn) {
                return;
            }
        }
    }
}
