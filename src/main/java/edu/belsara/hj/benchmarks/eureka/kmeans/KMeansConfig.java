/*
 * Holds the shared settings, data and helpers for a k-means clustering benchmark. parseArgs
 * overwrites the static defaults, and initializeDataArray then fills the static centers and
 * allPoints arrays from seeded generators. A driver reads those arrays, assigns clusters with
 * findClusterForPoint and recomputes centers with computeUpdatedCenter. Point.distance and
 * Point.inCluster bump per-thread counters when counting is on, and cleanup reports and clears
 * those counters before rebuilding the data for the next run. IterationResult records the first
 * iteration in which no point changed cluster.
 */
package edu.belsara.hj.benchmarks.eureka.kmeans;

import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class KMeansConfig {
    protected static int gridSize = 1_000_000;
    protected static int numPoints = 1_000;
    protected static int chunkSize = 100;
    protected static int numCenters = 10;
    protected static int maxIters = 450;

    protected static boolean count = false;
    protected static boolean debug = false;

    /**
     * allPoints is built only on the first initializeDataArray call and reused afterwards, while
     * centers is rebuilt on every call.
     */
    protected static Point[] allPoints;
    protected static Point[] centers;

    private static ThreadLocalCounter distanceCounter = new ThreadLocalCounter();
    private static ThreadLocalCounter clusterCheckCounter = new ThreadLocalCounter();

    public static final boolean $isWoven = true;

    /**
     * Each value flag consumes the following argument, so "-n 500 -k 4" sets numPoints to 500 and
     * numCenters to 4. Unrecognised arguments are skipped. A value flag given last throws
     * ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
     */
    protected static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            final String loopOptionKey = args[i];
            switch (loopOptionKey) {
                case "-g":
                    gridSize = Integer.parseInt(args[++i]);
                    break;
                case "-n":
                    numPoints = Integer.parseInt(args[++i]);
                    break;
                case "-c":
                    chunkSize = Integer.parseInt(args[++i]);
                    break;
                case "-k":
                    numCenters = Integer.parseInt(args[++i]);
                    break;
                case "-m":
                    maxIters = Integer.parseInt(args[++i]);
                    break;
                case "-count":
                case "-work":
                    count = true;
                    break;
                case "-debug":
                case "-verbose":
                    debug = true;
                    break;
            }
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Num Points", numPoints);
        System.out.printf("%25s = %-10s \n", "Num Centers", numCenters);
        System.out.printf("%25s = %-10s \n", "Chunk Size", chunkSize);
        System.out.printf("%25s = %-10s \n", "Grid Size", gridSize);
        System.out.printf("%25s = %-10s \n", "Max Iterations", maxIters);
        System.out.printf("%25s = %-10s \n", "Count", count);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Runs between benchmark runs. It reports the counters only when counting is on but always
     * clears them, then calls initializeDataArray so the next run starts from the same seeded
     * centers with every point unassigned.
     */
    protected static void cleanup() {
        if (count) {
            long counter1 = distanceCounter.get();
            long counter2 = clusterCheckCounter.get();

            System.out.printf("%25s = %-10s \n", "Num Distance Calls", counter1);
            System.out.printf("%25s = %-10s \n", "Num Cluster Checks", counter2);
            System.out.printf("%25s = %-10s \n", "Total Operations", (counter1 + counter2));
        }
        distanceCounter.reset();
        clusterCheckCounter.reset();

        initializeDataArray();
    }

    protected static void initializeDataArray() {
        // init the centers
        Random centerGen = new Random(1L * numPoints * numCenters);
        // Centers sit on rays at equal angles around the origin; with numCenters = 4 the angles
        // are 0, π/2, π and 3π/2.
        final double angleIncrement = (2.0 * Math.PI) / numCenters;
        centers = new Point[numCenters];

        for (int i = 0; i < centers.length; i++) {
            final double angle = (double) i * angleIncrement;

            // Each coordinate uses its own random factor in [0.25, 1) times gridSize, so centers
            // can have negative coordinates while points stay in [0, gridSize).
            final double loopX = Math.max(0.25, centerGen.nextDouble()) * gridSize * Math.cos(angle);
            final double loopY = Math.max(0.25, centerGen.nextDouble()) * gridSize * Math.sin(angle);

            centers[i] = new Point(loopX, loopY);
        }

        // init all points
        if (allPoints != null) {
            // Points keep their coordinates across runs and only lose their assignments, so the
            // first pass of the next run counts every point as changed.
            for (final Point allPoint : allPoints) {
                allPoint.clusterIndex = -1;
            }

            return; // And the rest is already initialized.
        }

        // Uses the same seed as centerGen, so equal numPoints and numCenters always give identical
        // data. The 1L factor makes the product a long, e.g. 1_000 * 10 = 10_000.
        Random pointGen = new Random(1L * numPoints * numCenters);

        allPoints = new Point[numPoints];

        for (int i = 0; i < allPoints.length; i++) {
            final double loopX = pointGen.nextDouble() * gridSize;
            final double loopY = pointGen.nextDouble() * gridSize;

            allPoints[i] = new Point(loopX, loopY);
        }
    }

    /**
     * Returns the index of the nearest center, or -1 when currentCenters is empty. Because the
     * test is strict, a tie keeps the lower index: distances 3, 2, 2 give 1.
     */
    protected static int findClusterForPoint(final Point point, final Point[] currentCenters) {
        int closestCenterIndex = -1;
        double closestCenterDistance = Double.MAX_VALUE;

        for (int k = 0; k < currentCenters.length; k++) {
            final Point loopCenter = currentCenters[k];
            final double loopDistance = point.distance(loopCenter);
            if (loopDistance < closestCenterDistance) {
                closestCenterDistance = loopDistance;
                closestCenterIndex = k;
            }
        }

        return closestCenterIndex;
    }

    // Waits on each chunk future in turn and adds up their deltas.
    protected static int sumReduce(List<HjFuture<Integer>> chunkRefs, Fiber fiber) throws SuspendableException {
        int totalDelta = 0;
        for (final HjFuture<Integer> chunkRef : chunkRefs) {
            final Integer loopDelta = chunkRef.get(fiber);
            totalDelta += loopDelta;
        }
        return totalDelta;
    }

    /**
     * Plain form: runs the Fiber-taking overload on a fiber of its own, so it blocks instead of
     * pausing.
     */
    protected static int sumReduce(List<HjFuture<Integer>> chunkRefs) throws SuspendableException {
        return sumReduce(chunkRefs, new Fiber());
    }

    protected static Point computeUpdatedCenter(final int centerIndex) {
        double xSum = 0;
        double ySum = 0;
        // This local count shadows the static numPoints, which is why the loop bound names
        // KMeansConfig.numPoints explicitly.
        int numPoints = 0;

        for (int p = 0; p < KMeansConfig.numPoints; p++) {
            final Point loopPoint = allPoints[p];
            if (loopPoint.inCluster(centerIndex)) {
                xSum += loopPoint.x;
                ySum += loopPoint.y;
                numPoints++;
            }
        }
        // A center with no assigned points divides 0 by 0 and gets NaN coordinates.
        final double xCenter = xSum / numPoints;
        final double yCenter = ySum / numPoints;
        return new Point(xCenter, yCenter);
    }

    /**
     * clusterIndex is the only mutable field, and -1 means not yet assigned.
     */
    protected final static class Point {
        protected final double x;
        protected final double y;
        protected int clusterIndex = -1;

        protected Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
         */
        protected double distance(final Point other) {
            if (count) {
                distanceCounter.increment();
            }
            final double xDiff = this.x - other.x;
            final double yDiff = this.y - other.y;
            return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        }

        protected boolean inCluster(final int index) {
            if (count) {
                clusterCheckCounter.increment();
            }
            return (this.clusterIndex == index);
        }
    }

    /**
     * One instance is shared by the tasks of a run, so the index is kept in an AtomicInteger and
     * updated without locks.
     */
    protected final static class IterationResult {
        // An index of "-1" thus means it was not reached yet.
        protected final AtomicInteger iterationIndex = new AtomicInteger(-1);

        protected IterationResult() {}

        protected IterationResult(final int delta, final int iterIndex) {
            update(delta, iterIndex);
        }

        /**
         * Non-zero deltas are ignored. Zero-delta updates for iterations 7 then 5 leave 5, and
         * updates for 5 then 7 also leave 5.
         */
        protected void update(final int delta, final int iterIndex) {
            if (delta == 0) {
                // Keeps the lowest zero-delta iteration, whichever update runs first.
                iterationIndex.accumulateAndGet(iterIndex, (kept, mine) -> kept < 0 || mine < kept ? mine : kept);
            }
        }

        protected int get() {
            return iterationIndex.get();
        }

        protected boolean resolved() {
            return (iterationIndex.get() >= 0);
        }
    }
}
