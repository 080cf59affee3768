/*
 * Formats a byte as two lowercase hexadecimal digits.
 */
package util;

import java.util.Locale;

public class ByteUtils {
    /**
     * Two hex digits of the unsigned byte, for example -1 gives "ff".
     */
    public static String toHex(byte value) {
        // Masking with 0xff maps the byte to 0..255, so the formatted int is never negative.
        return String.format(Locale.US, "%02x", value & 0xff);
    }
}
