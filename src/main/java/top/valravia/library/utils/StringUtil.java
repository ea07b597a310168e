package top.valravia.library.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Null-tolerant conversions of the loosely typed values that maps parsed from JSON hold.
 */
public class StringUtil {

    /**
     * Null, "" and the text "null" are empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0 || "null".contentEquals(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * "" for null, else String.valueOf.
     */
    public static String toString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Numbers are truncated ("12.7" gives 12); null or text that is no number gives 0.
     */
    public static int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return (int) Double.parseDouble(toString(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null or text that is no number gives 0.
     */
    public static float toFloat(Object o) {
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        try {
            return Float.parseFloat(toString(o).trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * True only for Boolean.TRUE or the text "true" in any case.
     */
    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return Boolean.parseBoolean(toString(o));
    }

    /**
     * The whole-number text of a value: 12.0 and "12.0" give "12".
     */
    public static String toIntString(Object o) {
        return String.valueOf(toInt(o));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String toMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
