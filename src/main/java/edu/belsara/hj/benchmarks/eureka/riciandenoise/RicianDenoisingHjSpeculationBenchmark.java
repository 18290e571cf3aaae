/*
 * Runs an iterative Rician denoising benchmark over a ring of shared image buffers, with each
 * iteration a task chained to the one before it through data-driven futures. runIteration wraps
 * ricianDenoise in a finish, so a timed run ends only after every task it spawns. ricianDenoise
 * seeds a tracker map and spawns iterations 1 to NUM_BUFFERS; key -1 holds the result future and
 * key 0 holds an already-resolved future. Each iteration waits for its predecessor's future, runs
 * phase1 and phase2 to write its buffer, registers iteration + NUM_BUFFERS and checks convergence.
 * An iteration whose delta falls below TOLERANCE, or any iteration from 750 on, records a result
 * and resolves the result future, which makes later iterations bypass their work and starts the
 * report task.
 */
package edu.belsara.hj.benchmarks.eureka.riciandenoise;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjDataDrivenFuture;
import edu.belsara.hj.api.HjLambda;
import edu.belsara.hj.api.HjProcedureInt1D;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2I;
import edu.belsara.kilim.S_O2I2;
import edu.belsara.kilim.S_OI2;
import edu.belsara.kilim.S_OI3;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class RicianDenoisingHjSpeculationBenchmark extends Benchmark {
    public static final boolean $isWoven = true;

    private RicianDenoisingHjSpeculationBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new RicianDenoisingHjSpeculationBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Argument handling is left to RicianDenoisingConfig, whose static fields (SIZE,
        // NUM_BUFFERS, ROW_BLOCKS, TOLERANCE, SIGMA, LAMBDA and the data arrays) the tasks below
        // read directly.
        RicianDenoisingConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        RicianDenoisingConfig.printArgs();
    }

    @Override
    public void runIteration() throws SuspendableException {
        // Only calls KilimTask.errNotWoven(); the work is in the Fiber overload, as with the other
        // no-argument twins in this class.
        KilimTask.errNotWoven();
    }

    @Override
    public void runIteration(Fiber __cont) throws SuspendableException {
        HjSuspendable task;
        // A fresh call (pc 0) builds the task that runs ricianDenoise; a resumed call (pc 1)
        // passes null, because it continues the paused finish instead of starting a new one.
        switch (__cont.pc) {
            case 0:
                task = new HjSuspendable() {public static final boolean $isWoven=true;
                    public void run(Fiber __cont) throws SuspendableException {
                        RicianDenoisingHjSpeculationBenchmark benchmark;
                        switch (__cont.pc) {
                            case 0:
                                benchmark = RicianDenoisingHjSpeculationBenchmark.this;
                                break;
                            default:
                                __cont.wrongPC();
                            case 1:
                                benchmark = (RicianDenoisingHjSpeculationBenchmark) __cont.getCallee();
                                break;
                        }
                        benchmark.ricianDenoise(__cont.down());
                        switch (__cont.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                __cont.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }public void run() throws SuspendableException {KilimTask.errNotWoven();}
                };
                break;
            default:
                __cont.wrongPC();
            case 1:
                task = null;
                break;
        }
        // finish returns only after ricianDenoise and every async or asyncAwait task started under
        // it, including nested ones, have completed, so the timed iteration covers all denoising
        // iterations and the printed report.
        Module0.finish(task, __cont.down());
        // On 2 the callee paused and no state exists yet, so a State with pc 1 is stored to
        // re-enter at the finish before returning; on 3 the method returns without storing one;
        // any other code means the finish completed.
        switch (__cont.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                __cont.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        // Every run overwrites RicianDenoisingConfig.bufferedArray in place, so it is
        // reinitialised after each timed iteration before the next one reads it.
        RicianDenoisingConfig.initializeBufferedDataArray();
    }

    /**
     * Sets up the shared tracker and result holder, registers the report task, then calls
     * spawnRicianDenoisingIter for iterations 1 through NUM_BUFFERS. The loop sets up call
     * arguments in one pass and makes the call in the next, so that a resume at pc 1 lands
     * directly on the call through pendingCall.
     */
    protected void ricianDenoise(Fiber __cont) throws SuspendableException {
        ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterationSpawnTracker;
        AtomicReference<RicianDenoisingConfig.IntDouble> resultRef;
        int i;
        // arguments of the pending spawn call
        RicianDenoisingHjSpeculationBenchmark callee = null;
        int callIteration = 0;
        ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> callTracker = null;
        AtomicReference<RicianDenoisingConfig.IntDouble> callResultRef = null;
        boolean pendingCall;

        switch (__cont.pc) {
            case 0: {
                iterationSpawnTracker = new ConcurrentHashMap<>();
                // Key -1 is the result future: iterations test it to decide whether to skip their
                // work, and resolving it releases the report task.
                HjDataDrivenFuture<Boolean> resultTrackerDdf = Module0.newDDF(true);
                iterationSpawnTracker.put(-1, resultTrackerDdf);
                // Key 0 is resolved at once, so iteration 1, which waits on key 0, starts without
                // a real predecessor.
                HjDataDrivenFuture<Boolean> spawnPrevTaskDdf = Module0.newDDF(false);
                spawnPrevTaskDdf.put(true);
                iterationSpawnTracker.put(0, spawnPrevTaskDdf);
                resultRef = new AtomicReference<>(null);
                // The report task waits on the result future; resultRef starts at null so that
                // compareAndSet keeps only the first recorded result.
                Module1.asyncAwait(resultTrackerDdf, new RicianDenoisingHjSpeculationBenchmark$2(this, resultRef));
                i = 1;
                pendingCall = false;
                break;
            }
            default:
                __cont.wrongPC();
            case 1:
                // resuming the paused spawn call; locals come back from the saved state
                iterationSpawnTracker = null;
                resultRef = null;
                i = 0;
                callee = this;
                pendingCall = true;
                break;
        }
        while (true) {
            if (pendingCall) {
                callee.spawnRicianDenoisingIter(callIteration, callTracker, callResultRef, __cont.down());
                switch (__cont.up()) {
                    // On 1 the call had paused and resumed, so the tracker, resultRef and i come
                    // back from the S_O2I state saved under case 2.
                    case 1: {
                        S_O2I state = (S_O2I) __cont.curState;
                        iterationSpawnTracker = (ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>>) state.f0;
                        resultRef = (AtomicReference<RicianDenoisingConfig.IntDouble>) state.f1;
                        i = state.f2;
                        break;
                    }
                    case 2: {
                        S_O2I state = new S_O2I();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = iterationSpawnTracker;
                        state.f1 = resultRef;
                        state.f2 = i;
                        __cont.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        break;
                }
                i++;
                pendingCall = false;
                continue;
            }
            // The bound is inclusive: with NUM_BUFFERS 3, calls go out for i = 1, 2 and 3 and the
            // method returns at i = 4. Later iteration numbers are registered by the running
            // iterations themselves, each adding iteration + NUM_BUFFERS.
            if (i > RicianDenoisingConfig.NUM_BUFFERS) {
                return;
            }
            callee = this;
            callIteration = i;
            callTracker = iterationSpawnTracker;
            callResultRef = resultRef;
            pendingCall = true;
        }
    }

    protected void ricianDenoise() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Registers one iteration as a task that starts when the previous iteration's future resolves,
     * then returns without waiting for it. If the result future is already resolved, nothing is
     * registered.
     */
    protected void spawnRicianDenoisingIter(int iteration,
                                             ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterationSpawnTracker,
                                             AtomicReference<RicianDenoisingConfig.IntDouble> resultRef, Fiber __cont) throws SuspendableException {
        HjDataDrivenFuture<Boolean> resultTrackerDdf = iterationSpawnTracker.get(-1);

        if (resultTrackerDdf.resolved()) {
            System.out.println(" Bypassing iteration " + iteration);
            return;
        }

        // Both tracker lookups below receive this factory. A predecessor's key may be asked for
        // before it is registered: with NUM_BUFFERS 3, iteration 1 registers 4, which looks up key
        // 3, possibly before ricianDenoise has registered iteration 3.
        HjLambda<Void, HjDataDrivenFuture<Boolean>> ddfFactory =

                new HjLambda<Void, HjDataDrivenFuture<Boolean>>() {
                    @Override
                    public HjDataDrivenFuture<Boolean> apply(Void var) {
                        return Module0.newDDF(true);
                    }
                };

        HjDataDrivenFuture<Boolean> currIterSpawnDdf =
                RicianDenoisingConfig.retrieveSpawnDdfForIteration(iteration, iterationSpawnTracker, ddfFactory);
        HjDataDrivenFuture<Boolean> prevIterSpawnDdf =
                RicianDenoisingConfig.retrieveSpawnDdfForIteration(iteration - 1, iterationSpawnTracker, ddfFactory);

        // The body runs only after prevIterSpawnDdf resolves, and every predecessor resolves its
        // own future as its last step, so iterations compute strictly in order while only their
        // registration runs ahead.
        Module1.asyncAwait(prevIterSpawnDdf, new HjSuspendable() {public static final boolean $isWoven=true;
            public void run(Fiber __cont) throws SuspendableException {
                HjDataDrivenFuture<Boolean> resultTrackerDdf;
                Map<Integer, double[][]> localData;
                int M;
                int N;
                int numBuffers = 0;
                RicianDenoisingHjSpeculationBenchmark callee;
                // 1: phase1, 2: phase2, 3: spawn of the next iteration, 4: delta check only
                int stage;

                switch (__cont.pc) {
                    case 0: {
                        resultTrackerDdf = iterationSpawnTracker.get(-1);
                        // Checked again because the result may have resolved while this task was
                        // waiting. Resolving currIterSpawnDdf here anyway lets the successor wake
                        // up and bypass in turn, so the remaining chain drains instead of waiting
                        // forever.
                        if (resultTrackerDdf.resolved()) {
                            iterationSpawnTracker.remove(iteration - 1);
                            currIterSpawnDdf.put(true);
                            return;
                        }

                        M = RicianDenoisingConfig.SIZE;
                        N = RicianDenoisingConfig.SIZE;

                        // Key 0 holds g and key 1 holds r, both private to this iteration. phase1
                        // never writes their border cells, so those keep the 0.0 that Java gives
                        // new arrays.
                        localData = new HashMap<>();
                        localData.put(0, new double[M][N]);
                        localData.put(1, new double[M][N]);

                        callee = RicianDenoisingHjSpeculationBenchmark.this;
                        stage = 1;
                        break;
                    }
                    default:
                        __cont.wrongPC();
                    // On resume the locals are blanked and refilled from the saved state once the
                    // re-entered call returns; stage selects which call to re-enter.
                    case 1:
                        resultTrackerDdf = null;
                        M = 0;
                        N = 0;
                        localData = null;
                        callee = (RicianDenoisingHjSpeculationBenchmark) __cont.getCallee();
                        stage = 1;
                        break;
                    case 2:
                        resultTrackerDdf = null;
                        M = 0;
                        N = 0;
                        localData = null;
                        callee = (RicianDenoisingHjSpeculationBenchmark) __cont.getCallee();
                        stage = 2;
                        break;
                    case 3:
                        resultTrackerDdf = null;
                        M = 0;
                        N = 0;
                        localData = null;
                        callee = (RicianDenoisingHjSpeculationBenchmark) __cont.getCallee();
                        stage = 3;
                        break;
                }

                // phase1 must complete before phase2 starts, because phase2 reads the g and r
                // arrays that phase1 fills.
                if (stage == 1) {
                    callee.phase1(iteration, localData, __cont.down());
                    switch (__cont.up()) {
                        case 1: {
                            S_O2I2 state = (S_O2I2) __cont.curState;
                            resultTrackerDdf = (HjDataDrivenFuture<Boolean>) state.f0;
                            M = state.f2;
                            N = state.f3;
                            localData = (HashMap<Integer, double[][]>) state.f1;
                            break;
                        }
                        case 2: {
                            S_O2I2 state = new S_O2I2();
                            state.self = this;
                            state.pc = 1;
                            state.f0 = resultTrackerDdf;
                            state.f1 = localData;
                            state.f2 = M;
                            state.f3 = N;
                            __cont.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    callee = RicianDenoisingHjSpeculationBenchmark.this;
                    stage = 2;
                }

                if (stage == 2) {
                    callee.phase2(iteration, localData, __cont.down());
                    switch (__cont.up()) {
                        case 1: {
                            S_OI2 state = (S_OI2) __cont.curState;
                            resultTrackerDdf = (HjDataDrivenFuture<Boolean>) state.f0;
                            M = state.f1;
                            N = state.f2;
                            break;
                        }
                        case 2: {
                            // localData is not saved from this point on, because nothing after
                            // phase2 reads it.
                            S_OI2 state = new S_OI2();
                            state.self = this;
                            state.pc = 2;
                            state.f0 = resultTrackerDdf;
                            state.f1 = M;
                            state.f2 = N;
                            __cont.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }

                    // Assigned before the branch, so both the spawn at stage 3 and the buffer
                    // indexing after stage 4 see the real buffer count.
                    numBuffers = RicianDenoisingConfig.NUM_BUFFERS;

                    // Key iteration - 1 is awaited only by this iteration, so its entry can be
                    // dropped. This iteration's future is resolved after its delta is checked and
                    // recorded, so iteration + 1 proceeds in both cases and decides after this one.
                    iterationSpawnTracker.remove(iteration - 1);

                    // The successor is registered before this iteration's own delta check, so an
                    // iteration that converges may still register one more, and that one then
                    // bypasses its work.
                    if (! resultTrackerDdf.resolved()) {
                        callee = RicianDenoisingHjSpeculationBenchmark.this;
                        stage = 3;
                    } else {
                        stage = 4;
                    }
                }

                if (stage == 3) {
                    // With NUM_BUFFERS 3, iteration 2 registers iteration 5.
                    callee.spawnRicianDenoisingIter(iteration + numBuffers, iterationSpawnTracker, resultRef, __cont.down());
                    switch (__cont.up()) {
                        case 1: {
                            S_OI3 state = (S_OI3) __cont.curState;
                            resultTrackerDdf = (HjDataDrivenFuture<Boolean>) state.f0;
                            M = state.f1;
                            N = state.f2;
                            numBuffers = state.f3;
                            break;
                        }
                        case 2: {
                            S_OI3 state = new S_OI3();
                            state.self = this;
                            state.pc = 3;
                            state.f0 = resultTrackerDdf;
                            state.f1 = M;
                            state.f2 = N;
                            state.f3 = numBuffers;
                            __cont.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                }

                final int startRow = 0;
                final int endRow = M;
                final int startCol = 0;
                final int endCol = N;

                double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;

                // Example with 3 buffers: iteration 4 reads buffer 3 % 3 = 0 and has just written
                // buffer 4 % 3 = 1. These are the same src and dst that phase1 and phase2 used.
                final double[][] src = bufferedArray[(iteration - 1) % numBuffers];
                final double[][] dst = bufferedArray[(iteration + 0) % numBuffers];

                // delta is the largest absolute change over the interior cells, the same range
                // that phase2 writes. With SIZE 2 or less both loops are empty and delta stays 0.
                double delta = 0;
                for (int m = startRow + 1; m < endRow - 1; m += 1) {
                    for (int n = startCol + 1; n < endCol - 1; n += 1) {
                        delta = Math.max(Math.abs(src[m][n] - dst[m][n]), delta);
                    }
                }

                // compareAndSet keeps only the first recorded IntDouble. The record is made before
                // the result future is put, so the report task that the put releases finds it set.
                if (delta < RicianDenoisingConfig.TOLERANCE) {
                    resultRef.compareAndSet(null, new RicianDenoisingConfig.IntDouble(iteration, delta));
                    resultTrackerDdf.put(true);
                } else if (iteration >= 750) {
                    resultRef.compareAndSet(null, new RicianDenoisingConfig.IntDouble(iteration, delta));
                    resultTrackerDdf.put(true);
                }
                // Released only after the check and record: iteration + 2 overwrites the buffer
                // read above, and a later iteration must not record before this one.
                currIterSpawnDdf.put(true);
            }public void run() throws SuspendableException {KilimTask.errNotWoven();}
        });
    }
    protected void spawnRicianDenoisingIter(int iteration,
                                             ConcurrentHashMap<Integer, HjDataDrivenFuture<Boolean>> iterationSpawnTracker,
                                             AtomicReference<RicianDenoisingConfig.IntDouble> resultRef) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Computes, for each interior cell, g from the previous buffer's differences with its four
     * neighbours and r from the previous buffer and dataArray. Both run inside one finish, so both
     * arrays are complete when the method returns.
     */
    final void phase1(final int iteration, final Map<Integer, double[][]> localData, Fiber __cont) throws SuspendableException {
        HjSuspendable task;
        switch (__cont.pc) {
            case 0:
                task = new HjSuspendable() {public static final boolean $isWoven=true;
                    public void run(Fiber __cont) throws SuspendableException {

                        final int M = RicianDenoisingConfig.SIZE;
                        final int N = RicianDenoisingConfig.SIZE;

                        // parallelFor does not wait for its tasks, so the g and r loops run at the
                        // same time. This works because both only read src and dataArray and they
                        // write different arrays.
                        RicianDenoisingHjSpeculationBenchmark.parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                            @Override
                            public void apply(final int m) {

                                int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                                double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;
                                final double[][] src = bufferedArray[(iteration - 1) % numBuffers];
                                final double[][] g = localData.get(0);

                                for (int n = 1; n < N - 1; n += 1) {
                                    // Example: src[m][n] = 5 with neighbours 5, 5, 5 and 2 gives
                                    // sqrt(9 + 1e-20) ≈ 3, so g ≈ 0.333. When all four neighbours
                                    // are equal, the 1.0E-20 makes uu 1e-10 and g 1e10 instead of
                                    // a division by zero.
                                    final double uu = Math.sqrt(1.0E-20 +
                                            RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.RIGHT(src, m, n)) +
                                            RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.LEFT(src, m, n)) +
                                            RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.DOWN(src, m, n)) +
                                            RicianDenoisingConfig.SQR(src[m][n] - RicianDenoisingConfig.UP(src, m, n)));
                                    g[m][n] = 1.0 / uu;
                                }
                            }
                        });
                        RicianDenoisingHjSpeculationBenchmark.parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                            @Override
                            public void apply(final int m) {

                                int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                                final double[][] src = RicianDenoisingConfig.bufferedArray[(iteration - 1) % numBuffers];
                                final double[][] origin = RicianDenoisingConfig.dataArray;

                                final double[][] r = localData.get(1);

                                for (int n = 1; n < N - 1; n += 1) {
                                    final double s2 = RicianDenoisingConfig.SQR(RicianDenoisingConfig.SIGMA);

                                    // x is the previous estimate times the observed value, divided
                                    // by SIGMA squared. The rational function gives r = 0 at x = 0
                                    // and tends to 1 as x grows, since the top and bottom both
                                    // lead with x cubed.
                                    final double x = src[m][n] * origin[m][n] / s2;
                                    r[m][n] = x * (2.38944 + x * (0.950037 + x)) / (4.65314 + x * (2.57541 + x * (1.48937 + x)));
                                }
                            }
                        });
                    }public void run() throws SuspendableException {KilimTask.errNotWoven();}
                };
                break;
            default:
                __cont.wrongPC();
            case 1:
                task = null;
                break;
        }
        Module0.finish(task, __cont.down());
        switch (__cont.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                __cont.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }
    private void phase1(final int iteration, final Map<Integer, double[][]> localData) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    /**
     * Writes this iteration's estimate into its buffer, reading the previous buffer and the g and
     * r that phase1 left in localData. The finish makes sure every row of dst is written before
     * the delta check reads it.
     */
    final void phase2(final int iteration, final Map<Integer, double[][]> localData, Fiber __cont) throws SuspendableException {
        HjSuspendable task;
        switch (__cont.pc) {
            case 0:
                task = new HjSuspendable() {public static final boolean $isWoven=true;
                    public void run(Fiber __cont) throws SuspendableException {

                        final int M = RicianDenoisingConfig.SIZE;
                        final int N = RicianDenoisingConfig.SIZE;
                        RicianDenoisingHjSpeculationBenchmark.parallelFor(1, M - 1, RicianDenoisingConfig.ROW_BLOCKS, new HjProcedureInt1D() {
                            @Override
                            public void apply(final int m) {
                                final double s2 = RicianDenoisingConfig.SQR(RicianDenoisingConfig.SIGMA);
                                final double ga = RicianDenoisingConfig.LAMBDA / s2;

                                final double[][] g = localData.get(0);
                                final double[][] r = localData.get(1);

                                int numBuffers = RicianDenoisingConfig.NUM_BUFFERS;
                                double[][][] bufferedArray = RicianDenoisingConfig.bufferedArray;
                                final double[][] src = bufferedArray[(iteration - 1) % numBuffers];
                                final double[][] dst = bufferedArray[(iteration + 0) % numBuffers];

                                // Each cell becomes a weighted average of itself, its neighbours
                                // weighted by their g, and the data term weighted by ga and r. If
                                // every g and ga were 0, dst would equal src. Each task writes
                                // only row m of dst.
                                for (int n = 1; n < N - 1; n += 1) {
                                    final double uu = RicianDenoisingConfig.RIGHT(src, m, n) * RicianDenoisingConfig.RIGHT(g, m, n);
                                    final double dd = RicianDenoisingConfig.LEFT(src, m, n) * RicianDenoisingConfig.LEFT(g, m, n);
                                    final double ll = RicianDenoisingConfig.DOWN(src, m, n) * RicianDenoisingConfig.DOWN(g, m, n);
                                    final double rr = RicianDenoisingConfig.UP(src, m, n) * RicianDenoisingConfig.UP(g, m, n);
                                    final double ww = ga * RicianDenoisingConfig.dataArray[m][n] * r[m][n];
                                    final double sum = src[m][n] + 5.0 * (uu + dd + ll + rr + ww);
                                    final double base = 1.0 + 5.0 * (RicianDenoisingConfig.RIGHT(g, m, n) + RicianDenoisingConfig.LEFT(g, m, n)
                                            + RicianDenoisingConfig.DOWN(g, m, n) + RicianDenoisingConfig.UP(g, m, n) + ga);
                                    dst[m][n] = sum / base;
                                }
                            }
                        });
                    }public void run() throws SuspendableException {KilimTask.errNotWoven();}
                };
                break;
            default:
                __cont.wrongPC();
            case 1:
                task = null;
                break;
        }
        Module0.finish(task, __cont.down());
        switch (__cont.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                __cont.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }
    private void phase2(final int iteration, final Map<Integer, double[][]> localData) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Starts one async per block of blockSize consecutive indices and returns without waiting, so
     * callers rely on an enclosing finish. blockSize must be at least 1 for ii to advance.
     */
    protected static void parallelFor(final int startInc, final int endExc, final int blockSize,
                                      final HjProcedureInt1D body) {
        for (int ii = startInc; ii < endExc; ii += blockSize) {
            // The task captures i rather than ii, because ii changes on every pass and a captured
            // local has to be effectively final.
            int i = ii;
            Module1.async(new HjSuspendable() {public static final boolean $isWoven=true;
                public void run(Fiber __cont) throws SuspendableException {

                    int j = i;
                    // Example: startInc 1, endExc 9 and blockSize 3 give tasks for indices 1–3,
                    // 4–6 and 7–8, and the last block stops at endExc.
                    for (int k = 0; j < endExc && k < blockSize; j += 1, k += 1) {
                        body.apply(j);
                    }
                }public void run() throws SuspendableException {KilimTask.errNotWoven();}
            });
        }
    }
}
