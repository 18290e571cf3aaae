/*
 * Array factory that gives code taking a PbbsUtil.TArray a way to create Topology.Tri arrays of a
 * requested length.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.benchmarks.pbbs.PbbsUtil;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$7 implements PbbsUtil.TArray<Topology.Tri> {
  @Override public Topology.Tri[] apply(final int y) {
    // A negative y throws NegativeArraySizeException.
    return new Topology.Tri[y];
  }

  final DelaunayRefParallelBenchmark benchmark;

  DelaunayRefParallelBenchmark$7(final DelaunayRefParallelBenchmark outer$this) {
    super();
    this.benchmark=outer$this;
  }

}
