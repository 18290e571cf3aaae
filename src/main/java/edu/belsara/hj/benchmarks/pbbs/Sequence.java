package edu.belsara.hj.benchmarks.pbbs;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

/**
 * Reductions and packs over the first n elements of an array, run in the calling task.
 */
public class Sequence {

  public static final boolean $isWoven = true;

  public static <T> T reduce(final T[] a, final int n, final PbbsUtil.TxTyT<T> f) {
    T r = a[0];
    for (int i = 1; i < n; i++) {
      r = f.apply(r, a[i]);
    }
    return r;
  }

  /**
   * Woven sum of a[0..n); it never pauses, so it leaves the fiber alone.
   */
  public static int plusReduce(final int[] a, final int n, final Fiber fiber) throws SuspendableException {
    int sum = 0;
    for (int i = 0; i < n; i++) {
      sum += a[i];
    }
    return sum;
  }

  public static int plusReduce(final int[] a, final int n) throws SuspendableException {
    KilimTask.errNotWoven();
    return 0;
  }

  /**
   * The elements of a[0..n) whose flag is set, in order, in an array that alloc makes.
   */
  public static <T> T[] pack(final T[] a, final boolean[] flags, final int n, final PbbsUtil.TArray<T> alloc) {
    final int[] index = packIndex(flags, n);
    final T[] r = alloc.apply(index.length);
    for (int i = 0; i < index.length; i++) {
      r[i] = a[index[i]];
    }
    return r;
  }

  /**
   * The indices below n whose flag is set, in order.
   */
  public static int[] packIndex(final boolean[] flags, final int n) {
    int count = 0;
    for (int i = 0; i < n; i++) {
      if (flags[i]) {
        count++;
      }
    }
    final int[] r = new int[count];
    for (int i = 0, k = 0; i < n; i++) {
      if (flags[i]) {
        r[k++] = i;
      }
    }
    return r;
  }
}
