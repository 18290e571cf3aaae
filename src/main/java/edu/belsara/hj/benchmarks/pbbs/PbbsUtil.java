/*
 * Provides shared helpers for the benchmarks: ceiling logarithms, integer hashes and
 * compare-and-set retry loops over atomic values. It also defines small single-method interfaces
 * used as function arguments, such as the quadrant key in OctTree, along with ready-made int
 * functions.
 */
package edu.belsara.hj.benchmarks.pbbs;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class PbbsUtil {

  /**
   * Returns the smallest a with 2^a ≥ i by counting shifts of i-1. For i=5, b goes 4, 2, 1, 0, so
   * a=3. Any i ≤ 1 gives 0.
   */
  public static int logUp(final int i) {
    int a = 0;
    int b = i - 1;
    while (b > 0) {
      b = b >> 1;
      a++;
    }
    return a;
  }

  public static int logUpLong(final long i) {
    int a = 0;
    long b = i - 1;
    while (b > 0) {
      b = b >> 1;
      a++;
    }
    return a;
  }

  public static int hash(int a) {
    a = (a + 0x7ed55d16) + (a << 12);
    a = (a ^ 0xc761c23c) ^ (a >> 19);
    a = (a + 0x165667b1) + (a << 5);
    a = (a + 0xd3a2646c) ^ (a << 9);
    a = (a + 0xfd7046c5) + (a << 3);
    a = (a ^ 0xb55a4f09) ^ (a >> 16);
    return a;
  }

  public static int hashInt(int a) {
    // Masking the sign bit makes the result non-negative.
    return hash(a) & 0x7FFFFFFF;
  }

  public static int hash2(final int a) {
    // The multiply-add wraps in 32-bit arithmetic before the unsigned remainder is taken.
    return Integer.remainderUnsigned(1103515245 * a + 12345, -1);
  }

  public static boolean CAS(final AtomicLong ptr, final long oldValue, final long newValue) {
    return ptr.compareAndSet(oldValue, newValue);
  }

  public static boolean CAS(final AtomicInteger ptr, final int oldValue, final int newValue) {
    return ptr.compareAndSet(oldValue, newValue);
  }

  public static <T> boolean CAS(final AtomicReference<T> ptr, final T oldValue, final T newValue) {
    return ptr.compareAndSet(oldValue, newValue);
  }

  public interface IntIntYieldsIntFunc {
    public int apply(final int x, final int y);
  }

  public interface IntYieldsIntFunc {
    public int apply(final int x);
  }

  public interface IntYieldsBooleanFunc {
    public boolean apply(final int x);
  }

  public interface TxTyT<T> {
    public T apply(final T x, final T y);
  }

  public interface IyT<T> {
    T apply(final int i);
  }

  public interface TyI<T> {
    int apply(T t);
  }

  public interface TxIyV<T> {
    void apply(T x, int idx);
  }

  public interface TArray<T> {
    T[] apply(int size);
  }

  /**
   * Re-reads and retries until no other thread has changed the value between the read and the CAS.
   * Returns the value seen before the add, and the sum wraps on overflow.
   */
  public static int fetchAndAdd(final AtomicInteger a, final int b) {
    int oldV;
    int newV;
    do {
      oldV = a.get();
      newV = oldV + b;
    } while (!CAS(a, oldV, newV));
    return oldV;
  }

  public static void writeAdd(final AtomicInteger a, final int b) {
    int oldV;
    int newV;
    do {
      oldV = a.get();
      newV = oldV + b;
    } while (!CAS(a, oldV, newV));
  }

  /**
   * Stops once the stored value is at least b or this call's CAS succeeds. It returns true only if
   * this call stored b; for example, stored 7 and b=5 returns false at once.
   */
  public static boolean writeMax(final AtomicInteger a, final int b) {
    boolean r = false;
    int c;
    do {
      c = a.get();
    } while (c < b && !(r = CAS(a, c, b)));
    return r;
  }

  /**
   * Mirror of writeMax: it stores b only while the current value is larger, and returns true only
   * if this call stored it.
   */
  public static boolean writeMin(final AtomicInteger a, final int b) {
    boolean r = false;
    int c;
    do {
      c = a.get();
    } while (c > b && !(r = CAS(a, c, b)));
    return r;
  }

  public static final IntYieldsIntFunc IDENTITY = new IntYieldsIntFunc() {
    @Override
    public int apply(final int x) {
      return x;
    }
  };

  /**
   * Math.abs leaves Integer.MIN_VALUE negative.
   */
  public static final IntYieldsIntFunc ABS = new IntYieldsIntFunc() {
    @Override
    public int apply(final int x) {
      return Math.abs(x);
    }
  };

  public static final IntYieldsIntFunc ZERO = new IntYieldsIntFunc() {
    @Override
    public int apply(final int x) {
      return 0;
    }
  };

  public static final IntIntYieldsIntFunc ADD = new IntIntYieldsIntFunc() {
    @Override
    public int apply(final int x, final int y) {
      return x + y;
    }
  };

  public static final IntIntYieldsIntFunc MAX = new IntIntYieldsIntFunc() {
    @Override
    public int apply(final int x, final int y) {
      return Math.max(x, y);
    }
  };

  public static final IntIntYieldsIntFunc MIN = new IntIntYieldsIntFunc() {
    @Override
    public int apply(final int x, final int y) {
      return Math.min(x, y);
    }
  };
}
