package edu.belsara.hj.benchmarks.imsuite.mst;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a minimum spanning tree of a weighted graph read from a file by merging fragments in
 * phases: each fragment finds its lightest outgoing edge, moves its root to that edge's end and
 * joins the fragment across it; the new roots then send their id down their trees.
 */
public class MinSpanningTreeObjectIsolationBenchmark extends Benchmark {
    private String inputFile = "inputmst16.txt";
    //input as a matrix of edge weights, 0 for no edge
    private String outputFile = "outputmst.txt";
    private boolean flag = false; //no verification
    private long loadValue = 20000000L;

    // debug output flag
    private boolean dbg = false;

    private MinSpanningTree mst;

    private MinSpanningTreeObjectIsolationBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new MinSpanningTreeObjectIsolationBenchmark());
    }

    @Override
    public void initialize(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-ver") || args[i].equals("-verify")) {
                flag = true;
            } else if (args[i].equals("-in")) {
                inputFile = args[i + 1];
                i++;
            } else if (args[i].equals("-out")) {
                outputFile = args[i + 1];
                i++;
            } else if (args[i].equals("-lfon")) {
                loadValue = Long.parseLong(args[i + 1]);
                i++;
            } else if (args[i].equals("-debug")) {
                dbg = true;
            }
        }

        initializeGraph();
    }

    /**
     * The first line holds the node count; each following line is one matrix row of weights
     * separated by spaces. The graph must be connected.
     */
    private void initializeGraph() throws IOException {
        mst = new MinSpanningTree();
        mst.loadValue = loadValue;

        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        try {
            String s = br.readLine();
            mst.nodes = Integer.parseInt(s);
            mst.adj_graph = new int[mst.nodes][mst.nodes];
            mst.nodeSet = new Node[mst.nodes];
            mst.nval = new long[mst.nodes];

            int j = 0;
            while ((s = br.readLine()) != null) {
                String[] weights = s.trim().split("\\s+");
                for (int i = 0; i < weights.length; i++) {
                    mst.adj_graph[j][i] = Integer.parseInt(weights[i]);
                }
                j++;
            }
        } finally {
            br.close();
        }

        for (int i = 0; i < mst.nodes; i++) {
            mst.nodeSet[i] = new Node();
            mst.nodeSet[i].fragmentRoot = mst.Infinity;
        }
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile);
        System.out.printf("%25s = %-10s \n", "flag", flag);
        System.out.printf("%25s = %-10s \n", "mst.loadValue", mst.loadValue);
    }

    @Override
    public void runIteration() throws SuspendableException {
        mst.createSpanningTree();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        try {
            mst.printSpanningTree(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (flag) {
            mst.outputVerifier();
        }

        if (dbg) {
            if (mst.loadValue != 0) {
                double sumval = 0;

                for (int i = 0; i < mst.nodes; i++) {
                    sumval += mst.nval[i];
                }

                if (sumval > 0) {
                    System.out.println("   Num nodes = " + mst.nodes);
                    System.out.println("   Sum of values = " + sumval);
                }
            }
        }

        // The run rebuilds the tree in the nodes, so the graph is read again for the next one.
        try {
            initializeGraph();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An edge from u, inside the fragment, to v.
     */
    static class Pair {
        int u;
        int v;

        Pair(int u, int v) {
            this.u = u;
            this.v = v;
        }
    }

    /**
     * A node of a fragment's tree. Signals from other nodes land in tempStartSignal, joinSignal and
     * bluePairs, and the node's own step of a later loop takes them in; changeChild,
     * tempChangeSignal and tempTrans are only reset between phases.
     */
    static class Node {
        int fragmentRoot;
        int parent = -1;
        Pair pair;
        int startSignal;
        int tempStartSignal;
        int changeChild;
        int tempChangeSignal;
        boolean trans;
        boolean tempTrans;
        List<Integer> joinSignal = new ArrayList<Integer>();
        List<Pair> bluePairs = new ArrayList<Pair>();
        List<Integer> children = new ArrayList<Integer>();

        private Node() {
        }
    }

    static class MinSpanningTree {

        final int Infinity = Integer.MAX_VALUE;
        int nodes;
        int[][] adj_graph;
        Node[] nodeSet;
        long[] nval;
        long loadValue = 0;

        private MinSpanningTree() {
        }

        /**
         * Busy loop adding artificial work per node: returns weight plus loadValue.
         */
        long loadweight(long weight) {
            long j = 0;
            for (long i = 0; i < loadValue; i++) {
                j++;
            }
            return weight + j;
        }

        /**
         * Runs phases until one fragment spans the graph.
         */
        void createSpanningTree() throws SuspendableException {
            final int last = nodes - 1;
            Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$3(this));
            while (fragments() > 1) {
                Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$8(this));
                Module1.forallChunked(0, last, new FindMinEdge());
                Module1.forallChunked(0, last, new ChooseMinEdge());
                Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$4(this));
                final boolean[] flag = new boolean[nodes];
                Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$5(this, flag));
                Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$6(this, flag));
                // the roots left send their id down their trees, one level a round
                Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$7(this));
                boolean more = true;
                while (more) {
                    Module1.forallChunked(0, last, new TakeSignal());
                    final boolean[] check = new boolean[nodes];
                    Module1.forallChunked(0, last, new MinSpanningTreeObjectIsolationBenchmark$MinSpanningTree$9(this, check));
                    more = false;
                    for (boolean forwarded : check) {
                        more |= forwarded;
                    }
                }
            }
        }

        int fragments() {
            int count = 0;
            for (int i = 0; i < nodes; i++) {
                if (nodeSet[i].fragmentRoot == i) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Orders edges by weight, then by their ends, so that no two edges tie.
         */
        long key(int u, int v) {
            return ((long) adj_graph[u][v] * nodes + Math.min(u, v)) * nodes + Math.max(u, v);
        }

        int getFragmentRoot(int node) {
            return nodeSet[node].fragmentRoot;
        }

        void sendJoinSignal(final int from, int to) {
            final Node node = nodeSet[to];
            Module2.isolated(node, new HjRunnable() {
                public void run() {
                    node.joinSignal.add(from);
                }
            });
        }

        /**
         * A root joins its tree to the node across its chosen edge. When both roots chose the same
         * edge, the larger stays the root and the smaller joins it.
         */
        void fragmentAdd(final int node) {
            final int v = nodeSet[node].pair.v;
            if (nodeSet[node].joinSignal.contains(v) && node > v) {
                return;
            }
            nodeSet[node].parent = v;
            nodeSet[node].fragmentRoot = v;
            final Node target = nodeSet[v];
            Module2.isolated(target, new HjRunnable() {
                public void run() {
                    target.children.add(node);
                }
            });
        }

        void setSignal(int node, int value) {
            nodeSet[node].tempStartSignal = value;
        }

        /**
         * Each node offers its lightest edge to another fragment to its root.
         */
        class FindMinEdge extends HjSuspendingProcedure<Integer> {
            @Override
            public void apply(Integer i) {
                int best = -1;
                for (int j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] != 0 && getFragmentRoot(j) != nodeSet[i].fragmentRoot
                            && (best == -1 || key(i, j) < key(i, best))) {
                        best = j;
                    }
                }
                if (best != -1) {
                    final Pair pair = new Pair(i, best);
                    final Node root = nodeSet[nodeSet[i].fragmentRoot];
                    Module2.isolated(root, new HjRunnable() {
                        public void run() {
                            root.bluePairs.add(pair);
                        }
                    });
                }
                if (loadValue != 0) {
                    nval[i] = loadweight(nval[i] + i);
                }
            }
        }

        /**
         * A root takes the lightest edge offered and hands the root to that edge's end u,
         * turning the tree path from u round.
         */
        class ChooseMinEdge extends HjSuspendingProcedure<Integer> {
            @Override
            public void apply(Integer i) {
                if (!nodeSet[i].bluePairs.isEmpty()) {
                    Pair best = nodeSet[i].bluePairs.get(0);
                    for (Pair pair : nodeSet[i].bluePairs) {
                        if (key(pair.u, pair.v) < key(best.u, best.v)) {
                            best = pair;
                        }
                    }
                    int below = -1;
                    for (int x = best.u; x != -1; ) {
                        final int up = nodeSet[x].parent;
                        if (below != -1) {
                            nodeSet[x].children.remove(Integer.valueOf(below));
                            nodeSet[below].children.add(x);
                        }
                        nodeSet[x].parent = below;
                        below = x;
                        x = up;
                    }
                    nodeSet[i].fragmentRoot = best.u;
                    nodeSet[best.u].fragmentRoot = best.u;
                    nodeSet[best.u].pair = best;
                }
                if (loadValue != 0) {
                    nval[i] = loadweight(nval[i] + i);
                }
            }
        }

        /**
         * A root starts the signal; another node takes its parent's root with the signal.
         */
        class TakeSignal extends HjSuspendingProcedure<Integer> {
            @Override
            public void apply(Integer i) {
                final Node node = nodeSet[i];
                if (node.trans) {
                    node.trans = false;
                    node.startSignal = 0;
                } else if (node.tempStartSignal == 0) {
                    node.startSignal = 0;
                    node.fragmentRoot = nodeSet[node.parent].fragmentRoot;
                }
                if (loadValue != 0) {
                    nval[i] = loadweight(nval[i] + i);
                }
            }
        }

        void printSpanningTree(String fileName) throws IOException {
            Writer output = new BufferedWriter(new FileWriter(fileName));
            for (int i = 0; i < nodes; i++) {
                output.write("\n Node " + i + "\t: Parent " + nodeSet[i].parent);
            }
            output.close();
        }

        /**
         * Prints the tree's weight, and "Output verified" when the parents join every node along
         * edges of the graph to one root.
         */
        void outputVerifier() {
            long weight = 0;
            int roots = 0;
            boolean flag = false;
            for (int i = 0; i < nodes; i++) {
                int p = nodeSet[i].parent;
                if (p == -1) {
                    roots++;
                } else if (adj_graph[i][p] == 0) {
                    flag = true;
                } else {
                    weight += adj_graph[i][p];
                }
                int x = i;
                for (int k = 0; k < nodes && nodeSet[x].parent != -1; k++) {
                    x = nodeSet[x].parent;
                }
                if (nodeSet[x].parent != -1) {
                    flag = true;
                }
            }
            System.out.println("Tree weight = " + weight);
            if (!flag && roots == 1) {
                System.out.println("Output verified");
            }
        }
    }
}
