/*
 * Searches a multi-dimensional array for an element that matches the search condition and reports
 * the element's index. runIteration starts searchNdArray at dimension 4 with a root
 * NestedAtomicReference. Above dimension 2, searchNdArray runs a SearchDimensionTask inside
 * ModuleZ.finish and then reads the index from that reference. At dimension 2, search2dArray runs
 * a SearchBlocksTask under finish with a fresh AtomicReference. Each Fiber-taking method branches
 * on f.pc: 0 starts fresh and higher values resume after a suspension. After each nested call,
 * f.up() picks one of three paths: save a state and return (2), return at once (3), or continue.
 */
package edu.belsara.hj.benchmarks.eureka.compsearch;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link Benchmark} implementation that demonstrates how a composite search of all 2d sub-arrays
 * in a multi-dimensional array (e.g. 3D, 4D, etc.) for some element, can be implemented using the HJ-lib
 * continuation-passing style (CPS) tasks with the {@link edu.belsara.hj.api.HjSuspendable} functional interface.
 *
 * As soon as an Eureka event occurs, the Eureka object is stored in an atomic reference and the remaining
 * tasks abort by throwing an AbortedException.
 * The Eureka object is first searched in the current  dimension, and if not found is searched recursively in the next level
 * of the hierarchy.
 */
public class CompositeSearchHjExceptionAbortBenchmark extends Benchmark {
    public static final boolean $isWoven = true;

    private CompositeSearchHjExceptionAbortBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new CompositeSearchHjExceptionAbortBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Sets the runtime property to the fork-join short name, then parses settings into the
        // static CompositeSearchConfig fields that runIteration and cleanup read later.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        CompositeSearchConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        CompositeSearchConfig.printArgs();
    }

    @Override
    public void runIteration(final Fiber f) throws SuspendableException {
        CompositeSearchHjExceptionAbortBenchmark callee;
        Object dataArray;
        int dim;
        NestedAtomicReference<int[]> e;
        switch (f.pc) {
            case 0:
                callee = this;
                dataArray = CompositeSearchConfig.dataArray;
                // The root reference has a null parent, so its resolved() depends only on its own
                // slot.
                e = new NestedAtomicReference<>(null, new AtomicReference<>());
                dim = 4; // hard code it for now, revisit later
                break;
            default:
                f.wrongPC();
            case 1:
                // resuming after a suspension: the callee restores its own frame
                callee = this;
                dataArray = null;
                dim = 0;
                e = null;
                break;
        }
        // f.down() hands the fiber to the nested call. When that call suspends, resIndex is not
        // used: the switch below saves state and returns instead.
        final int[] resIndex = callee.searchNdArray(dataArray, dim, e, f.down());
        switch (f.up()) {
            // Saving pc 1 makes the next entry take case 1, which skips the setup in case 0.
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
                // Arrays.toString prints "null" when no match was found.
                System.out.printf("%25s = %-10s \n", "Result", Arrays.toString(resIndex));
                return;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    protected int[] searchNdArray(final Object inputArray, final int dimension,
                                  NestedAtomicReference<int[]> eurekaObject, final Fiber f) throws SuspendableException {
        SearchDimensionTask task;
        higherDimension:
        {
            CompositeSearchHjExceptionAbortBenchmark callee;
            Object[][] subArray;
            switch (f.pc) {
                case 0:
                    // Dimensions below 2 are rejected before any work starts, for example
                    // dimension 1.
                    if (dimension < 2) {
                        throw new IllegalArgumentException("Dimension must be at least 2, found: " + dimension);
                    }

                    if (dimension == 2) { // base case
                        callee = this;
                        // At dimension 2 the input must be an Object[][]; anything else fails with
                        // a ClassCastException here.
                        subArray = (Object[][]) inputArray;
                        break;
                    }

                    // For a 3D or higher-dimensional array, spawn off inner-level searches asynchronously.
                    task = new SearchDimensionTask(this, inputArray, eurekaObject, dimension);
                    // Leaves the labelled block, skipping the 2d search, and goes to the finish
                    // call below.
                    break higherDimension;
                default:
                    f.wrongPC();
                case 1:
                    callee = this;
                    subArray = null;
                    break;
                // Resumes directly at the finish call. The reference is restored from the saved
                // state in case 1 of the switch after that call.
                case 2:
                    task = null;
                    break higherDimension;
            }
            final int[] result = callee.search2dArray(subArray, f.down());
            switch (f.up()) {
                case 2: {
                    final State state = new State();
                    state.self = this;
                    state.pc = 1;
                    f.setState(state);
                    return null;
                }
                case 3:
                    return null;
                default:
                    return result;
            }
        }
        // Returns only after every task spawned under this finish has completed or aborted, so the
        // reference read below is final.
        ModuleZ.finish(task, f.down());
        switch (f.up()) {
            case 1:
                // Takes back the reference that was stored in f0 when this frame suspended with pc
                // 2.
                eurekaObject = (NestedAtomicReference<int[]>) ((S_O) f.curState).f0;
                break;
            case 2: {
                final S_O state = new S_O();
                state.self = this;
                state.pc = 2;
                state.f0 = eurekaObject;
                f.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                break;
        }

        // Returns the full index written by a child SearchElementTask, or null. For example, if
        // element 5 of a 3D array finds row 2, column 7 in its 2d slice, the result is [5, 2, 7].
        return eurekaObject.get();
    }

    protected int[] searchNdArray(final Object inputArray, final int dimension,
                                  final NestedAtomicReference<int[]> eurekaObject) throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    protected int[] search2dArray(final Object[][] dataArray, final Fiber f) throws SuspendableException {
        AtomicReference<int[]> eurekaObject;
        SearchBlocksTask task;
        switch (f.pc) {
            case 0:
                // Each 2d search gets its own unlinked reference, so its block procedures check
                // only this slot and not the enclosing references.
                eurekaObject = new AtomicReference<>(null);
                task = new SearchBlocksTask(this, dataArray, eurekaObject);
                break;
            default:
                f.wrongPC();
            case 1:
                eurekaObject = null;
                task = null;
                break;
        }
        ModuleZ.finish(task, f.down());
        switch (f.up()) {
            case 1:
                eurekaObject = (AtomicReference<int[]>) ((S_O) f.curState).f0;
                break;
            case 2: {
                final S_O state = new S_O();
                state.self = this;
                state.pc = 1;
                state.f0 = eurekaObject;
                f.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                break;
        }

        // Returns {row, column} from the first compareAndSet that succeeded, or null if no block
        // matched.
        return eurekaObject.get();
    }

    protected int[] search2dArray(final Object[][] dataArray) throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double totalTimeMsec) {
        CompositeSearchConfig.cleanup(this);
    }

    /**
     * An eureka reference that also counts as resolved once any enclosing reference is resolved.
     */
    static final class NestedAtomicReference<V> {
        /**
         * Links to the enclosing dimension's reference; this is null only for the root.
         */
        private final NestedAtomicReference<V> parentEureka;
        private final AtomicReference<V> currentEureka;

        public NestedAtomicReference(final NestedAtomicReference<V> parentEureka, final AtomicReference<V> currentEureka) {
            this.parentEureka = parentEureka;
            this.currentEureka = currentEureka;
        }

        /**
         * Walks the parent chain recursively. A result set in a grandparent makes its grandchild
         * report resolved even though the grandchild's own slot is still null.
         */
        public boolean resolved() {
            return currentEureka.get() != null || (parentEureka != null && parentEureka.resolved());
        }

        /**
         * Writes only this level's slot and leaves the parents untouched. The first non-null write
         * wins, and later attempts return false.
         */
        public final boolean compareAndSet(final V expect, final V update) {
            return currentEureka.compareAndSet(expect, update);
        }

        /**
         * Reads only this level's slot, so a result found in a parent is not visible through
         * get().
         */
        public V get() {
            return currentEureka.get();
        }
    }
}
