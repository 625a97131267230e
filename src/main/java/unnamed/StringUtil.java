/*
 * Splits text at each occurrence of separator and keeps empty pieces, so "a,,b" split on "," gives
 * a, an empty string and b.
 */
package unnamed;

import java.util.Vector;

public final class StringUtil {

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // An empty separator skips the loop, and the whole text comes back as one element.
        while (separator.length() > 0 && (end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
