package edu.belsara.hj.benchmarks.eureka.repeatedsearch;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

import java.util.concurrent.atomic.AtomicBoolean;

class ManualRowSearchTask extends HjSuspendable {

	int localGranularity = RepeatedSearchConfig.granularity;

	final int block; // index of this task's block
	final AtomicBoolean itemFound; // shared flag, set once an item is found
	final ManualBlocksTask blocks;

	ManualRowSearchTask(final ManualBlocksTask blocks, final int block, final AtomicBoolean itemFound) {
		this.blocks = blocks;
		this.block = block;
		this.itemFound = itemFound;
	}

	@Override
	public void run() throws SuspendableException {
		final int startRow = block * blocks.blockSize;
		for (int offset = 0, row = startRow; offset < blocks.blockSize; offset++, row++) {
			final Object[] arrayToSearch = blocks.dataArray[row];
			searchRow(row, arrayToSearch);
			// Checked after every row regardless of the counter, so a task stops at the next row
			// boundary once any task has found an item.
			if (itemFound.get()) {
				return;
			}
		}
	}

	
	protected void searchRow(int row, final Object[] arrayToSearch) {
		for (int col = 0; col < arrayToSearch.length; col++) {
			// For manual abort, check if item has already been found once the
			// granularity counter runs out
			localGranularity -= 1;
			if (localGranularity == 0) {
				if (itemFound.get()) {
					return;
				}
				localGranularity = RepeatedSearchConfig.granularity;
			}

			if (RepeatedSearchConfig.itemFoundPredicate(arrayToSearch, col, blocks.phase)) {
				blocks.resultObject.put(blocks.phase, new RepeatedSearchConfig.IntPair(row, col));
				// Set after the put, so a task that sees the flag knows a result is already
				// stored. Tasks that have not yet checked may still add their own.
				itemFound.set(true);
				// Ends this row only; run then sees the flag and returns.
				break;
			}

		}
	}
}
