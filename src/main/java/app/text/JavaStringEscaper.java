/*
 * Turns a string into a double-quoted Java literal, escaping backslashes, quotes, and control or
 * non-ASCII characters.
 */
package app.text;

import java.nio.charset.Charset;

public class JavaStringEscaper {

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Maps 0 to 15 to a lowercase hex digit; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static char hexDigit(int i) {
        return HEX_DIGITS[i];
    }

    private static final char[] HEX_DIGITS =
            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String quoteString(String str) {
        return quote(str);
    }

    public static String quote(String str) {
        // Starts with room for twice the input length, since escapes lengthen the output.
        StringBuilder result = new StringBuilder(str.length() * 2);
        result.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case 0:
                    result.append("\\000");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\\':
                    result.append("\\\\");
                    break;
                case '"':
                    result.append("\\\"");
                    break;
                default:
                    if (c < 32 || c > '~') {
                        int b3 = (c >> 12) & 15;
                        int b2 = (c >> 8) & 15;
                        int b1 = (c >> 4) & 15;
                        int b0 = c & 15;
                        result.append("\\u");
                        result.append(hexDigit(b3));
                        result.append(hexDigit(b2));
                        result.append(hexDigit(b1));
                        result.append(hexDigit(b0));
                    } else {
                        result.append(c);
                    }
                    break;
            }
        }
        result.append('"');
        return result.toString();

    }
}
