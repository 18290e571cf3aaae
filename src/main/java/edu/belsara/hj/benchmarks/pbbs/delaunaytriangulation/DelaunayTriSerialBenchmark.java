package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Point2d;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Triangle;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Triangles;
import edu.belsara.hj.benchmarks.pbbs.Geometry.Vector2d;
import edu.belsara.hj.benchmarks.pbbs.GeometryIO;
import edu.belsara.hj.benchmarks.pbbs.NearestNeighbor;
import edu.belsara.hj.benchmarks.pbbs.Sequence;
import edu.belsara.hj.benchmarks.pbbs.Topology;
import edu.belsara.hj.benchmarks.pbbs.Topology.Simplex;
import edu.belsara.hj.benchmarks.pbbs.Topology.Tri;
import edu.belsara.hj.benchmarks.pbbs.Topology.Vertex;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_O2I2;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implemented in serial.
 */
public class DelaunayTriSerialBenchmark extends Benchmark {

    private Point2d[] inPoints;
    /**
     * Stays false unless "-check" is given. Boolean.valueOf turns anything other than "true" (any
     * case) into false.
     */
    private boolean check;
    public static final boolean $isWoven = true;

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new DelaunayTriSerialBenchmark());
    }

    private DelaunayTriSerialBenchmark() {
        // nothing
    }

    /*
     parse input
     */
    @Override
    public void initialize(String[] args) throws IOException {
        // read command line parameters
        String inFile = null;
        // Each flag consumes the next argument, so a trailing "-in" with no value throws
        // ArrayIndexOutOfBoundsException.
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
        // READ in points
        inPoints = GeometryIO.readPoint2dFromFile(inFile);
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "in.num_pts", inPoints.length);
    }

    // woven entry: pc 0 starts an iteration, pc 1 resumes a paused one
    @Override
    public void runIteration(Fiber task) throws SuspendableException {
        Point2d[] points;
        int numPoints;
        switch (task.pc) {
            case 0:
                points = inPoints;
                numPoints = inPoints.length;
                break;
            // wrongPC is called for an unknown pc, and control then falls into case 1. On resume
            // the inputs are placeholders because delaunay restores its own state.
            default:
                task.wrongPC();
            case 1:
                points = null;
                numPoints = 0;
                break;
        }
        final Triangles res = delaunay(points, numPoints, task.down());
        switch (task.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                task.setState(state);
                return;
            }
            case 3:
                return;
            default:
                // Results are printed only when delaunay finished without pausing.
                System.out.printf("%25s = %-10s \n", "res.num_pts", res.numPoints);
                System.out.printf("%25s = %-10s \n", "res.num_tris", res.numTriangles);
                return;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Walks from start toward p. Each pass tries the three sides; if p is outside one, it crosses
     * to that neighbour and starts a new pass. It stops only when a pass finds p outside none of
     * the sides (i reaches 3).
     */
    private Simplex find(Vertex p, Simplex start) {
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

    /**
     * Collects every simplex whose circumcircle holds p. From each hit it recurses through the two
     * sides other than the one it was entered by. No visited set is kept.
     */
    private void findCavity(Simplex t, Vertex p, List<Simplex> q) {
        if (t.inCirc(p)) {
            q.add(t);
            t = t.rotClockwise();
            findCavity(t.across(), p, q);
            t = t.rotClockwise();
            findCavity(t.across(), p, q);
        }
    }

    // inserts v into simplex t and flips the edges of its cavity
    private boolean insert(final Topology.Vertex v, Simplex t, List<Simplex> q) {
        // All three cavity searches run before the split, because they must see t's neighbours as
        // they were before v was added.
        for (int i = 0; i < 3; i++) {
            findCavity(t.across(), v, q);
            t = t.rotClockwise();
        }
        // v's preassigned Tris hold the two extra triangles the split makes, so insertion
        // allocates none.
        Tri t1 = v.getT();
        Tri t2 = v.getNextT();
        t.split(v, t1, t2);
        for (int i = 0; i < q.size(); i++) {
            q.get(i).flip();
        }
        // q is cleared so the caller can reuse the same list for the next vertex.
        q.clear();
        return false;
    }

    /*
   // verifies the delaunay condition of a set of triangles
   // and that the number of boundary edges is what is expected
     */

    // verifies the delaunay condition of a set of triangles
    // and that the number of boundary edges is what is expected
    private void checkDelaunay(Tri[] t_out, int nt, int nBoundary, Fiber task) throws SuspendableException {
        // Prints each violation rather than stopping: an opposite vertex that is not outside, or
        // one inside the circumcircle. Sides with no valid neighbour are counted as boundary.
        int[] bCount;
        int count;
        switch (task.pc) {
            case 0: {
                bCount = new int[nt];
                for (int k = 0; k < nt; k++) {
                    Tri tp = t_out[k];
                    if (tp.isInitialized()) {
                        Simplex t = new Simplex(tp, 0);
                        for (int i = 0; i < 3; ++i) {
                            Simplex s = t.across();
                            if (s.valid()) {
                                Vertex o = s.rotClockwise().firstVertex();
                                if (!t.outside(o)) {
                                    System.out.println("Inside Out: ");
                                    o.pt.print();
                                    t.print();
                                }
                                if (t.inCirc(o)) {
                                    System.out.println("In Circle Violation: ");
                                    o.pt.print();
                                    t.print();
                                }
                            } else {
                                bCount[i]++;
                            }
                            t = t.rotClockwise();
                        }
                    }
                }
                count = nt;
                break;
            }
            default:
                task.wrongPC();
            case 1:
                bCount = null;
                count = 0;
                break;
        }
        // plusReduce may pause. Only nBoundary is saved in S_I, since bCount is not used after the
        // sum.
        int bc = Sequence.plusReduce(bCount, count, task.down());
        switch (task.up()) {
            case 1:
                nBoundary = ((S_I) task.curState).f0;
                break;
            case 2: {
                S_I state = new S_I();
                state.self = this;
                state.pc = 1;
                state.f0 = nBoundary;
                task.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }
        if (nBoundary != bc) {
            System.out.println("ERROR: Wrong boundary size: should be " + nBoundary + " is " + bc);
        } else {
            System.out.println("Correct boundary size: " + bc);
        }
    }

    private void checkDelaunay(Tri[] t_out, int nt, int nBoundary) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
   // generates a boundary on which simplex sides are guaranteed not to split
   // used as a starting simplex for the algorithm
   // creates vertices v and tri's t for the boundary
   // bCount is the number of boundary simplexes
     */

    // generates a boundary on which simplex sides are guaranteed not to split
    // used as a starting simplex for the algorithm
    // creates vertices v and tri's t for the boundary
    // bCount is the number of boundary simplexes
    private Simplex generateBoundary(Point2d[] P, int n, int bCount, Vertex[] v, Tri[] t) {
        // Needs n >= 1, since P[0] is read unconditionally.
        Point2d minP = P[0], maxP = P[0];
        for (int i = 1; i < n; ++i) {
            minP = minP.minCoords(P[i]);
            maxP = maxP.maxCoords(P[i]);
        }
        double size = maxP.subtract(minP).Length();

        // make it large enough so that original convex hull will not touch
        // too large and the points outside the circle will lose precision
        double stretch = 10;
        // For points spanning 0..1 on both axes, size is about 1.414 and radius is about 14.14
        // around (0.5, 0.5).
        double radius = stretch * size;
        Point2d center = minP.add(maxP.subtract(minP).divide(2));
        Point2d[] boundaryP = new Point2d[bCount];
        for (int i = 0; i < bCount; ++i) {
            // Places bCount points evenly on the circle. Their ids run n to n+bCount-1.
            double x = (radius * Math.cos(2.0 * Math.PI * (float) i / (float) bCount));
            double y = (radius * Math.sin(2.0 * Math.PI * (float) i / (float) bCount));
            boundaryP[i] = center.add(new Vector2d(x, y));
            v[i] = new Vertex(boundaryP[i], i + n);
        }

        // now glue triangles around a vertex in the center to create a boundary simplex
        // using the a Tri array so that nbhs can be updated properly
        Simplex s = new Simplex(v[0], v[1], v[2], t[0]);
        for (int i = 3; i < bCount; i++) {
            s = s.extend(v[i], t, i - 2);
        }
        return s;

    }

    /*
   // Creates a delaunay triangulation given an already triangulated boundary
   // point set stored as vertices v with ids 0 to pc-1
     */

    // Creates a delaunay triangulation given an already triangulated boundary
    // point set stored as vertices v with ids 0 to pc-1
    private void incrementallyAddPoints(Vertex[] v, int pc, Vertex[] v_out, Fiber task) throws SuspendableException {
        List<Simplex> qs = new ArrayList<>();
        // The nearest-neighbour structure is rebuilt after 8, 64, 512, ... insertions while that
        // count stays below pc/8. For pc=10000 the limit is 1250, so it is rebuilt after 8, 64 and
        // 512.
        int multiplier = 8;
        int nNext = multiplier;
        NearestNeighbor.kNearestNeighbor knn = new NearestNeighbor.kNearestNeighbor(v_out, 1);
        // Inserts from the last vertex down to the first. Before the first rebuild, lookups search
        // only the boundary vertices in v_out.
        for (int j = pc - 1; j >= 0; j--) {
            Vertex u = knn.nearest(v[j]);
            // The walk starts from the first Tri of the nearest vertex already in the mesh.
            Simplex t = find(v[j], new Simplex(u.getT(), 0));
            insert(v[j], t, qs);
            if ((pc - j) >= nNext && (pc - j) < pc / multiplier) {
                // rebuild the nearest-neighbor structure from the vertices inserted so far
                Vertex[] newVertices = Arrays.copyOfRange(v,j,pc);
                knn = new NearestNeighbor.kNearestNeighbor(newVertices, pc - j);
                nNext *= multiplier;
            }
        }
        qs.clear();
    }

    private void incrementallyAddPoints(Vertex[] v, int pc, Vertex[] v_out) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /*
   // returns the set of triangles that are actually used
     */

    // returns the set of triangles that are actually used
    private Triangle[] outputTriangles(Tri[] flatTD, int n) {
        // Keeps only triangles whose three ids are all non-negative, then trims the array to the k
        // kept.
        Triangle[] rt = new Triangle[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int id1 = flatTD[i].vtx[0].id;
            int id2 = flatTD[i].vtx[1].id;
            int id3 = flatTD[i].vtx[2].id;
            // skip any containing vertex from boundary
            if (id1 >= 0 && id2 >= 0 && id3 >= 0) {
                rt[k++] = new Triangle(id1, id2, id3);
            }
        }
        rt = Arrays.copyOfRange(rt, 0, k);
        return rt;
    }

    /*
   // return Delaunay triangulation
     */

    // return Delaunay triangulation
    // woven: pc 0 starts, pc 1 resumes the insertion, pc 2 resumes the check
    private Triangles delaunay(Point2d[] points, int numPoints, Fiber task) throws SuspendableException {

        // Ten boundary vertices give n = numPoints + 10 and a fan of 8 boundary triangles.
        int boundarySize = 10;
        int n;
        Vertex[] allVertices;
        int ntriangles;
        Tri[] t_out;
        Vertex[] idVertices;
        int pc;
        Vertex[] boundaryVertices;
        boolean resumeCheck = false;
        switch (task.pc) {
            case 0: {
                n = numPoints + boundarySize;
                idVertices = new Vertex[numPoints];
                allVertices = new Vertex[n];
                // initialize vertices and connections to boundary
                for (int i = 0; i < numPoints; i++) {
                    idVertices[i] = new Vertex(points[i], i);
                    allVertices[i] = idVertices[i];
                }
                for (int i = numPoints; i < n; i++) {
                    // These placeholders have null points. The vertices generateBoundary creates
                    // are copied back over this slice of allVertices.
                    allVertices[i] = new Vertex(null, i);
                }

                ///
                /// array of tri's to hold the triangles
                /// The maximum size will be 2 * numPoints + 8
                ///
                ntriangles = 2 * numPoints + 8;
                t_out = new Tri[ntriangles];
                for (int j = 0; j < ntriangles; j++) {
                    t_out[j] = new Tri();
                }
                for (int i = 0; i < numPoints; i++) {
                    // Vertex i's Tris start at slot 2*i. The boundary fan uses slots from
                    // 2*numPoints onward.
                    idVertices[i].setT(t_out, 2 * i);
                }

                // create the initial boundary
                Vertex[] boundaryV = Arrays.copyOfRange(allVertices, numPoints, allVertices.length);
                Simplex sBoundary = generateBoundary(points, numPoints, boundarySize, boundaryV, Arrays.copyOfRange(t_out, 2 * numPoints, t_out.length));
                System.arraycopy(boundaryV, 0, allVertices, numPoints, boundarySize);
                pc = numPoints;
                // The nearest-neighbour search starts from the three vertices of the returned
                // boundary simplex.
                boundaryVertices = sBoundary.t.vtx;
                break;
            }
            default:
                task.wrongPC();
            case 1:
                n = 0;
                allVertices = null;
                ntriangles = 0;
                t_out = null;
                idVertices = null;
                pc = 0;
                boundaryVertices = null;
                break;
            case 2:
                n = 0;
                allVertices = null;
                ntriangles = 0;
                t_out = null;
                idVertices = null;
                pc = 0;
                boundaryVertices = null;
                resumeCheck = true;
                break;
        }

        // Case 2 skips insertion and goes straight back into the paused check.
        if (!resumeCheck) {
            // do incremental insertion
            incrementallyAddPoints(idVertices, pc, boundaryVertices, task.down());
            switch (task.up()) {
                case 1: {
                    // Only allVertices, t_out, n and ntriangles are restored. The other locals are
                    // not used after insertion.
                    S_O2I2 state = (S_O2I2) task.curState;
                    n = state.f2;
                    allVertices = (Vertex[]) state.f0;
                    ntriangles = state.f3;
                    t_out = (Tri[]) state.f1;
                    break;
                }
                case 2: {
                    S_O2I2 state = new S_O2I2();
                    state.self = this;
                    state.pc = 1;
                    state.f0 = allVertices;
                    state.f1 = t_out;
                    state.f2 = n;
                    state.f3 = ntriangles;
                    task.setState(state);
                    return null;
                }
                case 3:
                    return null;
                default:
                    break;
            }
        }

        if (resumeCheck || check) {
            checkDelaunay(t_out, ntriangles, boundarySize, task.down());
            switch (task.up()) {
                case 1: {
                    S_O2I2 state = (S_O2I2) task.curState;
                    n = state.f2;
                    allVertices = (Vertex[]) state.f0;
                    ntriangles = state.f3;
                    t_out = (Tri[]) state.f1;
                    break;
                }
                case 2: {
                    S_O2I2 state = new S_O2I2();
                    state.self = this;
                    // pc 2 makes a resume re-enter at the check instead of redoing insertion.
                    state.pc = 2;
                    state.f0 = allVertices;
                    state.f1 = t_out;
                    state.f2 = n;
                    state.f3 = ntriangles;
                    task.setState(state);
                    return null;
                }
                case 3:
                    return null;
                default:
                    break;
            }
        }

        // Every Tri is output, including boundary ones, whose ids run numPoints to n-1.
        Triangle[] rt = new Triangle[ntriangles];
        for (int l = 0; l < ntriangles; l++) {
            Tri tt = t_out[l];
            rt[l] = new Triangle(tt.vtx[0].id, tt.vtx[1].id, tt.vtx[2].id);
        }

        Point2d[] rp = new Point2d[n];
        for (int l = 0; l < n; l++) {
            rp[l] = allVertices[l].pt;
        }
        return new Triangles(n, ntriangles, rp, rt);
    }

    private Triangles delaunay(Point2d[] points, int numPoints) throws SuspendableException {
        KilimTask.errNotWoven();
        return null;
    }
}
