/*
 * Holds the settings shared by both quicksort benchmarks, reads them from command-line options and
 * builds the random input array that each run sorts in place. parseArgs sets the static fields and
 * then calls initializeData, so the array size and seed use the final option values. partition and
 * exchange perform one in-place partitioning step for the workers, and valid checks the finished
 * array.
 */
package edu.belsara.hj.benchmarks.actors.quicksort;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPoint;

import java.util.Random;

public final class QuicksortConfig {

    protected static int NUM_WORKERS = 20;
    protected static int DATA_LENGTH = 16777216;
    protected static int THRESHOLD = 1024;
    protected static int PRIORITIES = 10;
    protected static boolean debug = false;

    protected static int[] DATA_ARRAY = null;

    protected static void parseArgs(final String[] args) {

        // Each option key advances i to read the next argument as its value, and unrecognised keys
        // are skipped.
        for (int i = 0; i < args.length; i++) {
            final String loopOptionKey = args[i];
            switch (loopOptionKey) {
                case "-n":
                    DATA_LENGTH = Integer.parseInt(args[++i]);
                    break;
                case "-t":
                    THRESHOLD = Integer.parseInt(args[++i]);
                    break;
                case "-w":
                    NUM_WORKERS = Integer.parseInt(args[++i]);
                    break;
                case "-p": {
                    final int priority = Integer.parseInt(args[++i]);
                    final int maxPriority = QuicksortConfig.MessagePriority.values().length - 1;
                    // The value is clamped to 1..30, the numbered channels before P_LOWEST. For
                    // example, -p 0 gives 1 and -p 50 gives 30.
                    PRIORITIES = Math.max(1, Math.min(priority, maxPriority));
                    break;
                }
                case "-debug":
                case "-verbose":
                    debug = true;
                    break;
            }


        }

        initializeData();

    }

    protected static void initializeData() {

        DATA_ARRAY = null;

        // call gc a few times before allocating the new array
        System.gc();
        System.gc();
        System.gc();

        // The seed depends only on NUM_WORKERS and PRIORITIES (200 with the defaults), so each
        // call with the same settings produces identical input.
        final Random random = new Random(NUM_WORKERS * PRIORITIES);
        DATA_ARRAY = new int[DATA_LENGTH];
        for (int i = 0; i < DATA_ARRAY.length; i++) {
            DATA_ARRAY[i] = random.nextInt();
        }

    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Num Workers", NUM_WORKERS);
        System.out.printf("%25s = %-10s \n", "Data length", DATA_LENGTH);
        System.out.printf("%25s = %-10s \n", "Threshold", THRESHOLD);
        System.out.printf("%25s = %-10s \n", "Priorities", PRIORITIES);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Partitions the inclusive range A[M..N] and returns the inclusive bounds (left end, right
     * start) of the parts still to sort. For example, with M=0 and N=9 and the pivot landing at 5,
     * it returns (4, 6), so callers sort [0..4] and [6..9].
     */
    protected static HjPoint partition(final int[] A, final int M, final int N) {
        int storeIndex = M;

        // use a new rand seeded from the range with each call to partition
        final Random rand = new Random(M + N);

        // select a random pivot and move it to the end of the range
        final int pivot = M + rand.nextInt((N - M) + 1);
        final int pivotValue = A[pivot];
        exchange(A, pivot, N);

        // move the elements not greater than the pivot to the front
        for (int I = M; I < N; ++I) {
            // Values equal to the pivot also move left, so storeIndex ends at M plus the count of
            // A[M..N-1] not greater than pivotValue.
            if (A[I] <= pivotValue) {
                exchange(A, I, storeIndex);
                ++storeIndex;
            }
        }

        // place the pivot element back into position
        exchange(A, storeIndex, N);

        // the pivot element is now sorted, so it does not need to be included in the subarrays
        if (storeIndex == N) {
            return Module1.newPoint(storeIndex - 1, N);
        } else if (storeIndex == M) {
            return Module1.newPoint(M, storeIndex + 1);
        } else {
            return Module1.newPoint(storeIndex - 1, storeIndex + 1);
        }
    }

    protected static void exchange(final int[] A, final int x, final int y) {
        final int temp = A[x];
        A[x] = A[y];
        A[y] = temp;
    }

    protected static boolean valid(final int[] A) {
        for (int i = 1; i < A.length; i++) {
            if (A[i] < A[i - 1]) {
                return false;
            }
        }
        return true;
    }

    protected static class WorkMessage {
        public final int priority;
        public final int[] data;
        public final int startInc;
        public final int endInc;

        public WorkMessage(int priority, int[] data, int startInc, int endInc) {
            // put task priority within bounds
            this.priority = Math.min(PRIORITIES - 1, priority);
            this.data = data;
            this.startInc = startInc;
            this.endInc = endInc;
        }
    }

    protected static class DoneMessage {
        protected static DoneMessage ONLY = new DoneMessage();

        private DoneMessage() {
        }
    }

    protected static class StopMessage {
        protected static StopMessage ONLY = new StopMessage();

        private StopMessage() {
        }
    }

    /**
     * Thirty numbered levels followed by P_LOWEST. The selector master sends work on the numbered
     * constants and every other message on P_LOWEST.
     */
    public enum MessagePriority {
        P00, P01, P02, P03, P04, P05, P06, P07, P08, P09,
        P10, P11, P12, P13, P14, P15, P16, P17, P18, P19,
        P20, P21, P22, P23, P24, P25, P26, P27, P28, P29,
        P_LOWEST
    }
}
