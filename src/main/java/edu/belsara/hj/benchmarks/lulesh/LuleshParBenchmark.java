package edu.belsara.hj.benchmarks.lulesh;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjProcedure;
import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lagrangian shock hydrodynamics of the Sedov blast on a hexahedral mesh ({@link Domain}), the
 * element and node loops of each time step running in parallel. A step picks the time step, moves
 * the nodes under the pressure, viscosity and hourglass forces, then updates the elements'
 * volume, viscosity, energy, pressure and sound speed, and the time-step limits. Each iteration
 * runs to the stop time or to {@code -i} steps on a mesh of {@code -s} elements an edge.
 * Loop parts are the {@code LuleshParBenchmark$N} classes; this class declares no anonymous ones.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LuleshParBenchmark extends Benchmark {

    private static final double STOP_TIME = 1e-2;
    /** Ideal gas with gamma 5/3: p = (gamma - 1) e / v. */
    private static final double GAMMA_1 = 2.0 / 3.0;
    private static final double RHO0 = 1.0;
    private static final double HOURGLASS = 3.0;
    /** Linear and quadratic artificial viscosity coefficients. */
    private static final double QLC = 0.5;
    private static final double QQC = 2.0;
    /** Largest relative volume change of an element in one step. */
    private static final double DVOVMAX = 0.1;
    private static final double U_CUT = 1e-7;
    private static final double V_CUT = 1e-10;

    /** Local node signs in the element's own coordinates (xi, eta, zeta). */
    private static final double[] XI = {-1, 1, 1, -1, -1, 1, 1, -1};
    private static final double[] ETA = {-1, -1, 1, 1, -1, -1, 1, 1};
    private static final double[] ZETA = {-1, -1, -1, -1, 1, 1, 1, 1};
    /** The six faces, four local nodes each, counterclockwise seen from outside. */
    private static final int[][] FACES = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};
    /** The four hourglass modes (eta zeta, zeta xi, xi eta, xi eta zeta), a weight a corner. */
    private static final double[][] GAMMA = new double[4][8];

    /**
     * Derivatives of the eight shape functions by xi, eta and zeta at the points of the 2-point
     * Gauss rule on each axis (0-7, at the corners' signs over root 3) and at the centre (8).
     */
    private static final double[][][] DN = new double[9][3][8];

    static {
        for (int c = 0; c < 8; c++) {
            GAMMA[0][c] = ETA[c] * ZETA[c];
            GAMMA[1][c] = ZETA[c] * XI[c];
            GAMMA[2][c] = XI[c] * ETA[c];
            GAMMA[3][c] = XI[c] * ETA[c] * ZETA[c];
        }
        for (int point = 0; point < 9; point++) {
            final double scale = point < 8 ? 1.0 / Math.sqrt(3.0) : 0.0;
            final double xi = scale * XI[point % 8];
            final double eta = scale * ETA[point % 8];
            final double zeta = scale * ZETA[point % 8];
            for (int c = 0; c < 8; c++) {
                DN[point][0][c] = XI[c] * (1 + eta * ETA[c]) * (1 + zeta * ZETA[c]) / 8;
                DN[point][1][c] = ETA[c] * (1 + xi * XI[c]) * (1 + zeta * ZETA[c]) / 8;
                DN[point][2][c] = ZETA[c] * (1 + xi * XI[c]) * (1 + eta * ETA[c]) / 8;
            }
        }
    }

    private int edgeElems = 30;
    private int maxSteps = Integer.MAX_VALUE;
    Domain domain;
    private Step step;

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new LuleshParBenchmark());
    }

    @Override
    public void initialize(final String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-s")) {
                edgeElems = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-i")) {
                maxSteps = Integer.parseInt(args[i + 1]);
            }
        }
        domain = new Domain(edgeElems);
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "Edge elements", edgeElems);
        System.out.printf("%25s = %-10s \n", "Max steps", maxSteps);
    }

    /**
     * Woven: the steps' loops one after another, each a forallChunked that pauses this task
     * until it ends. A pause saves the number of the loop, whose finish resumes itself.
     */
    @Override
    public void runIteration(final Fiber fiber) throws SuspendableException {
        int phase;
        boolean resumed;
        switch (fiber.pc) {
            case 0:
                phase = 0;
                resumed = false;
                break;
            default:
                fiber.wrongPC();
            case 1:
                phase = ((S_I) fiber.curState).f0;
                resumed = true;
                break;
        }
        while (resumed || phase > 0 || (domain.time < STOP_TIME && domain.cycle < maxSteps)) {
            if (!resumed && phase == 0) {
                step = new Step(domain);
            }
            Module1.forallChunked(0, step.last[phase], step.loops[phase], fiber.down());
            switch (fiber.up()) {
                case 2: {
                    final S_I state = new S_I();
                    state.self = this;
                    state.pc = 1;
                    state.f0 = phase;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            resumed = false;
            phase = (phase + 1) % step.count;
            if (phase == 0) {
                step.end();
            }
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        System.out.printf("%25s = %-10s \n", "Steps", domain.cycle);
        System.out.printf("%25s = %.12e \n", "Final origin energy", domain.e[0]);
        if (!lastIteration) {
            domain = new Domain(edgeElems);
        }
    }

    /**
     * One time step as a list of parallel loops, each over the indices 0..last: nodal forces from
     * stress and hourglass control, accelerations with the symmetry planes held, new velocities
     * and positions; then the elements' new volumes and viscosity terms, energy, pressure and
     * viscosity from the equation of state, sound speed, volumes, and the time-step limits.
     * Making it advances the domain's time by the step's increment.
     */
    private static final class Step {
        private final Domain d;
        private final HjSuspendingProcedure<Integer>[] loops = new HjSuspendingProcedure[16];
        private final int[] last = new int[16];
        private int count;
        private final double[] dtCourant;
        private final double[] dtHydro;

        Step(final Domain d) {
            this.d = d;
            timeIncrement(d);
            final double dt = d.deltatime;
            final int lastElem = d.numElem - 1;
            final int lastNode = d.numNode - 1;
            final double[] determinant = new double[d.numElem];
            final double[] sig = new double[d.numElem];
            final double[] fxElem = new double[8 * d.numElem];
            final double[] fyElem = new double[8 * d.numElem];
            final double[] fzElem = new double[8 * d.numElem];
            add(lastElem, new Loop(k -> sig[k] = -d.p[k] - d.q[k]));
            add(lastElem, new LuleshParBenchmark$3(d, determinant, sig, sig, sig, fxElem, fyElem, fzElem));
            add(lastNode, new LuleshParBenchmark$4(d, fxElem, fyElem, fzElem));

            final double[] dvdx = new double[8 * d.numElem];
            final double[] dvdy = new double[8 * d.numElem];
            final double[] dvdz = new double[8 * d.numElem];
            final double[] x8n = new double[8 * d.numElem];
            final double[] y8n = new double[8 * d.numElem];
            final double[] z8n = new double[8 * d.numElem];
            add(lastElem, new LuleshParBenchmark$5(d, dvdx, dvdy, dvdz, x8n, y8n, z8n, determinant));
            add(lastElem, new LuleshParBenchmark$6(d, determinant, x8n, GAMMA, y8n, z8n, dvdx, dvdy, dvdz,
                    HOURGLASS, fxElem, fyElem, fzElem));
            add(lastNode, new LuleshParBenchmark$7());
            add(lastNode, new Loop(n -> {
                for (int i = d.nodeElemStart[n]; i < d.nodeElemStart[n] + d.nodeElemCount[n]; i++) {
                    final int corner = d.nodeElemCornerList[i];
                    d.fx[n] += fxElem[corner];
                    d.fy[n] += fyElem[corner];
                    d.fz[n] += fzElem[corner];
                }
            }));
            add(lastNode, new LuleshParBenchmark$8(d));
            add(0, new Parts(new LuleshParBenchmark$9(d.symmX.length, d), null));
            add(lastNode, new Loop(n -> {
                d.xd[n] = cut(d.xd[n] + d.xdd[n] * dt, U_CUT);
                d.yd[n] = cut(d.yd[n] + d.ydd[n] * dt, U_CUT);
                d.zd[n] = cut(d.zd[n] + d.zdd[n] * dt, U_CUT);
                d.x[n] += d.xd[n] * dt;
                d.y[n] += d.yd[n] * dt;
                d.z[n] += d.zd[n] * dt;
            }));

            add(lastElem, new Loop(k -> {
                final double[] x = new double[8];
                final double[] y = new double[8];
                final double[] z = new double[8];
                collectDomainNodesToElemNodes(d, d.nodelist[k], x, y, z);
                final double volume = elemVolume(x, y, z, null, null, null);
                double largestFace = 0.0;
                for (final int[] face : FACES) {
                    final double[] area = faceArea(x, y, z, face);
                    largestFace = Math.max(largestFace, Math.sqrt(area[0] * area[0] + area[1] * area[1] + area[2] * area[2]));
                }
                d.vnew[k] = volume / d.volo[k];
                d.delv[k] = d.vnew[k] - d.v[k];
                d.vdov[k] = d.delv[k] / (dt * 0.5 * (d.v[k] + d.vnew[k]));
                d.arealg[k] = volume / largestFace;
                // viscosity acts in compression only; dl is the velocity jump across the element
                final double dl = Math.min(d.arealg[k] * d.vdov[k], 0.0);
                final double rho = RHO0 / d.vnew[k];
                d.ql[k] = QLC * rho * -dl;
                d.qq[k] = QQC * rho * dl * dl;
            }));
            final double[] enewc = new double[d.numElem];
            final double[] pnewc = new double[d.numElem];
            final double[] vnewc = new double[d.numElem];
            final double[] bvc = new double[d.numElem];
            final double[] pbvc = new double[d.numElem];
            add(lastElem, new Loop(i -> {
                final int k = d.matElemlist(i);
                final double vc = d.vnew[k];
                final double work = d.p[k] + d.q[k];
                // predictor, then the energy change with the mean of the old and predicted p + q
                final double ePredicted = d.e[k] - d.delv[k] * work;
                final double pPredicted = GAMMA_1 * ePredicted / vc;
                final double qPredicted = viscosity(d, k, ePredicted, pPredicted);
                d.e[k] -= 0.5 * d.delv[k] * (work + pPredicted + qPredicted);
                d.p[k] = GAMMA_1 * d.e[k] / vc;
                d.q[k] = viscosity(d, k, d.e[k], d.p[k]);
                enewc[i] = d.e[k];
                pnewc[i] = d.p[k];
                vnewc[i] = vc;
                pbvc[i] = GAMMA_1;
                bvc[i] = GAMMA_1 / vc;
            }));
            add(lastElem, new LuleshParBenchmark$24(d, pbvc, enewc, vnewc, bvc, pnewc, RHO0));
            add(lastElem, new LuleshParBenchmark$25(d, V_CUT));

            // time-step limits: a sub-range of the elements a worker, each scanned into its own slot
            final int parts = Math.min(Module1.numWorkerThreads(), d.numElem);
            final HjRegion.HjRegion1D[] subRanges = new HjRegion.HjRegion1D[parts];
            for (int c = 0; c < parts; c++) {
                subRanges[c] = Module1.newRectangularRegion1D(d.numElem * c / parts, d.numElem * (c + 1) / parts - 1);
            }
            dtCourant = new double[parts + 1];
            dtHydro = new double[parts + 1];
            Arrays.fill(dtCourant, 1e20);
            Arrays.fill(dtHydro, 1e20);
            // the viscosity's own signal speed, 4 QQC |dl|, adds to the sound speed
            add(parts - 1, new Parts(new LuleshParBenchmark$26(new AtomicInteger(), d, 16.0 * QQC * QQC, dtCourant,
                    new int[parts + 1]), subRanges));
            add(parts - 1, new Parts(new LuleshParBenchmark$27(new AtomicInteger(), d, DVOVMAX, dtHydro,
                    new int[parts + 1]), subRanges));
        }

        private void add(final int lastIndex, final HjSuspendingProcedure<Integer> loop) {
            last[count] = lastIndex;
            loops[count++] = loop;
        }

        /**
         * After the last loop: the smallest limits of the slots.
         */
        void end() {
            d.dtcourant = Arrays.stream(dtCourant).min().getAsDouble();
            d.dthydro = Arrays.stream(dtHydro).min().getAsDouble();
        }
    }

    /**
     * The next step: at most half the Courant limit and two thirds of the volume-change limit,
     * growing by at most a fifth, and ending on the stop time.
     */
    private static void timeIncrement(final Domain d) {
        if (d.cycle > 0) {
            d.deltatime = Math.min(Math.min(d.dtcourant / 2.0, d.dthydro * 2.0 / 3.0), 1.2 * d.deltatime);
        }
        d.deltatime = Math.min(d.deltatime, STOP_TIME - d.time);
        d.time += d.deltatime;
        d.cycle++;
    }

    private static double cut(final double value, final double cut) {
        return Math.abs(value) < cut ? 0.0 : value;
    }

    /**
     * Artificial viscosity of element k at energy e and pressure p: linear in the sound speed,
     * plus quadratic.
     */
    private static double viscosity(final Domain d, final int k, final double e, final double p) {
        final double ss2 = GAMMA_1 * (e + d.vnew[k] * p) / RHO0;
        return Math.sqrt(Math.max(ss2, 0.0)) * d.ql[k] + d.qq[k];
    }

    /**
     * Shape-function derivatives by x, y, z at the element centre into B, and the one-point
     * volume (eight times the Jacobian) into determinant[k].
     */
    static void calcElemShapeFunctionDerivatives(final double[] x, final double[] y, final double[] z, final double[][] B,
            final double[] determinant, final int k) {
        for (final double[] row : B) {
            Arrays.fill(row, 0.0);
        }
        final double jacobian = jacobian(x, y, z, DN[8], B[0], B[1], B[2]);
        for (final double[] row : B) {
            for (int c = 0; c < 8; c++) {
                row[c] /= jacobian;
            }
        }
        determinant[k] = 8.0 * jacobian;
    }

    /**
     * Each node's share of the outward area of the faces round it: a quarter of each.
     */
    static void calcElemNodeNormals(final double[] pfx, final double[] pfy, final double[] pfz,
            final double[] x, final double[] y, final double[] z) {
        Arrays.fill(pfx, 0.0);
        Arrays.fill(pfy, 0.0);
        Arrays.fill(pfz, 0.0);
        for (final int[] face : FACES) {
            final double[] area = faceArea(x, y, z, face);
            for (final int c : face) {
                pfx[c] += 0.25 * area[0];
                pfy[c] += 0.25 * area[1];
                pfz[c] += 0.25 * area[2];
            }
        }
    }

    /**
     * The corner forces of a diagonal stress on the node normals B, at off..off+7.
     */
    static void sumElemStressesToNodeForces(final double[][] B, final double sigxx, final double sigyy, final double sigzz,
            final double[] fx, final int fxOff, final double[] fy, final int fyOff, final double[] fz, final int fzOff) {
        for (int c = 0; c < 8; c++) {
            fx[fxOff + c] = -sigxx * B[0][c];
            fy[fyOff + c] = -sigyy * B[1][c];
            fz[fzOff + c] = -sigzz * B[2][c];
        }
    }

    static void collectDomainNodesToElemNodes(final Domain d, final int[] elemToNode,
            final double[] x, final double[] y, final double[] z) {
        for (int c = 0; c < 8; c++) {
            x[c] = d.x[elemToNode[c]];
            y[c] = d.y[elemToNode[c]];
            z[c] = d.z[elemToNode[c]];
        }
    }

    /**
     * The derivative of the element's volume by each node's coordinates.
     */
    static void calcElemVolumeDerivative(final double[] dvdx, final double[] dvdy, final double[] dvdz,
            final double[] x, final double[] y, final double[] z) {
        Arrays.fill(dvdx, 0.0);
        Arrays.fill(dvdy, 0.0);
        Arrays.fill(dvdz, 0.0);
        elemVolume(x, y, z, dvdx, dvdy, dvdz);
    }

    /**
     * Hourglass forces: coefficient times each mode's velocity, spread back by the mode weights
     * hourgamN (node N's weight in each of the four modes).
     */
    static void calcElemFBHourglassForce(final double[] xd, final double[] yd, final double[] zd,
            final double[] hourgam0, final double[] hourgam1, final double[] hourgam2, final double[] hourgam3,
            final double[] hourgam4, final double[] hourgam5, final double[] hourgam6, final double[] hourgam7,
            final double coefficient, final double[] hgfx, final double[] hgfy, final double[] hgfz) {
        final double[][] hourgam = {hourgam0, hourgam1, hourgam2, hourgam3, hourgam4, hourgam5, hourgam6, hourgam7};
        final double[] hx = new double[4];
        final double[] hy = new double[4];
        final double[] hz = new double[4];
        for (int m = 0; m < 4; m++) {
            for (int c = 0; c < 8; c++) {
                hx[m] += hourgam[c][m] * xd[c];
                hy[m] += hourgam[c][m] * yd[c];
                hz[m] += hourgam[c][m] * zd[c];
            }
        }
        for (int c = 0; c < 8; c++) {
            double sx = 0.0;
            double sy = 0.0;
            double sz = 0.0;
            for (int m = 0; m < 4; m++) {
                sx += hourgam[c][m] * hx[m];
                sy += hourgam[c][m] * hy[m];
                sz += hourgam[c][m] * hz[m];
            }
            hgfx[c] = coefficient * sx;
            hgfy[c] = coefficient * sy;
            hgfz[c] = coefficient * sz;
        }
    }

    /**
     * The exact volume of the trilinear element (the Gauss rule is exact for its Jacobian); adds
     * its derivative by the node coordinates to gx, gy, gz when they are given.
     */
    private static double elemVolume(final double[] x, final double[] y, final double[] z,
            final double[] gx, final double[] gy, final double[] gz) {
        double volume = 0.0;
        for (int point = 0; point < 8; point++) {
            volume += jacobian(x, y, z, DN[point], gx, gy, gz);
        }
        return volume;
    }

    /**
     * The Jacobian determinant of the element's map where the shape functions have derivatives
     * dn; adds its derivative by the node coordinates to gx, gy, gz when they are given.
     */
    private static double jacobian(final double[] x, final double[] y, final double[] z, final double[][] dn,
            final double[] gx, final double[] gy, final double[] gz) {
        final double[] dxi = dn[0];
        final double[] deta = dn[1];
        final double[] dzeta = dn[2];
        // rows a, b, c of the Jacobian: the position's derivatives by xi, eta and zeta
        double ax = 0, ay = 0, az = 0, bx = 0, by = 0, bz = 0, cx = 0, cy = 0, cz = 0;
        for (int n = 0; n < 8; n++) {
            ax += dxi[n] * x[n];
            ay += dxi[n] * y[n];
            az += dxi[n] * z[n];
            bx += deta[n] * x[n];
            by += deta[n] * y[n];
            bz += deta[n] * z[n];
            cx += dzeta[n] * x[n];
            cy += dzeta[n] * y[n];
            cz += dzeta[n] * z[n];
        }
        // the determinant's derivatives by a, b and c: b x c, c x a, a x b
        final double bcx = by * cz - bz * cy, bcy = bz * cx - bx * cz, bcz = bx * cy - by * cx;
        final double cax = cy * az - cz * ay, cay = cz * ax - cx * az, caz = cx * ay - cy * ax;
        final double abx = ay * bz - az * by, aby = az * bx - ax * bz, abz = ax * by - ay * bx;
        if (gx != null) {
            for (int n = 0; n < 8; n++) {
                gx[n] += dxi[n] * bcx + deta[n] * cax + dzeta[n] * abx;
                gy[n] += dxi[n] * bcy + deta[n] * cay + dzeta[n] * aby;
                gz[n] += dxi[n] * bcz + deta[n] * caz + dzeta[n] * abz;
            }
        }
        return ax * bcx + ay * bcy + az * bcz;
    }

    /**
     * The area vector of a face: half the cross product of its diagonals.
     */
    private static double[] faceArea(final double[] x, final double[] y, final double[] z, final int[] face) {
        final double[] d1 = {x[face[2]] - x[face[0]], y[face[2]] - y[face[0]], z[face[2]] - z[face[0]]};
        final double[] d2 = {x[face[3]] - x[face[1]], y[face[3]] - y[face[1]], z[face[3]] - z[face[1]]};
        final double[] area = cross(d1, d2);
        for (int i = 0; i < 3; i++) {
            area[i] *= 0.5;
        }
        return area;
    }

    private static double[] cross(final double[] a, final double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * A plain loop body.
     */
    private static final class Loop extends HjSuspendingProcedure<Integer> {
        private final HjProcedure<Integer> body;

        Loop(final HjProcedure<Integer> body) {
            this.body = body;
        }

        @Override
        public void apply(final Integer i) {
            body.apply(i);
        }
    }

    /**
     * Runs, for index c, a part that takes args[c] (a sub-range), or a task body part whose tasks
     * join the loop's finish. Its only call is the part's, so it keeps no state of its own.
     */
    private static final class Parts extends HjSuspendingProcedure<Integer> {
        private final Object part;
        private final Object[] args;
        public static final boolean $isWoven = true;

        Parts(final Object part, final Object[] args) {
            this.part = part;
            this.args = args;
        }

        @Override
        public void apply(final Integer c, final Fiber fiber) throws SuspendableException {
            if (part instanceof HjSuspendable) {
                ((HjSuspendable) part).run(fiber.down());
            } else {
                ((HjSuspendingProcedure) part).apply(args[c], fiber.down());
            }
            fiber.up();
        }

        @Override
        public void apply(final Integer c) throws SuspendableException {
            KilimTask.errNotWoven();
        }
    }
}
