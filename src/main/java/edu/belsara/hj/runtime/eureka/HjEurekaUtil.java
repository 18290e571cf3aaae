package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjEureka;
import edu.belsara.hj.runtime.baseruntime.BaseRuntime;
import edu.belsara.hj.runtime.baseruntime.FinishState;
import edu.belsara.hj.runtime.javafj.AbortedException;
import edu.belsara.kilim.AbortReason;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

/**
 * Aborts for the eurekas.
 */
public final class HjEurekaUtil {

    private HjEurekaUtil() {
    }

    /**
     * Woven: with returnValue true, returns true; else aborts the calling task: it unwinds as a
     * pause that is never resumed, up to its innermost finish, which goes on as if its body had
     * ended. On a fiber that no task drives it throws {@link AbortedException} instead.
     */
    public static boolean triggerAbort(final boolean returnValue, final Fiber fiber) throws SuspendableException {
        if (returnValue) {
            return true;
        }
        if (!fiber.canPause()) {
            throw AbortedException.INSTANCE;
        }
        KilimTask.pause(AbortReason.INSTANCE, fiber.down());
        fiber.up();
        return false;
    }

    /**
     * The eureka of the current task's innermost finish that has one, or null.
     */
    public static HjEureka<?, ?, ?> currentEureka() {
        for (FinishState finish = BaseRuntime.currentActivity().currentFinishState(); finish != null; finish = finish.parent()) {
            if (finish.eureka() != null) {
                return finish.eureka();
            }
        }
        return null;
    }
}
