/*
 * Two-argument combiner of type PbbsUtil.TxTyT that merges a pair of points by returning
 * a.maxCoords(b), for use in folding over a point array.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.PbbsUtil;

class DelaunayTriParallelBenchmark$3 implements PbbsUtil.TxTyT<Geometry.Point2d> {
  final DelaunayTriParallelBenchmark outer;
  
  DelaunayTriParallelBenchmark$3(final DelaunayTriParallelBenchmark outer) {
    super();
    this.outer = outer;
  }
  
  @java.lang.Override()
  public Geometry.Point2d apply(final Geometry.Point2d a, final Geometry.Point2d b) {
    // a must be non-null, since the method is called on it.
    return a.maxCoords(b);
  }
}
