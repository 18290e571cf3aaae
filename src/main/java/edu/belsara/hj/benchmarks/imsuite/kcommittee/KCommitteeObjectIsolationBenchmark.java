/*
 * Assigns every node of a graph read from a file to a committee, which the verifier accepts when
 * no committee has more than K members. Each outer round does three things: polling floods the
 * lowest value among uncommitted nodes, selection routes invitations from leaders, and clear
 * resets the per-round state. initialize parses flags and loads the graph into kc. runIteration
 * then calls polling, selection and clear K times, and finishes with selfCommittee. Each of these
 * is a chain of forallChunked passes over every node index, sharing the nodeSet arrays, and each
 * can pause and be re-entered through its Fiber, saving its stage and round or k in a State.
 * cleanupIteration writes the result, optionally verifies it, and reloads the graph so the next
 * iteration starts from the file again.
 */
package edu.belsara.hj.benchmarks.imsuite.kcommittee;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Holds the flags and file paths and owns the single KCommittee kc, which initializeGraph replaces
 * before every iteration.
 */
public class KCommitteeObjectIsolationBenchmark extends Benchmark {

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new KCommitteeObjectIsolationBenchmark());
    }
    /**
     * Set by -ver or -verify; when true, cleanupIteration runs outputVerifier after each
     * iteration.
     */
    private boolean flag;
    private String inputFile;
    private String outputFile;
    /**
     * Copied into kc.loadValue. Zero skips the loadweight counting and the nval sum printout. Any
     * other value makes every per-node step count up to it.
     */
    private long loadValue;
    private KCommittee kc;
    /**
     * Static and shared by all code here, and overwritten from the second line of the input file
     * on every initializeGraph, so the default of 6 only holds until the first load. It sets the
     * number of outer rounds in runIteration and the K - 1 flooding rounds inside polling and
     * selection.
     */
    static int K = 6;

    private KCommitteeObjectIsolationBenchmark() {
        inputFile = "inputkcommitte16.txt";
        outputFile = "outputkcommitte.txt";
        flag = false;
        loadValue = 20000000;
    }

    @Override
    public void initialize(final String[] args) throws IOException {

        // A flag that takes a value reads args[i + 1] and then skips it. Unrecognised arguments
        // are ignored, and a value that is not a number makes Long.parseLong throw
        // NumberFormatException.
        for (int i = 0; i < args.length; i++) //Arguments parsed
        {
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
            }

        }
        // The graph is loaded only after every flag is read, so -in and -lfon apply to it.
        initializeGraph();

    } // end initialize()

    /**
     * Reads in the file and sets up the graph.
     */
    private void initializeGraph() throws IOException {
        // A fresh KCommittee is built on each load, so nval starts at zero and every node list
        // starts empty.
        kc = new KCommittee();
        kc.loadValue = loadValue;
        FileReader fr = new FileReader(inputFile);
        BufferedReader br = new BufferedReader(fr);
        // Expected layout: the node count n, then K, then one row of n digit characters per node
        // ending at a line holding a single space, then one integer per node until end of file.
        // The row 0101, for example, gives that node the neighbours 1 and 3.
        String s = br.readLine();
        kc.nodes = Integer.parseInt(s);
        s = br.readLine();
        K = Integer.parseInt(s);
        kc.adj_graph = new int[kc.nodes][kc.nodes];
        kc.min_val = new int[kc.nodes];
        kc.nodeSet = new Node[kc.nodes];
        kc.nval = new long[kc.nodes];
        int j = 0;
        while (!(s = br.readLine()).equals(" ")) {
            for (int i = 0; i < s.length(); i++) {
                // Character.digit gives -1 for a non-digit character, and initialize treats only
                // cells equal to 1 as edges.
                kc.adj_graph[j][i] = Character.digit(s.charAt(i), 10);
            }
            j++;
        }
        j = 0;
        while ((s = br.readLine()) != null) {
            // min_val[j] becomes node j's val, the value nodes compete on; lower wins.
            kc.min_val[j] = Integer.parseInt(s);
            j++;
        }
        br.close();
        // Must come after adj_graph and min_val are filled, because it derives the neighbour lists
        // and vals from them.
        kc.initialize();
    }

    @Override
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile);
        System.out.printf("%25s = %-10s \n", "flag", flag);
        System.out.printf("%25s = %-10s \n", "kc.loadValue", kc.loadValue);
    }
    /**
     * One (sender id, value) pair flooded during polling. After clear() it holds from -1 and
     * Integer.MAX_VALUE, which any real value beats in the strict less-than comparisons used
     * later.
     */
    static class Message {
        int from;
        int value;

        void setData(int from, int value) {//set the value as per round
            this.from = from;
            this.value = value;
        } // end setData()

        void clear() {
            from = -1;
            value = Integer.MAX_VALUE;
        } // end clear()

        private Message() {
        }
    }

    /**
     * An offer from leader from to node to, carrying the leader's value. Copies are forwarded
     * between neighbours, and the addressed node keeps the one with the lowest leaderVal.
     */
    static class Invitation {
        int from;
        int to;
        int leaderVal;

        void clear() {
            from = -1;
            to = -1;
            leaderVal = Integer.MAX_VALUE;
        } // end clear()
    }

    /**
     * Per-node state shared between passes. committee -1 means not yet assigned, and leader starts
     * as the node itself. minActiveHolder and tempInvitationHolder are inboxes filled by other
     * nodes' passes, while invitationHolder holds the invitations this node forwards in the next
     * round.
     */
    static class Node {

        int val;
        int leader;
        int committee;
        int[] neighbors;
        Message minActive = new Message();
        Invitation invitation = new Invitation();
        ArrayList<Invitation> invitationHolder = new ArrayList<Invitation>();
        ArrayList<Invitation> tempInvitationHolder = new ArrayList<Invitation>();
        ArrayList<Message> minActiveHolder = new ArrayList<Message>();

        private Node() {
        }
    }

    /**
     * Holds the graph and all node state. Each phase method runs its passes one after another, so
     * a pass only reads what the previous pass has finished writing.
     */
    static class KCommittee {

        int nodes;
        int[][] adj_graph;
        int min_val[];
        /**
         * Integer.MAX_VALUE, used as "no value" for the minActive of committed nodes and as the to
         * of a node left without an invitation.
         */
        int Null = Integer.MAX_VALUE;
        long loadValue;
        /**
         * Per-node load counters, changed only when loadValue is nonzero and summed by
         * cleanupIteration.
         */
        long[] nval;
        Node[] nodeSet;

        private KCommittee() {
            loadValue = 0;
        }
        public static final boolean $isWoven = true;

        void initialize() {
            // Neighbours are counted first so the array gets its exact size, then a second scan
            // fills it in ascending index order; the row 0110 gives count 2 and neighbours {1, 2}.
            for (int i = 0; i < nodes; i++) {
                int count = 0;
                nodeSet[i] = new Node();
                nodeSet[i].leader = i;
                nodeSet[i].committee = -1;
                nodeSet[i].val = min_val[i];
                for (int j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] == 1) {
                        count++;
                    }

                }
                nodeSet[i].neighbors = new int[count];
                count = 0;
                for (int j = 0; j < nodes; j++) {
                    if (adj_graph[i][j] == 1) {
                        nodeSet[i].neighbors[count] = j;
                        count++;
                    }

                }
                // Both ends start at -1, so the final selection pass cannot match to == i before
                // an invitation is picked.
                nodeSet[i].invitation.from = -1;
                nodeSet[i].invitation.to = -1;
            }
        } // end initialize()

        /**
         * Counts j up to loadValue one step at a time and returns weight + loadValue, so its cost
         * grows linearly with loadValue. With loadValue 3, node 2 and nval[2] = 4, the call gets 6
         * and returns 9, so each pass adds i + loadValue to nval[i].
         */
        long loadweight(long weight) {

            long j = 0;
            for (long i = 0; i < loadValue; i++) {
                j = j + 1;
            }
            weight = j + weight;
            return weight;

        }

        /**
         * This plain overload only calls KilimTask.errNotWoven; the work is done in the Fiber
         * overload.
         */
        void clear() throws SuspendableException {
            KilimTask.errNotWoven();
        } // end clear()
        
        /**
         * Resets each node's minActive, invitation and minActiveHolder between outer rounds, while
         * leader and committee carry over. pc 0 builds the pass; pc 1 is the re-entry after a
         * pause.
         */
        void clear(Fiber _fiber) throws SuspendableException {
            int start;
            int end;
            HjSuspendingProcedure<Integer> body;
            switch (_fiber.pc) {
                case 0:
                    start = 0;
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            nodeSet[i].minActive.clear();
                            nodeSet[i].invitation.clear();
                            nodeSet[i].minActiveHolder.clear();

                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
                default:
                    _fiber.wrongPC();
                case 1:
                    // resuming: the fiber restores the paused call's own state
                    start = 0;
                    end = 0;
                    body = null;
                    break;
            }
            Module1.forallChunked(start, end, body, _fiber.down());
            // up() returning 2 means the pass paused, so a State with pc 1 is saved for re-entry.
            // Every other result returns, since this pass is the last step.
            switch (_fiber.up()) {
                case 2: {
                    State s = new State();
                    s.self = this;
                    s.pc = 1;
                    _fiber.setState(s);
                    return;
                }
                case 3:
                    return;
                default:
                    return;
            }
        }


        void polling() throws SuspendableException {
            KilimTask.errNotWoven();
        } // end polling()
        
        /**
         * Stage 0 seeds minActive. Each round is stage 1, which runs the send pass and builds the
         * min pass, then stage 2, which runs the min pass and increments round. Stage 3 runs the
         * leader update and returns. With K = 3 the order is seed, send, min, send, min, leader,
         * so minActive ends as the lowest value within K - 1 hops. pc values 1 to 4 resume stages
         * 0 to 3, repeating the interrupted pass.
         */
        void polling(Fiber _fiber) throws SuspendableException {
            int round = 0;
            int stage;
            int end = 0;
            HjSuspendingProcedure<Integer> body = null;
            // a resumed call is repeated with an empty range and no body; the fiber restores its state
            switch (_fiber.pc) {
                case 0:
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            if (nodeSet[i].committee == -1) {
                                // Uncommitted nodes bid their own (id, val). Committed nodes hold
                                // (-1, Null), so they never win themselves but still relay smaller
                                // values from neighbours in later rounds.
                                nodeSet[i].minActive.setData(i, nodeSet[i].val);
                            } else {
                                nodeSet[i].minActive.setData(-1, Null);
                            }

                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 0;
                    break;
                default:
                    _fiber.wrongPC();
                case 1:
                    stage = 0;
                    break;
                case 2:
                    stage = 1;
                    break;
                case 3:
                    stage = 2;
                    break;
                case 4:
                    stage = 3;
                    break;
            }
            while (true) {
                switch (stage) {
                    case 0:
                        // round is set to 0 only after seeding finishes; on a pause, State pc 1
                        // brings the call back to this stage.
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 2: {
                                State s = new State();
                                s.self = this;
                                s.pc = 1;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        round = 0;
                        break;
                    case 1:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 1:
                                // A result of 1 means this frame was re-entered, so round, which
                                // was reset to 0 on entry, is restored from the saved S_I.
                                round = ((S_I) _fiber.curState).f0;
                                break;
                            case 2: {
                                S_I s = new S_I();
                                s.self = this;
                                s.f0 = round;
                                s.pc = 2;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        end = nodes - 1;
                        body = new HjSuspendingProcedure<Integer>() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                                Message ms = null;
                                // Starts from the node's own candidate and keeps a received
                                // message only if it is strictly lower. Scanning from the end
                                // means the last of several equal values wins: own (5, 7) with
                                // holder [(2, 3), (4, 3)] gives minId 4 and minValue 3.
                                int minValue = nodeSet[i].minActive.value;
                                int minId = nodeSet[i].minActive.from;
                                for (int j = nodeSet[i].minActiveHolder.size() - 1; j >= 0; j--) {
                                    ms = nodeSet[i].minActiveHolder.get(j);
                                    if (ms.value < minValue) {
                                        minValue = ms.value;
                                        minId = ms.from;
                                    }
                                }

                                // The inbox is emptied so the next round's messages are not mixed
                                // with this round's.
                                nodeSet[i].minActiveHolder.clear();
                                nodeSet[i].minActive.setData(minId, minValue);

                                if (loadValue != 0) {
                                    nval[i] = loadweight(nval[i] + (long) i);
                                }
                            }

                            public void apply(Integer i) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        stage = 2;
                        continue;
                    case 2:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 1:
                                round = ((S_I) _fiber.curState).f0;
                                break;
                            case 2: {
                                S_I s = new S_I();
                                s.self = this;
                                s.f0 = round;
                                s.pc = 3;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        // round counts finished send and min rounds; the check below chooses
                        // between another round and the leader update.
                        round++;
                        break;
                    default:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 2: {
                                State s = new State();
                                s.self = this;
                                s.pc = 4;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                }
                // start the next round, or finish with the leader update
                if (round < K - 1) {
                    // round < K - 1 allows rounds 0 to K - 2, giving K - 1 rounds in all. With K =
                    // 1, the leader update runs straight after seeding.
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            for (int j = 0; j < nodeSet[i].neighbors.length; j++) {
                                // Sends the same minActive to every neighbour, where it is
                                // appended to that neighbour's minActiveHolder for the next min
                                // pass.
                                sendMinActive(nodeSet[i].neighbors[j], nodeSet[i].minActive.from, nodeSet[i].minActive.value);
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 1;
                } else {
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            // Compares with the val of the current leader and switches only when
                            // strictly lower. A node whose own val is the minimum found therefore
                            // stays its own leader.
                            if (nodeSet[i].minActive.value < getLeaderValue(nodeSet[i].leader)) {
                                nodeSet[i].leader = nodeSet[i].minActive.from;
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 3;
                }
            }
        }

        void selection() throws SuspendableException {
            KilimTask.errNotWoven();
        } // end selection()
        
        /**
         * Nodes that are their own leader invite the node polling found. Each round is three
         * stages: stage 1 forwards held invitations to neighbours, stage 2 merges the received
         * ones without duplicates, and stage 3 lets each node take those addressed to it, keeping
         * the lowest leaderVal. Stage 4 runs the final pass, which sets committee from the chosen
         * invitation. pc values 1 to 5 resume stages 0 to 4.
         */
        void selection(Fiber _fiber) throws SuspendableException {
            int round = 0;
            int stage;
            int end = 0;
            HjSuspendingProcedure<Integer> body = null;
            // a resumed call is repeated with an empty range and no body; the fiber restores its state
            switch (_fiber.pc) {
                case 0:
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            if (nodeSet[i].leader == i) {
                                Invitation inv = new Invitation();
                                inv.from = i;
                                // minActive.from is -1 when no uncommitted node was reached, and
                                // then no node ever matches the invitation. With K = 1 no pick
                                // pass runs, so no node joins here and selfCommittee later covers
                                // them.
                                inv.to = nodeSet[i].minActive.from;
                                inv.leaderVal = nodeSet[i].val;
                                nodeSet[i].invitationHolder.add(inv);
                            }

                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 0;
                    break;
                default:
                    _fiber.wrongPC();
                case 1:
                    stage = 0;
                    break;
                case 2:
                    stage = 1;
                    break;
                case 3:
                    stage = 2;
                    break;
                case 4:
                    stage = 3;
                    break;
                case 5:
                    stage = 4;
                    break;
            }
            while (true) {
                switch (stage) {
                    case 0:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 2: {
                                State s = new State();
                                s.self = this;
                                s.pc = 1;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        round = 0;
                        break;
                    case 1:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 1:
                                round = ((S_I) _fiber.curState).f0;
                                break;
                            case 2: {
                                S_I s = new S_I();
                                s.self = this;
                                s.f0 = round;
                                s.pc = 2;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        end = nodes - 1;
                        body = new HjSuspendingProcedure<Integer>() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                                // The first received invitation is added without a check; the rest
                                // are added only if no held one has the same from and to. A temp
                                // list of [(0→3), (0→3), (1→4)] with an empty holder leaves
                                // [(0→3), (1→4)].
                                if (nodeSet[i].tempInvitationHolder.size() > 0) {
                                    nodeSet[i].invitationHolder.add(nodeSet[i].tempInvitationHolder.get(0));
                                }
                                boolean flag = false;
                                Invitation invite = new Invitation();
                                Invitation cinvite = new Invitation();
                                // keep only invitations not already held
                                for (int j = 1; j < nodeSet[i].tempInvitationHolder.size(); j++) {
                                    flag = false;
                                    invite = nodeSet[i].tempInvitationHolder.get(j);
                                    for (int k = 0; k < nodeSet[i].invitationHolder.size(); k++) {
                                        cinvite = nodeSet[i].invitationHolder.get(k);
                                        if (cinvite.from == invite.from && cinvite.to == invite.to) {
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if (!flag) {
                                        nodeSet[i].invitationHolder.add(invite);
                                    }
                                }
                                // The inbox is emptied so the next forward pass starts fresh.
                                nodeSet[i].tempInvitationHolder.clear();
                                if (loadValue != 0) {
                                    nval[i] = loadweight(nval[i] + (long) i);
                                }
                            }

                            public void apply(Integer i) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        stage = 2;
                        continue;
                    case 2:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 1:
                                round = ((S_I) _fiber.curState).f0;
                                break;
                            case 2: {
                                S_I s = new S_I();
                                s.self = this;
                                s.f0 = round;
                                s.pc = 3;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        end = nodes - 1;
                        body = new HjSuspendingProcedure<Integer>() {
                            public static final boolean $isWoven = true;

                            @Override
                            public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                                boolean flag = false;
                                // Only nodes holding invitations update invitation; a node with an
                                // empty holder keeps what an earlier pick pass or clear left.
                                if (nodeSet[i].invitationHolder.size() > 0) {
                                    Invitation invite = new Invitation();
                                    int mn = Integer.MAX_VALUE;
                                    int ifrom = -1;
                                    // take the invitations addressed to this node, remembering the lowest leader value
                                    for (int j = nodeSet[i].invitationHolder.size() - 1; j >= 0; j--) {
                                        invite = nodeSet[i].invitationHolder.get(j);
                                        if (invite.to == i) {
                                            if (invite.leaderVal < mn) {
                                                mn = invite.leaderVal;
                                                ifrom = invite.from;
                                            }
                                            // Removing by index during the backward scan keeps the
                                            // remaining indices valid, and invitations taken here
                                            // are not forwarded again. Among equal leaderVals the
                                            // last in the list wins: [(0→2, 5), (1→2, 5)] for node
                                            // 2 gives ifrom 1.
                                            nodeSet[i].invitationHolder.remove(j);
                                            flag = true;
                                        }
                                    }
                                    if (flag) {
                                        nodeSet[i].invitation.from = ifrom;
                                        nodeSet[i].invitation.to = i;
                                        nodeSet[i].invitation.leaderVal = mn;
                                    } else {
                                        // This replaces whatever an earlier round stored, so the
                                        // decision comes from the last pick pass that saw a
                                        // non-empty holder.
                                        nodeSet[i].invitation.from = -1;
                                        nodeSet[i].invitation.to = Null;
                                        nodeSet[i].invitation.leaderVal = -1;
                                    }
                                }
                                if (loadValue != 0) {
                                    nval[i] = loadweight(nval[i] + (long) i);
                                }
                            }

                            public void apply(Integer i) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        stage = 3;
                        continue;
                    case 3:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 1:
                                round = ((S_I) _fiber.curState).f0;
                                break;
                            case 2: {
                                S_I s = new S_I();
                                s.self = this;
                                s.f0 = round;
                                s.pc = 4;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        round++;
                        break;
                    default:
                        Module1.forallChunked(0, end, body, _fiber.down());
                        switch (_fiber.up()) {
                            case 2: {
                                State s = new State();
                                s.self = this;
                                s.pc = 5;
                                _fiber.setState(s);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                return;
                        }
                }
                // start the next round, or finish by joining the committees
                if (round < K - 1) {
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            Invitation invite = new Invitation();
                            // Every held invitation goes to every neighbour, and then the holder
                            // is emptied, so after this pass the invitations live only in the
                            // neighbours' temp lists until the merge pass.
                            for (int j = 0; j < nodeSet[i].invitationHolder.size(); j++) {
                                invite = nodeSet[i].invitationHolder.get(j);
                                for (int k = 0; k < nodeSet[i].neighbors.length; k++) {
                                    sendInvitation(nodeSet[i].neighbors[k], invite.from, invite.to, invite.leaderVal);
                                }
                            }
                            nodeSet[i].invitationHolder.clear();
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }

                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 1;
                } else {
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            // A node joins only if its final invitation is addressed to it, taking
                            // the inviting leader's id as its committee.
                            if (nodeSet[i].invitation.to == i) {
                                nodeSet[i].committee = nodeSet[i].invitation.from;
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    stage = 4;
                }
            }
        }

        void selfCommittee() throws SuspendableException {
            KilimTask.errNotWoven();
        } // end selfCommittee()
        
        /**
         * Any node still at -1 becomes its own committee. After this every committee id is a node
         * index, which outputVerifier needs.
         */
        void selfCommittee(Fiber _fiber) throws SuspendableException {
            int start;
            int end;
            HjSuspendingProcedure<Integer> body;
            switch (_fiber.pc) {
                case 0:
                    start = 0;
                    end = nodes - 1;
                    body = new HjSuspendingProcedure<Integer>() {
                        public static final boolean $isWoven = true;

                        @Override
                        public void apply(Integer i, Fiber _fiber) throws SuspendableException {
                            if (nodeSet[i].committee == -1) {
                                nodeSet[i].committee = i;
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + (long) i);
                            }
                        }

                        public void apply(Integer i) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
                default:
                    _fiber.wrongPC();
                case 1:
                    // resuming: the fiber restores the paused call's own state
                    start = 0;
                    end = 0;
                    body = null;
                    break;
            }
            Module1.forallChunked(start, end, body, _fiber.down());
            switch (_fiber.up()) {
                case 2: {
                    State s = new State();
                    s.self = this;
                    s.pc = 1;
                    _fiber.setState(s);
                    return;
                }
                case 3:
                    return;
                default:
                    return;
            }
        }


        /**
         * Writes one line per node to fileName, replacing any earlier contents.
         */
        void printCommittee(String fileName) throws IOException {

            Writer output = new BufferedWriter(new FileWriter(fileName));
            for (int i = 0; i < nodes; i++) {
                output.write("\n Node " + i + "\t: Committee " + nodeSet[i].committee);
            }
            output.close();

        } // end printCommittee()

        /**
         * Returns the val of the given node; callers pass a leader id to get that leader's value.
         */
        int getLeaderValue(int aNode) {
            return nodeSet[aNode].val;

        } // end getLeaderValue()

        /**
         * A new Message is made for each send, so later changes to the sender's minActive do not
         * alter what was delivered. Bodies for several nodes can target the same neighbour, so the
         * append is wrapped in Module2.isolated on that neighbour.
         */
        void sendMinActive(int neighbor, int from, int value) {
            final Message ms = new Message();
            ms.setData(from, value);
            final Node node = nodeSet[neighbor];
            Module2.isolated(node, new HjRunnable() {

                @Override
                public void run() {
                    node.minActiveHolder.add(ms);
                }
            });
        } // end sendMinActive()
        
        /**
         * Delivers into tempInvitationHolder rather than invitationHolder, so the merge pass can
         * drop duplicates before anything is forwarded again.
         */
        void sendInvitation(int aNode, int from, int to, int leaderVal) {

            final Invitation invite = new Invitation();
            invite.from = from;
            invite.to = to;
            invite.leaderVal = leaderVal;
            final Node node = nodeSet[aNode];
            Module2.isolated(node, new HjRunnable() {

                public void run() {
                    node.tempInvitationHolder.add(invite);
                }
            });
        } // end sendInvitation()

        /**
         * Counts members per committee id, using the id as an array index, so every committee must
         * already be in 0..nodes-1. It prints "Output verified" only when no count exceeds K;
         * otherwise it prints nothing.
         */
        void outputVerifier() {
            int id = -1;
            int min = Integer.MAX_VALUE;
            int alead = -1;
            boolean flag = false;
            int[] nodeComm = new int[nodes];
            int i;
            for (i = 0; i < nodes; i++) {
                nodeComm[nodeSet[i].committee] = nodeComm[nodeSet[i].committee] + 1;
            }
            for (i = 0; i < nodes; i++) {
                // With K = 2 and committees [0, 0, 0, 3], nodeComm[0] is 3, so the loop stops and
                // no message is printed.
                if (nodeComm[i] > K) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                System.out.println("Output verified");
            }
        } // end outputVerifier()
    }

    /**
     * Runs K outer rounds of polling, selection and clear, counted by k, then selfCommittee; with
     * K = 2 that is seven calls. pc values 1 to 4 resume at the paused call, with the committee
     * object taken back from the fiber.
     */
    @Override
     public void runIteration(Fiber _fiber) throws SuspendableException {
        int k = 0;
        int stage;
        KCommittee callee = null;
        // on resumption the paused call is repeated on the committee saved by the fiber
        switch (_fiber.pc) {
            case 0:
                stage = 0;
                break;
            default:
                _fiber.wrongPC();
            case 1:
                callee = (KCommittee) _fiber.getCallee();
                stage = 1;
                break;
            case 2:
                callee = (KCommittee) _fiber.getCallee();
                stage = 2;
                break;
            case 3:
                callee = (KCommittee) _fiber.getCallee();
                stage = 3;
                break;
            case 4:
                callee = (KCommittee) _fiber.getCallee();
                stage = 4;
                break;
        }
        while (true) {
            switch (stage) {
                case 0:
                    callee = kc;
                    // Stage 0 is the loop test: go to polling while k < K, otherwise go to
                    // selfCommittee.
                    stage = k < K ? 1 : 4;
                    continue;
                case 1:
                    callee.polling(_fiber.down());
                    switch (_fiber.up()) {
                        case 1:
                            // A result of 1 means this frame was re-entered, so k is restored from
                            // the saved S_I instead of its reset value 0.
                            k = ((S_I) _fiber.curState).f0;
                            break;
                        case 2: {
                            S_I s = new S_I();
                            s.self = this;
                            s.f0 = k;
                            s.pc = 1;
                            _fiber.setState(s);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    callee = kc;
                    stage = 2;
                    continue;
                case 2:
                    callee.selection(_fiber.down());
                    switch (_fiber.up()) {
                        case 1:
                            k = ((S_I) _fiber.curState).f0;
                            break;
                        case 2: {
                            S_I s = new S_I();
                            s.self = this;
                            s.f0 = k;
                            s.pc = 2;
                            _fiber.setState(s);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    callee = kc;
                    stage = 3;
                    continue;
                case 3:
                    callee.clear(_fiber.down());
                    switch (_fiber.up()) {
                        case 1:
                            k = ((S_I) _fiber.curState).f0;
                            break;
                        case 2: {
                            S_I s = new S_I();
                            s.self = this;
                            s.f0 = k;
                            s.pc = 3;
                            _fiber.setState(s);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                    // k advances only after clear has finished, so a pause inside clear repeats
                    // that round's clear and not the next polling.
                    k++;
                    stage = 0;
                    continue;
                default:
                    callee.selfCommittee(_fiber.down());
                    switch (_fiber.up()) {
                        case 2: {
                            State s = new State();
                            s.self = this;
                            s.pc = 4;
                            _fiber.setState(s);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * This overload only calls KilimTask.errNotWoven; iterations run through the Fiber overload.
     */
    @Override
     public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // The output file is rewritten after every iteration, and write errors are printed rather
        // than passed on.
        try {
            kc.printCommittee(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (flag) {
            kc.outputVerifier();
        }
        if (kc.loadValue != 0) {
            double sumval = 0.0;

            for (int i = 0; i < kc.nodes; i++) {
                sumval = sumval + (double) kc.nval[i];
            }

            // Each nval entry only grows when loadValue is nonzero, so the sum is printed only
            // when some pass added to it.
            if (sumval > 0.0) {
                System.out.println("   Num nodes = " + kc.nodes);
                System.out.println("   Sum of values = " + sumval);
            }
        }
        try {
            // Re-reading the file replaces kc, and with it every node's committee, leader and
            // lists, and also resets K, so each iteration starts from the same input.
            initializeGraph();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public static final boolean $isWoven = true;

} // end KCommitteeObjectIsolationBenchmark
