/*
 * Strips leading and trailing characters that are either Java whitespace or Unicode space
 * characters, returning the remaining range as a subsequence.
 */
package util.text;

import text.TextBase;

public abstract class StringSanitizer extends TextBase {
    public static CharSequence sanitize(String subject) {
        int startIndex = 0;
        int endIndex = subject.length() - 1;
        boolean startFound = false;
        // The loop moves startIndex forward to the first kept character, then moves endIndex back.
        // For "  ab " it stops with start 2 and end 3, giving "ab".
        while (startIndex <= endIndex) {
            int indexToCheck;
            if (startFound) {
                indexToCheck = endIndex;
            } else {
                indexToCheck = startIndex;
            }
            char match = subject.charAt(indexToCheck);
            boolean isWhiteSpace = Character.isWhitespace(match) || Character.isSpaceChar(match);
            if (startFound) {
                if (isWhiteSpace) {
                    endIndex--;
                } else {
                    break;
                }
            } else {
                if (isWhiteSpace) {
                    startIndex++;
                } else {
                    startFound = true;
                }
            }
        }
        // An empty or all-space input ends with startIndex one past endIndex, so an empty sequence
        // is returned.
        return subject.subSequence(startIndex, endIndex + 1);
    }
}
