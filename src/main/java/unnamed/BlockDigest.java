package unnamed;

/**
 * A digest based on a 4-byte block.
 */
public abstract class BlockDigest {
	private byte buffer[];

	private int bufferPos;

	private long byteCount;

	/**
	 * The block size is 4 bytes, so processBlock always receives 4 bytes starting at the offset.
	 */
	BlockDigest() {
		buffer = new byte[4];
		bufferPos = 0;
	}

	private void updateByte(byte input) {
		buffer[bufferPos++] = input;
		if (bufferPos == buffer.length) {
			processBlock(buffer, 0);
			bufferPos = 0;
		}
		++byteCount;
	}

	/**
	 * First fills any partial block, then hashes whole blocks straight from the input, then
	 * buffers the rest. Because of the strict '>', an exact final block goes through updateByte
	 * and is still processed.
	 */
	public final void update(byte input[], int offset, int length) {
		for (; bufferPos != 0 && length > 0; --length)
			updateByte(input[offset++]);
		while (length > buffer.length) {
			processBlock(input, offset);
			offset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}
		for (; length > 0; --length)
			updateByte(input[offset++]);
	}

	/**
	 * Pads the message, then writes its length in bits and finishes the digest.
	 */
	final void padAndFinish() {
		// The length is captured before padding, because the padding bytes also raise byteCount.
		// Example: 5 bytes gives 40 bits. Then 0x80 and two zeros complete the second block before
		// writeLength.
		long bitCount = byteCount << 3;
		updateByte((byte) -128);
		while (bufferPos != 0)
			updateByte((byte) 0);
		writeLength(bitCount);
		finalizeDigest();
	}

	/**
	 * Prepare this digest for reuse with another message.
	 */
	void reset() {
		byteCount = 0L;
		bufferPos = 0;
		for (int i = 0; i < buffer.length; ++i)
			buffer[i] = 0;

	}

	/**
	 * Process one block of data starting at the given offset.
	 */
	protected abstract void processBlock(byte block[], int offset);

	/**
	 * Write out the message length in bits.
	 */
	protected abstract void writeLength(long bitCount);

	/**
	 * Finish the final step of digest.
	 */
	protected abstract void finalizeDigest();
}
