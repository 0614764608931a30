/*
 * Pairs a copy of a header with a body. Each constructor sets the copied header's dataLength to
 * the body size, cast to short. Both serializers write the header bytes and then the body bytes.
 */
package unnamed;

public final class MessageEnvelope {
	public FlapHeader header;
	public PacketBuffer body;

	public MessageEnvelope(FlapHeader header, PacketBuffer buffer) {
		this.header = new FlapHeader(header);
		this.header.dataLength = (short) buffer.size();
		body = new PacketBuffer(buffer.getBuffer());
	}

	public MessageEnvelope(FlapHeader header, RecordEntry record) {
		this.header = new FlapHeader(header);
		// The length is measured from record.toBytes(), while the body is taken from
		// record.toBuffer().
		this.header.dataLength = (short) new ByteBuffer(record.toBytes())
				.length();
		body = new PacketBuffer(record.toBuffer());
	}

	public final byte[] toBytes() {
		ByteBuffer res = new ByteBuffer();
		res.append(header.toBytes());
		res.append(body.getBuffer().getBytes());
		return res.getBytes();
	}

	public final ByteBuffer toBuffer() {
		ByteBuffer res = new ByteBuffer();
		res.append(header.toBytes());
		res.append(body.getBuffer().getBytes());
		return res;
	}

	public final void dispose() {
		if (body != null) {
			body.release();
		}
		body = null;
		header = null;
	}
}
