/*
 * Builds a dominating set of an undirected graph read from an adjacency-matrix text file, using
 * one parallel task per vertex. Each task repeats a round of steps separated by phaser barriers
 * until no white vertex is left around it. The benchmark class parses options and loads the matrix
 * into a DomSet. runIteration computes the set, and cleanupIteration writes it out, optionally
 * verifies it, and reloads the graph so the next iteration starts from fresh state. All per-vertex
 * state sits in a Vertex array that tasks read across neighbours, and writes to another vertex's
 * candidate list or clear flag go through isolated sections keyed on that vertex.
 */
package edu.belsara.hj.benchmarks.imsuite.dominatingset;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjPhaser;
import edu.belsara.hj.api.HjPhaserMode;
import edu.belsara.hj.api.HjPhaserPair;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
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
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DomSetPhaserBenchmark extends Benchmark {
    /**
     * Default matrix file: the first line holds the vertex count, then each following line is one
     * row written as single digits.
     */
    private String inputFile = "inputdominatingSet16.txt";
    //input as adjacency matrix
    private String outputFile = "outputdominatingSet.txt";
    /**
     * Set by -ver or -verify; when true, cleanupIteration runs outputVerifier after writing the
     * result.
     */
    private boolean flag = false; //no verification
    /**
     * Copied into DomSet.loadValue, where a non-zero value makes each task end with a busy loop of
     * this many steps; overridden by -lfon.
     */
    private long loadValue = 20000000L;

    // debug output flag
    private boolean dbg = false;

    /**
     * Replaced by every initializeGraph call, so each iteration works on state that no earlier run
     * has changed.
     */
    private DomSet ds;

    private DomSetPhaserBenchmark() {
    }

    public static void main(String[] args) {
        BenchmarkRunner.runBenchmark(args, new DomSetPhaserBenchmark());
    }

    @Override
    public void initialize(String[] args) throws IOException {
        // Options that take a value read args[i + 1] and then advance i past it; unrecognised
        // arguments are ignored.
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

        // The graph is loaded only after all options are parsed, so -in and -lfon affect this
        // load.
        initializeGraph();
    }

    /**
     * Allocates every per-vertex array from the count on the first line, fills the matrix row by
     * row, and then builds neighbour lists through DomSet.initialize.
     */
    private void initializeGraph() throws IOException {
        ds = new DomSet();
        // Must be copied before tasks run, since DomSet otherwise keeps its own default of zero
        // and skips the load step.
        ds.loadValue = loadValue;

        FileReader fr = new FileReader(inputFile);
        BufferedReader br = new BufferedReader(fr);
        String s = br.readLine();
        ds.nodes = Integer.parseInt(s);
        ds.adj_graph = new int[ds.nodes][ds.nodes];
        ds.vertexSet = new Vertex[ds.nodes];
        ds.domSet = new boolean[ds.nodes];
        ds.change = new boolean[ds.nodes];
        ds.rs = new Random[ds.nodes];
        ds.nval = new long[ds.nodes];

        int j = 0;
        while ((s = br.readLine()) != null) {
            for (int i = 0; i < s.length(); i++) {
                ds.adj_graph[j][i] = Character.digit(s.charAt(i), 10);
            }
            j++;
        }
        br.close();

        ds.initialize();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile);
        System.out.printf("%25s = %-10s \n", "flag", flag);
        System.out.printf("%25s = %-10s \n", "ds.loadValue", ds.loadValue);
    }

    @Override
    public void runIteration() throws SuspendableException {
        ds.createDominatingSet();
    }

    @Override
    public void cleanupIteration(boolean lastIteration, double execTimeMillis) {
        try {
            ds.printDominatingSet(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (flag) {
            ds.outputVerifier();
        }

        // Debug output sums the values each task stored through loadweight and prints them only
        // when load was applied and the sum is positive.
        if (dbg) {
            if (ds.loadValue != 0) {
                double sumval = 0;

                for (int i = 0; i < ds.nodes; i++) {
                    sumval += ds.nval[i];
                }

                if (sumval > 0) {
                    System.out.println("   Num nodes = " + ds.nodes);
                    System.out.println("   Sum of values = " + sumval);
                }
            }
        }

        // createDominatingSet consumes colors, Wv, domSet, candidate lists and random state, so
        // the graph is rebuilt here; each Random is reseeded with its vertex index, so repeated
        // iterations draw the same sequences.
        try {
            initializeGraph();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the matrix, the Vertex array and the result flags, and runs the phased rounds that
     * colour vertices and choose set members.
     */
    static class DomSet {

        /**
         * WHITE marks a vertex not yet dominated, GREY one dominated by a neighbour, and BLACK one
         * placed in the dominating set.
         */
        final int WHITE = 0;
        final int GREY = 1;
        final int BLACK = 2;

        int[][] adj_graph;
        int nodes;
        Vertex[] vertexSet;
        boolean[] domSet;
        boolean[] change;
        Random[] rs;
        /**
         * Per-vertex result of the optional load work, summed in debug mode.
         */
        long[] nval;
        long loadValue = 0;

        private DomSet() {
        }

        void initialize() {
            for (int i = 0; i < nodes; i++) {
                int j = 0, k = 0;
                vertexSet[i] = new Vertex();
                // Wv starts at one for the vertex itself plus one per 1 in its row; a row with
                // three 1s gives Wv = 4.
                vertexSet[i].Wv = 1;
                for (j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] == 1) {
                        vertexSet[i].Wv++;
                    }
                }
                vertexSet[i].color = WHITE;
                vertexSet[i].WHat = 0;
                vertexSet[i].support = 0;
                // Both lists get Wv slots, and the last slot holds the vertex itself, so later
                // loops that mean neighbours only skip entries equal to node.
                vertexSet[i].neighbours = new int[vertexSet[i].Wv];
                vertexSet[i].whiteNeighbours = new int[vertexSet[i].Wv];
                for (j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] == 1) {
                        vertexSet[i].neighbours[k] = j;
                        vertexSet[i].whiteNeighbours[k] = j;
                        k++;
                    }
                }

                vertexSet[i].neighbours[k] = i;
                vertexSet[i].whiteNeighbours[k] = i;
                // Seeding with the index makes each vertex's random draws reproducible.
                rs[i] = new Random(i);
            }

            // Second pass, run after every neighbour array exists: N2v gathers all vertices within
            // two hops, self included, and a linear scan keeps each id once.
            for (int i = 0; i < nodes; i++) {
                int count = vertexSet[i].neighbours.length;
                int j;
                for (j = 0; j < vertexSet[i].neighbours.length; j++) {
                    vertexSet[i].N2v.add(vertexSet[i].neighbours[j]);
                }
                for (j = 0; j < vertexSet[i].neighbours.length; j++) {
                    if (vertexSet[i].neighbours[j] != i) {
                        int[] retArray = getNeighborArray(vertexSet[i].neighbours[j]);
                        for (int k = 0; k < retArray.length; k++) {
                            boolean flag = false;
                            for (int l = 0; l < vertexSet[i].N2v.size(); l++) {
                                if (vertexSet[i].N2v.get(l) == retArray[k]) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag == false) {
                                vertexSet[i].N2v.add(retArray[k]);
                            }
                        }
                    }
                }
            }


        }

        /**
         * Counts up loadValue times and returns weight plus that count; with loadValue 20000000
         * and weight 5 the result is 20000005, and a zero or negative loadValue returns weight
         * unchanged.
         */
        long loadweight(long weight) {
            long j = 0;
            long i;
            for (i = 0; i < loadValue; i++) {
                j++;
            }
            return (weight + j);
        }

        /**
         * Every task registers on one phaser in signal-wait mode, and each Module1.next() marks a
         * phase boundary, so values a vertex writes in one phase are read by neighbours after the
         * barrier. A round runs in order: rounded weight, two-hop maximum, support, candidate
         * choice, candidate count, admission, highest-id tie-break, clear-flag handling, and a
         * recount of white neighbours.
         */
        void createDominatingSet() throws SuspendableException {
            Module1.finish(new HjSuspendable() {
                @Override
                public void run() throws SuspendableException {
                    final HjPhaserMode ph_mode_a = HjPhaserMode.SIG_WAIT;
                    final HjPhaser h0 = Module1.newPhaser(ph_mode_a);
                    final List<HjPhaserPair> cd0 = Arrays.asList(h0.inMode(ph_mode_a));

                    Module1.forasyncPhased(0, nodes - 1, cd0, new HjSuspendingProcedure<Integer>() {
                        @Override
                        public void apply(Integer node) throws SuspendableException {
                            // A task keeps looping while its own closed neighbourhood still
                            // contains a white vertex.
                            while (vertexSet[node].Wv != 0) {
                                boolean flag = false;
                                //compute vertex weight
                                vertexSet[node].Wtilde = (int) (Math.log(vertexSet[node].Wv) / Math.log(2));
                                int x = (int) Math.pow(2, vertexSet[node].Wtilde);
                                vertexSet[node].Wtilde = x;
                                Module1.next();

                                //compute aggregated priority
                                vertexSet[node].WHat = 0;
                                // WHat becomes the largest Wtilde among white vertices within two
                                // hops, raised to the vertex's own Wtilde if that is higher. A
                                // vertex is active only when no such vertex has a higher rounded
                                // weight.
                                for (int j = 0; j < vertexSet[node].N2v.size(); j++) {
                                    if (node != vertexSet[node].N2v.get(j)
                                            && getColor(vertexSet[node].N2v.get(j)) == WHITE) {
                                        int n2value = getWtilde(vertexSet[node].N2v.get(j));
                                        if (vertexSet[node].WHat < n2value) {
                                            vertexSet[node].WHat = n2value;
                                        }
                                    }
                                }
                                if (vertexSet[node].WHat < vertexSet[node].Wtilde) {
                                    vertexSet[node].WHat = vertexSet[node].Wtilde;
                                }

                                if (vertexSet[node].WHat == vertexSet[node].Wtilde) {
                                    vertexSet[node].active = true;
                                } else {
                                    vertexSet[node].active = false;
                                }
                                Module1.next();

                                // support counts active neighbours, plus the vertex itself if it
                                // is active.
                                vertexSet[node].support = 0;
                                for (int j = 0; j < vertexSet[node].neighbours.length; j++) {
                                    if (node != vertexSet[node].neighbours[j]
                                            && getActiveState(vertexSet[node].neighbours[j])) {
                                        vertexSet[node].support++;
                                    }
                                }

                                if (vertexSet[node].active) {
                                    vertexSet[node].support++;
                                }
                                Module1.next();

                                //compute graph support
                                vertexSet[node].Sv = 0;
                                // Sv becomes the largest support among the current white
                                // neighbours and the vertex itself.
                                for (int j = 0; j < vertexSet[node].whiteNeighbours.length; j++) {
                                    if (node != vertexSet[node].whiteNeighbours[j]
                                            && vertexSet[node].Sv < getSupport(vertexSet[node].whiteNeighbours[j])) {
                                        vertexSet[node].Sv = getSupport(vertexSet[node].whiteNeighbours[j]);
                                    }
                                }
                                if (vertexSet[node].Sv < vertexSet[node].support) {
                                    vertexSet[node].Sv = vertexSet[node].support;
                                }

                                //candidate selection
                                vertexSet[node].candidate = false;
                                // An active vertex becomes a candidate with probability 1/Sv, so
                                // Sv = 4 succeeds when the draw is at most 0.25. Sv is at least 1
                                // here because an active vertex counts itself in support.
                                if (vertexSet[node].active) {
                                    double probab = rs[node].nextDouble();
                                    double ratio = (double) 1 / vertexSet[node].Sv;
                                    if (probab <= ratio) {
                                        vertexSet[node].candidate = true;
                                    }
                                }
                                Module1.next();

                                // Cv counts candidates among the white neighbours, plus the vertex
                                // itself if it is a candidate.
                                vertexSet[node].Cv = 0;
                                for (int j = 0; j < vertexSet[node].whiteNeighbours.length; j++) {
                                    if (node != vertexSet[node].whiteNeighbours[j]
                                            && getCandidate(vertexSet[node].whiteNeighbours[j])) {
                                        vertexSet[node].Cv++;
                                    }
                                }
                                if (vertexSet[node].candidate) {
                                    vertexSet[node].Cv++;
                                }
                                Module1.next();

                                //admission policy
                                int sumCv = 0;
                                for (int j = 0; j < vertexSet[node].whiteNeighbours.length; j++) {
                                    if (node != vertexSet[node].whiteNeighbours[j]) {
                                        sumCv += getCv(vertexSet[node].whiteNeighbours[j]);
                                    }
                                }
                                sumCv += vertexSet[node].Cv;

                                // A candidate is admitted only when the Cv values summed over its
                                // white closed neighbourhood are at most three times its Wv; Wv =
                                // 4 allows a sum up to 12. Each admitted vertex posts its id into
                                // every neighbour's neighborCandidate list.
                                if (vertexSet[node].candidate && sumCv <= 3 * vertexSet[node].Wv) {

                                    for (int j = 0; j < vertexSet[node].neighbours.length; j++) {
                                        if (node != vertexSet[node].neighbours[j]) {
                                            sendneighbor(vertexSet[node].neighbours[j], node);
                                        }
                                    }
                                    vertexSet[node].domSetCandidate = true;
                                }
                                Module1.next();

                                if (vertexSet[node].domSetCandidate) {

                                    // Of the admitted vertices that posted here, the highest id
                                    // wins, so an admitted vertex joins the set only if its id is
                                    // greater than every posted neighbour id.
                                    int maxId = node;
                                    for (int j = 0; j < vertexSet[node].neighborCandidate.size(); j++) {
                                        if (maxId < vertexSet[node].neighborCandidate.get(j)) {
                                            maxId = vertexSet[node].neighborCandidate.get(j);
                                        }
                                    }

                                    //maxId is the selected one for the dominating set
                                    if (maxId == node) {
                                        domSet[node] = true;
                                        vertexSet[node].color = BLACK;
                                        // Each neighbour gets its clear flag and turns GREY if it
                                        // is still WHITE; a BLACK neighbour keeps its color.
                                        for (int j = 0; j < vertexSet[node].neighbours.length; j++) {
                                            if (node != vertexSet[node].neighbours[j]) {
                                                setClearFlag(vertexSet[node].neighbours[j]);
                                                setColor(vertexSet[node].neighbours[j]);
                                            }
                                        }
                                        vertexSet[node].cflag = true;
                                    }
                                    vertexSet[node].domSetCandidate = false;
                                }
                                // Cleared every round, whether or not the vertex was admitted, so
                                // posted ids never carry into the next round.
                                vertexSet[node].neighborCandidate.clear();
                                Module1.next();

                                //updating the node's state
                                if (vertexSet[node].cflag) {
                                    // A set cflag, from joining or from a joining neighbour,
                                    // zeroes Wv, which skips the recount below and ends this
                                    // vertex's loop.
                                    vertexSet[node].Wv = 0;
                                    vertexSet[node].cflag = false;
                                    vertexSet[node].active = false;
                                }
                                Module1.next();

                                //count remaining white vertices
                                if (vertexSet[node].Wv != 0) {
                                    // Wv and whiteNeighbours are rebuilt from the current colors,
                                    // and the self slot counts too while the vertex is WHITE.
                                    vertexSet[node].Wv = 0;
                                    for (int j = 0; j < vertexSet[node].neighbours.length; j++) {
                                        if (WHITE == getColor(vertexSet[node].neighbours[j])) {
                                            vertexSet[node].Wv++;
                                        }
                                    }
                                    int k = 0;
                                    vertexSet[node].whiteNeighbours = new int[vertexSet[node].Wv];
                                    for (int j = 0; j < vertexSet[node].neighbours.length; j++) {
                                        if (WHITE == getColor(vertexSet[node].neighbours[j])) {
                                            vertexSet[node].whiteNeighbours[k] = vertexSet[node].neighbours[j];
                                            k++;
                                        }
                                    }
                                    // With no white vertex left in its closed neighbourhood, the
                                    // vertex turns BLACK and is added to the set.
                                    if (vertexSet[node].Wv == 0) {
                                        vertexSet[node].color = BLACK;
                                        domSet[node] = true;
                                    }
                                }
                            }
                            // Load work runs once per task after its loop ends, storing the
                            // previous value plus the node id, plus the loop count.
                            if (loadValue != 0) {
                                nval[node] = loadweight(nval[node] + node);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Appends the sender's id to the target's list inside an isolated section tied to that
         * vertex, because several admitted neighbours can post to the same list in one phase.
         */
        void sendneighbor(final int npt, final int index) {
            final Vertex vertex = vertexSet[npt];
            Module2.isolated(vertex, new HjRunnable() {
                public void run() {
                    vertex.neighborCandidate.add(index);
                }
            });
        }

        /**
         * Sets the target's clear flag inside an isolated section tied to that vertex, as several
         * set members can flag the same neighbour.
         */
        void setClearFlag(final int npt) {
            final Vertex vertex = vertexSet[npt];
            Module2.isolated(vertex, new HjRunnable() {
                public void run() {
                    vertex.cflag = true;
                }
            });
        }

        void setWv(int aNode) {
            vertexSet[aNode].Wv = 0;
        }

        /**
         * Returns the vertex's own array, so a caller must only read from it.
         */
        int[] getNeighborArray(int aNode) {
            return (vertexSet[aNode].neighbours);
        }

        int getWtilde(int j) {
            return vertexSet[j].Wtilde;
        }

        boolean getActiveState(int j) {
            return vertexSet[j].active;
        }

        int getSupport(int j) {
            return vertexSet[j].support;
        }

        boolean getCandidate(int j) {
            return vertexSet[j].candidate;
        }

        int getCv(int j) {
            return vertexSet[j].Cv;
        }

        int getColor(int j) {
            return vertexSet[j].color;
        }

        /**
         * Moves only WHITE to GREY and leaves GREY and BLACK untouched.
         */
        void setColor(int j) {
            if (vertexSet[j].color == WHITE) {
                vertexSet[j].color = GREY;
            }
        }

        /**
         * Overwrites the file with each set member's index, each preceded by a newline, so the
         * file begins with an empty line.
         */
        void printDominatingSet(String fileName) throws IOException {
            Writer output = null;

            output = new BufferedWriter(new FileWriter(fileName));
            for (int i = 0; i < nodes; i++) {
                if (domSet[i]) {
                    output.write("\n" + i);
                }
            }
            output.close();
        }

        /**
         * Marks every vertex adjacent to a set member, then checks that no set member is marked
         * and that set members plus marked vertices total exactly nodes. For a path 0-1-2 with set
         * {1}, vertices 0 and 2 are marked, count is 3, and it prints Output verified.
         */
        void outputVerifier() {
            int count = 0;
            boolean flag = false;

            boolean setNodes[] = new boolean[nodes];
            for (int i = 0; i < domSet.length; i++) {
                if (domSet[i]) {
                    for (int j = 0; j < nodes; j++) {
                        if (adj_graph[i][j] == 1) {
                            setNodes[j] = true;
                        }
                    }
                }
            }

            for (int i = 0; i < domSet.length; i++) {
                // Two adjacent set members mark each other, which this loop reports.
                if (domSet[i] && setNodes[i]) {
                    System.err.println("Node " + i + " present in both sets");
                    flag = true;
                    break;
                }
            }

            for (int i = 0; i < setNodes.length; i++) {
                if (setNodes[i]) {
                    count++;
                }
                if (domSet[i]) {
                    count++;
                }
            }

            // A count below nodes means some vertex is neither in the set nor next to it.
            if (nodes != count) {
                System.err.println("Count: " + count + " nodes: " + nodes);
            }
            if (flag == false && count == nodes) {
                System.out.println("Output verified");
            }
        }
    }

    /**
     * Each vertex's task writes most of these fields, and neighbours read them after a phase
     * barrier. The exceptions are neighborCandidate and cflag, which neighbours write inside
     * isolated sections, and color, which neighbours move from WHITE to GREY.
     */
    static class Vertex {
        int[] neighbours;
        int[] whiteNeighbours;
        int Wv;
        int Wtilde;
        int WHat;
        int support;
        int Sv;
        int Cv;
        int color;
        boolean cflag;
        boolean active;
        boolean candidate;
        boolean domSetCandidate;
        /**
         * Filled once by DomSet.initialize with the two-hop closed neighbourhood and only read
         * during the rounds.
         */
        ArrayList<Integer> N2v = new ArrayList<Integer>();
        ArrayList<Integer> neighborCandidate = new ArrayList<Integer>();

        private Vertex() {
        }
    }
}
