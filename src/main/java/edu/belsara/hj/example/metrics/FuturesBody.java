/*
 * Starts a future that computes 2 via ProduceTwo and an async PrintFuture that waits on it, then
 * returns without blocking. Both tasks stay under the finish in FuturesApp, and that finish holds
 * the program until the print completes.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class FuturesBody extends HjSuspendable {
    final FuturesApp enclosing;
    FuturesBody(FuturesApp enclosing) {
        super();
        this.enclosing = enclosing;
    }

    public void run(Fiber __fiber__) throws SuspendableException {
        final HjFuture<Integer> f1 = Module1.futureNb(
                new ProduceTwo(this));
        Module1.async(new PrintFuture(this,f1));
        return;
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
