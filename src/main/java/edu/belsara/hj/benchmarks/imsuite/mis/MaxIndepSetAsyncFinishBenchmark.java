/*
 * Computes a maximal independent set of an undirected graph by repeated randomized rounds, timed
 * as a benchmark. The graph is read from a file as a 0/1 adjacency matrix and turned into per-node
 * neighbor lists. Each round in misForm has nodes draw random values, then local minima join the
 * set and strip their neighbors' edges. Rounds repeat until no edges remain, then checkMark adds
 * every node never marked. cleanupIteration writes and optionally verifies the result, then
 * reloads the graph, because a run consumes the neighbor lists and set flags.
 */
package edu.belsara.hj.benchmarks.imsuite.mis;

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
import java.util.Random;

public class MaxIndepSetAsyncFinishBenchmark extends Benchmark {

    private String inputFile = "inputmis16.txt";
    private String outputFile = "outputmis.txt";
    /**
     * Set by -ver or -verify; when true, cleanupIteration runs outputVerifier on the result.
     */
    private boolean flag = false;
    /**
     * Busy-work count added per node in each parallel phase that uses it; zero turns that work off
     * entirely.
     */
    private long loadValue = 20000000;
    private boolean dbg = false;

    private MaxIndepSetAsyncFinishBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new MaxIndepSetAsyncFinishBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        // Flags that take a value (-in, -out, -lfon) also consume the next argument, so the loop
        // skips it; unrecognized arguments are ignored.
        for (int argOffset = 0; argOffset < args.length; argOffset += 1) {
            if (args[argOffset].equals("-ver") || args[argOffset].equals("-verify")) {
                flag = true;
            } else if (args[argOffset].equals("-in")) {
                inputFile = args[argOffset + 1];
                argOffset += 1;
            } else if (args[argOffset].equals("-out")) {
                outputFile = args[argOffset + 1];
                argOffset += 1;
            } else if (args[argOffset].equals("-lfon")) {
                loadValue = Long.parseLong(args[argOffset + 1]);
                argOffset += 1;
            } else if (args[argOffset].equals("-debug")) {
                dbg = true;
            }
        }

        initializeGraph();
    }

    private MaxIndepSet mis;

    /**
     * Builds a fresh MaxIndepSet with all arrays sized from the node count, so calling it again
     * discards any state left by a previous run.
     */
    private void initializeGraph() throws IOException {
        mis = new MaxIndepSet();
        mis.loadValue = loadValue;

        final FileReader fr = new FileReader(inputFile);
        final BufferedReader br = new BufferedReader(fr);
        String s;
        // The first line holds the node count; each later line j is matrix row j, one digit per
        // column.
        s = br.readLine();
        mis.nodes = Integer.parseInt(s);
        mis.adj_graph = new int[mis.nodes][mis.nodes];
        mis.misSet = new boolean[mis.nodes];
        mis.nodeSet = new Node[mis.nodes];
        mis.mark = new boolean[mis.nodes];
        mis.rs = new Random[mis.nodes];
        mis.nval = new long[mis.nodes];

        for (int j = 0; (s = br.readLine()) != null; j++) {
            for (int i = 0; i < s.length(); i++) {
                mis.adj_graph[j][i] = Character.digit(s.charAt(i), 10);
            }
        }
        br.close();
        // Must follow the matrix fill, since neighbor lists and per-node generators are derived
        // from adj_graph.
        mis.initialize();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile);
        System.out.printf("%25s = %-10s \n", "flag", flag);
        // Reads mis, so initialize must have run first.
        System.out.printf("%25s = %-10s \n", "mis.loadValue", mis.loadValue);
    }

    @Override
    public void runIteration() throws SuspendableException {

        // Each misForm round removes at least the edges of nodes that join the set, and
        // countNeighbor reports whether any edge is left.
        boolean again = true;
        while (again) {
            mis.misForm();
            again = mis.countNeighbor();
        }
        // Isolated nodes and nodes left without edges that were never marked become set members
        // here.
        mis.checkMark();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {

        try {
            mis.printMis(outputFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (flag) {
            mis.outputVerifier();
        }
        if (dbg && mis.loadValue != 0) {
            double sumval = 0;
            for (int i = 0; i < mis.nodes; i += 1) {
                sumval += mis.nval[i];
            }
            if (sumval > 0) {
                System.out.println("   Num nodes = " + mis.nodes);
                System.out.println("   Sum of values = " + sumval);
            }
        }

        // Reloading recreates the generators with the same seeds, so every iteration repeats the
        // same random draws on the same graph.
        try {
            initializeGraph();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-node state for one round: its drawn value, its current neighbors, ids queued for
     * removal, and values received from neighbors.
     */
    static class Node {

        double randomValue;
        ArrayList<Integer> neighbors = new ArrayList<Integer>();
        ArrayList<Integer> deleteQueue = new ArrayList<Integer>();
        ArrayList<Double> neighborValue = new ArrayList<Double>();

        private Node() {
        }
    }

    static class MaxIndepSet {

        int nodes; // Number of nodes in graph
        int adj_graph[][]; // Adjacency Matrix
        int Infinity = Integer.MAX_VALUE;
        boolean[] misSet; // Boolean Maximum Independent Set
        /**
         * True once a node is in the set or adjacent to a set member; unmarked nodes are added by
         * checkMark.
         */
        boolean[] mark;
        Node[] nodeSet;
        /**
         * One generator per node, seeded with its index, so results do not depend on thread
         * scheduling.
         */
        Random[] rs;
        long loadValue = 0;
        /**
         * Running busy-work totals, summed only for the debug print.
         */
        long[] nval;

        private MaxIndepSet() {
        }

        void initialize() {

            for (int i = 0; i < nodes; i++) {
                nodeSet[i] = new Node();
                for (int j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] == 1) {
                        nodeSet[i].neighbors.add(j);
                    }
                }
                // Only entries equal to 1 become edges; any other digit is treated as no edge.
                rs[i] = new Random(i);
            }
        }

        /**
         * Returns weight plus loadValue by counting up one at a time, for example weight 5 with
         * loadValue 3 gives 8; a nonpositive loadValue returns weight unchanged.
         */
        long loadweight(long weight) {
            for (long i = 0; i < loadValue; i++) {
                weight++;
            }
            return weight;
        }

        boolean countNeighbor() {
            boolean flag = false;
            for (int i = 0; i < nodes; i++) {
                if (nodeSet[i].neighbors.size() > 0) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }

        /**
         * Four parallel phases, each reading what the previous one wrote: send values, choose
         * winners and queue deletions, apply deletions, reset per-round lists.
         */
        void misForm() throws SuspendableException {

            // Appends go through isolated on the receiving node, because several senders may add
            // to the same list at once.
            Module1.forallChunked(0, nodes - 1, new HjSuspendingProcedure<Integer>() {

                @Override
                public void apply(Integer i) throws SuspendableException {
                    nodeSet[i].randomValue = rs[i].nextDouble();
                    for (int j = 0; j < nodeSet[i].neighbors.size(); j++) {
                        sendVal(nodeSet[i].randomValue, nodeSet[i].neighbors.get(j));
                    }
                }
            });

            Module1.forallChunked(0, nodes - 1, new HjSuspendingProcedure<Integer>() {

                @Override
                public void apply(Integer i) throws SuspendableException {
                    boolean flag = false;
                    // The start value is far above any nextDouble result in [0, 1), so a node that
                    // received nothing always counts as a local minimum.
                    double minId = Integer.MAX_VALUE;
                    for (int j = 0; j < nodeSet[i].neighborValue.size(); j++) {
                        if (minId > nodeSet[i].neighborValue.get(j)) {
                            minId = nodeSet[i].neighborValue.get(j);
                        }
                    }
                    // Ties fail the strict test, so two neighbors with equal values both wait for
                    // a later round.
                    if (minId > nodeSet[i].randomValue) {
                        if (nodeSet[i].neighbors.size() > 0) {
                            misSet[i] = true;
                            mark[i] = true;
                        }
                        for (int j = 0; j < nodeSet[i].neighbors.size(); j++) {
                            final int neighbor = nodeSet[i].neighbors.get(j);
                            // Marking uses isolated because two winners can share a neighbor and
                            // mark it concurrently.
                            Module2.isolated(mark, new HjRunnable() {

                                @Override
                                public void run() {
                                    mark[neighbor] = true;
                                }
                            });
                            // Removes edges on both sides: the neighbor drops i, the neighbor and
                            // each of its own neighbors drop each other, and i drops the neighbor,
                            // leaving winner and neighbor with no edges after phase three.
                            deleteEdge(neighbor, i);
                            deleteNeighbor(neighbor);
                            deleteEdge(i, neighbor);
                        }
                    }
                }
            });

            Module1.forallChunked(0, nodes - 1, new HjSuspendingProcedure<Integer>() {

                @Override
                public void apply(Integer i) throws SuspendableException {
                    if (nodeSet[i].neighbors.size() > 0) {
                        for (int j = 0; j < nodeSet[i].deleteQueue.size(); j++) {
                            int nodeDelete = nodeSet[i].deleteQueue.get(j);
                            // Each queued id removes at most one matching entry; a repeated id in
                            // the queue finds no match the second time and does nothing.
                            for (int k = nodeSet[i].neighbors.size() - 1; k >= 0; k--) {
                                if (nodeDelete == nodeSet[i].neighbors.get(k)) {
                                    nodeSet[i].neighbors.remove(k);
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            // Clearing here leaves the lists empty for the next round's sends and deletions.
            Module1.forallChunked(0, nodes - 1, new HjSuspendingProcedure<Integer>() {

                @Override
                public void apply(Integer i) throws SuspendableException {
                    nodeSet[i].deleteQueue.clear();
                    nodeSet[i].neighborValue.clear();
                    if (loadValue != 0) {
                        nval[i] = loadweight(nval[i] + i);
                    }
                }
            });
        }

        /**
         * Also runs the busy-work once more per node when loadValue is nonzero.
         */
        void checkMark() throws SuspendableException {
            Module1.forallChunked(0, nodes - 1, new HjSuspendingProcedure<Integer>() {

                @Override
                public void apply(Integer i) throws SuspendableException {
                    if (!mark[i]) {
                        misSet[i] = true;
                    }
                    if (loadValue != 0) {
                        nval[i] = loadweight(nval[i] + i);
                    }
                }
            });
        }

        /**
         * Queues sender for removal from neighbor's list instead of removing it directly, since
         * that list may still be read by other parallel tasks in the same phase.
         */
        void deleteEdge(int neighbor, int sender) {
            final Node node = nodeSet[neighbor];
            Module2.isolated(node, new HjRunnable() {

                @Override
                public void run() {
                    node.deleteQueue.add(sender);
                }
            });
        }

        void deleteNeighbor(int aNode) {
            for (int j = 0; j < nodeSet[aNode].neighbors.size(); j++) {
                int neighbor = nodeSet[aNode].neighbors.get(j);
                deleteEdge(neighbor, aNode);
                deleteEdge(aNode, neighbor);
            }
        }

        /**
         * Records value in the neighbor's received list, which phase two scans for its minimum.
         */
        void sendVal(final double value, final int neighbor) {
            final Node node = nodeSet[neighbor];
            Module2.isolated(node, new HjRunnable() {

                @Override
                public void run() {
                    node.neighborValue.add(value);
                }
            });
        }

        void printMis(String fileName) throws IOException {
            Writer output = null;
            output = new BufferedWriter(new FileWriter(fileName));
            for (int i = 0; i < misSet.length; i++) {
                if (misSet[i]) {
                    // Each index is preceded by a newline, so the file begins with an empty line.
                    output.write("\n" + i);
                }
            }
            output.close();
        }

        /**
         * Prints "Output verified" only when no two set members are adjacent in the original
         * matrix; otherwise it prints nothing.
         */
        void outputVerifier() {
            boolean flag = false;
            boolean[] setNodes = new boolean[nodes];
            for (int i = 0; i < misSet.length; i++) {
                if (misSet[i]) {
                    for (int j = 0; j < nodes; j++) {
                        if (adj_graph[i][j] == 1) {
                            setNodes[j] = true;
                        }
                    }
                }
            }
            // setNodes marks every node adjacent to some set member, so a set member found there
            // has a neighbor in the set.
            for (int i = 0; i < misSet.length; i++) {
                if (misSet[i] && setNodes[i]) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                System.out.println("Output verified");
            }
        }
    }
}
