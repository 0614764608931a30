package unnamed;

/**
 * Handler for SNAC responses.
 */
public interface PacketHandler {
    /**
     * Process a SNAC response.
     * 
     * @param response
     *            .
     * @param transport
     *            .
     */
    void handle(MessageEnvelope response, OscarConnection transport);
}
