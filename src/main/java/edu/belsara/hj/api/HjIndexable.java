package edu.belsara.hj.api;

/**
 * Items that can be read by index.
 */
public interface HjIndexable<T> {
    int size();

    T get(int index);
}
