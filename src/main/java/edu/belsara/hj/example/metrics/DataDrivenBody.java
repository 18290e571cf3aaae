/*
 * Builds a six-node dependency graph of integer futures and returns without waiting on any of
 * them. A has no input; B and C each take A, D takes B and C, E takes C, and F takes D and E. Each
 * task adds one unit of work and returns one more than its largest input, so the values run A=1,
 * B=C=2, D=E=3, F=4.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

class DataDrivenBody extends HjSuspendable {
    final DataDrivenFutures4App enclosing;
    DataDrivenBody(DataDrivenFutures4App enclosing) {
        super();
        this.enclosing = enclosing;
    }

    public void run(Fiber __fiber__) throws SuspendableException {
        final HjFuture<Integer> A = Module1.futureNb(
                new DataDrivenTaskA(this));
        final HjFuture<Integer> B = Module1.futureNbAwait(A,
                new DataDrivenTaskB(this, A));
        final HjFuture<Integer> C = Module1.futureNbAwait(A,
                new DataDrivenTaskC(this, A));
        final HjFuture<Integer> D = Module1.futureNbAwait(B, C,
                new DataDrivenTaskD(this, B, C));
        final HjFuture<Integer> E = Module1.futureNbAwait(C,
                new DataDrivenTaskE(this, C));
        // F's future is not kept because its task prints the result itself; the finish in
        // DataDrivenFutures4App is what waits for it.
        Module1.futureNbAwait(D, E,
                new DataDrivenTaskF(this, D, E));
        return;
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
