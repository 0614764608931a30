/*
 * Drives one account's connection to a messenger notification server and its chat switchboards,
 * acting both as the ProtocolListener for PollingConnection callbacks and as the ChatService the
 * app calls. signIn sets inLogin and opens the notification connection. onStatus sends the
 * handshaker's login request, and onData splits received text into command lines for
 * processPacket, which routes them to MsnCommandHandler while inLogin holds and to ContactListSync
 * or the current SwitchboardSession after a SYN line. Chats are SwitchboardSession objects tracked
 * in Hashtables keyed by contact, session id and conference key, with currentSession used as a
 * shared cursor. Failed logins are retried up to twice before the error is reported through the
 * connector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MsnSession implements ProtocolListener, com.raltelin.ChatService {
   /**
    * Host-side controller that receives errors, status text, storage calls and server requests; it
    * is nulled by isLoggedIn, so no call that uses it may follow that teardown.
    */
   private com.raltelin.ImServiceController connector;
   /**
    * Splits each decoded block of received text into separate command lines for processPacket.
    */
   private DataChunkSplitter packetParser;

   /**
    * Non-null only while the HTTP login request from disconnectWithError is outstanding; onData
    * and onStatus use its presence to tell that reply apart from protocol traffic.
    */
   private PollingConnection loginConnection;
   /**
    * Opened by connectToNotification and closed by switchToSwitchboard, so at most one of this and
    * switchboardConnection is normally open.
    */
   private PollingConnection notificationConnection;
   private PollingConnection switchboardConnection;
   /**
    * Handles the login handshake replies; created by signIn or lazily in onStatus, and dropped
    * once the SYN reply ends the login.
    */
   private MsnCommandHandler handshaker;
   /**
    * Contact list state and command builder; created lazily by getContactList and needed by most
    * list, presence and rename calls after login.
    */
   private ContactListSync dispatcher;

   private String userName;
   private String password;
   private String friendlyName;
   /**
    * Set after an XFR reply during login so that the next USR reply goes to handshaker step 3
    * instead of step 5.
    */
   private boolean transferPending;
   /**
    * Static, so the login phase flag is shared by every instance; it decides which command table
    * processPacket uses.
    */
   private static boolean inLogin;

   /**
    * Counts reconnect attempts; each retry path reconnects only while it is below 2, so a login
    * gets at most two retries.
    */
   private int retryCount;

   /**
    * Maps a switchboard session id to its SwitchboardSession.
    */
   Hashtable sessionsById;
   /**
    * Maps a contact to the id of its one-to-one session once that session has an id.
    */
   Hashtable contactToSessionId;
   /**
    * Maps a conference key to a session id; created on first use by addContactsToGroup or
    * moveContact.
    */
   Hashtable conferenceSessionIds;
   /**
    * Scratch pointer reused by many methods; several of them overwrite it, so its value does not
    * survive calls into this class.
    */
   private SwitchboardSession currentSession;
   static int pendingCount;
   /**
    * Presence style byte copied to and from ChatConfig.listStyle: 4 means hidden, and
    * setClientType maps 0, 1 and 2 to other presence commands.
    */
   private byte status;
   /**
    * Maps a contact to a session created for outgoing chat before the server has given it an id.
    */
   Hashtable sessionsByContact;

   public final Hashtable getContacts() {
      return this.dispatcher.getGroups();
   }

   final MenuItem findContact(String contact) {
      return this.dispatcher.getContact(contact);
   }

   public final String getPassword() {
      // An unset or empty friendly name falls back to Strings.defaultName, so callers never get
      // null or "".
      if(this.friendlyName == null || this.friendlyName.length() == 0) {
         return Strings.defaultName;
      }

      return this.friendlyName;
   }

   /**
    * Participants are stored as "contact:name" strings. Every conference session is scanned from
    * the end, and a matching entry is replaced at the same index, so list order is kept: renaming
    * "a@x" to "Al" turns "a@x:Old" into "a@x:Al". currentSession is left null afterwards.
    */
   final void renameContactInSessions(String contact, String newName) {
      if(this.conferenceSessionIds != null) {
         Enumeration sessionIds = this.conferenceSessionIds.elements();

         while(sessionIds.hasMoreElements()) {
            String sessionId = sessionIds.nextElement().toString();
            this.currentSession = (SwitchboardSession)this.sessionsById.get(sessionId);
            SwitchboardSession session = this.currentSession;
            if(session.participants != null) {
               int index = session.participants.size();

               while(--index >= 0) {
                  String entry = session.participants.elementAt(index).toString();
                  if(entry.substring(0, entry.indexOf(":")).equals(contact)) {
                     String updated = contact.concat(":").concat(newName);
                     session.participants.removeElementAt(index);
                     session.participants.insertElementAt(updated, index);
                  }
               }
            }

            this.currentSession = null;
         }
      }

   }

   /**
    * Returns the participant list of the conference session for this key, or null when the key is
    * unknown; as a side effect it leaves that session in currentSession.
    */
   public final Vector getGroupContacts(String key) {
      if(this.conferenceSessionIds != null && this.conferenceSessionIds.get(key) != null) {
         String sessionId = this.conferenceSessionIds.get(key).toString();
         this.currentSession = (SwitchboardSession)this.sessionsById.get(sessionId);
         return this.currentSession.participants;
      } else {
         return null;
      }
   }

   public final String getHost() {
      return this.userName;
   }

   public final byte getClientType() {
      return this.status;
   }

   /**
    * Sends formatted text into the conference session registered under key and does nothing for an
    * unknown key; any exception, such as a missing sessionsById table, is printed and swallowed.
    */
   public final void reconnect(String key, String text, boolean bold, boolean italic, boolean underline, String color) {
      try {
         System.out.println("inside sendConfMsg() :: " + this.conferenceSessionIds);
         if(this.conferenceSessionIds.containsKey(key)) {
            String sessionId = this.conferenceSessionIds.get(key).toString();
            System.out.println("session ID :: " + sessionId);
            SwitchboardSession session = (SwitchboardSession)this.sessionsById.get(sessionId);
            System.out.println("calling sendMessage()");
            session.sendFormattedMessage(text, bold, italic, underline, color);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   final boolean saveToStore(String name, Vector records) {
      return this.connector.saveRecords(name, records);
   }

   final Vector loadStoredMessages(String name) {
      return this.connector.loadRecords(name);
   }

   final Vector loadStoredMessagesByCount(String name, int count) {
      return this.connector.loadRecordsLimited(name, count);
   }

   final void deleteStoredData(String name) {
      this.connector.deleteRecords(name);
   }

   public final void sendMessageViaServer(String target, String sender, String text, boolean bold, boolean italic, boolean underline, String color) {
      this.connector.requestMessageSend(target, text, sender, bold, italic, underline, color, this);
   }

   /**
    * An unknown key starts a new switchboard session seeded with the contacts and this user as
    * callee; a known key invites the contacts into the existing session. Any failure is shown to
    * the user as a connect failure instead of propagating.
    */
   public final void addContactsToGroup(String key, Vector contacts) {
      if(this.conferenceSessionIds == null) {
         this.conferenceSessionIds = new Hashtable();
      }

      try {
         if(!this.conferenceSessionIds.containsKey(key)) {
            this.currentSession = new SwitchboardSession(contacts, this);
            if(this.sessionsById == null) {
               this.sessionsById = new Hashtable();
            }

            this.currentSession.setCallee(this.userName);
            this.currentSession.startSession(key);
         } else {
            String sessionId = this.conferenceSessionIds.get(key).toString();
            this.currentSession = (SwitchboardSession)this.sessionsById.get(sessionId);
            this.currentSession.sendQueuedInvites(contacts);
         }

      } catch (Exception e) {
         this.showMessage(Strings.msgConnectFailed);
      }
   }

   /**
    * Builds a keyed request (CE "J", conference id, buddy) and hands it to the connector with this
    * session; exceptions are swallowed.
    */
   public final void sendAddContactRequest(String conferenceId, String buddyName) {
      try {
         Hashtable request = new Hashtable();
         request.put("CE", "J");
         request.put("MCID", conferenceId);
         request.put("BN", buddyName);
         this.connector.requestWithSessionId(request, this);
      } catch (Exception e) {
      }

   }

   /**
    * Same request shape as sendAddContactRequest but with CE "L".
    */
   public final void sendRemoveContactRequest(String conferenceId, String buddyName) {
      try {
         Hashtable request = new Hashtable();
         request.put("CE", "L");
         request.put("MCID", conferenceId);
         request.put("BN", buddyName);
         this.connector.requestWithSessionId(request, this);
      } catch (Exception e) {
      }

   }

   public final void createGroup(String key) {
      // Throws if the key or its session is not registered, since both lookups are unchecked.
      String sessionId = this.conferenceSessionIds.get(key).toString();
      SwitchboardSession session;
      (session = (SwitchboardSession)this.sessionsById.get(sessionId)).disconnect();
   }

   /**
    * Binds the session with this id to the conference key, then sends one add-contact request per
    * participant with any ":name" suffix stripped, so "a@x:Alice" is sent as "a@x". Nothing
    * happens if the looked-up session's own id differs, and all exceptions are swallowed.
    */
   public final void moveContact(String key, String sessionId, String label) {
      try {
         this.currentSession = (SwitchboardSession)this.sessionsById.get(sessionId);
         if(this.currentSession.sessionId.equals(sessionId)) {
            this.currentSession.setSwitchboardKey(key);
            if(this.conferenceSessionIds == null) {
               this.conferenceSessionIds = new Hashtable();
            }

            this.conferenceSessionIds.put(key, sessionId);

            for(int index = 0; index < this.currentSession.participants.size(); ++index) {
               String participant = this.currentSession.participants.elementAt(index).toString();
               int separator;
               if((separator = participant.indexOf(":")) != -1) {
                  participant = participant.substring(0, separator);
               }

               this.sendAddContactRequest(key, participant);
            }
         }

      } catch (Exception e) {
      }
   }

   public final void renameGroup(String oldName, String newName) {
   }

   /**
    * Same request shape as the add and remove requests, with CE "E" and an error text instead of a
    * buddy name; unlike those, exceptions propagate.
    */
   public final void sendErrorNotice(String conferenceId, String errorMessage) {
      Hashtable request = new Hashtable();
      request.put("CE", "E");
      request.put("MCID", conferenceId);
      request.put("ERRORMSG", errorMessage);
      this.connector.requestWithSessionId(request, this);
   }

   public final void sendHashtableRequest(Hashtable request) {
      this.connector.requestWithSessionId(request, this);
   }

   /**
    * Requires currentSession to be set. The reverse lookups by value remove it from
    * contactToSessionId and sessionsByContact, whose keys are contacts.
    */
   final void removeCurrentSession() {
      if(this.sessionsById != null) {
         SwitchboardSession session;
         this.sessionsById.remove((session = this.currentSession).sessionId);
      }

      if(this.contactToSessionId != null) {
         SwitchboardSession session;
         this.contactToSessionId.remove(StringUtil.keyForValue(this.contactToSessionId, (session = this.currentSession).sessionId));
      }

      if(this.sessionsByContact != null) {
         this.sessionsByContact.remove(StringUtil.keyForValue(this.sessionsByContact, this.currentSession));
      }

      this.currentSession = null;
   }

   /**
    * Sends "contact:value" to the contact list dispatcher as user command 21.
    */
   public final void setStatus(String contact, String value) {
      StringBuffer buffer = (new StringBuffer()).append(contact).append(":").append(value);
      this.dispatcher.handleUserCommand(21, buffer.toString());
      buffer.delete(0, buffer.length());
   }

   public final Object getSession() {
      return "H";
   }

   /**
    * Drops login and session state and closes both connections, while keeping connector, account
    * name and password, so a later signIn can reuse this instance.
    */
   public final void sync() {
      this.handshaker = null;
      this.dispatcher = null;
      this.transferPending = false;
      inLogin = false;
      this.retryCount = 0;
      this.currentSession = null;
      pendingCount = 0;
      if(this.conferenceSessionIds != null) {
         this.conferenceSessionIds.clear();
         this.conferenceSessionIds = null;
      }

      if(this.contactToSessionId != null) {
         this.contactToSessionId.clear();
         this.contactToSessionId = null;
      }

      if(this.sessionsById != null) {
         this.sessionsById.clear();
         this.sessionsById = null;
      }

      if(this.sessionsByContact != null) {
         this.sessionsByContact.clear();
         this.sessionsByContact = null;
      }

      if(this.notificationConnection != null) {
         this.notificationConnection.close();
         this.notificationConnection = null;
      }

      if(this.switchboardConnection != null) {
         this.switchboardConnection.close();
         this.switchboardConnection = null;
      }

   }

   /**
    * Reports the failure to the connector first, then closes the switchboard connection, which
    * must be open at this point.
    */
   public final void notifyServerClose(String message) {
      this.connector.reportServiceFailure("H", message);
      this.switchboardConnection.close();
      this.switchboardConnection = null;
   }

   public final boolean isConnected() {
      return true;
   }

   public final void flush() {
   }

   // Dispatches one server command line by its three-letter code.
   private void processPacket(String packet) {
      System.out.println("pkt recd: " + packet);
      if(packet.indexOf(Charsets.notificationEnd) != -1) {
         packet = packet.substring(packet.indexOf(Charsets.notificationEnd) + Charsets.notificationEnd.length());
         this.processPacket(packet.trim());
         return;
      }

      // The command is the first three characters, so lines shorter than three characters throw
      // here.
      String command = packet.substring(0, 3);
      if(inLogin) {
         if(command.equals(Charsets.verCmd) || command.equals(Charsets.cvrCmd)) {
            this.handshaker.handleReply(1, packet);
            return;
         }

         if(command.equals(Charsets.xfrCmd)) {
            this.handshaker.handleReply(2, packet);
            this.transferPending = true;
            return;
         }

         if(command.equals(Charsets.usrCmd)) {
            if(this.transferPending) {
               this.handshaker.handleReply(3, packet);
               this.transferPending = false;
               return;
            }

            this.handshaker.handleReply(5, packet);
            return;
         }

         if(command.equals(Charsets.synCmd)) {
            // SYN ends the login phase, so the handshaker is released and later lines take the
            // post-login branch; the same line then starts contact list sync as event 6.
            inLogin = false;
            this.handshaker.release();
            this.handshaker = null;
            this.dispatcher.handleServerEvent(6, packet);
            return;
         }

         // A three-digit code at the start of a line is a server error code and goes to
         // handleErrorCode.
         if(Character.isDigit(command.charAt(0)) && Character.isDigit(command.charAt(1)) && Character.isDigit(command.charAt(2))) {
            this.handleErrorCode(Integer.parseInt(command));
            return;
         }
      } else {
         if(command.equals(Charsets.qngCmd)) {
            return;
         }

         if(command.equals(Charsets.xfrCmd)) {
            // After login an XFR reply belongs to the switchboard being opened, so it goes to the
            // current session.
            this.currentSession.handleNumberedCommand(2, packet);
            return;
         }

         if(command.equals(Charsets.lsgCmd)) {
            this.dispatcher.handleServerEvent(9, packet);
            return;
         }

         if(command.equals(Charsets.lstCmd)) {
            this.dispatcher.handleServerEvent(10, packet);
            return;
         }

         if(command.equals(Charsets.chlCmd)) {
            this.dispatcher.handleServerEvent(7, packet);
            return;
         }

         if(command.equals(Charsets.ilnCmd)) {
            this.dispatcher.handleServerEvent(13, packet);
            return;
         }

         if(command.equals(Charsets.nlnCmd)) {
            this.dispatcher.handleServerEvent(12, packet);
            return;
         }

         if(command.equals(Charsets.sbpCmd)) {
            this.dispatcher.handleServerEvent(21, packet);
            return;
         }

         if(command.equals(Charsets.flnCmd)) {
            this.dispatcher.handleServerEvent(14, packet);
            return;
         }

         if(command.equals(Charsets.outCmd)) {
            // The reason is everything after the first space, so "OUT OTH" gives "OTH"; other
            // reasons are ignored.
            String reason = packet.substring(packet.indexOf(Charsets.space) + 1);
            // Signed in from another location
            if(reason.equals("OTH")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append(Strings.openBracket).append("MSN").append(Strings.closeBracket);
               this.notifyServerClose(buffer.toString());
               buffer.delete(0, buffer.length());
            }

            return;
         }

         if(command.equals(Charsets.ubxCmd)) {
            this.dispatcher.handleServerEvent(29, packet);
            return;
         }

         if(command.equals(Charsets.adcCmd)) {
            this.dispatcher.handleServerEvent(15, packet);
            return;
         }

         if(command.equals(Charsets.adgCmd)) {
            this.dispatcher.handleServerEvent(18, packet);
            return;
         }

         if(command.equals(Charsets.remCmd)) {
            this.dispatcher.handleServerEvent(20, packet);
            return;
         }

         if(command.equals(Charsets.rngCmd)) {
            // A ring is an incoming chat invitation: a fresh session is created and the maps it
            // will be registered in are made to exist before it parses the packet.
            this.currentSession = new SwitchboardSession(this);
            if(this.contactToSessionId == null) {
               this.contactToSessionId = new Hashtable();
            }

            if(this.sessionsById == null) {
               this.sessionsById = new Hashtable();
            }

            if(this.sessionsByContact == null) {
               this.sessionsByContact = new Hashtable();
            }

            this.currentSession.handleNumberedCommand(25, packet);
            return;
         }

         if(Character.isDigit(command.charAt(0)) && Character.isDigit(command.charAt(1)) && Character.isDigit(command.charAt(2))) {
            this.handleErrorCode(Integer.parseInt(command));
            return;
         }
      }

   }

   /**
    * Informational codes only show a message. Code 403 closes the switchboard, and 500 and 601 end
    * the login with an error. 910, 911, 921 and 928 reconnect while retryCount is below 2: from 0
    * the first failure reconnects and sets 1, the second sets 2, and the third calls
    * disconnectWithError. Unknown codes do nothing.
    */
   private void handleErrorCode(int code) {
      switch(code) {
      case 201:
         com.raltelin.UiController.instance.showInfo(Strings.msg201);
         return;
      case 208:
         com.raltelin.UiController.instance.showInfo(Strings.msg208);
         return;
      case 209:
         com.raltelin.UiController.instance.showInfo(Strings.msg209);
         return;
      case 210:
         com.raltelin.UiController.instance.showInfo(Strings.msg210);
         return;
      case 215:
         com.raltelin.UiController.instance.showInfo(Strings.msg215);
         return;
      case 216:
         com.raltelin.UiController.instance.showInfo(Strings.msg216);
         return;
      case 223:
         com.raltelin.UiController.instance.showInfo(Strings.msg223);
         return;
      case 229:
         com.raltelin.UiController.instance.showInfo(Strings.msg229);
         return;
      case 403:
         this.notifyServerClose(Strings.msg403);
         return;
      case 500:
      case 601:
         inLogin = false;
         this.disconnectWithError(Strings.msg500);
         return;
      case 910:
      case 921:
         if(this.retryCount < 2) {
            inLogin = true;
            this.connectToNotification();
            ++this.retryCount;
            return;
         }

         inLogin = false;
         this.disconnectWithError(Strings.msg910);
         return;
      case 911:
         if(this.retryCount < 2) {
            inLogin = true;
            this.connectToNotification();
            ++this.retryCount;
            return;
         }

         inLogin = false;
         this.disconnectWithError(Strings.msgConnectFailed);
         return;
      case 928:
         if(this.retryCount < 2) {
            inLogin = true;
            this.connectToNotification();
            ++this.retryCount;
            return;
         }

         inLogin = false;
         this.disconnectWithError(Strings.msgConnectFailed);
      default:
      }
   }

   /**
    * Sends text straight to the switchboard connection, which must be open.
    */
   final void sendSwitchboardPacket(String packet) {
      System.out.println("send pkt ::: " + packet);
      this.switchboardConnection.sendText(packet);
   }

   public final void sendPacket(String packet) {
      byte[] bytes;
      try {
         // Encodes with the configured charset and falls back to the platform default if that
         // fails, including when the charset name has been cleared.
         bytes = packet.getBytes(Charsets.charsetName);
      } catch (Exception e) {
         bytes = packet.getBytes();
      }

      System.out.println("send pkt ::: " + packet);
      // An open switchboard connection takes priority; otherwise the notification connection must
      // exist.
      if(this.switchboardConnection != null) {
         this.switchboardConnection.sendData(bytes);
      } else {
         this.notificationConnection.sendData(bytes);
      }
   }

   public final void forwardMessage(String message, boolean flag) {
      this.connector.requestPresenceChange(message, true, this);
   }

   /**
    * Creates the contact list dispatcher on first use and returns the sync data for the signed-in
    * account.
    */
   final String[] getContactList() {
      if(this.dispatcher == null) {
         this.dispatcher = new ContactListSync(this);
      }

      return this.dispatcher.getSyncVersion(this.userName);
   }

   /**
    * While the dispatcher is busy and not yet synced, a single HTTP login request is tried instead
    * of failing: the switchboard is closed, retryCount 2 is lowered to 1 so that the retryLogin
    * called from onData can reconnect once more, and the dispatcher is marked synced so this path
    * runs only once. Otherwise every connection is closed and the reason, prefixed with the
    * service label and " : ", goes to the connector.
    */
   private void disconnectWithError(String reason) {
      if(this.dispatcher != null && this.dispatcher.isBusy()) {
         if(!this.dispatcher.isSynced()) {
            this.switchboardConnection.close();
            this.switchboardConnection = null;
            if(this.retryCount == 2) {
               this.retryCount = 1;
            }

            this.dispatcher.markSynced();
            // The password goes through StringUtil.crypt with a fixed key, then Base64 and URL
            // encoding, so it can be sent as a query parameter.
            String encodedPassword = StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(this.password.getBytes(), "imSalt".getBytes()))));
            StringBuffer url = new StringBuffer();
            url.append(Endpoints.defaultHost).append("/espmss/mundupalm1/login.cgi?serv=msn1&user=")
                  .append(StringUtil.urlEncode(this.userName)).append("&pass=").append(encodedPassword);
            if(ChatConfig.username.startsWith("s-")) {
               // Removes the characters at indexes 7 and 8 of the built URL when the configured
               // username starts with "s-".
               url.delete(7, 9);
            }

            // Once loginConnection is set, onStatus and onData treat traffic as the HTTP login
            // reply instead of protocol lines.
            this.loginConnection = new PollingConnection(this, (byte)1, true);
            this.loginConnection.sendRequest(url.toString(), 80, null);
            url.delete(0, url.length());
            return;
         }

         if(this.loginConnection != null) {
            this.loginConnection.close();
            this.loginConnection = null;
         }
      }

      if(this.notificationConnection != null) {
         this.notificationConnection.close();
         this.notificationConnection = null;
      }

      if(this.switchboardConnection != null) {
         this.switchboardConnection.close();
         this.switchboardConnection = null;
      }

      String message = new StringBuffer("MSN").append(" ").append(":").append(" ").append(reason).toString();
      this.connector.handleSessionError("H", message);
   }

   final void showMessage(String message) {
      com.raltelin.UiController.instance.showInfo(message);
   }

   /**
    * A hidden sign-in forces list style 4; a normal sign-in after a hidden one resets style 4 to
    * 0, while other stored styles are kept. The result becomes this session's status before the
    * handshake starts.
    */
   public final void signIn(String userName, String password, boolean hidden) {
      this.userName = userName;
      this.password = password.trim();
      if(ChatConfig.listStyle == 4 && !hidden) {
         ChatConfig.listStyle = 0;
      }

      if(hidden) {
         ChatConfig.listStyle = 4;
      }

      this.status = ChatConfig.listStyle;
      this.handshaker = new MsnCommandHandler(this);
      inLogin = true;
      this.connectToNotification();
   }

   /**
    * Any switchboard connection is closed first, so sendPacket routes the login lines to the
    * notification connection, which is reused if it still exists.
    */
   private void connectToNotification() {
      this.sendNotification("H", Strings.msgConnecting);
      if(this.switchboardConnection != null) {
         this.switchboardConnection.close();
         this.switchboardConnection = null;
      }

      if(this.notificationConnection == null) {
         this.notificationConnection = new PollingConnection(this, (byte)2);
      }

      this.notificationConnection.sendRequest(ChatConfig.getMsnServer(), 1863, null);
   }

   /**
    * Same retry rule as the reconnect error codes: reconnect while retryCount is below 2,
    * otherwise fail with a connect error.
    */
   final void retryLogin() {
      if(this.retryCount < 2) {
         inLogin = true;
         this.connectToNotification();
         ++this.retryCount;
      } else {
         inLogin = false;
         this.disconnectWithError(Strings.msgConnectFailed);
      }
   }

   final void notifyDisconnected() {
      inLogin = false;
      String message = new StringBuffer("MSN").append(" ").append(":").append(" ").append(Strings.msgDisconnected).toString();
      this.connector.endSession("H", message);
   }

   /**
    * Replaces the notification connection with a switchboard connection to the given host, so
    * sendPacket now writes there.
    */
   public final void switchToSwitchboard(String host, int port) {
      this.notificationConnection.close();
      this.notificationConnection = null;
      this.switchboardConnection = new PollingConnection(this, (byte)2);
      this.switchboardConnection.sendRequest(host, port, null);
   }

   public final String getAccountName() {
      return this.userName;
   }

   public final String getStatusText() {
      return this.password;
   }

   public final void sendNotification(Object source, String message) {
      this.connector.notifyStatus(source, message);
   }

   /**
    * Sends the OUT command whatever value is passed.
    */
   public final void setConnected(boolean connected) {
      String packet = Charsets.outCmd + Charsets.crlf;
      this.sendPacket(packet);
   }

   /**
    * Ignores both arguments and sends a typing notice from this user on the current session, if
    * there is one.
    */
   public final void setContactBlocked(String contact, boolean blocked) {
      if(this.currentSession != null) {
         this.currentSession.sendTypingNotification(this.userName);
      }

   }

   /**
    * The first chat ever creates the contact and id tables and a new session for the contact. A
    * contact without a session id reuses its not-yet-connected session from sessionsByContact, or
    * gets a new one. A contact with an id sends through the registered session. Exceptions are
    * printed and swallowed.
    */
   public final void connect(String contact, String text, boolean bold, boolean italic, boolean underline, String color) {
      try {
         System.out.println("inside sendMsg session ::: " + this.contactToSessionId);
         if(this.sessionsByContact == null) {
            this.sessionsByContact = new Hashtable();
         }

         if(this.contactToSessionId == null) {
            this.contactToSessionId = new Hashtable();
            this.sessionsById = new Hashtable();
            this.currentSession = new SwitchboardSession(this);
            this.currentSession.setCallee(this.userName);
            this.currentSession.setRemoteUser(contact);
            this.sessionsByContact.put(contact, this.currentSession);
         } else if(!this.contactToSessionId.containsKey(contact)) {
            this.currentSession = (SwitchboardSession)this.sessionsByContact.get(contact);
            if(this.currentSession != null) {
               this.currentSession.sendFormattedMessage(text, bold, italic, underline, color);
               return;
            }

            this.currentSession = new SwitchboardSession(this);
            this.currentSession.setCallee(this.userName);
            this.currentSession.setRemoteUser(contact);
            this.sessionsByContact.put(contact, this.currentSession);
         } else {
            String sessionId = this.contactToSessionId.get(contact).toString();
            this.currentSession = (SwitchboardSession)this.sessionsById.get(sessionId);
         }

         this.currentSession.sendFormattedMessage(text, bold, italic, underline, color);
      } catch (Exception e) {
         System.out.println("exception caught in sendMessage() :: " + e);
      }

   }

   public final void sendMessageViaServer(String target, String text, boolean bold, boolean italic, boolean underline, String color) {
      this.connector.requestAccountUpdate(target, text, this, bold, italic, underline, color);
   }

   public final void addContact(String contact, String nickname, String group) {
      // Sends "contact:nickname:group:" as user command 15.
      String entry = new StringBuffer().append(contact).append(":").append(nickname).append(":").append(group).append(":").toString();
      this.dispatcher.handleUserCommand(15, entry);
   }

   public final void removeContact(String contact) {
      this.dispatcher.handleUserCommand(19, contact);
   }

   public final void sendGroupRequest(String name) {
      this.connector.requestLogin(name, this);
   }

   /**
    * An accept-and-add action sends "contact:group" as command 15, accept sends command 16 and
    * deny sends command 17; any other action does nothing.
    */
   public final void renameContact(String contact, String action, String group) {
      if(action.equals(ResponseAction.acceptAndAdd)) {
         this.dispatcher.handleUserCommand(15, new StringBuffer().append(contact).append(":").append(group).toString());
      } else if(action.equals(ResponseAction.accept)) {
         this.dispatcher.handleUserCommand(16, contact);
      } else if(action.equals(ResponseAction.deny)) {
         this.dispatcher.handleUserCommand(17, contact);
      }
   }

   /**
    * Stores the style in ChatConfig as well, then maps 0, 1, 2 and 4 to presence commands, while
    * any other value, such as 3, falls back to the same command as 0.
    */
   public final void setClientType(byte status) {
      this.status = status;
      ChatConfig.listStyle = this.status;
      String presence;
      switch(status) {
      case 0:
         presence = Charsets.nlnCmd;
         break;
      case 1:
         presence = Charsets.bsyCmd;
         break;
      case 2:
         presence = Charsets.awyCmd;
         break;
      case 4:
         presence = Charsets.hdnCmd;
         break;
      default:
         presence = Charsets.nlnCmd;
      }

      this.dispatcher.handleUserCommand(11, presence);
   }

   /**
    * Stores the name as this session's friendly name, which getPassword then returns, and sends it
    * as user command 28.
    */
   public final void removeGroup(String name) {
      this.friendlyName = name;
      this.dispatcher.handleUserCommand(28, name);
   }

   /**
    * Only known contacts are updated; a contact with no type is given status 0 before the change
    * is sent through the connector.
    */
   public final void updateContactName(String contact, String name) {
      MenuItem item;
      if((item = this.dispatcher.getContact(contact)) != null) {
         item.setIconName(name);
         if(!item.hasType()) {
            item.status = 0;
         }

         this.sendRenameGroup(contact, item.status, name, false, (String)null);
      }

   }

   public final void sendRenameGroup(String contact, byte type, String name, boolean pending, String extra) {
      this.connector.requestContactAction(contact, type, name, this, pending, extra);
   }

   /**
    * Refreshes presence from the stored status, forwards the details to the connector, then sends
    * a PNG on the switchboard connection, which must be open.
    */
   public final void sendLoginDetails(Hashtable details) {
      this.setClientType(this.status);
      this.connector.requestStatusRefresh(details, this);
      this.disconnect();
   }

   public final void sendContactVector(String name, Vector contacts, int action) {
      this.connector.requestListAction(name, contacts, action, this);
   }

   public final Hashtable getGroups() {
      return this.dispatcher.getContacts();
   }

   public final void disconnect() {
      this.switchboardConnection.sendText(Charsets.pngCmd);
   }

   /**
    * Full teardown: the connector, the dispatcher and every shared Charsets command string are
    * cleared, so command matching and encoding no longer work until a new MsnSession is
    * constructed. Exceptions are swallowed and the result is always true.
    */
   public final boolean isLoggedIn() {
      try {
         this.connector = null;
         this.friendlyName = null;
         this.packetParser = null;
         if(this.dispatcher != null) {
            this.dispatcher.release();
         }

         Charsets.adcCmd = null;
         Charsets.adgCmd = null;
         Charsets.alList = null;
         Charsets.ansCmd = null;
         Charsets.awyCmd = null;
         Charsets.blList = null;
         Charsets.brbCmd = null;
         Charsets.bsyCmd = null;
         Charsets.byeCmd = null;
         Charsets.calCmd = null;
         Charsets.chgCmd = null;
         Charsets.chlCmd = null;
         Charsets.cvrCmd = null;
         Charsets.otherContactsGroup = null;
         Charsets.flnCmd = null;
         Charsets.flList = null;
         Charsets.hdnCmd = null;
         Charsets.idlCmd = null;
         Charsets.ilnCmd = null;
         Charsets.iroCmd = null;
         Charsets.joiCmd = null;
         Charsets.lsgCmd = null;
         Charsets.lstCmd = null;
         Charsets.lunCmd = null;
         Charsets.productId = null;
         Charsets.msgCmd = null;
         Charsets.charsetName = null;
         Charsets.mimeHeader = null;
         Charsets.crlf = null;
         Charsets.notificationEnd = null;
         Charsets.nlnCmd = null;
         Charsets.outCmd = null;
         Charsets.plList = null;
         Charsets.phnCmd = null;
         Charsets.pngCmd = null;
         Charsets.qngCmd = null;
         Charsets.qryCmd = null;
         Charsets.remCmd = null;
         Charsets.rlList = null;
         Charsets.rngCmd = null;
         Charsets.sbpCmd = null;
         Charsets.synCmd = null;
         Charsets.ubxCmd = null;
         Charsets.usrCmd = null;
         Charsets.uuxCmd = null;
         Charsets.verCmd = null;
         Charsets.xfrCmd = null;
         this.dispatcher = null;
         this.userName = null;
         this.password = null;
         pendingCount = 0;
         this.retryCount = 0;
         if(this.conferenceSessionIds != null) {
            this.conferenceSessionIds.clear();
            this.conferenceSessionIds = null;
         }

         this.currentSession = null;
         inLogin = false;
         if(this.contactToSessionId != null) {
            this.contactToSessionId.clear();
            this.contactToSessionId = null;
         }

         if(this.sessionsById != null) {
            this.sessionsById.clear();
            this.sessionsById = null;
         }

         if(this.sessionsByContact != null) {
            this.sessionsByContact.clear();
            this.sessionsByContact = null;
         }

         if(this.notificationConnection != null) {
            this.notificationConnection.close();
            this.notificationConnection = null;
         }

         if(this.switchboardConnection != null) {
            this.switchboardConnection.close();
            this.switchboardConnection = null;
         }
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Besides taking the connector, the constructor fills the static Charsets command and list
    * names that processPacket compares against, so it must run before any packet is handled.
    */
   public MsnSession(com.raltelin.ImServiceController connector) {
      this.connector = connector;
      this.status = ChatConfig.listStyle;
      this.friendlyName = ChatConfig.getAuthToken();
      this.retryCount = 0;
      this.sessionsByContact = new Hashtable();
      this.packetParser = new DataChunkSplitter();
      Charsets.verCmd = "VER";
      Charsets.cvrCmd = "CVR";
      Charsets.usrCmd = "USR";
      Charsets.xfrCmd = "XFR";
      Charsets.chlCmd = "CHL";
      Charsets.qryCmd = "QRY";
      Charsets.synCmd = "SYN";
      Charsets.lsgCmd = "LSG";
      Charsets.lstCmd = "LST";
      Charsets.chgCmd = "CHG";
      Charsets.uuxCmd = "UUX";
      Charsets.ubxCmd = "UBX";
      Charsets.nlnCmd = "NLN";
      Charsets.ilnCmd = "ILN";
      Charsets.flnCmd = "FLN";
      Charsets.bsyCmd = "BSY";
      Charsets.awyCmd = "AWY";
      Charsets.hdnCmd = "HDN";
      Charsets.brbCmd = "BRB";
      Charsets.idlCmd = "IDL";
      Charsets.phnCmd = "PHN";
      Charsets.lunCmd = "LUN";
      Charsets.outCmd = "OUT";
      Charsets.adcCmd = "ADC";
      Charsets.adgCmd = "ADG";
      Charsets.remCmd = "REM";
      Charsets.sbpCmd = "SBP";
      Charsets.alList = "AL";
      Charsets.flList = "FL";
      Charsets.rlList = "RL";
      Charsets.blList = "BL";
      Charsets.plList = "PL";
      Charsets.productId = "1985855532";
      Charsets.calCmd = "CAL";
      Charsets.joiCmd = "JOI";
      Charsets.iroCmd = "IRO";
      Charsets.byeCmd = "BYE";
      Charsets.msgCmd = "MSG";
      Charsets.ansCmd = "ANS";
      Charsets.rngCmd = "RNG";
      Charsets.qngCmd = "QNG";
      Charsets.pngCmd = "PNG\r\n";
      Charsets.charsetName = "UTF-8";
      Charsets.mimeHeader = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=arial; EF=";
      Charsets.crlf = "\r\n";
      Charsets.notificationEnd = "</NOTIFICATION>";
      Charsets.otherContactsGroup = "Other Contacts";
      Charsets.space = ' ';
   }

   public final void onStart() {
   }

   public final void onStop() {
   }

   /**
    * Turns the connection status code into a label through ChatConfig and fails the session with
    * it.
    */
   public final void onEvent(byte code, int id) {
      this.disconnectWithError(ChatConfig.getStatusLabel(code));
   }

   public final void onFinish() {
      this.disconnectWithError(Strings.msgClosed);
   }

   /**
    * Normal traffic is split into lines, and each line is processed in its own try so one bad line
    * does not drop the rest. When a login request is outstanding, the text is instead that
    * request's reply: a list header that parses triggers retryLogin, and anything else fails with
    * a connect error.
    */
   public final void onData(byte[] data, int id) {
      String text;
      try {
         text = new String(data, Charsets.charsetName);
      } catch (Exception e) {
         text = new String(data);
      }

      if(this.loginConnection == null) {
         try {
            Vector packets;
            int count = (packets = this.packetParser.extractChunks(text)).size();

            for(int index = 0; index < count; ++index) {
               try {
                  this.processPacket(packets.elementAt(index).toString().trim());
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            // Empties the chunk vector after all lines are processed.
            packets.removeAllElements();
            return;
         } catch (Exception e) {
            return;
         }
      } else {
         try {
            this.loginConnection.close();
            this.loginConnection = null;
            if(this.dispatcher.parseListHeader(text)) {
               this.retryLogin();
               return;
            }

            this.disconnectWithError(Strings.msgConnectFailed);
            return;
         } catch (Exception e) {
            this.disconnectWithError(Strings.msgConnectFailed);
         }
      }
   }

   public final void onError(int code, String message) {
      if(message != null) {
         this.disconnectWithError(Strings.msgConnectFailed.concat(message));
      } else {
         this.disconnectWithError(Strings.msgConnectFailed);
      }

   }

   /**
    * Called when a connection reports status. Without an outstanding HTTP login, the handshaker's
    * first login request is sent whichever connection reported, so it goes to the switchboard if
    * open and otherwise to the notification connection; with one outstanding, that connection is
    * marked pending.
    */
   public final void onStatus(int id) {
      if(this.loginConnection == null) {
         if(this.handshaker == null) {
            this.handshaker = new MsnCommandHandler(this);
         }

         if(this.notificationConnection != null && this.notificationConnection.getSessionId() == id) {
            this.sendPacket(this.handshaker.buildLoginRequest());
         } else {
            this.sendPacket(this.handshaker.buildLoginRequest());
         }
      } else {
         this.loginConnection.markPending();
      }

   }
}
