package edu.belsara.hj.benchmarks.lulesh;

/**
 * Mesh and state of the Sedov problem: a block of edge x edge x edge hexahedral elements filling
 * the cube [0, 1.125]^3, cold gas at rest with the blast energy in the element at the origin, and
 * symmetry planes x = 0, y = 0 and z = 0. Node (i, j, k), i along x, is number
 * (k * (edge + 1) + j) * (edge + 1) + i; element (i, j, k) is (k * edge + j) * edge + i. An
 * element's local nodes 0-3 go counterclockwise round its bottom (low z) face from its lowest
 * corner, and 4-7 lie above them.
 */
final class Domain {

    /**
     * Energy put into the element at the origin (an eighth of the blast); the shock nears the
     * far faces at the stop time.
     */
    static final double BLAST_ENERGY = 1000.0;
    static final double SIZE = 1.125;

    final int edge;
    final int numElem;
    final int numNode;

    final double[] x, y, z, xd, yd, zd, xdd, ydd, zdd, fx, fy, fz, nodalMass;
    final int[][] nodelist;
    /** Energy per reference volume, pressure, viscosity and its linear and quadratic parts. */
    final double[] e, p, q, ql, qq;
    /** Relative volume now and after the step, its change, and the reference volume. */
    final double[] v, vnew, delv, volo;
    final double[] vdov, arealg, ss, elemMass;
    /** Corners (element * 8 + local node) at each node: nodeElemCount(n) from nodeElemStart(n). */
    final int[] nodeElemStart, nodeElemCount, nodeElemCornerList;
    final int[] symmX, symmY, symmZ;

    double time;
    double deltatime;
    double dtcourant = 1e20;
    double dthydro = 1e20;
    int cycle;

    Domain(final int edge) {
        this.edge = edge;
        final int edgeNodes = edge + 1;
        numElem = edge * edge * edge;
        numNode = edgeNodes * edgeNodes * edgeNodes;
        x = new double[numNode];
        y = new double[numNode];
        z = new double[numNode];
        xd = new double[numNode];
        yd = new double[numNode];
        zd = new double[numNode];
        xdd = new double[numNode];
        ydd = new double[numNode];
        zdd = new double[numNode];
        fx = new double[numNode];
        fy = new double[numNode];
        fz = new double[numNode];
        nodalMass = new double[numNode];
        nodelist = new int[numElem][];
        e = new double[numElem];
        p = new double[numElem];
        q = new double[numElem];
        ql = new double[numElem];
        qq = new double[numElem];
        v = new double[numElem];
        vnew = new double[numElem];
        delv = new double[numElem];
        volo = new double[numElem];
        vdov = new double[numElem];
        arealg = new double[numElem];
        ss = new double[numElem];
        elemMass = new double[numElem];
        nodeElemStart = new int[numNode];
        nodeElemCount = new int[numNode];
        nodeElemCornerList = new int[8 * numElem];
        symmX = new int[edgeNodes * edgeNodes];
        symmY = new int[edgeNodes * edgeNodes];
        symmZ = new int[edgeNodes * edgeNodes];

        final double h = SIZE / edge;
        for (int k = 0; k < edgeNodes; k++) {
            for (int j = 0; j < edgeNodes; j++) {
                for (int i = 0; i < edgeNodes; i++) {
                    final int n = (k * edgeNodes + j) * edgeNodes + i;
                    x[n] = h * i;
                    y[n] = h * j;
                    z[n] = h * k;
                    // node (a, b) of a symmetry plane, counting along the plane's two axes
                    if (i == 0) {
                        symmX[k * edgeNodes + j] = n;
                    }
                    if (j == 0) {
                        symmY[k * edgeNodes + i] = n;
                    }
                    if (k == 0) {
                        symmZ[j * edgeNodes + i] = n;
                    }
                }
            }
        }
        final int plane = edgeNodes * edgeNodes;
        for (int k = 0; k < edge; k++) {
            for (int j = 0; j < edge; j++) {
                for (int i = 0; i < edge; i++) {
                    final int elem = (k * edge + j) * edge + i;
                    final int n = (k * edgeNodes + j) * edgeNodes + i;
                    nodelist[elem] = new int[]{n, n + 1, n + edgeNodes + 1, n + edgeNodes,
                        n + plane, n + plane + 1, n + plane + edgeNodes + 1, n + plane + edgeNodes};
                    volo[elem] = h * h * h;
                    elemMass[elem] = volo[elem];
                    v[elem] = 1.0;
                    for (final int node : nodelist[elem]) {
                        nodalMass[node] += volo[elem] / 8.0;
                        nodeElemCount[node]++;
                    }
                }
            }
        }
        for (int n = 1; n < numNode; n++) {
            nodeElemStart[n] = nodeElemStart[n - 1] + nodeElemCount[n - 1];
        }
        final int[] filled = new int[numNode];
        for (int elem = 0; elem < numElem; elem++) {
            for (int c = 0; c < 8; c++) {
                final int node = nodelist[elem][c];
                nodeElemCornerList[nodeElemStart[node] + filled[node]++] = 8 * elem + c;
            }
        }
        e[0] = BLAST_ENERGY / volo[0];
        // half the time a sound wave of the hot gas takes to cross an element
        deltatime = 0.5 * h / Math.sqrt(10.0 / 9.0 * e[0]);
    }

    int matElemlist(final int i) {
        return i;
    }

    int[] nodelist(final int elem) {
        return nodelist[elem];
    }

    double x(final int n) {
        return x[n];
    }

    double y(final int n) {
        return y[n];
    }

    double z(final int n) {
        return z[n];
    }

    double xd(final int n) {
        return xd[n];
    }

    double yd(final int n) {
        return yd[n];
    }

    double zd(final int n) {
        return zd[n];
    }

    void xdd(final int n, final double value) {
        xdd[n] = value;
    }

    void ydd(final int n, final double value) {
        ydd[n] = value;
    }

    void zdd(final int n, final double value) {
        zdd[n] = value;
    }

    double fx(final int n) {
        return fx[n];
    }

    void fx(final int n, final double value) {
        fx[n] = value;
    }

    double fy(final int n) {
        return fy[n];
    }

    void fy(final int n, final double value) {
        fy[n] = value;
    }

    double fz(final int n) {
        return fz[n];
    }

    void fz(final int n, final double value) {
        fz[n] = value;
    }

    double nodalMass(final int n) {
        return nodalMass[n];
    }

    double elemMass(final int elem) {
        return elemMass[elem];
    }

    double ss(final int elem) {
        return ss[elem];
    }

    void ss(final int elem, final double value) {
        ss[elem] = value;
    }

    double v(final int elem) {
        return v[elem];
    }

    void v(final int elem, final double value) {
        v[elem] = value;
    }

    double vnew(final int elem) {
        return vnew[elem];
    }

    double volo(final int elem) {
        return volo[elem];
    }

    double vdov(final int elem) {
        return vdov[elem];
    }

    double arealg(final int elem) {
        return arealg[elem];
    }

    int nodeElemCount(final int n) {
        return nodeElemCount[n];
    }

    int nodeElemStart(final int n) {
        return nodeElemStart[n];
    }

    int nodeElemCornerList(final int i) {
        return nodeElemCornerList[i];
    }

    int symmX(final int i) {
        return symmX[i];
    }

    int symmY(final int i) {
        return symmY[i];
    }

    int symmZ(final int i) {
        return symmZ[i];
    }
}
