/*
 * Checks one triangle per call, given its index by a parallel loop. For each of the triangle's
 * three edges, it tests the vertex taken from the neighbour across that edge and prints the
 * triangle and point when either test fails. Edges with no neighbour are tallied into bCount. The
 * Fiber-taking apply on Object unboxes the index and runs the check.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayTriParallelBenchmark$1 extends edu.belsara.hj.api.HjSuspendingProcedure {
  final Topology.Tri[] triangs;
  /**
   * One counter per triangle index, and only ever incremented here, so it must be at least as long
   * as triangs.
   */
  final int[] bCount;
  final DelaunayTriParallelBenchmark outer;
  public static final boolean $isWoven = true;
  
  DelaunayTriParallelBenchmark$1(final DelaunayTriParallelBenchmark outer, final Topology.Tri[] array, final int[] anArray) {
    super();
    this.outer = outer;
    triangs = array;
    bCount = anArray;
  }
  
  
  public void apply(java.lang.Integer ni, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    final int i = ni.intValue();
    Topology.Tri loopTriang = triangs[i];
    // Uninitialized slots are skipped entirely, so their bCount entry keeps whatever value the
    // caller gave it.
    if (loopTriang.isInitialized()) {
      Topology.Simplex t = new Topology.Simplex(loopTriang, 0);
      // Each of the three passes handles the edge of the current simplex, then rotates t clockwise
      // at the end of the pass, so every edge is visited once.
      for (int j = 0; j < 3; j++) {
        Topology.Simplex a = t.across();
        if (a.valid()) {
          Topology.Vertex v = a.rotClockwise().firstVertex();
          if (!t.outside(v)) {
            System.out.println("Inside Out: ");
            v.pt.print();
            t.print();
          }
          if (t.inCirc(v)) {
            System.out.println("In Circle Violation: ");
            v.pt.print();
            t.print();
          }
        } else {
          // Edges with no triangle across are counted per triangle, so no two tasks share a slot.
          bCount[i]++;
        }
        t = t.rotClockwise();
      }
    }
  }
  
  public void apply(final java.lang.Integer n) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
  
  // Woven entry: pc 0 starts a call, pc 1 resumes a suspended one
  @java.lang.Override()
  public void apply(final java.lang.Object o, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    java.lang.Integer n;
    switch (f.pc) {
      case 0:
      n = (java.lang.Integer) o;
      break;
      default:
      f.wrongPC();
      case 1:
      n = null;
      break;
    }
    apply(n, f.down());
    // Status 2 stores a State holding this object and pc 1 on the fiber, so the next call takes
    // the resume branch; status 3 and any other value return with nothing saved.
    switch (f.up()) {
      case 2:
      edu.belsara.kilim.State s = new edu.belsara.kilim.State();
      s.self = this;
      s.pc = 1;
      f.setState(s);
      return;
      case 3:
      return;
      default:
      return;
    }
  }
  
  @java.lang.Override()
  public void apply(final java.lang.Object o) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
}
