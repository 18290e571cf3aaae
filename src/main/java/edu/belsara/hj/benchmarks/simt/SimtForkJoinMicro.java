/*
 * Benchmarks a three-level fork/join tree of futures under four execution variants, printing the
 * wall time of ten iterations per variant. main loops over the All values, sets the static variant
 * and launches a runner. The runner's runIteration seeds point 0 with a ready double[1], then
 * builds the tree under point 1: two second-level futures, one per branch, each over
 * nodesPerBranch leaf futures. Every task publishes its future into the shared dataStore, keyed by
 * HjPoint, before its parent's future is created, so a parent can read its children with
 * readDataItem. Each task body then calls doWork, which dispatches on variant to a sequential,
 * forall, phased-forasync or SIMT loop of doLoadWork, and every suspendable method saves and
 * restores its locals in S_* or State objects around each call that can pause.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_IL;
import edu.belsara.kilim.S_O2;
import edu.belsara.kilim.S_O2I;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Woven (fiber based) form: every suspendable method switches on fiber.pc to find its
 * resumption point, and after each suspendable call inspects fiber.up():
 *   1 - a resumed call completed, restore the saved locals
 *   2 - the callee is pausing, save the locals and return
 *   3 - pausing with the state already saved, just return
 */
public class SimtForkJoinMicro {

    /**
     * Execution variants; main runs them in declaration order, and doWork maps each one to a
     * resumption step 1 to 4 in this same order.
     */
    private static enum All {
        SEQUENTIAL, FORALLCHUNKED, FORASYNCPHASED, ASYNCSIMT
    }

    ;
    /**
     * Multiplies loadValue to give the upper bound of each doWork loop, and is the thread count
     * handed to ModuleS.asyncSimt.
     */
    static final int maxNumThreads = 8;

    /**
     * Two right-aligned 20-wide labels, then milliseconds with three decimals, e.g. an elapsed
     * 2500000 ns prints as 2.500 ms.
     */
    private static final String execTimeOutputFormat = "%20s %20s: %9.3f ms \n";

    /**
     * Shared by every runner and every task: main assigns it before each launch and doWork reads
     * it, so it must be set before runIteration starts.
     */
    private static All variant = All.SEQUENTIAL;
    /**
     * One entry per tree node, either a ready double[] or the HjFuture that will produce it; a
     * concurrent map because tasks store and read entries from several workers at once.
     * ConcurrentHashMap rejects null keys and values, so a stored entry is never null.
     */
    final Map<HjPoint, Object> dataStore = new ConcurrentHashMap<HjPoint, Object>();
    final int noIter = 1;
    /**
     * Number of second-level children per first-level task; nodesPerBranch needs at least this
     * many entries, because SecondLevelTask indexes it by the branch coordinate.
     */
    int noBranches = 2;
    /**
     * Leaf count per branch, indexed by a second-level point's second coordinate; initialize sets
     * it to 1 and 80, giving 81 leaf futures per iteration.
     */
    int[] nodesPerBranch;

    /**
     * Passed unchanged as the first argument of ModuleS.asyncSimt; initialize sets it to 1.
     */
    long workInMs;
    /**
     * Trip count of the loadweight loop, so it sets the cost of one doLoadWork call; zero makes
     * doLoadWork skip loadweight entirely.
     */
    int loadValue = 2000000000;
    public static final boolean $isWoven = true;

    /**
     * Instances are created only by main, one per variant.
     */
    private SimtForkJoinMicro() {
    }

    public static void main(final String[] args) {
        //Main Runner
        for (All allvariants : All.values()) {
            // The static variant has to change before launchHabaneroApp runs, since doWork reads
            // it rather than a per-runner copy; l_variant keeps the value for the printed label.
            variant = allvariants;
            final All l_variant = allvariants;
            final SimtForkJoinMicro runner = new SimtForkJoinMicro();

            // The simt runtime property is set only on the ASYNCSIMT pass, and before
            // launchHabaneroApp is called for that variant.
            if (variant == All.ASYNCSIMT) {
                HjSystemProperty.runtime.setProperty("simt");
            }

            Module1.launchHabaneroApp(new HjSuspendable() {
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    // i, startTime and callee are the locals kept across a pause: the first two
                    // are saved in S_IL, and callee is taken back from the fiber on resume.
                    int i = 0;
                    long startTime = 0L;
                    SimtForkJoinMicro callee = null;
                    boolean resumeIteration;
                    try {
                        switch (fiber.pc) {
                            case 0:
                                // Fresh start only: initialize builds nodesPerBranch before the
                                // first iteration, and neither call is repeated on resume.
                                runner.initialize(args);
                                runner.printArgInfo();
                                resumeIteration = false;
                                break;
                            default:
                                fiber.wrongPC();
                            // Resume: enter the loop body directly and call runIteration again so
                            // it continues from its own saved point.
                            case 1:
                                callee = (SimtForkJoinMicro) fiber.getCallee();
                                resumeIteration = true;
                                break;
                        }
                        // Runs ten timed iterations with i from 0 to 9; resumeIteration forces one
                        // more pass of the body for the paused iteration, even before i has been
                        // restored.
                        while (resumeIteration || i < 10) {
                            if (!resumeIteration) {
                                // Timing starts only on a fresh iteration, so a resumed iteration
                                // keeps the startTime restored from the saved state.
                                startTime = System.nanoTime();
                                callee = runner;
                            }
                            callee.runIteration(fiber.down());
                            switch (fiber.up()) {
                                case 1: {
                                    // The resumed call completed: the loop counter and the start
                                    // time come back from the state saved at the pause.
                                    S_IL state = (S_IL) fiber.curState;
                                    i = state.f0;
                                    startTime = state.f1;
                                    break;
                                }
                                case 2: {
                                    // Pausing: pc 1 tells the next run to resume at the
                                    // runIteration call, with i and startTime kept as f0 and f1.
                                    S_IL state = new S_IL();
                                    state.self = this;
                                    state.pc = 1;
                                    state.f0 = i;
                                    state.f1 = startTime;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3:
                                    return;
                                default:
                                    break;
                            }

                            final long endTime = System.nanoTime();
                            // Nanoseconds to milliseconds, e.g. 2500000 ns becomes 2.500.
                            final double execTimeMillis = ((double) (endTime - startTime)) / 1e6;

                            System.out.printf(execTimeOutputFormat, "SimtForkJoinMicro " + l_variant,
                                    " Iteration-" + i,
                                    execTimeMillis);
                            // endTime is read before this call, so clearing the store and the
                            // collection requests stay outside the timed interval; each iteration
                            // then rebuilds the whole tree.
                            runner.cleanupIteration(true, 0);
                            i++;
                            resumeIteration = false;
                        }
                        System.out.println("===========================================");
                    } catch (SuspendableException failure) {
                        // Any failure ends this variant's remaining iterations and is only
                        // printed, not rethrown.
                        fiber.upEx();
                        failure.printStackTrace();
                    } catch (IOException failure) {
                        fiber.upEx();
                        failure.printStackTrace();
                    }
                }//end of run()

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            }, new Runnable() {
                @Override
                public void run() {
                } //end of run()
            });
        }
    }

    // -------------------------------------------------------------------------------PROCEDURAL PART
    public void initialize(final String[] args) throws IOException {
        int argLimit = args.length - 1;
        for (int i = 0; i < argLimit; i++) {
            String argName = args[i++];
            String argValue = args[i];
        }
        workInMs = 1;
        nodesPerBranch = new int[noBranches];
        nodesPerBranch[0] = 1;
        nodesPerBranch[1] = 80;
        initializeForIteration();
    }

    public void printArgInfo() {
    }

    /**
     * Builds and drains one tree. pc 0 seeds point 0 and spawns the first level, pc 1 resumes
     * inside the spawn loop, and pc 2 resumes inside the read loop, skipping the spawn phase
     * through break readResults.
     */
    public void runIteration(Fiber fiber) throws SuspendableException {
        int i = 0;
        HjPoint point = null;
        Map<HjPoint, Object> store = null;
        boolean resumeCall;
        readResults:
        {
            switch (fiber.pc) {
                case 0:
                    // the first task reads the item of point 0 as its sibling
                    storeDataItem(dataStore, Module1.newPoint(0), new double[1]);
                    // Only index 1 is used: with i starting at 1 and the bound i <= 1, each of the
                    // two loops below runs exactly once.
                    i = 1;
                    resumeCall = false;
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    resumeCall = true;
                    break;
                // Leaves readResults with resumeCall true, so the read loop repeats the paused
                // readDataItem.
                case 2:
                    resumeCall = true;
                    break readResults;
            }

            // setup tasks
            while (resumeCall || i <= 1) {
                if (!resumeCall) {
                    // point and store are set only on a fresh pass; on resume the callee works
                    // from its own saved state.
                    point = Module1.newPoint(i);
                    store = dataStore;
                }
                FirstLevelTask(point, store, fiber.down());
                switch (fiber.up()) {
                    case 1:
                        i = ((S_I) fiber.curState).f0;
                        break;
                    case 2: {
                        S_I state = new S_I();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = i;
                        fiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        break;
                }
                i++;
                resumeCall = false;
            }
            // Reset so that the read loop covers the same index range the spawn loop created.
            i = 1;
        }

        // wait for the results of the first level
        while (resumeCall || i <= 1) {
            if (!resumeCall) {
                store = dataStore;
                point = Module1.newPoint(i);
            }
            // Suspends until the first-level future at point 1 is done. By then the whole tree
            // below it is done as well, because that future's body reads its second-level items,
            // and they read their leaves, before returning.
            readDataItem(store, point, fiber.down());
            switch (fiber.up()) {
                case 1:
                    i = ((S_I) fiber.curState).f0;
                    break;
                case 2: {
                    S_I state = new S_I();
                    state.self = this;
                    // pc 2 tells this pause apart from one in the spawn loop, so resumption lands
                    // in the read loop.
                    state.pc = 2;
                    state.f0 = i;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            i++;
            resumeCall = false;
        }
    }

    /**
     * Fiber-less overloads such as this one are not meant to be called; each of them calls
     * KilimTask.errNotWoven.
     */
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Spawns the subtree of myPoint, then publishes the future for myPoint itself. The
     * second-level children are stored first, so when the new future's body reads points (k,0) and
     * (k,1) they already exist and readDataItem does not throw. For myPoint (1) the children are
     * (1,0) and (1,1).
     */
    public void FirstLevelTask(final HjPoint myPoint, final Map<HjPoint, Object> dataStore, Fiber fiber)
            throws SuspendableException {

        // spread out to the second level of my ending leaves
        for (int i = 0; i < noBranches; i++) {
            SecondLevelTask(Module1.newPoint(myPoint.get(0), i), dataStore);
        }

        // The future's body runs FirstLevelTaskBody; the callable itself saves only its pc,
        // because the body keeps its own locals.
        final HjFuture<Object> aFuture = Module1.future(new HjSuspendingCallable<Object>() {
            public static final boolean $isWoven = true;

            @Override
            public Object call(Fiber fiber) throws SuspendableException {
                SimtForkJoinMicro target;
                HjPoint point = null;
                Map<HjPoint, Object> map = null;
                switch (fiber.pc) {
                    case 0:
                        target = SimtForkJoinMicro.this;
                        point = myPoint;
                        map = dataStore;
                        break;
                    default:
                        fiber.wrongPC();
                    // On resume, point and map stay null: the body restores myPoint and dataStore
                    // from its own saved state once the paused call returns.
                    case 1:
                        target = (SimtForkJoinMicro) fiber.getCallee();
                        break;
                }
                Object result = target.FirstLevelTaskBody(point, map, fiber.down());
                switch (fiber.up()) {
                    case 2: {
                        State state = new State();
                        state.self = this;
                        state.pc = 1;
                        fiber.setState(state);
                        return null;
                    }
                    case 3:
                        return null;
                    default:
                        return result;
                }
            }

            @Override
            public Object call() throws SuspendableException {
                KilimTask.errNotWoven();
                return null;
            }
        });

        // runIteration reads this entry only after FirstLevelTask has returned, so the entry is
        // already there when it looks.
        storeDataItem(dataStore, myPoint, aFuture);

    }

    public void FirstLevelTask(HjPoint myPoint, Map<HjPoint, Object> dataStore)
            throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Reads its left sibling, then each of its noBranches second-level items, then does its own
     * work and returns a fresh double[1]. pc 1 resumes the sibling read, pc 2 the branch loop
     * (break sibling), and pc 3 the doWork call (break reads).
     */
    public Object FirstLevelTaskBody(HjPoint myPoint, Map<HjPoint, Object> dataStore, Fiber fiber)
            throws SuspendableException {
        reads:
        {
            int i = 0;
            HjPoint readPoint = null;
            Map<HjPoint, Object> readStore = null;
            boolean resumeRead;
            sibling:
            {
                switch (fiber.pc) {
                    case 0:
                        readStore = dataStore;
                        // The sibling is one lower in the first coordinate. For myPoint (1) that
                        // is point 0, the double[1] stored by runIteration before spawning, so
                        // this read returns without suspending.
                        readPoint = Module1.newPoint(myPoint.get(0) - 1);
                        break;
                    default:
                        fiber.wrongPC();
                    case 1:
                        break;
                    case 2:
                        resumeRead = true;
                        break sibling;
                    case 3:
                        break reads;
                }

                // read sibling data item
                double[] result = readDataItem(readStore, readPoint, fiber.down());
                switch (fiber.up()) {
                    case 1: {
                        S_O2 state = (S_O2) fiber.curState;
                        myPoint = (HjPoint) state.f0;
                        dataStore = (Map<HjPoint, Object>) state.f1;
                        break;
                    }
                    case 2: {
                        S_O2 state = new S_O2();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = myPoint;
                        state.f1 = dataStore;
                        fiber.setState(state);
                        return null;
                    }
                    case 3:
                        return null;
                    default:
                        break;
                }
                // A missing or negative value only prints an error marker, and the task carries
                // on.
                if (result == null || result[0] < 0) {
                    System.out.print("Error.");
                }
                resumeRead = false;
            }

            // read the items of my second level
            while (resumeRead || i < noBranches) {
                if (!resumeRead) {
                    readStore = dataStore;
                    readPoint = Module1.newPoint(myPoint.get(0), i);
                }
                double[] result = readDataItem(readStore, readPoint, fiber.down());
                switch (fiber.up()) {
                    case 1: {
                        S_O2I state = (S_O2I) fiber.curState;
                        myPoint = (HjPoint) state.f0;
                        dataStore = (Map<HjPoint, Object>) state.f1;
                        i = state.f2;
                        break;
                    }
                    case 2: {
                        S_O2I state = new S_O2I();
                        state.self = this;
                        // pc 2 sends a resumed run past the sibling read and straight into this
                        // loop.
                        state.pc = 2;
                        state.f0 = myPoint;
                        state.f1 = dataStore;
                        state.f2 = i;
                        fiber.setState(state);
                        return null;
                    }
                    case 3:
                        return null;
                    default:
                        break;
                }
                if (result == null || result[0] < 0) {
                    System.out.print("Error.");
                }
                i++;
                resumeRead = false;
            }
        }

        // doWork runs only after all reads, so each task's own work starts after all of its
        // children's work has completed.
        doWork(fiber.down());
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                // pc 3 makes a resumed body skip every read and re-enter doWork.
                state.pc = 3;
                fiber.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                // The new double[1] holds 0.0, which passes the parent's result[0] < 0 check.
                return new double[1];
        }
    }

    public Object FirstLevelTaskBody(final HjPoint myPoint, final Map<HjPoint, Object> dataStore)
            throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    /**
     * Spawns nodesPerBranch[b] leaf futures at (k,b,0..n-1), b being myPoint's second coordinate,
     * then publishes its own future. For (1,1) that is 80 leaves, (1,1,0) to (1,1,79); for (1,0)
     * it is one leaf, (1,0,0). The leaves are stored before this task's future is created, so its
     * body's reads always find them.
     */
    public void SecondLevelTask(final HjPoint myPoint, final Map<HjPoint, Object> dataStore) {

        // spread out to nodesPerBranch of my ending leaves
        for (int i = 0; i < nodesPerBranch[myPoint.get(1)]; i++) {
            ThirdLevelTask(Module1.newPoint(myPoint.get(0),myPoint.get(1),i), dataStore);
        }

        // now that I am spread out to nodesPerBranch of my ending leaves
        {
            // Same shape as the first-level callable: only pc is saved, and SecondLevelTaskBody
            // keeps its own locals.
            final HjFuture<Object> aFuture = Module1.future(new HjSuspendingCallable<Object>() {
                public static final boolean $isWoven = true;

                @Override
                public Object call(Fiber fiber) throws SuspendableException {
                    SimtForkJoinMicro target;
                    HjPoint point = null;
                    Map<HjPoint, Object> map = null;
                    switch (fiber.pc) {
                        case 0:
                            target = SimtForkJoinMicro.this;
                            point = myPoint;
                            map = dataStore;
                            break;
                        default:
                            fiber.wrongPC();
                        case 1:
                            target = (SimtForkJoinMicro) fiber.getCallee();
                            break;
                    }
                    Object result = target.SecondLevelTaskBody(point, map, fiber.down());
                    switch (fiber.up()) {
                        case 2: {
                            State state = new State();
                            state.self = this;
                            state.pc = 1;
                            fiber.setState(state);
                            return null;
                        }
                        case 3:
                            return null;
                        default:
                            return result;
                    }
                }

                @Override
                public Object call() throws SuspendableException {
                    KilimTask.errNotWoven();
                    return null;
                }
            });

            storeDataItem(dataStore, myPoint, aFuture);
        }
    }

    /**
     * Reads every leaf of its branch, waiting on each future in turn, then runs doWork. pc 1
     * resumes the leaf loop with resumeRead true; pc 2 leaves the reads block and re-enters
     * doWork.
     */
    public Object SecondLevelTaskBody(HjPoint myPoint, Map<HjPoint, Object> dataStore, Fiber fiber)
            throws SuspendableException {
        reads:
        {
            int i = 0;
            HjPoint readPoint = null;
            Map<HjPoint, Object> readStore = null;
            boolean resumeRead;
            switch (fiber.pc) {
                case 0:
                    resumeRead = false;
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    resumeRead = true;
                    break;
                case 2:
                    break reads;
            }

            // read the items of my ending leaves
            while (resumeRead || i < nodesPerBranch[myPoint.get(1)]) {
                if (!resumeRead) {
                    readStore = dataStore;
                    readPoint = Module1.newPoint(myPoint.get(0), myPoint.get(1), i);
                }
                double[] result = readDataItem(readStore, readPoint, fiber.down());
                switch (fiber.up()) {
                    case 1: {
                        S_O2I state = (S_O2I) fiber.curState;
                        myPoint = (HjPoint) state.f0;
                        dataStore = (Map<HjPoint, Object>) state.f1;
                        i = state.f2;
                        break;
                    }
                    case 2: {
                        S_O2I state = new S_O2I();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = myPoint;
                        state.f1 = dataStore;
                        state.f2 = i;
                        fiber.setState(state);
                        return null;
                    }
                    case 3:
                        return null;
                    default:
                        break;
                }
                if (result == null || result[0] < 0) {
                    System.out.print("Error.");
                }
                i++;
                resumeRead = false;
            }
        }

        doWork(fiber.down());
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 2;
                fiber.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                return new double[1];
        }
    }

    public Object SecondLevelTaskBody(final HjPoint myPoint, final Map<HjPoint, Object> dataStore)
            throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    /**
     * Leaves have no children: each future only runs ThirdLevelTaskBody, and the future is stored
     * at myPoint for SecondLevelTaskBody to read.
     */
    public void ThirdLevelTask(final HjPoint myPoint, final Map<HjPoint, Object> dataStore) {
        final HjFuture<Object> aFuture = Module1.future(new HjSuspendingCallable<Object>() {
            public static final boolean $isWoven = true;

            @Override
            public Object call(Fiber fiber) throws SuspendableException {
                SimtForkJoinMicro target;
                HjPoint point = null;
                Map<HjPoint, Object> map = null;
                switch (fiber.pc) {
                    case 0:
                        target = SimtForkJoinMicro.this;
                        point = myPoint;
                        map = dataStore;
                        break;
                    default:
                        fiber.wrongPC();
                    case 1:
                        target = (SimtForkJoinMicro) fiber.getCallee();
                        break;
                }
                Object result = target.ThirdLevelTaskBody(point, map, fiber.down());
                switch (fiber.up()) {
                    case 2: {
                        State state = new State();
                        state.self = this;
                        state.pc = 1;
                        fiber.setState(state);
                        return null;
                    }
                    case 3:
                        return null;
                    default:
                        return result;
                }
            }

            @Override
            public Object call() throws SuspendableException {
                KilimTask.errNotWoven();
                return null;
            }
        });

        storeDataItem(dataStore, myPoint, aFuture);
    }

    /**
     * Does the leaf's work and returns double[1]; myPoint and dataStore are not read, and a pause
     * saves only pc 1 because there are no locals to keep.
     */
    public Object ThirdLevelTaskBody(final HjPoint myPoint, final Map<HjPoint, Object> dataStore, Fiber fiber)
            throws SuspendableException {
        switch (fiber.pc) {
            case 0:
                break;
            default:
                fiber.wrongPC();
            case 1:
                break;
        }
        doWork(fiber.down());
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                return new double[1];
        }
    }

    public Object ThirdLevelTaskBody(final HjPoint myPoint, final Map<HjPoint, Object> dataStore)
            throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    // -------------------------------------------------------------------------------PROCEDURAL PART

    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // clear all memory references to maximize GC
        dataStore.clear();
        // Each System.gc call is only a request to the JVM, made after the dropped tree's entries
        // are no longer reachable from dataStore.
        System.gc();
        System.gc();
        System.gc();

        // now ready for next iteration
        initializeForIteration();
    }

    /**
     * Called once from initialize and after every cleanup; there is no per-iteration state to
     * reset.
     */
    public void initializeForIteration() {
        // nothing to do
    }

    // -------------------------------------------------------------------------------COMMON PART
    public boolean hasDataItem(final Map<HjPoint, Object> dataStore, final HjPoint myPoint) {
        // True when the point has any entry, whether a finished double[] or a pending future; it
        // never waits.
        final Object value = dataStore.get(myPoint);
        return value != null;
    }

    /**
     * Returns a stored double[] at once without touching the fiber; otherwise the entry must be an
     * HjFuture, and get is called through the fiber so the reader suspends until the producing
     * task finishes. A point with no entry throws IllegalStateException instead of waiting, so
     * callers must read only points that have already been stored.
     */
    public double[] readDataItem(final Map<HjPoint, Object> dataStore, final HjPoint myPoint, Fiber fiber) throws SuspendableException {
        HjFuture<Object> future;
        switch (fiber.pc) {
            case 0: {
                Object value = dataStore.get(myPoint);
                if (value instanceof double[]) {
                    double[] result = (double[]) value;
                    return result;
                }
                // Any entry that is not a double[] is treated as a future; a null passes the cast
                // and is caught just below.
                future = (HjFuture<Object>) value;
                if (future == null) {
                    throw new IllegalStateException("No item available for " + myPoint);
                }
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                // resuming the suspended get on the same future
                future = (HjFuture<Object>) fiber.getCallee();
                break;
        }
        Object futureValue = future.get(fiber.down());
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                // The future's result is cast to double[]; every task body shown returns a
                // double[1] when it completes.
                return (double[]) futureValue;
        }
    }

    public double[] readDataItem(final Map<HjPoint, Object> dataStore, final HjPoint myPoint)
            throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }

    public void storeDataItem(final Map<HjPoint, Object> dataStore, final HjPoint myPoint, final Object result) {
        // Overwrites any earlier entry for the point; with the ConcurrentHashMap store, a null
        // result makes put throw NullPointerException.
        dataStore.put(myPoint, result);
    }

    /**
     * Runs one unit of task work with the loop strategy chosen by the static variant. On a fresh
     * call the variant picks step 1 to 4; on resume fiber.pc carries the same step, so a paused
     * loop resumes in the strategy it started with. For example, a pause inside doForAllChunked
     * saves pc 2, and the resumed call routes step 2 back to doForAllChunked.
     */
    private void doWork(Fiber fiber) throws SuspendableException {
        // the resumption point of each variant is its position in this list
        int step;
        switch (fiber.pc) {
            case 0:
                switch (variant) {
                    case SEQUENTIAL:
                        step = 1;
                        break;
                    case FORALLCHUNKED:
                        step = 2;
                        break;
                    case FORASYNCPHASED:
                        step = 3;
                        break;
                    case ASYNCSIMT:
                        step = 4;
                        break;
                    default:
                        // Any variant not listed here prints a message and returns without doing
                        // any work.
                        System.err.println("Unhandled computation case");
                        return;
                }
                break;
            default:
                fiber.wrongPC();
            case 1:
                step = 1;
                break;
            case 2:
                step = 2;
                break;
            case 3:
                step = 3;
                break;
            case 4:
                step = 4;
                break;
        }
        switch (step) {
            case 1:
                doSequential(fiber.down());
                break;
            case 2:
                doForAllChunked(fiber.down());
                break;
            case 3:
                doForAsyncPhased(fiber.down());
                break;
            // Step 4, ASYNCSIMT, is reached through default.
            default:
                doAsyncSimt(fiber.down());
                break;
        }
        // Only a pause (2) needs the step saved; a completed call, or one whose state is already
        // saved, needs nothing more here.
        if (fiber.up() == 2) {
            State state = new State();
            state.self = this;
            state.pc = step;
            fiber.setState(state);
        }
    }

    private void doWork() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Runs doLoadWork for every index from 0 to the shared bound on the calling task, without
     * spawning; it makes no suspendable call, so it keeps no state.
     */
    private void doSequential(Fiber arg) throws SuspendableException {
        for (int i = 0; i <= loadValue * maxNumThreads - 1; i++) {
            doLoadWork(i); //call
        }
    }

    private void doSequential() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Runs the same index range through Module1.forallChunked, which gets the fiber so the loop
     * can pause this task; the procedure just calls doLoadWork for each index.
     */
    private void doForAllChunked(Fiber fiber) throws SuspendableException {
        int low = 0;
        int up = 0;
        HjSuspendingProcedure<Integer> procedure = null;

        switch (fiber.pc) {
            case 0:
                // Inclusive last index, matching the i <= bound test in doSequential.
                up = (loadValue * maxNumThreads - 1);
                procedure = new HjSuspendingProcedure<Integer>() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void apply(final Integer loopIndex, Fiber arg) throws SuspendableException {
                        doLoadWork(loopIndex);
                    } // end of apply for the procedure

                    @Override
                    public void apply(final Integer loopIndex) throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            default:
                fiber.wrongPC();
            case 1:
                // resuming: the callee restores its own state
                break;
        }

        // On resume the procedure is null and up is 0; forallChunked continues from its own saved
        // state.
        Module1.forallChunked(low, up, procedure, fiber.down());
        if (fiber.up() == 2) {
            State state = new State();
            state.self = this;
            state.pc = 1;
            fiber.setState(state);
        }
    }

    private void doForAllChunked() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Wraps a phased forasync in Module1.finish: the inner body creates a SIG_WAIT phaser, passes
     * it in that mode to forasyncPhased, and runs doLoadWork for each index in the range.
     */
    private void doForAsyncPhased(Fiber fiber) throws SuspendableException {
        HjSuspendable hjb = null;

        switch (fiber.pc) {
            case 0:
                hjb = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber arg) throws SuspendableException {
                        HjPhaser ph = Module1.newPhaser(HjPhaserMode.SIG_WAIT);
                        // A single-element pair list registers ph, in SIG_WAIT mode, for the tasks
                        // spawned by forasyncPhased.
                        List<HjPhaserPair> phaserPairs = Arrays.asList(ph.inMode(HjPhaserMode.SIG_WAIT));

                        HjSuspendingProcedure<Integer> procedure = null;

                        int low = 0;
                        int high = (loadValue * maxNumThreads - 1);

                        procedure = new HjSuspendingProcedure<Integer>() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(final Integer loopIndex, Fiber arg) throws SuspendableException {
                                doLoadWork(loopIndex); //call
                            } // end of apply for the procedure

                            @Override
                            public void apply(final Integer loopIndex) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };

                        Module1.forasyncPhased(low, high, phaserPairs, procedure);
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            default:
                fiber.wrongPC();
            case 1:
                // resuming: the callee restores its own state
                break;
        }

        // finish is the only suspendable call here; on resume hjb is null and finish continues
        // from its own saved state.
        Module1.finish(hjb, fiber.down());
        if (fiber.up() == 2) {
            State state = new State();
            state.self = this;
            state.pc = 1;
            fiber.setState(state);
        }
    }

    private void doForAsyncPhased() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Hands the index range to ModuleS.asyncSimt inside Module1.finish, together with workInMs and
     * maxNumThreads; its procedure receives chunk bounds rather than single indices.
     */
    private void doAsyncSimt(Fiber fiber) throws SuspendableException {
        HjSuspendable hjb = null;

        switch (fiber.pc) {
            case 0:
                hjb = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber arg) throws SuspendableException {
                        HjSuspendingProcedureInt2D procedure = null;

                        procedure = new HjSuspendingProcedureInt2D() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(int start, int end, Fiber arg) throws SuspendableException {
                                // start is inclusive and end exclusive: a chunk (0, 4) runs
                                // indices 0, 1, 2 and 3.
                                for (int i = start; i < end; i++) {
                                    doLoadWork(i);
                                }
                            } // end of apply for the procedure

                            @Override
                            public void apply(int start, int end) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }

                        };

                        // Passes 0 and the same last index that the other variants loop up to.
                        ModuleS.asyncSimt(workInMs, maxNumThreads, 0, loadValue * maxNumThreads - 1, procedure);
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            default:
                fiber.wrongPC();
            case 1:
                // resuming: the callee restores its own state
                break;
        }

        Module1.finish(hjb, fiber.down());
        if (fiber.up() == 2) {
            State state = new State();
            state.self = this;
            state.pc = 1;
            fiber.setState(state);
        }
    }

    private void doAsyncSimt() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Burns CPU for one index: loadweight counts up to loadValue and adds the index, e.g. index 5
     * with loadValue 2000000000 gives 2000000005. The sum is only checked for its sign and then
     * discarded; with loadValue 0 the index itself is checked.
     */
    final void doLoadWork(long arg) {
        long duration = arg;
        long output = duration;
        if (loadValue != 0) {
            output = loadweight(duration);
        }
        if (output < 0) {
            System.out.print("Error.");
        }
    }

    /**
     * Returns loadValue + duration when loadValue is not negative, and duration otherwise,
     * counting one step at a time so that each call costs loadValue loop steps.
     */
    long loadweight(long duration) {
        long result = 0;
        for (int i = 0; i < loadValue; i++) {
            result++;
        }
        long output = result + duration;
        return output;
    }
}
