package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.GeometryIO;
import edu.belsara.hj.benchmarks.pbbs.PbbsUtil;
import edu.belsara.hj.benchmarks.pbbs.Sequence;
import edu.belsara.hj.benchmarks.pbbs.Topology;
import edu.belsara.hj.benchmarks.pbbs.Topology.Simplex;
import edu.belsara.hj.benchmarks.pbbs.Topology.Tri;
import edu.belsara.hj.benchmarks.pbbs.Topology.Vertex;
import edu.belsara.hj.runtime.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Refines a Delaunay triangulation in parallel: the circumcentres of its skinny triangles are
 * inserted in rounds until none is left. In a round each new vertex finds its triangle and
 * reserves the vertices of its cavity (the highest id wins a vertex); those that won their whole
 * cavity insert at once, and the triangles of the others go back on the queue. A triangle with a
 * vertex on the input's hull is never skinny, as its circumcentre may lie outside the mesh.
 */
public class DelaunayRefParallelBenchmark extends Benchmark {

  /** A triangle with a smaller angle is skinny. */
  private static final double minAngle = 25.0;

  private Geometry.Triangles input;
  /** False unless "-check true" is given. */
  private boolean check;
  private int n;
  private int m;
  private boolean[] onHull;
  /** All vertices: the input's, then the new ones, which have two triangle slots each. */
  private Vertex[] vv;
  private Vertex[] newVertices;
  private Tri[] Triangs;

  public static void main(String[] args) {
    BenchmarkRunner.runBenchmark(args, new DelaunayRefParallelBenchmark());
  }

  private DelaunayRefParallelBenchmark() {
    // nothing
  }

  /** The cavity of one vertex: the simplexes to flip and the vertices it reserved. */
  static class Qs {
    final List<Simplex> simplexQ = new ArrayList<>();
    final List<Vertex> vertexQ = new ArrayList<>();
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
    input = GeometryIO.readTrianglesFromFile(inFile);
  }

  @Override
  public void printArgInfo() {
    System.out.printf("%25s = %-10s \n", "in.num_pts", input.numPoints);
    System.out.printf("%25s = %-10s \n", "in.num_tris", input.numTriangles);
  }

  @Override
  public void runIteration() throws SuspendableException {
    n = input.numPoints;
    m = input.numTriangles;
    vv = new Vertex[n];
    Triangs = new Tri[m];
    newVertices = new Vertex[0];
    Topology.topologyFromTriangles(input, vv, Triangs);
    onHull = new boolean[n];
    for (Tri t : Triangs) {
      for (int j = 0; j < 3; j++) {
        t.vtx[j].setT(t);
        // side j joins vtx[j] and vtx[j + 2]
        if (t.ngh[j] == null) {
          onHull[t.vtx[j].id] = onHull[t.vtx[(j + 2) % 3].id] = true;
        }
      }
    }
    grow(n);

    List<Tri> workQ = Collections.synchronizedList(new ArrayList<>());
    Module1.forallChunked(0, m - 1, new DelaunayRefParallelBenchmark$5(this, Triangs, workQ));
    int numPointsCopy = n;
    Qs[] qs = new Qs[0];
    while (!workQ.isEmpty()) {
      // drop the triangles that an insertion has replaced since they were queued
      Tri[] badTT = workQ.toArray(new Tri[0]);
      workQ = Collections.synchronizedList(new ArrayList<>());
      boolean[] flags = new boolean[badTT.length];
      Module1.forallChunked(0, badTT.length - 1, new DelaunayRefParallelBenchmark$6(this, flags, badTT));
      Tri[] badT = Sequence.pack(badTT, flags, badTT.length, new DelaunayRefParallelBenchmark$7(this));
      int numBad = badT.length;
      if (numPointsCopy - n + numBad > newVertices.length) {
        grow(Math.max(2 * newVertices.length, numPointsCopy - n + numBad));
      }
      // a new vertex for each bad triangle
      Module1.forallChunked(0, numBad - 1, new DelaunayRefParallelBenchmark$8(this, badT, newVertices, numPointsCopy, n));
      Vertex[] round = Arrays.copyOfRange(newVertices, numPointsCopy - n, numPointsCopy - n + numBad);
      numPointsCopy += numBad;
      if (qs.length < numBad) {
        int had = qs.length;
        qs = Arrays.copyOf(qs, numBad);
        for (int j = had; j < numBad; j++) {
          qs[j] = new Qs();
        }
      }
      Simplex[] t = new Simplex[numBad];
      flags = new boolean[numBad];
      Module1.forallChunked(0, numBad - 1, new DelaunayRefParallelBenchmark$1(this, round, qs, flags, t));
      List<Tri> TT = Collections.synchronizedList(new ArrayList<>());
      Module1.forallChunked(0, numBad - 1, new DelaunayRefParallelBenchmark$2(this, flags, round, t, qs, TT));
      // the triangles whose vertex lost go back on the queue, and the new ones that are skinny
      Module1.forallChunked(0, numBad - 1, new DelaunayRefParallelBenchmark$9(this, badT, workQ));
      Tri[] changed = TT.toArray(new Tri[0]);
      Module1.forallChunked(0, changed.length - 1, new DelaunayRefParallelBenchmark$5(this, changed, workQ));
    }
    if (check) {
      checkRefinement(m + 2 * (numPointsCopy - n));
    }

    // output: the vertices in use, renumbered, and the triangles in use
    boolean[] flag = new boolean[numPointsCopy];
    Module1.forallChunked(0, numPointsCopy - 1, new DelaunayRefParallelBenchmark$10(this, flag, vv));
    int[] II1 = Sequence.packIndex(flag, numPointsCopy);
    Geometry.Point2d[] rp = new Geometry.Point2d[II1.length];
    Module1.forallChunked(0, II1.length - 1, new DelaunayRefParallelBenchmark$11(this, vv, II1, rp));
    int nt = m + 2 * (numPointsCopy - n);
    flag = new boolean[nt];
    Module1.forallChunked(0, nt - 1, new DelaunayRefParallelBenchmark$12(this, flag, Triangs));
    int[] II2 = Sequence.packIndex(flag, nt);
    Geometry.Triangle[] rt = new Geometry.Triangle[II2.length];
    Module1.forallChunked(0, II2.length - 1, new DelaunayRefParallelBenchmark$13(this, Triangs, II2, rt));
    Geometry.Triangles res = new Geometry.Triangles(II1.length, II2.length, rp, rt);
    System.out.printf("%25s = %-10s \n", "res.num_pts", res.numPoints);
    System.out.printf("%25s = %-10s \n", "res.num_tris", res.numTriangles);
  }

  @Override
  public void cleanupIteration(final boolean lastIter, final double execTimeMillis) {
    // nothing
  }

  /**
   * Room for extra new vertices: the arrays grow, with a new vertex and two triangle slots for
   * each new place.
   */
  private void grow(int extra) throws SuspendableException {
    int had = newVertices.length;
    vv = Arrays.copyOf(vv, n + extra);
    newVertices = Arrays.copyOf(newVertices, extra);
    Triangs = Arrays.copyOf(Triangs, m + 2 * extra);
    Module1.forallChunked(m + 2 * had, m + 2 * extra - 1, new DelaunayRefParallelBenchmark$3(this, Triangs));
    Module1.forallChunked(had, extra - 1, new DelaunayRefParallelBenchmark$4(this, vv, n, newVertices, Triangs, m));
  }

  boolean skinnyTriangle(Tri t) {
    for (Vertex u : t.vtx) {
      if (u.id < n && onHull[u.id]) {
        return false;
      }
    }
    Simplex s = new Simplex(t, 0);
    for (int i = 0; i < 3; i++) {
      if (s.farAngleInDegrees() < minAngle) {
        return true;
      }
      s = s.rotClockwise();
    }
    return false;
  }

  /**
   * Puts v at the circumcentre of its bad triangle, finds the triangle holding it and reserves
   * the vertices of the cavity. False, and the bad triangle given up, when the point lies outside
   * the mesh.
   */
  Pair<Boolean, Simplex> findAndReserveCavity(Vertex v, Qs q) {
    Tri b = v.badT;
    v.pt = Geometry.triangleCircumcenter(b.vtx[0].pt, b.vtx[1].pt, b.vtx[2].pt);
    Simplex t = find(v, new Simplex(b, 0));
    if (t.isBoundary()) {
      b.bad = 0;
      return Pair.factory(false, t);
    }
    for (int i = 0; i < 3; i++) {
      findCavity(t.across(), v, q.simplexQ);
      t = t.rotClockwise();
    }
    reserve(v, t.t, q);
    for (Simplex s : q.simplexQ) {
      reserve(v, s.t, q);
    }
    return Pair.factory(true, t);
  }

  private static void reserve(Vertex v, Tri tri, Qs q) {
    for (Vertex u : tri.vtx) {
      PbbsUtil.writeMax(u.reserve, v.id);
      q.vertexQ.add(u);
    }
  }

  /**
   * Inserts v into t and flips its cavity when v holds all its reservations, and adds the
   * triangles it made to TT; returns whether it did. Either way v frees the vertices it holds.
   */
  boolean addCavity(Vertex v, Simplex t, Qs q, List TT) {
    boolean won = true;
    for (Vertex u : q.vertexQ) {
      won &= u.reserve.get() == v.id;
    }
    if (won) {
      Tri t1 = v.getT();
      Tri t2 = v.getNextT();
      t.split(v, t1, t2);
      for (Simplex s : q.simplexQ) {
        s.flip();
      }
      t1.initialized = t2.initialized = true;
      q.simplexQ.add(t);
      q.simplexQ.add(new Simplex(t1, 0));
      q.simplexQ.add(new Simplex(t2, 0));
      for (Simplex s : q.simplexQ) {
        s.t.bad = 0;
        TT.add(s.t);
      }
      v.badT = null;
    }
    for (Vertex u : q.vertexQ) {
      u.reserve.compareAndSet(v.id, -1);
    }
    q.simplexQ.clear();
    q.vertexQ.clear();
    return won;
  }

  /**
   * Walks from start toward p; stops at the hull when p lies outside the mesh.
   */
  private Simplex find(Vertex p, Simplex start) {
    Simplex t = start;
    int i;
    do {
      for (i = 0; i < 3; ++i) {
        t = t.rotClockwise();
        if (t.outside(p)) {
          t = t.across();
          if (t.isBoundary()) {
            return t;
          }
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
   * Counts, over the first nt triangle slots in use, the skinny triangles and the neighbours
   * that are inside out or whose far vertex lies in the triangle's circumcircle.
   */
  private void checkRefinement(int nt) {
    int skinny = 0;
    int violations = 0;
    for (int i = 0; i < nt; i++) {
      if (Triangs[i].initialized) {
        if (skinnyTriangle(Triangs[i])) {
          skinny++;
        }
        Simplex t = new Simplex(Triangs[i], 0);
        for (int j = 0; j < 3; j++) {
          Simplex a = t.across();
          if (a.valid()) {
            Vertex o = a.rotClockwise().firstVertex();
            if (!t.outside(o) || t.inCirc(o)) {
              violations++;
            }
          }
          t = t.rotClockwise();
        }
      }
    }
    System.out.printf("%25s = %-10s \n", "skinny_tris", skinny);
    System.out.printf("%25s = %-10s \n", "delaunay_violations", violations);
  }
}
