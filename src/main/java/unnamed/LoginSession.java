/*
 * Parses server responses and builds requests for one account exchange, keyed by a four-character
 * status code. parse reads that code and an eight-character session id from fixed offsets. It then
 * finds marker tokens by code and hex-decodes the text after each into userName, email, password,
 * displayName, secret or online. configure fills the same fields for an outgoing request. encode
 * resets the inherited buffer, writes a statusCode-specific payload of digit groups and values
 * separated by Tokens.suffixC080, then passes it to buildRequest with the token.
 */
package unnamed;

final class LoginSession extends AbstractHandler {

    /**
     * Selects both the parse branch and the payload layout; parse sets it from a response,
     * configure for a request.
     */
    private String statusCode;
    /**
     * Set only by parse, from characters 24 to 31 of a response.
     */
    private String sessionId;
    /**
     * Passed to buildRequest; set only by configure and cleared by clear.
     */
    private String token;

    private String userName;
    private String email;

    private String password;
    private String displayName;
    private String secret;

    /**
     * parse reads it from a "1" or "2" flag, and the svc0085 payload writes it back as the same
     * digit.
     */
    private boolean online;

    /**
     * These two are written only into the svc0083 payload, each as a digit group and value pair
     * when not null.
     */
    private String optionalA;
    private String optionalB;

    public LoginSession(String optionalA, String optionalB) {
        this.optionalA = optionalA;
        this.optionalB = optionalB;
    }

    /* Parser */

    public final boolean parse(String response) {

        // A response shorter than 24 characters makes substring throw; the catch then returns
        // false, as for an unknown code.
        try {

            // statusCode and sessionId are assigned before any branch test, so they keep the new
            // values even when parse returns false.
            this.statusCode = response.substring(20, 24);
            this.sessionId = response.substring(24, 32);

            if (statusCode.equals(Tokens.svc00d6)) {

                // Each read starts a fixed count of characters past the index where its marker is
                // found (6, 8, 10 or 12 here); the text read from there is hex-decoded before
                // being stored.
                int pos = response.indexOf(Tokens.tok34c080) + 6;
                String decodedUserName = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.userName = decodedUserName;

                pos = response.indexOf(Tokens.tok35c080) + 6;
                String decodedEmail = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.email = decodedEmail;

                // Optional field: read only when its marker occurs; otherwise password keeps its
                // earlier value.
                if (response.indexOf(Tokens.tok3134c080) != -1) {
                    pos = response.indexOf(Tokens.tok3134c080) + 8;
                    String decodedExtra = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                    this.password = decodedExtra;
                }

                if (response.indexOf(Tokens.tok3133c080) != -1) {
                    pos = response.indexOf(Tokens.tok3133c080);
                }

                if (response.indexOf(Tokens.AUTHORIZE_STATUS_KEY) != -1) {
                    pos = response.indexOf(Tokens.AUTHORIZE_STATUS_KEY);
                }

                return true;

            } else if (statusCode.equals(Tokens.svc000f)) {

                int pos = response.indexOf(Tokens.REQUEST_EMAIL_KEY) + 12;
                String decodedEmail = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.email = decodedEmail;

                pos = response.indexOf(Tokens.tok33c080) + 6;
                String decodedUserName = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.userName = decodedUserName;

                if (response.indexOf(Tokens.tok3134c080) != -1) {
                    pos = response.indexOf(Tokens.tok3134c080) + 8;
                    String decodedExtra = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                    this.password = decodedExtra;
                }

                return true;

            } else if (statusCode.equals(Tokens.svc0085)) {

                int pos = response.indexOf(Tokens.tok3133c080) + 8;
                String flagValue = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));

                // "1" sets online and "2" clears it; any other decoded value keeps the previous
                // state.
                if (flagValue.equals("1")) {
                    this.online = true;
                } else if (flagValue.equals("2")) {
                    this.online = false;
                }

                pos = response.indexOf(Tokens.tok37c080) + 6;
                String decodedEmail = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.email = decodedEmail;

                return true;

            } else if (statusCode.equals(Tokens.svc00e7)) {

                int pos = response.indexOf(Tokens.tok37c080) + 6;
                String decodedEmail = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.email = decodedEmail;

                pos = response.indexOf(Tokens.tok323234c080) + 10;
                String decodedDisplay = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.displayName = decodedDisplay;

                pos = response.indexOf(Tokens.tok323634c080) + 10;
                String decodedSecret = new String(HexHtmlCodec.hexToString(readUntilMarker(response, pos)));
                this.secret = decodedSecret;

                return true;

            } else {
                return false;
            }

        } catch (Exception e) {
            // Fields assigned before the failing step keep their new values.
            return false;
        }
    }

    /* Setter */

    public final void configure(String userName, String email, String reserved, String secret, String password, String token, String statusCode, boolean online) {
        // displayName is always reset here, so only parse of an svc00e7 response gives it a value;
        // sessionId is not touched.
        this.statusCode = statusCode;
        this.token = token;
        this.userName = userName;
        this.email = email;
        this.displayName = null;
        this.secret = secret;
        this.password = password;
        this.online = online;
    }

    /* Builder */

    public final byte[] encode() {
        // The buffer is reset first so bytes from an earlier encode are not sent again. A payload
        // that fails part-way gives null, which callers do not send.
        allocate();
        if (!writePayload())
            return null;
        // A null statusCode throws from writePayload, whose equals tests are outside its try
        // blocks; configure or parse must set it first.
        return buildRequest(statusCode, Tokens.zeroId, token);
    }

    private boolean writePayload() {
        // Writing starts at offset 20, the same offset at which parse reads the status code of a
        // response.
        int currentLength = 20;

        seek(currentLength);

        if (statusCode.equals(Tokens.svc0083)) {
            try {
                String secret = this.password;

                // Bytes 49 and 52 are the ASCII digits "14"; each such digit group and each value
                // is followed by the suffixC080 separator.
                writeByte((byte) 49);
                writeByte((byte) 52);
                writeField(Tokens.suffixC080, true);
                writeField(secret, false);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 54);
                writeByte((byte) 53);
                writeField(Tokens.suffixC080, true);
                writeField(this.secret, false);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 57);
                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);

                // A null optional value leaves out its whole pair: digit group, separator, text
                // and separator.
                if (optionalA != null) {
                    String args = optionalA;
                    writeAscii("216");
                    writeField(Tokens.suffixC080, true);
                    writeAscii(args);
                    writeField(Tokens.suffixC080, true);
                }

                if (optionalB != null) {
                    String args = optionalB;
                    writeAscii("254");
                    writeField(Tokens.suffixC080, true);
                    writeAscii(args);
                    writeField(Tokens.suffixC080, true);
                }

                // Fixed groups 302/319 and 300/319 come before the email, and 301/319 and 303/319
                // after it.
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeAscii("302");
                writeField(Tokens.suffixC080, true);
                writeAscii("319");
                writeField(Tokens.suffixC080, true);
                writeAscii("300");
                writeField(Tokens.suffixC080, true);
                writeAscii("319");
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                // Only addresses containing "@hotmail.com" get the extra 241 / "2" pair. A null
                // email throws at indexOf, and encode then gives null.
                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);
                writeAscii("301");
                writeField(Tokens.suffixC080, true);
                writeAscii("319");
                writeField(Tokens.suffixC080, true);
                writeAscii("303");
                writeField(Tokens.suffixC080, true);
                writeAscii("319");
                writeField(Tokens.suffixC080, true);

            } catch (Exception e) {
                return false;
            }
        } else if (statusCode.equals(Tokens.svc00d6) & online) {
            // Online form: after the user name and group 5 with the email, group 13 gets the value
            // 1 and nothing follows.
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 53);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeByte((byte) 51);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);

            } catch (Exception e) {
                return false;
            }
        } else if (statusCode.equals(Tokens.svc00d6) & !online) {
            // Offline form: same start as the online one, but group 13 gets 2, followed by 97 with
            // 1 and 14 with the password.
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 53);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeByte((byte) 51);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 50);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 57);
                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeByte((byte) 52);
                writeField(Tokens.suffixC080, true);
                writeAscii(this.password);
                writeField(Tokens.suffixC080, true);

            } catch (Exception e) {
                return false;
            }
        } else if (statusCode.equals(Tokens.svc0084)) {
            // svc0084 writes user name, group 7 with the email, then group 65 with secret, and
            // falls through to the field clearing below.
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);
                writeByte((byte) 54);
                writeByte((byte) 53);
                writeField(Tokens.suffixC080, true);
                writeField(this.secret, false);
                writeField(Tokens.suffixC080, true);

            } catch (Exception e) {
                return false;
            }
        } else if (statusCode.equals(Tokens.svc0085)) {
            // Group 13 carries online as 1 or 2, the digits parse reads back; this branch returns
            // at once, so the fields are not cleared.
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);
                writeByte((byte) 49);
                writeByte((byte) 51);
                writeField(Tokens.suffixC080, true);
                if (online) {
                    writeByte((byte) 49);
                } else {
                    writeByte((byte) 50);
                }
                writeField(Tokens.suffixC080, true);

                return true;

            } catch (Exception e) {
                return false;
            }
        } else if (statusCode.equals(Tokens.svc0089)) {
            // User name, then group 65 with displayName and group 67 with secret.
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 54);
                writeByte((byte) 53);
                writeField(Tokens.suffixC080, true);
                writeField(this.displayName, false);
                writeField(Tokens.suffixC080, true);
                writeByte((byte) 54);
                writeByte((byte) 55);
                writeField(Tokens.suffixC080, true);
                writeField(this.secret, false);
                writeField(Tokens.suffixC080, true);

                return true;

            } catch (Exception e) {
            }
        } else if (statusCode.equals(Tokens.svc00e7)) {
            // Fixed groups 302/240 and 300/240 precede the email, 224 and 264 carry displayName
            // and secret, then 301/240 and 303/240 follow, closed by "00".
            try {
                writeByte((byte) 49);
                writeField(Tokens.suffixC080, true);
                writeField(userName, false);
                writeField(Tokens.suffixC080, true);

                // ASCII digits '3','0','2' = 0x33, 0x30, 0x32
                writeByte((byte) 0x33);
                writeByte((byte) 0x30);
                writeByte((byte) 0x32);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x32);
                writeByte((byte) 0x34);
                writeByte((byte) 0x30);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x33);
                writeByte((byte) 0x30);
                writeByte((byte) 0x30);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x32);
                writeByte((byte) 0x34);
                writeByte((byte) 0x30);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x37);
                writeField(Tokens.suffixC080, true);
                writeField(this.email, false);

                if (this.email.indexOf("@hotmail.com") != -1) {
                    writeField(Tokens.suffixC080, true);
                    writeAscii("241");
                    writeField(Tokens.suffixC080, true);
                    writeAscii("2");
                }

                writeField(Tokens.suffixC080, true);

                // numbers '2','2','4' = 0x32, 0x32, 0x34
                writeByte((byte) 0x32);
                writeByte((byte) 0x32);
                writeByte((byte) 0x34);
                writeField(Tokens.suffixC080, true);

                writeField(this.displayName, false);
                writeField(Tokens.suffixC080, true);

                // numbers '2','6','4'
                writeByte((byte) 0x32);
                writeByte((byte) 0x36);
                writeByte((byte) 0x34);
                writeField(Tokens.suffixC080, true);

                writeField(this.secret, false);
                writeField(Tokens.suffixC080, true);

                // number groups
                writeByte((byte) 0x33);
                writeByte((byte) 0x30);
                writeByte((byte) 0x31);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x32);
                writeByte((byte) 0x34);
                writeByte((byte) 0x30);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x33);
                writeByte((byte) 0x30);
                writeByte((byte) 0x33);
                writeField(Tokens.suffixC080, true);

                writeByte((byte) 0x32);
                writeByte((byte) 0x34);
                writeByte((byte) 0x30);
                writeField(Tokens.suffixC080, true);

                writeField("00", true);

                return true;

            } catch (Exception e) {
                return false;
            }
        }

        // After an add, authorize or remove encode, userName, email and password are emptied. A
        // second encode of the same session sends empty values. A failed write returns false first.
        this.userName = "";
        this.email = "";
        this.password = "";

        // Reached after svc0083, both svc00d6 forms and svc0084, and for a code no branch matches,
        // which writes nothing past offset 20 yet still returns true.
        return true;
    }

    /* Accessors */

    final String getUserName() {
        return userName;
    }

    final String getEmail() {
        return email;
    }

    final String getSessionId() {
        // Null until parse runs and null again after clear; configure and encode leave it alone.
        return sessionId;
    }

    final boolean isOnline() {
        return online;
    }

    /**
     * Resets every string field except optionalA and optionalB; online keeps its value.
     */
    final void clear() {
        this.displayName = null;
        this.secret = null;
        this.statusCode = null;
        this.sessionId = null;
        this.email = null;
        this.token = null;
        this.password = null;
        this.userName = null;
    }
}
