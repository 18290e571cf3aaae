/*
 * Benchmarks an in-place quicksort of a large random short array in one of four modes chosen by
 * command-line flags: plain sequential recursion, task-parallel recursion over a sequential
 * partition, and two task-parallel recursions whose partition step is itself split across tasks.
 * runIteration runs the chosen sort inside one Module0.finish and then checks the order with
 * verify, and cleanupIteration refills the array so each iteration sorts fresh data. The methods
 * with a pc switch take a Fiber: the switch picks a fresh start or a resume, calls go through
 * fiber.down(), and fiber.up() decides whether to save locals into a State, reload them, or
 * return. Each parallel partition call shares one OBJ among its block tasks, which record how many
 * elements they placed and which intervals they left unresolved; OBJ.seqNeutralizeThCopy settles
 * those intervals before a final partitionSequential over the unresolved middle.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I3;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.State;

public class QuickSortBenchmark extends Benchmark {

    public static final boolean $isWoven = true;

    /**
     * Array sorted in place by every mode; verify and generateNumbers also read it, always over
     * indices 0 to length-1.
     */
    short numbers[];
    private short[] buffer;

    /**
     * Ranges with right-left below this go straight to quickSortSequential in all three parallel
     * sorts; initialize sets it to length/8, so the default 100,000,000 elements gives 12,500,000.
     */
    private int SORT_THRESHOLD;
    private int MERGE_THRESHOLD;
    /**
     * Element count, 100,000,000 unless -len gives another; the loops and the root sort range use
     * this rather than numbers.length.
     */
    int length = 100000000;
    /**
     * Block granularity for the parallel partitions: a range with right-left under 1024 is
     * partitioned sequentially, and the task counts are derived from
     * (right-left)/BLOCKSIZE/ADJUST.
     */
    private int BLOCKSIZE = 1024;
    private int ADJUST = 1000;

    private int seq = 2; // 0 - combined, 1 - sequential, 2 - parallel, 3 - parallel with af

    /**
     * Worker count read from the numWorkers property; partitionParallelAF spawns exactly this many
     * block tasks and partitionParallel uses it as an upper bound for maxTh.
     */
    int maxNumThreads;

    private QuickSortBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new QuickSortBenchmark());
    }

    /**
     * Pivot helpers: the sorts take the midpoint of the smallest and largest of three sampled
     * values, not the median.
     */
    private static short min(short a, short b, short c) {
        return (short) Math.min(a, Math.min(b,c));
    }

    private static short max(short a, short b, short c) {
        return (short) Math.max(a, Math.max(b,c));
    }

    @Override
    public void initialize(String[] args) {

        // Selects the "simt" runtime and then reads the configured worker count, which bounds how
        // many block tasks the partitions create.
        HjSystemProperty.runtime.setProperty("simt");
        maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());

        // Flags are case-insensitive and read left to right, so the last mode flag wins; -len
        // consumes the next argument, is ignored when it comes last, and a non-numeric value
        // throws NumberFormatException.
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
            } else if (argName.equalsIgnoreCase("-comb")) {
                seq = 0;
            } else if (argName.equalsIgnoreCase("-af")) {
                seq = 3;
            }
        }

        // Thresholds and both arrays depend on length, so they are set only after every flag has
        // been read; generateNumbers then fills numbers.
        SORT_THRESHOLD = MERGE_THRESHOLD = length / 8;
        buffer = new short[length];
        numbers = new short[length];
        generateNumbers();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "VectorLength", length);
    }

    /**
     * Runs one sort in the mode chosen by seq and verifies the result. The sequential mode
     * completes in one call; the parallel modes wrap their root call in a task run under
     * Module0.finish, and because that finish can pause, resumePc holds the pc to resume at (1
     * combined, 2 parallel, 3 af).
     */
    @Override
    public void runIteration(final Fiber fiber) throws SuspendableException {
        HjSuspendable sortTask;
        int resumePc;
        // pc 0 is a fresh start; pc 1 to 3 are resumes after a pause in the finish, and any other
        // pc goes to fiber.wrongPC.
        switch (fiber.pc) {
            case 0:
                if (seq == 0) {
                    System.out.println("Parallel sort, seq partition");
                    // Root task for the combined mode: sorts the whole array with
                    // quickSortParallelS, which partitions sequentially and spawns tasks for the
                    // two sides.
                    sortTask = new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void run(Fiber fiber) throws SuspendableException {
                            short[] taskArray;
                            int taskLeft;
                            int taskRight;
                            switch (fiber.pc) {
                                case 0:
                                    taskArray = numbers;
                                    taskLeft = 0;
                                    taskRight = length - 1;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    taskArray = null;
                                    taskLeft = 0;
                                    taskRight = 0;
                                    break;
                            }
                            // Passing fiber.down() lets the callee pause; its own pc switch
                            // chooses between a fresh start with these arguments and a resume from
                            // its saved state, which is why the resume case passes null and zeros.
                            quickSortParallelS(taskArray, taskLeft, taskRight, fiber.down());
                            // On code 2 the callee paused and nothing is saved yet, so this task
                            // records pc 1 in a new State so the next run re-enters at case 1; on
                            // code 3 it returns without saving anything.
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3:
                                    return;
                                default:
                                    return;
                            }
                        }

                        @Override
                        public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    // Resume pc for this mode, stored in the State if the finish pauses.
                    resumePc = 1;
                } else if (seq == 1) {
                    System.out.println("Sequential sort");
                    // Runs without tasks, so it verifies and returns at once and never reaches the
                    // finish.
                    quickSortSequential(numbers, 0, length - 1);
                    verify();
                    return;
                } else if (seq == 2) {
                    System.out.println("Parallel sort, parallel partition");
                    sortTask = new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void run(Fiber fiber) throws SuspendableException {
                            short[] taskArray;
                            int taskLeft;
                            int taskRight;
                            switch (fiber.pc) {
                                case 0:
                                    taskArray = numbers;
                                    taskLeft = 0;
                                    taskRight = length - 1;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    taskArray = null;
                                    taskLeft = 0;
                                    taskRight = 0;
                                    break;
                            }
                            quickSortParallel(taskArray, taskLeft, taskRight, fiber.down());
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3:
                                    return;
                                default:
                                    return;
                            }
                        }

                        @Override
                        public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    resumePc = 2;
                } else if (seq == 3) {
                    System.out.println("Parallel sort, parallel partition with af");
                    sortTask = new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void run(Fiber fiber) throws SuspendableException {
                            short[] taskArray;
                            int taskLeft;
                            int taskRight;
                            switch (fiber.pc) {
                                case 0:
                                    taskArray = numbers;
                                    taskLeft = 0;
                                    taskRight = length - 1;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    taskArray = null;
                                    taskLeft = 0;
                                    taskRight = 0;
                                    break;
                            }
                            quickSortParallelAF(taskArray, taskLeft, taskRight, fiber.down());
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3:
                                    return;
                                default:
                                    return;
                            }
                        }

                        @Override
                        public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    resumePc = 3;
                } else {
                    verify();
                    return;
                }
                break;
            default:
                fiber.wrongPC();
            case 1:
            case 2:
            case 3:
                // resuming: the finish restores its own state from the fiber
                sortTask = null;
                // Keeping the same pc means a further pause saves this mode again.
                resumePc = fiber.pc;
                break;
        }
        // verify below reads numbers, so it depends on this finish having waited for every task
        // spawned inside the sort, including the nested asyncs of the recursive calls.
        Module0.finish(sortTask, fiber.down());
        // Code 2 saves resumePc so the next entry lands on the matching resume case; codes 2 and 3
        // return before verify, which therefore runs only once the finish completes without
        // pausing.
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = resumePc;
                fiber.setState(state);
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

    /**
     * Refills numbers with fresh random values so the next iteration does not start from an
     * already sorted array.
     */
    @Override
    public void cleanupIteration(boolean lastIter, double execTimeMillis) {
        generateNumbers();
    }

    /**
     * Math.random() lies in [0,1), so after truncation to short each value lies in 0..32766 and
     * none is negative.
     */
    private void generateNumbers() {
        for (int i = 0; i < length; i++) {
            numbers[i] = (short) (Math.random() * Short.MAX_VALUE);
        }
    }

    /**
     * Prints the first length entries of nmb on one line, separated by spaces.
     */
    private void printNumbers(short[] nmb){
        for(int i=0;i<length;i++){
            System.out.print(nmb[i] + " ");
        }
        System.out.println();
    }

    /**
     * Compares each adjacent pair and prints a failure at the first descent; a length of 0 or 1
     * passes.
     */
    private void verify() {
        for (int i = 0; i < length - 1; i++) {
            if (numbers[i] > numbers[i + 1]) {
                System.out.println("Verify failed");
                return;
            }
        }
        System.out.println("Verify ok!");
    }

    /**
     * Partitions array[left..right] in place around pivot: i skips elements below pivot from the
     * left, j skips elements above it from the right, and each out-of-place pair is swapped. On
     * return every element before the result is at most pivot and every element from it through
     * right is at least pivot.
     */
    private int partitionSequential(short[] array, int left, int right, short pivot) {
        int i = left;
        int j = right;
        // Elements equal to pivot stop both scans and get swapped, so a run of equal values is
        // split between both sides instead of all landing on one.
        while (i <= j) {
            while (i <= j && array[i] < pivot) i++;
            while (j >= i && array[j] > pivot) j--;
            if (i <= j) {
                short tmpx = array[i];
                array[i] = array[j];
                array[j] = tmpx;
                i++;
                j--;
            }
        }
        // i can end past right; capping at length keeps the result within the array size.
        return Math.min(i, length);
    }

    /**
     * Recursive quicksort of array[left..right] inclusive, with left <= right. Example: samples
     * 10, 40 and 25 give min 10 and max 40, so pivot (10+40)>>1 = 25; the sum is computed in int,
     * so it cannot overflow short.
     */
    private void quickSortSequential(short[] array, int left, int right) {
        short pivotMin = min(array[left], array[right], array[(left + right) / 2]);
        short pivotMax = max(array[left], array[right], array[(left + right) / 2]);
        short pivot = (short) ((pivotMin + pivotMax) >> 1);
        final int index = partitionSequential(array, left, right, pivot);
        // Each side recurses only if it holds at least two elements: [left, index-1] needs left <
        // index-1 and [index, right] needs index < right.
        if (left < index - 1)
            quickSortSequential(array, left, index - 1);
        if (index < right)
            quickSortSequential(array, index, right);
    }

    /**
     * Combined mode: below SORT_THRESHOLD it sorts sequentially; otherwise it partitions
     * sequentially on this task and spawns one async per side that still needs sorting, each
     * recursing into this method. It does not wait for those tasks here; the finish in
     * runIteration covers them.
     */
    final void quickSortParallelS(final short[] array, final int left, final int right, final Fiber fiber) throws SuspendableException {
        if (right - left < SORT_THRESHOLD) {
            quickSortSequential(array, left, right);
        } else {
            short pivotMin = min(array[left], array[right], array[(left + right) / 2]);
            short pivotMax = max(array[left], array[right], array[(left + right) / 2]);
            final short pivot = (short) ((pivotMin + pivotMax) >> 1);

            final int index = partitionSequential(array, left, right, pivot);

            if (left < index - 1)
                Module1.async(new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        short[] taskArray;
                        int taskLeft;
                        int taskRight;
                        switch (fiber.pc) {
                            case 0:
                                taskArray = array;
                                taskLeft = left;
                                taskRight = index - 1;
                                break;
                            default:
                                fiber.wrongPC();
                            case 1:
                                taskArray = null;
                                taskLeft = 0;
                                taskRight = 0;
                                break;
                        }
                        quickSortParallelS(taskArray, taskLeft, taskRight, fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                });

            if (index < right)
                Module1.async(new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        short[] taskArray;
                        int taskLeft;
                        int taskRight;
                        switch (fiber.pc) {
                            case 0:
                                taskArray = array;
                                taskLeft = index;
                                taskRight = right;
                                break;
                            default:
                                fiber.wrongPC();
                            case 1:
                                taskArray = null;
                                taskLeft = 0;
                                taskRight = 0;
                                break;
                        }
                        quickSortParallelS(taskArray, taskLeft, taskRight, fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                });
        }
    }

    /**
     * Fiber-less overload that only reports an error through KilimTask.errNotWoven; the Fiber
     * overload holds the logic.
     */
    private void quickSortParallelS(short[] array, int left, int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Parallel mode: ranges below SORT_THRESHOLD are sorted sequentially at once; larger ones are
     * split by partitionParallel, which can pause, and each side that still needs sorting then
     * gets an async task recursing here.
     */
    final void quickSortParallel(final short[] array, final int left, final int right, final Fiber fiber) throws SuspendableException {
        short[] partArray;
        int partLeft;
        int partRight;
        switch (fiber.pc) {
            case 0:
                // This check runs only on a fresh start; a resume jumps straight to the pending
                // partition.
                if (right - left < SORT_THRESHOLD) {
                    quickSortSequential(array, left, right);
                    return;
                }
                partArray = array;
                partLeft = left;
                partRight = right;
                break;
            default:
                fiber.wrongPC();
            case 1:
                partArray = null;
                partLeft = 0;
                partRight = 0;
                break;
        }
        // index is the split point: elements before it are at most the pivot and elements from it
        // on are at least the pivot.
        final int index = partitionParallel(partArray, partLeft, partRight, fiber.down());
        switch (fiber.up()) {
            // Resumed after a pause: reloads the range saved under code 2 so the asyncs below see
            // the original bounds.
            case 1: {
                S_OI2 curState = (S_OI2) fiber.curState;
                partArray = (short[]) curState.f0;
                partLeft = curState.f1;
                partRight = curState.f2;
                break;
            }
            case 2: {
                // S_OI2 keeps the array in f0 and the two bounds in f1 and f2; pc 1 sends the
                // resume past the threshold check.
                S_OI2 state = new S_OI2();
                state.self = this;
                state.pc = 1;
                state.f0 = partArray;
                state.f1 = partLeft;
                state.f2 = partRight;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        // Final copies are needed because the anonymous tasks below capture them, and partArray
        // and the bounds are reassigned above.
        final short[] sortArray = partArray;
        final int sortLeft = partLeft;
        final int sortRight = partRight;

        // Same two-element conditions as quickSortSequential: a side with one element or none
        // spawns no task.
        if (sortLeft < index - 1)
            Module1.async(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    short[] taskArray;
                    int taskLeft;
                    int taskRight;
                    switch (fiber.pc) {
                        case 0:
                            taskArray = sortArray;
                            taskLeft = sortLeft;
                            taskRight = index - 1;
                            break;
                        default:
                            fiber.wrongPC();
                        case 1:
                            taskArray = null;
                            taskLeft = 0;
                            taskRight = 0;
                            break;
                    }
                    quickSortParallel(taskArray, taskLeft, taskRight, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            });

        if (index < sortRight)
            Module1.async(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    short[] taskArray;
                    int taskLeft;
                    int taskRight;
                    switch (fiber.pc) {
                        case 0:
                            taskArray = sortArray;
                            taskLeft = index;
                            taskRight = sortRight;
                            break;
                        default:
                            fiber.wrongPC();
                        case 1:
                            taskArray = null;
                            taskLeft = 0;
                            taskRight = 0;
                            break;
                    }
                    quickSortParallel(taskArray, taskLeft, taskRight, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            });
    }

    /**
     * Reports an error through KilimTask.errNotWoven; callers use the Fiber overload.
     */
    private void quickSortParallel(short[] array, int left, int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Same flow and pause handling as quickSortParallel, but the partition step is
     * partitionParallelAF, which computes its own block split across exactly maxNumThreads tasks.
     */
    final void quickSortParallelAF(final short[] array, final int left, final int right, final Fiber fiber) throws SuspendableException {
        short[] partArray;
        int partLeft;
        int partRight;
        switch (fiber.pc) {
            case 0:
                if (right - left < SORT_THRESHOLD) {
                    quickSortSequential(array, left, right);
                    return;
                }
                partArray = array;
                partLeft = left;
                partRight = right;
                break;
            default:
                fiber.wrongPC();
            case 1:
                partArray = null;
                partLeft = 0;
                partRight = 0;
                break;
        }
        final int index = partitionParallelAF(partArray, partLeft, partRight, fiber.down());
        switch (fiber.up()) {
            case 1: {
                S_OI2 curState = (S_OI2) fiber.curState;
                partArray = (short[]) curState.f0;
                partLeft = curState.f1;
                partRight = curState.f2;
                break;
            }
            case 2: {
                S_OI2 state = new S_OI2();
                state.self = this;
                state.pc = 1;
                state.f0 = partArray;
                state.f1 = partLeft;
                state.f2 = partRight;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        final short[] sortArray = partArray;
        final int sortLeft = partLeft;
        final int sortRight = partRight;

        if (sortLeft < index - 1)
            Module1.async(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    short[] taskArray;
                    int taskLeft;
                    int taskRight;
                    switch (fiber.pc) {
                        case 0:
                            taskArray = sortArray;
                            taskLeft = sortLeft;
                            taskRight = index - 1;
                            break;
                        default:
                            fiber.wrongPC();
                        case 1:
                            taskArray = null;
                            taskLeft = 0;
                            taskRight = 0;
                            break;
                    }
                    quickSortParallelAF(taskArray, taskLeft, taskRight, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            });

        if (index < sortRight)
            Module1.async(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    short[] taskArray;
                    int taskLeft;
                    int taskRight;
                    switch (fiber.pc) {
                        case 0:
                            taskArray = sortArray;
                            taskLeft = index;
                            taskRight = sortRight;
                            break;
                        default:
                            fiber.wrongPC();
                        case 1:
                            taskArray = null;
                            taskLeft = 0;
                            taskRight = 0;
                            break;
                    }
                    quickSortParallelAF(taskArray, taskLeft, taskRight, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            });
    }

    /**
     * Error-only overload, as for the other sort methods.
     */
    private void quickSortParallelAF(short[] array, int left, int right) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Parallel partition with its block split computed here. Each of maxNumThreads tasks takes one
     * block of the left half [left, mid], neutralizes it against its mirror block in the right
     * half and reports to the shared OBJ; after the finish the leftovers are settled sequentially
     * and partitionSequential handles the range between the placed prefix and suffix.
     */
    private int partitionParallelAF(final short[] array, final int left, final int right, final Fiber fiber) throws SuspendableException {
        short[] partArray;
        int partLeft;
        int partRight;
        short partPivot;
        OBJ counters;
        HjSuspendable partitionTask;
        switch (fiber.pc) {
            case 0: {
                short p1 = array[left];
                short p2 = array[right];
                short p3 = array[(left + right) / 2];
                // Pivot is the midpoint of the min and max of the first, last and middle values,
                // computed in int before the cast.
                final short pivot = (short) ((Math.min(Math.min(p1, p2), p3) + Math.max(Math.max(p1, p2), p3)) >> 1);

                // ifl is 0 when right-left is under 1024, and such a range is partitioned
                // sequentially without pausing.
                int ifl = (right - left) / BLOCKSIZE;
                if (ifl == 0) {
                    return partitionSequential(array, left, right, pivot);
                }
                final int mid = (left + right) / 2;
                final int waitTime = Math.max(1, (right - left) / BLOCKSIZE / ADJUST);
                final int maxTh = Math.min(maxNumThreads, (right - left) / BLOCKSIZE / ADJUST);
                // partCommon is shared by every block task; its interval arrays are sized
                // mid-left+1, the length of the left half.
                final OBJ partCommon = new OBJ(mid - left + 1);

                // one async per worker; each neutralizes a left block against its mirrored right block
                partitionTask = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        // Splits the mid-left+1 left-half elements into maxNumThreads near-equal
                        // blocks, the first rest of them one longer. Example: 10 elements and 4
                        // workers give cat 2 and rest 2, so blocks [left,left+2], [left+3,left+5],
                        // [left+6,left+7], [left+8,left+9].
                        int cat = (mid - left + 1) / maxNumThreads;
                        int rest = (mid - left + 1) % maxNumThreads;
                        for (int i = 0; i < maxNumThreads; i++) {
                            final int start = left + i * cat + Math.min(i, rest);
                            final int end = start + cat + (i >= rest ? 0 : 1) - 1;
                            Module1.async(new HjSuspendable() {
                                public static final boolean $isWoven = true;

                                @Override
                                public void run(Fiber fiber) throws SuspendableException {
                                    // Mirror of [start, end] around the range: with left 0 and
                                    // right 99, block [10, 19] pairs with [80, 89].
                                    int start2 = left + right - end;
                                    int end2 = left + right - start;
                                    // Only a block ending at mid can meet its mirror; e.g. left 0,
                                    // right 20, block [5, 10] mirrors to [10, 15], so start2 moves
                                    // to 11 and index 10 is not in both blocks.
                                    if (end == start2) {
                                        start2++;
                                    }
                                    // neutralize returns -1 when both blocks were fully resolved,
                                    // an index at or below end when part of the left block is left
                                    // over, and an index in the mirror block otherwise; mirror
                                    // indices are always above end, which the tests below rely on.
                                    int index = neutralize(array, start, end - start + 1, start2, end2 - start2 + 1, pivot);
                                    if (index < 0) {
                                        // Both blocks resolved, so all their elements count toward
                                        // the placed prefix and suffix.
                                        partCommon.incrementLeftCounter(end - start + 1);
                                        partCommon.incrementRightCounter(end2 - start2 + 1);
                                    } else if (index <= end) {
                                        // Right block resolved; only left elements before index
                                        // count, and [index, end] is kept for the sequential pass.
                                        partCommon.incrementRightCounter(end2 - start2 + 1);
                                        partCommon.incrementLeftCounter(index - start);
                                        partCommon.addLeftRemaining(index, end);
                                    } else {
                                        // Left block resolved; only mirror elements before index
                                        // count, and [index, end2] is kept for the sequential
                                        // pass.
                                        partCommon.incrementLeftCounter(end - start + 1);
                                        partCommon.incrementRightCounter(index - start2);
                                        partCommon.addRightRemaining(index, end2);
                                    }
                                }

                                @Override
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                // These locals are what gets saved if the finish pauses.
                partArray = array;
                partLeft = left;
                partRight = right;
                partPivot = pivot;
                counters = partCommon;
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                partArray = null;
                partLeft = 0;
                partRight = 0;
                partPivot = 0;
                counters = null;
                partitionTask = null;
                break;
        }
        // The counters read below depend on this finish having waited for all block tasks; a pause
        // returns 0, which the caller discards because it also returns on codes 2 and 3.
        Module0.finish(partitionTask, fiber.down());
        switch (fiber.up()) {
            case 1: {
                // S_O2I3 holds the array in f0, the OBJ in f1 and left, right and pivot in f2 to
                // f4; the pivot is stored as an int and cast back to short.
                S_O2I3 curState = (S_O2I3) fiber.curState;
                partArray = (short[]) curState.f0;
                partLeft = curState.f2;
                partRight = curState.f3;
                partPivot = (short) curState.f4;
                counters = (OBJ) curState.f1;
                break;
            }
            case 2: {
                S_O2I3 state = new S_O2I3();
                state.self = this;
                state.pc = 1;
                state.f0 = partArray;
                state.f1 = counters;
                state.f2 = partLeft;
                state.f3 = partRight;
                state.f4 = partPivot;
                fiber.setState(state);
                return 0;
            }
            case 3:
                return 0;
            default:
                break;
        }

        // Settles the leftover intervals and moves unresolved elements out of the placed prefix or
        // suffix, raising the counters as it goes.
        counters.seqNeutralizeThCopy(partArray, partLeft, partRight, partPivot);
        // Only [left+leftCounter, right-rightCounter] still needs partitioning, and its split
        // point is the result for the whole range. Example: left 0, right 999 and counters 400 and
        // 350 leave [400, 649].
        return partitionSequential(partArray, partLeft + counters.getLeftCounter(), partRight - counters.getRightCounter(), partPivot);
    }

    /**
     * Error-only overload, as for partitionParallel.
     */
    private int partitionParallelAF(short[] array, int left, int right) throws SuspendableException {
        KilimTask.errNotWoven();
        return 0;
    }

    /**
     * Same partition scheme as partitionParallelAF, but ModuleS.asyncSimt decides the blocks over
     * [left, mid] and calls apply with each block's start and end.
     */
    private int partitionParallel(final short[] array, final int left, final int right, final Fiber fiber) throws SuspendableException {
        short[] partArray;
        int partLeft;
        int partRight;
        short partPivot;
        OBJ counters;
        HjSuspendable partitionTask;
        switch (fiber.pc) {
            case 0: {
                short p1 = array[left];
                short p2 = array[right];
                short p3 = array[(left + right) / 2];
                final short pivot = (short) ((Math.min(Math.min(p1, p2), p3) + Math.max(Math.max(p1, p2), p3)) >> 1);

                int ifl = (right - left) / BLOCKSIZE;
                if (ifl == 0) {
                    return partitionSequential(array, left, right, pivot);
                }
                final int mid = (left + right) / 2;
                // waitTime is (right-left)/1024/1000, at least 1, and also caps maxTh. Example:
                // right-left 12,500,000 gives 12207 blocks of 1024 and then 12, so with 16 workers
                // maxTh is 12.
                final int waitTime = Math.max(1, (right - left) / BLOCKSIZE / ADJUST);
                final int maxTh = Math.min(maxNumThreads, waitTime);
                // OBJ is sized by maxTh, so its interval lists and the middle-segment arrays in
                // seqNeutralizeThCopy have maxTh slots.
                final OBJ partCommon = new OBJ(maxTh);

                // each block [start, end] of the left half is neutralized against its mirrored block on the right
                partitionTask = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        // asyncSimt receives waitTime, maxTh and the left half [left, mid]; the
                        // per-block work is the apply below, with start and end inclusive.
                        ModuleS.asyncSimt(waitTime, maxTh, left, mid, new HjSuspendingProcedureInt2D() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(int start, int end, Fiber fiber) throws SuspendableException {
                                // Mirror block and the adjustment at mid work as in
                                // partitionParallelAF.
                                int start2 = left + right - end;
                                int end2 = left + right - start;
                                if (end == start2) {
                                    start2++;
                                }
                                int index = neutralize(array, start, end - start + 1, start2, end2 - start2 + 1, pivot);
                                if (index < 0) {
                                    partCommon.incrementLeftCounter(end - start + 1);
                                    partCommon.incrementRightCounter(end2 - start2 + 1);
                                } else if (index <= end) {
                                    partCommon.incrementRightCounter(end2 - start2 + 1);
                                    partCommon.incrementLeftCounter(index - start);
                                    partCommon.addLeftRemaining(index, end);
                                } else {
                                    partCommon.incrementLeftCounter(end - start + 1);
                                    partCommon.incrementRightCounter(index - start2);
                                    partCommon.addRightRemaining(index, end2);
                                }
                            }

                            @Override
                            public void apply(int start, int end) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        });
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                partArray = array;
                partLeft = left;
                partRight = right;
                partPivot = pivot;
                counters = partCommon;
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                partArray = null;
                partLeft = 0;
                partRight = 0;
                partPivot = 0;
                counters = null;
                partitionTask = null;
                break;
        }
        Module0.finish(partitionTask, fiber.down());
        switch (fiber.up()) {
            case 1: {
                S_O2I3 curState = (S_O2I3) fiber.curState;
                partArray = (short[]) curState.f0;
                partLeft = curState.f2;
                partRight = curState.f3;
                partPivot = (short) curState.f4;
                counters = (OBJ) curState.f1;
                break;
            }
            case 2: {
                S_O2I3 state = new S_O2I3();
                state.self = this;
                state.pc = 1;
                state.f0 = partArray;
                state.f1 = counters;
                state.f2 = partLeft;
                state.f3 = partRight;
                state.f4 = partPivot;
                fiber.setState(state);
                return 0;
            }
            case 3:
                return 0;
            default:
                break;
        }

        counters.seqNeutralizeThCopy(partArray, partLeft, partRight, partPivot);
        return partitionSequential(partArray, partLeft + counters.getLeftCounter(), partRight - counters.getRightCounter(), partPivot);
    }

    /**
     * Error-only overload; partitionParallel with a Fiber holds the logic.
     */
    private int partitionParallel(short[] array, int left, int right) throws SuspendableException {
        KilimTask.errNotWoven();
        return 0;
    }

    /**
     * Swaps out-of-place pairs between a left block [indexleft, indexleft+leftSize) and a right
     * block [indexright, indexright+rightSize): left elements above pivot trade places with right
     * elements below it until one block runs out. Example with pivot 5: left [3,7,9] and right
     * [6,2,8] swap 7 and 2, then the right block runs out, so it returns the index of 9.
     */
    final int neutralize(short[] array,
                           int indexleft,
                           int leftSize,
                           int indexright,
                           int rightSize,
                           short pivot){

        int i = indexleft;
        int j = indexright;
        int leni = indexleft + leftSize;  // Exclude
        int lenj = indexright + rightSize; // Exclude

        // The scans treat elements equal to pivot as correctly placed on either side, so such
        // elements are never swapped here.
        while (true){
            while (i < leni && array[i] <= pivot) i++; // look for left element bigger than pivot
            while (j < lenj && array[j] >= pivot) j++; // look for right element smaller than pivot

            if (i == leni || j == lenj) break;         // if i or j end of block --> end
            short tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
            i++;
            j++;
            // Stops as soon as a swap exhausts either block; the returns below then report which
            // side is left over.
            if (i >= leni || j >= lenj)  break;
        }

        if ( i == leni && j == lenj) return -1;     // neutralized both sides
        if (i == leni) return j;                    // index of first element to the right that has not been neutralized
        return i;                                   // index of first element to the left that has not been neutralized
    }

    /**
     * Selection sort of entries [f, l) by v1 ascending, swapping v2 in step so each begin keeps
     * its end. Example: begins {30,10,20} with ends {35,15,25} become {10,20,30} and {15,25,35}.
     */
    private void sortIntervals(int[] v1, int[] v2, int f, int l) {
        for (int i = f; i < l - 1; i++) {
            int min = v1[i];
            int pos = i;
            for (int j = i+1;j < l; j++) {
                if (v1[j] < min){
                    min = v1[j];
                    pos = j;
                }
            }
            if(pos != i) {
                int tmp = v1[i];
                v1[i] = v1[pos];
                v1[pos] = tmp;

                tmp = v2[i];
                v2[i] = v2[pos];
                v2[pos] = tmp;
            }
        }
    }

    /**
     * Shared record for one parallel partition: block tasks add how many elements they placed at
     * each end and list the intervals they could not resolve, and seqNeutralizeThCopy settles
     * those intervals afterwards.
     */
    class OBJ {
        /**
         * Capacity of each interval list and of the middle-segment arrays in seqNeutralizeThCopy;
         * adding beyond it throws ArrayIndexOutOfBoundsException.
         */
        int maxTh;
        /**
         * Entry k of l_begin and l_end is an unresolved left interval [begin, end], with l_count
         * entries filled; r_begin, r_end and r_count do the same for the right half.
         */
        int l_begin[];
        int l_end[];
        int l_count = 0;
        int r_begin[];
        int r_end[];
        int r_count = 0;
        /**
         * Elements placed at most pivot at the left end and at least pivot at the right end;
         * partitioning then continues on [left+leftCounter, right-rightCounter].
         */
        int leftCounter = 0;
        int rightCounter = 0;


        public OBJ(int maxTh){
            this.maxTh = maxTh;
            l_begin = new int[maxTh];
            l_end   = new int[maxTh];
            r_begin = new int[maxTh];
            r_end   = new int[maxTh];
        }

        /**
         * Block tasks call this concurrently, so the update runs inside Module2.isolated keyed on
         * this OBJ.
         */
        public void incrementLeftCounter(final int i){
            isolated$1: {
                Module2.isolated(this, new HjRunnable() {
                    public void run() {
                        leftCounter += i;
                    }
                });
            }
        }

        public void incrementRightCounter(final int i){
            isolated$2: {
                Module2.isolated(this, new HjRunnable() {
                    public void run() {
                        rightCounter += i;
                    }
                });
            }
        }

        /**
         * Read without isolation; the partitions call the getters only after their finish.
         */
        public int getLeftCounter(){
            return leftCounter;
        }


        public int getRightCounter() { return rightCounter; }

        /**
         * Appends [index, end] under the same isolation as the counters, so concurrent appends
         * each get their own slot.
         */
        public void addLeftRemaining(final int index, final int end){
            isolated$3: {
                Module2.isolated(this, new HjRunnable() {
                    public void run() {
                        l_begin[l_count] = index;
                        l_end[l_count] = end;
                        l_count ++;
                    }
                });
            }
        }

        public void addRightRemaining(final int index, final int end){
            isolated$4: {
                Module2.isolated(this, new HjRunnable() {
                    public void run() {
                        r_begin[r_count] = index;
                        r_end[r_count] = end;
                        r_count++;
                    }
                });
            }
        }

        /**
         * Works in two phases. First it pairs leftover left and right intervals in list order and
         * neutralizes them, as block tasks do, until one list is used up, so at most one side
         * still has intervals. Second, it computes the prefix end leftStart and suffix start
         * rightEnd and swaps unresolved elements outside [leftStart, rightEnd] with elements in
         * free segments inside it.
         */
        public void seqNeutralizeThCopy(short[] array, int left, int right, short pivot){
            int i = 0;
            int j = 0;
            int l_size, r_size;
            while(i < l_count && j < r_count){
                l_size = l_end[i] - l_begin[i] + 1;
                r_size = r_end[j] - r_begin[j] + 1;

                // A partly resolved interval keeps its unresolved tail by moving its begin to
                // index and is paired again with the next interval of the other list.
                int index = neutralize(array, l_begin[i], l_size, r_begin[j], r_size, pivot);
                if(index < 0){ // both sides neutralized
                    leftCounter = leftCounter + l_size; i++;
                    rightCounter = rightCounter + r_size; j++;
                }else if (index <= l_end[i]) { // left side not neutralized
                    rightCounter = rightCounter + r_size;
                    j++;
                    leftCounter = leftCounter + (index - l_begin[i]);
                    l_begin[i] = index;
                } else { // right side not neutralized
                    leftCounter = leftCounter + l_size; i++;
                    rightCounter = rightCounter + (index - r_begin[j]);
                    r_begin[j] = index;
                }
            }

            // leftStart and rightEnd bound the middle range that partitionSequential still
            // processes; midbegins and midends list free segments inside it where unresolved
            // elements can go, starting with the whole range as segment 0.
            int leftStart = left + leftCounter;
            int rightEnd = right - rightCounter;
            int fi, fij, fji;
            int midbegins[] = new int[maxTh];
            midbegins[0] = leftStart;
            int midends[] = new int[maxTh];
            midends[0] = rightEnd;
            int midcount = 0;
            int c, starti;

            if(i < l_count){
                // Remaining left intervals are put in index order so those below leftStart come
                // first and free segments can be cut from left to right.
                sortIntervals(l_begin, l_end, i, l_count);    // sort the left intervals remaining

                starti = l_count;
                // starti becomes the first interval that reaches leftStart; intervals before it
                // lie wholly in the prefix and must be moved out, and if none reaches leftStart
                // all of them are moved.
                fi = i;
                while(fi < l_count && l_end[fi] < leftStart) fi++;
                if(fi < l_count){
                    starti = fi;
                    // An interval straddling leftStart keeps its part from leftStart on in place,
                    // so free space starts after it and only its part below leftStart moves;
                    // starti++ keeps it among the intervals to move.
                    if(l_begin[fi] < leftStart){
                        // get middle part free
                        midbegins[midcount] = l_end[fi] + 1;
                        l_end[fi] = leftStart - 1;
                        starti++; // forget the first element
                    }
                    // Intervals already inside the middle range stay put and are cut out of the
                    // free space: one starting at the current free begin just moves that begin
                    // past it, otherwise the current segment ends before it and a new one starts
                    // after it.
                    for(fi = starti; fi < l_count; fi++){
                        if(midbegins[midcount] == l_begin[fi]){
                            midbegins[midcount] = l_end[fi] + 1;
                        }else{
                            // another swap area needed
                            midends[midcount] = l_begin[fi] - 1;
                            midbegins[midcount+1] = l_end[fi] + 1;
                            midends[midcount+1] = rightEnd;
                            midcount++;
                        }
                        l_begin[fi] = -1;
                    }
                }
                // min starts at segment 0's begin, which the straddle case may have moved past an
                // interval.
                int min = midbegins[0];
                c = 0;
                // copy the right elements in the intervals from starti to the free space from left
                for(fi = i; fi < starti; fi++){
                    // Each unresolved element swaps with the element at min, which walks through
                    // the free segments in order, jumping to the next segment's begin when it
                    // passes the current end.
                    for(fij = l_begin[fi]; fij <= l_end[fi]; fij++){
                        short tmp  = array[min];
                        array[min] = array[fij];
                        array[fij] = tmp;

                        min++;
                        // The c < midcount test keeps min in the last segment instead of stepping
                        // to one that was never set.
                        if(min > midends[c] && c < midcount){
                            c++;
                            min = midbegins[c];
                        }
                    }
                }
            }else if(j < r_count){
                // Mirror case for right leftovers: intervals are sorted by begin and scanned from
                // the highest down, so those above rightEnd are moved into the middle range and
                // those inside it are cut out of the free space from the right end.
                sortIntervals(r_begin, r_end, j, r_count);

                // starti starts at j-1, so every interval is moved when none begins at or below
                // rightEnd.
                starti = j-1;
                int fj = r_count - 1;
                while(fj >= j && r_begin[fj] > rightEnd) fj--;
                if(fj >= j){
                    starti = fj;
                    // An interval straddling rightEnd keeps its part up to rightEnd in place; free
                    // space ends before it, and r_begin rises to rightEnd+1 so only its part above
                    // rightEnd moves.
                    if(r_end[fj] > rightEnd){
                        // get middle part free
                        midends[midcount] = r_begin[fj] - 1;
                        r_begin[fj] = rightEnd + 1;
                        starti--; // forget the first element
                    }
                    for(fj = starti; fj >= j; fj--){
                        // An interval ending at the current free end shrinks that end to just
                        // before it; otherwise the current segment begins after the interval and a
                        // new segment runs from leftStart to just before it.
                        if(midends[midcount] == r_end[fj]){
                            midends[midcount] = r_begin[fj]-1;
                        }else{
                            // another swap area needed
                            midbegins[midcount] = r_end[fj] + 1;
                            midends[midcount+1] = r_begin[fj] - 1;
                            midbegins[midcount+1] = leftStart;
                            midcount++;
                        }
                        r_begin[fj] = -1;
                    }

                }
                int min = midbegins[0];
                c = 0;
                // copy the left elements in the intervals from starti to the free space from left
                for(fj = r_count-1; fj > starti; fj--){
                    // Intervals above starti, those beyond rightEnd, are moved from the highest
                    // down, each element swapping with the free position at min as in the left
                    // case.
                    for(fji = r_begin[fj]; fji <= r_end[fj]; fji++){
                        short tmp  = array[min];
                        array[min] = array[fji];
                        array[fji] = tmp;
                        min++;
                        if(min > midends[c] && c < midcount){
                            c++;
                            min = midbegins[c];
                        }
                    }
                }
            }
        }
    }

}
