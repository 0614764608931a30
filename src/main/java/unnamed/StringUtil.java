package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static text, date and byte helpers shared by the protocol, licence and screen code.
 */
public final class StringUtil
{
	private static final String HEX = "0123456789ABCDEF";
	private static final Random random = new Random();
	private static int lastId = 0;

	private StringUtil()
	{
	}

	/**
	 * Percent-encodes the UTF-8 bytes of the text for a query string. Only letters, digits and
	 * "-_.*" stay as they are, so "+", "/" and "=" of Base64 text are escaped too.
	 */
	public static String urlEncode(String s)
	{
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * Turns every "%XX" back into its byte and reads the bytes as UTF-8. Other characters,
	 * "+" included, are kept.
	 */
	public static String urlDecode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x80) {
				out.write(c);
			} else {
				try {
					byte[] b = String.valueOf(c).getBytes("UTF-8");
					out.write(b, 0, b.length);
				} catch (Exception e) {
					out.write(c);
				}
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	/** A new number on every call, for request, session and room ids. */
	public static synchronized int nextId()
	{
		return ++lastId;
	}

	/** The first key whose value equals the given one, or null. */
	public static Object keyForValue(Hashtable table, Object value)
	{
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (table.get(key).equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Replaces every occurrence in the buffer. The search goes on after the inserted text, so
	 * the replacement is never scanned again.
	 */
	public static void replace(StringBuffer sb, String from, String to)
	{
		String s = sb.toString();
		int index = s.indexOf(from);
		if (index == -1) {
			return;
		}
		StringBuffer result = new StringBuffer(s.length());
		int start = 0;
		while (index != -1) {
			result.append(s.substring(start, index)).append(to);
			start = index + from.length();
			index = s.indexOf(from, start);
		}
		result.append(s.substring(start));
		sb.setLength(0);
		sb.append(result.toString());
	}

	/**
	 * An e-mail address: one "@" with text before it, a domain with a dot after it, and no
	 * spaces.
	 */
	public static boolean isValid(String s)
	{
		if (s == null) {
			return false;
		}
		s = s.trim();
		int at = s.indexOf('@');
		int dot = s.lastIndexOf('.');
		return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1
				&& s.indexOf(' ') == -1;
	}

	/** Digits only, at least one. */
	public static boolean isValidPhone(String s)
	{
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static String twoDigits(int n)
	{
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** The time of day as "HHmmss". */
	public static String getTime()
	{
		Calendar c = Calendar.getInstance();
		return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + twoDigits(c.get(Calendar.MINUTE))
				+ twoDigits(c.get(Calendar.SECOND));
	}

	/** Today as the number yyyyMMdd, the form of the licence server's dates. */
	public static int getDate()
	{
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** "yyyyMMdd" as "MM-dd-yyyy"; text of another length is returned as it is. */
	public static String formatDate(String date)
	{
		if (date.length() != 8) {
			return date;
		}
		return date.substring(4, 6) + "-" + date.substring(6, 8) + "-" + date.substring(0, 4);
	}

	/** Licence and account messages are shown as the server sends them. */
	public static String formatMessage(String s)
	{
		return s;
	}

	/** A non-negative random number. */
	public static int randomInt()
	{
		return random.nextInt() >>> 1;
	}

	/**
	 * XOR with the key repeated over the data. The same call with the same key undoes it, so it
	 * both encrypts a request and decrypts the reply.
	 */
	public static byte[] crypt(byte[] data, byte[] key)
	{
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	/** Null becomes the empty text, so it can be encoded like any other value. */
	public static String normalize(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Splits the text at each separator. With hex true the text is a hex dump of YMSG fields:
	 * a separator counts only at an even offset (a byte boundary) and empty fields are kept, so
	 * keys and values stay paired. With hex false, empty parts are dropped.
	 */
	public static String[] split(String s, String sep, boolean hex)
	{
		Vector parts = new Vector();
		int start = 0;
		int index = s.indexOf(sep);
		while (index != -1) {
			if (hex && ((index - start) & 1) != 0) {
				index = s.indexOf(sep, index + 1);
				continue;
			}
			if (hex || index > start) {
				parts.addElement(s.substring(start, index));
			}
			start = index + sep.length();
			index = s.indexOf(sep, start);
		}
		if (hex || start < s.length()) {
			parts.addElement(s.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static final String CP1252 =
			"\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
			+ "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";

	/** The Unicode character of a windows-1252 code 128 to 159; other codes are cast as they are. */
	public static char decodeChar(int code)
	{
		if (code >= 128 && code < 160) {
			return CP1252.charAt(code - 128);
		}
		return (char) code;
	}

	/** A filled bar with the text centred in it, for status lines drawn over other content. */
	public static void drawStatusText(Graphics g, int x, int y, int width, int height, String text)
	{
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFFFF);
		g.setFont(UiConstants.smallBoldFont);
		g.drawString(text, x + width / 2, y + (height - UiConstants.smallBoldFont.getHeight()) / 2,
				Graphics.TOP | Graphics.HCENTER);
	}
}
