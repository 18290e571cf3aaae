/*
 * Copies points into rp one index per call, so that a parallel loop produces a second array
 * holding the same Point2d references.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.Geometry;

class DelaunayTriParallelBenchmark$14 extends edu.belsara.hj.api.HjSuspendingProcedure {
  final Geometry.Point2d[] rp;
  final Geometry.Point2d[] points;
  final DelaunayTriParallelBenchmark outer;
  public static final boolean $isWoven = true;
  
  DelaunayTriParallelBenchmark$14(final DelaunayTriParallelBenchmark outer, final Geometry.Point2d[] point2ds, final Geometry.Point2d[] point2ds1) {
    super();
    this.outer = outer;
    rp = point2ds;
    this.points = point2ds1;
  }
  
  
  public void apply(java.lang.Integer ni, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    final int i = ni.intValue();
    // Only the reference is copied, so rp[i] and points[i] are the same object afterwards; both
    // arrays must cover every index the loop supplies.
    rp[i] = points[i];
  }
  
  public void apply(final java.lang.Integer n) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
  
  // Woven entry: pc 0 starts a call, pc 1 resumes a suspended one
  @java.lang.Override()
  public void apply(final java.lang.Object o, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    java.lang.Integer n;
    // Case 0 unboxes the argument; any pc besides 0 and 1 is handed to f.wrongPC().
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
    // Status 2 records a State with this object and pc 1 on the fiber; the other statuses return
    // without saving anything.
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
