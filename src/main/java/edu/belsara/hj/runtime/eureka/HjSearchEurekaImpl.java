/*
 * A one-shot result: the first non-null offer wins a compare-and-set on found and stores its
 * value. After that, check and any later offer go to abort, the woven tail shared with the extrema
 * and fast-barrier eurekas. abort calls triggerAbort and turns a pause into a saved pc 1, so a
 * resumed offer or check goes straight back into the abort.
 */
package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjSearchEureka;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A search eureka: the first value offered resolves it, and the offerer goes on; later offers
 * and every check after that abort. Null offers are ignored. get() is the initial value until
 * then.
 */
public final class HjSearchEurekaImpl<T> implements HjSearchEureka<T> {

    private final AtomicBoolean found = new AtomicBoolean();
    /**
     * Volatile so that get on other threads sees the value written by the winning offer.
     */
    private volatile T value;
    public static final boolean $isWoven = true;

    public HjSearchEurekaImpl(final T initialValue) {
        this.value = initialValue;
    }

    @Override
    public void onRegistration() {
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public boolean resolved() {
        return found.get();
    }

    @Override
    public boolean shouldAbortOnOffer(final boolean returnValue) {
        return resolved();
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean offer(final T newValue, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                if (newValue == null) {
                    return false;
                }
                // Only one offer can flip found from false to true, and that caller stores its
                // value and goes on. Of two racing offers, one wins here and the other falls
                // through to the abort below.
                if (found.compareAndSet(false, true)) {
                    value = newValue;
                    return false;
                }
                abortValue = returnValue;
                break;
            default:
                fiber.wrongPC();
            case 1:
                abortValue = false;
                break;
        }
        return abort(fiber, abortValue);
    }

    @Override
    public boolean offer(final T newValue, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public boolean check(final Object value, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                // Until an offer has won, check lets every caller go on.
                if (!resolved()) {
                    return false;
                }
                abortValue = returnValue;
                break;
            default:
                fiber.wrongPC();
            case 1:
                abortValue = false;
                break;
        }
        return abort(fiber, abortValue);
    }

    @Override
    public boolean check(final Object value, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    /**
     * The woven tail of offer and check, part of their frame (so it takes the fiber first): the
     * abort, resumed at pc 1.
     */
    static boolean abort(final Fiber fiber, final boolean abortValue) throws SuspendableException {
        // Status 2 from up saves a bare State at pc 1, so offer or check resumes in its case 1.
        // Status 3 returns false without saving. Any other status passes on triggerAbort's result,
        // which is true only when abortValue was true.
        final boolean result = HjEurekaUtil.triggerAbort(abortValue, fiber.down());
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.pc = 1;
                fiber.setState(state);
                return false;
            }
            case 3:
                return false;
            default:
                return result;
        }
    }

    @Override
    public String toString() {
        return "HjSearchEurekaImpl{resolved=" + resolved() + ", value=" + value + '}';
    }
}
