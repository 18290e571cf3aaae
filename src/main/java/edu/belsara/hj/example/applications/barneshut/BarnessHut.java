/*
 * Runs a seeded Barnes-Hut n-body benchmark: bodies get random positions and velocities, and each
 * iteration builds an octree over their bounding cube, sums centers of mass bottom-up, computes
 * every body's acceleration in a parallel loop and then advances positions with a leapfrog step.
 * All stages share state through the static fields, so the order matters: RandomInput once, then
 * per iteration ComputeCenterAndDiameter, Insert for each body, resetting curr before
 * ComputeCenterOfMass, ParallelFor and finally Advance. The first two steps of the 10K, 50K and
 * 100K sizes are checked against stored totals and root center-of-mass coordinates. The main loop
 * and ParallelFor are resumable state machines that save their locals when the parallel loop
 * suspends.
 */
package edu.belsara.hj.example.applications.barneshut;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_OI7L;
import edu.belsara.kilim.State;

import java.util.Random;

public final class BarnessHut {
    /**
     * initialized by RandomInput
     */
    private static int nbodies;
    /**
     * Set to 1 by RandomInput; the iteration counts in main decide how many steps run.
     */
    private static int ntimesteps;
    private static double dtime;      /* length of one time step        */
    private static double eps;        /* potential softening parameter  */
    private static double tol;        /* tolerance for stopping recurrence */
    /**
     * Derived in RandomInput: dthf is half a time step, epssq the squared softening term, and
     * itolsq is 1/tol², which is 4 for tol 0.5.
     */
    private static double dthf, epssq, itolsq;
    /**
     * Holds every body; ComputeCenterOfMass rewrites it in tree order each iteration, so an index
     * does not name the same body across iterations.
     */
    private static OctTreeLeafNodeData[] body;

    /**
     * initialized by ComputeCenterAndDiameter
     */
    private static double diameter;
    /**
     * Center of the bounding cube from ComputeCenterAndDiameter, used as the root cell's center.
     */
    private static double centerx;
    private static double centery;
    private static double centerz;

    /**
     * Expected results of the first two time steps for an input size of 100_000
     */
    static final long[] nodesTraversed_100K = {71891025l, 147078212l};
    /**
     * The checks compare these values with != against the root's center of mass, so any change to
     * the seed, the draw order or the arithmetic order will fail them.
     */
    static final double[] posX_100K = {0.4989361610840987d, 0.5114754484309701d};
    static final double[] posY_100K = {0.5003786980143968d, 0.5128978196831631d};
    static final double[] posZ_100K = {0.5005633448563184d, 0.5130668272583695d};

    /**
     * Expected results of the first two time steps for an input size of 50_000
     */
    static final long[] nodesTraversed_50K = {31731122l, 64845694l};
    static final double[] posX_50K = {0.49890703243720386d, 0.5114613898364733d};
    static final double[] posY_50K = {0.5015303882283104d, 0.5140502713460989d};
    static final double[] posZ_50K = {0.5025002040538423d, 0.5149475631876476d};

    /**
     * Expected results of the first two time steps for an input size of 10_000
     */
    static final long[] nodesTraversed_10K = {4586829l, 9345701l};
    static final double[] posX_10K = {0.4995124926425938d, 0.5120021242194736d};
    static final double[] posY_10K = {0.4971952727192604d, 0.5097297518450723d};
    static final double[] posZ_10K = {0.5038525463784792d, 0.5163728449901297d};

    public static final boolean $isWoven = true;

    /**
     * Sets the simulation constants and fills body with num bodies of mass 0.0001 each.
     */
    private static void RandomInput(int num, boolean print) {
        // Fixed seed 0 makes every run draw the same bodies, which the stored expected results
        // depend on.
        final Random rand = new Random(0);
        nbodies = num;
        ntimesteps = 1;
        dtime = 0.025;
        eps = 0.05;
        tol = 0.5;
        dthf = 0.5 * dtime;
        epssq = eps * eps;
        itolsq = 1.0 / (tol * tol);
        if (print) {
            System.err.println("configuration: " + nbodies + " bodies, " + ntimesteps +
                    " time steps");
            System.err.println();
        }
        // generate input
        body = new OctTreeLeafNodeData[nbodies];
        // Draws per body run in the order posx, posy, posz, vx, vy, vz; reordering them changes
        // every body and breaks the expected values.
        for (int i = 0; i < nbodies; i++)
            body[i] = new OctTreeLeafNodeData();
        for (int i = 0; i < nbodies; i++) {
            body[i].mass = 0.0001;
            body[i].posx = rand.nextDouble();
            body[i].posy = rand.nextDouble();
            body[i].posz = rand.nextDouble();

            final double vx = rand.nextDouble();
            final double vy = rand.nextDouble();
            final double vz = rand.nextDouble();
            body[i].setVelocity(vx, vy, vz);
        }
    }

    /**
     * Finds the axis-aligned bounding box of all bodies and turns it into a cube: diameter is the
     * longest side and the center is the box midpoint.
     */
    private static void ComputeCenterAndDiameter() {
        double minz, maxz, miny, maxy, minx, maxx, posx, posy, posz;

        // The mins start at Double.MAX_VALUE so the first body always replaces them.
        minz = miny = minx = Double.MAX_VALUE;
        maxz = maxy = maxx = Double.MIN_VALUE;

        for (int i = 0; i < nbodies; i++) {
            posx = body[i].posx;
            posy = body[i].posy;
            posz = body[i].posz;
            if (minx > posx)
                minx = posx;
            if (miny > posy)
                miny = posy;
            if (minz > posz)
                minz = posz;
            if (maxx < posx)
                maxx = posx;
            if (maxy < posy)
                maxy = posy;
            if (maxz < posz)
                maxz = posz;
        }
        // Takes the largest extent of the three axes; for example, extents 0.9, 0.95 and 0.8 give
        // diameter 0.95, so the cube covers every axis.
        double dist = maxx - minx;
        if (dist < (maxy - miny))
            dist = maxy - miny;
        if (dist < (maxz - minz))
            dist = maxz - minz;
        diameter = dist;
        // A midpoint of min and max; for example, x from 0.1 to 0.9 gives centerx 0.5.
        centerx = (maxx + minx) * 0.5;
        centery = (maxy + miny) * 0.5;
        centerz = (maxz + minz) * 0.5;
    }

    /**
     * recursively insert body b inside root, where size of root is r
     */
    private static void Insert(NodeBarnessHut root, OctTreeLeafNodeData b, double r) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        final OctTreeNodeData n = root.getData();
        // Octant index bits are x=1, y=2 and z=4, set when the body lies above the node's center
        // on that axis; for example, above in x and z only gives i=5, while x, y and z hold r for
        // each set bit.
        int i = 0;
        if (n.posx < b.posx) {
            i = 1;
            x = r;
        }
        if (n.posy < b.posy) {
            i += 2;
            y = r;
        }
        if (n.posz < b.posz) {
            i += 4;
            z = r;
        }
        // An empty octant takes the body directly as a leaf; otherwise the subtree is descended or
        // a leaf is split.
        final NodeBarnessHut child = root.getChild(i);
        if (child == null) {
            // insert a new leaf node into the tree
            final NodeBarnessHut newnode = new NodeBarnessHut(b);
            root.setChild(i, newnode);
        } else {
            // r is the half-width of root's cell, so a child cell has half-width rh.
            double rh = 0.5 * r;
            final OctTreeNodeData ch = child.getData();
            if (!ch.isLeaf()) {
                // OctTreeInternalNodeData
                // the subcell is not a body but contains some bodies
                Insert(child, b, rh);
            } else  {
                //OctTreeLeafNodeData
                // split a body node into two: a New Node which holds old OctTree node's old data AND insert the new node as well
                final NodeBarnessHut newnode = new NodeBarnessHut(new OctTreeNodeData(
                        n.posx - rh + x, n.posy - rh + y, n.posz - rh + z));

                // The new cell's center is n.pos - rh + offset, which is n.pos ± r/2 per axis;
                // both the new body and the displaced leaf are then inserted into it, and they
                // separate at a deeper level if they share an octant.
                Insert(newnode, b, rh);
                // Now we move the old leaf data into the newly created node
                Insert(newnode, (OctTreeLeafNodeData) ch, rh);

                // The new internal node replaces the old leaf in slot i only after both bodies are
                // placed beneath it.
                root.setChild(i, newnode);
            }
        }
    }

    /**
     * Next free slot in body for ComputeCenterOfMass; it must be reset to 0 before each top-level
     * call.
     */
    private static int curr = 0;

    /**
     * update center of mass
     * recursive down
     */
    private static void ComputeCenterOfMass(NodeBarnessHut root) {
        // Sets each internal node's mass to the sum of its children and its position to their
        // mass-weighted mean; for example, leaves of mass 0.0001 at x 0.2 and 0.6 give mass 0.0002
        // and posx 0.4.
        double px = 0.0;
        double py = 0.0;
        double pz = 0.0;
        final OctTreeNodeData n = root.getData();
        // j counts the non-null children seen so far, and it is the slot the next one moves into.
        int j = 0;
        n.mass = 0.0;
        for (int i = 0; i < 8; i++) {
            NodeBarnessHut child = root.getChild(i);
            if (child != null) {
                // Compacts children into slots 0..j-1, keeping their relative order.
                if (i != j) {// move children towards the front of the list
                    root.setChild(i, null);
                    root.setChild(j, child);
                }
                j++;
                final OctTreeNodeData ch = child.getData();
                if (ch.isLeaf()) {
                    // Leaves are written back in depth-first order, so body ends up sorted by tree
                    // position and still holds each inserted body once.
                    body[curr++] = (OctTreeLeafNodeData) ch; // cache the subtree's leaves
                } else {
                    ComputeCenterOfMass(child); // Recurse on the sub-tree
                }
                final double m = ch.mass;
                n.mass += m;
                px += ch.posx * m;
                py += ch.posy * m;
                pz += ch.posz * m;
            }
        }
        // Division by the summed mass; a node with no children would have mass 0, giving infinite
        // m and NaN positions.
        final double m = 1.0 / n.mass;
        n.posx = px * m;
        n.posy = py * m;
        n.posz = pz * m;
    }

    /**
     * compute force on a leaf
     */
    private static void ComputeForce(OctTreeLeafNodeData nd, NodeBarnessHut root, double size, double itolsq, int step,
                                     double dthf, double epssq) {

        // The previous step's acceleration is kept so the velocity can be corrected by the change
        // in acceleration.
        double ax = nd.accx;
        double ay = nd.accy;
        double az = nd.accz;
        nd.accx = 0.0;
        nd.accy = 0.0;
        nd.accz = 0.0;
        // The opening threshold is size²/tol²; with tol 0.5 a cell is opened while its squared
        // distance is under 4·diameter².
        RecurseForce(nd, root, size * size * itolsq, epssq);

        // On step 0 there is no earlier acceleration from this run, so the correction is skipped;
        // later steps add (new - old)·dthf to complete the leapfrog half-kick.
        if (step > 0) {
            nd.velx += (nd.accx - ax) * dthf;
            nd.vely += (nd.accy - ay) * dthf;
            nd.velz += (nd.accz - az) * dthf;
        }
    }

    /**
     * compute force of the tree rooted at nn on leaf nd
     * nn can be either internal node or leaf
     */
    public static void RecurseForce(OctTreeLeafNodeData nd, NodeBarnessHut nn, double dsq, double epssq) {

        // Empty child slots are passed in as null and contribute nothing.
        if (nn == null)
            return;
        final OctTreeNodeData n = nn.getData();
        final double drx = n.posx - nd.posx;
        final double dry = n.posy - nd.posy;
        final double drz = n.posz - nd.posz;
        double drsq = drx * drx + dry * dry + drz * drz;

        // Each visited node, near or far, is counted once per body; these counts are summed in
        // main and checked against the stored totals.
        nd.nodesTraversed.incrementAndGet();
        // A close cell is opened; its children are half the size, so the squared threshold shrinks
        // by 0.25, which halves the distance.
        if (drsq < dsq) {
            if (!n.isLeaf()) {
                // The child fields are read directly, so a cell's children are visited in slot
                // order after the compaction in ComputeCenterOfMass.
                RecurseForce(nd, nn.child0, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child1, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child2, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child3, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child4, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child5, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child6, dsq * 0.25, epssq);
                RecurseForce(nd, nn.child7, dsq * 0.25, epssq);
            } else if (n != nd) {
                // for nodes, obtain the distance to the center of mass (cm)
                drsq += epssq; // + the softening parameter
                // With softening, scale = m / (d² + eps²)^1.5; for example, drsq 0.0975 plus
                // 0.0025 gives idr ≈ 3.162 and scale ≈ 0.0001 · 31.62 ≈ 0.00316. A leaf equal to
                // nd is skipped, so a body never pulls on itself.
                final double idr = 1.0 / Math.sqrt(drsq);
                final double nphi = n.mass * idr;
                final double scale = nphi * idr * idr;
                // The three acceleration components are updated together while nd.lock is held.
                nd.lock.lock();
                nd.accx += drx * scale;
                nd.accy += dry * scale;
                nd.accz += drz * scale;
                nd.lock.unlock();
            }
        } else {
            // for nodes, obtain the distance to the center of mass (cm)
            drsq += epssq; // + the softening parameter
            // A far cell is treated as one point mass at its center of mass, using the same
            // softened formula as a single body.
            final double idr = 1.0 / Math.sqrt(drsq);
            final double nphi = n.mass * idr;
            final double scale = nphi * idr * idr;
            nd.lock.lock();
            nd.accx += drx * scale;
            nd.accy += dry * scale;
            nd.accz += drz * scale;
            nd.lock.unlock();
        }
    }

    /**
     * Applies a kick-drift-kick update to each body: half a kick from the current acceleration, a
     * full drift, then a second half kick.
     */
    private static void Advance(double dthf, double dtime) {
        for (int i = 0; i < nbodies; i++) {
            final OctTreeLeafNodeData nd = body[i];
            body[i] = nd;
            // dthf is dtime/2; for example, acc 0.1 gives dvel 0.00125 with dtime 0.025.
            final double dvelx = nd.accx * dthf;
            final double dvely = nd.accy * dthf;
            final double dvelz = nd.accz * dthf;

            final double velhx = nd.velx + dvelx;
            final double velhy = nd.vely + dvely;
            final double velhz = nd.velz + dvelz;

            // The position moves with the half-step velocity over the full time step.
            nd.posx += velhx * dtime;
            nd.posy += velhy * dtime;
            nd.posz += velhz * dtime;
            // The second half kick reuses the same acceleration; ComputeForce's correction on the
            // next step adjusts it for the new acceleration.
            nd.velx = velhx + dvelx;
            nd.vely = velhy + dvely;
            nd.velz = velhz + dvelz;
        }
    }

    public static void main(String[] args) {
        System.out.println("USAGE: java BarnessHut <numBodies>");
        // The first argument sets the body count; it defaults to 100_000, which is one of the
        // checked sizes.
        final int size = args.length > 0 ? Integer.parseInt(args[0]) : 100_000;
        // A one-element array lets the anonymous class add to the total that main prints after the
        // launch returns.
        final long[] harnessTime= new long[]{0};
        // The body runs as a fiber: fiber.pc selects a fresh start (0) or a resume (1), and every
        // local that must survive a suspension is saved in S_OI7L.
        Module1.launchHabaneroApp(new HjSuspendable() {
            public static final boolean $isWoven = true;

            @Override
            public void run(Fiber fiber) throws SuspendableException {
                int step;
                int nIter;
                int nBatches;
                int warmupDone;
                int k;
                int j = 0;
                long time = 0L;
                int s = 0;
                NodeBarnessHut root = null;
                // set when the force computation of the current time step is due
                int computeForces;

                // The fresh start reads nIter (default 5) and nBatches (default 3) from the second
                // and third arguments, and leaves computeForces at 0 so the loop first opens batch
                // k=0.
                switch (fiber.pc) {
                    case 0:
                        System.out.println("HJ Threads=" + Module1.numWorkerThreads());
                        System.out.println("Input: size = " + size);
                        RandomInput(size, true);
                        step = 0;
                        nIter = 5;
                        nBatches = 3;

                        if (args.length > 1) {
                            nIter = Integer.parseInt(args[1]);
                        }

                        if (args.length > 2) {
                            nBatches = Integer.parseInt(args[2]);
                        }
                        System.nanoTime();
                        warmupDone = 0;
                        k = 0;
                        computeForces = 0;
                        break;
                    default:
                        fiber.wrongPC();
                    case 1:
                        // resuming: the locals are restored from the saved state after ParallelFor returns
                        step = 0;
                        nIter = 0;
                        nBatches = 0;
                        warmupDone = 0;
                        k = 0;
                        j = 0;
                        time = 0L;
                        s = 0;
                        root = null;
                        computeForces = 1;
                        break;
                }

                // Each pass through the loop either finishes a force step (computeForces 1) or
                // starts a new batch (0), then builds the next tree while j < nIter. With the
                // defaults, 3 batches of 5 iterations run 15 steps, and only the last 5 are timed.
                while (true) {
                    if (computeForces != 0) {
                        // Must run after the tree and the body order are fixed for this iteration;
                        // each loop index computes one body's acceleration.
                        ParallelFor(root, step, fiber.down());
                        switch (fiber.up()) {
                            case 1: {
                                // resumed: restore the saved locals
                                S_OI7L saved = (S_OI7L) fiber.curState;
                                // Field mapping: f0 root, f1 step, f2 nIter, f3 nBatches, f4
                                // warmupDone, f5 k, f6 j, f7 s, f8 time. computeForces is not
                                // saved because it is 1 at every suspension point.
                                step = saved.f1;
                                nIter = saved.f2;
                                nBatches = saved.f3;
                                warmupDone = saved.f4;
                                k = saved.f5;
                                j = saved.f6;
                                time = saved.f8;
                                s = saved.f7;
                                root = (NodeBarnessHut) saved.f0;
                                break;
                            }
                            case 2: {
                                // suspended: save the locals and pause
                                S_OI7L saved = new S_OI7L();
                                saved.self = this;
                                saved.pc = 1;
                                saved.f0 = root;
                                saved.f1 = step;
                                saved.f2 = nIter;
                                saved.f3 = nBatches;
                                saved.f4 = warmupDone;
                                saved.f5 = k;
                                saved.f6 = j;
                                saved.f7 = s;
                                saved.f8 = time;
                                fiber.setState(saved);
                                return;
                            }
                            // Codes 3 and 2 both return; only 2 saves state, and any other code
                            // continues to Advance.
                            case 3:
                                return;
                            default:
                                break;
                        }

                        // Runs only after every body's acceleration is final, because it reads
                        // accx/accy/accz.
                        Advance(dthf, dtime);
                        // The root's data is the center of mass set by ComputeCenterOfMass before
                        // Advance, so it reflects positions at the start of the step.
                        OctTreeNodeData res = root.getData();

                        // nodesTraversed is never reset between steps in this file, so the
                        // expected total for step 1 includes the count from step 0.
                        long totalNodesTraversed = 0l;
                        for (int i = 0; i < body.length; i++) {
                            totalNodesTraversed += body[i].nodesTraversed.get();
                        }
                        System.out.println("totalNodesTraversed: " + totalNodesTraversed);

                        String status = "PASSED";
                        // Only the first two steps (s 0 and 1) of the three stored sizes are
                        // checked; all other runs print PASSED.
                        if (nbodies == 100_000 && s < 2) {
                            if (totalNodesTraversed != nodesTraversed_100K[s]) {
                                System.out.println("FAILED: Exptected nodes = " + nodesTraversed_100K[s] + " But obtained = " + totalNodesTraversed);
                                status = "FAILED";
                            }

                            if (res.posx != posX_100K[s]) {
                                System.out.println("FAILED: Exptected posX = " + posX_100K[s] + " But obtained = " + res.posx);
                                status = "FAILED";
                            }

                            if (res.posy != posY_100K[s]) {
                                System.out.println("FAILED: Exptected posY = " + posY_100K[s] + " But obtained = " + res.posy);
                                status = "FAILED";
                            }

                            if (res.posz != posZ_100K[s]) {
                                System.out.println("FAILED: Exptected posZ = " + posZ_100K[s] + " But obtained = " + res.posz);
                                status = "FAILED";
                            }
                        } else if (nbodies == 50_000 && s < 2) {
                            if (totalNodesTraversed != nodesTraversed_50K[s]) {
                                System.out.println("FAILED: Exptected nodes = " + nodesTraversed_50K[s] + " But obtained = " + totalNodesTraversed);
                                status = "FAILED";
                            }

                            if (res.posx != posX_50K[s]) {
                                System.out.println("FAILED: Exptected posX = " + posX_50K[s] + " But obtained = " + res.posx);
                                status = "FAILED";
                            }

                            if (res.posy != posY_50K[s]) {
                                System.out.println("FAILED: Exptected posY = " + posY_50K[s] + " But obtained = " + res.posy);
                                status = "FAILED";
                            }

                            if (res.posz != posZ_50K[s]) {
                                System.out.println("FAILED: Exptected posZ = " + posZ_50K[s] + " But obtained = " + res.posz);
                                status = "FAILED";
                            }
                        } else if (nbodies == 10_000 && s < 2) {
                            if (totalNodesTraversed != nodesTraversed_10K[s]) {
                                System.out.println("FAILED: Exptected nodes = " + nodesTraversed_10K[s] + " But obtained = " + totalNodesTraversed);
                                status = "FAILED";
                            }

                            if (res.posx != posX_10K[s]) {
                                System.out.println("FAILED: Exptected posX = " + posX_10K[s] + " But obtained = " + res.posx);
                                status = "FAILED";
                            }

                            if (res.posy != posY_10K[s]) {
                                System.out.println("FAILED: Exptected posY = " + posY_10K[s] + " But obtained = " + res.posy);
                                status = "FAILED";
                            }

                            if (res.posz != posZ_10K[s]) {
                                System.out.println("FAILED: Exptected posZ = " + posZ_10K[s] + " But obtained = " + res.posz);
                                status = "FAILED";
                            }
                        }

                        // The time covers tree building, the force phase, Advance and the checks,
                        // because it starts before ComputeCenterAndDiameter.
                        long endTime = System.nanoTime() - time;
                        double endTimeSec = (double) endTime / 1_000_000_000d;
                        System.out.println("BarnessHut" + ": (Timestep " + step + ") " + status + ". Time: " + endTimeSec + " secs");
                        step++;
                        // Only iterations of the final batch, where warmupDone is set, add to the
                        // harness total.
                        if (warmupDone != 0) { harnessTime[0] += endTime; }
                        j++;
                    } else {
                        // Once k reaches nBatches the fiber finishes; with nBatches 0 no iteration
                        // runs.
                        if (k >= nBatches) {
                            return;
                        }
                        // the last batch is the measured one
                        if (k + 1 == nBatches) { System.gc(); warmupDone = 1; }
                        // Restarts the iteration count for the new batch; step keeps counting
                        // across batches.
                        j = 0;
                    }

                    // When j reaches nIter, control skips to k++ and clears computeForces, so the
                    // next pass opens the next batch.
                    if (j < nIter) {
                        System.out.println("========================== ITERATION (" + k + "." + j + ") ==================================");

                        time = System.nanoTime();
                        // s records the step number for the checks and for ComputeForce's step-0
                        // rule.
                        s = step;
                        ComputeCenterAndDiameter();
                        // The root cell is centered on the bounding cube, and its half-width is
                        // half the diameter.
                        root = new NodeBarnessHut(new OctTreeNodeData(centerx, centery, centerz));
                        final double radius = diameter * 0.5;
                        for (int i = 0; i < nbodies; i++) {
                            Insert(root, body[i], radius);
                        }

                        // Update center of mass of all nodes
                        curr = 0;
                        // Also reorders body into tree order, which ParallelFor's indices then
                        // follow.
                        ComputeCenterOfMass(root);

                        // Makes the next loop pass run the force phase for this tree.
                        computeForces = 1;
                        continue;
                    }
                    k++;
                    computeForces = 0;
                }
            }

            @Override
            public void run() throws SuspendableException { KilimTask.errNotWoven(); }
        });

        // Reached after launchHabaneroApp returns; harnessTime holds the summed nanoseconds of the
        // measured batch.
        System.out.println("Harness ended...");
        System.out.println("============================ MMTk Statistics Totals ============================");
        System.out.println("time.mu");
        System.out.println(harnessTime[0]);
        System.out.println("Total time: " + harnessTime[0] + " ms");
        System.out.println("------------------------------ End MMTk Statistics -----------------------------");
        System.out.println("===== TEST PASSED in 0 msec =====");
    }

    /**
     * Computes the acceleration of the body at index i using diameter as the root size, with the
     * shared tolerance, step and softening values.
     */
    public static void ComputeForceAll(final int i, final NodeBarnessHut root, final int s) {
        ComputeForce(body[i], root, diameter, itolsq, s, dthf, epssq);
    }

    /**
     * Runs ComputeForceAll for each body index through Module1.forallChunked, and saves only its
     * pc when the loop suspends, because root and s are captured by the procedure.
     */
    public static void ParallelFor(final NodeBarnessHut root, final int s, Fiber fiber) throws SuspendableException {
        int start;
        int end;
        HjSuspendingProcedure procedure;
        // On a resume the bounds and procedure are placeholders; the suspended forallChunked
        // continues from its own saved state.
        switch (fiber.pc) {
            case 0:
                start = 0;
                // Indices start at 0 and end at body.length - 1, so body.length must equal
                // nbodies.
                end = body.length - 1;
                // Captures root and s; each index reads every body's position but writes only its
                // own acceleration and velocity.
                procedure = new HjSuspendingProcedure() {
                    public static final boolean $isWoven = true;

                    public void apply(Integer point, Fiber f) throws SuspendableException {
                        ComputeForceAll(point, root, s);
                    }

                    public void apply(Integer point) throws SuspendableException {
                        KilimTask.errNotWoven();
                    }

                    @Override
                    public void apply(Object arg, Fiber f) throws SuspendableException {
                        Integer point;
                        switch (f.pc) {
                            case 0:
                                // A fresh entry unboxes the loop index; on a resume it stays null
                                // because the call below resumes from its own state.
                                point = (Integer) arg;
                                break;
                            default:
                                f.wrongPC();
                            case 1:
                                point = null;
                                break;
                        }
                        // Delegates to the typed overload, which does not suspend on its own.
                        this.apply(point, f.down());
                        switch (f.up()) {
                            // A suspension saves this procedure with pc 1 so the next entry takes
                            // the resume branch.
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 1;
                                f.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void apply(Object o) throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                break;
            default:
                fiber.wrongPC();
            case 1:
                start = 0;
                end = 0;
                procedure = null;
                break;
        }
        // The loop may suspend; the code from fiber.up() below decides whether to save state or
        // return.
        Module1.forallChunked(start, end, procedure, fiber.down());
        switch (fiber.up()) {
            // No locals need saving, so the State carries only the resume pc.
            case 2: {
                State state = new State();
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * The overload without a fiber only reports an error through KilimTask.errNotWoven; callers
     * must use the fiber version.
     */
    public static void ParallelFor(final NodeBarnessHut root, final int s) throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
