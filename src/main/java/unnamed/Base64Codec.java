/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back, writing output one
 * byte at a time to the caller's stream. The constructor fills a reverse lookup table from the
 * 64-symbol alphabet, and decode depends on that table. Encoding runs whole three-byte groups in a
 * loop, then pads a one- or two-byte tail. Decoding trims trailing whitespace, decodes quartets
 * while skipping whitespace, and handles the final four symbols separately according to their
 * padding.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class Base64Codec
{
	private final byte[] ALPHABET = {
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
		(byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
		(byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
		(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
		(byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
		(byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
		(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
		(byte) '+', (byte) '/'
	};
	private byte PAD = (byte) '=';
	/**
	 * Indexed by a symbol's ASCII code, gives that symbol's 6-bit value; codes outside the
	 * alphabet keep the value zero.
	 */
	private final byte[] DECODE_TABLE = new byte[128];
	
	private void initDecodeTable()
	{
		for (int i = 0; i < ALPHABET.length; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}

	public Base64Codec()
	{
		initDecodeTable();
	}

	// srcOff is not applied: encoding always starts at index 0
	public final int encode(byte[] src, int srcOff, int length, OutputStream dst)
		throws IOException
	{
		// Example: 5 input bytes give leftover 2 and main 3, so the loop writes one quartet and
		// the tail writes a second, padded one.
		int leftover = length % 3;
		int main = length - leftover;
		int b0, b1, b2;

		for(int i = 0; i < main; i += 3)
		{
			// Masking with 0xff turns signed bytes into 0-255, so the right shifts bring in no
			// sign bits.
			b0 = src[i] & 0xff;
			b1 = src[i + 1] & 0xff;
			b2 = src[i + 2] & 0xff;

			// The 24 bits of three bytes become four 6-bit indices: the top 6 of b0; the low 2 of
			// b0 with the top 4 of b1; the low 4 of b1 with the top 2 of b2; the low 6 of b2.
			dst.write(ALPHABET[(b0 >>> 2) & 0x3f]);
			dst.write(ALPHABET[((b0 << 4) | (b1 >>> 4)) & 0x3f]);
			dst.write(ALPHABET[((b1 << 2) | (b2 >>> 6)) & 0x3f]);
			dst.write(ALPHABET[(b2) & 0x3f]);
		}
		switch(leftover)
		{
			case 1:
				b0 = src[main] & 0xff;
				// A single byte yields two symbols, its top 6 bits and then its low 2 bits shifted
				// up over zeros; two pads fill the quartet.
				b1 = ((b0 << 4) & 0x3f);
				b0 = (b0 >>> 2) & 0x3f;
				dst.write(ALPHABET[b0]);
				dst.write(ALPHABET[b1]);
				dst.write(PAD);
				dst.write(PAD);
				break;
			case 2:
				b0 = src[main] & 0xff;
				b1 = src[main + 1] & 0xff;
				// Two bytes yield three symbols, the last holding b1's low 4 bits shifted up by 2;
				// one pad completes the quartet.
				b2 = (b1 << 2) & 0x3f;
				b1 = ((b0 << 4) | (b1 >>> 4)) & 0x3f;
				b0 = (b0 >>> 2) & 0x3f;
				dst.write(ALPHABET[b0]);
				dst.write(ALPHABET[b1]);
				dst.write(ALPHABET[b2]);
				dst.write(PAD);
				break;
		}
		// Returns the number of symbols written, 4 per full group plus 4 for a padded tail; for
		// example, length 5 gives 4 + 4 = 8.
		return (main / 3 << 2) + (leftover == 0 ? 0 : 4);
	}

	private static boolean isWhitespace(char ch)
	{
		return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
	}

	// srcOff is not applied: decoding always starts at index 0
	public final int decode(byte[] data, int srcOff, int srcLen, OutputStream out) throws IOException
	{
		int inEnd = srcLen;
		// Trailing whitespace is dropped so that the padding checks below look at the real last
		// symbols.
		while (inEnd > 0 && isWhitespace((char) data[inEnd - 1]))
			inEnd--;
		int length = 0;

		int ptr = 0;
		// The loop stops short of the last four positions, which the padding branches below
		// decode.
		int stop = inEnd - 4;
		while (ptr < stop)
		{
			while (ptr < stop && isWhitespace((char) data[ptr]))
				ptr++;
			byte b0 = DECODE_TABLE[data[ptr++]];
			while (ptr < stop && isWhitespace((char) data[ptr]))
				ptr++;
			byte b1 = DECODE_TABLE[data[ptr++]];
			while (ptr < stop && isWhitespace((char) data[ptr]))
				ptr++;
			byte b2 = DECODE_TABLE[data[ptr++]];
			while (ptr < stop && isWhitespace((char) data[ptr]))
				ptr++;
			byte b3 = DECODE_TABLE[data[ptr++]];
			// Four 6-bit values pack into three bytes; OutputStream.write keeps only the low 8
			// bits of each int, so the bits shifted past them are discarded.
			out.write((b0 << 2) | (b1 >> 4));
			out.write((b1 << 4) | (b2 >> 2));
			out.write((b2 << 6) | b3);
			length += 3;
		}
		// An '=' in the second-to-last place means two pads and one data byte; a single pad at the
		// end leaves two data bytes.
		if (data[inEnd - 2] == PAD)
		{
			out.write((DECODE_TABLE[data[inEnd - 4]] << 2) | (DECODE_TABLE[data[inEnd - 3]] >> 4));
			length++;
		}
		else if (data[inEnd - 1] == PAD)
		{
			byte b0 = DECODE_TABLE[data[inEnd - 4]];
			byte b1 = DECODE_TABLE[data[inEnd - 3]];
			byte b2 = DECODE_TABLE[data[inEnd - 2]];
			out.write((b0 << 2) | (b1 >> 4));
			out.write((b1 << 4) | (b2 >> 2));
			length += 2;
		}
		else
		{
			byte b0 = DECODE_TABLE[data[inEnd - 4]];
			byte b1 = DECODE_TABLE[data[inEnd - 3]];
			byte b2 = DECODE_TABLE[data[inEnd - 2]];
			byte b3 = DECODE_TABLE[data[inEnd - 1]];
			out.write((b0 << 2) | (b1 >> 4));
			out.write((b1 << 4) | (b2 >> 2));
			out.write((b2 << 6) | b3);
			length += 3;
		}
		// Returns the number of bytes written to out.
		return length;
	}
}
