/*
 * Transposes a row-major matrix held in one array into a row-major array, in two forms: single
 * elements, or variable-length segments located through offset arrays. transR recursively halves
 * the larger dimension of its block. It wraps each split in a finish whose helper spawns one half
 * as an async and runs the other inline. Once both dimensions fall below the threshold, a plain
 * double loop copies the block.
 */
package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.SuspendableException;

public class Transpose {
  // Blocks smaller than this in both dimensions are transposed sequentially
  private final static int _TRANS_THRESHOLD = 64;

  /**
   * Keeps src and dst as given. For trans, dst needs room for rCount * cCount elements, because
   * the largest index written is cCount * rCount - 1.
   */
  public static class SimpleTranspose<T> {

    private final T[] A;
    private final T[] B;

    public SimpleTranspose(T[] src, T[] dst) {
      A = src;
      B = dst;
    }

    /**
     * Copies rows rStart to rStart+rCount-1 and columns cStart to cStart+cCount-1 of A, whose row
     * stride is rLength, into B, whose row stride is cLength. Element (i, j) of A lands at (j, i)
     * of B.
     */
    public void transR(final int rStart, final int rCount, final int rLength,
                final int cStart, final int cCount, final int cLength)
        throws SuspendableException {
      if (cCount < _TRANS_THRESHOLD && rCount < _TRANS_THRESHOLD) {
        for (int i = rStart; i < (rStart + rCount); i++) {
          for (int j = cStart; j < (cStart + cCount); j++) {
            B[j * cLength + i] = A[i * rLength + j];
          }
        }
      } else if (cCount > rCount) {
        // Columns are split only when strictly wider, so ties split rows. An odd count puts the
        // extra one in the second half; for example, cCount 129 gives 64 and 65.
        final int firstHalf = cCount / 2;
        final int secondHalf = cCount - firstHalf;
        Module1.finish(
            new SimpleTransposeColumns<T>(this, rStart, rCount, rLength,
                        cStart, firstHalf, cLength, secondHalf));
      } else {
        final int firstHalf = rCount / 2;
        final int secondHalf = rCount - firstHalf;
        Module1.finish(
            new SimpleTransposeRows<T>(this, rStart, firstHalf, rLength,
                           cStart, cCount, cLength, secondHalf));
      }
    }

    /**
     * For a whole rCount by cCount matrix, A's stride is its column count and B's stride is
     * rCount, since B has cCount rows of rCount entries each.
     */
    public void trans(final int rCount, final int cCount) throws SuspendableException {
      transR(0, rCount, cCount, 0, cCount, rCount);
    }
  }

  /**
   * Like SimpleTranspose, except that each matrix cell is a segment. L gives its length, OA its
   * start in src, and OB the start of the transposed cell in dst.
   */
  public static class BlockTranspose<T> {

    private final T[] A;
    private final T[] B;
    private final int[] OA;
    private final int[] OB;
    private final int[] L;

    public BlockTranspose(T[] src, T[] dst, int[] oa, int[] ob, int[] l) {
      A = src;
      B = dst;
      OA = oa;
      OB = ob;
      L = l;
    }

    public void transR(final int rStart, final int rCount, final int rLength,
                final int cStart, final int cCount, final int cLength)
        throws SuspendableException {
      if (cCount < _TRANS_THRESHOLD && rCount < _TRANS_THRESHOLD) {
        for (int i = rStart; i < (rStart + rCount); i++) {
          for (int j = cStart; j < (cStart + cCount); j++) {
            // Length and source offset are read at the source cell's index, and the destination
            // offset at the transposed index, so each cell's segment is copied whole.
            final int len = L[i * rLength + j];
            for (int k = 0; k < len; k++) {
              B[OB[j * cLength + i] + k] = A[OA[i * rLength + j] + k];
            }
          }
        }
      } else if (cCount > rCount) {
        final int firstHalf = cCount / 2;
        final int secondHalf = cCount - firstHalf;
        Module1.finish(
            new BlockTransposeColumns<T>(this, rStart, rCount, rLength,
                         cStart, firstHalf, cLength, secondHalf));
      } else {
        final int firstHalf = rCount / 2;
        final int secondHalf = rCount - firstHalf;
        Module1.finish(
            new BlockTransposeRows<T>(this, rStart, firstHalf, rLength,
                         cStart, cCount, cLength, secondHalf));
      }
    }

    public void trans(final int rCount, final int cCount) throws SuspendableException {
      transR(0, rCount, cCount, 0, cCount, rCount);
    }
  }
}
