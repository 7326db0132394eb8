package com.google.firebase.database.core.utilities;

/**
 * Helpers for the snapshot leaves' ordering and hash text.
 */
public class Utilities {

    public static int compareLongs(long a, long b) {
        // Long.compare cannot overflow the way a subtraction can, for example Long.MIN_VALUE minus
        // 1.
        return Long.compare(a, b);
    }

    public static String longToHashString(long value) {
        // Plain decimal text with a leading minus for negatives, so -3 gives "-3".
        return Long.toString(value);
    }

    /**
     * The V2 form of a string: quoted, with backslashes and quotes escaped, so that a string
     * can't pass for other hash text.
     */
    public static String stringHashV2Representation(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
