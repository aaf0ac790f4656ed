/*
 * Builds a value once on the first get, using double-checked locking on a lock shared by every
 * LazyValue.
 */
package com.valderia.core.func.analysis.lifecycle;

public abstract class LazyValue<T> {
    private volatile T value;

    public final T get() {
        if (value == null) {
            synchronized (LazyValue.class) {
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }

    abstract T create();
}
