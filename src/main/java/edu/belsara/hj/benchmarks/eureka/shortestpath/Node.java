package edu.belsara.hj.benchmarks.eureka.shortestpath;

import edu.belsara.hj.benchmarks.eureka.util.Sha1Generator;

import java.util.Random;
import java.util.concurrent.ExecutorService;

/**
 * Model of a Node  in the search graph.
 */
public final class Node {

    /**
     * Parent node for this instance.
     */
    final Node parent;

    /**
     * State of this node.
     */
    final Sha1Generator state;

    /**
     * Type of this node.
     */
    final int type;

    /**
     * Depth of this node.
     */
    final int height;

    /**
     * Number of children for this node.
     */
    final int nChildren;

    /**
     * Corresponding Edge weights for this node.
     * Each edge weight is derived from nextDouble() of a Random seeded with height * nChildren.
     */
    final int[] edgeWeights;

    /**
     * Children of this node.
     */
    final Node[] children;

    /**
     * Find the number of children of a parent node
     *
     * @param height Height at which node occurs
     * @param type   The type of the parent node
     * @param state  The parent node's state
     * @return Number of children
     */
    private static int numChildren(final int height, final int type, final Sha1Generator state) {
        int nChildren;

        switch (ShortestPathConfig.treeType) {
            case ShortestPathConfig.BIN:
                nChildren = numChildren_bin(height, state);
                break;
            case ShortestPathConfig.GEO:
                nChildren = numChildren_geo(height, state);
                break;
            case ShortestPathConfig.HYBRID:
                // HYBRID uses the geometric rule in shallow levels and the binomial rule deeper;
                // with shiftDepth 0.5 and gen_mx 6, heights 0 to 2 are geometric.
                if (height < ShortestPathConfig.shiftDepth * ShortestPathConfig.gen_mx) {
                    nChildren = numChildren_geo(height, state);
                } else {
                    nChildren = numChildren_bin(height, state);
                }
                break;
            default:
                throw new IllegalStateException(
                        "Node:numChildren(): Unknown tree type");
        }

        // limit number of children
        // only a BIN root can have more than MAXNUMCHILDREN
        if (height == 0 && type == ShortestPathConfig.BIN) {
            // The BIN root cap is ceil(b_0), so b_0 = 2000 allows 2000 children, far above
            // MAX_NUM_CHILDREN. For any other tree type the root is capped like every other node.
            int rootBF = (int) Math.ceil(ShortestPathConfig.b_0);
            if (nChildren > rootBF) {
                System.out.println("*** Number of children of root truncated from " + nChildren + " to " + rootBF);
                nChildren = rootBF;
            }
        } else {
            if (nChildren > ShortestPathConfig.MAX_NUM_CHILDREN) {
                System.out.println("*** Number of children truncated from " + nChildren + " to " + ShortestPathConfig.MAX_NUM_CHILDREN);
                nChildren = ShortestPathConfig.MAX_NUM_CHILDREN;
            }
        }

        return nChildren;
    }

    /**
     * numChildren for BINOMIAL trees
     *
     * @param height   Tree level at which node occurs
     * @param state    State of the node
     * @return number of chlidren of hte given node
     */
    private static int numChildren_bin(final int height, final Sha1Generator state) {
        int nc;
        if (height == 0) {
            // A BIN root gets exactly floor(b_0) children with no random draw; deeper nodes get
            // either nonLeafBF or none.
            nc = (int) Math.floor(ShortestPathConfig.b_0);
        } else if (rng_toProb(state.rand()) < ShortestPathConfig.nonLeafProb) {
            nc = ShortestPathConfig.nonLeafBF;
        } else {
            nc = 0;
        }

        return nc;
    }

    /**
     * numChildren for GEOMETRIC trees
     *
     * @param height   Tree level at which node occurs
     * @param state    State of the node
     * @return number of chlidren of hte given node
     */
    private static int numChildren_geo(final int height, final Sha1Generator state) {
        double p, u, b_i;
        int h, nChildren;
        b_i = ShortestPathConfig.b_0;
        if (height > 0) {
            // use shape fn to compute target branching factor
            switch (ShortestPathConfig.shape_fn) {
                case ShortestPathConfig.EXPDEC:
                    // Decays from b_0 at height 1 to exactly 1 at height gen_mx, since gen_mx
                    // raised to -log(b_0)/log(gen_mx) equals 1/b_0.
                    b_i = ShortestPathConfig.b_0 * Math.pow(height, -Math.log(ShortestPathConfig.b_0) / Math.log(ShortestPathConfig.gen_mx));
                    break;
                case ShortestPathConfig.CYCLIC:
                    // CYCLIC stops branching beyond five periods of gen_mx; inside that range b_i
                    // swings between 1/b_0 and b_0.
                    if (height > 5 * ShortestPathConfig.gen_mx) {
                        b_i = 0.0;
                        break;
                    }
                    b_i = Math.pow(ShortestPathConfig.b_0, Math.sin(ShortestPathConfig.TWO_PI * height / ShortestPathConfig.gen_mx));
                    break;
                case ShortestPathConfig.FIXED:
                    b_i = height < ShortestPathConfig.gen_mx ? ShortestPathConfig.b_0 : 0.0;
                    break;
                case ShortestPathConfig.LINEAR:
                default:
                    // Falls linearly from b_0 at height 0 to 0 at height gen_mx.
                    b_i = ShortestPathConfig.b_0 * (1.0 - (double) (height) / ShortestPathConfig.gen_mx);
                    break;
            }
        }

        // given target branching factor, compute the number of children
        p = 1.0 / (1.0 + b_i);
        h = state.rand();
        u = rng_toProb(h);
        nChildren = (int) Math.floor(Math.log(1.0 - u) / Math.log(1.0 - p));

        return nChildren;
    }

    /**
     * Returns normalized probability of the random value.
     *
     * @param n Random value
     * @return Normalized probability
     */
    private static double rng_toProb(final int n) {
        if (n < 0) {
            return 0.0;
        }
        // Maps a non-negative int into [0, 1) by dividing by 2^31; negative values map to 0.
        return n / 2147483648.0;
    }

    /**
     * Find the number of children.
     *
     * @param state  State of the node
     * @param type   Type of the node
     * @param height Height of the node
     * @return The number of children adjusted if necessary for the maximum tree height allowed.
     */
    private static int childCount(final Sha1Generator state, final int type, final int height) {
        // Below maxHeight every node has at least 1 child at even heights and 2 at odd heights, so
        // every leaf sits exactly at maxHeight. The goal search relies on this.
        return height >= ShortestPathConfig.maxHeight ? 0 : Math.max(1 + (height % 2), numChildren(height, type, state));
    }

    /**
     * Constructs a root node.
     *
     * @param rootId Root node Id.
     */
    Node(final ExecutorService executorService, final int rootId) {
        this(executorService, null, new Sha1Generator(rootId), 0);
    }

    /**
     * Creates a child node.
     *
     * @param parent Parent of this node
     * @param spawn  Node spawn id
     */
    Node(final ExecutorService executorService, final Node parent, final int spawn) {
        // The child state depends only on the parent state and the spawn index, so the same rootId
        // always rebuilds the same tree.
        this(executorService, parent, new Sha1Generator(parent.state, spawn), parent.height + 1);
    }

    /**
     * Creates a node.
     *
     * @param parent Parent of this node
     * @param state  State of this node
     * @param height Height of this node
     */
    Node(final ExecutorService executorService, final Node parent, final Sha1Generator state, final int height) {
        this.parent = parent;
        this.state = state;
        this.type = ShortestPathConfig.treeType;
        this.height = height;
        this.nChildren = childCount(state, type, height);
        this.edgeWeights = new int[nChildren];
        this.children = new Node[nChildren];
        // A height-3 node fills its subtree in an executor task, so its children array can still
        // hold nulls when the constructor returns. Callers must wait for the executor to terminate
        // before they walk the tree.
        if (height == 3) {
            // create the sub-portion of the tree concurrently
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    initializeChildren(executorService);
                }
            });
        } else {
            initializeChildren(executorService);
        }
    }

    private void initializeChildren(final ExecutorService executorService) {
        // The seed is height * nChildren, so nodes with the same height and child count get the
        // same weight sequence; the root always uses seed 0.
        Random r = new Random(height * nChildren);
        for (int c = 0; c < nChildren; c++) {
            //Assign the weights for the edges of this node
            int dist = (int) (Math.abs(1e6 * r.nextDouble()) % 1023);
            edgeWeights[c] = dist;
            //Raise children
            children[c] = new Node(executorService, this, c);
        }
    }

    /**
     * @return number of children of this node
     */
    int numChildren() {
        return nChildren;
    }

    /**
     * Gets the child node at specified index
     *
     * @param index Index of the child node
     * @return the child node at specified index
     */
    Node child(final int index) {
        return children[index];
    }

    /**
     * Distance of the node's children
     *
     * @param index Index of distance
     * @return distance
     */
    int distance(final int index) {
        return edgeWeights[index];
    }

    /**
     * Distance to the node passed as parameter
     *
     * @param theNode Target node
     * @return distance
     */
    int distance(final Node theNode) {
        // Matches children by identity, not equals; a node that is not a child gets distance 0.
        for (int c = 0; c < nChildren; c++) {
            if (children[c] == theNode) {
                return edgeWeights[c];
            }
        }
        return 0;
    }


    /**
     * Return child type of this node
     *
     * @return child type of this node
     */
    int childType() {
        switch (this.type) {
            case ShortestPathConfig.BIN:
                return ShortestPathConfig.BIN;

            case ShortestPathConfig.GEO:
                return ShortestPathConfig.GEO;
            case ShortestPathConfig.HYBRID:
                if (height < (ShortestPathConfig.shiftDepth * ShortestPathConfig.gen_mx)) {
                    return ShortestPathConfig.GEO;
                } else {
                    return ShortestPathConfig.BIN;
                }
            default:
                throw new IllegalStateException("uts_get_childtype(): Unknown tree type");
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal nodes hash alike.
        int result = state.hashCode();
        result = 31 * result + type;
        result = 31 * result + height;
        result = 31 * result + nChildren;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Node node = (Node) other;
        // Parent and children are not compared, so two nodes at different places with the same
        // state, type, height and child count are equal.
        boolean heightEqual = this.height == node.height;
        boolean numChildrenEqual = this.nChildren == node.nChildren;
        boolean typeEqual = this.type == node.type;
        boolean stateEqual = this.state.equals(node.state);
        return heightEqual && numChildrenEqual && typeEqual && stateEqual;
    }
}
