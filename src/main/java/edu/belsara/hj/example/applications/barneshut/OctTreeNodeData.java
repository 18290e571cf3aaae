package edu.belsara.hj.example.applications.barneshut;

/**
 * A cell of the octree: its centre of mass and total mass.
 */
public class OctTreeNodeData {

    public double posx;
    public double posy;
    public double posz;
    public double mass;

    public OctTreeNodeData(final double posx, final double posy, final double posz) {
        this.posx = posx;
        this.posy = posy;
        this.posz = posz;
    }

    public boolean isLeaf() {
        return false;
    }
}
