package unnamed;

/**
 * Handles Yahoo login request.
 */
final class LoginRequest extends AbstractHandler {

    /**
     * Need username and password to sign in?
     */
    private boolean needsCredentials;

    /**
     * Current message.
     */
    private String message;

    /**
     * Force refresh?
     */
    private boolean forceRefresh;

    /**
     * Is acknowledged?
     */
    private boolean isAck;

    /**
     * Parent Yahoo connection.
     */
    private YahooConnection transport;

    /**
     * Constructor.
     * 
     * @param transport
     *            .
     */
    public LoginRequest(final YahooConnection transport) {
        this.transport = transport;
    }

    /**
     * Parse the server response.
     * 
     * @param response
     *            .
     * @return parsed.
     */
    public final boolean parseResponse(final String response) {
        // parse response
        try {
            // Fixed offsets: characters 20 to 23 select the reply kind and 24 to 31 the error
            // code. A shorter response throws, and the catch returns false.
            String charType = response.substring(20, 24);
            String errorType = response.substring(24, 32);
            if (charType.equals(Tokens.svc0002)) {
                // failed login
                if (errorType.equals("ffffffff")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(Strings.LOGIN_FAILED_PREFIX).append("Yahoo")
                            .append(Strings.LOGIN_FAILED_SUFFIX);
                    // A failed login logs off with the composed message and reports false.
                    transport.closeWithError(buffer.toString());
                    return false;
                }
                // The key starts 6 characters after where Tokens.tok37c080 begins; if the marker is
                // missing, indexOf gives -1 and text starts at index 5.
                String text = response.substring(response.indexOf(Tokens.tok37c080) + 6);
                // A missing Tokens.suffixC080 makes indexOf return -1, the substring throws and the method
                // returns false.
                String passKey = text.substring(0, text.indexOf(Tokens.suffixC080));

                // decode the key; the result is not kept
                new String(HexHtmlCodec.hexToString(passKey));

                // Cleared so the next buildRequest sends the short packet 197 form.
                needsCredentials = false;

                // success
                return true;
            } else if (charType.equals(Tokens.svc0001)) {
                // additional authorization required
                if (errorType.equals(Tokens.idFive)) {
                    // request credentials
                    needsCredentials = true;
                }
                // A status reply counts as parsed whether or not it asked for credentials.
                return true;
            } else if (charType.equals(Tokens.svc0057)) {
                // credentails needed
                needsCredentials = true;
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Create a new login request.
     * 
     * @param requiresAuth
     *            .
     * @param status
     *            .
     * @param refresh
     *            .
     * @param acknowledged
     *            .
     */
    public final void setRequest(final boolean requiresAuth,
            final String status, final boolean refresh,
            final boolean acknowledged) {
        this.needsCredentials = requiresAuth;

        // A null status is stored as an empty string, so field 19 is always written with a
        // non-null value.
        if (status == null) {
            this.message = "";
        } else {
            this.message = status;
        }

        this.forceRefresh = refresh;
        this.isAck = acknowledged;
    }

    /**
     * Return a login request.
     * 
     * @return request.
     */
    public final byte[] buildRequest() {
        // Writes the message to standard output on every call.
        System.out.println("In getReuest m_message:" + message);

        // variables
        byte[] request = null;

        // new message body object
        ByteWriter msgBody = new ByteWriter();

        // fields
        if (!needsCredentials) {
            // Without credentials only field 13 = 2 goes out, in packet type 197; buildPingRequest
            // sends 13 = 1 in the same type.
            msgBody.writePair("13", "2");
            request = transport.encodePacket(msgBody, 197,
                    0L);
        } else {
            if (isAck) {
                // ack fields
                if (message != null && !message.equals("")) {
                    // custom
                    msgBody.writePair("10", "99");
                    // Field 47 marks the variant: 2 here, 1 for a refresh, 0 for a regular set.
                    // Field 10 is 99 whenever a custom message is present.
                    msgBody.writePair("47", "2");
                    msgBody.writePair("187", "0");
                } else {
                    msgBody.writePair("10", "999");
                }
                msgBody.writePair("19", message);
                msgBody.writePair("97", "1");
                request = transport.encodePacket(msgBody, 198, 0L);
            } else {
                // set
                if (forceRefresh) {
                    // status refresh fields
                    if (message != null && !message.equals("")) {
                        // custom
                        msgBody.writePair("10", "99");
                        msgBody.writePair("47", "1");
                        msgBody.writePair("187", "0");
                    } else {
                        msgBody.writePair("10", "2");
                    }
                    msgBody.writePair("19", message);
                    msgBody.writePair("97", "1");

                    // double it
                    transport.encodePacket(msgBody, 198, 0L);
                } else {
                    // regular fields
                    if (message != null && !message.equals(""))
                    {
                        // custom
                        msgBody.writePair("10", "99");
                        msgBody.writePair("47", "0");
                        msgBody.writePair("187", "0");
                    } else
                    {
                        // available
                        msgBody.writePair("10", "0");
                    }
                    msgBody.writePair("19", message);
                    msgBody.writePair("97", "1");
                }
                // In the refresh branch this is the second encodePacket call on the same body;
                // only this result is returned.
                request = transport.encodePacket(msgBody, 198, 0L);
            }
        }
        return request;
    }

    /**
     * Get a new ping request.
     * 
     * @return request.
     */
    final byte[] buildPingRequest() {
        byte[] request;

        // create message
        ByteWriter msgBody = new ByteWriter();
        msgBody.writePair("13", "1");
        request = transport.encodePacket(msgBody,
                197, 0L);

        return request;
    }
}
