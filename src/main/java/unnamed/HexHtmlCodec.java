/*
 * Converts between strings, byte arrays, ints and hex text, replaces two text markers with HTML,
 * and escapes or unescapes a small set of XML entities. All methods are static and stand alone,
 * except that the three hex decoders share hexDigitValue and markersToHtml reads the four marker
 * fields. Each string rewrite finds a target with indexOf, splices the replacement into a new
 * string and resumes at a position chosen so replaced text is not matched again. A null argument
 * makes markersToHtml, unescapeXml and escapeXml return null.
 */
package unnamed;

/**
 * Static helpers for hex conversion, marker-to-HTML replacement and the XML entities &amp;, &lt;,
 * &gt;, &apos; and &quot;.
 */
public final class HexHtmlCodec {

    /**
     * markersToHtml replaces every newlineMarker with breakMarker and every tabMarker with
     * indentMarker, which is seven spaces; these static fields are not final.
     */
    private static String newlineMarker = "<NL>";
    private static String tabMarker = "<T>";
    private static String indentMarker = "       ";
    private static String breakMarker = "<br>";

    /**
     * Reads the digits left to right, case-insensitively, multiplying the running value by 16 each
     * step, so "1f" gives 1 and then 16 + 15 = 31; more than eight digits wrap the int.
     */
    public static int hexToInt(String hex) {
        int val = 0;
        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        int len = hex.length();
        for (int i = 0; i < len; i++) {
            // A character outside 0-9 and A-F makes indexOf return -1, which adds -1 instead of
            // throwing, so "1G" gives 15.
            val = 16 * val + digits.indexOf(hex.charAt(i));
        }
        return val;
    }

    /**
     * Encodes the string's bytes in the platform default charset as two lowercase hex digits each,
     * so "A" gives "41".
     */
    public static String stringToHex(String stringIn) {
        byte[] bytes = stringIn.getBytes();
        StringBuffer hexBuffer = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            // Long.toString writes values below 16 as a single digit, so 0x0A would become "a";
            // the leading zero keeps every byte two characters wide.
            if ((bytes[i] & 0xFF) < 16) {
                hexBuffer.append('0');
            }
            hexBuffer.append(Long.toString(bytes[i] & 0xFF, 16));
        }
        return hexBuffer.toString();
    }

    /**
     * Same two-digit lowercase encoding as stringToHex, applied to raw bytes; an empty array gives
     * "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hexBuffer = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xFF) < 16) {
                hexBuffer.append('0');
            }
            hexBuffer.append(Long.toString(bytes[i] & 0xFF, 16));
        }
        return hexBuffer.toString();
    }

    /**
     * Pads to eight digits only when toHexString returns one to three digits, so 0xff gives
     * "000000ff", while 0x1234 stays "1234" and negative values are already eight digits.
     */
    public static String intToPaddedHex(int iIn) {
        String temp = Integer.toHexString(iIn);
        switch (temp.length()) {
            case 1:
                temp = "0000000" + temp;
                break;
            case 2:
                temp = "000000" + temp;
                break;
            case 3:
                temp = "00000" + temp;
                break;
        }
        return temp;
    }

    /**
     * Values 0 to 255 come out as exactly two digits, such as 10 giving "0a"; negative ints give
     * eight digits, so -1 gives "ffffffff".
     */
    public static String byteToHex(int iByteIn) {
        String temp = Integer.toHexString(iByteIn);
        if (temp.length() < 2) {
            temp = "0" + temp;
        }
        return temp;
    }

    /**
     * Needs an even-length string, since each byte is built from one pair of characters; an odd
     * length throws before any decoding.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        if ((len & 0x01) != 0) {
            throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            // The first character of a pair is the high nibble, so "4a" gives (4 << 4) | 10 = 74.
            bytes[j] = (byte) ((hexDigitValue(hex.charAt(i)) << 4) | hexDigitValue(hex.charAt(i + 1)));
        }
        return bytes;
    }

    /**
     * Decodes the same way as hexToBytes, then turns the bytes into a String with the platform
     * default charset.
     */
    public static String hexToString(String hex) {
        int len = hex.length();
        if ((len & 0x01) != 0) {
            throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            bytes[j] = (byte) ((hexDigitValue(hex.charAt(i)) << 4) | hexDigitValue(hex.charAt(i + 1)));
        }
        return new String(bytes);
    }

    /**
     * An odd-length input gets a trailing "0" rather than an exception, so "abc" decodes as the
     * bytes 0xab and 0xc0.
     */
    public static String hexToUtf8String(String hex) {
        int len = hex.length();
        if ((len & 0x01) != 0) {
            hex = hex + "0";
            len = hex.length();
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            bytes[j] = (byte) ((hexDigitValue(hex.charAt(i)) << 4) | hexDigitValue(hex.charAt(i + 1)));
        }
        // If UTF-8 decoding throws, the stack trace is printed and the bytes are decoded with the
        // default charset instead.
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return new String(bytes);
    }

    /**
     * Accepts upper and lower case; any other character throws IllegalArgumentException, which the
     * hex decoders let propagate.
     */
    private static int hexDigitValue(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        } else if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        } else if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        throw new IllegalArgumentException("Invalid hex character: " + ch);
    }

    public static String markersToHtml(String stringIn) {
        try {
            String before;
            String after;
            int pos = 0;
            for (;;) {
                // Resuming at pos works because the replacement "<br>" starts with "<b" and so
                // cannot begin another "<NL>" match at that spot.
                pos = stringIn.indexOf(newlineMarker, pos);
                if (pos != -1) {
                    before = stringIn.substring(0, pos);
                    after = stringIn.substring(pos + newlineMarker.length());
                    stringIn = before + breakMarker + after;
                } else {
                    break;
                }
            }
            pos = 0;
            for (;;) {
                pos = stringIn.indexOf(tabMarker, pos);
                if (pos != -1) {
                    before = stringIn.substring(0, pos);
                    after = stringIn.substring(pos + tabMarker.length());
                    stringIn = before + indentMarker + after;
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            // A null argument throws inside the loop and ends here, giving null.
            return null;
        }
        return stringIn;
    }

    public static String unescapeXml(String stringIn) {
        try {
            int pos = 0;
            String first_half, last_half;
            boolean ampFound = true;
            for (;;) {
                // parse out everything up to the first ampersand,
                // being sure to handle both the null case and the case
                // where there is no ampersand to be found.
                if (ampFound) {
                    pos = stringIn.indexOf('&', pos);
                } else {
                    // After &amp;, &apos;, &quot; or an unknown entity, the search resumes one
                    // past this spot, so "&amp;lt;" becomes "&lt;" and not "<".
                    pos = stringIn.indexOf('&', pos + 1);
                }
                if (pos != -1) {
                    first_half = stringIn.substring(0, pos);
                    last_half = stringIn.substring(pos + 1);
                    // Each known entity is replaced by one character at pos, so "a&lt;b" becomes
                    // "a<b" with pos still at 1, where the next search starts.
                    if (last_half.startsWith("lt;")) {
                        stringIn = first_half + "<" + last_half.substring(3);
                    } else if (last_half.startsWith("gt;")) {
                        stringIn = first_half + ">" + last_half.substring(3);
                    } else if (last_half.startsWith("amp;")) {
                        stringIn = first_half + "&" + last_half.substring(4);
                        ampFound = false;
                    } else if (last_half.startsWith("apos;")) {
                        ampFound = false;
                        stringIn = first_half + "'" + last_half.substring(5);
                    } else if (last_half.startsWith("quot;")) {
                        ampFound = false;
                        stringIn = first_half + "\"" + last_half.substring(5);
                    } else {
                        // unknown entity: step past this ampersand
                        ampFound = false;
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            // A null argument fails on the first indexOf and comes here, so the method returns
            // null.
            return null;
        }
        return stringIn;
    }

    /**
     * Escapes only '&', '<' and '>'; quotes and apostrophes are left as they are.
     */
    public static String escapeXml(String stringIn) {
        try {
            String first_half, last_half;
            int pos = 0;
// order may matter here
            for (;;) {
                // Escaping '&' first keeps the '&' added later by &lt; and &gt; from being escaped
                // again; swapping the passes would give "&amp;lt;".
                pos = stringIn.indexOf('&', pos);
                if (pos != -1) {
                    first_half = stringIn.substring(0, pos) + "&amp;";
                    last_half = stringIn.substring(pos + 1, stringIn.length());
                    stringIn = first_half + last_half;
                    // Resuming at the 'p' of the inserted "&amp;" skips its own '&', so each
                    // original '&' is escaped once.
                    pos += 3;
                } else {
                    break;
                }
            }
            pos = 0;
            for (;;) {
                pos = stringIn.indexOf('<', pos);
                if (pos != -1) {
                    first_half = stringIn.substring(0, pos) + "&lt;";
                    last_half = stringIn.substring(pos + 1, stringIn.length());
                    stringIn = first_half + last_half;
                    // The inserted "&lt;" fills pos to pos + 3, so the search resumes at its ';'
                    // and cannot find the same '<' again; the '>' pass steps over "&gt;" the same
                    // way.
                    pos += 3;
                } else {
                    break;
                }
            }
            pos = 0;
            for (;;) {
                pos = stringIn.indexOf('>', pos);
                if (pos != -1) {
                    first_half = stringIn.substring(0, pos) + "&gt;";
                    last_half = stringIn.substring(pos + 1, stringIn.length());
                    stringIn = first_half + last_half;
                    pos += 3;
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            // The only failure here is a null argument, so this returns null.
            return stringIn;
        }
        return stringIn;
    }
}
