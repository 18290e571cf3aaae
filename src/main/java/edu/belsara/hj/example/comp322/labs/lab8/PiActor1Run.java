/*
 * Runs the PiActor1 computation eight times on a fiber and prints pi and the elapsed milliseconds
 * after each run. Each pass records a start time, builds a Master1 with 30 workers, and enters
 * Module1.finish with a MasterStarter, so printing happens only after the finish completes.
 * Because the fiber can pause inside the finish, run(Fiber) works as a state machine. iter,
 * startTime and master are saved in an S_OIL with pc 1 and restored on resume. inFinish chooses
 * between entering the finish and setting up the next pass.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_OIL;

final class PiActor1Run extends HjSuspendable {
    final int terms;
    public static final boolean $isWoven = true;

    PiActor1Run(int terms) {
        super();
        this.terms = terms;
    }

    // Woven form: eight timed iterations, each waiting in a finish until the master actor is done;
    // pc 1 resumes inside the finish with the saved locals
    @Override
    public void run(Fiber fiber) throws SuspendableException {
        Fiber current = fiber;
        int iter;
        long startTime = 0L;
        PiActor1.Master1 master = null;
        MasterStarter starter = null;
        int inFinish;
        // pc 0 is a fresh start with no pass begun. pc 1 resumes inside the finish. Any other pc
        // is reported through wrongPC and then falls into the pc 1 setup.
        switch (fiber.pc) {
            case 0:
                iter = 0;
                inFinish = 0;
                break;
            default:
                current.wrongPC();
            case 1:
                iter = 0;
                startTime = 0L;
                master = null;
                starter = null;
                inFinish = 1;
                break;
        }
        while (true) {
            if (inFinish != 0) {
                Module1.finish(starter, current.down());
                // When up() returns 2, the locals are saved and the method returns so the fiber
                // can pause. When it returns 3, the method returns without saving. When it returns
                // 1, the locals come back from curState. Any other value means the finish
                // completed and the pass is printed.
                switch (current.up()) {
                    case 1:
                        {
                            // restore the saved locals
                            S_OIL state = (S_OIL) current.curState;
                            iter = state.f1;
                            startTime = state.f2;
                            master = (PiActor1.Master1) state.f0;
                            break;
                        }
                    case 2:
                        {
                            // save the locals before pausing
                            S_OIL state = new S_OIL();
                            state.self = this;
                            state.pc = 1;
                            // starter isn't saved, since only master, iter and startTime are used
                            // after the finish.
                            state.f0 = master;
                            state.f1 = iter;
                            state.f2 = startTime;
                            current.setState(state);
                            return;
                        }
                    case 3:
                        return;
                    default:
                        break;
                }
                long endTime = System.nanoTime();
                // Nanoseconds are divided down to milliseconds and truncated by the cast:
                // 2,500,000 ns gives 2.5, which becomes 2 ms.
                long execTime = (long) ((endTime - startTime) / 1E06);
                System.out.println("PI = " + master.getResult());
                System.out.println("Iteration-" + iter + " Exec Time = " + execTime + " ms.");
                iter++;
                inFinish = 0;
                continue;
            }
            // Passes 0 through 7 run. The check comes after the finish branch, so the eighth
            // result is printed before returning.
            if (iter >= 8) {
                return;
            }
            startTime = System.nanoTime();
            master = new PiActor1.Master1(30, terms);
            starter = new MasterStarter(this, master);
            inFinish = 1;
        }
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
