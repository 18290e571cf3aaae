/*
 * Handles one vertex of a parallel insertion round. It asks knn2 for a vertex u close to vv[j] and
 * runs outer.find from a simplex built on u's triangle at rotation 0. It stores the result in t[j]
 * and then reserves room for inserting vv[j] there through qs[j]. Each call writes only t[j] and
 * uses only qs[j].
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.NearestNeighbor;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayTriParallelBenchmark$4 extends edu.belsara.hj.api.HjSuspendingProcedure {
  final NearestNeighbor.kNearestNeighbor knn2;
  final Topology.Vertex[] vv;
  final Topology.Simplex[] t;
  final DelaunayTriParallelBenchmark.Qs[] qs;
  final DelaunayTriParallelBenchmark outer;
  public static final boolean $isWoven = true;
  
  DelaunayTriParallelBenchmark$4(final DelaunayTriParallelBenchmark outer, final NearestNeighbor.kNearestNeighbor neighbor, final Topology.Vertex[] vertexs, final Topology.Simplex[] simplexs, final DelaunayTriParallelBenchmark.Qs[] qss) {
    super();
    this.outer = outer;
    knn2 = neighbor;
    vv = vertexs;
    t = simplexs;
    this.qs = qss;
  }
  
  
  public void apply(java.lang.Integer ji, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    final int j = ji.intValue();
    // u.getT() must already be set, because the search below starts from u's triangle.
    Topology.Vertex u = knn2.nearest(vv[j]);
    // t[j] is written before the reservation, and the insert pass in
    // DelaunayTriParallelBenchmark$5 later reads both t[j] and qs[j], so this pass has to finish
    // first.
    t[j] = outer.find(vv[j], new Topology.Simplex(u.getT(), 0));
    outer.reserveForInsert(vv[j], t[j], qs[j]);
  }
  
  public void apply(final java.lang.Integer n) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
  
  // Woven entry: pc 0 starts a call, pc 1 resumes a suspended one
  @java.lang.Override()
  public void apply(final java.lang.Object o, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    java.lang.Integer n;
    // The index comes from the argument only when pc is 0; unknown values go to f.wrongPC().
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
    // Status 2 saves a State with pc 1 on the fiber so the call can resume; other statuses return.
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
