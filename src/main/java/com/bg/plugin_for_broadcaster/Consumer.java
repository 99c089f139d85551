package com.bg.plugin_for_broadcaster;

/**
 * Single-method callback used by this package's Optional.ifPresent.
 */
interface Consumer<T> {

    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    void accept(T t);
}
