/*
 * Starts the block-parallel part of partitionParallel. It carries the array, the pivot and the
 * shared OBJ into ModuleS.asyncSimt, together with waitTime, maxTh, the index range 0 to maxTh - 1
 * and a QuickSortBlockBenchmark$3$1 body. partitionParallel runs it inside Module0.finish and
 * reads the counters in partCommon afterward.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class QuickSortBlockBenchmark$3 extends HjSuspendable {

    final int waitTime;
    final int maxTh;
    final QuickSortBlockBenchmark.OBJ partCommon;
    final short[] array;
    final short pivot;
    final QuickSortBlockBenchmark benchmark;
    public static final boolean $isWoven = true;

    QuickSortBlockBenchmark$3(final QuickSortBlockBenchmark benchmark, int waitTime, int maxTh, QuickSortBlockBenchmark.OBJ partCommon, short[] array, short pivot) { super(); this.benchmark = benchmark; this.waitTime = waitTime; this.maxTh = maxTh; this.partCommon = partCommon; this.array = array; this.pivot = pivot; }
    @Override
    public void run() throws SuspendableException { KilimTask.errNotWoven(); }
    @Override
    public void run(Fiber fiber) throws SuspendableException {
        // The body does not take its identity from the index range. Each worker asks
        // partCommon.giveMeId for an id, and ids index arrays of maxTh entries.
        ModuleS.asyncSimt(
            waitTime, maxTh,
            0,
            maxTh - 1,
            new QuickSortBlockBenchmark$3$1(this));
    }
}
