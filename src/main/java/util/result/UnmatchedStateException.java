/*
 * Thrown when a switch meets a state that no case takes, or when a late-initialised property is
 * read before it was set.
 */
package util.result;

public final class UnmatchedStateException extends RuntimeException {
    public UnmatchedStateException() {
        super();
    }

    public UnmatchedStateException(String message) {
        super(message);
    }
}
