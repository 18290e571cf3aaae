/*
 * Keeps a running best value under concurrent offers. offer raises it with a compare-and-set loop.
 * check hands a caller whose value cannot beat the best to the abort tail shared with
 * HjSearchEurekaImpl. The overloads without a fiber only report that the class is not woven.
 */
package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjExtremaEureka;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An extrema eureka: keeps the best value, starting with the initial one. An offer c replaces
 * the current value v when {@code compare(v, c) < 0}; a check of c aborts the caller when
 * {@code compare(v, c) >= 0}, c being unable to improve on v. Null values are ignored; it never
 * resolves.
 */
public final class HjExtremaEurekaImpl<T> implements HjExtremaEureka<T> {

    private final AtomicReference<T> best;
    private final Comparator<T> comparator;
    public static final boolean $isWoven = true;

    public HjExtremaEurekaImpl(final T initialValue, final Comparator<T> comparator) {
        this.best = new AtomicReference<T>(initialValue);
        this.comparator = comparator;
    }

    @Override
    public void onRegistration() {
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public boolean resolved() {
        return false;
    }

    @Override
    public boolean shouldAbortOnOffer(final boolean returnValue) {
        return false;
    }

    @Override
    public T get() {
        return best.get();
    }

    /**
     * Never pauses.
     */
    @Override
    public boolean offer(final T newValue, final boolean returnValue, final Fiber fiber) {
        if (newValue == null) {
            return false;
        }
        // Retries while the new value still beats the stored one; if another thread has stored one
        // at least as good, the re-read fails the compare and the loop ends without writing.
        // Example in natural order: best is 5 and offers of 7 and 9 race. If 9 lands first, 7
        // re-reads 9 and stops; if 7 lands first, 9 re-reads 7 and replaces it.
        for (T current = best.get(); comparator.compare(current, newValue) < 0; current = best.get()) {
            if (best.compareAndSet(current, newValue)) {
                break;
            }
        }
        // Returns false whether or not the value was stored.
        return false;
    }

    @Override
    public boolean offer(final T newValue, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public boolean check(final T value, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                // A null value, or one that beats the best, returns false at once with no abort.
                // With best 5, checking 6 goes on, while checking 5 or 4 aborts.
                if (value == null || comparator.compare(best.get(), value) < 0) {
                    return false;
                }
                // When the caller's returnValue is true, triggerAbort returns true to the caller
                // instead of aborting.
                abortValue = returnValue;
                break;
            default:
                fiber.wrongPC();
            case 1:
                // On a resume at pc 1 the abort step runs again with false, so it does not return
                // true this time.
                abortValue = false;
                break;
        }
        return HjSearchEurekaImpl.abort(fiber, abortValue);
    }

    @Override
    public boolean check(final T value, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public String toString() {
        return "HjExtremaEurekaImpl{best=" + best.get() + '}';
    }
}
