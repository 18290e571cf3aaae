/*
 * Builds one Geometry.Triangle per index from a topology triangle, replacing each of its three
 * vertices by the int that M holds for that vertex's id. Each call reads triangles and M and
 * writes only rt[i], so calls for distinct indices do not interfere.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayTriParallelBenchmark$13 extends edu.belsara.hj.api.HjSuspendingProcedure {
  final Topology.Tri[] triangles;
  final Geometry.Triangle[] rt;
  /**
   * Indexed by vertex id, so it must cover the largest id that appears in any vtx array.
   */
  final int[] M;
  final DelaunayTriParallelBenchmark outer;
  public static final boolean $isWoven = true;
  
  DelaunayTriParallelBenchmark$13(final DelaunayTriParallelBenchmark outer, final Topology.Tri[] tris, final Geometry.Triangle[] triangles, final int[] anArray) {
    super();
    this.outer = outer;
    this.triangles = tris;
    rt = triangles;
    M = anArray;
  }
  
  
  
  public void apply(java.lang.Integer ni, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    final int i = ni.intValue();
    Topology.Vertex[] vtx = triangles[i].vtx;
    // Example: if triangle i has vertex ids 4, 7 and 9, and M maps them to 1, 0 and 2, then rt[i]
    // becomes Triangle(1, 0, 2); the vertex order of vtx is kept.
    rt[i] = new Geometry.Triangle(M[vtx[0].id], M[vtx[1].id], M[vtx[2].id]);
  }
  
  public void apply(final java.lang.Integer n) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
  
  // Woven entry: pc 0 starts a call, pc 1 resumes a suspended one
  @java.lang.Override()
  public void apply(final java.lang.Object o, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    java.lang.Integer n;
    // Case 0 casts the argument to the index, while any unexpected pc goes through f.wrongPC().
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
    // A State with pc 1 is saved only when f.up() reports 2; all other results return at once.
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
