/*
 * Holds the shared immutable empty list that WatchUtils.asList returns for no items.
 */
package util.maps;

import java.util.Collections;
import java.util.List;

public abstract class EmptyList {
    public static final List INSTANCE = Collections.emptyList();
}
