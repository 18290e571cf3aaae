/*
 * Carries out one row split of BlockTranspose.transR. The first firstHalf rows go to a spawned
 * task, and the current task transposes the remaining secondHalf rows across the same columns. The
 * spawned task reads these fields through its parent reference.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class BlockTransposeRows<T> extends HjSuspendable {

  final int rStart;
  final int firstHalf;
  final int rLength;
  final int cStart;
  final int cCount;
  final int cLength;
  final int secondHalf;

  final Transpose.BlockTranspose<T> transpose;

  BlockTransposeRows(final Transpose.BlockTranspose<T> transpose,
                     final int rStart, final int firstHalf, final int rLength,
                     final int cStart, final int cCount, final int cLength,
                     final int secondHalf) {
    this.transpose = transpose;
    this.rStart = rStart;
    this.firstHalf = firstHalf;
    this.rLength = rLength;
    this.cStart = cStart;
    this.cCount = cCount;
    this.cLength = cLength;
    this.secondHalf = secondHalf;
  }

  @Override public void run() throws SuspendableException {
    // The task is spawned before the inline half so both halves can run at once. The finish around
    // this run waits for it before transR returns.
    Module1.async(new BlockTransposeRowsTask<T>(this));
    transpose.transR(rStart + firstHalf, secondHalf, rLength, cStart, cCount,
                     cLength);
  }
}
