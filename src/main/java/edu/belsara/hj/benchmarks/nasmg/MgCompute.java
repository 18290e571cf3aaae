package edu.belsara.hj.benchmarks.nasmg;

/**
 * Whole-grid helpers of the multigrid solve. A level of n1 x n2 x n3 points starts at off in its
 * array; point (i1, i2, i3) lies at off + i1 + n1 * (i2 + n2 * i3), and the first and last plane
 * on each axis are periodic ghosts of the interior.
 */
public final class MgCompute {

    private MgCompute() {
    }

    /**
     * Sets the whole level, ghosts included, to zero.
     */
    public static void zero3(double[] z, int off, int n1, int n2, int n3) {
        java.util.Arrays.fill(z, off, off + n1 * n2 * n3, 0.0);
    }

    /**
     * Fills the ghost points from the opposite interior side, along i1, then i2, then i3.
     */
    public static void comm3(double[] u, int off, int n1, int n2, int n3) {
        for (int i3 = 1; i3 < n3 - 1; i3++) {
            for (int i2 = 1; i2 < n2 - 1; i2++) {
                int row = off + n1 * (i2 + n2 * i3);
                u[row] = u[row + n1 - 2];
                u[row + n1 - 1] = u[row + 1];
            }
        }
        for (int i3 = 1; i3 < n3 - 1; i3++) {
            int plane = off + n1 * n2 * i3;
            for (int i1 = 0; i1 < n1; i1++) {
                u[plane + i1] = u[plane + i1 + n1 * (n2 - 2)];
                u[plane + i1 + n1 * (n2 - 1)] = u[plane + i1 + n1];
            }
        }
        int planeSize = n1 * n2;
        for (int i = 0; i < planeSize; i++) {
            u[off + i] = u[off + i + planeSize * (n3 - 2)];
            u[off + i + planeSize * (n3 - 1)] = u[off + i + planeSize];
        }
    }

    /**
     * Returns the L2 norm sqrt(sum r^2 / (nx * ny * nz)) over the interior of the finest level
     * (at offset 0). rnmu comes by value, so the largest magnitude cannot be handed back: unused.
     */
    public static double norm2u3(double[] r, int n1, int n2, int n3, double rnmu, int nx, int ny, int nz) {
        double sum = 0.0;
        for (int i3 = 1; i3 < n3 - 1; i3++) {
            for (int i2 = 1; i2 < n2 - 1; i2++) {
                for (int i1 = 1; i1 < n1 - 1; i1++) {
                    double value = r[i1 + n1 * (i2 + n2 * i3)];
                    sum += value * value;
                }
            }
        }
        return Math.sqrt(sum / ((double) nx * ny * nz));
    }

    /**
     * Moves the value just put in the weakest slot of one list to its place. ind 1 is the list of
     * the m largest values (slots m..2m-1, ascending, so slot m holds the smallest kept); ind 0 the
     * list of the m smallest (slots 0..m-1, descending, so slot 0 holds the largest kept). The
     * positions j1, j2 and j3 move with their values.
     */
    public static void bubble(double[] ten, int[] j1, int[] j2, int[] j3, int m, int ind) {
        int base = ind * m;
        for (int i = base; i < base + m - 1; i++) {
            boolean outOfOrder = ind == 1 ? ten[i] > ten[i + 1] : ten[i] < ten[i + 1];
            if (!outOfOrder) {
                return;
            }
            swap(ten, i);
            swap(j1, i);
            swap(j2, i);
            swap(j3, i);
        }
    }

    private static void swap(double[] values, int i) {
        double kept = values[i];
        values[i] = values[i + 1];
        values[i + 1] = kept;
    }

    private static void swap(int[] values, int i) {
        int kept = values[i];
        values[i] = values[i + 1];
        values[i + 1] = kept;
    }
}
