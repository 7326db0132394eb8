package p0;

/**
 * Helpers for the snapshot leaves' ordering and hash text.
 */
public class l {

    public static int b(long a, long b) {
        return Long.compare(a, b);
    }

    public static String c(long value) {
        return Long.toString(value);
    }

    /**
     * The V2 form of a string: quoted, with backslashes and quotes escaped, so that a string
     * can't pass for other hash text.
     */
    public static String j(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
