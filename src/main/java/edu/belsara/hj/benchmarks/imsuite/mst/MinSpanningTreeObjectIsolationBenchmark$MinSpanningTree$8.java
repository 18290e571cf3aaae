/*
 * Resets the per-round fields of node i in the enclosing MinSpanningTree. startSignal,
 * tempStartSignal, changeChild and tempChangeSignal go to -1, both trans flags go to false, and
 * joinSignal and bluePairs are emptied. fragmentRoot, pair and children are not touched, so
 * fragment membership survives the reset. It then may refresh nval[i] via loadweight.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$8 extends HjSuspendingProcedure
{
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // -1 differs from the 0 that the startSignal test in procedure 9 acts on, so a node reset
        // here is not picked up there until its startSignal is set to 0 again.
        this.$outer.nodeSet[i].startSignal = -1;
        this.$outer.nodeSet[i].tempStartSignal = -1;
        this.$outer.nodeSet[i].joinSignal.clear();
        this.$outer.nodeSet[i].changeChild = -1;
        this.$outer.nodeSet[i].trans = false;
        this.$outer.nodeSet[i].tempTrans = false;
        this.$outer.nodeSet[i].bluePairs.clear();
        this.$outer.nodeSet[i].tempChangeSignal = -1;
        // This runs after the reset, so nval still changes for nodes that had nothing to clear.
        if (this.$outer.loadValue != 0L) {
            this.$outer.nval[i] = this.$outer.loadweight(this.$outer.nval[i] + (int)i);
        }
    }
    
    public void apply(final Integer i) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    @Override
    public void apply(final Object value, final Fiber fiber) throws SuspendableException {
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$8 ths=this;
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$8(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0) {
        super();
        this.$outer = outer$0;
    }
}
