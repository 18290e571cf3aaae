/*
 * Carries out one column split of BlockTranspose.transR. The first firstHalf columns go to a
 * spawned task, and the current task transposes the remaining secondHalf columns over the same
 * rows. The spawned task reads these fields through its parent reference.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;

class BlockTransposeColumns<T> extends HjSuspendable {

  final int rStart;
  final int rCount;
  final int rLength;
  final int cStart;
  final int firstHalf;
  final int cLength;
  final int secondHalf;

  final Transpose.BlockTranspose<T> transpose;

  BlockTransposeColumns(final Transpose.BlockTranspose<T> transpose,
                        final int rStart, final int rCount,
                        final int rLength, final int cStart,
                        final int firstHalf, final int cLength,
                        final int secondHalf) {
    this.transpose = transpose;
    this.rStart = rStart;
    this.rCount = rCount;
    this.rLength = rLength;
    this.cStart = cStart;
    this.firstHalf = firstHalf;
    this.cLength = cLength;
    this.secondHalf = secondHalf;
  }

  @Override public void run() throws SuspendableException {
    // The task is spawned before the inline half so both halves can run at once. The finish
    // wrapped around this run in transR waits for it.
    Module1.async(new BlockTransposeColumnsTask<T>(this));
    transpose.transR(rStart, rCount, rLength, cStart + firstHalf, secondHalf,
                     cLength);
  }
}
