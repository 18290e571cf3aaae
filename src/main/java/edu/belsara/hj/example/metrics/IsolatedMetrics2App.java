/*
 * Root task that runs IsolatedMetrics2Body inside a finish, so all five asyncs complete before run
 * returns. On the first entry (pc 0) it builds the body; on a resume it calls finish with null,
 * which continues from the saved fiber state.
 */
package edu.belsara.hj.example.metrics;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

final class IsolatedMetrics2App extends HjSuspendable {


    public void run(Fiber __fiber__) throws SuspendableException {
        // pc 0 starts the body; pc 1 resumes the suspended finish
        IsolatedMetrics2Body body;
        switch (__fiber__.pc) {
            case 0:
                body = new IsolatedMetrics2Body(this);
                break;
            default:
                __fiber__.wrongPC();
            case 1:
                body = null;
                break;
        }
        Module1.finish(body, __fiber__.down());
        switch (__fiber__.up()) {
            // Suspended in finish: save pc 1 so the next run resumes and does not spawn five more
            // tasks.
            case 2: {
                State s = new State(); s.self = this; s.pc = 1; __fiber__.setState(s); return;
            }
            case 3: return;
            default: return;
        }
    }

    public void run() throws SuspendableException {
        KilimTask.errNotWoven();
    }
    public final static boolean $isWoven = true;
}
