package edu.belsara.hj.util.function;

import java.util.Map;

/**
 * Walks over the entries of a map with the functional interfaces of this package.
 */
public final class FunctionUtil {

    private FunctionUtil() {
    }

    public static <K, V> void forEach(final Map<K, V> map, final BiConsumer<K, V> action) {
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            action.accept(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Folds the transformed entries into basis with the reducer; an empty map gives basis.
     */
    public static <K, V> int reduceEntriesToInt(final Map<K, V> map, final ToIntFunction<Map.Entry<K, V>> transformer,
                                                final int basis, final IntBinaryOperator reducer) {
        int result = basis;
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            result = reducer.applyAsInt(result, transformer.applyAsInt(entry));
        }
        return result;
    }
}
