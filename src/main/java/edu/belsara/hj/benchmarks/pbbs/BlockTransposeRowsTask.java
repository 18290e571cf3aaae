/*
 * Transposes the top row half of a BlockTransposeRows split, which is rows rStart up to rStart +
 * firstHalf, using the parent's columns and strides.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class BlockTransposeRowsTask<T> extends HjSuspendable {

  final BlockTransposeRows<T> parent;

  BlockTransposeRowsTask(final BlockTransposeRows<T> parent) {
    this.parent = parent;
  }

  @Override public void run() throws SuspendableException {
    parent.transpose.transR(
        parent.rStart, parent.firstHalf, parent.rLength,
        parent.cStart, parent.cCount, parent.cLength);
  }
}
