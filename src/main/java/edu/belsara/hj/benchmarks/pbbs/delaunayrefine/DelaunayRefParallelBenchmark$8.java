package edu.belsara.hj.benchmarks.pbbs.delaunayrefine;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;

class DelaunayRefParallelBenchmark$8 extends HjSuspendingProcedure<Integer>
{
	final Topology.Tri[] badT;

	final Topology.Vertex[] vertices;

	final int numPointsCopy;

	final int n;

	final DelaunayRefParallelBenchmark benchmark;

	DelaunayRefParallelBenchmark$8(final DelaunayRefParallelBenchmark benchmark, final Topology.Tri[] badT,
			final Topology.Vertex[] vertices, final int numPointsCopy, final int n)
	{
		super();
		this.benchmark = benchmark;
		this.badT = badT;
		this.vertices = vertices;
		this.numPointsCopy = numPointsCopy;
		this.n = n;
	}

	public void apply(Integer i) throws SuspendableException {
		// flag 2 marks the triangle as one still to be refined
		badT[i].bad = '\u0002';
		vertices[i + numPointsCopy - n].badT = badT[i];
	}
}
