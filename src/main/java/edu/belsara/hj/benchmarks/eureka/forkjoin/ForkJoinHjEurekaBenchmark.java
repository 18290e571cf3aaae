/*
 * Runs the same fork-join workload as the async-finish variant, but inside a ModuleZ finish bound
 * to an extrema eureka. Each task offers to that eureka once, at depth 0 of its recursion. Because
 * that offer can suspend, every level of asyncBody keeps its own pc. Each call site saves the
 * locals it still needs (callDepth in an S_I, workRes in an S_D) under a distinct pc. On
 * resumption the switch jumps straight back to that call, and the saved value is read back once
 * up() returns 1. initialize must run first, since runIteration reads ForkJoinConfig's static
 * fields.
 */
package edu.belsara.hj.benchmarks.eureka.forkjoin;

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
import edu.belsara.kilim.S_I;
import edu.belsara.kilim.State;

import java.io.IOException;
import java.util.Comparator;

public class ForkJoinHjEurekaBenchmark extends Benchmark  {

    private ForkJoinHjEurekaBenchmark() {
    }

    public static void main(final String[] args) {
        BenchmarkRunner.runBenchmark(args, new ForkJoinHjEurekaBenchmark());
    }

    @Override
    public void initialize(final String[] args)  throws IOException {
        // Both steps change shared static state that later iterations read: the runtime property
        // and the ForkJoinConfig fields.
        HjSystemProperty.runtime.set(RuntimeType.FORK_JOIN.shortName);
        ForkJoinConfig.parseArgs(args);
    }

    @Override
    public void printArgInfo() {
        ForkJoinConfig.printArgs();
    }


    @Override
    public void runIteration(final Fiber _fiber) throws SuspendableException {
        int numTasks;
        int callDepth;
        switch (_fiber.pc) {
            case 0:
                numTasks = ForkJoinConfig.numTasks;
                callDepth = ForkJoinConfig.callDepth;
                break;
            default:
                _fiber.wrongPC();
            case 1:
                // on resumption the callee restores its own state, so the arguments are placeholders
                numTasks = 0;
                callDepth = 0;
                break;
        }
        // up() after run: 2 means run suspended, so a State with pc 1 is saved for resumption at
        // case 1; 3 returns without saving.
        run(numTasks, callDepth, _fiber.down());
        switch (_fiber.up()) {
            case 2: {
                State _s;
                _fiber.setState(_s = new State());
                _s.self = this;
                _s.pc = 1;
                return;
            }
            case 3: return;
        }
    }

    @Override
    public void runIteration() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    @Override
    public void cleanupIteration(final boolean lastIteration, final double execTimeMillis) {
        // do nothing
    }

    /**
     * On a fresh entry this builds one eureka and one body, and ModuleZ.finish receives both, so
     * every task spawned by the body runs under that eureka.
     */
    public void run(final int numTasks, final int callDepth, final Fiber _fiber) throws SuspendableException {

        HjExtremaEureka eureka;

        HjSuspendable body;

        switch (_fiber.pc) {
            case 0: {

                // The initial value and every offer are null, and the comparator returns 0 for
                // every pair, so no offered value ranks above another.
                final HjExtremaEureka<Void> hjEureka = ModuleZ.newExtremaEureka(null, new Comparator<Void> () {
                    @Override
                    public int compare(final Void i, final Void j) {
                        return 0;
                    }
                });

                eureka = hjEureka;
                body = new HjSuspendable() {
                    public static final boolean $isWoven = true;

                    @Override
                    public void run(final Fiber _fiber) throws SuspendableException {

                        // If numTasks is zero or negative, no task is spawned.
                        for (int k = 0; k < numTasks; ++k) {
                            HjSuspendable body;

                            body = new HjSuspendable() {
                                public static final boolean $isWoven = true;

                                @Override
                                public void run(final Fiber _fiber) throws SuspendableException {

                                    // On resume (pc 1) i is only a placeholder, because asyncBody
                                    // goes back to its suspended call through its own saved pc.
                                    int i;
                                    switch (_fiber.pc) {
                                        case 0:
                                            i = callDepth;
                                            break;
                                        default:
                                            _fiber.wrongPC();
                                        case 1:
                                            i = 0;
                                            break;
                                    }
                                    // If asyncBody suspends, a State with pc 1 is saved, so the
                                    // next call takes case 1 and re-enters asyncBody, which
                                    // resumes at the point where it stopped.
                                    asyncBody(i, _fiber.down());
                                    switch (_fiber.up()) {
                                        case 2: {
                                            State _s;
                                            _fiber.setState(_s = new State());
                                            _s.self = this;
                                            _s.pc = 1;
                                            return;
                                        }
                                        case 3: return;
                                    }
                                }

                                @Override
                                public void run() throws SuspendableException {
                                    KilimTask.errNotWoven();
                                }

                                // At pc 0 there are three paths. Depth 0 leaves the switch and
                                // reaches the offer. An even depth computes workRes and then jumps
                                // to the recursive call after evenPath. An odd depth jumps
                                // straight to the recursive call after oddPath and computes
                                // afterwards. Resume pcs 1, 2 and 3 land on those same three
                                // calls, with zero placeholders that the restore code overwrites.
                                private double asyncBody(int callDepth, final Fiber _fiber) throws SuspendableException {
                                    // pc selects the branch to resume after a suspension
                                    int oddChildDepth;
                                    oddPath: {
                                        double workRes;
                                        int evenChildDepth;
                                        evenPath: {
                                            switch (_fiber.pc) {
                                                case 0:
                                                    // This plain break leaves only the switch, so
                                                    // control falls to the offer below and not to either
                                                    // labelled path.
                                                    if (callDepth == 0) {
                                                        break;
                                                    }
                                                    if (callDepth % 2 == 0) {
                                                        workRes = ForkJoinConfig.performComputation(callDepth);
                                                        evenChildDepth = callDepth - 1;
                                                        break evenPath;
                                                    }
                                                    oddChildDepth = callDepth - 1;
                                                    break oddPath;
                                                default:
                                                    _fiber.wrongPC();
                                                // pc 1 means the leaf offer suspended; breaking
                                                // re-enters that offer.
                                                case 1:
                                                    break;
                                                case 2:
                                                    workRes = 0.0;
                                                    evenChildDepth = 0;
                                                    break evenPath;
                                                case 3:
                                                    oddChildDepth = 0;
                                                    break oddPath;
                                            }
                                            // Every task with a non-negative callDepth reaches
                                            // this offer once, at its deepest level.
                                            ModuleZ.offerEureka(null, _fiber.down());
                                            switch (_fiber.up()) {
                                                case 1:
                                                    callDepth = ((S_I) _fiber.curState).f0;
                                                    break;
                                                // callDepth is saved because the return below needs
                                                // it after resumption; at a leaf it is always 0.
                                                case 2: {
                                                    State _s;
                                                    _fiber.setState(_s = new S_I());
                                                    ((S_I) _s).f0 = callDepth;
                                                    _s.self = this;
                                                    _s.pc = 1;
                                                    return 0.0;
                                                }
                                                case 3: return 0.0;
                                            }
                                            // Only depth 0 reaches this line, so the value is
                                            // sin²(0) = 0.
                                            return ForkJoinConfig.performComputation(callDepth);
                                        }
                                        // Even path: workRes was computed before this call and
                                        // must survive a suspension, so it alone is saved in an
                                        // S_D with pc 2. evenChildDepth is not saved because the
                                        // callee keeps its own state.
                                        final double recRes = asyncBody(evenChildDepth, _fiber.down());
                                        switch (_fiber.up()) {
                                            case 1:
                                                workRes = ((S_D) _fiber.curState).f0;
                                                break;
                                            case 2: {
                                                State _s;
                                                _fiber.setState(_s = new S_D());
                                                ((S_D) _s).f0 = workRes;
                                                _s.self = this;
                                                _s.pc = 2;
                                                return 0.0;
                                            }
                                            case 3: return 0.0;
                                        }
                                        // For callDepth 4 this adds sin²(4) ≈ 0.573 to the
                                        // subtree's sum only after the whole subtree, offer
                                        // included, has finished.
                                        return recRes + workRes;
                                    }
                                    // Odd path: the computation after this call still needs
                                    // callDepth, so callDepth is saved in an S_I with pc 3 if the
                                    // recursion suspends.
                                    final double recRes = asyncBody(oddChildDepth, _fiber.down());
                                    switch (_fiber.up()) {
                                        case 1:
                                            callDepth = ((S_I) _fiber.curState).f0;
                                            break;
                                        case 2: {
                                            State _s;
                                            _fiber.setState(_s = new S_I());
                                            ((S_I) _s).f0 = callDepth;
                                            _s.self = this;
                                            _s.pc = 3;
                                            return 0.0;
                                        }
                                        case 3: return 0.0;
                                    }
                                    // An odd level computes only after its subtree returns, so for
                                    // 3 sin²(3) ≈ 0.020 is added after the offer below it.
                                    final double workRes = ForkJoinConfig.performComputation(callDepth);
                                    return recRes + workRes;
                                }

                                // Only the Fiber overload of asyncBody does the work; this one
                                // calls KilimTask.errNotWoven and returns 0.0.
                                private double asyncBody(final int callDepth) throws SuspendableException {
                                    KilimTask.errNotWoven();
                                    return 0.0;
                                }

                            };

                            // Each task is spawned with Module1.async, though the enclosing finish
                            // is the eureka-bound one from ModuleZ.
                            Module1.async(body);
                        }

                    }

                    @Override
                    public void run() throws SuspendableException {
                        KilimTask.errNotWoven();
                    }

                };
                break;
            }
            default:
                _fiber.wrongPC();
            case 1:
                // on resumption the suspended finish restores its own state
                eureka = null;
                body = null;
                break;
        }
        // up() after the finish: 2 saves a State with pc 1 so the next call enters at case 1; 3
        // returns without saving.
        ModuleZ.finish(eureka, body, _fiber.down());
        switch (_fiber.up()) {
            case 2: {
                State _s;
                _fiber.setState(_s = new State());
                _s.self = this;
                _s.pc = 1;
                return;
            }
            case 3: return;
        }
    }

    public void run(final int numTasks, final int callDepth) throws SuspendableException {
        KilimTask.errNotWoven();
    }

    public static final boolean $isWoven = true;
}
