/*
 * Builds one sign-on request. toBytes allocates the buffer, starts writing at offset 20 and writes
 * a fixed run of bytes and fields that includes the host, a TLS flag and the password. It then
 * passes the body to buildRequest with Tokens.svc004b, "00000016" and the user.
 */
package unnamed;

final class SignOnPacket extends AbstractHandler
{
	private String user;
	private String host;
    private boolean tlsEnabled;
	private String password;
    
    public SignOnPacket() {}
    
    /**
     * setCredentials must be called first, since host, password and user are all read here. Each
     * field is followed by Tokens.suffixC080, in a fixed order.
     */
    public final byte[] toBytes() {
        this.allocate();
        this.seek(20);
        this.writeByte((byte)52);
        this.writeByte((byte)57);
        this.writeField(Tokens.suffixC080, true);
        this.writeField(Tokens.typingKey, false);
        this.writeField(Tokens.suffixC080, true);
        this.writeByte((byte)49);
        this.writeField(Tokens.suffixC080, true);
        this.writeField(this.host, false);
        this.writeField(Tokens.suffixC080, true);
        this.writeByte((byte)49);
        this.writeByte((byte)52);
        this.writeField(Tokens.suffixC080, true);
		this.writeField(Tokens.suffixC080, true);
		this.writeByte((byte)49);
		this.writeByte((byte)51);
		this.writeField(Tokens.suffixC080, true);
        // Only this byte depends on tlsEnabled; apart from host and password, the rest of the body
        // is fixed.
        if (tlsEnabled) {
			this.writeByte((byte)49);
		} else {
			this.writeByte((byte)48);
        }
		this.writeField(Tokens.suffixC080, true);
		this.writeByte((byte)53);
		this.writeField(Tokens.suffixC080, true);
		this.writeField(password, false);
		this.writeField(Tokens.suffixC080, true);
        // The user is passed to buildRequest instead of being written into the body above.
        return this.buildRequest(Tokens.svc004b, "00000016", this.user);
    }
    
    /**
     * Only stores the values; nothing is encoded until toBytes runs.
     */
    public final void setCredentials(final String user, final String password, final String host, final boolean tlsEnabled) {
		this.user = user;
        this.password = password;
        this.host = host;

		this.tlsEnabled = tlsEnabled;

    }
}
