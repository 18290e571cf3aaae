/*
 * Scans one block of consecutive rows for the current phase's item, stores a hit in the shared
 * result map and offers the eureka, checking the eureka once every granularity elements.
 */
package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.ModuleZ;

class EurekaRowSearchTask extends HjSuspendable {

	/**
	 * The counter is kept across rows, so the check cadence runs over row boundaries: with
	 * granularity 4, checks happen after the 4th, 8th and 12th element this task scans.
	 */
	int localGranularity = RepeatedSearchConfig.granularity;

	final int block;
	final EurekaBlocksTask blocks;

	EurekaRowSearchTask(final EurekaBlocksTask blocks, final int block) {
		this.blocks = blocks;
		this.block = block;
	}

	@Override
	public void run() throws SuspendableException {
		// Block 2 with blockSize 3 covers rows 6, 7 and 8.
		final int startRow = block * blocks.blockSize;
		for (int offset = 0, row = startRow; offset < blocks.blockSize; offset++, row++) {
			final Object[] arrayToSearch = blocks.dataArray[row];
			searchRow(row, arrayToSearch);
		}
	}

	protected void searchRow(int row, final Object[] arrayToSearch) throws SuspendableException {
		for (int col = 0; col < arrayToSearch.length; col++) {
			localGranularity -= 1;

			// consult the eureka only once every granularity iterations
			if (localGranularity == 0) {
				ModuleZ.checkEureka(true);
				localGranularity = RepeatedSearchConfig.granularity;
			}

			if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch, col, blocks.phase)) {
				blocks.resultObject.put(blocks.phase, new RepeatedSearchConfig.IntPair(row, col));

				ModuleZ.offerEureka(true);
				// This ends only the current row; run still moves on to the next row of the block.
				break;
			}
		}
	}
}
