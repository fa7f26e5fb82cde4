/*
 * Empty abstract root of the text helpers; TextBase extends it.
 */
package text;

public abstract class BaseText {}
