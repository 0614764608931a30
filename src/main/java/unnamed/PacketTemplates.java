/*
 * Holds fixed byte sequences used as packet fragments, all built once in the static initializer
 * together with a flag telling whether the runtime can encode ISO-8859-1. Everything is static and
 * final, so callers read these arrays directly without creating an instance.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class PacketTemplates {
    public static final byte[] SIGNATURE;
    public static final byte[] SIGNATURE_TWO;
    public static final byte[] FLAGS_ONE;
    public static final byte[] FLAGS_TWO;
    public static final byte[] FLAGS_THREE;
    public static final byte[] FLAGS_FOUR;
    public static final byte[] REQUEST_GROUP;
    public static final byte[] REQUEST_GROUP_TWO;
    public static final byte[] REQUEST_GROUP_THREE;
    public static final byte[] REQUEST_HEADER_ONE;
    public static final byte[] REQUEST_HEADER_TWO;
    public static final boolean ISO_8859_1_SUPPORTED;

    static {
        // The two signatures and the two request headers are each 16 bytes long, and each flag and
        // request-group array is 4 bytes long.
        SIGNATURE = new byte[]{116, -113, 36, 32, 98, -121, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
        SIGNATURE_TWO = new byte[]{86, 63, -56, 9, 11, 111, 65, 81, 73, 80, 32, 50, 48, 48, 53, 97};
        FLAGS_ONE = new byte[]{0, 0, 0, 1};
        FLAGS_TWO = new byte[]{0, 1, 0, 3};
        FLAGS_THREE = new byte[]{0, 1, 0, 24};
        FLAGS_FOUR = new byte[]{0, 1, 0, 7};
        byte[] fourth = new byte[]{0, 14, 0, 3};
        REQUEST_GROUP = fourth;
        byte[] fifth = new byte[]{0, 14, 0, 4};
        REQUEST_GROUP_TWO = fifth;
        byte[] extra = new byte[]{0, 4, 0, 11};
        byte[] sixth = new byte[]{0, 14, 0, 6};
        REQUEST_GROUP_THREE = sixth;
        byte[] first = new byte[]{0, 1, 0, 1};
        byte[] second = new byte[]{0, 13, 0, 9, 0, 0, 0, 0, 0, 2};
        byte[] third = new byte[]{0, 13, 0, 9, 0, 0, 110, -68, 0, 8};
        REQUEST_HEADER_ONE = new byte[]{42, 2, 0, 0, 0, 10, 0, 19, 0, 17, 0, 0, 0, 0, 0, 17};
        // This header matches the one above except at positions 9 and 15, where it has 18 instead
        // of 17.
        REQUEST_HEADER_TWO = new byte[]{42, 2, 0, 0, 0, 10, 0, 19, 0, 18, 0, 0, 0, 0, 0, 18};
        ISO_8859_1_SUPPORTED = supportsIso88591();
    }

    /**
     * getBytes throws UnsupportedEncodingException only when the runtime lacks the charset. The
     * static initializer runs this check once at class load.
     */
    private static boolean supportsIso88591() {
        try {
            "a".getBytes("iso-8859-1");
            return true;
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
    }
}
