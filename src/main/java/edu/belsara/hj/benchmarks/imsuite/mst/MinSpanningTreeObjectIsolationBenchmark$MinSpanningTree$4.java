/*
 * For node index i of the enclosing MinSpanningTree, lets only a node that is its own fragmentRoot
 * call sendJoinSignal toward the v end of its pair, then may refresh nval[i] via loadweight. The
 * Object/Fiber overload casts its argument to Integer and runs this body between fiber.down() and
 * fiber.up().
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$4 extends HjSuspendingProcedure
{
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // Non-root nodes send nothing, and pair is read only on the root path, so pair needs a
        // value only on roots.
        if (i == this.$outer.nodeSet[i].fragmentRoot) {
            this.$outer.sendJoinSignal(i, this.$outer.nodeSet[i].pair.v);
        }
        // With loadValue 0 nval is left alone; otherwise i=2 with nval[2]=10 stores
        // loadweight(12).
        if (this.$outer.loadValue != 0L) {
            this.$outer.nval[i] = this.$outer.loadweight(this.$outer.nval[i] + (int)i);
        }
    }
    
    public void apply(final Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    @Override
    public void apply(final Object value, final Fiber fiber) throws SuspendableException {
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$4 ths=this;
        Integer i;
        switch(fiber.pc) {
        case 0:{
            i=(Integer)value;
            break;
        }
        // There is no break, so a pc that is neither 0 nor 1 runs wrongPC and then the case 1
        // code.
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$4(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0) {
        super();
        this.$outer = outer$0;
    }
}
