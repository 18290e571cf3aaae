package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

/**
 * How an activity runs.
 */
public interface InvocationStrategy {

    /**
     * <ul>
     * <li>ASYNC_DEFAULT: an async counted in its parent's finish; it ends with its body.</li>
     * <li>ASYNC_IN_FINISH: the body of a finish that the activity itself opened (a launch's
     * root); when the body ends the activity moves on to COMPLETE_FINISH.</li>
     * <li>COMPLETE_FINISH: waits, pausing, for the activities of that finish, then ends.</li>
     * </ul>
     */
    enum SuspendableInvocationStrategy {
        ASYNC_DEFAULT, ASYNC_IN_FINISH, COMPLETE_FINISH;

        KilimTask createKilimTask(final SuspendableActivity activity) {
            return new SuspendableUtilities.SuspendableKilimTask(this, activity);
        }

        /**
         * Runs or resumes the activity's coroutine on this thread; whoever sees it done moves it
         * on (an abort ends it as well).
         */
        void executeTask(final SuspendableActivity activity) {
            try {
                activity.processCoroutine();
            } catch (final RuntimeException | Error failure) {
                activity.retrieveTargetFinishState().pushException(failure);
            }
            if (!activity.completedExecution() && !activity.isAborted()) {
                return;
            }
            if (this != ASYNC_IN_FINISH) {
                activity.activityEnded();
            } else if (activity.markBodyEnded()) {
                activity.prepareToCompleteFinish();
                activity.executeTask();
            }
        }

        /**
         * The coroutine's body. Fresh and resumed passes make the same single call, so this frame
         * saves no state of its own.
         */
        void executeTask(final SuspendableActivity activity, final Fiber fiber) throws SuspendableException {
            if (this == COMPLETE_FINISH) {
                FinishState.complete(activity.currentFinish, fiber.down());
            } else {
                activity.executeBodyGuarded(fiber.down());
            }
            fiber.up();
        }
    }
}
