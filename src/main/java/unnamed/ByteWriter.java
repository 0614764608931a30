package unnamed;

import java.io.ByteArrayOutputStream;

/*
 * This class encodes strings as UTF-8, each one followed
 * by the 0xC0 0x80 separator
 */
final class ByteWriter {
	private ByteArrayOutputStream buffer;
	// separator written after each string
	private static final int[] bb = { 0xC0, 0x80 };

	/** Creates a new ByteWriter */
	ByteWriter() {
		buffer = new ByteArrayOutputStream(1024);
	}
	/*
	 * Write single string as UTF-8 followed by the separator
	 */

	private void writeString(String s) {
		// If encoding fails, the separator is still written, so following fields stay aligned.
		try {
			buffer.write(s.getBytes("UTF-8"));
		} catch (Exception ue) {
			ue.printStackTrace();
		}
		// write last separator
		buffer.write(bb[0]);
		buffer.write(bb[1]);
	}

	/*
	 * Write pair of string
	 */
	final void writePair(String key, String value) {
		// ("a","b") gives 61 C0 80 62 C0 80.
		writeString(key);
		writeString(value);
	}

	/*
	 * Return resulting byte array
	 */
	final synchronized byte[] toByteArray() {
		return buffer.toByteArray();
	}
}
