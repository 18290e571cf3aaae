/*
 * Transposes the top row half of a SimpleTransposeRows split, which is rows rStart up to rStart +
 * firstHalf, using the parent's columns and strides.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class SimpleTransposeRowsTask<T> extends HjSuspendable {

  final SimpleTransposeRows<T> parent;

  SimpleTransposeRowsTask(final SimpleTransposeRows<T> parent) {
    this.parent = parent;
  }

  @Override public void run() throws SuspendableException {
    parent.transpose.transR(
        parent.rStart, parent.firstHalf, parent.rLength,
        parent.cStart, parent.cCount, parent.cLength);
  }
}
