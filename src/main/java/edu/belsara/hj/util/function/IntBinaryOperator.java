package edu.belsara.hj.util.function;

/**
 * An operation on two ints that gives an int.
 */
public interface IntBinaryOperator {
    int applyAsInt(int left, int right);
}
