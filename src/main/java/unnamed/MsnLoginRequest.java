/*
 * Performs one MSN login over HTTP. The constructor stores the account, password, challenge and
 * callback. sendLogin URL-encodes them, builds a servlet query and sends it on a PollingConnection
 * that reports back through the ProtocolListener methods. Each result (data, error or event) goes
 * to the callback and then to cleanup, so an instance serves one login.
 */
package unnamed;

public final class MsnLoginRequest implements ProtocolListener {

	private String account;
	private String password;
	private String challenge;
	private MsnCommandHandler callback;
	private PollingConnection connection;


	MsnLoginRequest(String account, String password, String challenge, MsnCommandHandler callback) {

		this.account = account;
		this.password = password;
		this.challenge = challenge;
		this.callback = callback;
	}




	final void sendLogin() {
	   String query;
	   try {
	      // Both are encoded in place, so the fallback query below also gets encoded values.
	      this.account = StringUtil.urlEncode(this.account);
	      this.password = StringUtil.urlEncode(this.password);
	      
	      
	      query = (new StringBuffer()).append("/MSNServlet/servlet/MSNServlet?serv=ver1.0&username=")
	         .append(this.account).append("&password=")
	         .append(new String(Base64.encode(StringUtil.crypt(this.password.getBytes(Charsets.charsetName), "imSalt".getBytes(Charsets.charsetName)))))
	         .append("&challenge=").append(this.challenge)
	         .append("&Encoded=true").toString();
	   } catch (Exception e) {
	      // Reached when the charset step throws. The URL-encoded password is sent without the
	      // crypt and Base64 step, and the Encoded flag is left off.
	      query = (new StringBuffer()).append("/MSNServlet/servlet/MSNServlet?serv=ver1.0&username=")
	         .append(this.account).append("&password=").append(this.password).append("&challenge=")
	         .append(this.challenge).toString();
	   }

	   String url = (new StringBuffer()).append(Endpoints.baseUrl).append(query).toString();
	   this.connection = new PollingConnection(this, (byte)1, true);
	   // Sent to port 80.
	   this.connection.sendRequest(url, 80, null);
	}

	public final void onStatus(int status) {
		this.connection.markPending();
	}

	public final void onData(byte[] data, int length) {
	   String response = new String(data);
	   System.out.println((new StringBuffer()).append("server resp  :::: ").append(response.length()).toString());
	   // An empty reply cancels the session, one starting with "401" disconnects, and any other
	   // text is passed on as the login token.
	   if (response.length() != 0) {
	      if (response.startsWith("401")) {
	         this.callback.disconnect();
	      } else {
	         this.callback.sendLoginToken(response);
	      }
	   } else {
	      this.callback.cancelSession();
	   }

	   this.cleanup();
	}

	public final void onError(int code, String message) {
		if (message == null) {
			this.callback.sendRaw(Strings.errorMessage);
		} else {
			this.callback.sendRaw(Strings.errorMessage.concat(" ").concat(message));
		}

		this.cleanup();
	}

	public final void onEvent(byte event, int arg) {
		String label = ChatConfig.getStatusLabel(event);
		this.callback.sendRaw(label);
		this.cleanup();
	}

	public final void onStart() {
	}

	public final void onStop() {
	}

	/**
	 * Every result path ends here; after it, connection is null, so later onStatus calls on this
	 * instance would throw.
	 */
	private void cleanup() {
		this.connection.close();
		this.connection = null;
		this.callback = null;
		this.challenge = null;
		this.password = null;
		this.account = null;
	}


	public final void onFinish() {
	}

}
