/*
 * Copies one vertex per index from a source array into a target array, shifted by a fixed offset.
 * The Object-and-fiber overload unpacks the index, runs the copy on a child fiber and saves a
 * resume state if that call paused. The overloads without a fiber stop with errNotWoven.
 */
package edu.belsara.hj.benchmarks.pbbs.delaunaytriangulation;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.pbbs.Topology;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class DelaunayTriParallelBenchmark$8 extends HjSuspendingProcedure {
// for initializing vertices
    final Topology.Vertex[] vertices;
    final Topology.Vertex[] source;
    /**
     * Subtracted from each target index to find the source slot, so source must be long enough to
     * cover the largest index minus offset.
     */
    final int offset;
    final DelaunayTriParallelBenchmark benchmark;

    DelaunayTriParallelBenchmark$8(DelaunayTriParallelBenchmark benchmark, final Topology.Vertex[] vertices, final Topology.Vertex[] source, final int offset) {
        this.benchmark = benchmark;
        this.vertices = vertices;
        this.source = source;
        this.offset = offset;
    }

    public void apply(Integer i, Fiber fiber) throws SuspendableException {
        // With offset 5 and i 7, vertices[7] gets source[2]; the same object reference is stored,
        // not a copy.
        vertices[i] = source[i - offset];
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
        // Result 2 means the inner call paused, so a State with pc 1 is saved and the next call
        // resumes through case 1; every other result returns at once.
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
