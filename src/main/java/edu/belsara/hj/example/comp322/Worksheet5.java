/*
 * Builds a six-task dependency graph of Habanero futures inside one launched app and waits for its
 * last node. Each future prints its letter only after calling get() on the futures it depends on.
 * B and C wait on A, D on B and C, E on C, and F on D and E. So A always prints first and F last,
 * while the middle letters can interleave within those limits, for example A C E B D F. The main
 * body is a resumable state machine driven by fiber.pc, which saves its progress in a State when
 * the final wait suspends.
 */
package edu.belsara.hj.example.comp322;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjCallable;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

public class Worksheet5 {

    public static void main(String[] args) {
        // The HjSuspendable passed here supplies two run methods; only run(Fiber) holds the work,
        // while the no-argument run just calls KilimTask.errNotWoven().
        Module1.launchHabaneroApp(new HjSuspendable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run(Fiber fiber) throws SuspendableException {
                HjFuture<Void> future;

                switch (fiber.pc) {
                    // First entry at pc 0 creates all six futures in dependency order, so each
                    // callable captures finals that are already assigned, then keeps F as the one
                    // future to wait on.
                    case 0: {
                        // A
                        final HjFuture<Void> A = Module1.futureNb(
                                new HjCallable<Void>() {
                                    @Override
                                    public Void call() {
                                        // A's body never calls get(), so it can be a plain
                                        // HjCallable passed to futureNb, while every other task
                                        // waits and so is an HjSuspendingCallable passed to
                                        // future.
                                        System.out.println("A");
                                        return null;
                                    }
                                }
                        );

                        // B
                        final HjFuture<Void> B = Module1.future(new HjSuspendingCallable<Void>() {
                            @Override
                            public Void call() throws SuspendableException {
                                // Blocking on A before the println is what orders B after A; the
                                // same pattern orders every later letter.
                                A.get();

                                System.out.println("B");
                                return null;
                            }
                        });

                        // C
                        final HjFuture<Void> C = Module1.future(new HjSuspendingCallable<Void>() {
                            @Override
                            public Void call() throws SuspendableException {
                                A.get();

                                System.out.println("C");
                                return null;
                            }
                        });

                        // D
                        final HjFuture<Void> D = Module1.future(new HjSuspendingCallable<Void>() {
                            @Override
                            public Void call() throws SuspendableException {
                                // D prints only once both B and C are done; swapping these two
                                // waits changes which one D blocks on first, not when it prints.
                                B.get();
                                C.get();

                                System.out.println("D");
                                return null;
                            }
                        });

                        // E
                        final HjFuture<Void> E = Module1.future(new HjSuspendingCallable<Void>() {
                            @Override
                            public Void call() throws SuspendableException {
                                C.get();

                                System.out.println("E");
                                return null;
                            }
                        });

                        // F
                        final HjFuture<Void> F = Module1.future(new HjSuspendingCallable<Void>() {
                            @Override
                            public Void call() throws SuspendableException {
                                D.get();
                                E.get();

                                System.out.println("F");
                                return null;
                            }
                        });

                        // Only F is awaited, yet F transitively waits on every other future, so
                        // its completion means all six letters have printed.
                        future = F;
                        break;
                    }
                    default:
                        fiber.wrongPC();
                    // Entering at pc 1 skips case 0, so resuming never spawns the six tasks a
                    // second time.
                    case 1:
                        // Resuming: the awaited future is restored from the fiber
                        future = (HjFuture<Void>) fiber.getCallee();
                        break;
                }

                // Wait for computation to finish
                future.get(fiber.down());

                // Only result 2 needs work, storing this object and pc 1 so the next call to
                // run(Fiber) takes the case 1 branch; 3 and any other value simply return.
                switch (fiber.up()) {
                    case 2: {
                        // Suspended: save state so the wait resumes at pc 1
                        State state = new State();
                        state.self = this;
                        state.pc = 1;
                        fiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void run() throws SuspendableException {
                KilimTask.errNotWoven();
            }
        });
    }
}
