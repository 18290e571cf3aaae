/*
 * Fans one phase of the eureka-based search out over blocks of rows: run spawns one
 * EurekaRowSearchTask per block, and each child reads this task's fields (block size, data, phase,
 * result map) to locate its rows and record a hit.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

import java.util.Map;

class EurekaBlocksTask extends HjSuspendable {

   final int numBlocks;
   final int blockSize;
   final Object[][] dataArray;
   final int phase;
   final Map resultObject;

   final RepeatedSearchHjAbortEurekaBenchmark benchmark;

   EurekaBlocksTask(final RepeatedSearchHjAbortEurekaBenchmark benchmark, final int numBlocks, final int blockSize, final Object[][] dataArray, final int phase, final Map resultObject) {
      this.benchmark = benchmark;

      this.numBlocks = numBlocks;
      this.blockSize = blockSize;
      this.dataArray = dataArray;
      this.phase = phase;
      this.resultObject = resultObject;
   }

   @Override
   public void run() throws SuspendableException {
      // Blocks are numbered 0 to numBlocks-1, and each child derives its own start row from its
      // index.
      for (int bb = 0; bb < numBlocks; bb++) {
         final int block = bb;
         ModuleZ.async(new EurekaRowSearchTask(this, block));
      }
   }
}
