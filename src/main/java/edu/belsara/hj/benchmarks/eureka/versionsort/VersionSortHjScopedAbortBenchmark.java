/*
 * Runs one benchmark iteration in which a set of sorting algorithms race on private copies of the
 * same cached input inside a finish scope, and the first sort to complete claims the result. Each
 * sort runs as an async task that returns at once if a result was already claimed, so tasks that
 * start after the winner do no sorting. The claim is a compare-and-set on a flag shared by all
 * sorts, and every comparison goes through counting helpers on the base Sort class. After the
 * finish scope the per-sort comparison counts are passed to VersionSortConfig, and
 * cleanupIteration clears the flag and counters so the next iteration starts from zero.
 */
package edu.belsara.hj.benchmarks.eureka.versionsort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class VersionSortHjScopedAbortBenchmark extends Benchmark {

  private VersionSortHjScopedAbortBenchmark() {
  }

  public static void main(final String[] args) {
    BenchmarkRunner.runBenchmark(args, new VersionSortHjScopedAbortBenchmark());
  }

  @Override
  public void initialize(final String[] args) throws IOException {
    // The runtime type is set before the arguments are parsed, so the fork-join runtime is
    // selected before any task is spawned in runIteration.
    HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
    VersionSortConfig.parseArgs(args);
  }

  @Override
  public void printArgInfo() {
    VersionSortConfig.printArgs();
  }

  @Override
  public void runIteration() throws SuspendableException {
    final int[] dataArray = VersionSortConfig.DATA_ARRAY; // obtain a local reference to statically cached data
    // All sort tasks are spawned inside this scope, and the comparison totals are read only after
    // it returns.
    ModuleZ.finish(new HjSuspendable() {
      @Override
      public void run() throws SuspendableException {
        // One task is spawned per entry of sortInstances, in array order, and every task reads the
        // same dataArray reference.
        for (final Sort sortInstance : Sort.sortInstances) {
          Module1.async(new HjSuspendable() {
            @Override
            public void run() throws SuspendableException {
              // A task that starts after another sort has set the flag skips its copy and sort
              // entirely; a sort already running is not stopped by this check.
              if (Sort.resultFound.get()) {
                return;
              }

              // Each task sorts its own copy, so the cached input stays unsorted for the other
              // tasks and for later iterations.
              final int[] newArray = Arrays.copyOf(dataArray, dataArray.length);
              sortInstance.sort(newArray);

              // Only the first task to reach this line turns the flag from false to true, so
              // exactly one name is printed per iteration; later finishers have still done their
              // full sort.
              final boolean success = Sort.resultFound.compareAndSet(false, true);
              if (success) {
                System.out.println(sortInstance.name() + " returned result!");
              }

              // Validation runs only in debug mode and only reports an invalid order, so a wrong
              // sort still counts as finished and may still have claimed the result.
              if (VersionSortConfig.debug) {
                final boolean sortValid = VersionSortConfig.valid(newArray);
                if (!sortValid) {
                  System.out.println("ERROR: Sorting invalid for " + sortInstance.name());
                }
              }
            }
          });
        }
      }
    });
    // Counts are read after the finish scope, so a sort that skipped its work contributes whatever
    // its counter holds, which after reset is its starting value.
    for (final Sort sortInstance : Sort.sortInstances) {
      VersionSortConfig.increment(sortInstance.counter.get());
    }
  }

  @Override
  public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    VersionSortConfig.cleanup(this);

    // Clearing the flag lets the next iteration's first finisher claim the result again; without
    // it, every task in later iterations would return at the first check.
    Sort.resultFound.set(false);
    for (final Sort sortInstance : Sort.sortInstances) {
      sortInstance.reset();
    }
  }

  /**
   * Base for every sort; subclasses must compare through lt, le, gt, ge and eq, because only
   * comparisons made through these helpers are counted.
   */
  abstract static class Sort {

    private Sort() {
    }

    abstract protected String name();

    abstract protected void sort(int[] dataArray);

    /**
     * Static, so one flag is shared by every sort instance and every task in an iteration.
     */
    protected static final AtomicBoolean resultFound = new AtomicBoolean(false);

    /**
     * These instances are static and reused across iterations, so their counters and any instance
     * fields carry over until reset.
     */
    protected static final Sort[] sortInstances = new Sort[]{
            new BitonicSort(),
            new BubbleSort(),
            new CocktailSort(),
            new CombSort(),
            new CycleSort(),
            new HeapSort(),
            new InsertionSort(),
            new MergeSort(),
            new OddEvenSort(),
            new PancakeSort(),
            new QuickSort(),
            new RadixSort(),
            new SelectionSort(),
            new SeveralUniqueSort(),
            new ShellSort(),
            new SiftSort(),
            new StoogeSort()
    };

    /**
     * Each comparison helper adds one to this counter; swaps, copies and index arithmetic are not
     * counted.
     */
    private final ThreadLocalCounter counter = new ThreadLocalCounter();

    protected void reset() {
      counter.reset();
    }

    /**
     * Every helper counts first and then returns the plain int comparison, so a comparison inside
     * a loop condition is counted on each test, including the last one that ends the loop.
     */
    final protected boolean lt(final int a, final int b) {
      counter.increment();
      return a < b;
    }

    final protected boolean le(final int a, final int b) {
      counter.increment();
      return a <= b;
    }

    final protected boolean gt(final int a, final int b) {
      counter.increment();
      return a > b;
    }

    final protected boolean ge(final int a, final int b) {
      counter.increment();
      return a >= b;
    }

    final protected boolean eq(final int a, final int b) {
      counter.increment();
      return a == b;
    }

  }

  private static class BitonicSort extends Sort {

    private BitonicSort() {
    }

    @Override
    protected String name() {
      return "BitonicSort";
    }

    private static final boolean ASCENDING = true;

    private static final boolean DESCENDING = false;

    @Override
    public void sort(final int[] a) {
      bitonicSort(a, 0, a.length, ASCENDING);
    }

    /**
     * The first half is sorted ascending and the second descending, which forms a bitonic run that
     * bitonicMerge then orders in direction dir; for n = 4 the halves are positions 0..1 and 2..3.
     */
    private void bitonicSort(final int[] a, final int lo, final int n, final boolean dir) {
      if (n > 1) {
        final int k = n / 2;
        bitonicSort(a, lo, k, ASCENDING);
        bitonicSort(a, lo + k, k, DESCENDING);
        bitonicMerge(a, lo, n, dir);
      }
    }

    private void bitonicMerge(final int[] a, final int lo, final int n, final boolean dir) {
      if (n > 1) {
        final int k = n / 2;
        for (int i = lo; i < lo + k; i++) {
          final int j = i + k;
          // With dir true the pair is swapped when a[i] > a[j]; with dir false it is swapped when
          // a[i] is not greater, so the larger value moves to the front half.
          if (dir == gt(a[i], a[j])) {
            final int h = a[i];
            a[i] = a[j];
            a[j] = h;
          }
        }
        bitonicMerge(a, lo, k, dir);
        bitonicMerge(a, lo + k, k, dir);
      }
    }
  }


  private static class BubbleSort extends Sort {

    private BubbleSort() {
    }

    @Override
    protected String name() {
      return "BubbleSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      bubbleSort(dataArray);
    }

    /**
     * Each pass over 0..i-1 carries the largest remaining value up to position i, so the sorted
     * tail grows by one per pass; every pass runs in full, with no early exit.
     */
    private void bubbleSort(final int[] a) {
      int T, j;
      int i = a.length;
      while (--i >= 0) {
        for (j = 0; j < i; j++) {
          if (gt(a[j], a[j + 1])) {
            T = a[j];
            a[j] = a[j + 1];
            a[j + 1] = T;
          }
        }
      }
    }

  }

  private static class CocktailSort extends Sort {

    private CocktailSort() {
    }

    @Override
    protected String name() {
      return "CocktailSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      bubbleSort(dataArray);
    }

    private void bubbleSort(final int[] a) {
      // st starts at -1 and limit at the length because both are stepped before the first pass,
      // which then covers indices 0..length-2.
      int st = -1;
      int j;
      int limit = a.length;
      boolean flipped;
      int T;

      // Each round does a forward pass that carries the largest value to limit, then a backward
      // pass that carries the smallest to st, narrowing the unsorted window from both ends.
      while (st < limit) {
        flipped = false;
        st++;
        limit--;
        for (j = st; j < limit; j++) {
          if (gt(a[j], a[j + 1])) {
            T = a[j];
            a[j] = a[j + 1];
            a[j + 1] = T;
            flipped = true;
          }
        }
        if (!flipped) {
          return;
        }

        // The backward pass starts at limit-1 and compares each element with its right neighbour,
        // moving small values down toward st.
        for (j = limit; --j >= st; ) {
          if (gt(a[j], a[j + 1])) {
            T = a[j];
            a[j] = a[j + 1];
            a[j + 1] = T;
            flipped = true;
          }
        }
        if (!flipped) {
          return;
        }
      }
    }

  }

  private static class CombSort extends Sort {

    private CombSort() {
    }

    @Override
    protected String name() {
      return "CombSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      combSort(dataArray);
    }

    /**
     * The gap shrinks by a factor of 1.3 each pass: for length 10 it goes 7, 5, 3, 2, 1, and
     * passes with gap 1 repeat until one makes no swap.
     */
    private void combSort(final int[] input) {
      int gap = input.length;
      boolean swapped = true;
      int t;
      while (gap > 1 || swapped) {
        if (gap > 1) {
          gap = (int) (gap / 1.3);
        }
        swapped = false;

        for (int i = 0; i + gap < input.length; ++i) {
          if (gt(input[i], input[i + gap])) {
            t = input[i];
            input[i] = input[i + gap];
            input[i + gap] = t;
            swapped = true;
          }
        }
      }
    }

  }

  private static class CycleSort extends Sort {

    private CycleSort() {
    }

    @Override
    protected String name() {
      return "CycleSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      cycleSort(dataArray);
    }

    private int cycleSort(final int[] input) {
      int writes = 0;

      // Loop through the array to find cycles to rotate.
      for (int cs = 0; cs < input.length - 1; cs += 1) {
        // seeker holds the value currently being placed; after each write it becomes the value
        // that was displaced from its target slot.
        int seeker = input[cs];
        int pos = cs;

        // Find a position to place the item.
        for (int i = cs + 1; i < input.length; i += 1) {
          // The target slot is cs plus the count of later elements strictly smaller than seeker.
          if (lt(input[i], seeker)) {
            pos += 1;
          }
        }

        // If the item is already in the correct position, there are no
        // cycles.
        if (pos == cs) {
          continue;
        }

        // Put the item in the correct position.
        while (seeker == input[pos]) {
          // Stepping past equal values keeps duplicates from being written onto one another; for
          // [2, 2, 1] the first 2 gets target 1, which holds 2, so it moves to slot 2.
          pos += 1;
        }

        seeker = set(input, seeker, pos);
        writes += 1;

        // The item from position 'pos' has been moved, there may
        // be a new cycle. Repeat until no cycles are left.
        while (pos != cs) {
          pos = cs;

          // Find a position to place the item.
          for (int i = cs + 1; i < input.length; i += 1) {
            if (lt(input[i], seeker)) {
              pos += 1;
            }
          }

          // Put the item in the correct position.
          while (seeker == input[pos]) {
            pos += 1;
          }

          seeker = set(input, seeker, pos);
          writes += 1;
        }
      }
      return writes;
    }

    // Helper method to place item at given index and return old item.
    private int set(final int[] array, final int data,
                    final int ndx) {
      // The return expression reads the old value before the finally block stores data, so the
      // caller receives the displaced item.
      try {
        return array[ndx];
      } finally {
        array[ndx] = data;
      }
    }

  }

  private static class HeapSort extends Sort {

    /**
     * The last index of the heap still being ordered; it is shared state between heapSort and
     * heapify, so one instance cannot sort two arrays at the same time.
     */
    private int total = 0;

    private HeapSort() {
    }

    @Override
    protected String name() {
      return "HeapSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      heapSort(dataArray);
    }

    public void heapSort(final int[] arr) {
      total = arr.length - 1;
      // Heapify runs from total/2 down to 0 to build the heap, then each step swaps the root to
      // the end of the heap, shrinks total and restores the heap from the root.
      for (int i = total / 2; i >= 0; i--) {
        heapify(arr, i);
      }
      for (int i = total; i > 0; i--) {
        swap(arr, 0, i);
        total--;
        heapify(arr, 0);
      }
    }

    private void heapify(final int[] arr, final int i) {
      // Children are taken as i*2 and i*2+1, and each is compared only when its index is within
      // total.
      final int lft = i * 2;
      final int rgt = lft + 1;
      int grt = i;
      if (lft <= total && gt(arr[lft], arr[grt])) {
        grt = lft;
      }
      if (rgt <= total && gt(arr[rgt], arr[grt])) {
        grt = rgt;
      }
      if (grt != i) {
        swap(arr, i, grt);
        heapify(arr, grt);
      }
    }

    private static void swap(final int[] arr, final int a, final int b) {
      final int tmp = arr[a];
      arr[a] = arr[b];
      arr[b] = tmp;
    }

  }


  private static class InsertionSort extends Sort {

    private InsertionSort() {
    }

    @Override
    protected String name() {
      return "InsertionSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      insertionSort(dataArray);
    }

    private void insertionSort(final int[] a) {
      for (int i = 1; i < a.length; i++) {
        int j = i;
        final int B = a[i];
        // Larger values shift one place right until the slot for B is found; the loop stops at the
        // first value not greater than B, which keeps equal values in their order.
        while ((j > 0) && gt(a[j - 1], B)) {
          a[j] = a[j - 1];
          j--;
        }
        a[j] = B;
      }
    }

  }

  private static class MergeSort extends Sort {

    private MergeSort() {
    }

    @Override
    protected String name() {
      return "MergeSort";
    }

    @Override
    public void sort(final int[] a) {
      sort(a, 0, a.length - 1);
    }

    /**
     * Merges in place: after both halves are sorted, when the head of the right half is not
     * greater than the left head, the left run is shifted one place right and that value is
     * dropped in at lo.
     */
    void sort(final int[] a, final int lo0, final int hi0) {
      int lo = lo0;
      int hi = hi0;
      if (lo >= hi) {
        return;
      }
      final int mid = (lo + hi) / 2;
      sort(a, lo, mid);
      sort(a, mid + 1, hi);
      int end_lo = mid;
      int start_hi = mid + 1;
      while ((lo <= end_lo) && (start_hi <= hi)) {
        // Example: left [1, 3] and right [2]; 1 < 2 advances lo, then 3 is not less than 2, so 3
        // shifts right and 2 lands at index 1, giving [1, 2, 3].
        if (lt(a[lo], a[start_hi])) {
          lo++;
        } else {
          int T = a[start_hi];
          for (int k = start_hi - 1; k >= lo; k--) {
            a[k + 1] = a[k];
          }
          a[lo] = T;
          lo++;
          end_lo++;
          start_hi++;
        }
      }
    }
  }

  private static class OddEvenSort extends Sort {

    private OddEvenSort() {
    }

    @Override
    protected String name() {
      return "OddEvenSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      oddEvenSort(dataArray);
    }

    /**
     * Each round compares odd-index pairs, then even-index pairs, and the loop ends only after a
     * round that makes no swap.
     */
    private void oddEvenSort(final int[] dataArray) {
      boolean sorted = false;
      int temp;
      while (!sorted) {
        sorted = true;
        for (int i = 1; i < dataArray.length - 1; i += 2) {
          if (gt(dataArray[i], dataArray[i + 1])) {
            temp = dataArray[i];
            dataArray[i] = dataArray[i + 1];
            dataArray[i + 1] = temp;
            sorted = false;
          }
        }
        for (int i = 0; i < dataArray.length - 1; i += 2) {
          if (gt(dataArray[i], dataArray[i + 1])) {
            temp = dataArray[i];
            dataArray[i] = dataArray[i + 1];
            dataArray[i + 1] = temp;
            sorted = false;
          }
        }
      }
    }
  }

  private static class PancakeSort extends Sort {

    private PancakeSort() {
    }

    @Override
    protected String name() {
      return "PancakeSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      pancakeSort(dataArray, dataArray.length);
    }

    private void pancakeSort(final int[] arr, final int n) {
      // Each step flips the largest value of the prefix to the front, then flips the prefix of
      // length curr_size so it lands at curr_size-1; for [3, 1, 2] the 3 goes to the front and
      // then to the end.
      for (int curr_size = n; curr_size > 1; --curr_size) {
        final int mi = findMax(arr, curr_size);
        if (mi != curr_size - 1) {
          flip(arr, mi);
          flip(arr, curr_size - 1);
        }
      }
    }

    private int findMax(final int[] arr, final int n) {
      int mi = 0;
      for (int i = 0; i < n; ++i) {
        if (gt(arr[i], arr[mi])) {
          mi = i;
        }
      }
      return mi;
    }

    /**
     * Reverses arr[0..i] inclusive by swapping inward from both ends; these swaps make no
     * comparisons and are not counted.
     */
    private void flip(final int[] arr, int i) {
      for (int start = 0; start < i; start++, i--) {
        final int temp = arr[start];
        arr[start] = arr[i];
        arr[i] = temp;
      }
    }

  }


  private static class QuickSort extends Sort {

    private QuickSort() {
    }

    @Override
    protected String name() {
      return "QuickSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      recursiveQuickSort(dataArray, 0, dataArray.length - 1);
    }

    private void recursiveQuickSort(final int[] array, final int startIdx,
                                    final int endIdx) {
      // partition returns the first index of the right part; values left of it are not greater
      // than the pivot and values from it on are not smaller.
      final int idx = partition(array, startIdx, endIdx);

      // The left part is recursed on only when it has at least two elements; the right part starts
      // at idx itself.
      if (startIdx < (idx - 1)) {
        recursiveQuickSort(array, startIdx, idx - 1);
      }

      if (endIdx > idx) {
        recursiveQuickSort(array, idx, endIdx);
      }
    }

    private int partition(final int[] array, int left, int right) {
      // The pivot is the first element of the range; the scans stop on values equal to the pivot,
      // so equal values are swapped across both parts.
      final int pivot = array[left];

      while (left <= right) {
        while (lt(array[left], pivot)) {
          left++;
        }

        while (gt(array[right], pivot)) {
          right--;
        }

        if (left <= right) {
          final int tmp = array[left];
          array[left] = array[right];
          array[right] = tmp;

          left++;
          right--;
        }
      }
      return left;
    }

  }

  private static class RadixSort extends Sort {

    private RadixSort() {
    }

    @Override
    protected String name() {
      return "RadixSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      radixSort(dataArray);
    }

    private void radixSort(final int[] a) {
      // The first element seeds the maximum, so the array must hold at least one element.
      int i, m = a[0], exp = 1, n = a.length;
      int bucketIndex;
      final int numBuckets = 10;
      final int[] b = new int[n];

      for (i = 1; i < n; i++) {
        if (gt(a[i], m)) {
          m = a[i];
        }
      }

      final int[] bucket = new int[numBuckets];

      // One base-10 digit pass runs per digit of the maximum: for a maximum of 345, exp takes the
      // values 1, 10 and 100.
      while ((m / exp) > 0) {
        Arrays.fill(bucket, 0);

        // Loop index tests use lt and ge, so each loop bound check is counted as a comparison as
        // well.
        for (i = 0; lt(i, n); i++) {
          bucketIndex = (a[i] / exp) % numBuckets;
          bucket[bucketIndex]++;
        }

        // The running sums turn digit counts into end positions; filling from the back of the
        // array keeps equal digits in their earlier order, which keeps the passes stable.
        for (i = 1; i < numBuckets; i++) {
          bucket[i] += bucket[i - 1];
        }

        for (i = n - 1; ge(i, 0); i--) {
          bucketIndex = (a[i] / exp) % numBuckets;
          final int bIndex = --bucket[bucketIndex];
          b[bIndex] = a[i];
        }

        for (i = 0; lt(i, n); i++) {
          a[i] = b[i];
        }

        exp *= 10;
      }
    }

  }

  private static class SelectionSort extends Sort {

    private SelectionSort() {
    }

    @Override
    protected String name() {
      return "SelectionSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      selectionSort(dataArray);
    }

    private void selectionSort(final int[] a) {
      // Each pass finds the smallest value in a[i..] and swaps it into position i, even when it is
      // already there.
      for (int i = 0; i < a.length; i++) {
        int min = i;
        for (int j = i + 1; j < a.length; j++) {
          if (lt(a[j], a[min])) {
            min = j;
          }
        }
        final int T = a[min];
        a[min] = a[i];
        a[i] = T;
      }
    }
  }

  private static class SeveralUniqueSort extends Sort {

    private SeveralUniqueSort() {
    }

    @Override
    protected String name() {
      return "SeveralUniqueSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      severalUniqueSort(dataArray);
    }

    /**
     * Each pass scans up to EndIndex while tracking HighValue, the largest value seen since it
     * last rose; a smaller value is written to SwapIndex and HighValue is written into its old
     * slot, moving copies of the high value toward the end.
     */
    public void severalUniqueSort(final int[] Element) {
      int SwapIndex = 0;
      int EndIndex = Element.length - 1;
      int Position;
      do {
        int HighValue = 0;
        Position = -1;
        while (Position < EndIndex) {
          Position++;
          final int NewValue = Element[Position];
          // A value equal to HighValue matches neither test and stays in place.
          if (lt(NewValue, HighValue)) {
            Element[SwapIndex] = NewValue;
            SwapIndex++;
            Element[Position] = HighValue;
          }
          if (gt(NewValue, HighValue)) {
            SwapIndex = Position;
            HighValue = Element[Position];
          }
        }
        // The next pass stops just before SwapIndex, and passes repeat while the last scan ended
        // at or past SwapIndex.
        EndIndex = SwapIndex - 1;
      }
      while (Position >= SwapIndex);
    }
  }

  private static class ShellSort extends Sort {

    private ShellSort() {
    }

    @Override
    protected String name() {
      return "ShellSort";
    }

    @Override
    public void sort(final int[] dataArray) {
      shell(dataArray);
    }

    private void shell(final int[] dataArray) {
      int i, j, increment, temp;

      // The gap starts at half the length and then shrinks by the factor below: for length 20 it
      // runs 10, 4, 1, then drops to 0 and the loop ends.
      increment = dataArray.length / 2;
      while (increment > 0) {
        for (i = increment; i < dataArray.length; i++) {
          j = i;
          temp = dataArray[i];
          while ((j >= increment) && (gt(dataArray[j - increment], temp))) {
            dataArray[j] = dataArray[j - increment];
            j = j - increment;
          }
          dataArray[j] = temp;
        }

        // A gap of 2 is mapped straight to 1, so the last pass is always a plain insertion sort.
        if (increment == 2) {
          increment = 1; // go to insertion
        } else {
          increment = (int) (increment * 0.45454545454545453);
        }
      }
    }

  }

  private static class SiftSort extends Sort {

    private SiftSort() {
    }

    @Override
    protected String name() {
      return "SiftSort";
    }

    @Override
    public void sort(final int[] l1) {
      // The first split value is the integer mean of the whole array, and the division needs at
      // least one element.
      int mean = 0;
      for (final int i : l1) {
        mean += i;
      }
      sift(l1, 0, l1.length - 1, mean / l1.length);
    }

    private void sift(final int[] l1, final int left, final int right,
                      final int sum) {
      if (right - left < 1) {
        return;
      }
      int i = left;
      int j = right;
      while (i < j) {
        // Elements at or below the split value are swapped to the left side. Each recursive call
        // takes the integer mean of its own part as its split value.
        if (le(l1[j], sum)) {
          while (i < j && lt(l1[i], sum)) {
            i++;
          }
          final int hold = l1[i];
          l1[i] = l1[j];
          l1[j--] = hold;
        } else {
          j--;
        }
      }
      // The left part keeps index i, so both recursive ranges together still cover the whole
      // range, with each split value taken from its own part.
      if (i > left) {
        sift(l1, left, i, rangeMean(l1, left, i));
      }
      if (i + 1 < right) {
        sift(l1, i + 1, right, rangeMean(l1, i + 1, right));
      }
    }

    private static int rangeMean(final int[] l1, final int from, final int to) {
      int total = 0;
      for (int k = from; k <= to; k++) {
        total += l1[k];
      }
      // Bounds are inclusive: for values 2, 4, 7 the total is 13 and the mean is 13 / 3 = 4.
      return total / (to - from + 1);
    }

  }

  private static class StoogeSort extends Sort {

    private StoogeSort() {
    }

    @Override
    protected String name() {
      return "StoogeSort";
    }

    @Override
    public void sort(final int[] a) {
      stoogeSort(a, 0, a.length - 1);
    }

    /**
     * After ordering the two ends, a range of three or more elements is sorted as its first two
     * thirds, its last two thirds, then its first two thirds again; for lo = 0 and hi = 5, third
     * is 2 and the ranges are 0..3, 2..5, 0..3.
     */
    void stoogeSort(final int[] a, final int lo, final int hi) {
      if (gt(a[lo], a[hi])) {
        final int T = a[lo];
        a[lo] = a[hi];
        a[hi] = T;
      }
      if (lo + 1 >= hi) {
        return;
      }
      final int third = (hi - lo + 1) / 3;
      stoogeSort(a, lo, hi - third);
      stoogeSort(a, lo + third, hi);
      stoogeSort(a, lo, hi - third);
    }
  }

}
