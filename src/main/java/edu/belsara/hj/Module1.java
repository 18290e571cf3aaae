package edu.belsara.hj;

import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjMetrics;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjProcedure;
import edu.belsara.hj.api.HjProcedureInt1D;
import edu.belsara.hj.api.HjProcedureInt2D;
import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.HjSuspendingProcedureInt1D;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.HjSuspendingProcedureInt3D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.BodyActivity;
import edu.belsara.hj.runtime.baseruntime.DataDrivenFuture;
import edu.belsara.hj.runtime.baseruntime.FutureBody;
import edu.belsara.hj.runtime.baseruntime.LoopChunk;
import edu.belsara.hj.runtime.config.HjConfiguration;
import edu.belsara.hj.runtime.metrics.AbstractMetricsManager;
import edu.belsara.hj.runtime.phasers.PhaserManager;
import edu.belsara.kilim.Fiber;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Launch, tasks, futures and the awaiting forms, and the parallel loops. Loop bounds are
 * inclusive: {@code forasync(0, n - 1, body)} runs the body for 0..n-1. A chunked loop runs one
 * task a chunk, a chunk a worker; a forall is a finish around the forasync.
 */
public class Module1 extends Module0 {

    protected Module1() {
        super();
    }

    /**
     * Starts the runtime the settings name, runs the body as the root task and returns when it
     * and every task it spawned have ended; an exception of a task is thrown here.
     */
    public static void launchHabaneroApp(final HjSuspendable body) {
        launchHabaneroApp(body, () -> {
        });
    }

    /**
     * As {@link #launchHabaneroApp(HjSuspendable)}, then runs the finalizer while the run's
     * metrics can still be read.
     */
    public static void launchHabaneroApp(final HjSuspendable body, final Runnable finalizer) {
        final BaseRuntime runtime = HjConfiguration.startRuntime();
        try {
            runtime.runRoot(body);
            finalizer.run();
        } finally {
            HjConfiguration.stopRuntime(runtime);
        }
    }

    public static void launchHabaneroApp(final HjRunnable body, final Runnable finalizer) {
        launchHabaneroApp(suspendable(body), finalizer);
    }

    public static void finish(final HjRunnable body) {
        try {
            finish(suspendable(body));
        } catch (final SuspendableException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Spawns a task; the enclosing finish waits for it.
     */
    public static void async(final HjSuspendable body) {
        BaseRuntime.spawn(new BodyActivity("async", body));
    }

    /**
     * Spawns a task that starts once the future is resolved.
     */
    public static void asyncAwait(final HjFuture<?> future, final HjSuspendable body) {
        asyncAwait(List.of(future), body);
    }

    public static void asyncAwait(final List<? extends HjFuture<?>> futures, final HjSuspendable body) {
        BaseRuntime.spawn(new BodyActivity("asyncAwait", body), futures);
    }

    /**
     * Spawns a task whose value the returned future holds.
     */
    public static <T> HjFuture<T> future(final HjSuspendingCallable<T> body) {
        return futureAwait(List.<HjFuture<?>>of(), body);
    }

    public static <T> HjFuture<T> futureNb(final HjCallable<T> body) {
        return future(suspendingCallable(body));
    }

    public static <T> HjFuture<T> futureAwait(final List<? extends HjFuture<?>> futures, final HjSuspendingCallable<T> body) {
        final DataDrivenFuture<T> future = new DataDrivenFuture<T>(false);
        BaseRuntime.spawn(new BodyActivity("future", new FutureBody<T>(body, future)), futures);
        return future;
    }

    public static <T> HjFuture<T> futureNbAwait(final HjFuture<?> future, final HjCallable<T> body) {
        return futureAwait(List.of(future), suspendingCallable(body));
    }

    public static <T> HjFuture<T> futureNbAwait(final HjFuture<?> future1, final HjFuture<?> future2, final HjCallable<T> body) {
        return futureAwait(Arrays.asList(future1, future2), suspendingCallable(body));
    }

    /**
     * One task an index.
     */
    public static void forasync(final int lo, final int hi, final HjSuspendingProcedure<Integer> body) {
        forasyncChunked(lo, hi, false, procedure(body));
    }

    /**
     * One task an index, each registered on the listed phasers.
     */
    public static void forasyncPhased(final int lo, final int hi, final List<HjPhaserPair> pairs, final HjSuspendingProcedure<Integer> body) {
        for (int i = lo; i <= hi; i++) {
            asyncPhased(pairs, chunk(i, i, procedure(body)));
        }
    }

    /**
     * next(): signals the phases of the current task's phasers it signals, then blocks until
     * those it waits for have ended.
     */
    public static void next() throws SuspendableException {
        PhaserManager.next();
    }

    public static void forallChunked(final int lo, final int hi, final HjSuspendingProcedure<Integer> body) throws SuspendableException {
        final HjRegion.HjRegion1D region = newRectangularRegion1D(lo, hi);
        finish(forasyncBody(region, true, (fiber, index) -> body.apply(region.coordinate(index, 0), fiber)));
    }

    /**
     * Woven forallChunked; on resume the arguments are placeholders and the finish resumes itself.
     */
    public static void forallChunked(final int lo, final int hi, final HjSuspendingProcedure<Integer> body, final Fiber fiber) throws SuspendableException {
        final HjRegion.HjRegion1D region = newRectangularRegion1D(lo, hi);
        finish(forasyncBody(region, true, (f, index) -> body.apply(region.coordinate(index, 0), f)), fiber.down());
        fiber.up();
    }

    public static void forasyncNbChunked(final int lo, final int hi, final HjProcedure<Integer> body) {
        forasyncChunked(lo, hi, true, (fiber, index) -> body.apply(index));
    }

    /**
     * A sequential loop in the current task.
     */
    public static void forseqNb(final int lo, final int hi, final HjProcedureInt1D body) {
        for (int i = lo; i <= hi; i++) {
            body.apply(i);
        }
    }

    public static void forall(final HjRegion.HjRegion1D region, final HjSuspendingProcedureInt1D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, false, (f, index) -> body.apply(region.coordinate(index, 0), f)), fiber.down());
        fiber.up();
    }

    public static void forall(final HjRegion.HjRegion2D region, final HjSuspendingProcedureInt2D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, false, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1), f)), fiber.down());
        fiber.up();
    }

    public static void forall(final HjRegion.HjRegion3D region, final HjSuspendingProcedureInt3D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, false, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1),
                region.coordinate(index, 2), f)), fiber.down());
        fiber.up();
    }

    public static void forallChunked(final HjRegion.HjRegion1D region, final HjSuspendingProcedureInt1D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, true, (f, index) -> body.apply(region.coordinate(index, 0), f)), fiber.down());
        fiber.up();
    }

    public static void forallChunked(final HjRegion.HjRegion2D region, final HjSuspendingProcedureInt2D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, true, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1), f)), fiber.down());
        fiber.up();
    }

    public static void forallChunked(final HjRegion.HjRegion3D region, final HjSuspendingProcedureInt3D body, final Fiber fiber) throws SuspendableException {
        finish(forasyncBody(region, true, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1),
                region.coordinate(index, 2), f)), fiber.down());
        fiber.up();
    }

    public static void forasyncNb(final HjRegion.HjRegion2D region, final HjProcedureInt2D body) {
        forasyncChunked(0, region.size() - 1, false, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1)));
    }

    public static void forasyncNbChunked(final HjRegion.HjRegion2D region, final HjProcedureInt2D body) {
        forasyncChunked(0, region.size() - 1, true, (f, index) -> body.apply(region.coordinate(index, 0), region.coordinate(index, 1)));
    }

    public static void forseqNb(final HjRegion.HjRegion2D region, final HjProcedureInt2D body) {
        for (int i = region.lowerLimit(0); i <= region.upperLimit(0); i++) {
            for (int j = region.lowerLimit(1); j <= region.upperLimit(1); j++) {
                body.apply(i, j);
            }
        }
    }

    public static HjPoint newPoint(final int... coordinates) {
        return new HjPoint(coordinates);
    }

    public static HjRegion.HjRegion1D newRectangularRegion1D(final int lo, final int hi) {
        return new HjRegion.HjRegion1D(lo, hi);
    }

    public static HjRegion.HjRegion2D newRectangularRegion2D(final int lo0, final int hi0, final int lo1, final int hi1) {
        return new HjRegion.HjRegion2D(lo0, hi0, lo1, hi1);
    }

    public static HjRegion.HjRegion3D newRectangularRegion3D(final int lo0, final int hi0, final int lo1, final int hi1, final int lo2, final int hi2) {
        return new HjRegion.HjRegion3D(lo0, hi0, lo1, hi1, lo2, hi2);
    }

    /**
     * Runs the body once for a point of a region, given by its position in the region's order.
     */
    private interface PointBody {
        void apply(Fiber fiber, int index) throws SuspendableException;
    }

    private static PointBody procedure(final HjSuspendingProcedure<Integer> body) {
        return (fiber, index) -> body.apply(index, fiber);
    }

    /**
     * A finish body that runs the forasync over the region: a forall is a finish around it. The
     * region is read only when it runs, as a resumed forall passes a placeholder.
     */
    private static HjSuspendable forasyncBody(final HjRegion region, final boolean chunked, final PointBody body) {
        return new HjSuspendable() {
            @Override
            public void run() {
                forasyncChunked(0, region.size() - 1, chunked, body);
            }
        };
    }

    /**
     * One task a chunk, a chunk a worker; unchunked, one task an index.
     */
    private static void forasyncChunked(final int lo, final int hi, final boolean chunked, final PointBody body) {
        final int n = hi - lo + 1;
        if (n <= 0) {
            return;
        }
        final int chunks = chunked ? LoopChunk.chunks(n, numWorkerThreads()) : n;
        for (int c = 0; c < chunks; c++) {
            final int start = lo + (int) ((long) n * c / chunks);
            final int end = lo + (int) ((long) n * (c + 1) / chunks) - 1;
            async(chunk(start, end, body));
        }
    }

    private static LoopChunk chunk(final int start, final int end, final PointBody body) {
        return new LoopChunk(start, end) {
            @Override
            protected void apply(final Fiber fiber, final int index) throws SuspendableException {
                body.apply(fiber, index);
            }
        };
    }

    /**
     * Under abstract metrics: adds work units to the running task.
     */
    public static void doWork(final int work) {
        final AbstractMetricsManager metricsManager = BaseRuntime.metricsManager();
        if (metricsManager.enabled()) {
            metricsManager.doWork(BaseRuntime.currentActivity(), work);
        }
    }

    /**
     * The abstract metrics of the launch, complete once every task has ended (in the finalizer).
     */
    public static HjMetrics abstractMetrics() {
        return BaseRuntime.metricsManager().metrics();
    }

    public static void dumpEventLog(final PrintStream out) {
        BaseRuntime.metricsManager().dumpEventLog(out);
    }

    public static int numWorkerThreads() {
        return HjConfiguration.runtime().numWorkerThreads();
    }

    private static <T> HjSuspendingCallable<T> suspendingCallable(final HjCallable<T> body) {
        return new HjSuspendingCallable<T>() {
            @Override
            public T call() {
                return body.call();
            }
        };
    }
}
