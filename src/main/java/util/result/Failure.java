/*
 * Wraps a Throwable as a serializable failure value whose equality and hash follow the wrapped
 * exception.
 */
package util.result;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    public final boolean equals(Object obj) {
        // Throwable keeps Object.equals, so two failures match only when they hold the same
        // exception object, unless a subclass overrides equals.
        return (obj instanceof Failure) && this.exception.equals(((Failure) obj).exception);
    }

    public final int hashCode() {
        return this.exception.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
