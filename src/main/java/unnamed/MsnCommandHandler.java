/*
 * Builds the text commands of a login handshake for one MsnSession and handles server replies
 * chosen by a numeric kind. Every command is numbered with the static MsnSession.pendingCount,
 * which is incremented right after each command, so numbers keep rising across all handlers. One
 * StringBuffer is reused for every command, so each builder clears it first. Reply kind 3 starts
 * an MsnLoginRequest, handing it this handler, and kind 4 sends text unchanged.
 */
package unnamed;

final class MsnCommandHandler {
	private MsnSession connection;
    private MsnLoginRequest session;
    private StringBuffer buffer;
    private String account;
    private String payload;

    public MsnCommandHandler(MsnSession connection) {
        this.connection = connection;
        this.buffer = new StringBuffer();
        account = connection.getAccountName();
    }
    
    /**
     * Sends the trimmed response as the last field of a usrCmd command with the fields TWN and S.
     * session is dropped first. Kind 4 passes the text unparsed to sendPacket.
     */
    final void sendLoginToken(String response) {
		payload=response.trim();

        buffer.delete(0, buffer.length());
		buffer.append(Charsets.usrCmd).append(" ");
		buffer.append(MsnSession.pendingCount);
		buffer.append(" ").append("TWN").append(" ").append('S').append(" ").append(payload).append(Charsets.crlf);
		MsnSession.pendingCount++;
        session = null;
        handleReply(4, buffer.toString());
    }
    
    final void cancelSession() {
        session = null;
        connection.retryLogin();
    }
    
    final void sendRaw(String command) {
        connection.notifyServerClose(command);
    }
    
    final void disconnect() {
        connection.notifyDisconnected();
    }
    
    final String buildLoginRequest() {
        buffer.delete(0, buffer.length());
    	buffer.append(Charsets.verCmd).append(" ").append(MsnSession.pendingCount).append(" ").append("MSNP11 MSNP10 CVR0").append(Charsets.crlf);
        MsnSession.pendingCount++;
    	buffer.append(Charsets.cvrCmd).append(" ").append(MsnSession.pendingCount)
    	    .append(" 0x0409 winnt 5.0 i386 MSNMSGR 7.0.0813 MSMSGS ").append(account).append(Charsets.crlf);
        MsnSession.pendingCount++;
    	buffer.append(Charsets.usrCmd).append(" ").append(MsnSession.pendingCount).append(" ").append("TWN").
    	    append(" ").append('I').append(" ").append(account).append(Charsets.crlf);
        MsnSession.pendingCount++;
        return buffer.toString();
    }
    
    final void handleReply(int what, String s) {
        Tokenizer tokenizer;
        switch (what) {
    	case 1 :
    	    return;
    	    case 2: // host and port follow "NS" in the reply
    	        // The host runs from three characters after "NS" up to the first colon in the
    	        // reply. The port is exactly the four characters after that colon, parsed as an
    	        // int.
    	        connection.switchToSwitchboard(s.substring(s.indexOf("NS") + 3, s.indexOf(":")), Integer.parseInt(s.substring(s.indexOf(":") + 1, s.indexOf(":") + 5)));
    	        break;
    	    case 3:
    	        connection.sendNotification("H", Strings.SERVER_CONNECTED);
    	        tokenizer = new Tokenizer(s, "S");
    	        String token = null;
    	        while(tokenizer.hasMoreTokens()) token = tokenizer.nextToken(); // last token is the one we want
    	        // The last two characters are removed and the rest trimmed before it becomes the
    	        // token.
    	        token = token.substring(0, token.length() - 2).trim();
    	        session = new MsnLoginRequest(account, connection.getStatusText(), token, this);
    	        session.sendLogin();
                break;
    	    case 4: // do not parse just send as is
    	        connection.sendPacket(s);
    	        break;
    	    case 5:
    	        // The third space-separated field is the status, and only "OK" builds and sends a new
    	        // SYN command.
    	        tokenizer = new Tokenizer(s, " ");
    	        tokenizer.nextToken();
    	        tokenizer.nextToken();
    	        String status = tokenizer.nextToken();
    	        if(status.equals("OK")) { // success
    	            // Elements 0 and 1 of getContactList become the two arguments of the synCmd
    	            // command.
    	            String[] buddies = connection.getContactList();
    	            buffer.delete(0, buffer.length());
    	            buffer.append(Charsets.synCmd).append(" ");
    		        buffer.append(MsnSession.pendingCount).append(" ").append(buddies[0]).append(" ");
    		        buffer.append(buddies[1]).append(Charsets.crlf);
    		        MsnSession.pendingCount++;
                    connection.sendPacket(buffer.toString());
    	        }
                break;
    	    default:
    	        break;
    	}
    }

    /**
     * Drops every reference, so the handler cannot be used after this call.
     */
    final void release() {
        buffer = null;
        account = null;
        connection = null;
        payload = null;
        session = null;
    }

}
