/*
 * Wraps a reference that may be null, and counts it as present only when it is not null. Because
 * of this, ofNullable(null) and empty() behave the same, and ifPresent also ignores a null
 * consumer.
 */
package com.bg.plugin_for_broadcaster;

class Optional<T> {
    private final T ref;
    static <T> Optional<T> ofNullable(T ref) {
        return new Optional<T>(ref);
    }

    static <T> Optional<T> empty() {
        return new Optional<T>(null);
    }

    private Optional(T ref) {
        this.ref = ref;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (consumer != null && isPresent()) {
            consumer.accept(ref);
        }
    }

    public boolean isPresent() {
        return ref != null;
    }

    public T orElse(T other) {
        return isPresent() ? ref : other;
    }
}
