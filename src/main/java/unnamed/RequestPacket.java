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
        allocate();

        if (dirty) {
            seek(20);
            writeByte((byte) 49);
            // The payload is written between two separators.
            writeField(Tokens.suffixC080, true);
            writeField(payload, false);
            writeField(Tokens.suffixC080, true);
            return buildRequest(Tokens.svc0057, Tokens.zeroId, Tokens.zeroSessionId);
        } else if (!dirty) {
            seek(20);
            return buildRequest(Tokens.NOTIFY, Tokens.zeroId, fallback);
        } else
            return null;
    }
}
