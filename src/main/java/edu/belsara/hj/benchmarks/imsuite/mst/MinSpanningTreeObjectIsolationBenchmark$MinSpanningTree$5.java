/*
 * Records in the supplied flag array whether node i qualifies. It is true only for a node that is
 * its own fragmentRoot, is the u end of its pair, and has the pair's v end under a different root.
 * It then may refresh nval[i] via loadweight. The constructor binds the enclosing tree and the
 * flag array, and calls arrive through the Object/Fiber entry, which casts to Integer.
 */
package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

class MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$5 extends HjSuspendingProcedure
{
    final boolean[] val$flag;
    final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree $outer;
    public static final boolean $isWoven = true;
    
    public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
        // Clearing first means a true left by an earlier call on the same array is dropped unless
        // the test passes again.
        this.val$flag[i] = false;
        // The short-circuit && calls getFragmentRoot only after both cheap checks hold. For
        // example, i=4 rooted at 4 with pair (4,7) is flagged when getFragmentRoot(7) returns 2,
        // but not when it returns 4.
        if (this.$outer.nodeSet[i].fragmentRoot == i && this.$outer.nodeSet[i].pair.u == i && this.$outer.getFragmentRoot(this.$outer.nodeSet[i].pair.v) != i) {
            this.val$flag[i] = true;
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
        MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$5 ths=this;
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
    
    MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$5(final MinSpanningTreeObjectIsolationBenchmark.MinSpanningTree outer$0, final boolean[] array) {
        super();
        this.$outer = outer$0;
        this.val$flag = array;
    }
}
