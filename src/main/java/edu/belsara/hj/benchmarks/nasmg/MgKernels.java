package edu.belsara.hj.benchmarks.nasmg;

/**
 * The stencil kernels of the V-cycle, each over the planes of one asyncSimt chunk. A level of
 * n1 x n2 x n3 points starts at off in its array; point (i1, i2, i3) lies at
 * off + i1 + n1 * (i2 + n2 * i3). The scratch arrays are the caller's, one set per chunk.
 */
public final class MgKernels {

    private MgKernels() {
    }

    /**
     * r = v - A u on the interior of planes start..end (0-based, inclusive); the ghost plane n3-1
     * is left to comm3. v may be r itself: each point of v is read only where r is written.
     */
    public static void resid(double[] u, double[] v, double[] r, int off, int n1, int n2, int n3,
                             double[] u1, double[] u2, double[] a, int start, int end) {
        int n12 = n1 * n2;
        for (int i3 = start; i3 <= Math.min(end, n3 - 2); i3++) {
            for (int i2 = 1; i2 < n2 - 1; i2++) {
                int row = off + n1 * (i2 + n2 * i3);
                for (int i1 = 0; i1 < n1; i1++) {
                    int p = row + i1;
                    u1[i1] = u[p - n1] + u[p + n1] + u[p - n12] + u[p + n12];
                    u2[i1] = u[p - n1 - n12] + u[p + n1 - n12] + u[p - n1 + n12] + u[p + n1 + n12];
                }
                for (int i1 = 1; i1 < n1 - 1; i1++) {
                    int p = row + i1;
                    r[p] = v[p] - a[0] * u[p]
                            - a[1] * (u[p - 1] + u[p + 1] + u1[i1])
                            - a[2] * (u2[i1] + u1[i1 - 1] + u1[i1 + 1])
                            - a[3] * (u2[i1 - 1] + u2[i1 + 1]);
                }
            }
        }
    }

    /**
     * u += C r on the interior of planes start..endExclusive-1 (0-based); the ghost plane n3-1 is
     * left to comm3.
     */
    public static void psinv(double[] r, int roff, double[] u, int uoff, int n1, int n2, int n3,
                             double[] r1, double[] r2, double[] c, int start, int endExclusive) {
        int n12 = n1 * n2;
        for (int i3 = start; i3 < Math.min(endExclusive, n3 - 1); i3++) {
            for (int i2 = 1; i2 < n2 - 1; i2++) {
                int row = n1 * (i2 + n2 * i3);
                for (int i1 = 0; i1 < n1; i1++) {
                    int p = roff + row + i1;
                    r1[i1] = r[p - n1] + r[p + n1] + r[p - n12] + r[p + n12];
                    r2[i1] = r[p - n1 - n12] + r[p + n1 - n12] + r[p - n1 + n12] + r[p + n1 + n12];
                }
                for (int i1 = 1; i1 < n1 - 1; i1++) {
                    int p = roff + row + i1;
                    u[uoff + row + i1] += c[0] * r[p]
                            + c[1] * (r[p - 1] + r[p + 1] + r1[i1])
                            + c[2] * (r2[i1] + r1[i1 - 1] + r1[i1 + 1])
                            + c[3] * (r2[i1 - 1] + r2[i1 + 1]);
                }
            }
        }
    }

    /**
     * Adds the trilinear prolongation of the coarse level at zoff (mm1 x mm2 x mm3) into the fine
     * level at uoff (n1 x n2 x n3) of the same array. start..end number the coarse planes from 1
     * (range 1..mm3-1): coarse plane j-1 feeds fine planes 2j-2 and 2j-1, so chunks never share a
     * fine plane. The fine ghosts come out periodic, as comm3 would make them.
     */
    public static void interp(double[] u, int zoff, int mm1, int mm2, int mm3, int uoff, int n1, int n2, int n3,
                              double[] z1, double[] z2, double[] z3, int start, int end) {
        int m12 = mm1 * mm2;
        int n12 = n1 * n2;
        for (int i3 = start - 1; i3 <= end - 1; i3++) {
            for (int i2 = 0; i2 < mm2 - 1; i2++) {
                int row = zoff + mm1 * (i2 + mm2 * i3);
                for (int i1 = 0; i1 < mm1; i1++) {
                    int p = row + i1;
                    z1[i1] = u[p + mm1] + u[p];
                    z2[i1] = u[p + m12] + u[p];
                    z3[i1] = u[p + mm1 + m12] + u[p + m12] + z1[i1];
                }
                int fine = uoff + n1 * (2 * i2 + n2 * 2 * i3);
                for (int i1 = 0; i1 < mm1 - 1; i1++) {
                    int p = row + i1;
                    int f = fine + 2 * i1;
                    u[f] += u[p];
                    u[f + 1] += 0.5 * (u[p + 1] + u[p]);
                    u[f + n1] += 0.5 * z1[i1];
                    u[f + n1 + 1] += 0.25 * (z1[i1] + z1[i1 + 1]);
                    u[f + n12] += 0.5 * z2[i1];
                    u[f + n12 + 1] += 0.25 * (z2[i1] + z2[i1 + 1]);
                    u[f + n12 + n1] += 0.25 * z3[i1];
                    u[f + n12 + n1 + 1] += 0.125 * (z3[i1] + z3[i1 + 1]);
                }
            }
        }
    }

    /**
     * Full-weighting restriction of the fine level at roff (m1k x m2k x m3k) into the interior of
     * the coarse level at zoff (m1j x m2j x m3j) of the same array. start..end number the coarse
     * planes from 1 (range 2..m3j-1), so coarse plane j-1 is written; coarse point (j1, j2, j3)
     * sits on fine point (2 j1, 2 j2, 2 j3).
     */
    public static void rprj3(double[] r, int roff, int m1k, int m2k, int m3k, int zoff, int m1j, int m2j, int m3j,
                             double[] x1, double[] y1, int start, int end) {
        int k12 = m1k * m2k;
        for (int j3 = start - 1; j3 <= end - 1; j3++) {
            for (int j2 = 1; j2 < m2j - 1; j2++) {
                int fine = roff + m1k * (2 * j2 + m2k * 2 * j3);
                for (int i1 = 1; i1 < 2 * m1j - 2; i1 += 2) {
                    int p = fine + i1;
                    x1[i1] = r[p - m1k] + r[p + m1k] + r[p - k12] + r[p + k12];
                    y1[i1] = r[p - m1k - k12] + r[p - m1k + k12] + r[p + m1k - k12] + r[p + m1k + k12];
                }
                for (int j1 = 1; j1 < m1j - 1; j1++) {
                    int i1 = 2 * j1;
                    int p = fine + i1;
                    double y2 = r[p - m1k - k12] + r[p - m1k + k12] + r[p + m1k - k12] + r[p + m1k + k12];
                    double x2 = r[p - m1k] + r[p + m1k] + r[p - k12] + r[p + k12];
                    r[zoff + j1 + m1j * (j2 + m2j * j3)] = 0.5 * r[p]
                            + 0.25 * (r[p - 1] + r[p + 1] + x2)
                            + 0.125 * (x1[i1 - 1] + x1[i1 + 1] + y2)
                            + 0.0625 * (y1[i1 - 1] + y1[i1 + 1]);
                }
            }
        }
    }
}
