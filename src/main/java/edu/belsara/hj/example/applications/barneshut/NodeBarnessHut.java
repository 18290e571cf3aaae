/*
 * Holds one octree node: a data object fixed at construction, and eight child links. The links can
 * be reached directly through the public fields or by octant index through getChild and setChild.
 * Both accessors map index 0 to 7 onto child0 to child7 and reject any other index, so the fields
 * and the indexed form always refer to the same links.
 */
package edu.belsara.hj.example.applications.barneshut;

/**
 * A node of the octree: its data and its eight children, by octant index.
 */
public class NodeBarnessHut {

    private final OctTreeNodeData data;
    /**
     * Each child field starts null and is written without synchronization, either by direct
     * assignment or through setChild.
     */
    public NodeBarnessHut child0;
    public NodeBarnessHut child1;
    public NodeBarnessHut child2;
    public NodeBarnessHut child3;
    public NodeBarnessHut child4;
    public NodeBarnessHut child5;
    public NodeBarnessHut child6;
    public NodeBarnessHut child7;

    public NodeBarnessHut(final OctTreeNodeData data) {
        this.data = data;
    }

    public OctTreeNodeData getData() {
        return data;
    }

    public NodeBarnessHut getChild(final int i) {
        switch (i) {
            case 0:
                return child0;
            case 1:
                return child1;
            case 2:
                return child2;
            case 3:
                return child3;
            case 4:
                return child4;
            case 5:
                return child5;
            case 6:
                return child6;
            case 7:
                return child7;
            default:
                // For example, getChild(8) or getChild(-1) throws here, while an octant that was
                // never set returns null.
                throw new IndexOutOfBoundsException("octant " + i);
        }
    }

    public void setChild(final int i, final NodeBarnessHut child) {
        switch (i) {
            case 0:
                child0 = child;
                break;
            case 1:
                child1 = child;
                break;
            case 2:
                child2 = child;
                break;
            case 3:
                child3 = child;
                break;
            case 4:
                child4 = child;
                break;
            case 5:
                child5 = child;
                break;
            case 6:
                child6 = child;
                break;
            case 7:
                child7 = child;
                break;
            default:
                throw new IndexOutOfBoundsException("octant " + i);
        }
    }
}
