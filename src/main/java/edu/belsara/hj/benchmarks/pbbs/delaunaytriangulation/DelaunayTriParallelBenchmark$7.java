/*
 * Copies vertex references from h into vv one index per call, so that a parallel loop refills the
 * working vertex array from another one.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayTriParallelBenchmark$7 extends edu.belsara.hj.api.HjSuspendingProcedure {
  final Topology.Vertex[] vv;
  /**
   * Source array; it must cover every index the loop supplies.
   */
  final Topology.Vertex[] h;
  final DelaunayTriParallelBenchmark outer;
  public static final boolean $isWoven = true;
  
  DelaunayTriParallelBenchmark$7(final DelaunayTriParallelBenchmark outer, final Topology.Vertex[] array, final Topology.Vertex[] array1) {
    super();
    this.outer = outer;
    vv = array;
    h = array1;
  }
  
  
  public void apply(java.lang.Integer ji, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    final int j = ji.intValue();
    // Only references move, so afterwards vv[j] and h[j] name the same vertex, and whatever vv
    // held at j before is overwritten.
    vv[j] = h[j];
  }
  
  public void apply(final java.lang.Integer n) throws edu.belsara.hj.api.SuspendableException {
    edu.belsara.kilim.KilimTask.errNotWoven();
  }
  
  // Woven entry: pc 0 starts a call, pc 1 resumes a suspended one
  @java.lang.Override()
  public void apply(final java.lang.Object o, final edu.belsara.kilim.Fiber f) throws edu.belsara.hj.api.SuspendableException {
    java.lang.Integer n;
    // Case 0 takes the index from the argument, and any other pc besides 1 goes to f.wrongPC().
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
    // A State recording this object and pc 1 is saved only for status 2; status 3 and others
    // return.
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
