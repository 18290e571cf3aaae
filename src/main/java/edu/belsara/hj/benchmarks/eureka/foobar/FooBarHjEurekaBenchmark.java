/*
 * Benchmarks a search in which parallel tasks each spend a call budget on a chain of numeric calls
 * and offer values to one shared extrema eureka. initialize selects the fork-join runtime and
 * parses FooBarConfig. Each iteration hands FooBarConfig.numTasks and callCount to run, which runs
 * a body spawning one async task per index under ModuleZ.finish, then prints the eureka value and
 * a shared counter. Each task runs foo, which repeats bar, baz, qux and quux. Each of those four
 * decrements the task's own counter and offers its FooBarConfig.compute result once that counter
 * is zero or below.
 */
package edu.belsara.hj.benchmarks.eureka.foobar;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.benchmarks.Benchmark;
import edu.belsara.hj.benchmarks.BenchmarkRunner;
import edu.belsara.hj.experimental.ModuleZ;
import edu.belsara.hj.experimental.api.HjExtremaEureka;
import edu.belsara.hj.runtime.config.HjSystemProperty;
import edu.belsara.hj.runtime.config.RuntimeType;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_D;
import edu.belsara.kilim.S_ID;
import edu.belsara.kilim.S_ID2;
import edu.belsara.kilim.S_O2;
import edu.belsara.kilim.S_OI;
import edu.belsara.kilim.S_OID;
import edu.belsara.kilim.S_OID2;
import edu.belsara.kilim.S_OID3;
import edu.belsara.kilim.S_OID4;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every method taking a Fiber follows one protocol: it picks a start or resume point from fiber.pc
 * and passes fiber.down() to its callee. It then acts on fiber.up(): 1 restores locals from
 * fiber.curState, 2 stores them in a new state object with a resume pc and returns, 3 returns
 * without storing, and any other value carries on. Each such method has a twin without a Fiber
 * parameter that only calls KilimTask.errNotWoven().
 */
public class FooBarHjEurekaBenchmark extends Benchmark {
    public static final boolean $isWoven = true;

    /**
     * Private, so main is where this file creates its one instance.
     */
    private FooBarHjEurekaBenchmark() {
    }

    /**
     * Entry point: the command-line args and a new instance go to BenchmarkRunner.runBenchmark.
     */
    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new FooBarHjEurekaBenchmark());
    }

    /**
     * Chooses the runtime through HjSystemProperty.runtime first, then parses the benchmark's own
     * arguments into FooBarConfig, whose numTasks and callCount runIteration reads.
     */
    @Override
    public void initialize(final String[] args) throws IOException {
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        FooBarConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        FooBarConfig.printArgs();
    }

    /**
     * Fresh start at pc 0 reads the two settings from FooBarConfig; pc 1 is the point recorded
     * below when run returned code 2.
     */
    @Override
    public void runIteration(Fiber fiber) throws SuspendableException {
        int numTasks;
        int callCount;
        switch (fiber.pc) {
            case 0:
                numTasks = FooBarConfig.numTasks;
                callCount = FooBarConfig.callCount;
                break;
            // Any other pc goes to fiber.wrongPC(); the default has no break, so if that call
            // returns, control falls into case 1.
            default:
                fiber.wrongPC();
            case 1:
                // resuming: the callee restores its own frame
                numTasks = 0;
                callCount = 0;
                break;
        }
        // run gets the settings as arguments and its own fiber frame; its outcome is read from
        // fiber.up() just below.
        run(numTasks, callCount, fiber.down());
        switch (fiber.up()) {
            // Code 2 records this method as a bare State with pc 1 and returns. numTasks and
            // callCount are not stored, because a resume sets them to 0 and run reloads its own
            // saved frame.
            case 2: {
                State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            // Code 3 returns without recording anything. Any other code means run has completed,
            // including its printing, so the iteration simply ends.
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * The iteration without a Fiber only calls KilimTask.errNotWoven(); the Fiber overload above
     * does the work.
     */
    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Nothing is reset between iterations, since run builds a new eureka, counter and set of tasks
     * each time.
     */
    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
    }

    /**
     * At pc 0, run builds the eureka, the shared counter and the task body, then calls finish. At
     * pc 1 it re-enters finish with null locals that the saved S_O2 frame replaces. The two result
     * lines are printed only when finish returns with a code other than 2 or 3.
     */
    @SuppressWarnings("unchecked")
    public void run(final int numTasks,
                    final int methodCallCount,
                    Fiber fiber) throws SuspendableException {

        // Only hjEureka and excessCallCounter are read after finish, which is why they alone go
        // into the S_O2 frame; body is used solely as finish's argument.
        HjExtremaEureka<Double> hjEureka;
        AtomicLong excessCallCounter;
        HjSuspendable body;

        // Any pc besides 0 and 1 reaches fiber.wrongPC() and then falls into the resume case.
        switch (fiber.pc) {
            case 0: {
                // The eureka starts from Double.MAX_VALUE and ranks offered values with the
                // comparator below.
                hjEureka = ModuleZ.newExtremaEureka(Double.MAX_VALUE,
                        new Comparator<Double>() {
                            @Override
                            public int compare(final Double candidate, final Double current) {
                                return current.compareTo(candidate);
                            }
                        });
                // One counter for all tasks; each task that completes normally adds its own
                // counter's final value here. It is final so the anonymous classes can capture it,
                // while excessCallCounter refers to the same object as a plain local that the
                // saved frame can hold.
                final AtomicLong extraCallCounter = new AtomicLong(0);
                excessCallCounter = extraCallCounter;

                // The body is not run here; it is handed to ModuleZ.finish below, which receives
                // it together with hjEureka.
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }

                    // Spawns numTasks tasks through Module1.async and returns without consulting
                    // the fiber, so this loop never records a frame of its own; numTasks of 0 or
                    // less spawns nothing.
                    @Override
                    public void run(Fiber fiber) throws SuspendableException {

                        for (int k = 0; k < numTasks; k++) {
                            // kk is a final copy of the loop index for the anonymous task to
                            // capture. Task k works on data kk + 1, so numTasks = 3 gives data 1,
                            // 2 and 3.
                            final int kk = k;
                            Module1.async(new HjSuspendable() {
                                public static final boolean $isWoven = true;

                                // Each task has its own budget starting at methodCallCount, built
                                // when the task object is created in the loop. Every call in that
                                // task's chain decrements it, and no other task touches it.
                                final AtomicInteger callCounter = new AtomicInteger(methodCallCount);

                                @Override
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                // Task entry: pc 0 loads the counter field and the task's data; pc
                                // 1 re-enters asyncBody with null and 0, which asyncBody's callee
                                // replaces from its own saved frame.
                                @Override
                                public void run(Fiber fiber) throws SuspendableException {
                                    AtomicInteger callCounter;
                                    int data;
                                    switch (fiber.pc) {
                                        case 0:
                                            callCounter = this.callCounter;
                                            data = kk + 1;
                                            break;
                                        // Other pcs go to fiber.wrongPC() and, if that returns,
                                        // fall into case 1.
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            callCounter = null;
                                            data = 0;
                                            break;
                                    }
                                    asyncBody(callCounter, data, fiber.down());
                                    // Codes 2 and 3 leave without touching the shared counter, so
                                    // only a chain that runs to its end contributes.
                                    switch (fiber.up()) {
                                        case 2: {
                                            State state = new State();
                                            state.self = this;
                                            state.pc = 1;
                                            fiber.setState(state);
                                            return;
                                        }
                                        case 3:
                                            return;
                                        default:
                                            // Reads the field rather than the local, which is null
                                            // after a resume. Worked trace from foo: with
                                            // methodCallCount 3 the counter ends at -6, so -6 is
                                            // added; two such tasks add -12.
                                            extraCallCounter.addAndGet(this.callCounter.get());
                                            return;
                                    }
                                }

                                @SuppressWarnings("boxing")
                                private double asyncBody(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // Forwards to foo and returns its result, which the task's run
                                // ignores. On resume at pc 1 the arguments become null and 0
                                // because foo reloads its own locals.
                                private double asyncBody(AtomicInteger callCounter,
                                                         int data,
                                                         Fiber fiber) throws SuspendableException {
                                    // Other pcs go to fiber.wrongPC() and then fall into case 1.
                                    switch (fiber.pc) {
                                        case 0:
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            callCounter = null;
                                            data = 0;
                                            break;
                                    }
                                    double result = foo(callCounter, data, fiber.down());
                                    // Code 2 records a bare State with pc 1 and returns 0.0; the
                                    // arguments are not stored since foo keeps them in its own
                                    // frame.
                                    switch (fiber.up()) {
                                        case 2: {
                                            State state = new State();
                                            state.self = this;
                                            state.pc = 1;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            return result;
                                    }
                                }

                                @SuppressWarnings("boxing")
                                private double foo(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // Repeats bar, baz, qux and quux until the call budget is used up
                                private double foo(AtomicInteger callCounter,
                                                   int data,
                                                   Fiber fiber) throws SuspendableException {
                                    // accumulator sums a + b + c + d over every pass. a, b and c
                                    // hold the results of bar, baz and qux within the current
                                    // pass, and each step's frame stores the ones already known so
                                    // that a resume mid-pass can still finish the sum.
                                    double accumulator = 0.0;
                                    double a = 0.0;
                                    double b = 0.0;
                                    double c = 0.0;
                                    // Stays null until the loop ends; only then is it set to the
                                    // accumulator and offered.
                                    Double eurekaValue = null;
                                    // arguments of the next call; null and 0 while the callee resumes its own frame
                                    AtomicInteger argCounter = null;
                                    int argData = 0;
                                    // step mirrors the resume pc: 0 begins a pass, 1 to 4 are the
                                    // calls to bar, baz, qux and quux, and 5 is the final offer.
                                    int step;
                                    // On resume, fiber.pc selects which step to re-enter; unknown
                                    // pcs go through fiber.wrongPC() and then fall into step 1.
                                    switch (fiber.pc) {
                                        case 0:
                                            step = 0;
                                            break;
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            step = 1;
                                            break;
                                        case 2:
                                            step = 2;
                                            break;
                                        case 3:
                                            step = 3;
                                            break;
                                        case 4:
                                            step = 4;
                                            break;
                                        case 5:
                                            step = 5;
                                            break;
                                    }
                                    // Each pass decrements the counter at least four times, once
                                    // in each of bar, baz, qux and quux, so the counter keeps
                                    // falling until it reaches zero or below.
                                    while (step != 5) {
                                        switch (step) {
                                            // Step 0 starts every pass, including the second and
                                            // later ones, reloading the arguments from callCounter
                                            // and data.
                                            case 0:
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 1;
                                                break;
                                            case 1:
                                                a = bar(argCounter, argData, fiber.down());
                                                // Code 1 restores this frame from S_OID. Only
                                                // callCounter, data and accumulator are needed at
                                                // this point, since a is the value bar has just
                                                // returned.
                                                switch (fiber.up()) {
                                                    case 1: {
                                                        S_OID state = (S_OID) fiber.curState;
                                                        callCounter = (AtomicInteger) state.f0;
                                                        data = state.f1;
                                                        accumulator = state.f2;
                                                        break;
                                                    }
                                                    // Code 2 stores pc 1, so a resume re-enters step 1
                                                    // and calls bar again with null and 0, which bar
                                                    // replaces from its own frame.
                                                    case 2: {
                                                        S_OID state = new S_OID();
                                                        state.self = this;
                                                        state.pc = 1;
                                                        state.f0 = callCounter;
                                                        state.f1 = data;
                                                        state.f2 = accumulator;
                                                        fiber.setState(state);
                                                        return 0.0;
                                                    }
                                                    // Code 3 returns 0.0 without storing a frame.
                                                    case 3:
                                                        return 0.0;
                                                    default:
                                                        break;
                                                }
                                                // Loads baz's arguments from the possibly restored
                                                // locals before moving to step 2.
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 2;
                                                break;
                                            // The baz step additionally stores a (S_OID2), the qux
                                            // step stores b (S_OID3) and the quux step stores c
                                            // (S_OID4), so each frame holds exactly the earlier
                                            // results the final sum needs.
                                            case 2:
                                                b = baz(argCounter, argData, fiber.down());
                                                switch (fiber.up()) {
                                                    case 1: {
                                                        S_OID2 state = (S_OID2) fiber.curState;
                                                        callCounter = (AtomicInteger) state.f0;
                                                        data = state.f1;
                                                        accumulator = state.f2;
                                                        a = state.f3;
                                                        break;
                                                    }
                                                    case 2: {
                                                        S_OID2 state = new S_OID2();
                                                        state.self = this;
                                                        state.pc = 2;
                                                        state.f0 = callCounter;
                                                        state.f1 = data;
                                                        state.f2 = accumulator;
                                                        state.f3 = a;
                                                        fiber.setState(state);
                                                        return 0.0;
                                                    }
                                                    case 3:
                                                        return 0.0;
                                                    default:
                                                        break;
                                                }
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 3;
                                                break;
                                            case 3:
                                                c = qux(argCounter, argData, fiber.down());
                                                switch (fiber.up()) {
                                                    case 1: {
                                                        S_OID3 state = (S_OID3) fiber.curState;
                                                        callCounter = (AtomicInteger) state.f0;
                                                        data = state.f1;
                                                        accumulator = state.f2;
                                                        a = state.f3;
                                                        b = state.f4;
                                                        break;
                                                    }
                                                    case 2: {
                                                        S_OID3 state = new S_OID3();
                                                        state.self = this;
                                                        state.pc = 3;
                                                        state.f0 = callCounter;
                                                        state.f1 = data;
                                                        state.f2 = accumulator;
                                                        state.f3 = a;
                                                        state.f4 = b;
                                                        fiber.setState(state);
                                                        return 0.0;
                                                    }
                                                    case 3:
                                                        return 0.0;
                                                    default:
                                                        break;
                                                }
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 4;
                                                break;
                                            // The default branch is step 4, re-entered at pc 4.
                                            default: {
                                                double d = quux(argCounter, argData, fiber.down());
                                                switch (fiber.up()) {
                                                    case 1: {
                                                        S_OID4 state = (S_OID4) fiber.curState;
                                                        callCounter = (AtomicInteger) state.f0;
                                                        data = state.f1;
                                                        accumulator = state.f2;
                                                        a = state.f3;
                                                        b = state.f4;
                                                        c = state.f5;
                                                        break;
                                                    }
                                                    case 2: {
                                                        S_OID4 state = new S_OID4();
                                                        state.self = this;
                                                        state.pc = 4;
                                                        state.f0 = callCounter;
                                                        state.f1 = data;
                                                        state.f2 = accumulator;
                                                        state.f3 = a;
                                                        state.f4 = b;
                                                        state.f5 = c;
                                                        fiber.setState(state);
                                                        return 0.0;
                                                    }
                                                    case 3:
                                                        return 0.0;
                                                    default:
                                                        break;
                                                }
                                                // Worked pass with methodCallCount 3 and v =
                                                // FooBarConfig.compute(data). bar reaches its leaf
                                                // through baz and qux, returning v + 2v² + 2v with
                                                // the counter at -3. baz, qux and quux then each
                                                // return v, leaving the counter at -6, so this pass
                                                // adds 2v² + 6v.
                                                accumulator += a + b + c + d;
                                                // The budget is only read here; the four callees are
                                                // what decrement it.
                                                int remainingCallCount = callCounter.get();
                                                // The test is ≤ 0 rather than == 0 because one pass
                                                // can drive the counter well below zero, as in the
                                                // -6 trace.
                                                if (remainingCallCount <= 0) {
                                                    eurekaValue = accumulator;
                                                    step = 5;
                                                } else {
                                                    step = 0;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Offers the final accumulator. On resume at pc 5, the loop is
                                    // skipped, eurekaValue is null and accumulator comes back from
                                    // the S_D frame.
                                    ModuleZ.offerEureka(eurekaValue, fiber.down());
                                    switch (fiber.up()) {
                                        case 1:
                                            accumulator = ((S_D) fiber.curState).f0;
                                            break;
                                        case 2: {
                                            S_D state = new S_D();
                                            state.self = this;
                                            state.pc = 5;
                                            state.f0 = accumulator;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            break;
                                    }
                                    // The pass sum goes back to asyncBody.
                                    return accumulator;
                                }

                                @SuppressWarnings("boxing")
                                private double bar(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // bar decrements the budget. At zero or below it offers
                                // compute(data) and returns it. Otherwise it returns compute(data)
                                // + (baz + qux + quux), calling the three in that order. pcs 1 to
                                // 4 resume the offer and the three calls.
                                private double bar(AtomicInteger callCounter,
                                                   int data,
                                                   Fiber fiber) throws SuspendableException {
                                    double result = 0.0;
                                    Double eurekaValue = null;
                                    double b = 0.0;
                                    double c = 0.0;
                                    AtomicInteger argCounter = null;
                                    int argData = 0;
                                    int step;
                                    switch (fiber.pc) {
                                        case 0: {
                                            // One decrement per call, tested after decrementing: a
                                            // counter of 1 becomes 0, so bar takes the leaf path;
                                            // a counter of 3 becomes 2 and bar calls baz.
                                            int remainingCallCount = callCounter.decrementAndGet();
                                            if (remainingCallCount <= 0) {
                                                result = FooBarConfig.compute(data);
                                                eurekaValue = result;
                                                step = 1;
                                            } else {
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 2;
                                            }
                                            break;
                                        }
                                        // Unknown pcs go through fiber.wrongPC() and then fall
                                        // into step 1.
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            step = 1;
                                            break;
                                        case 2:
                                            step = 2;
                                            break;
                                        case 3:
                                            step = 3;
                                            break;
                                        case 4:
                                            step = 4;
                                            break;
                                    }
                                    // Leaf path: the value is computed before the offer, so a
                                    // resume must bring result back from S_D rather than recompute
                                    // it.
                                    if (step == 1) {
                                        ModuleZ.offerEureka(eurekaValue, fiber.down());
                                        switch (fiber.up()) {
                                            case 1:
                                                result = ((S_D) fiber.curState).f0;
                                                break;
                                            case 2: {
                                                S_D state = new S_D();
                                                state.self = this;
                                                state.pc = 1;
                                                state.f0 = result;
                                                fiber.setState(state);
                                                return 0.0;
                                            }
                                            case 3:
                                                return 0.0;
                                            default:
                                                break;
                                        }
                                        return result;
                                    }
                                    // baz is called first; its frame (S_OI) keeps callCounter and
                                    // data so that qux and quux can still receive them after a
                                    // resume.
                                    if (step == 2) {
                                        b = baz(argCounter, argData, fiber.down());
                                        switch (fiber.up()) {
                                            case 1: {
                                                S_OI state = (S_OI) fiber.curState;
                                                callCounter = (AtomicInteger) state.f0;
                                                data = state.f1;
                                                break;
                                            }
                                            case 2: {
                                                S_OI state = new S_OI();
                                                state.self = this;
                                                state.pc = 2;
                                                state.f0 = callCounter;
                                                state.f1 = data;
                                                fiber.setState(state);
                                                return 0.0;
                                            }
                                            case 3:
                                                return 0.0;
                                            default:
                                                break;
                                        }
                                        // Loads qux's arguments from the possibly restored locals
                                        // before moving to step 3.
                                        argCounter = callCounter;
                                        argData = data;
                                        step = 3;
                                    }
                                    // The qux frame (S_OID) also stores b, which the final sum
                                    // needs.
                                    if (step == 3) {
                                        c = qux(argCounter, argData, fiber.down());
                                        switch (fiber.up()) {
                                            case 1: {
                                                S_OID state = (S_OID) fiber.curState;
                                                callCounter = (AtomicInteger) state.f0;
                                                data = state.f1;
                                                b = state.f2;
                                                break;
                                            }
                                            case 2: {
                                                S_OID state = new S_OID();
                                                state.self = this;
                                                state.pc = 3;
                                                state.f0 = callCounter;
                                                state.f1 = data;
                                                state.f2 = b;
                                                fiber.setState(state);
                                                return 0.0;
                                            }
                                            case 3:
                                                return 0.0;
                                            default:
                                                break;
                                        }
                                        // On a resume straight into step 4 these are never set, so
                                        // quux gets null and 0 and reloads its own frame.
                                        argCounter = callCounter;
                                        argData = data;
                                    }
                                    double d = quux(argCounter, argData, fiber.down());
                                    // After quux, callCounter is no longer used, so S_ID2 keeps
                                    // only data, b and c.
                                    switch (fiber.up()) {
                                        case 1: {
                                            S_ID2 state = (S_ID2) fiber.curState;
                                            data = state.f0;
                                            b = state.f1;
                                            c = state.f2;
                                            break;
                                        }
                                        case 2: {
                                            S_ID2 state = new S_ID2();
                                            state.self = this;
                                            state.pc = 4;
                                            state.f0 = data;
                                            state.f1 = b;
                                            state.f2 = c;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            break;
                                    }
                                    // Since qux and quux each return compute(data), this is v + b
                                    // + 2v. b is v when baz hits its leaf and 2v² otherwise,
                                    // giving 4v or v + 2v² + 2v.
                                    return FooBarConfig.compute(data) + (b + c + d);
                                }

                                @SuppressWarnings("boxing")
                                private double baz(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // Same shape as bar with one callee fewer. At zero or below it
                                // offers and returns compute(data); otherwise it returns
                                // compute(data) * (qux + quux). pcs 1 to 3 resume the offer, qux
                                // and quux.
                                private double baz(AtomicInteger callCounter,
                                                   int data,
                                                   Fiber fiber) throws SuspendableException {
                                    double result = 0.0;
                                    Double eurekaValue = null;
                                    double c = 0.0;
                                    AtomicInteger argCounter = null;
                                    int argData = 0;
                                    int step;
                                    switch (fiber.pc) {
                                        case 0: {
                                            // Example: a counter of 2 becomes 1, so baz calls qux
                                            // and quux; a counter of 1 becomes 0 and baz takes the
                                            // leaf path.
                                            int remainingCallCount = callCounter.decrementAndGet();
                                            if (remainingCallCount <= 0) {
                                                result = FooBarConfig.compute(data);
                                                eurekaValue = result;
                                                step = 1;
                                            } else {
                                                argCounter = callCounter;
                                                argData = data;
                                                step = 2;
                                            }
                                            break;
                                        }
                                        // Unknown pcs go through fiber.wrongPC() and then fall
                                        // into step 1.
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            step = 1;
                                            break;
                                        case 2:
                                            step = 2;
                                            break;
                                        case 3:
                                            step = 3;
                                            break;
                                    }
                                    // Leaf path, identical to bar's: offer, then return the result
                                    // restored from S_D on resume.
                                    if (step == 1) {
                                        ModuleZ.offerEureka(eurekaValue, fiber.down());
                                        switch (fiber.up()) {
                                            case 1:
                                                result = ((S_D) fiber.curState).f0;
                                                break;
                                            case 2: {
                                                S_D state = new S_D();
                                                state.self = this;
                                                state.pc = 1;
                                                state.f0 = result;
                                                fiber.setState(state);
                                                return 0.0;
                                            }
                                            case 3:
                                                return 0.0;
                                            default:
                                                break;
                                        }
                                        return result;
                                    }
                                    // qux's frame (S_OI) keeps callCounter and data for the later
                                    // call to quux.
                                    if (step == 2) {
                                        c = qux(argCounter, argData, fiber.down());
                                        switch (fiber.up()) {
                                            case 1: {
                                                S_OI state = (S_OI) fiber.curState;
                                                callCounter = (AtomicInteger) state.f0;
                                                data = state.f1;
                                                break;
                                            }
                                            case 2: {
                                                S_OI state = new S_OI();
                                                state.self = this;
                                                state.pc = 2;
                                                state.f0 = callCounter;
                                                state.f1 = data;
                                                fiber.setState(state);
                                                return 0.0;
                                            }
                                            case 3:
                                                return 0.0;
                                            default:
                                                break;
                                        }
                                        argCounter = callCounter;
                                        argData = data;
                                    }
                                    // After quux, callCounter is not needed, so S_ID keeps only
                                    // data and c.
                                    double d = quux(argCounter, argData, fiber.down());
                                    switch (fiber.up()) {
                                        case 1: {
                                            S_ID state = (S_ID) fiber.curState;
                                            data = state.f0;
                                            c = state.f1;
                                            break;
                                        }
                                        case 2: {
                                            S_ID state = new S_ID();
                                            state.self = this;
                                            state.pc = 3;
                                            state.f0 = data;
                                            state.f1 = c;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            break;
                                    }
                                    // A product, not a sum. When both callees return normally,
                                    // each gives v = compute(data), so baz returns v * 2v = 2v².
                                    return FooBarConfig.compute(data) * (c + d);
                                }

                                @SuppressWarnings("boxing")
                                private double qux(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // qux always decrements and computes compute(data). While budget
                                // remains it returns the value at once; once the counter is zero
                                // or below, it first offers the value to the eureka.
                                @SuppressWarnings("boxing")
                                private double qux(AtomicInteger callCounter,
                                                   int data,
                                                   Fiber fiber) throws SuspendableException {
                                    double result;
                                    Double eurekaValue;
                                    switch (fiber.pc) {
                                        case 0: {
                                            // The decrement comes before the test, so a counter of
                                            // 1 becomes 0 and this call takes the offer path.
                                            int remainingCallCount = callCounter.decrementAndGet();
                                            result = FooBarConfig.compute(data);
                                            if (remainingCallCount <= 0) {
                                                eurekaValue = result;
                                                break;
                                            }
                                            // Budget left: returns without touching the fiber, so
                                            // this path never records a frame.
                                            return result;
                                        }
                                        default:
                                            fiber.wrongPC();
                                        // pc 1 resumes the offer. result comes back from S_D and
                                        // null goes to offerEureka, which reloads its own frame;
                                        // unknown pcs reach fiber.wrongPC() first.
                                        case 1:
                                            result = 0.0;
                                            eurekaValue = null;
                                            break;
                                    }
                                    ModuleZ.offerEureka(eurekaValue, fiber.down());
                                    switch (fiber.up()) {
                                        case 1:
                                            result = ((S_D) fiber.curState).f0;
                                            break;
                                        case 2: {
                                            S_D state = new S_D();
                                            state.self = this;
                                            state.pc = 1;
                                            state.f0 = result;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            break;
                                    }
                                    return result;
                                }

                                @SuppressWarnings("boxing")
                                private double quux(AtomicInteger callCounter, int data) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0;
                                }

                                // Same logic as qux. bar, baz and foo each call qux then quux, so
                                // every such call site spends two units of budget.
                                @SuppressWarnings("boxing")
                                private double quux(AtomicInteger callCounter,
                                                    int data,
                                                    Fiber fiber) throws SuspendableException {
                                    double result;
                                    Double eurekaValue;
                                    switch (fiber.pc) {
                                        case 0: {
                                            // The counter is shared with the rest of this task's
                                            // chain, so by the time quux runs, qux has often
                                            // already taken it to zero or below.
                                            int remainingCallCount = callCounter.decrementAndGet();
                                            result = FooBarConfig.compute(data);
                                            if (remainingCallCount <= 0) {
                                                eurekaValue = result;
                                                break;
                                            }
                                            return result;
                                        }
                                        default:
                                            fiber.wrongPC();
                                        case 1:
                                            result = 0.0;
                                            eurekaValue = null;
                                            break;
                                    }
                                    // Offer path; code 2 stores result in an S_D frame with pc 1
                                    // so the resumed call can return it.
                                    ModuleZ.offerEureka(eurekaValue, fiber.down());
                                    switch (fiber.up()) {
                                        case 1:
                                            result = ((S_D) fiber.curState).f0;
                                            break;
                                        case 2: {
                                            S_D state = new S_D();
                                            state.self = this;
                                            state.pc = 1;
                                            state.f0 = result;
                                            fiber.setState(state);
                                            return 0.0;
                                        }
                                        case 3:
                                            return 0.0;
                                        default:
                                            break;
                                    }
                                    return result;
                                }
                            });
                        }
                    }
                };
                break;
            }
            // Unknown pcs go through fiber.wrongPC() and then fall into the resume case, where the
            // locals are null until finish's result is read.
            default:
                fiber.wrongPC();
            case 1:
                hjEureka = null;
                excessCallCounter = null;
                body = null;
                break;
        }

        // Runs body under ModuleZ.finish together with hjEureka; the printing below happens only
        // when finish returns with a code other than 2 or 3.
        ModuleZ.finish(hjEureka, body, fiber.down());
        switch (fiber.up()) {
            case 1: {
                // Restores the eureka and the counter, the two objects the printing reads.
                S_O2 state = (S_O2) fiber.curState;
                hjEureka = (HjExtremaEureka<Double>) state.f0;
                excessCallCounter = (AtomicLong) state.f1;
                break;
            }
            case 2: {
                // Stores hjEureka and excessCallCounter with pc 1; body is not stored since
                // nothing after finish uses it.
                S_O2 state = new S_O2();
                state.self = this;
                state.pc = 1;
                state.f0 = hjEureka;
                state.f1 = excessCallCounter;
                fiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                break;
        }

        // Prints the eureka's current value from hjEureka.get(), after a label right-aligned in 25
        // characters, with the value left-aligned in 10.
        System.out.printf("%25s = %-10s \n", "Computed result", hjEureka.get());
        // Sum of the final counter values of all tasks that completed normally; by the trace in
        // foo, each task with methodCallCount 3 contributes -6.
        System.out.printf("%25s = %-10s \n", "Num extra method calls", excessCallCounter.get());
    }

    /**
     * run without a Fiber only calls KilimTask.errNotWoven().
     */
    public void run(final int numTasks, final int methodCallCount) throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
