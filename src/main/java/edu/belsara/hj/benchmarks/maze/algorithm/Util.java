package edu.belsara.hj.benchmarks.maze.algorithm;

/**
 * This class provides functions to map a point (x,y) to a long and back. This
 * implementation allows 2^31 - 1 points in each dimension.
 * <br/>
 * Note that the toPoint function creates a new array on each call.
 */
public class Util {

    /**
     * Maps a point to a long
     */
    public static long toLong(int[] point) {
        // Each call to toPoint returns a fresh array, so decoded points never share storage.
        return toLong(point[0], point[1]);
    }

    /**
     * Maps a point to a long
     */
    public static long toLong(int x, int y) {
        // Encodes x * (2^31 - 1) + y. For example, (3,5) becomes 6442450941 + 5 = 6442450946. The
        // round trip holds for non-negative x and 0 <= y < Integer.MAX_VALUE.
        long answer = x * (long) Integer.MAX_VALUE;
        answer += y;
        return answer;
    }

    /**
     * Converts a long to a point.
     */
    public static int[] toPoint(long uniqueNumber) {
        final long long_y = uniqueNumber % Integer.MAX_VALUE;
        if (long_y > Integer.MAX_VALUE) {
            throw new RuntimeException("This should be impossible!");
        }
        int y = (int) long_y;

        // Subtracting long_y first makes the division exact.
        final long long_x = (uniqueNumber - long_y) / Integer.MAX_VALUE;
        if (long_x > Integer.MAX_VALUE) {
            throw new RuntimeException("this should be impossible too!");
        }
        int x = (int) long_x;

        return new int[]{x, y};
    }
}
