/*
 * Builds a breadth-first spanning tree of a graph read from a text adjacency matrix, adding one
 * tree level per round, and runs it as a resumable benchmark iteration. The benchmark class parses
 * options, loads the graph into a BFS object and drives it through runIteration, a step machine
 * that in each round calls broadCast, joinMessage and joinTree. It stops when foundCheck sees no
 * newly attached node, and otherwise calls echoReply once per level and then reset before
 * advancing cPhase. Every step shares the BFS object's per-node Node records, which pass messages
 * through sendMessage, tempHolder and the temporary signal fields. cleanupIteration writes the
 * parent-child pairs, optionally verifies them, and then reloads the graph so the next iteration
 * starts again from round zero.
 */
package edu.belsara.hj.benchmarks.imsuite.dijkstra;

import edu.belsara.hj.Module1;
import edu.belsara.hj.Module2;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjRunnable;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedure;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_I2;
import edu.belsara.kilim.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Benchmark driver that holds the command-line options and the single BFS instance every step of
 * an iteration works on.
 */
public class BfsDijkstraSimtBenchmark extends Benchmark {
    /**
     * Default input and output paths; -in and -out replace them.
     */
    private String inputFile = "inputbfsDijkstra16.txt";
    private String outputFile = "outputbfsDijkstra.txt";
    /**
     * Set by -ver or -verify; it makes cleanupIteration run outputVerifier after writing the tree.
     */
    private boolean flag = false;
    /**
     * Number of busy-loop iterations loadweight runs per node per step, copied into BFS; -lfon
     * overrides it and 0 turns the extra work off entirely.
     */
    private long loadValue = 20000000L;
    /**
     * Set by -debug; it enables printing the sum of nval after each iteration.
     */
    private boolean dbg = false;
    /**
     * Replaced by a new instance in initializeGraph at setup and again after every iteration.
     */
    private BFS bfs;
    public static final boolean $isWoven = true;

    private BfsDijkstraSimtBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new BfsDijkstraSimtBenchmark());
    }

    /**
     * Selects the simt runtime, reads the options and then loads the graph. An option that takes a
     * value reads the next argument and skips over it, so such an option given last throws
     * ArrayIndexOutOfBoundsException; unknown arguments are ignored.
     */
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.setProperty("simt");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-ver") || args[i].equals("-verify")) {
                flag = true;
            } else if (args[i].equals("-in")) {
                inputFile= args[i + 1];
                i++;
            } else if (args[i].equals("-out")) {
                outputFile= args[i + 1];
                i++;
            } else if (args[i].equals("-lfon")) {
                // A non-numeric value here throws NumberFormatException.
                loadValue = Long.parseLong(args[i + 1]);
                i++;
            } else if (args[i].equals("-debug")) {
                dbg = true;
            }
        }
        initializeGraph();
    }

    /**
     * Creates a new BFS on every call, so the round counter, tree links and messages left over
     * from a previous iteration are dropped.
     */
    private void initializeGraph() throws IOException {
        bfs = new BFS();
        bfs.loadValue= loadValue;
        // Read the graph: node count, root, then one adjacency row per line
        final FileReader fr = new FileReader(inputFile);
        final BufferedReader br = new BufferedReader(fr);
        String s;
        // File layout: the first line is the node count, the second the root index, then one row
        // of single digits per node. For example '3', '0', '011', '100', '100' gives three nodes
        // rooted at 0, with node 0 adjacent to 1 and 2.
        s = br.readLine();
        bfs.nodes = Integer.parseInt(s);
        s = br.readLine();
        bfs.root = Integer.parseInt(s);
        // Rows start all zero, so missing or short lines leave those edges absent. A line longer
        // than nodes characters, or more than nodes rows, throws ArrayIndexOutOfBoundsException.
        bfs.adj_graph = new int[bfs.nodes][bfs.nodes];
        int j = 0;
        while ((s = br.readLine()) != null) {
            for (int i = 0; i < s.length(); i++) {
                // Only a stored 1 counts as an edge in joinMessage; Character.digit gives -1 for a
                // non-digit character, which is stored but never matches.
                bfs.adj_graph[j][i] = Character.digit(s.charAt(i), 10); // Each line is the adjacency row of the node with that line number
            }
            j++;
        }
        br.close();

        // Initialization
        bfs.found = new boolean[bfs.nodes];
        // nodeSet must be allocated before bfs.initialize, which fills every slot; nval starts at
        // zero for the artificial work.
        bfs.nodeSet = new Node[bfs.nodes];
        bfs.nval = new long[bfs.nodes];
        bfs.initialize();
    }

    /**
     * Reads bfs fields, so initialize must have run first.
     */
    public void printArgInfo() {
        System.out.printf("%25s = %-10s \n", "inputFile", inputFile);
        System.out.printf("%25s = %-10s \n", "outputFile", outputFile );
        System.out.printf("%25s = %-10s \n", "flag", flag );
        System.out.printf("%25s = %-10s \n", "bfs.loadValue", bfs.loadValue );
        System.out.printf("%25s = %-10s \n", "bfs.root", bfs.root);
    }

    /**
     * Runs one whole search as a step machine. Step 0 starts a round, 1 broadcasts, 2 sends joins,
     * 3 builds tree links, 4 echoes acknowledgements and 5 resets and advances cPhase. The method
     * returns when a round attaches no node, or when a called step pauses.
     */
    public void runIteration(final Fiber fiber) throws SuspendableException {
        // phase (broadcasts done in this round) and level (the next echo level) are the only
        // locals saved into the fiber state when a step pauses; the target locals record which BFS
        // object the paused call belongs to.
        int phase=0;
        BFS broadcastTarget=null;
        BFS joinMessageTarget=null;
        BFS joinTreeTarget=null;
        int level=0;
        BFS echoTarget=null;
        int echoPhase=0;
        BFS resetTarget=null;
        boolean newNode;
        int step;
        // Select the resume point from the fiber's saved pc
        switch (fiber.pc) {
            // pc 0 is a fresh start. pcs 1 to 5 resume the step that paused: they take the paused
            // callee from fiber.getCallee, and case 1 of the up() handling below then restores
            // phase or level.
            case 0:
                newNode = false;
                step = 0;
                break;
            default:
                fiber.wrongPC();
            case 1:
                phase = 0;
                broadcastTarget =  (BFS) fiber.getCallee();
                step = 1;
                break;
            case 2:
                joinMessageTarget = (BFS) fiber.getCallee();
                step = 2;
                break;
            case 3:
                joinTreeTarget = (BFS) fiber.getCallee();
                step = 3;
                break;
            // The echoPhase of 0 is only passed back into echoReply, whose pc 1 entry builds no
            // body and so never reads it.
            case 4:
                level = 0;
                echoTarget =  (BFS) fiber.getCallee();
                echoPhase =  0;
                step = 4;
                break;
            case 5:
                resetTarget  = (BFS) fiber.getCallee();
                step = 5;
                break;
        }
        // Each pass runs one step. A continue jumps straight to the chosen step, leaving the
        // labelled block leads to the broadcast-or-join choice, and a plain break out of the
        // switch leads to the echo-or-reset choice.
        while (true) {
            broadcastLoop: {
                switch (step) {
                    case 0:
                        // found is replaced every round, so foundCheck only sees nodes attached in
                        // this round.
                        bfs.found = new boolean[bfs.nodes];
                        // The root starts each round with currentPhase equal to cPhase and signal
                        // START, so broadCast can push START down the tree built so far.
                        bfs.nodeSet[bfs.root].currentPhase = bfs.cPhase;
                        bfs.nodeSet[bfs.root].signal = bfs.START;
                        phase = 0;
                        break broadcastLoop;
                    case 1:
                        // Every call is handled by the same pattern: up() result 1 restores saved
                        // locals from fiber.curState, 2 saves a new state tagged with this step's
                        // pc and returns, 3 returns without saving, and any other value means the
                        // call completed.
                        broadcastTarget.broadCast(fiber.down());
                        switch (fiber.up()) {
                            case 1:
                                phase = ((S_I) fiber.curState).f0;
                                break;
                            case 2: {
                                S_I state = new S_I();
                                state.self = this;
                                state.pc = 1;
                                state.f0 = phase;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        // Broadcasts repeat until phase reaches cPhase, so in round 2 START
                        // travels two tree levels below the root, and in round 0 no broadcast runs
                        // at all.
                        phase++;
                        break broadcastLoop;
                    case 2:
                        joinMessageTarget.joinMessage(fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 2;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                // joinTree has to follow joinMessage in the same round, because it
                                // answers the join messages that joinMessage just queued.
                                joinTreeTarget = bfs;
                                step = 3;
                                continue;
                        }
                    case 3:
                        joinTreeTarget.joinTree(fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 3;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                // If no node was attached this round the tree is complete and the
                                // iteration ends; otherwise echoes start at level cPhase.
                                newNode = bfs.foundCheck();
                                if (!newNode) return;
                                level = bfs.cPhase;
                                break;
                        }
                        break;
                    case 4:
                        echoTarget.echoReply(echoPhase, fiber.down());
                        switch (fiber.up()) {
                            case 1:
                                level = ((S_I) fiber.curState).f0;
                                break;
                            case 2: {
                                S_I state = new S_I();
                                state.self = this;
                                state.pc = 4;
                                state.f0 = level;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                break;
                        }
                        // Echo levels run cPhase, cPhase-1, ..., 1; for cPhase 2 that is
                        // echoReply(2), then echoReply(1), then reset.
                        level--;
                        break;
                    default: // step 5: reset
                        resetTarget.reset(fiber.down());
                        switch (fiber.up()) {
                            case 2: {
                                State state = new State();
                                state.self = this;
                                state.pc = 5;
                                fiber.setState(state);
                                return;
                            }
                            case 3:
                                return;
                            default:
                                // Advancing cPhase after reset makes the next round broadcast one
                                // level deeper. It also lets the newly attached nodes, whose
                                // phaseDiscovered equals the new cPhase, be the ones that send
                                // joins.
                                bfs.cPhase++;
                                step = 0;
                                continue;
                        }
                }
                // Echo acknowledgements back level by level, then reset
                if (level > 0) {
                    // Reached after joinTree found a new node, with level starting at cPhase, and
                    // after each echo. When level is 0, including the first round where cPhase is
                    // 0, control goes straight to reset.
                    echoTarget = bfs;
                    echoPhase = level;
                    step = 4;
                    continue;
                }
                resetTarget = bfs;
                step = 5;
                continue;
            }
            // Broadcast once per completed phase, then send join messages
            if (phase < bfs.cPhase) {
                // Reached after step 0 with phase 0 and after each broadcast.
                broadcastTarget = bfs;
                step = 1;
                continue;
            }
            joinMessageTarget = bfs;
            // No continue is needed here, because the while loop restarts and dispatches step 2.
            step = 2;
        }
    }

    /**
     * The no-argument form only calls KilimTask.errNotWoven; all the work goes through the Fiber
     * overload above.
     */
    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Runs after each iteration: writes the tree, optionally verifies it and prints debug totals,
     * then reloads the graph so the next iteration repeats the same search from round 0. An
     * IOException in either place is printed and the run continues.
     */
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        try {
            bfs.printOutput(outputFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        if (flag) {
            bfs.outputVerifier();
        }
        if (dbg) {
            // nval only changes when loadValue is nonzero, and each touch adds loadValue plus the
            // node index, so a positive sum shows that the extra work ran.
            if (bfs.loadValue != 0) {
                double sumval = 0.0;
                for (int i = 0; i < bfs.nodes; i++) {
                    sumval += bfs.nval[i];
                }
                if (sumval > 0) {
                    System.out.println("   Num nodes = " + bfs.nodes);
                    System.out.println("   Sum of values = " + sumval);
                }
            }
        }
        try {
            initializeGraph();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-node search state. Its lists are written by the message helpers and read in later steps
     * of the same or the next round.
     */
    static class Node {
        /** Maintain the tree links to children **/
        final  ArrayList<Integer> children = new ArrayList<>();
        /** Tracks the nodes which this node has talked to */
        final ArrayList<Integer> neighborTalked = new ArrayList<>();
        /** Holds received acknowledgement messages until they are moved to sendMessage */
        final ArrayList<MessagePair> tempHolder = new ArrayList<>();

        /**
         * Infinity means the node is not yet in the tree. The root gets 0, and joinTree sets the
         * parent to the sender of the first join message the node handles.
         */
        int parent; // Set as Infinity by default
        /**
         * cPhase + 1 of the round whose joins first reached this node; it is 0 for the root and -1
         * until then. A node sends joins only while this equals currentPhase, and it answers the
         * echo for this level.
         */
        int phaseDiscovered;
        /**
         * Phase received through the broadcast (for the root, set directly to cPhase); joinMessage
         * compares it with phaseDiscovered.
         */
        int currentPhase;
        /**
         * Pending phase written by sendSignal, where 0 means nothing is pending. That works
         * because broadCast only runs when cPhase is at least 1, so every forwarded phase is at
         * least 1.
         */
        int tempCurrPhase;

        /**
         * Holds the join messages queued by sendJoinMessage during a round, then the replies moved
         * in from tempHolder at the end of joinTree; reset replaces it with an empty list.
         */
        ArrayList<MessagePair> sendMessage = new ArrayList<>();

        /**
         * START when the node should forward the broadcast; reset sets it to -1.
         */
        int signal;
        // signal and phase to apply after the broadcast step
        int tempSig;
        /**
         * Marks that this node already forwarded START this round, so later broadCast calls
         * neither resend nor overwrite its phase.
         */
        boolean sentSig;

        private Node() {
        }
    }

    /**
     * A queued message: the sender's index and a signal code (JOIN, ACK or NACK).
     */
    static class MessagePair {
        int from;
        int signal;
    }

    /**
     * Shared search state plus the step methods runIteration calls. Each step hands the node range
     * to ModuleS.asyncSimt or Module1.forallChunked, and all communication between nodes goes
     * through nodeSet.
     */
    static class BFS {
        /**
         * Signal codes stored in Node.signal and MessagePair.signal.
         */
        final int START=0; // Broadcast message
        final int JOIN=1; // propagate out joins
        final int ACK=2; // receive acknowledgement
        final int NACK=3; // negative acknowledgement
        /**
         * Parent value marking a node that has no parent.
         */
        int Infinity= Integer.MAX_VALUE;

        /**
         * Round counter; round p attaches the nodes that are p + 1 edges from the root.
         */
        int cPhase=0;
        // CurrentPhase maintains phase number

        // Amount of artificial work per element
        long loadValue= 0;
        /**
         * Indexed by node; every step updates it when loadValue is nonzero.
         */
        long[] nval; // per-node results of the artificial work

        /** This contains the adjacency for a given Node j */
        int[][] adj_graph;
        int nodes;
        int root;
        /**
         * Set true by joinTree for each node attached in the current round.
         */
        boolean[] found;

        /**
         * One Node per index, all created by initialize.
         */
        Node[] nodeSet;

        // Parameters for asyncSimt
        long workInMs;
        /**
         * Arguments for ModuleS.asyncSimt, set in initialize; the bodies treat startRange and
         * endRange as inclusive node bounds.
         */
        int maxNumThreads, startRange, endRange;
        public static final boolean $isWoven = true;

        private BFS() {
        }

        /**
         * Requires nodes, root and an allocated nodeSet. The numWorkers property must hold an
         * integer, or parseInt throws.
         */
        void initialize() {
            for (int i = 0; i < nodes; i++) {
                nodeSet[i] = new Node();
                nodeSet[i].parent= Infinity;

                nodeSet[i].phaseDiscovered =-1;
                nodeSet[i].currentPhase= 0;
                nodeSet[i].tempCurrPhase= 0;

                if (i== root) {
                    // The root's parent is 0 rather than Infinity, so joinTree never re-parents
                    // it. echoReply never sends from the root, because its phaseDiscovered of 0 is
                    // below every echo level.
                    nodeSet[i].parent=0;
                    nodeSet[i].phaseDiscovered =0; // Root is discovered on phase 0
                }
            }

            // 50 ms of work, the worker count, and the full inclusive node range 0..nodes-1.
            workInMs = 50;
            maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());
            startRange = 0;
            endRange = nodes - 1;
        }

        /**
         * Busy loop that adds one per iteration, so for a non-negative loadValue it returns weight
         * plus loadValue. With loadValue 3 and weight 5 it returns 8, and a negative loadValue
         * returns weight unchanged.
         */
        long loadweight(long weight) {
            long j= 0;
            for (long i = 0; i < loadValue; i++) {
                j++;
            }
            return (j + weight);
        }

		/* Broadcast the start signal down the tree built so far */

        void broadCast(final Fiber fiber) throws SuspendableException {
            // Pushes START one tree level down. Inside Module1.finish, ModuleS.asyncSimt runs the
            // body over node ranges: each range first lets START nodes that have not yet sent
            // write their phase into their children, then, after Module1.next, copies the pending
            // phases and signals into nodes that have not sent.
            final HjSuspendable body;
            // pc 0 builds the body. pc 1 means the fiber paused inside finish and saved only pc 1,
            // so no body is built before re-entering that call.
            switch (fiber.pc) {
                case 0:
                    body = new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        @Override public void run(final Fiber fiber) throws SuspendableException {
                            ModuleS.asyncSimt(workInMs, maxNumThreads, startRange, endRange, new HjSuspendingProcedureInt2D() {
                                public static final boolean $isWoven = true;

                                @SuppressWarnings("fallthrough")
                                public void apply(int start, int end, final Fiber fiber) throws SuspendableException {
                                    switch (fiber.pc) {
                                        case 0:
                                            for (int i = start; i <= end; i++) {
                                                // sentSig makes each node forward at most once per
                                                // round, even though broadCast runs cPhase times.
                                                if ((nodeSet[i].signal == START) && !nodeSet[i].sentSig) {
                                                    nodeSet[i].sentSig = true;
                                                    for (int j = 0; j < nodeSet[i].children.size(); j++) {
                                                        // Children receive the sender's currentPhase.
                                                        // setChild only runs when a node's parent is first
                                                        // set, so each node is a child of at most one node
                                                        // and its temp fields have a single writer.
                                                        sendSignal(nodeSet[i].children.get(j), START, nodeSet[i].currentPhase);
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            break;
                                    }
                                    // Splits this range's work into a send loop and an apply loop.
                                    // The apply loop below runs only after this call returns, and
                                    // on resume start and end come back from the saved S_I2 state.
                                    Module1.next(fiber.down());
                                    switch (fiber.up()) {
                                        case 1: {
                                            S_I2 curState = (S_I2) fiber.curState;
                                            start = curState.f0;
                                            end = curState.f1;
                                            break;
                                        }
                                        case 2: { // record curState
                                            S_I2 state = new S_I2();
                                            state.self = this;
                                            state.pc = 1;
                                            state.f0 = start;
                                            state.f1 = end;
                                            fiber.setState(state);
                                            return;
                                        }
                                        case 3: return;
                                        default:
                                            break;
                                    }
                                    for (int i = start; i <= end; i++) { // update currentPhase with tempCurrPhase
                                        // Skipping nodes with sentSig keeps a node that already
                                        // forwarded from taking a new phase. A child updated here
                                        // forwards only on the next broadCast call, so each call
                                        // moves START exactly one level.
                                        if ((!nodeSet[i].sentSig) && (nodeSet[i].tempCurrPhase != 0)) {
                                            nodeSet[i].currentPhase = nodeSet[i].tempCurrPhase;
                                            nodeSet[i].signal = nodeSet[i].tempSig;
                                            // set the node signal
                                            nodeSet[i].tempCurrPhase = 0; // reset
                                        }
                                        if (loadValue != 0) {
                                            // Each touch adds loadValue + i to nval[i]; for
                                            // example, node 2 with loadValue 10 gains 12.
                                            nval[i] = loadweight(nval[i] + i); // Load weight forces
                                            // something that's element specific
                                        }
                                    }
                                }

                                public void apply(int start, int end) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                        }
                        @Override public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    body = null;
                    break;
            }
            // Both endings return; a pause saves pc 1, so the next call resumes at the finish call
            // without rebuilding the body.
            Module1.finish(body, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3: return;
                default: return;
            }
        }

        void broadCast() throws SuspendableException {
            KilimTask.errNotWoven();
        }

        /**
         * Every node that was discovered at its current broadcast phase sends a JOIN to each
         * neighbor it has not talked to yet, carrying currentPhase + 1. Module1.forallChunked runs
         * this once per index in 0..nodes-1.
         */
        void joinMessage(final Fiber fiber) throws SuspendableException {
            int low;
            int high;
            final HjSuspendingProcedure body;
            switch (fiber.pc) {
                case 0:
                    low = 0;
                    high = nodes - 1;
                    body = new HjSuspendingProcedure() {
                        public static final boolean $isWoven = true;

                        public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
                            // In round p only the nodes attached in round p-1 pass this test (the
                            // root in round 0), because only they have phaseDiscovered equal to
                            // the broadcast phase p.
                            if (nodeSet[i].phaseDiscovered == nodeSet[i].currentPhase) {
                                for (int j= 0; j < nodes; j++) {
                                    boolean flag= false;
                                    if (adj_graph[i][j] == 1) {
                                        // neighborTalked stops a second JOIN to the same neighbor
                                        // in later rounds. joinTree also adds every node whose
                                        // join this node answered, so no JOIN goes back to the
                                        // parent or to any earlier sender.
                                        for (int k = 0; k < nodeSet[i].neighborTalked.size(); k++) {
                                            if (nodeSet[i].neighborTalked.get(k) == j) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                        if (!flag) {
                                            nodeSet[i].neighborTalked.add(j);
                                            sendJoinMessage(j, i, JOIN, nodeSet[i].currentPhase + 1);
                                        }
                                    }
                                }
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + i);
                            }
                        }

                        public void apply(Integer integer) throws SuspendableException { KilimTask.errNotWoven(); }

                        // Object-typed entry that forallChunked calls: it casts the index to
                        // Integer and forwards to the typed apply, using the same pause pattern
                        // with pc 1.
                        @Override
                        public void apply(Object x0, final Fiber fiber) throws SuspendableException {
                            Integer value;
                            switch (fiber.pc) {
                                case 0:
                                    value = (Integer) x0;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    value = null;
                                    break;
                            }
                            apply(value, fiber.down());
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3: return;
                                default: return;
                            }
                        }

                        @Override
                        public void apply(Object o) throws SuspendableException { KilimTask.errNotWoven(); }
                    };
                    break;
                default:
                    fiber.wrongPC();
                // Resume entry after a pause inside forallChunked: no body is built before
                // re-entering the call.
                case 1:
                    low = 0;
                    high = 0;
                    body = null;
                    break;
            }
            Module1.forallChunked(low, high, body, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3: return;
                default: return;
            }
        }

        void joinMessage() throws SuspendableException {
            KilimTask.errNotWoven();
        }

        /**
         * Answers this round's join messages. A node without a parent ACKs the first sender in its
         * sendMessage, takes that sender as parent, registers itself as the sender's child, marks
         * found, and NACKs every later sender; a node that already has a parent NACKs all senders.
         * After Module1.next, each node's sendMessage is replaced by the replies collected in
         * tempHolder.
         */
        void joinTree(final Fiber fiber) throws SuspendableException {
            final HjSuspendable body;
            switch (fiber.pc) {
                case 0:
                    body = new HjSuspendable() {
                        public static final boolean $isWoven = true;

                        @Override public void run(final Fiber fiber) throws SuspendableException {
                            ModuleS.asyncSimt(workInMs, maxNumThreads, startRange, endRange, new HjSuspendingProcedureInt2D() {
                                public static final boolean $isWoven = true;

                                @SuppressWarnings("fallthrough")
                                public void apply(int start, int end, final Fiber fiber) throws SuspendableException {
                                    switch (fiber.pc) {
                                        case 0:
                                            for (int i = start; i <= end; i++) {
                                                if (nodeSet[i].parent == Infinity) {
                                                    MessagePair msp = new MessagePair(); // create a MessagePair
                                                    boolean flag = false;
                                                    // List order decides the parent: the first join
                                                    // queued wins, so if nodes 3 and then 1 queued joins
                                                    // at node 5, node 5's parent becomes 3.
                                                    for (int j= 0; j < nodeSet[i].sendMessage.size(); j++) {
                                                        msp = nodeSet[i].sendMessage.get(j);

                                                        if (!flag) {
                                                            // Replies go to the sender's tempHolder rather than
                                                            // to the sendMessage lists this loop reads; they
                                                            // only move over in the loop after Module1.next.
                                                            sendAck(msp.from, i, ACK);
                                                            nodeSet[i].parent= msp.from;
                                                            nodeSet[i].neighborTalked.add(msp.from);
                                                            setChild(msp.from, i);
                                                            found[i] = true;
                                                            flag= true;
                                                            // only the first join message gets an ACK,
                                                            // all later ones get a NACK
                                                        } else {
                                                            nodeSet[i].neighborTalked.add(msp.from);
                                                            sendAck(msp.from, i, NACK);
                                                        }
                                                    }
                                                } else { // if I have a parent
                                                    // Senders are still recorded in neighborTalked, so
                                                    // this node never sends a JOIN back to them in a
                                                    // later round.
                                                    MessagePair msp= new MessagePair();
                                                    for (int j= 0; j < nodeSet[i].sendMessage.size(); j++) {
                                                        msp= nodeSet[i].sendMessage.get(j);
                                                        sendAck(msp.from, i, NACK);
                                                        nodeSet[i].neighborTalked.add(msp.from);
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            break;
                                    }
                                    Module1.next(fiber.down());
                                    switch (fiber.up()) {
                                        case 1: {
                                            S_I2 curState = (S_I2) fiber.curState;
                                            start = curState.f0;
                                            end = curState.f1;
                                            break;
                                        }
                                        case 2: { // record curState
                                            S_I2 state = new S_I2();
                                            state.self = this;
                                            state.pc = 1;
                                            state.f0 = start;
                                            state.f1 = end;
                                            fiber.setState(state);
                                            return;
                                        }
                                        case 3: return;
                                        default:
                                            break;
                                    }
                                    for (int i = start; i <= end; i++) { // move received acks into sendMessage
                                        // Clearing first drops the join messages handled above, so
                                        // only the collected replies remain; tempHolder is then
                                        // emptied for the next collection.
                                        nodeSet[i].sendMessage.clear();
                                        nodeSet[i].sendMessage.addAll(nodeSet[i].tempHolder);
                                        nodeSet[i].tempHolder.clear();
                                        if (loadValue != 0) {
                                            nval[i] = loadweight(nval[i] + i); // Load weight forces
                                            // something that's element specific
                                        }
                                    }
                                }

                                public void apply(int start, int end) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }
                            });
                        }
                        @Override public void run() throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
                default:
                    fiber.wrongPC();
                case 1:
                    body = null;
                    break;
            }
            Module1.finish(body, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3: return;
                default: return;
            }
        }

        void joinTree() throws SuspendableException {
            KilimTask.errNotWoven();
        }


        /**
         * Returns true as soon as any node was attached this round. It must run after joinTree; an
         * all-false array means no new level exists and runIteration stops.
         */
        boolean foundCheck() {
            // Searching for if a new node being found or not
            int counter = 0;
            boolean flag=false;
            for (int i= 0; i < nodes; i++) {
                if (found[i]) {
                    counter++;
                    break;
                }
            }
            if (counter > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Sends an ACK from every node discovered at level phs to its parent's tempHolder.
         * runIteration calls it for phs from cPhase down to 1, so the acknowledgements are
         * produced level by level toward the root.
         */
        void echoReply(final int phs, final Fiber fiber) throws SuspendableException {
            int low;
            int high;
            final HjSuspendingProcedure body;
            switch (fiber.pc) {
                case 0:
                    low = 0;
                    high = nodes - 1;
                    body = new HjSuspendingProcedure() {
                        public static final boolean $isWoven = true;

                        public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
                            // A node with phaseDiscovered of 1 or more was attached by joinTree in
                            // the same round its joins arrived, so its parent here is always a
                            // real node index.
                            if ((nodeSet[i].phaseDiscovered == phs) && (nodeSet[i].phaseDiscovered != cPhase + 1)) {
                                // Send ack message to parent on parent[i]
                                sendAck(nodeSet[i].parent, i, ACK);
                            }
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + i); // Load weight forces something that's element specific
                            }
                        }

                        public void apply(Integer integer) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }

                        @Override
                        public void apply(Object x0, final Fiber fiber) throws SuspendableException {
                            Integer value;
                            switch (fiber.pc) {
                                case 0:
                                    value = (Integer) x0;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    value = null;
                                    break;
                            }
                            apply(value, fiber.down());
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3: return;
                                default: return;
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
                    low = 0;
                    high = 0;
                    body = null;
                    break;
            }
            Module1.forallChunked(low, high, body, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3: return;
                default: return;
            }
        }

        void echoReply(final int phs) throws SuspendableException {
            KilimTask.errNotWoven();
        }


        /* Resetting all the values for the next BFS call */
        void reset(final Fiber fiber) throws SuspendableException {
            // Clears per-round message state: sendMessage gets a new empty list, signal -1 stops
            // every node from forwarding until step 0 re-seeds the root, and sentSig false lets
            // nodes forward again next round. Tree links, phases and tempHolder are kept, so echo
            // ACKs wait in tempHolder until the next joinTree moves them.
            int low;
            int high;
            final HjSuspendingProcedure body;
            switch (fiber.pc) {
                case 0:
                    low = 0;
                    high = nodes - 1;
                    body = new HjSuspendingProcedure() {
                        public static final boolean $isWoven = true;

                        public void apply(final Integer i, final Fiber fiber) throws SuspendableException {
                            // Now resetting values for the next iteration
                            nodeSet[i].sendMessage = new ArrayList<MessagePair>();
                            nodeSet[i].signal = -1;
                            nodeSet[i].sentSig = false;
                            if (loadValue != 0) {
                                nval[i] = loadweight(nval[i] + i); // Load weight forces
                                // something that's element specific
                            }
                        }

                        public void apply(Integer integer) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }

                        @Override
                        public void apply(Object x0, final Fiber fiber) throws SuspendableException {
                            Integer value;
                            switch (fiber.pc) {
                                case 0:
                                    value = (Integer) x0;
                                    break;
                                default:
                                    fiber.wrongPC();
                                case 1:
                                    value = null;
                                    break;
                            }
                            apply(value, fiber.down());
                            switch (fiber.up()) {
                                case 2: {
                                    State state = new State();
                                    state.self = this;
                                    state.pc = 1;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3: return;
                                default: return;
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
                    low = 0;
                    high = 0;
                    body = null;
                    break;
            }
            Module1.forallChunked(low, high,body, fiber.down());
            switch (fiber.up()) {
                case 2: {
                    State state = new State();
                    state.self = this;
                    state.pc = 1;
                    fiber.setState(state);
                    return;
                }
                case 3: return;
                default: return;
            }
        }

        void reset() throws SuspendableException {
            KilimTask.errNotWoven();
        }


        /**
         * Adds uNode to aNode's children inside Module2.isolated on the parent node, since
         * different nodes handled in one joinTree can attach to the same parent.
         */
        void setChild(final int aNode, final int uNode) {
            final Node node = nodeSet[aNode];
            Module2.isolated(node, new HjRunnable() {
                @Override public void run() {
                    node.children.add(uNode);
                }
            });
        }

        /**
         * Queues a reply from uNode in aNode's tempHolder under Module2.isolated on that node;
         * joinTree later moves tempHolder into sendMessage.
         */
        void sendAck(final int aNode, final int uNode, final int uSignal) {
            final MessagePair msp = new MessagePair();
            msp.from = uNode;
            msp.signal = uSignal;
            final Node node = nodeSet[aNode];
            Module2.isolated(node, new HjRunnable() {
                @Override public void run() {
                   node.tempHolder.add(msp);
                }
            });
        }

        /**
         * Queues a JOIN from node from at aNode under Module2.isolated on aNode. If aNode has no
         * parent yet, the phase it carries is recorded as aNode's phaseDiscovered, and joinTree
         * attaches it later that round.
         */
        void sendJoinMessage(final int aNode, final int from, final int signal, final int phase) {
            final Node node = nodeSet[aNode];
            Module2.isolated(node, new HjRunnable() {
                @Override public void run() {
                    MessagePair msp= new MessagePair();
                    msp.from= from;
                    msp.signal= JOIN;
                    node.sendMessage.add(msp); // Queue the join message at the target node

                    // A node without a parent is discovered in this phase
                    if (node.parent == Infinity) {
                        node.phaseDiscovered = phase;
                    }
                }
            });
         }

        /**
         * Writes without isolated, because each node has at most one parent sending to it;
         * broadCast only applies these values in its loop after Module1.next.
         */
        void sendSignal(final int aNode, final int signal, final int phase) {
            nodeSet[aNode].tempSig = signal;
            nodeSet[aNode].tempCurrPhase = phase;
        }

        /**
         * Writes 'Root: r', a header, then one line per node that has children, listing
         * (parent,child) pairs. For root 0 with children 1 and 2 the line is '(0,1) (0,2) '.
         * FileWriter replaces the file on each iteration.
         */
        void printOutput(final String fileName) throws IOException {
            final Writer output = new BufferedWriter(new FileWriter(fileName));
            output.write("Root: " + root + "\n");
            output.write("All (U,V) Pairs where U is parent and V is child \n");
            for (int i=0; i < nodes; i++) {
                boolean flag= false; // This is to print the \n
                for (int j=0; j < nodeSet[i].children.size(); j++) {
                    output.write("(" + i+ "," + nodeSet[i].children.get(j) + ") ");
                    flag = true;
                }
                if (flag) output.write("\n");
            }
            output.close();
        }

        /**
         * Counts how often each node appears as a child and adds one for the root, then prints
         * 'Output verified' only if every count is exactly 1. That means each non-root node has
         * one parent and the root none; an unreached or doubly attached node prints nothing. For
         * three nodes rooted at 0 with children [1,2] the counts are [1,1,1].
         */
        void outputVerifier() {
            final int[] nodeCheck= new int[nodes];
            boolean flag= false;
            for (int i= 0; i < nodes; i++) {
                if (nodeSet[i].children.size() > 0) {
                    for (int j= 0; j < nodeSet[i].children.size(); j++) {
                        nodeCheck[nodeSet[i].children.get(j)]++;
                    }
                }
            }
            nodeCheck[root]++;
            for (int i= 0; i < nodes; i++) {
                if (nodeCheck[i] != 1) {
                    flag= true;
                }
            }
            if (!flag) {
                System.out.println("Output verified");
            }
        }
    }
}
