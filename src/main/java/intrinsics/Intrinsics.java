/*
 * Holds small shared helpers: an equality test that accepts nulls, and a thrower for a lateinit
 * property read before it was set, whose UnmatchedStateException trace starts at the caller.
 */
package intrinsics;

import util.result.UnmatchedStateException;

import java.util.Arrays;

public abstract class Intrinsics {
    public static final Object[] EMPTY_ARRAY = {};
    public static boolean areEqual(
        Object first,
        Object second
    ) {
        // Two nulls are equal, and null never equals a non-null value; otherwise the first
        // argument's equals decides.
        if (first == null) {
            return (second == null);
        }
        return first.equals(second);
    }
    public static void throwUninitialized(String propertyName) {
        UnmatchedStateException exception = new UnmatchedStateException(
            "lateinit property " + propertyName + " has not been initialized"
        );
        // Drop the frames of this class from the stack trace.
        final String prefix = Intrinsics.class.getName();
        final StackTraceElement[] stackTrace = exception.getStackTrace();
        final int length = stackTrace.length;
        int firstExternalIndex = -1;
        
        // Keeps the highest matching index, so every frame up to the outermost Intrinsics frame is
        // cut; with no match the index stays -1 and the copy starts at 0, keeping the whole trace.
        for (int i = 0; i < length; i++) {
            if (prefix.equals(stackTrace[i].getClassName())) {
                firstExternalIndex = i;
            }
        }
        
        final StackTraceElement[] withoutInternals = Arrays.copyOfRange(stackTrace, firstExternalIndex + 1, length);
        exception.setStackTrace(withoutInternals);
        throw exception;
    }
}
