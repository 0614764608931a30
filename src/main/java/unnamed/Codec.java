package unnamed;

/**
 * Text helpers of the OSCAR (AIM/ICQ) code: screen-name keys and UCS-2 message text.
 */
public final class Codec
{
	private Codec()
	{
	}

	/** The screen-name key: spaces removed, lower case. */
	public static String normalize(String name)
	{
		return OscarSession.normalizeName(name);
	}

	/** An ICQ number (digits) rather than an AIM screen name. */
	public static boolean isUin(String name)
	{
		return OscarConnection.isNumeric(name);
	}

	/** Received text without the replacement characters a failed decoding leaves. */
	public static String cleanText(String text)
	{
		return RtfMessageHandler.stripReplacementChars(text);
	}

	/**
	 * The text in the given charset. "UTF-16" gives UCS-2 big-endian without a byte order mark,
	 * the form OSCAR's unicode charset needs.
	 */
	public static byte[] encode(String text, String charset)
	{
		if (charset.equals("UTF-16")) {
			byte[] out = new byte[text.length() * 2];
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				out[2 * i] = (byte) (c >> 8);
				out[2 * i + 1] = (byte) c;
			}
			return out;
		}
		try {
			return text.getBytes(charset);
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	/** UCS-2 big-endian bytes converted to UTF-8 bytes. */
	public static byte[] decodeUnicode(byte[] data)
	{
		char[] chars = new char[data.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff));
		}
		return encode(new String(chars), "UTF-8");
	}
}
