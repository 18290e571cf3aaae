/*
 * A single-assignment future that keeps its value, or a failure, in a DataDrivenControl wrapped in
 * a ValueWrapper. put and failed both go through updateFutureResult; on the first successful store
 * it fires a STORE event carrying the metrics object, releases the latch, then fires a VALUE
 * event. Readers either block on the latch (get()), pause a fiber on the DDC (get(Fiber)), or read
 * at once (safeGet). Every read path fires a RESTORE event through preReleaseCallback before
 * returning. markStart and cancel race with compareAndSet on execState, so only one of them can
 * leave READY.
 */
package edu.belsara.hj.runtime.baseruntime;

import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.SuspendableException;
import edu.belsara.hj.runtime.metrics.CompanionMetrics;
import edu.belsara.hj.runtime.util.ValueWrapper;
import edu.belsara.kilim.Fiber;
import edu.belsara.kilim.State;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

// ******************************** Parallel Future *******************************************************
public class ParallelFuture<ValueType> implements HjFuture<ValueType> {

    /**
     * Only moves out of READY, so markStart and cancel exclude each other: whichever call comes
     * first wins and the other returns false.
     */
    private final AtomicReference<ExecutionState> execState = new AtomicReference<ExecutionState>(ExecutionState.READY);
    private final DataDrivenControl<ValueWrapper<ValueType>> valueDdc;
    /**
     * Count of one, released exactly once by the first successful store; get() blocks on it.
     */
    private final CountDownLatch countDownLatch;
    /**
     * Guarded by myLock and only appended to while the future is unresolved.
     */
    private final List<PropertyChangeListener> listeners;
    private final Object myLock = new Object();
    private final CompanionMetrics companionMetrics;
    /**
     * When true, a repeated put of an equal value is ignored instead of throwing.
     */
    private final boolean allowDuplicates;
    public static final boolean $isWoven = true;

    protected ParallelFuture() {
        this(false);
    }

    protected ParallelFuture(final boolean allowDuplicatePuts) {
        this.countDownLatch = new CountDownLatch(1);
        this.listeners = new ArrayList<PropertyChangeListener>(1);
        this.valueDdc = new DataDrivenControl<ValueWrapper<ValueType>>(!allowDuplicatePuts);
        this.companionMetrics = new CompanionMetrics();
        this.allowDuplicates = allowDuplicatePuts;
    }

    public static <ValueType> ParallelFuture<ValueType> factory() {
        return new ParallelFuture<ValueType>();
    }

    /**
     * Holds myLock across the check and the add, and triggerListeners copies the list under the
     * same lock.
     */
    protected final void attachListener(PropertyChangeListener changeListener) {
        synchronized (myLock) {
            if (resolved()) {
                final ValueWrapper<ValueType> wrapper = this.valueDdc.getValue();
                // A failed result is reported to the listener as a null value.
                final ValueType newValue = wrapper.failed() == true ? null : wrapper.wrapped();
                // Runs the listener at once, while still holding myLock.
                changeListener.propertyChange(newPropertyChangeEvent(newValue, EventType.VALUE));
            } else {
                listeners.add(changeListener);
            }
        }
    }

    private PropertyChangeEvent newPropertyChangeEvent(final Object newValue, final EventType eventType) {
        // Uses the enum constant name as the property name, this future as the source and null as
        // the old value.
        return new PropertyChangeEvent(this, eventType.name(), null, newValue);
    }

    protected boolean isCancelled() {
        return ExecutionState.CANCELLED.equals(this.execState.get());
    }

    protected boolean markStart() {
        return this.execState.compareAndSet(ExecutionState.READY, ExecutionState.EXECUTED);
    }

    public enum ExecutionState {
        READY, EXECUTED, CANCELLED
    }

    public enum EventType {
        VALUE, STORE, RESTORE
    }

    public final void put(final ValueType newValue) {
        final ValueWrapper<ValueType> wrapper = new ValueWrapper<ValueType>(newValue);
        updateFutureResult(newValue, wrapper);
    }

    private void updateFutureResult(final ValueType newValue, final ValueWrapper<ValueType> wrapper) {
        final boolean success = this.valueDdc.setValue(wrapper);
        if (success == false) {
            // A false setValue means a value is already stored. Example: with allowDuplicates
            // true, put(5) then put(5) passes Objects.equals and is silently dropped with no
            // events, while put(6) throws. With allowDuplicates false, any second put or failed
            // call throws.
            if (allowDuplicates == false || Objects.equals(newValue, valueDdc.getValue().wrapped()) == false) {
                throwPutFailedException(newValue);
            }
        } else {
            onSuccessfulPut(newValue);
        }
    }

    protected void throwPutFailedException(final ValueType newValue) {
        throw new IllegalStateException("Violating single assignment on futureNb!");
    }

    private void onSuccessfulPut(ValueType newValue) {
        // STORE fires before the latch opens, and VALUE only after it, so blocked get() callers
        // may resume before the VALUE listeners have run.
        triggerListeners(newPropertyChangeEvent(companionMetrics, EventType.STORE));
        this.countDownLatch.countDown();
        triggerListeners(newPropertyChangeEvent(newValue, EventType.VALUE));
    }

    private void triggerListeners(final PropertyChangeEvent changeEvent) {
        final List<PropertyChangeListener> listenersCopy;
        synchronized (myLock) {
            // Copies under the lock, then calls the listeners outside it, so a slow listener does
            // not hold myLock.
            listenersCopy = new ArrayList<PropertyChangeListener>(listeners);
        }
        for (final PropertyChangeListener listener : listenersCopy) {
            listener.propertyChange(changeEvent);
        }
    }

    public final void failed(final Exception ex) {
        final ValueType result = null; // cannot set if failed.
        // A failure counts as the single assignment, so a later put or failed call goes through
        // the duplicate check.
        final ValueWrapper<ValueType> wrapper = new ValueWrapper<ValueType>(result, ex);
        updateFutureResult(result, wrapper);
    }

    /**
     * Woven form: pauses on the value DDC until a value is available; pc 1 resumes after that pause.
     *
     * @return the value held inside the Future (null if exception)
     */
    @Override
    public ValueType get(final Fiber fiber) throws SuspendableException {
        DataDrivenControl<ValueWrapper<ValueType>> ddc;
        Runnable callback;
        switch (fiber.pc) {
            case 0: {
                final Runnable preReleaseCallback = this.preReleaseCallback();
                // Fast path: when a value is already stored, the callback runs and the value
                // returns without pausing.
                if (this.valueDdc.valueAvailable()) {
                    preReleaseCallback.run();
                    return retrieveValue();
                }
                ddc = this.valueDdc;
                callback = preReleaseCallback;
                break;
            }
            default:
                fiber.wrongPC();
            case 1:
                // On resume at pc 1 these locals are null rather than the values chosen in case 0.
                ddc = null;
                callback = null;
                break;
        }
        DataDrivenControl.pauseOnDdc(ddc, callback, fiber.down());
        // A result of 2 saves a State pointing back at pc 1 and returns null for now; 3 returns
        // null; any other result reads the stored value.
        switch (fiber.up()) {
            case 2: {
                final State state = new State();
                state.self = this;
                state.pc = 1;
                fiber.setState(state);
                return null;
            }
            case 3:
                return null;
            default:
                break;
        }
        return retrieveValue();
    }

    /**
     * Plain form of {@link #get(Fiber)}: blocks on the latch until a value or failure is stored.
     */
    @Override
    public ValueType get() throws SuspendableException {
        // Waits for the first successful store, then fires RESTORE before reading.
        BaseRuntime.await(countDownLatch);
        preReleaseCallback().run();
        return retrieveValue();
    }


    @Override
    public ValueType safeGet() {
        // Never blocks: an unresolved future throws instead of waiting.
        if (resolved() == false) {
            throw new IllegalStateException("No value available in the Future!");
        }
        final Runnable preReleaseCallback = this.preReleaseCallback();
        preReleaseCallback.run();
        return retrieveValue();
    }

    @Override
    public final boolean resolved() {
        return this.valueDdc.valueAvailable();
    }

    @Override
    public boolean failed() {
        // Reports false while unresolved, so false does not mean the future succeeded.
        if (this.valueDdc.valueAvailable()) {
            return valueDdc.getValue().failed();
        }
        return false;
    }

    @Override
    public boolean cancel() {
        return this.execState.compareAndSet(ExecutionState.READY, ExecutionState.CANCELLED);
    }

    protected Runnable preReleaseCallback() {
        // A new Runnable on each call that fires RESTORE with the metrics object; subclasses may
        // override the callback.
        return new Runnable() {
            @Override
            public void run() {
                triggerListeners(newPropertyChangeEvent(companionMetrics, EventType.RESTORE));
            }
        };
    }

    protected ValueType retrieveValue() {
        // After failed() this returns null, because failed() stores null as the wrapped value.
        return this.valueDdc.getValue().wrapped();
    }

}
