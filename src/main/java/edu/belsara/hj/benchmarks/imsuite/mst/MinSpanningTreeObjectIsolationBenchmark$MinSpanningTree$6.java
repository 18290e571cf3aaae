/*
 * For node index i, calls fragmentAdd(i) on the enclosing MinSpanningTree only when entry i of the
 * supplied flag array is true, then may refresh nval[i] via loadweight. The array is only read
 * here, so its entries must already be set before these calls run. Calls come in through the
 * Object/Fiber entry, which casts the argument to Integer.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$6 extends HjSuspendingProcedure
{
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    final boolean[] val$flag;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // flag must be at least as long as every index passed in; a false entry leaves node i
        // untouched apart from the nval step.
        if (this.val$flag[i]) {
            this.$outer.fragmentAdd(i);
        }
        if (this.$outer.loadValue != 0L) {
            this.$outer.nval[i] = this.$outer.loadweight(this.$outer.nval[i] + (int)i);
        }
    }
    
    public void apply(final Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    @Override
    public void apply(final Object value, final Fiber fiber) throws SuspendableException {
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$6 ths=this;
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
        // Saving pc 1 when up() returns 2 lets a later call land in the resume case rather than
        // the default.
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$6(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0, final boolean[] array) {
        super();
        this.$outer = outer$0;
        this.val$flag = array;
    }
}
