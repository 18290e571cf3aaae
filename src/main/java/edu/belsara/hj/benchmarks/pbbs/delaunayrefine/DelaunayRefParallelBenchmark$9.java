package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

import java.util.List;

class DelaunayRefParallelBenchmark$9 extends HjSuspendingProcedure<Integer>
{
	final Topology.Tri[] badT;

	final List workQ;

	final DelaunayRefParallelBenchmark benchmark;

	DelaunayRefParallelBenchmark$9(final DelaunayRefParallelBenchmark benchmark, final Topology.Tri[] badT,
			final List workQ)
	{
		super();
		this.benchmark = benchmark;
		this.badT = badT;
		this.workQ = workQ;
	}

	public void apply(Integer i) throws SuspendableException {
		// only triangles still flagged 2 go into the work queue
		if (badT[i].bad == '\u0002') {
			workQ.add(badT[i]);
		}
	}
}
