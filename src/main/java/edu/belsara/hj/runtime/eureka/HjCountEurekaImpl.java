/*
 * A counting eureka that resolves once the number of non-null offers reaches maxCount. Each offer
 * claims a 1-based index from an atomic counter and stores its value when the index fits within
 * the results array. Offers at or past the threshold, and check calls once resolved, pass
 * returnValue to HjEurekaUtil.triggerAbort. get returns the stored values, capped by both the
 * clamped count and the array size.
 */
package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjCountEureka;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A useful HjEureka implementation that can resolve after maximum number of counts is reached.
 * @param <T> the type of the stored results
 */
public class HjCountEurekaImpl<T> implements HjCountEureka {

    private final long maxCount;
    private final int maxResults;
    /**
     * Keeps increasing past maxCount; curCount and resolved read it with a clamp or a threshold.
     */
    private final AtomicLong resultCount;
    private final Object[] results;
    public static final boolean $isWoven = true;

    public HjCountEurekaImpl(final long maxCount, final int spaceForResult) {
        this.maxCount = maxCount;
        this.resultCount = new AtomicLong(0);
        this.maxResults = spaceForResult;
        this.results = new Object[spaceForResult];
    }

    public long maxCount() {
        return maxCount;
    }

    public long curCount() {
        // Example: maxCount 3 and five offers gives resultCount 5 and curCount 3.
        return Math.min(resultCount.get(), maxCount);
    }

    public void onRegistration() {
    }

    public void onCleanup() {
    }

    public boolean resolved() {
        // With maxCount 0 the eureka reports resolved before any offer.
        return this.resultCount.get() >= maxCount;
    }

    public boolean shouldAbortOnOffer(final boolean returnValue) {
        return resolved();
    }

    public List<T> get() {
        // Example: maxCount 10, spaceForResult 2 and five offers give min(5, 2) = 2 results.
        final int resultSize = (int) Math.min(curCount(), this.maxResults);
        final List<T> resultList = new ArrayList<T>(resultSize);
        for (int i = 0; i < resultSize; i++) {
            resultList.add((T)results[i]);
        }
        return resultList;
    }

    @Override
    public boolean offer(final Object newValue, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0: {
                // Null offers are neither counted nor stored.
                if (newValue == null) {
                    return false;
                }
                // incrementAndGet gives each offer its own index, so concurrent offers write to
                // different slots.
                final long resultIndex = resultCount.incrementAndGet();
                if (resultIndex <= maxResults) {
                    // store results until there is space!
                    final int actualIndex = (int)(resultIndex-1);
                    results[actualIndex] = newValue;
                }
                // Uses >=, so every offer at or past the threshold triggers, not just the one that
                // reaches it: with maxCount 2, both the second and the third offers call
                // triggerAbort.
                if (resultIndex >= maxCount) {
                    abortValue = returnValue;
                    break;
                }
                return false;
            }
            default:
                fiber.wrongPC();
            case 1:
                // On resume the abort flag is false rather than the original returnValue.
                abortValue = false;
                break;
        }
        final boolean result = HjEurekaUtil.triggerAbort(abortValue, fiber.down());
        // A result of 2 saves a State pointing back at pc 1 and returns false; otherwise the
        // triggerAbort result is returned.
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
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
    public boolean offer(final Object newValue, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    public boolean check(final Void value, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                // Triggers only after the count has reached maxCount; before that, check returns
                // false without calling triggerAbort.
                if (resolved()) {
                    abortValue = returnValue;
                    break;
                }
                return false;
            default:
                fiber.wrongPC();
            case 1:
                abortValue = false;
                break;
        }
        final boolean result = HjEurekaUtil.triggerAbort(abortValue, fiber.down());
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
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

    public boolean check(final Void value, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public String toString() {
        // Reports the clamped count, not the raw number of offers.
        return "HjCountEurekaImpl{" +
                "maxCount=" + maxCount() +
                ", resultCount=" + curCount() +
                '}';
    }
}
