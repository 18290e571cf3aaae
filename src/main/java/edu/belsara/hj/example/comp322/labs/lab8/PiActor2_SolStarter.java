/*
 * Starts one PiActor2_Sol master actor inside a finish. PiActor2_SolRun passes an instance to
 * Module1.finish, and run(Fiber) calls master.start(). The no-argument run performs no work and
 * only calls KilimTask.errNotWoven.
 */
package edu.belsara.hj.example.comp322.labs.lab8;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class PiActor2_SolStarter extends HjSuspendable {

    final PiActor2_Sol.Master2 master;
final PiActor2_SolRun outer;
    public static final boolean $isWoven = true;

    PiActor2_SolStarter(PiActor2_SolRun outer, PiActor2_Sol.Master2 master) {
        super();
    this.outer = outer;
    this.master = master;
}

    @Override
    public void run(Fiber fiber) throws SuspendableException {
        master.start();
    }

    @Override
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }

}
