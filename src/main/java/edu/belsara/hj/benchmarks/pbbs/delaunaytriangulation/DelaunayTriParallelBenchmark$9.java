/*
 * Builds one vertex per index from hashed point positions and writes the same vertex into two
 * arrays. The Object-and-fiber overload casts the index, runs the work on a child fiber and
 * records a resume state if it paused. The overloads without a fiber stop with errNotWoven.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Geometry;
import edu.belsara.hj.benchmarks.pbbs.Topology;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class DelaunayTriParallelBenchmark$9 extends HjSuspendingProcedure {
// Initialize idVertices
// for each point i transfers the id to vertex v, as well as
// copies vertices into allVertices
    final Topology.Vertex[] vertices;
    final Geometry.Point2d[] points;
    final DelaunayTriParallelBenchmark.HashId hash;
    final Topology.Vertex[] allVertices;
    final DelaunayTriParallelBenchmark benchmark;

    DelaunayTriParallelBenchmark$9(DelaunayTriParallelBenchmark benchmark, final Topology.Vertex[] vertices, final Geometry.Point2d[] points, final DelaunayTriParallelBenchmark.HashId hash, final Topology.Vertex[] allVertices) {
        this.benchmark = benchmark;
        this.vertices = vertices;
        this.points = points;
        this.hash = hash;
        this.allVertices = allVertices;
    }

    public void apply(Integer i, Fiber fiber) throws SuspendableException {
        // The point comes from the slot hash.get(i) picks, but the vertex id stays i: if
        // hash.get(3) is 8, vertices[3] is a new vertex at points[8] with id 3.
        vertices[i] = new Topology.Vertex(points[hash.get(i)], i);
        // Both arrays then hold the same Vertex object, so a change made through either array is
        // seen through the other.
        allVertices[i] = vertices[i];
    }

    public void apply(Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    // woven entry: pc 0 starts a call, pc 1 resumes a paused one
    @Override
    public void apply(final Object x_0, final Fiber fiber) throws SuspendableException {
        Integer i;
        switch (fiber.pc) {
            case 0:
                i = (Integer) x_0;
                break;
            default:
                fiber.wrongPC();
            case 1:
                i = null;
                break;
        }
        apply(i, fiber.down());
        // On result 2 a State with pc 1 is saved so a later call re-enters through case 1; results
        // 3 and any other return at once.
        switch (fiber.up()) {
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    @Override
    public void apply(final Object x_0) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    public static final boolean $isWoven = true;
}
