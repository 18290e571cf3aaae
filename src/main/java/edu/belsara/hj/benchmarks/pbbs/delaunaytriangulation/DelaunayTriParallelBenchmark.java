package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Point2d;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Triangle;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Triangles;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Vector2d;
import edu.belsara.hj.benchmarks.pbbs.GeometryIO;
import edu.belsara.hj.benchmarks.pbbs.NearestNeighbor;
import edu.belsara.hj.benchmarks.pbbs.PbbsUtil;
import edu.belsara.hj.benchmarks.pbbs.Sequence;
import edu.belsara.hj.benchmarks.pbbs.Topology.Simplex;
import edu.belsara.hj.benchmarks.pbbs.Topology.Tri;
import edu.belsara.hj.benchmarks.pbbs.Topology.Vertex;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implemented in parallel. The points are inserted in rounds, in hashed order. In a round each
 * vertex finds its triangle and reserves the vertices of its cavity (the highest id wins a
 * vertex); the vertices that won their whole cavity insert at once, the others wait for the next
 * round. The iteration's arrays are fields, so a paused frame saves only its pc.
 */
public class DelaunayTriParallelBenchmark extends Benchmark {

    private static final int boundarySize = 10;

    private Point2d[] inPoints;
    /**
     * As in the serial program: false unless "-check true" is given.
     */
    private boolean check;
    public static final boolean $isWoven = true;

    private int numPoints;
    private int n;
    private int ntriangles;
    private HashId hash;
    private Vertex[] idVertices;
    private Vertex[] allVertices;
    private Vertex[] boundaryVertices;
    private Tri[] triangles;
    private int[] bCount;
    private int[] M;
    private Triangle[] rt;
    private Point2d[] rp;

    // insertion rounds: idVertices[next..] are still to be tried, inserted ones are in done
    private int next;
    private int inserted;
    private int nextRebuild;
    private Vertex[] done;
    private Vertex[] failed;
    private NearestNeighbor.kNearestNeighbor knn;
    private Vertex[] vv;
    private Simplex[] t;
    private boolean[] flags;
    private Qs[] qs;

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new DelaunayTriParallelBenchmark());
    }

    private DelaunayTriParallelBenchmark() {
        // nothing
    }

    /**
     * The cavity of one vertex: the simplexes to flip and the vertices it reserved.
     */
    static class Qs {
        final List<Simplex> simplexQ = new ArrayList<>();
        final List<Vertex> vertexQ = new ArrayList<>();
    }

    /**
     * A permutation of 0..n-1 that orders the points by their hash; ids from n on map to
     * themselves.
     */
    static class HashId {
        private final int[] order;

        HashId(int n) {
            long[] keys = new long[n];
            for (int i = 0; i < n; i++) {
                keys[i] = ((long) PbbsUtil.hashInt(i) << 32) | i;
            }
            Arrays.sort(keys);
            order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = (int) keys[i];
            }
        }

        int get(int i) {
            return i < order.length ? order[i] : i;
        }
    }

    @Override
    public void initialize(String[] args) throws IOException {
        String inFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-in")) {
                inFile = args[++i];
            } else if (args[i].equals("-check")) {
                check = Boolean.valueOf(args[++i]);
            }
        }
        if (inFile == null) {
            throw new IllegalArgumentException("Missing input file argument!");
        }
        inPoints = GeometryIO.readPoint2dFromFile(inFile);
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "in.num_pts", inPoints.length);
    }

    /**
     * After a call made with fiber.down(): true when the callee paused, this frame's state (its
     * resume pc) then being saved. Not a woven frame of its own, so the fiber comes first.
     */
    private boolean paused(Fiber fiber, int pc) {
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = pc;
                fiber.setState(state);
                return true;
            }
            case 3:
                return true;
            default:
                return false;
        }
    }

    // woven: each pc resumes at the loop it names; the arrays a loop fills are made before it
    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            default:
                fiber.wrongPC();
            case 0:
                numPoints = inPoints.length;
                n = numPoints + boundarySize;
                hash = new HashId(numPoints);
                idVertices = new Vertex[numPoints];
                allVertices = new Vertex[n];
            case 1:
                Module1.forallChunked(0, numPoints - 1, new DelaunayTriParallelBenchmark$9(this, idVertices, inPoints, hash, allVertices), fiber.down());
                if (paused(fiber, 1)) {
                    return;
                }
                // every insertion adds two triangles to the boundary's fan of boundarySize - 2
                ntriangles = 2 * numPoints + boundarySize - 2;
                triangles = new Tri[ntriangles];
            case 2:
                Module1.forallChunked(0, ntriangles - 1, new DelaunayTriParallelBenchmark$10(this, triangles), fiber.down());
                if (paused(fiber, 2)) {
                    return;
                }
            case 3:
                Module1.forallChunked(0, numPoints - 1, new DelaunayTriParallelBenchmark$11(this, idVertices, triangles), fiber.down());
                if (paused(fiber, 3)) {
                    return;
                }
                generateBoundary();
            case 4:
                Module1.forallChunked(numPoints, n - 1, new DelaunayTriParallelBenchmark$8(this, allVertices, boundaryVertices, numPoints), fiber.down());
                if (paused(fiber, 4)) {
                    return;
                }
            case 5:
                incrementallyAddPoints(fiber.down());
                if (paused(fiber, 5)) {
                    return;
                }
            case 6:
                if (check) {
                    checkDelaunay(fiber.down());
                    if (paused(fiber, 6)) {
                        return;
                    }
                }
                // output: vertex ids back to the input's point indices
                M = new int[n];
            case 7:
                Module1.forallChunked(0, n - 1, new DelaunayTriParallelBenchmark$12(this, M, hash), fiber.down());
                if (paused(fiber, 7)) {
                    return;
                }
                rt = new Triangle[ntriangles];
            case 8:
                Module1.forallChunked(0, ntriangles - 1, new DelaunayTriParallelBenchmark$13(this, triangles, rt, M), fiber.down());
                if (paused(fiber, 8)) {
                    return;
                }
                rp = new Point2d[n];
            case 9:
                Module1.forallChunked(0, numPoints - 1, new DelaunayTriParallelBenchmark$14(this, rp, inPoints), fiber.down());
                if (paused(fiber, 9)) {
                    return;
                }
                for (int i = numPoints; i < n; i++) {
                    rp[i] = allVertices[i].pt;
                }
                Triangles res = new Triangles(n, ntriangles, rp, rt);
                System.out.printf("%25s = %-10s \n", "res.num_pts", res.numPoints);
                System.out.printf("%25s = %-10s \n", "res.num_tris", res.numTriangles);
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        // nothing
    }

    /**
     * As in the serial program: boundarySize vertices on a circle far around the points, fanned
     * into triangles from the slots after the points' own.
     */
    private void generateBoundary() {
        Point2d minP = Sequence.reduce(inPoints, numPoints, new DelaunayTriParallelBenchmark$2(this));
        Point2d maxP = Sequence.reduce(inPoints, numPoints, new DelaunayTriParallelBenchmark$3(this));
        double radius = 10 * maxP.subtract(minP).Length();
        Point2d center = minP.add(maxP.subtract(minP).divide(2));
        boundaryVertices = new Vertex[boundarySize];
        for (int i = 0; i < boundarySize; ++i) {
            double x = radius * Math.cos(2.0 * Math.PI * i / boundarySize);
            double y = radius * Math.sin(2.0 * Math.PI * i / boundarySize);
            boundaryVertices[i] = new Vertex(center.add(new Vector2d(x, y)), i + numPoints);
        }
        Simplex s = new Simplex(boundaryVertices[0], boundaryVertices[1], boundaryVertices[2], triangles[2 * numPoints]);
        for (int i = 3; i < boundarySize; i++) {
            s = s.extend(boundaryVertices[i], triangles, 2 * numPoints + i - 2);
        }
    }

    // woven: pc 1 resumes the round in progress
    private void incrementallyAddPoints(Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            case 0:
                next = 0;
                inserted = 0;
                nextRebuild = 1;
                done = new Vertex[numPoints];
                failed = new Vertex[0];
                qs = new Qs[0];
                knn = new NearestNeighbor.kNearestNeighbor(boundaryVertices, boundarySize);
                break;
            default:
                fiber.wrongPC();
            case 1:
                break;
        }
        while (inserted < numPoints) {
            insertRound(fiber.down());
            if (paused(fiber, 1)) {
                return;
            }
        }
    }

    private void incrementallyAddPoints() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * One round: the vertices that failed last time and new ones, a quarter as many as are
     * already in, so that cavities seldom overlap. The nearest-neighbour structure is rebuilt
     * each time the count inserted doubles.
     */
    // woven: pc 1 to 4 resume the loop they name
    private void insertRound(Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            default:
                fiber.wrongPC();
            case 0: {
                int fresh = Math.min(numPoints - next, Math.max(0, 1 + inserted / 4 - failed.length));
                int size = failed.length + fresh;
                vv = new Vertex[size];
                System.arraycopy(idVertices, next, vv, failed.length, fresh);
                next += fresh;
                t = new Simplex[size];
                flags = new boolean[size];
                int had = qs.length;
                if (had < size) {
                    qs = Arrays.copyOf(qs, size);
                    for (int j = had; j < size; j++) {
                        qs[j] = new Qs();
                    }
                }
            }
            case 1:
                Module1.forallChunked(0, failed.length - 1, new DelaunayTriParallelBenchmark$7(this, vv, failed), fiber.down());
                if (paused(fiber, 1)) {
                    return;
                }
            case 2:
                Module1.forallChunked(0, vv.length - 1, new DelaunayTriParallelBenchmark$4(this, knn, vv, t, qs), fiber.down());
                if (paused(fiber, 2)) {
                    return;
                }
            case 3:
                Module1.forallChunked(0, vv.length - 1, new DelaunayTriParallelBenchmark$5(this, flags, vv, t, qs), fiber.down());
                if (paused(fiber, 3)) {
                    return;
                }
                failed = Sequence.pack(vv, flags, vv.length, Vertex[]::new);
            case 4:
                Module1.forallChunked(0, vv.length - 1, new DelaunayTriParallelBenchmark$6(this, flags), fiber.down());
                if (paused(fiber, 4)) {
                    return;
                }
                Vertex[] now = Sequence.pack(vv, flags, vv.length, Vertex[]::new);
                System.arraycopy(now, 0, done, inserted, now.length);
                inserted += now.length;
                if (inserted >= nextRebuild) {
                    knn = new NearestNeighbor.kNearestNeighbor(done, inserted);
                    nextRebuild = 2 * inserted;
                }
        }
    }

    private void insertRound() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Walks from start toward p, as in the serial program.
     */
    Simplex find(Vertex p, Simplex start) {
        Simplex t = start;
        int i;
        do {
            for (i = 0; i < 3; ++i) {
                t = t.rotClockwise();
                if (t.outside(p)) {
                    t = t.across();
                    break;
                }
            }
        } while (i != 3);
        return t;
    }

    private void findCavity(Simplex t, Vertex p, List<Simplex> q) {
        if (t.inCirc(p)) {
            q.add(t);
            t = t.rotClockwise();
            findCavity(t.across(), p, q);
            t = t.rotClockwise();
            findCavity(t.across(), p, q);
        }
    }

    /**
     * Collects v's cavity around t (the simplexes across t's sides whose circumcircle holds v) and
     * reserves every vertex of t and of the cavity for v.
     */
    void reserveForInsert(Vertex v, Simplex t, Qs q) {
        for (int i = 0; i < 3; i++) {
            findCavity(t.across(), v, q.simplexQ);
            t = t.rotClockwise();
        }
        reserve(v, t.t, q);
        for (Simplex s : q.simplexQ) {
            reserve(v, s.t, q);
        }
    }

    private static void reserve(Vertex v, Tri tri, Qs q) {
        for (Vertex u : tri.vtx) {
            PbbsUtil.writeMax(u.reserve, v.id);
            q.vertexQ.add(u);
        }
    }

    /**
     * Inserts v into t and flips its cavity when v holds all its reservations; returns true when
     * it did not. Either way v frees the vertices it holds.
     */
    boolean insert(Vertex v, Simplex t, Qs q) {
        boolean lost = false;
        for (Vertex u : q.vertexQ) {
            lost |= u.reserve.get() != v.id;
        }
        if (!lost) {
            t.split(v, v.getT(), v.getNextT());
            for (Simplex s : q.simplexQ) {
                s.flip();
            }
        }
        for (Vertex u : q.vertexQ) {
            u.reserve.compareAndSet(v.id, -1);
        }
        q.simplexQ.clear();
        q.vertexQ.clear();
        return lost;
    }

    /**
     * Prints each violation, as the serial check does, and compares the edges without a
     * neighbour with the boundary's.
     */
    // woven: pc 1 resumes the loop, pc 2 the sum
    private void checkDelaunay(Fiber fiber) throws SuspendableException {
        switch (fiber.pc) {
            default:
                fiber.wrongPC();
            case 0:
                bCount = new int[ntriangles];
            case 1:
                Module1.forallChunked(0, ntriangles - 1, new DelaunayTriParallelBenchmark$1(this, triangles, bCount), fiber.down());
                if (paused(fiber, 1)) {
                    return;
                }
            case 2:
                int bc = Sequence.plusReduce(bCount, ntriangles, fiber.down());
                if (paused(fiber, 2)) {
                    return;
                }
                if (bc != boundarySize) {
                    System.out.println("ERROR: Wrong boundary size: should be " + boundarySize + " is " + bc);
                } else {
                    System.out.println("Correct boundary size: " + bc);
                }
        }
    }

    private void checkDelaunay() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
