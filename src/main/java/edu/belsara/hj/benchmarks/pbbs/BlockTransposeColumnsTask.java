/*
 * Transposes the left column half of a BlockTransposeColumns split, which is columns cStart up to
 * cStart + firstHalf, using the parent's rows and strides.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class BlockTransposeColumnsTask<T> extends HjSuspendable {

  final BlockTransposeColumns<T> parent;

  BlockTransposeColumnsTask(final BlockTransposeColumns<T> parent) {
    this.parent = parent;
  }

  @Override public void run() throws SuspendableException {
    parent.transpose.transR(
        parent.rStart, parent.rCount, parent.rLength,
        parent.cStart, parent.firstHalf, parent.cLength);
  }
}
