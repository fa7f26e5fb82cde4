/*
 * Empty abstract class extending BaseText, with no members of its own.
 */
package text;

public abstract class TextBase extends BaseText {}
