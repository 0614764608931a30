package unnamed;

/*
 * Helper functions for building binary requests
 */
abstract class BinaryRequestWriter {

	private byte[] buffer;
	private int length;

	/*
	 * Build request from action, name and value
	 */
	final byte[] buildRequest(String action, String name, String value) {
		// On entry, length is the end of data written after seek(). The 20-byte header area is
		// excluded: data ending at 120 gives rlength 100, total 120.
		int rlength = length - 20;
		int total = length;
		// rewind to the start of the buffer to write the header
		length = 0;

		// write opening tag
		writeField(Tokens.ymsgUpper, true);
		// write closing tag
		writeField(Tokens.svc0010, true);

		// write request length
		String len = HexHtmlCodec.intToPaddedHex(rlength);
		byte[] lb = HexHtmlCodec.hexToBytes(len);
		for (int i = 0; i < lb.length; i++)
		{	
		buffer[length++] = lb[i];
		}

		// write action
		writeField(action, true);
				
		// write item id
		writeField(name, true);

		// write item value
		if (action.equals(Tokens.NOTIFY))
			writeField(Tokens.zeroSessionId, true);
		else
			writeField(value, true);

		// Returns the first total bytes and drops the buffer, so allocate() is needed before the
		// next request.
		byte[] res = new byte[total];
		System.arraycopy(buffer, 0, res, 0, total);
		buffer = null;
		length = 0;
		return res;
	}

	/**
	 * No bounds check. Writing past the 2048-byte buffer throws ArrayIndexOutOfBoundsException.
	 */
	final boolean writeByte(byte b) {
		buffer[length++] = b;
		return true;
	}

	final boolean writeAscii(String s) {
		byte[] gb = s.getBytes();
		for (int i = 0; i < gb.length; i++)
			buffer[length++] = gb[i];
		return true;
	}

	/*
	 * Write field data to buffer - optionally convert to hex - store the
	 * hex data as bytes
	 */
	final boolean writeField(String data, boolean hex) {
		// Any exception is caught. Bytes already written stay, and false is returned.
		try {
			// convert to hex
			if (!hex)
				data = HexHtmlCodec.stringToHex(data);
			// convert to bytes
			byte[] gb = HexHtmlCodec.hexToBytes(data);
			for (int i = 0; i < gb.length; i++)
				buffer[length++] = gb[i];
		} catch (Exception ue) {
			return false;
		}
		return true;
	}

	/*
	 * Read hex content up to the c080 marker
	 */
	static String readUntilMarker(String src, int startIndex) {
		StringBuffer result = new StringBuffer("");
		// 0xc080==END
		while (src.charAt(startIndex + 1) != 'c'
				|| src.charAt(startIndex + 2) != '0'
				|| src.charAt(startIndex + 3) != '8'
				|| src.charAt(startIndex + 4) != '0') {
			result.append(src.charAt(startIndex));
			startIndex++;
		}
		result.append(src.charAt(startIndex));

		return result.toString();
	}

	/*
	 * Skip the 20-byte header area
	 */
	final boolean seek(int i) {
		// The argument is ignored; the position is always 20.
		length = 20;
		return true;
	}

	/*
	 * Allocate memory for buffer
	 */
	final boolean allocate() {
		// Fixed 2048 bytes per request.
		buffer = new byte[2048];
		return true;
	}

}
