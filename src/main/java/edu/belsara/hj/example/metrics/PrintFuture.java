/*
 * Async task that records one unit of work, blocks on a future, prints the future's value to
 * System.out and records three more units. Its run is split at the get into a fresh entry and a
 * resume entry, and the output stream is carried across a suspension in an S_O state.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O;

import java.io.PrintStream;

class PrintFuture extends HjSuspendable {
    final HjFuture f1;
    final FuturesBody enclosing;
    PrintFuture(FuturesBody enclosing,HjFuture f1) {
        super();
        this.enclosing = enclosing;
        this.f1 = f1;
    }
    public void run(Fiber __fiber__) throws SuspendableException {
        // pc 0 starts fresh; pc 1 resumes the suspended get with the saved stream
        PrintStream out$0;
        HjFuture future$0;
        switch (__fiber__.pc) {
            case 0:
                Module1.doWork(1);
                out$0 = System.out;
                future$0 = f1;
                break;
            default:
                __fiber__.wrongPC();
            case 1:
                out$0 = null;
                // On resume the future is taken back from the fiber's callee, and the stream is
                // restored below from the saved state.
                future$0 = (HjFuture) __fiber__.getCallee();
                break;
        }
        Object __temp_assign$0 = future$0.get(__fiber__.down());
        switch (__fiber__.up()) {
            // Resuming after a suspension: reload the stream saved in f0, because the resume
            // branch left it null.
            case 1: out$0 = ((PrintStream) ((S_O) __fiber__.curState).f0); break;
            // The get suspended, so save the stream with pc 1 and the next run resumes here rather
            // than recording the first unit of work again.
            case 2: { S_O s = new S_O(); s.self = this; s.pc =
                    1; s.f0 = out$0; __fiber__.setState(s); return; }
            case 3: return;
            default: break;
        }
        out$0.println(__temp_assign$0);
        Module1.doWork(3);
    }
    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
