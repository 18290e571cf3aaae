/*
 * Fans one phase of the flag-based search out over blocks of rows, spawning one
 * ManualRowSearchTask per block that reads this task's fields to find its rows and phase.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class ManualBlocksTask extends HjSuspendable {

   final int numBlocks;
   final int blockSize;
   final Object[][] dataArray;
   final int phase;
   final Map resultObject;

   final RepeatedSearchHjAbortManualBenchmark benchmark;

   ManualBlocksTask(final RepeatedSearchHjAbortManualBenchmark benchmark, final int numBlocks, final int blockSize, final Object[][] dataArray, final int phase, final Map resultObject) {
      this.benchmark = benchmark;

      this.numBlocks = numBlocks;
      this.blockSize = blockSize;
      this.dataArray = dataArray;
      this.phase = phase;
      this.resultObject = resultObject;
   }

    @Override
    public void run() throws SuspendableException {
       // A new flag is made on each run, so each phase starts unset and a hit in one phase never
       // stops the next; every block task of this phase shares it.
       final AtomicBoolean itemFound = new AtomicBoolean(false);

       // Spawn asyncs for each block
       for (int bb = 0; bb < numBlocks; bb++) {
         final int block = bb;
         ModuleZ.async(new ManualRowSearchTask(this, block, itemFound));
       }
    }
}
