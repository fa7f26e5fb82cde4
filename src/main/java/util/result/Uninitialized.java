/*
 * Sentinel value: SynchronizedLazy marks a value not yet computed with it, and the screen's actions
 * return it when they have no result.
 */
package util.result;

public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {}
}
