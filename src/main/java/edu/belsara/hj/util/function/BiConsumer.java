package edu.belsara.hj.util.function;

/**
 * An action on two arguments, such as a key and its value.
 */
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
