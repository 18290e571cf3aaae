package edu.belsara.hj.benchmarks.eureka.shortestpath;

import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.eureka.util.Counter;
import edu.belsara.hj.runtime.util.ThreadLocalCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared configuration for shortest path benchmarks.
 */
public class ShortestPathConfig {

    /**
     * Indicates a binomial distribution.
     */
    protected static final int BIN = 0;

    /**
     * Indicates a geometric distribution.
     */
    protected static final int GEO = 1;

    /**
     * Indicates both binomial and geometric distributions combined.
     */
    protected static final int HYBRID = 2;

    /**
     * Geometric Distribution constant
     * Defines the shape of the tree.
     */
    protected static final int LINEAR = 0;

    /**
     * Geometric Distribution constant
     * Defines the shape of the tree.
     */
    protected static final int EXPDEC = 1;

    /**
     * Geometric Distribution constant
     * Defines the shape of the tree.
     */
    protected static final int CYCLIC = 2;

    /**
     * Geometric Distribution constant
     * Defines the shape of the tree.
     */
    protected static final int FIXED = 3;

    /**
     * Constant denoting unused integer value.
     */
    protected static final int UNSETI = -1;

    /**
     * Constant indicating unused double value.
     */
    protected static final double UNSETD = -1.0;

    /**
     * Two pi.
     */
    protected static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Only a BIN root can have more than MAXNUMCHILDREN.
     */
    protected static final int MAX_NUM_CHILDREN = 100;

    /**
     * Defines the type of binomial tree: BIN, GEO, or HYBRID
     */
    protected static int treeType = ShortestPathConfig.GEO;

    /**
     * Used for GEO and HYBRID trees only.
     */
    protected static int shape_fn = ShortestPathConfig.LINEAR;

    /**
     * For the purposes of debugging only.
     */
    protected static boolean debug = false;

    /**
     * Benchmark argument indicating whether total number of
     * nodes explored be counted or not.
     */
    protected static boolean count = false;

    /**
     * Benchmark argument denoting the tree to explore.
     */
    protected static String type = "T1";

    /**
     * Number of nodes at which each task should stop exploring.
     * Related to creation of ranges.
     */
    protected static int nodeGranularity = 1000000;

    /**
     * Check granularity.
     */
    protected static int checkGranularity = 10000;

    /**
     * Maximum height of the UTS tree.
     */
    protected static int maxHeight = 10;

    /**
     * For evenly distributing number of goals over the tree
     */
    protected static int goalRate = 10000;

    /**
     * Root branching factor.
     */
    protected static double b_0 = 4.0;

    /**
     * Root Id.
     */
    protected static int rootId = 0;

    /**
     * Branching factor for non-leaf nodes.
     * Used in BIN trees.
     */
    protected static int nonLeafBF = 4;

    /**
     * Probability of a given node being a
     * non-leaf node. Used in BIN trees.
     */
    protected static double nonLeafProb = 0.234375; // 15 / 64

    /**
     * The height above which GEO trees
     * cut off. Used in GEO and HYBRID trees.
     * DEFAULT_GEN_MAX
     */
    protected static int gen_mx = 6;

    /**
     * The fraction of the gen_mx at which the
     * GEO tree ends and the BIN tree begins.
     * Used in HYBRID trees.
     * DEFAULT_SHIFT_DEPTH
     */
    protected static double shiftDepth = 0.5;

    /**
     * Root UTS node.
     */
    protected static Node rootNode = null;

    /**
     * A set of nodes for goal
     */
    protected static List<Node> goalNodes = new ArrayList<>();

    /**
     * Counter that keeps the number of equals() calls made.
     */
    protected static ThreadLocalCounter counter = new ThreadLocalCounter();

    /**
     * Parse all command-line arguments.
     *
     * @param args Arguments to parse.
     */
    protected static void parseArgs(final String[] args) {

        // Flags that take a value read the next argument; a value flag given last throws
        // ArrayIndexOutOfBoundsException. Unknown flags are ignored.
        for (int i = 0; i < args.length; i++) {
            String loopOptionKey = args[i];

            switch (loopOptionKey) {
                case "-type":
                    i++;
                    type = args[i];
                    break;
                case "-m":
                    i++;
                    maxHeight = Integer.parseInt(args[i]);
                    break;
                case "-ng":
                    i++;
                    nodeGranularity = Integer.parseInt(args[i]);
                    break;
                case "-cg":
                    i++;
                    checkGranularity = Integer.parseInt(args[i]);
                    break;
                case "-gr":
                    i++;
                    goalRate = Integer.parseInt(args[i]);
                    break;
                case "-count":
                case "-work":
                    count = true;
                    break;
                case "-verbose":
                case "-debug":
                    debug = true;
                    break;
            }
        }
        // The tree is built only after all flags are parsed, because maxHeight and type must
        // already be set.
        long startTime = System.nanoTime();
        initialize(type);
        long endTime = System.nanoTime();

        double execTimeMillis = (endTime - startTime) / 1e6;
        System.out.printf("%25s = %-10s \n", "Tree Generation", execTimeMillis);

        startTime = System.nanoTime();
        // Goal detection needs the finished tree, so it runs after initialize has waited for all
        // tree tasks.
        addPossibleGoalNode(rootNode, new AtomicInteger(0));
        endTime = System.nanoTime();

        execTimeMillis = (endTime - startTime) / 1e6;
        System.out.printf("%25s = %-10s \n", "Goal Detection", execTimeMillis);
    }

    /**
     * Initialize gloabal state
     */
    private static void initialize(final String type) {
        // Configuration parameters
        if ("T1".equalsIgnoreCase(type)) {
            rootId = 19;
            treeType = ShortestPathConfig.GEO;
            shape_fn = ShortestPathConfig.FIXED;
            b_0 = 4;
            gen_mx = 10;
        } else if ("T1L".equalsIgnoreCase(type)) {
            rootId = 29;
            treeType = ShortestPathConfig.GEO;
            shape_fn = ShortestPathConfig.FIXED;
            b_0 = 4;
            gen_mx = 13;
        } else if ("T2".equalsIgnoreCase(type)) {
            rootId = 502;
            treeType = ShortestPathConfig.GEO;
            shape_fn = ShortestPathConfig.CYCLIC;
            b_0 = 6;
            gen_mx = 16;
        } else if ("T3".equalsIgnoreCase(type)) {
            rootId = 42;
            nonLeafProb = 0.124875;
            nonLeafBF = 8;
            treeType = ShortestPathConfig.BIN;
            b_0 = 2000;
        } else if ("T4".equalsIgnoreCase(type)) {
            rootId = 1;
            nonLeafProb = 0.234375;
            nonLeafBF = 4;
            treeType = ShortestPathConfig.HYBRID;
            shape_fn = ShortestPathConfig.LINEAR;
            b_0 = 6;
            gen_mx = 16;
        } else if ("T5".equalsIgnoreCase(type)) {
            rootId = 34;
            treeType = ShortestPathConfig.GEO;
            shape_fn = ShortestPathConfig.LINEAR;
            b_0 = 4;
            gen_mx = 20;
        } else {
            throw new IllegalStateException("Unsupported type: " + type);
        }
        // gen_mx always ends equal to maxHeight, overriding the per-type value above; with the
        // default maxHeight, T2 runs with gen_mx 10 rather than 16.
        gen_mx = maxHeight;
        ThreadPoolExecutor executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        rootNode = new Node(executorService, rootId);
        // Every submit happens inside the root constructor on this thread, because heights 0 to 2
        // are built inline and only height-3 nodes submit. Shutting down after it therefore
        // rejects no task.
        executorService.shutdown();
        // Keeps waiting until termination even if the wait is interrupted; the exception is
        // discarded.
        while (!executorService.isTerminated()) {
            try {
                executorService.awaitTermination(1, TimeUnit.DAYS);
            } catch (Exception ex) {
            }
        }
        // Each completed task is one height-3 subtree.
        System.out.printf("%25s = %-10s \n", "Tree Tasks", executorService.getCompletedTaskCount());

        List<Node> workingCopy = goalNodes = new ArrayList<>();
        for (int i = 0; i < workingCopy.size(); i++) {
            if (i % goalRate == 0) {
                Node loopNode = workingCopy.get(i);
                goalNodes.add(loopNode);
            }
        }
    }

    protected static void printArgs() {
        System.out.printf("%25s = %-10s \n", "Type", type);
        System.out.printf("%25s = %-10s \n", "Max Height", maxHeight);
        System.out.printf("%25s = %-10s \n", "Root Id", rootId);
        System.out.printf("%25s = %-10s \n", "Tree type", treeType);
        System.out.printf("%25s = %-10s \n", "Node Granularity", nodeGranularity);
        System.out.printf("%25s = %-10s \n", "Check Granularity", checkGranularity);
        System.out.printf("%25s = %-10s \n", "Total nodes", countNodes(rootNode));
        System.out.printf("%25s = %-10s \n", "Goal rate", goalRate);
        System.out.printf("%25s = %-10s \n", "# Goal Nodes", goalNodes.size());
        System.out.printf("%25s = %-10s \n", "Count", count);
        System.out.printf("%25s = %-10s \n", "debug", debug);
    }

    /**
     * Method to count nodes in the tree recursively.
     *
     * @param node Root node to start counting.
     * @return Number of nodes reachable from the root node.
     */
    private static int countNodes(final Node node) {
        int result = 0;

        // Recursion depth is bounded by maxHeight, because no node at or past it has children.
        int numChildren = node.numChildren();
        for (int n = 0; n < numChildren; n++) {
            Node childNode = node.child(n);
            result += countNodes(childNode);
        }

        return result + 1;
    }

    protected static void cleanup(final Benchmark benchmark) {
        // The counter is reported and cleared only when counting is enabled, so it accumulates per
        // iteration only in that mode.
        if (ShortestPathConfig.count) {
            long comparisons = counter.get();
            System.out.printf("%25s = %-10s \n", "Num Equals Calls", comparisons);
            benchmark.track("Comparisons", comparisons);
            counter.reset();
        }
    }

    private static Node findNode(final Node node, final AtomicInteger counter) {
        // Decrements before testing, so a start value of k returns the k-th node in pre-order
        // (1-based); 1 returns the node itself. A start value of 0 or less never reaches 0 and
        // returns null.
        counter.decrementAndGet();
        if (counter.get() == 0) {
            return node;
        }
        int numChildren = node.numChildren();
        for (int n = 0; n < numChildren; n++) {
            Node childNode = node.child(n);
            Node loopNode = findNode(childNode, counter);
            if (loopNode != null) {
                return loopNode;
            }
        }
        return null;
    }

    protected static boolean shouldCreateAsync(final Counter chunkRemaining, final Node loopNode) {
        // loopNode is ignored; a new async task is due once the chunk budget reaches zero or
        // below.
        return chunkRemaining.get() <= 0;
    }

    protected static boolean foundElement(final Node nodeToSearch) {
        if (ShortestPathConfig.count) {
            // Counts one per lookup, not one per equals call made by contains.
            counter.increment();
        }
        // contains uses Node.equals, so any node with matching state, type, height and child count
        // counts as a goal.
        return goalNodes.contains(nodeToSearch);
    }

    protected static void addPossibleGoalNode(final Node node, final AtomicInteger counter) {
        // Only nodes at maxHeight are candidates, and every goalRate-th one in pre-order becomes a
        // goal; with goalRate 10000, the 10000th, 20000th and so on.
        if (node.height == maxHeight) {
            int id = counter.incrementAndGet();
            if (id % goalRate == 0) {
                goalNodes.add(node);
                return;
            }
        }
        int numChildren = node.numChildren();
        for (int c = 0; c < numChildren; c++) {
            addPossibleGoalNode(node.child(c), counter);
        }
    }

    protected static void addChildren(final Node treeNode, final long distance, final Queue<NodeDistance> workingCopy) {
        int childCount = treeNode.numChildren();
        for (int i = 0; i < childCount; i++) {
            Node childNode = treeNode.child(i);
            // Path lengths accumulate in a long; each edge adds at most 1022.
            final long childDistance = distance + treeNode.distance(i);
            final NodeDistance nodeDistance = new NodeDistance(childNode, childDistance);
            workingCopy.offer(nodeDistance);
        }
    }

    /**
     * Drains the input and deals the elements out alternately, the 1st, 3rd, 5th to the first
     * queue and the 2nd, 4th to the second. An odd count leaves the first queue one longer.
     */
    protected static <T> Queue<T>[] split(final Queue<T> list) {
        //noinspection unchecked
        Queue<T>[] retValue = new PriorityQueue[]{new PriorityQueue<>(), new PriorityQueue<>()};
        while (!list.isEmpty()) {
            retValue[0].add(list.poll());
            if (!list.isEmpty()) {
                retValue[1].add(list.poll());
            }
        }
        return retValue;
    }

    protected static void printPath(final Node theNode) {
        StringBuilder sb = new StringBuilder("   ");
        Node loopNode = theNode;
        // Prints edge weights from the node up to the root, so they appear in reverse path order.
        while (loopNode.parent != null) {
            sb.append(loopNode.parent.distance(loopNode)).append(" ");
            loopNode = loopNode.parent;
        }
        System.out.println(sb.toString());
    }

    protected static class NodeDistance implements Comparable<NodeDistance> {
        public final Node node;
        public final long distance;

        public NodeDistance(final Node node, final long distance) {
            this.node = node;
            this.distance = distance;
        }

        @Override
        public int compareTo(final NodeDistance other) {
            // Orders only by distance; equal distances compare as 0, so a PriorityQueue returns
            // tied nodes in no fixed order.
            long distanceDiff = this.distance - other.distance;
            if (distanceDiff < 0) {
                return -1;
            } else if (distanceDiff > 0) {
                return 1;
            }

            return 0;
        }
    }
}
