/*
 * Passes a start signal to the children of node i. When its startSignal is 0 and it has children,
 * node i sets its own start fields to -1, calls setSignal(child, 0) for each child in list order,
 * and sets check[i] to true. Leaves, and nodes with any other startSignal, are left alone, and
 * check[i] is never set false here. It then may refresh nval[i] via loadweight.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$9 extends HjSuspendingProcedure
{
    final boolean[] val$check;
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // Both start fields go to -1 before the children are signalled, so node i does not act
        // again unless its startSignal returns to 0. For example, node 2 with children [5,6] calls
        // setSignal(5,0), then setSignal(6,0), and marks check[2].
        if (this.$outer.nodeSet[i].startSignal == 0 && this.$outer.nodeSet[i].children.size() > 0) {
            this.$outer.nodeSet[i].startSignal = -1;
            this.$outer.nodeSet[i].tempStartSignal = -1;
            for (int c = 0; c < this.$outer.nodeSet[i].children.size(); ++c) {
                this.$outer.setSignal(this.$outer.nodeSet[i].children.get(c), 0);
            }
            this.val$check[i] = true;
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
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$9 ths=this;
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$9(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0, final boolean[] array) {
        super();
        this.$outer = outer$0;
        this.val$check = array;
    }
}
