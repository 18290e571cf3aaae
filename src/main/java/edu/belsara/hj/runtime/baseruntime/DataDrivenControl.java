package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.S_O2;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that is set once, and the tasks that wait for it. A set runs every registered
 * resumable (they only hand their activity back to the scheduler); a resumable registered after
 * the set runs at once.
 */
public class DataDrivenControl<T> {

    /**
     * Whether a second set is an error for the owner; {@link #setValue} reports any second set by
     * returning false and leaves the owner to decide.
     */
    private final boolean singleAssignment;
    private volatile boolean available;
    private T value;
    private List<Runnable> resumables = new ArrayList<Runnable>(2);

    public DataDrivenControl(final boolean singleAssignment) {
        this.singleAssignment = singleAssignment;
    }

    /**
     * @return true if this call stored the value, false if one was already there
     */
    public boolean setValue(final T newValue) {
        final List<Runnable> waiting;
        synchronized (this) {
            if (available) {
                return false;
            }
            value = newValue;
            available = true;
            waiting = resumables;
            resumables = null;
        }
        for (final Runnable resumable : waiting) {
            resumable.run();
        }
        return true;
    }

    public T getValue() {
        return value;
    }

    public boolean valueAvailable() {
        return available;
    }

    public void addResumable(final Runnable resumable) {
        synchronized (this) {
            if (!available) {
                resumables.add(resumable);
                return;
            }
        }
        resumable.run();
    }

    /**
     * Woven: returns once the ddc has a value, running the callback (if any) just before. A task
     * pauses until then; on a fiber that no task drives the calling thread blocks instead. On
     * resume at pc 1 the arguments are placeholders and come back from this frame's state.
     */
    public static void pauseOnDdc(DataDrivenControl<?> ddc, Runnable callback, final Fiber fiber) throws SuspendableException {
        boolean resumed = false;
        switch (fiber.pc) {
            case 0:
                break;
            default:
                fiber.wrongPC();
            case 1: {
                final S_O2 state = (S_O2) fiber.curState;
                ddc = (DataDrivenControl<?>) state.f0;
                callback = (Runnable) state.f1;
                resumed = true;
                break;
            }
        }
        // a resumed frame first re-enters the pause it left, then checks the value again
        while (resumed || !ddc.valueAvailable()) {
            if (!resumed && !fiber.canPause()) {
                BaseRuntime.awaitValue(ddc);
                break;
            }
            KilimTask.pause(new SuspendableUtilities.DdcYieldReason(ddc), fiber.down());
            switch (fiber.up()) {
                case 2: {
                    final S_O2 state = new S_O2();
                    state.pc = 1;
                    state.f0 = ddc;
                    state.f1 = callback;
                    fiber.setState(state);
                    return;
                }
                case 3:
                    return;
                default:
                    break;
            }
            resumed = false;
        }
        if (callback != null) {
            callback.run();
        }
    }
}
