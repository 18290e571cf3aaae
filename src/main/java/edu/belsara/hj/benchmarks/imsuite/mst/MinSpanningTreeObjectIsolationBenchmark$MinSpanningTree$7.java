/*
 * Sets trans to true on node i when it is its own fragmentRoot, then may refresh nval[i] via
 * loadweight, using state held by the enclosing MinSpanningTree. Calls arrive through the
 * Object/Fiber entry, which casts to Integer and runs this body between fiber.down() and
 * fiber.up(). The overloads without a Fiber only call KilimTask.errNotWoven.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$7 extends HjSuspendingProcedure
{
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // Non-root nodes are not set to false here, so they keep whatever trans value they already
        // had.
        if (this.$outer.nodeSet[i].fragmentRoot == i) {
            this.$outer.nodeSet[i].trans = true;
        }
        // For example, i=1 with nval[1]=0 and a nonzero loadValue stores loadweight(1).
        if (this.$outer.loadValue != 0L) {
            this.$outer.nval[i] = this.$outer.loadweight(this.$outer.nval[i] + (int)i);
        }
    }
    
    public void apply(final Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    @Override
    public void apply(final Object value, final Fiber fiber) throws SuspendableException {
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$7 ths=this;
        Integer i;
        // A non-Integer argument on pc 0 fails this cast with a ClassCastException.
        switch(fiber.pc) {
        case 0:{
            i=(Integer)value;
            break;
        }
        default:{
            fiber.wrongPC();
        }
        // resuming after a pause: the argument is no longer needed
        case 1:{
            i=null;
            break;
        }
        }
        ths.apply(i,fiber.down());
        switch(fiber.up()) {
        case 2:{
            final State state=new State();
            state.self=(Object)this;state.pc=1;fiber.setState(state);
            break;
        }
        case 3:{
            break;
        }
        }
    }
    
    @Override
    public void apply(final Object i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$7(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0) {
        super();
        this.$outer = outer$0;
    }
}
