package unnamed;

/**
 * Builds a request with the payload once setPayload has run, and a notify carrying fallback
 * otherwise.
 */
final class RequestPacket extends AbstractHandler {
    private java.lang.String payload = "";
    private java.lang.String fallback = "";
    private boolean dirty;

    public RequestPacket() {
    }

    /**
     * Sets the payload and marks the packet to be sent with it.
     *
     * @param val payload text
     * @param isLegalXML not used
     */
    public final void setPayload(java.lang.String val, boolean isLegalXML) {
        payload = val;
        // dirty is never cleared here, so every later serialize sends the payload.
        dirty = true;

    }//setPayload

    public final byte[] serialize() {
        prepare();

        if (dirty) {
            begin(20);
            writeByte((byte) 49);
            // The payload is written between two BODY tags.
            writeTag(Tokens.BODY, true);
            writeField(payload, false);
            writeTag(Tokens.BODY, true);
            return finish(Tokens.REQUEST, Tokens.META, Tokens.END);
        } else if (!dirty) {
            begin(20);
            return finish(Tokens.NOTIFY, Tokens.META, fallback);
        } else
            return null;
    }
}
