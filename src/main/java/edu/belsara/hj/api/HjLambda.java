package edu.belsara.hj.api;

/**
 * A function from A to R.
 */
public interface HjLambda<A, R> {
    R apply(A a);
}
