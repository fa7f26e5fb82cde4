/*
 * Immutable two-value holder with value-based equality, hashing and a parenthesised string form,
 * so first x and second 2 print as (x, 2).
 */
package util.result;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Pair) {
                Pair pair = (Pair) obj;
                // Calls equals on this pair's own first and second, so both must be non-null;
                // hashCode has the same requirement.
                if (this.first.equals(pair.first) && this.second.equals(pair.second)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.second.hashCode() + (this.first.hashCode() * 31);
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
