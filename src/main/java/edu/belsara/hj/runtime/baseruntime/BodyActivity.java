package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

/**
 * An activity whose body is an {@link HjSuspendable}: an async, a future's task or a launch's root.
 */
public class BodyActivity extends SuspendableActivity {

    private final HjSuspendable body;
    public static final boolean $isWoven = true;

    public BodyActivity(final String activityName, final HjSuspendable body) {
        super(activityName, null);
        this.body = body;
    }

    /**
     * Woven: runs the body; resumes at pc 1 inside it.
     */
    @Override
    public void executeBody(final Fiber fiber) throws SuspendableException {
        body.run(fiber.down());
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return;
            }
            default:
                break;
        }
    }

    @Override
    public void executeBody() throws SuspendableException {
        KilimTask.errNotWoven();
    }
}
