/*
 * Empty abstract class that extends WatchUtils and adds nothing.
 */
package text;

import app.watch.WatchUtils;

public abstract class ThrowableBase extends WatchUtils {}
