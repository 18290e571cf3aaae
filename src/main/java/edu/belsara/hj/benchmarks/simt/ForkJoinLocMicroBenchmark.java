/*
 * Runs a fork-join benchmark that mixes two kinds of tasks: one hands an index range to
 * ModuleS.asyncSimt, the other runs the same range as a single Module1.async task. initialize
 * parses options, fills two random int arrays and times one sequential pass to derive workInMs,
 * which is passed to asyncSimt. Each runIteration splits noTasks by percent and interleaves the
 * two Command kinds in proportion inside Module0.finish, and cleanupIteration refills the arrays
 * afterwards. Every Fiber-taking method is a resumable state machine: fiber.pc picks where to
 * re-enter, and after each call bracketed by fiber.down()/fiber.up() a result of 1 restores locals
 * from fiber.curState, 2 saves them in a new state and returns, and 3 returns at once.
 */
package edu.belsara.hj.benchmarks.simt;

import edu.belsara.hj.Module0;
import edu.belsara.hj.Module1;
import edu.belsara.hj.ModuleS;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.S_I2;
import edu.belsara.kilim.S_O;
import edu.belsara.kilim.State;

import java.io.IOException;

/**
 * Max number of logical workers is taken from HjSystemProperty.numWorkers.
 * 
 * -tasks = Total number of tasks
 * -percent = Percent of methods that should be executed with vectorisation
 * -load = load
 * -loadV = load Vectorisated
 * -extra = extra
 *
 */
public class ForkJoinLocMicroBenchmark extends Benchmark {

    /**
     * Total number of Command executions per iteration, split between the two kinds by percent;
     * default 1000.
     */
    int noTasks;
    /**
     * Share of noTasks that runs as doAsyncSimt, 0 to 100 after clamping; default 50.
     */
    int percent;
    /**
     * Derived in initialize from the timed sequential pass and passed to ModuleS.asyncSimt as its
     * first argument.
     */
    long workInMs;

    /**
     * Read from HjSystemProperty.numWorkers; it divides the timed pass into workInMs and is passed
     * to asyncSimt.
     */
    int maxNumThreads;
    /**
     * Inclusive upper bound of the index range each task walks, the exclusive bound of the random
     * array values and one factor of the array length; 0 turns off the load in doLoadWork.
     */
    int loadValue = 20000;
    /**
     * Number of leading elements summed per load call, and the other factor of the array length.
     */
    private int vectLoadValue = 20000;
    /**
     * Inner-loop count per summed element, so each load call performs vectLoadValue * extraLoad
     * extra additions.
     */
    private int extraLoad = 32;
    /**
     * simt_array is read by loadweight and other_array by breakLocalityTask; both are refilled
     * before every iteration.
     */
    int[] simt_array;
    int[] other_array;
    public static final boolean $isWoven = true;

    private ForkJoinLocMicroBenchmark() {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinLocMicroBenchmark());
    }

    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.setProperty("simt");
        
        noTasks = 1000;
        percent = 50;

        // Options are read as key/value pairs: each turn advances two slots (the inner
        // iargOffset++ plus the loop's own), and the limit length - 1 drops a trailing key that
        // has no value. Unknown keys are skipped together with their value, and a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        for (int iargOffset = 0, argLimit = args.length - 1; iargOffset < argLimit; iargOffset++) {
            final String loopOptionKey = args[iargOffset];
            final String loopOptionVal = args[iargOffset + 1];
            iargOffset++;
            if (loopOptionKey.equalsIgnoreCase("-tasks")) {
                noTasks = Integer.parseInt(loopOptionVal);
            } else if (loopOptionKey.equalsIgnoreCase("-percent")) {
                percent = Integer.parseInt(loopOptionVal);
                // Out-of-range percentages are clamped, so 150 becomes 100 and -5 becomes 0.
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
            } else if (loopOptionKey.equalsIgnoreCase("-load")) {
                loadValue = Integer.parseInt(loopOptionVal);
            } else if (loopOptionKey.equalsIgnoreCase("-loadV")) {
                vectLoadValue = Integer.parseInt(loopOptionVal);
            } else if (loopOptionKey.equalsIgnoreCase("-extra")) {
                extraLoad = Integer.parseInt(loopOptionVal);
            }
        }

        // Must be a positive integer, since it divides the timed pass below.
        maxNumThreads = Integer.parseInt(HjSystemProperty.numWorkers.getPropertyValue());
        
        // The arrays must exist before the timed pass, because loadweight reads simt_array.
        initArrays();
        
        System.out.println("Time one iter");
        long start = System.currentTimeMillis();
        doSequential();
        long end = System.currentTimeMillis();
        long diff = end - start;
        // One sequential pass is spread over the workers and one is added: an 800 ms pass on 8
        // workers gives 800 / 8 + 1 = 101 ms, and a 5 ms pass gives 0 + 1 = 1.
        workInMs = (diff / maxNumThreads) + 1;
        
        if(workInMs <= 1){
            workInMs = 1;
        }
        
        System.out.println("Total time was " + diff + " so I set work to " + workInMs);
        // Refills both arrays with new random values before the first iteration, as
        // cleanupIteration does after each one.
        initializeForIteration();
        
    }
    
    void initArrays(){
        // The length loadValue * vectLoadValue is computed in int; the defaults give 20000 * 20000
        // = 400,000,000 elements per array, and a product past Integer.MAX_VALUE wraps.
        simt_array = new int[loadValue * vectLoadValue];
        other_array = new int[loadValue * vectLoadValue];
        
        for(int i = 0; i < loadValue * vectLoadValue; i++){
          // Values fall in [0, loadValue) because Math.random() is in [0, 1) and the cast
          // truncates.
          simt_array[i] = (int) (Math.random() * loadValue);
          other_array[i] = (int) (Math.random() * loadValue);
        }
    }

    @Override
    public void printArgInfo() {
        
        System.out.printf("%25s = %-10s \n","noTasks", noTasks);
        System.out.printf("%25s = %-10s \n","percent", percent);
        System.out.printf("%25s = %-10s \n","load", loadValue);
        System.out.printf("%25s = %-10s \n","loadV", vectLoadValue);
    }

    @Override
    public void cleanupIteration(boolean lastIter, double execTimeMillis) {
        // Refills the arrays after every iteration, whatever lastIter or the measured time are.
        initializeForIteration();
    }

    public void initializeForIteration() {
        initArrays();
    }

    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        // Only pc 0 (fresh start) and 1 (resume after runFJ paused) are valid; any other value
        // goes to fiber.wrongPC().
        switch (fiber.pc) {
        case 0:
        case 1:
            break;
        default:
            fiber.wrongPC();
        }
        runFJ(fiber.down());
        // the callee paused: remember this frame so it can be resumed
        if (fiber.up() == 2) {
            State state = new State();
            state.self = this;
            state.pc = 1;
            fiber.setState(state);
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    private void runFJ(Fiber fiber) throws SuspendableException {
        int[] raport = null;
        int bigger = 0;
        int smaller = 0;
        Command big = null;
        Command small = null;
        int branch;
        switch(fiber.pc) {
        case 0: 
            // Splits the tasks with integer division: 1000 tasks at 70 percent gives doSime = 700
            // and doIntr = 300, and at 50 percent both are 500.
            int doSime = noTasks * percent / 100;
            int doIntr = noTasks - doSime;
            raport = new int[1];
            // The more numerous kind becomes big; a tie goes to the else branch, so 500/500 makes
            // doSequential big and doAsyncSimt small.
            if (doSime > doIntr) {
                bigger = doSime;
                smaller = doIntr;
                big = new doAsyncSimt();
                small = new doSequential();
                // branch becomes the saved pc if computestuff1 pauses, so a resume re-enters at
                // case 1 or 2.
                branch = 1;
            }
        else {
                bigger = doIntr;
                smaller = doSime;
                big = new doSequential();
                small = new doAsyncSimt();
                branch = 2;
            }
            break;
        default: fiber.wrongPC();
        // Resume entries only restore branch from pc and skip building the commands.
        case 1: branch = 1;
            break;
        case 2: branch = 2;
            break;
        }
        // On a fresh run this performs all the tasks; on a resume the arguments are still 0 and
        // null, and computestuff1 picks up from its own fiber state.
        int apel1 = computestuff1(bigger, smaller, big, small, fiber.down());
        switch (fiber.up()) {
        case 1: raport = (int[]) ((S_O) fiber.curState).f0;
            break;
        case 2: {
            S_O state = new S_O();
            state.self = this;
            state.pc = branch;
            state.f0 = raport;
            fiber.setState(state);
            return;
        }
        case 3: return;
        default: break;
        }
        // Stores computestuff1's result, the smaller count, in the one-element array.
        raport[0] = apel1;
    }

    private void runFJ() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Builds a body that runs big bigger times and small smaller times, interleaved, passes it to
     * Module0.finish and returns smaller.
     */
    private int computestuff1(final int bigger, int smaller, final Command big, final Command small, Fiber fiber) throws SuspendableException {
        HjSuspendable body = null;
        int stage;
        switch(fiber.pc) {
        case 0: 
            if (smaller > 0) {
                // Number of big runs paired with each small run; bigger 700 and smaller 300 give
                // 2.
                final int raport = bigger / smaller;
                final int runs = smaller;
                final int smaler = smaller;
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        int i = 0;
                        int j = 0;
                        int k = 0;
                        Command callee = null;
                        // 0: test outer loop, 1: run small, 2: run big per small,
                        // 3: run remaining big, 4: test remaining loop
                        int p;
                        switch (fiber.pc) {
                        case 0: p = 0;
                            break;
                        default: fiber.wrongPC();
                        case 1: callee = (Command) fiber.getCallee();
                            p = 1;
                            break;
                        case 2: callee = (Command) fiber.getCallee();
                            p = 2;
                            break;
                        case 3: callee = (Command) fiber.getCallee();
                            p = 3;
                            break;
                        }
                        while (true) {
                        switch(p) {
                        // Each outer turn runs small once and then raport big runs; after smaller
                        // turns, k starts at smaller * raport so the remainder loop covers what
                        // integer division dropped.
                        case 0: if (i < runs) {
                             callee = small;
                             p = 1;
                             continue;
                            } else {
                                // With 700/300: 300 turns make 300 small and 600 big runs, so k =
                                // 600 and the remainder loop runs big 100 more times to reach 700.
                                k = smaler * raport;
                                p = 4;
                                continue;
                            }
                        case 1: callee.execute(fiber.down());
                            switch (fiber.up()) {
                            // A resume after a paused small run restores i; j is then reset so the
                            // turn's big runs start from zero.
                            case 1: i = ((S_I) fiber.curState).f0;
                                break;
                            case 2: {
                                S_I state = new S_I();
                                state.self = this;
                                state.pc = 1;
                                state.f0 = i;
                                fiber.setState(state);
                                return;
                            }
                            case 3: return;
                            default: break;
                            }
                            j = 0;
                            break;
                        case 2: callee.execute(fiber.down());
                            switch (fiber.up()) {
                            case 1: {
                                // Both counters are restored because the pause came part-way
                                // through a turn's big runs.
                                S_I2 state = (S_I2) fiber.curState;
                                i = state.f0;
                                j = state.f1;
                                break;
                            }
                            case 2: {
                                S_I2 state = new S_I2();
                                state.self = this;
                                state.pc = 2;
                                state.f0 = i;
                                state.f1 = j;
                                fiber.setState(state);
                                return;
                            }
                            case 3: return;
                            default: break;
                            }
                            j += 1;
                            break;
                        case 3: callee.execute(fiber.down());
                            switch (fiber.up()) {
                            // A resume inside the remainder loop only needs k, since the outer
                            // loop has already finished.
                            case 1: k = ((S_I) fiber.curState).f0;
                                break;
                            case 2: {
                                S_I state = new S_I();
                                state.self = this;
                                state.pc = 3;
                                state.f0 = k;
                                fiber.setState(state);
                                return;
                            }
                            case 3: return;
                            default: break;
                            }
                            k += 1;
                            p = 4;
                            continue;
                        default: 
                            // When bigger is an exact multiple of smaller, k already equals bigger
                            // here and the body ends at once.
                            if (k >= bigger) {
                                return;
                            }
                            callee = big;
                            p = 3;
                            continue;
                        }
                        // After a small run or a big run, more big runs follow until raport of
                        // them have run this turn; then i advances.
                        if (j < raport) {
                            callee = big;
                            p = 2;
                            continue;
                        }
                        i += 1;
                        p = 0;
                    }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                stage = 1;
            }
        else {
                // smaller is 0 here, so nothing is paired and big runs bigger times; percent 100
                // gives 1000 doAsyncSimt runs and percent 0 gives 1000 doSequential runs.
                final int runs = bigger;
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(Fiber fiber) throws SuspendableException {
                        int i = 0;
                        Command a = null;
                        boolean p = true;
                        switch (fiber.pc) {
                        case 0: break;
                        default: fiber.wrongPC();
                        case 1: a = (Command) fiber.getCallee();
                            p = false;
                            break;
                        }
                        while (true) {
                            // p true means test the loop and false means run a; a resume enters
                            // with p false so the paused call is resumed before i is tested again.
                            if (p) {
                                if (i < runs) {
                                    a = big;
                                    p = false;
                                }
                                else return;
                            }
                            else {
                                a.execute(fiber.down());
                                switch (fiber.up()) {
                                case 1: i = ((S_I) fiber.curState).f0;
                                    break;
                                case 2: {
                                    S_I state = new S_I();
                                    state.self = this;
                                    state.pc = 1;
                                    state.f0 = i;
                                    fiber.setState(state);
                                    return;
                                }
                                case 3: return;
                                default: break;
                                }
                                i += 1;
                                p = true;
                            }
                        }
                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }
                };
                // stage becomes the saved pc if finish pauses, so a resume re-enters at case 1 or
                // 2.
                stage = 2;
            }
            break;
        default: fiber.wrongPC();
        case 1: stage = 1;
            break;
        case 2: stage = 2;
            break;
        }
        Module0.finish(body, fiber.down());
        switch (fiber.up()) {
        // smaller is carried across a pause and returned, so the caller receives the smaller count
        // once finish completes.
        case 1: smaller = ((S_I) fiber.curState).f0;
            break;
        case 2: {
            S_I state = new S_I();
            state.self = this;
            state.pc = stage;
            state.f0 = smaller;
            fiber.setState(state);
            return 0;
        }
        case 3: return 0;
        default: break;
        }
        return smaller;
    }

    private int computestuff1(final int bigger, int smaller, final Command big, final Command small) throws SuspendableException {
        KilimTask.errNotWoven();
        return 0;
    }

    /**
     * Unit of work interleaved by computestuff1; both implementations return 0 from the Fiber
     * overload, and the other overload only calls errNotWoven.
     */
    interface Command {
        boolean $isWoven = true;
        int execute(Fiber fiber) throws SuspendableException;
        int execute() throws SuspendableException;
    }
    
    private void doSequential(){
        // The bound is inclusive: loadValue + 1 calls, indices 0 through loadValue.
        for(int i = 0; i <= loadValue; i++){
            doLoadWork(i);
        }
    }
    
    /**
     * Returns 0, or -1 after printing Error. if the weighted value is negative; with loadValue 0
     * the index is checked unchanged.
     */
    final int doLoadWork(final long compute) {
        long computeL = compute;

        if (loadValue != 0) {
            computeL = loadweight(computeL);
        }

        if (computeL < 0) {
            System.out.print("Error.");
            return -1;
        }
        return 0;
    }

    
    /**
     * Adds to weight the first vectLoadValue elements of simt_array plus, per element, 0 + 1 + ...
     * + (extraLoad - 1); with extraLoad 32 that is 496 extra per element. vectLoadValue must not
     * exceed the array length.
     */
    long loadweight(long weight) {
        long weight2 = 0;
        
        for (int i = 0; i < vectLoadValue; i++) {
            weight2 += simt_array[i];
            for (int ii = 0; ii < extraLoad; ii++) {
                weight2 += ii;
            }
        }
        return weight + weight2;

    }
    
    /**
     * Spawns one Module1.async task for the given index, which sums other_array through
     * breakLocalityTask; the spawn is not bracketed by down/up, so this method keeps no resume
     * state of its own.
     */
    final void breakLocalityWork(final long compute, Fiber fiber) throws SuspendableException {
            Module1.async(new HjSuspendable(){
                public static final boolean $isWoven = true;

                @Override
                public void run(Fiber fiber) throws SuspendableException {
                    long computeL = compute;
            
                    if (loadValue != 0) {
                        computeL = breakLocalityTask(compute);
                    } if (computeL < 0) {
                        System.out.println("Error.");
                    }
                }

                @Override
                public void run() throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            }
            );
    }

    private void breakLocalityWork(final long compute) throws SuspendableException {
        KilimTask.errNotWoven();
    }
    
    /**
     * Same sum as loadweight, but over other_array, so each index touches both arrays.
     */
    long breakLocalityTask(long weight){
        long weight2 = 0;
        
        for (int i = 0; i < vectLoadValue; i++) {
            weight2 += other_array[i];
             for (int ii = 0; ii < extraLoad; ii++) {
                weight2 += ii;
            }
        }
        return weight + weight2;
    }
    
    class doAsyncSimt implements Command{
        public static final boolean $isWoven = true;

        private doAsyncSimt() {
        }

        @Override
        public int execute(Fiber fiber) throws SuspendableException{
            // Passes workInMs, the worker count and the index range 0 to loadValue to
            // ModuleS.asyncSimt, together with a procedure that is called with a start and an end;
            // execute returns 0 once asyncSimt returns.
            ModuleS.asyncSimt(workInMs, maxNumThreads, 0, loadValue, new HjSuspendingProcedureInt2D(){
                public static final boolean $isWoven = true;

                @Override
                public void apply(int start, int end, Fiber fiber) throws SuspendableException{
                    int k = start;
                    long r = 0;
                    // true while breakLocalityWork is due for the current k
                    boolean pending = false;
                    switch (fiber.pc) {
                    case 0: break;
                    default: fiber.wrongPC();
                    case 1: pending = true;
                        break;
                    }
                    while (true) {
                        if (pending) {
                            breakLocalityWork(r, fiber.down());
                            switch (fiber.up()) {
                            case 1: {
                                S_I2 state = (S_I2) fiber.curState;
                                // end is saved and restored along with k, because the loop tests k
                                // against it after a resume.
                                end = state.f0;
                                k = state.f1;
                                break;
                            }
                            case 2: {
                                S_I2 state = new S_I2();
                                state.self = this;
                                state.pc = 1;
                                state.f0 = end;
                                state.f1 = k;
                                fiber.setState(state);
                                return;
                            }
                            case 3: return;
                            default: break;
                            }
                            k += 1;
                            pending = false;
                            continue;
                        }
                        // end is inclusive, matching the i > loadValue test in doSequential, so
                        // index end is processed.
                        if (k > end) {
                            return;
                        }
                        // Each index runs the simt_array load first; r keeps the index so the
                        // pending breakLocalityWork call spawns the other_array load for the same
                        // index.
                        doLoadWork(k);
                        r = k;
                        pending = true;
                    }
                }

                @Override
                public void apply(int start, int end) throws SuspendableException {
                    KilimTask.errNotWoven();
                }
            }
            );
            return 0;
        }

        @Override
        public int execute() throws SuspendableException {
            KilimTask.errNotWoven();
            return 0;
        }
    }
    
    class doSequential implements Command{
        public static final boolean $isWoven = true;

        private doSequential() {
        }

        @Override
        public int execute(Fiber fiber) throws SuspendableException {
            // Runs the whole range 0 to loadValue inside one async task, in contrast to the range
            // handed to asyncSimt by doAsyncSimt.
            Module1.async(new HjSuspendable(){
            public static final boolean $isWoven = true;

            @Override
            public void run(Fiber fiber) throws SuspendableException {
               int i = 0;
               long r = 0;
               // true while breakLocalityWork is due for the current i
               boolean pending = false;
               switch (fiber.pc) {
               case 0: break;
               default: fiber.wrongPC();
               case 1: pending = true;
                   break;
               }
                while (true) {	
                  if (pending) {
                    breakLocalityWork(r, fiber.down());
                    switch (fiber.up()) {
                    // A resume restores only i; r is not saved, which does not matter here because
                    // the paused breakLocalityWork call is resumed rather than called again.
                    case 1: i = ((S_I) fiber.curState).f0;
                        break;
                    case 2: {
                        S_I state = new S_I();
                        state.self = this;
                        state.pc = 1;
                        state.f0 = i;
                        fiber.setState(state);
                        return;
                    }
                    case 3: return;
                    default: break;
                    }
                    i += 1;
                    pending = false;
                    continue;
                  }
                  // The bound is inclusive, as in the doSequential method and in doAsyncSimt.
                  if (i > loadValue) {
                    return;
                  }
                  // Same per-index pairing as doAsyncSimt: the simt_array load runs inline, then
                  // breakLocalityWork spawns the other_array load for index i.
                  doLoadWork(i);
                  r = i;
                  pending = true;
               }
            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
            
        }
        );
            return 0;
        }

        @Override
        public int execute() throws SuspendableException {
            KilimTask.errNotWoven();
            return 0;
        }
    }
}
