/*
 * Holds one binary record: a 10-byte header of two shorts, a flags byte, a level byte and an int
 * count, then a payload. The buffer constructor reads that layout, and the field constructor
 * builds a record from values. toBytes writes the header and payload back in the same order.
 */
package unnamed;

public final class RecordEntry {

	public short typeId;
	public short subId;
	private byte flags;
	public byte level;
	public int count;
	private ByteBuffer payload;

	public RecordEntry(ByteBuffer buffer) {
		try {
			int pos = 0;
			this.typeId = buffer.readShortAt(pos);
			pos += 2;
			this.subId = buffer.readShortAt(pos);
			pos += 2;
			this.flags = buffer.byteAt(pos);
			pos++;
			this.level = buffer.byteAt(pos);
			pos++;
			this.count = buffer.readIntAt(pos);
			pos += 4;
			ByteBuffer data = new ByteBuffer(
					buffer.copyFrom(pos));
			// When flag bit 0 is set, the payload starts after a length-prefixed block; with a
			// length of 5 it starts at offset 7 of the data, byte 17 of the record.
			boolean compressed = ByteBuffer.bitAt(this.flags, 0);
			try {
				if (compressed) {
					// skip a length-prefixed header before the payload
					int size = data.readShortAt(0);
					this.payload = new ByteBuffer(
							data.copyFrom(2 + size));
				}
			} catch (Exception ex) {
				// If the block length is unreadable or too large, the whole remainder is kept as
				// the payload.
				this.payload = data;
			}
			if (!compressed) {
				this.payload = data;
			}
		} catch (Exception ex) {
		}
	}

	public RecordEntry(
			int typeId,
			int subId,
			int flags,
			int level,
			int count,
			ByteBuffer payload) {
		this.typeId = (short) typeId;
		this.subId = (short) subId;
		this.flags = (byte) flags;
		this.level = (byte) level;
		this.count = count;
		this.payload = payload;
	}

	/**
	 * The skipped block is not written back, so a record read with bit 0 set comes out shorter
	 * than its input.
	 */
	public final byte[] toBytes() {
		ByteBuffer buffer = new ByteBuffer();
		buffer.appendShortBE(this.typeId);
		buffer.appendShortBE(this.subId);
		buffer.appendByte(this.flags);
		buffer.appendByte(this.level);
		buffer.appendInt(this.count);
		buffer.append(this.payload.getBytes());
		return buffer.getBytes();
	}

	public final ByteBuffer toBuffer() {
		return new ByteBuffer(this.toBytes());
	}

	public final ByteBuffer getPayload() {
		return this.payload;
	}
}
