package unnamed;

/*
 * Data packet, contains data header and raw data
 */
public final class DataPacket {
    private byte[] body;
    private ByteBuffer header;

    /**
     * Stores both references as given; nothing is copied here.
     */
    public DataPacket(ByteBuffer header, byte[] body) {
        this.body = body;
        this.header = header;
    }

    public final ByteBuffer getHeader() {
        return header;
    }

    public final byte[] getBody() {
        return body;
    }
}
