/*
 * Tracks a value refined by successive offers and signals a eureka once two consecutive values
 * converge. Each offer atomically swaps in its value and passes the previous and new values to the
 * checker; the first offer to see convergence sets the tracker and runs the optional callback.
 * From then on, offers and checks abort through HjEurekaUtil.triggerAbort with the caller's
 * returnValue. The woven Fiber overloads record a pc so a paused abort resumes at the right call.
 * The plain overloads only report that the code is not woven.
 */
package edu.belsara.hj.runtime.eureka;

import edu.belsara.hj.api.HjProcedure;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.experimental.api.HjConvergenceEureka;
import edu.belsara.hj.util.function.BiPredicate;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.KilimTask;
import edu.belsara.kilim.State;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// ******************************** Habanero Convergence Eureka *******************************************************
public final class HjConvergenceEurekaImpl<T> implements HjConvergenceEureka<T> {

    /**
     * Holds the latest offered value, starting with the initial value.
     */
    private final AtomicReference<T> valueRef;
    private final BiPredicate<T, T> checker;
    /**
     * Set to true at most once, by compareAndSet in offer, and never reset. Both resolved and
     * check read it.
     */
    private final AtomicBoolean eurekaTracker;
    /**
     * May be null, in which case convergence still sets the tracker and aborts, but nothing is
     * called.
     */
    private final HjProcedure<T> convergenceCallback;
    public static final boolean $isWoven = true;

    /**
     * The start value is what the first offer is compared against. For example, start 0.0 and a
     * first offer of 5.0 go to the checker as (0.0, 5.0).
     */
    public HjConvergenceEurekaImpl(final T start, final BiPredicate<T, T> checker, final HjProcedure<T> convergenceCallback) {
        this.valueRef = new AtomicReference<T>(start);
        this.checker = checker;
        this.eurekaTracker = new AtomicBoolean(false);
        this.convergenceCallback = convergenceCallback;
    }

    @Override
    public void onRegistration() {
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public boolean resolved() {
        return this.eurekaTracker.get();
    }

    /**
     * Ignores returnValue and returns false for every offer; offer performs its own abort.
     */
    @Override
    public boolean shouldAbortOnOffer(final boolean returnValue) {
        return false;
    }

    @Override
    public T get() {
        // Readable before convergence. Offers that see the tracker already set leave the value
        // unchanged.
        return this.valueRef.get();
    }

    /**
     * Woven form: pc 1 resumes the abort after an earlier eureka, pc 2 the abort after convergence.
     */
    @Override
    public boolean offer(final T newValue, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean convergedAbort;
        convergedPath:
        {
            boolean triggeredAbort;
            switch (fiber.pc) {
                case 0: {
                    // Null offers are ignored and neither update the value nor trigger an abort.
                    if (newValue == null) {
                        return false;
                    }
                    final boolean eurekaTriggered = this.eurekaTracker.get();
                    // Once converged, offers no longer update the value; they only abort with
                    // returnValue.
                    if (eurekaTriggered) {
                        triggeredAbort = returnValue;
                        break;
                    }
                    // The atomic swap gives concurrent offers distinct previous values, so each
                    // one tests the value it replaced.
                    final T curValue = this.valueRef.getAndSet(newValue);
                    // The checker sees the previous and the new value. For example, with a checker
                    // of |a - b| < 0.01, moving from 1.000 to 1.005 converges.
                    final boolean converged = checker.test(curValue, newValue);
                    if (converged) {
                        // Compare-and-set runs the callback once, for the winning offer only;
                        // other converging offers still abort with returnValue.
                        final boolean success = this.eurekaTracker.compareAndSet(false, true);
                        // Offers that lose the race still reach convergedAbort below, but they
                        // skip the callback.
                        if (success && convergenceCallback != null) {
                            convergenceCallback.apply(newValue);
                        }
                        convergedAbort = returnValue;
                        // The convergence abort uses its own pc (2), so a resume re-enters this
                        // call rather than the earlier-eureka one.
                        break convergedPath;
                    }
                    // Not converged: no abort, and the result is false.
                    return false;
                }
                default:
                    fiber.wrongPC();
                case 1:
                    triggeredAbort = false;
                    break;
                case 2:
                    convergedAbort = false;
                    break convergedPath;
            }
            // On resume at pc 1, triggeredAbort is false, so the callee is re-entered without a
            // new abort request.
            final boolean triggeredResult = HjEurekaUtil.triggerAbort(triggeredAbort, fiber.down());
            switch (fiber.up()) {
                // The callee paused, so record pc 1 and return false until the fiber resumes this
                // call.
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
                    return triggeredResult;
            }
        }
        // Shared by first entry after convergence and resume at pc 2, where convergedAbort is
        // false.
        final boolean convergedResult = HjEurekaUtil.triggerAbort(convergedAbort, fiber.down());
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                // Record pc 2 so that a resume goes to the convergence branch rather than the
                // earlier-eureka one.
                state.pc = 2;
                fiber.setState(state);
                return false;
            }
            case 3:
                return false;
            default:
                return convergedResult;
        }
    }

    @Override
    public boolean offer(final T newValue, final boolean returnValue) throws SuspendableException {
        // The plain overload only reports that weaving is required; the false result is returned
        // only if errNotWoven returns.
        KilimTask.errNotWoven();
        return false;
    }

    /**
     * The value argument is unused. Before resolution the result is false with no abort;
     * afterwards the abort carries returnValue.
     */
    @Override
    public boolean check(final T value, final boolean returnValue, final Fiber fiber) throws SuspendableException {
        boolean abortValue;
        switch (fiber.pc) {
            case 0:
                // Only resolution matters here. An unresolved eureka returns at once without
                // reaching triggerAbort or touching the fiber.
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

    @Override
    public boolean check(final T value, final boolean returnValue) throws SuspendableException {
        KilimTask.errNotWoven();
        return false;
    }

    @Override
    public String toString() {
        return "HjSearchEureka{" +
                "value=" + valueRef.get() +
                ", resolved=" + eurekaTracker.get() +
                '}';
    }
}
