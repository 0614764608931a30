/*
 * Holds a FLAP frame header (start byte, type, sequence and data length) and converts it to and
 * from bytes. toBytes writes 6 bytes with the two shorts big-endian. parseHeader reads the type at
 * offset 1 and the shorts at offsets 2 and 4.
 */
package unnamed;

public final class FlapHeader {
	private byte type;
	private short sequence;
	public short dataLength;

	public FlapHeader() {
	}

	public FlapHeader(byte type) {
		this.sequence = 0;
		this.type = type;
	}

	public FlapHeader(FlapHeader other) {
		this.type = other.type;
		this.sequence = other.sequence;
		this.dataLength = other.dataLength;
	}

	public final void parseHeader(byte[] data) {
		try {
			// FLAP frames start with 0x2A
			if(data[0] != 42) {
				throw new Exception("In modifyFlapHeader-- FIRST BYTE IS NOT 2A");
			}
			ByteBuffer buffer = readFlapStart(data);
			this.type = buffer.byteAt(1);
			this.sequence = buffer.readShortAt(2);
			this.dataLength = buffer.readShortAt(4);
		} catch (Throwable t) {
			// Any Throwable, including the start-byte exception, is rethrown as is, without
			// wrapping.
			throw rethrow(t);
		}
	}

	private static ByteBuffer readFlapStart(byte[] data) {
		try {
			byte start;
			ByteBuffer buffer;
			if((start = (buffer = new ByteBuffer(data)).byteAt(0)) != 42) {
				throw new Exception("Invalid Start byte of Flap Packet");
			} else {
				return buffer;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public final byte[] toBytes() {
		ByteBuffer buffer;
		(buffer = new ByteBuffer()).appendByte((byte)42);
		buffer.appendByte(this.type);
		buffer.appendShortBE(this.sequence);
		buffer.appendShortBE(this.dataLength);
		return buffer.getBytes();
	}

	public final byte getType() {
		return this.type;
	}

	/**
	 * The generic cast lets a checked Throwable leave without a throws clause, and the return type
	 * lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
