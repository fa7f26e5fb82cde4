/*
 * Computes a value once, on first request, through a SettingsAction and caches it, guarding the
 * computation with a lock on the instance itself.
 */
package util.result;

import app.watch.SettingsAction;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
    public volatile Object value;
    public SettingsAction initializer;
    public final Object lock;

    public SynchronizedLazy(SettingsAction initializer) {
        this.initializer = initializer;
        // Uninitialized.INSTANCE marks a value not yet computed, so a null result is cached like
        // any other value.
        this.value = Uninitialized.INSTANCE;
        this.lock = this;
    }

    // double-checked: the initializer runs at most once and is dropped afterwards
    public final Object getValue() {
        Object current = this.value;
        Uninitialized uninitialized = Uninitialized.INSTANCE;
        if (current != uninitialized) {
            return current;
        }
        Object result;
        synchronized (this.lock) {
            result = this.value;
            if (result == uninitialized) {
                // If perform throws, value stays uninitialized and initializer is kept, so the
                // next getValue tries again.
                result = this.initializer.perform();
                this.value = result;
                this.initializer = null;
            }
        }
        return result;
    }

    public final String toString() {
        // Checks the sentinel first so that printing never triggers the computation.
        return this.value != Uninitialized.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
