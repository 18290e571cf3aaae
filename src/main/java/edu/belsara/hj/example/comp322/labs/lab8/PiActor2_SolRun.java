/*
 * Runs the PiActor2_Sol computation eight times on a fiber and prints pi and elapsed milliseconds
 * after each. Every pass notes a start time, creates a PiActor2_Sol.Master2 with 48 workers at the
 * given scale, and waits in Module1.finish on a PiActor2_SolStarter until that master has exited.
 * Since the fiber can pause inside the finish, run(Fiber) keeps iter, startTime and master in an
 * S_OIL with pc 1 and reads them back on resume. inFinish picks between entering the finish and
 * starting the next pass.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_OIL;

final class PiActor2_SolRun extends HjSuspendable {    

final int scale;
    public static final boolean $isWoven = true;

    PiActor2_SolRun(int scale) {
super();
this.scale = scale;
}

    // Woven form: eight timed iterations, each waiting in a finish until the master actor is done;
    // pc 1 resumes inside the finish with the saved locals
    @Override
    public void run(Fiber fiber) throws SuspendableException {
    Fiber current = fiber;
    int iter;
    long startTime = 0L;
    PiActor2_Sol.Master2 master = null;
    PiActor2_SolStarter starter = null;
    int inFinish;
    // pc 0 is a fresh start. pc 1 means resuming within the finish. Any other pc is passed to
    // wrongPC and then falls into the pc 1 setup.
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
            // 2 saves the locals and returns so the fiber can pause. 3 returns without saving. 1
            // restores the locals from curState. Any other result means the finish completed.
            switch (current.up()) {
                case 1:
                    {
                        // restore the saved locals
                        S_OIL state = (S_OIL) current.curState;
                        iter = state.f1;
                        startTime = state.f2;
                        master = (PiActor2_Sol.Master2) state.f0;
                        break;
                    }
                case 2:
                    {
                        // save the locals before pausing
                        S_OIL state = new S_OIL();
                        state.self = this;
                        state.pc = 1;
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
            // Milliseconds by truncation: 12,300,000 ns gives 12.3, cast to 12.
            long execTime = (long) ((endTime - startTime) / 1E06);
            System.out.println("PI = " + master.getResult());
            System.out.println("Iteration-" + iter + " Exec Time = " + execTime + " ms.");
            iter++;
            inFinish = 0;
            continue;
        }
        // The limit is tested after reporting, so passes 0 through 7 all print.
        if (iter >= 8) {
            return;
        }
        startTime = System.nanoTime();
        master = new PiActor2_Sol.Master2(48, scale);
        starter = new PiActor2_SolStarter(this, master);
        inFinish = 1;
    }

    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }

}
