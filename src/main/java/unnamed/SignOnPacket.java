package unnamed;

final class SignOnPacket extends RecordBase
{
	private String user;
	private String host;
    private boolean tlsEnabled;
	private String password;
    
    public SignOnPacket() {}
    
    /**
     * setCredentials must be called first, since host, password and user are all read here. Each
     * field is followed by Protocol.separator, in a fixed order.
     */
    public final byte[] toBytes() {
        this.reset();
        this.setCapacity(20);
        this.writeByte((byte)52);
        this.writeByte((byte)57);
        this.writeString(Protocol.separator, true);
        this.writeString(Protocol.clientName, false);
        this.writeString(Protocol.separator, true);
        this.writeByte((byte)49);
        this.writeString(Protocol.separator, true);
        this.writeString(this.host, false);
        this.writeString(Protocol.separator, true);
        this.writeByte((byte)49);
        this.writeByte((byte)52);
        this.writeString(Protocol.separator, true);
		this.writeString(Protocol.separator, true);
		this.writeByte((byte)49);
		this.writeByte((byte)51);
		this.writeString(Protocol.separator, true);
        // The TLS choice is sent as one of two single-byte values.
        if (tlsEnabled) {
			this.writeByte((byte)49);
		} else {
			this.writeByte((byte)48);
        }
		this.writeString(Protocol.separator, true);
		this.writeByte((byte)53);
		this.writeString(Protocol.separator, true);
		this.writeString(password, false);
		this.writeString(Protocol.separator, true);
        return this.buildPacket(Protocol.signOnService, "00000016", this.user);
    }
    
    public final void setCredentials(final String user, final String password, final String host, final boolean tlsEnabled) {
		this.user = user;
        this.password = password;
        this.host = host;

		this.tlsEnabled = tlsEnabled;

    }
}
