package edu.belsara.hj.experimental.api;

import edu.belsara.hj.api.SuspendableException;
import edu.belsara.kilim.Fiber;

/**
 * A eureka: bound to a finish, it takes the offers of the tasks in that finish and tells them,
 * at their offers and checks, when to stop. {@code offer} and {@code check} return
 * {@code returnValue} where they would abort the calling task and {@code returnValue} is true;
 * with false they abort it.
 *
 * @param <V> the type of the values offered
 * @param <K> the type of the values checked
 * @param <R> the type of the result
 */
public interface HjEureka<V, K, R> {

    void onRegistration();

    void onCleanup();

    boolean resolved();

    /**
     * Whether an offer made now aborts the offerer instead of being taken.
     */
    boolean shouldAbortOnOffer(boolean returnValue);

    R get();

    boolean offer(V value, boolean returnValue, Fiber fiber) throws SuspendableException;

    boolean offer(V value, boolean returnValue) throws SuspendableException;

    boolean check(K value, boolean returnValue, Fiber fiber) throws SuspendableException;

    boolean check(K value, boolean returnValue) throws SuspendableException;
}
