/*
 * Builds rectangular regions in one, two and three dimensions and prints their points three times:
 * first by plain sequential iteration, then through Module1.forall, then through
 * Module1.forallChunked. Each loop body prints its index tuple using toStringInt. main passes the
 * work to Module1.launchHabaneroApp as an HjSuspendable, and its Fiber-taking run drives the three
 * phases in order. The parallel phases are resumable frames: each reads a pc from the Fiber, and
 * after a call that pauses it saves a State holding the step to resume at and returns, so a later
 * run with that pc skips the steps already done.
 */
package edu.belsara.hj.example.primers;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjRegion;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingProcedureInt1D;
import edu.belsara.hj.api.HjSuspendingProcedureInt2D;
import edu.belsara.hj.api.HjSuspendingProcedureInt3D;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.Arrays;

/**
 * Demonstration of various 1D, 2D, and 3D region types in Java.
 * <p>
 * - RectangularRegion1D/2D/3D
 * <p>
 */
@SuppressWarnings("pure-lambda")
public class RegionsApp { public static final boolean $isWoven = true;

    public static void main(final String[] args) {
        // The task has two run overloads, and only the Fiber-taking one does work; the plain run
        // just calls KilimTask.errNotWoven.
        Module1.launchHabaneroApp(new HjSuspendable() { public static final boolean $isWoven = true;

            @Override
            public void run(final Fiber $generatedFiber) throws SuspendableException {
                // pc 0: fresh start, pc 1: resume inside doParallel, pc 2: resume inside doParallelChunked
                resumeChunked:
                {
                    // A fresh start (pc 0) runs doSequential and then falls into doParallel. pc 1
                    // skips the sequential output so it is not printed a second time on resume. pc
                    // 2 leaves the labelled block and goes straight to doParallelChunked.
                    switch ($generatedFiber.pc) {
                        case 0:
                            doSequential();
                            break;
                        case 1:
                            break;
                        case 2:
                            break resumeChunked;
                        default:
                            // An unexpected pc is reported through wrongPC; if that call returns,
                            // the break carries on into doParallel.
                            $generatedFiber.wrongPC();
                            break;
                    }
                    doParallel($generatedFiber.down());
                    // The value from up() decides what follows: 2 means doParallel paused, so this
                    // frame records pc 1 and returns; 3 returns without recording anything; any
                    // other value moves on to the chunked phase.
                    switch ($generatedFiber.up()) {
                        case 2: {
                            final State state = new State();
                            state.self = this;
                            state.pc = 1;
                            $generatedFiber.setState(state);
                            return;
                        }
                        case 3:
                            return;
                        default:
                            break;
                    }
                }
                doParallelChunked($generatedFiber.down());
                // Reached after doParallel finishes normally, or directly when pc is 2. A pause
                // here is recorded as pc 2, so a resume skips both earlier phases.
                switch ($generatedFiber.up()) {
                    case 2: {
                        final State state = new State();
                        state.self = this;
                        state.pc = 2;
                        $generatedFiber.setState(state);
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

    /**
     * Prints every point of each region in order using toSeqIterable on the calling thread. It
     * takes no Fiber and cannot pause, which is why run calls it only when pc is 0.
     */
    private static void doSequential() {
        {
            final HjRegion.HjRegion1D r1d = Module1.newRectangularRegion1D(3, 8);
            System.out.println("RectangularRegion1D sequential iterations: ");
            for (HjPoint pt : r1d.toSeqIterable()) {
                System.out.println("  " + pt);
            }
        } {
            final HjRegion.HjRegion2D r2d = Module1.newRectangularRegion2D(3, 6, 7, 8);
            System.out.println("RectangularRegion2D sequential iterations: ");
            for (HjPoint pt : r2d.toSeqIterable()) {
                System.out.println("  " + pt);
            }
        } {
            final HjRegion.HjRegion3D r3d = Module1.newRectangularRegion3D(1, 2, 3, 5, 6, 7);
            System.out.println("RectangularRegion3D sequential iterations: ");
            for (HjPoint pt : r3d.toSeqIterable()) {
                System.out.println("  " + pt);
            }
        }
    }

    /**
     * Runs the three region loops one after another through Module1.forall; each loop starts only
     * after the previous forall returns without pausing. The region and body locals start as null
     * because a resumed call jumps past the code that creates them.
     */
    private static void doParallel(final Fiber $generatedFiber) throws SuspendableException {
        HjRegion.HjRegion1D dom1 = null;
        HjSuspendingProcedureInt1D body1 = null;
        HjRegion.HjRegion2D dom2 = null;
        HjSuspendingProcedureInt2D body2 = null;
        HjRegion.HjRegion3D dom3 = null;
        HjSuspendingProcedureInt3D body3 = null;
        // on resume, the forall is re-entered with null arguments and continues from its saved state
        resume3:
        {
            resume2:
            {
                // pc 0 builds the 1D region and body. pc 1, 2 and 3 go to the 1D, 2D and 3D
                // forall: case 1 by leaving the switch, cases 2 and 3 by breaking to resume2 and
                // resume3. The pc read here belongs to this method's frame, so its values do not
                // mean the same steps as run's pc.
                switch ($generatedFiber.pc) {
                    case 0:
                        dom1 = Module1.newRectangularRegion1D(3, 8);
                        System.out.println("RectangularRegion1D parallel iterations: ");
                        body1 = new HjSuspendingProcedureInt1D() { public static final boolean $isWoven = true;
                            @Override
                            public void apply(final int i1, final Fiber $generatedFiber) throws SuspendableException {
                                // Each index arrives as a single int and prints as a one-element
                                // array, so index 5 gives [5].
                                System.out.println("  " + RegionsApp.toStringInt(i1));
                            }

                            @Override
                            public void apply(final int i1) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        break;
                    default:
                        // There is no break after wrongPC, so if it returns, control falls into
                        // case 1 and goes on to the 1D forall.
                        $generatedFiber.wrongPC();
                    case 1:
                        break;
                    case 2:
                        break resume2;
                    case 3:
                        break resume3;
                }
                Module1.forall(dom1, body1, $generatedFiber.down());
                // A pause inside the 1D forall saves pc 1, and the State has no self because this
                // method is static. On a normal return the 2D region and body are built here, so a
                // resume at pc 2 never rebuilds them.
                switch ($generatedFiber.up()) {
                    case 2: {
                        final State state = new State();
                        state.pc = 1;
                        $generatedFiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        dom2 = Module1.newRectangularRegion2D(3, 6, 7, 8);
                        System.out.println("RectangularRegion2D parallel iterations: ");
                        body2 = new HjSuspendingProcedureInt2D() { public static final boolean $isWoven = true;
                            @Override
                            public void apply(final int i1, final int i2, final Fiber $generatedFiber) throws SuspendableException {
                                // The two indices print together, so i1 = 4 and i2 = 7 give [4,
                                // 7].
                                System.out.println("  " + RegionsApp.toStringInt(i1, i2));
                            }

                            @Override
                            public void apply(final int i1, final int i2) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        break;
                }
            }
            Module1.forall(dom2, body2, $generatedFiber.down());
            // A pause in the 2D forall saves pc 2. A normal return builds the 3D region from lower
            // bounds 1, 2, 3 and upper bounds 5, 6, 7, in the argument order Module1 defines.
            switch ($generatedFiber.up()) {
                case 2: {
                    final State state = new State();
                    state.pc = 2;
                    $generatedFiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    dom3 = Module1.newRectangularRegion3D(1, 2, 3, 5, 6, 7);
                    System.out.println("RectangularRegion3D parallel iterations: ");
                    body3 = new HjSuspendingProcedureInt3D() { public static final boolean $isWoven = true;
                        @Override
                        public void apply(final int i1, final int i2, final int i3, final Fiber $generatedFiber) throws SuspendableException {
                            // The three indices print as one array, so (2, 5, 6) gives [2, 5, 6].
                            System.out.println("  " + RegionsApp.toStringInt(i1, i2, i3));
                        }

                        @Override
                        public void apply(final int i1, final int i2, final int i3) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
            }
        }
        Module1.forall(dom3, body3, $generatedFiber.down());
        // This is the final step: a pause saves pc 3, and every other outcome just returns to run.
        switch ($generatedFiber.up()) {
            case 2: {
                final State state = new State();
                state.pc = 3;
                $generatedFiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * The Fiber-less overload only calls KilimTask.errNotWoven; run always calls the Fiber
     * overload.
     */
    private static void doParallel() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Follows the same three steps and pc layout as doParallel, but sends each region through
     * Module1.forallChunked and prints headers that say "parallel chunked".
     */
    private static void doParallelChunked(final Fiber $generatedFiber) throws SuspendableException {
        HjRegion.HjRegion1D dom1 = null;
        HjSuspendingProcedureInt1D body1 = null;
        HjRegion.HjRegion2D dom2 = null;
        HjSuspendingProcedureInt2D body2 = null;
        HjRegion.HjRegion3D dom3 = null;
        HjSuspendingProcedureInt3D body3 = null;
        // on resume, the forallChunked is re-entered with null arguments and continues from its saved state
        resume3:
        {
            resume2:
            {
                // As in doParallel, pc 0 builds the 1D region and body, while pc 1 to 3 jump
                // straight to the matching forallChunked call with whatever the locals hold.
                switch ($generatedFiber.pc) {
                    case 0:
                        dom1 = Module1.newRectangularRegion1D(3, 8);
                        System.out.println("RectangularRegion1D parallel chunked iterations: ");
                        body1 = new HjSuspendingProcedureInt1D() { public static final boolean $isWoven = true;
                            @Override
                            public void apply(final int i1, final Fiber $generatedFiber) throws SuspendableException {
                                System.out.println("  " + RegionsApp.toStringInt(i1));
                            }

                            @Override
                            public void apply(final int i1) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        break;
                    default:
                        $generatedFiber.wrongPC();
                    case 1:
                        break;
                    case 2:
                        break resume2;
                    case 3:
                        break resume3;
                }
                // On a resume at pc 1, the 1D region and body passed here are still null, because
                // case 1 skips their creation.
                Module1.forallChunked(dom1, body1, $generatedFiber.down());
                // A pause in the 1D chunked loop saves pc 1. A normal return builds the 2D region
                // and body for the next call.
                switch ($generatedFiber.up()) {
                    case 2: {
                        final State state = new State();
                        state.pc = 1;
                        $generatedFiber.setState(state);
                        return;
                    }
                    case 3:
                        return;
                    default:
                        dom2 = Module1.newRectangularRegion2D(3, 6, 7, 8);
                        System.out.println("RectangularRegion2D parallel chunked iterations: ");
                        body2 = new HjSuspendingProcedureInt2D() { public static final boolean $isWoven = true;
                            @Override
                            public void apply(final int i1, final int i2, final Fiber $generatedFiber) throws SuspendableException {
                                System.out.println("  " + RegionsApp.toStringInt(i1, i2));
                            }

                            @Override
                            public void apply(final int i1, final int i2) throws SuspendableException {
                                KilimTask.errNotWoven();
                            }
                        };
                        break;
                }
            }
            Module1.forallChunked(dom2, body2, $generatedFiber.down());
            // A pause in the 2D chunked loop saves pc 2. A normal return builds the 3D region and
            // body for the final call.
            switch ($generatedFiber.up()) {
                case 2: {
                    final State state = new State();
                    state.pc = 2;
                    $generatedFiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    dom3 = Module1.newRectangularRegion3D(1, 2, 3, 5, 6, 7);
                    System.out.println("RectangularRegion3D parallel chunked iterations: ");
                    body3 = new HjSuspendingProcedureInt3D() { public static final boolean $isWoven = true;
                        @Override
                        public void apply(final int i1, final int i2, final int i3, final Fiber $generatedFiber) throws SuspendableException {
                            System.out.println("  " + RegionsApp.toStringInt(i1, i2, i3));
                        }

                        @Override
                        public void apply(final int i1, final int i2, final int i3) throws SuspendableException {
                            KilimTask.errNotWoven();
                        }
                    };
                    break;
            }
        }
        Module1.forallChunked(dom3, body3, $generatedFiber.down());
        // A pause in the 3D chunked loop saves pc 3; every other result ends this method.
        switch ($generatedFiber.up()) {
            case 2: {
                final State state = new State();
                state.pc = 3;
                $generatedFiber.setState(state);
                return;
            }
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * Only calls KilimTask.errNotWoven; the Fiber overload above does the actual work.
     */
    private static void doParallelChunked() throws SuspendableException {
        KilimTask.errNotWoven();
    }

    /**
     * Formats any number of coordinates with Arrays.toString, so (3, 6, 7) becomes [3, 6, 7] and
     * no arguments give [].
     */
    static String toStringInt(final int... pts) {
        return Arrays.toString(pts);
    }
}
