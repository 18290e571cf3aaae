/*
 * For one node index i of the enclosing MinSpanningTree, makes a node whose fragmentRoot still
 * equals the outer Infinity value its own root, then may refresh nval[i] via loadweight. The
 * Object/Fiber entry casts the argument to Integer and forwards it to the Integer/Fiber body. The
 * two entries without a Fiber only call KilimTask.errNotWoven.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$3 extends HjSuspendingProcedure
{
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // i is unboxed for indexing, so it must be non-null and a valid index; a node that already
        // has a root keeps its fragmentRoot.
        if (this.$outer.nodeSet[i].fragmentRoot == this.$outer.Infinity) {
            this.$outer.nodeSet[i].fragmentRoot = i;
        }
        // Skipped when loadValue is 0; otherwise, with i=3 and nval[3]=5, nval[3] becomes
        // loadweight(8).
        if (this.$outer.loadValue != 0L) {
            this.$outer.nval[i] = this.$outer.loadweight(this.$outer.nval[i] + (int)i);
        }
    }
    
    public void apply(final Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    @Override
    public void apply(final Object value, final Fiber fiber) throws SuspendableException {
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$3 ths=this;
        Integer i;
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
        // On 2 a State with pc 1 is saved, which matches the resume case above; 3 or any other
        // value saves nothing.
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$3(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0) {
        super();
        this.$outer = outer$0;
    }
}
