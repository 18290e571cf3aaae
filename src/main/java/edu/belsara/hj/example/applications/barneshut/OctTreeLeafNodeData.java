package edu.belsara.hj.example.applications.barneshut;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A body: a leaf of the octree with its velocity and acceleration, the count of tree nodes its
 * force computations visited, and the lock its acceleration updates take.
 */
public class OctTreeLeafNodeData extends OctTreeNodeData {

    public double velx;
    public double vely;
    public double velz;
    public double accx;
    public double accy;
    public double accz;
    public final AtomicLong nodesTraversed = new AtomicLong();
    public final Lock lock = new ReentrantLock();

    public OctTreeLeafNodeData() {
        super(0.0, 0.0, 0.0);
    }

    public void setVelocity(final double velx, final double vely, final double velz) {
        this.velx = velx;
        this.vely = vely;
        this.velz = velz;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }
}
