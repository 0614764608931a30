/*
 * Connects one XMPP chat account to a UI-side ImServiceController (the sink) over a
 * PollingConnection. User actions become numeric request codes for dispatchRequest, which asks the
 * auth, roster, presence, message or conference handler to build a stanza and writes it with
 * sendRaw. Incoming bytes reach onData, which sends stream-level frames straight to routeStanza
 * and hands everything else to streamParser. routeStanza passes every stanza to authHandler until
 * setOnline is called, and afterwards to the handler that matches the stanza kind. signIn stores
 * credentials and starts reconnect; sync and isLoggedIn tear down the connector, handlers and the
 * xmlParser that parsing methods share.
 */
package unnamed;

import com.raltelin.ChatService;
import com.raltelin.ImServiceController;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JabberAccount
implements ProtocolListener, ChatService {

  /**
   * Holds the session code given to the constructor. Each branch compares it with "M" or "G", and
   * it is passed back to the sink as the session identifier.
   */
  private final Object                    accountType;
  /**
   * One reader shared by parseResponse, routeStanza and handleStreamError. Each of them points it
   * at new input, so one parse must finish before the next starts on the same object.
   */
  public  XmlTagReader                    xmlParser;
  /**
   * Null until markLoggedIn runs. While it is null, onEvent reports errors without trying to
   * relogin.
   */
  private String                          domain;
  private boolean                         ready;
  private boolean                         loggedIn;
  private boolean                         rosterRequested;
  /**
   * Latches to true once a response containing ConfDiscoItem qualifies in parseResponse.
   * deliverMessage forwards contact details only after that.
   */
  private boolean                         confDiscovered;
  /**
   * Set by setConnected and cleared by signIn. While it is set, onStatus does not react to a lost
   * connection.
   */
  private boolean                         disconnecting;
  private String                          userName;
  private String                          jid;
  private String                          resourceJid;
  private String                          password;
  /**
   * Counts relogins started by onEvent. Relogin stops once it reaches 3, and sync resets it to 0.
   */
  private int                             reloginAttempts;
  /**
   * While false, routeStanza gives every stanza to authHandler; setOnline switches routing to the
   * feature handlers.
   */
  private boolean                         online = false;
  /**
   * Maps a room's local name (the part before '@') to the Vector of contacts that
   * addContactsToGroup wants in it, so sendRoomOption can invite them later.
   */
  private Hashtable                       roomVectors = new Hashtable();
  private XmppSession                     authHandler;
  private PresenceManager                 statusHandler;
  private RosterProtocol                  iqHandler;
  private XmppInstantMessage              messageHandler;
  private ImServiceController             sink;
  /**
   * Maps a contact id to its MenuItem, which renameContact and sendRoomInvite read.
   */
  private Hashtable                       groups     = new Hashtable();
  private SortedHashtable                 contacts = new SortedHashtable();
  private ConferenceManager               roomHandler;
  private PollingConnection               connector;
  /**
   * Holds an incomplete fragment. When it is non-empty, onData prepends it to new data before
   * dispatching.
   */
  private StringBuffer                    partialBuffer = new StringBuffer();
  private PacketSplitter                  streamParser;
  /**
   * Fixed to 5222 by the constructor and used only by connectToDefaultHost.
   */
  private final int                       port;

  public void connectToDefaultHost() {
    // Replaces connector with a new polling connection in mode 2 to the configured talk server.
    connector = new PollingConnection( this, (byte) 2 );
    connector.sendRequest( ChatConfig.getTalkServer(), port, null );
  }

  public void setStatus(String jid, String name) {
    if( name.equals("") )
      name = jid.substring(0, jid.indexOf("@"));
    name = escapeQuotes( name );
    dispatchRequest(23,name.concat("û").concat(jid));
  }
      
  /**
   * Resets the session to a fresh, empty state. Handlers that are already null are skipped. Any
   * other exception skips all later steps and is swallowed.
   */
  public void sync() { // make sure all stuff nullified and disconnected ..
    try {
        if( connector != null ) {
          connector.close();
          connector = null;
        }
        if( roomHandler != null ) roomHandler.dispose();
        roomHandler = null;
        if( iqHandler != null ) iqHandler.release();
        iqHandler = null;
        if( messageHandler != null ) messageHandler.release();
        messageHandler = null;
        if( statusHandler != null ) statusHandler.clear();
        statusHandler = null;
        // Every collection is nulled and then replaced by a new empty instance. Callers that kept
        // a reference from getGroups or getRoster keep the old object with its old contents.
        partialBuffer = null;
        partialBuffer = new StringBuffer();
        roomVectors = null;
        contacts = null;
        groups = null;
        online = false;
        loggedIn = false;
        reloginAttempts = 0;
        rosterRequested = false;
        roomVectors = null;
        roomVectors = new Hashtable();
        groups = null;
        groups = new Hashtable();
        contacts = null;
        contacts = new SortedHashtable();
        ready = false;
        System.gc();
    } catch(Exception e ) {}
}
  
  
  /**
   * Despite its name, closes the connection and releases every handler, the sink, the parser, the
   * buffer and the collections. It never reconnects and always returns true.
   */
  public boolean isLoggedIn(){
    
    try {
        if( connector != null ) {
            connector.close();
            connector = null;
          }
          sink=null;
          // The handlers are not null-checked. The first null one throws, the exception is
          // swallowed, and every later release step is skipped.
          roomHandler.dispose();
          roomHandler = null;
          iqHandler.release();
          iqHandler = null;
          messageHandler.release();
          messageHandler = null;
          statusHandler.clear();
          statusHandler = null;
          streamParser.reset();
          streamParser = null;
          partialBuffer = null;
          if( roomVectors != null ) {
            roomVectors.clear();
          }
          roomVectors = null;
          if( contacts != null ) {
            contacts.clear();
          }
          contacts = null;
          if( groups != null ) {
            groups.clear();
          }
          groups = null;
    } catch( Exception e ) {}
    // Returns true whether or not the teardown finished.
    return true;
  }
  
  /**
   * Request 59 asks roomHandler for stanza 90 for the group. If building fails, request stays null
   * and sendRaw throws, so that failure also lands here and is reported against the nickname
   * stored for the group.
   */
  public void refreshRoom(String groupName) {
    try {
      dispatchRequest(59,groupName);
    }catch(Exception e ) {
      sendRoomError(roomHandler.getRoomNicknames().get(groupName)
                    .toString(),
                    Strings.ROOM_ACTION_FAILED);
    }
  }
  
  public boolean isConnected() {
    // True only when roomHandler knows a conference domain. If roomHandler is null, this throws.
    if( roomHandler.getConferenceDomain() == null ) {
      return false;
    }
    return true;
  }
  
  public void disconnect(){
    try {
        // Re-sends the current presence: getClientType creates a PresenceManager if there is none,
        // and setClientType sends its status again.
        setClientType(getClientType());
    } catch( Exception e ) {}
  }
  
  public void sendRoomOption(String roomName ) {
    try {
      // Uses the contacts that addContactsToGroup stored under this room name. If none are stored,
      // null is passed to the invite builder.
      Vector occupants = ( Vector ) roomVectors
                                                    .get( roomName );
      dispatchRequest( 60,
                             roomHandler.buildInviteStanza( roomName ,
                              occupants ) );
    } catch( Exception e ) {
      sendRoomError( roomHandler.getRoomNicknames().get(
                                                           roomName )
                     .toString(),
                     Strings.ROOM_ACTION_FAILED );
    }
  }
  
  public void sendRoomJoin( String messageId,
                            String roomName) {
    Hashtable options = new Hashtable();
    // CE selects the room action for the sink. The other room helpers use "D", "L", "I" and "E"
    // with the same MCID and BN keys.
    options.put( "CE", "J");
    options.put( "MCID", messageId );
    options.put( "BN", roomName );
    sink.requestWithSessionId( options, this );
  }
  
  public void sendRoomDecline(String messageID,
                              String groupName) {
    
    Hashtable options = new Hashtable();
    options.put( "CE", "D");
    options.put( "MCID", messageID );
    options.put( "BN", groupName );
    
    sink.requestWithSessionId( options, this );
  }
  
  
  public void sendDirectMessage(String contactId,
                                String message,
                                String nickName,
                                boolean useBold, boolean useItalics, boolean useUnderline, String fontColor) {
    
    // The sender id is the nickname at the server domain. Before markLoggedIn the domain is null,
    // which gives "nick@null".
    String ID = nickName +  "@" + getServerDomain();
    sink.requestMessageSend( contactId,ID,message,
                               useBold, useItalics, useUnderline, fontColor, this );
  }
  
  /**
   * Sends a group-chat message rather than reconnecting. The formatting is set on roomHandler
   * first so the builder for request 61 can use it. An unknown group gives an empty room name, so
   * the target becomes "@" plus the conference domain.
   */
  public void reconnect(String groupName,
                           String message,
                           boolean useBold, boolean useItalics, boolean useUnderline, String fontColor) {
    String roomName = findRoomName( groupName );
    roomHandler.setFormatting(useBold, useItalics, useUnderline, fontColor);
    dispatchRequest(61,
                         message +"û"+roomName+"@"+roomHandler.getConferenceDomain());
  }
  
  public void sendRoomLeave( String messageId,
                             String roomName ) {
    Hashtable options = new Hashtable();
    options.put( "CE", "L" );
    options.put( "MCID", messageId );
    options.put( "BN", roomName );
    sink.requestWithSessionId( options, this );
  }
  
  
  public String getProtocolName() {
    // accountType is an Object, so each string is compared through its equals. Any value other
    // than "M" or "G" gives an empty name.
    if( accountType.equals("M") ){
      return "Jabber";
    } else if( accountType.equals("G") ) {
      return "GTalk";
    } else {
      return  "";
    }
  }
  
  public void removeContact( String contactID) {
    
    System.out.println("contact NAme         " + contactID);
    
    // Request 6 is built by iqHandler as stanza type 2.
    dispatchRequest(6,
                         contactID);
  }
  
  public void createGroup( String groupName) {
    String roomName = findRoomName( groupName );
    // The room-to-group mapping is dropped before the request goes out, so findRoomName no longer
    // finds this group. The payload is room@conferenceDomain/accountName.
    roomHandler.getRoomNicknames().remove( roomName );
    dispatchRequest( 62,
                           roomName + "@"
                           + roomHandler.getConferenceDomain() + "/"
                           + getAccountName() );
  }
  
  public void sendRoomInvite(String contactId,
                             String nickName){
    // The contact must be in groups, or the cast result is null and reading name throws. The
    // MenuItem's name, not the nickname, is sent as BN.
    MenuItem contactInfo = ( MenuItem ) getGroups().get(nickName);
    String JID = contactInfo.name;
    Hashtable options = new Hashtable();
    options.put( "CE", "I" );
    options.put( "SCID", contactId );
    options.put( "BN", JID );
    sink.requestWithSessionId( options, this );
  }
  
  
  public void notifyContact( String contactID){
    
    sink.requestLogin( contactID,
                                  this );
  }
  
  /**
   * Handles three answers. accept fetches the vCard and adds the contact only if its item hint is
   * "none" in any case. acceptAndAdd fetches the vCard and always adds it. deny sends request 17.
   */
  public void renameContact( String contactId,
                             String accept,
                             String name){
    if( accept.equals( ResponseAction.accept ) ){
      requestVCard( contactId );
      MenuItem item = null;
      item = ( MenuItem ) getGroups().get( contactId );
      if( item.hint.toLowerCase().equals( "none" ) ) {
        addContact(contactId, name, item.label);
      }
    } else if( accept.equals( ResponseAction.acceptAndAdd ) ){
      requestVCard( contactId );
      String target;
      
      if( contactId.endsWith( domain )
          && contactId.indexOf( "@" ) != -1 ) {
        target = contactId.substring(0,contactId.indexOf( "@" ));
      } else {
        target = contactId;
      }
      
      addContact( contactId, name, target );
    } else if( accept.equals( ResponseAction.deny ) ){
      requestNickname( contactId );
    }
  }
  
  void requestVCard( String contactId ) {
    dispatchRequest( 24, contactId );
  }
  
  void requestNickname( String contactId ) {
    dispatchRequest( 17, contactId );
  }
  
  public void sendMessage(String contactId,
                          String message,
                          boolean useBold, boolean useItalics, boolean useUnderline, String fontColor) {
    sink.requestAccountUpdate( contactId, message, this,
                                useBold, useItalics, useUnderline, fontColor );
    
  }
  
  /**
   * Creates the PresenceManager on first use, so this never returns from a null handler.
   */
  public byte getClientType(){
    if(statusHandler == null) {
      statusHandler = new PresenceManager(this);
    }
    return statusHandler.getStatus();
  }
  
  public String getStatusMessage(){
    return statusHandler.getStatusMessage();
  }
  
  /**
   * Sends request 9 as the status byte in decimal, the separator and the current status message;
   * byte 2 with message "away" gives "2ûaway". If statusHandler is null, the exception is
   * swallowed and nothing is sent.
   */
  public void setClientType(byte clientID) {
  
  try {   
    statusHandler.setStatus(clientID);
    dispatchRequest(9,
                new Byte( clientID ).toString().
                concat("û").concat( statusHandler.getStatusMessage() ));
      } catch( Exception e ) {}
   }

  /**
   * Despite its name, sets the presence status message and sends it with the current status byte,
   * as setClientType does.
   */
  public void removeGroup(String statusMsg) {
     if(statusHandler == null) {
        statusHandler = new PresenceManager(this);
        }
        statusHandler.setStatusMessage(statusMsg);
        dispatchRequest(9,
                        new Byte(statusHandler.getStatus()).toString().
                        concat("û").concat(statusMsg));
     }
  
  public String getAccountName(){
      return this.userName;
  }
  
  public Hashtable getGroups(){
    return this.groups;
  }
  
  /**
   * Maps the group to its room and returns that room's occupant Vector, or null when the room is
   * unknown or has no entry.
   */
  public Vector getGroupContacts(String groupName) {
    Vector occupants;
    String roomName =
      findRoomName( groupName );
    occupants = ( Vector ) roomHandler
                .getOccupants()
                .get( roomName );
    return occupants;
  }
  
  public String getDomain(){
    return this.domain;
  }
  
  public void connect(String contactId,
                      String message,
                      boolean useBold,
                      boolean useItalics, boolean useUnderline, String fontColor) {
    dispatchRequest(13,
                    message +
                    'û'+
                    useBold+
                    'û'+useItalics+
                    'û'+useUnderline+
                    'û'+fontColor+
                    'û'+contactId);
  }
 
  // builds the stanza for the given request type with the matching handler and sends it
  public void dispatchRequest(int requestType,String data){
    // Stays null for codes that no case handles. The final sendRaw then throws a
    // NullPointerException back to the caller.
    String request = null;
      try {
           switch( requestType ) {
              case 0:
                request = authHandler.buildRequest( 0, data );
                break;
              case 1:
                request = authHandler.buildRequest( 1, data );
                break;
              case 2:
                request = authHandler.buildRequest( 2, data );
                break;
              case 3:
                // Request codes and builder types differ; here code 3 selects auth request 19.
                request = authHandler.buildRequest( 19, data );
                break;
              case 4:
                request = authHandler.buildRequest( 3, data );
                break;
              case 5:
                request = iqHandler.buildStanza( 1, data );
                break;
              case 6:
                request = iqHandler.buildStanza( 2, data );
                break;
              case 9:
                request = PresenceManager.formatPresence( 1, data );
                break;
              case 13:
                // Creates the message handler on first use, so sending a message needs no prior
                // incoming message.
                if( messageHandler == null ) {
                  messageHandler = new XmppInstantMessage(
                      this );
                }
                request = messageHandler.buildMessage( data );
                break;
              case 15:
                // The ping is sent here and the method returns, so it does not reach the sendRaw
                // at the end and is sent once.
                request = PingStanza.build();
                sendRaw( request );
                return;
              case 16:
                request = iqHandler.buildStanza( 4, data );
                break;
              case 17:
                request = iqHandler.buildStanza( 5, data );
                break;
              case 23:
                request = iqHandler.buildStanza( 6, data );
                break;
              case 24:
                request = iqHandler.buildStanza( 8, data );
                break;
              case 43:
                request = authHandler.buildRequest( 4, data );
                break;
              case 44:
                request = authHandler.buildRequest( 5, data );
                break;
              case 47:
                request = iqHandler.buildStanza( 9, data );
                break;
              case 52:
                request = iqHandler.buildStanza( 10, data );
                break;
              case 57:
                // Each request 57 replaces roomHandler with a new ConferenceManager, dropping any
                // room mappings the previous one held.
                roomHandler = new ConferenceManager(
                    this );
                request = roomHandler.buildStanza( 0, "" );
                break;
              case 58:
                request = roomHandler.buildStanza( 1, data );
                break;
              case 59:
                request = roomHandler.buildStanza( 90, data );
                break;
              case 60:
                request = roomHandler.buildStanza( 3, data );
                break;
              case 61:
                request = roomHandler.buildStanza( 4, data );
                break;
              case 62:
                request = roomHandler.buildStanza( 5, data );
                break;
              case 63:
                request = roomHandler.buildStanza( 6, data );
                break;
              case 64:
                request = roomHandler.buildStanza( 7, data );
                break;
              case 65:
                request = roomHandler.buildStanza( 2, data );
                break;
              case 66:
                request = authHandler.buildRequest( 11, data );
                break;
              case 67:
                request = authHandler.buildRequest( 12, "" );
                break;
              case 68:
                request = authHandler.buildRequest( 13, "" );
                break;
              case 69:
                // Each request 69 replaces iqHandler and shows the roster-loading status before
                // building.
                iqHandler = new RosterProtocol(
                    this );
                notifyStatus(Strings.LOADING_ROSTER);
                request = iqHandler.buildStanza( 0, data );
                break;
              case 98:
                request = authHandler.buildRequest( 4, data );
                break;
              default:
                break;
            }
      } catch( Exception e ) {}
      // Sending is outside the try, so a null request or a null connector throws to the caller.
      sendRaw( request );
  }
  
  public void updateRoster(Hashtable roster) {
    sink.requestStatusRefresh( roster, this );
    // Presences that came before the roster are applied after it, as later ones are.
    if( statusHandler != null ) statusHandler.replayPending();
    // After the roster is handed over and pending presences are replayed, request 57 creates a
    // fresh ConferenceManager and sends its first stanza.
    dispatchRequest( 57, "" );
  }
  
  public void forwardVector(String contactId,Vector data,int requestType){
    sink.requestListAction(contactId,
                            data,requestType, this);
  }
  
  public void addContactsToGroup(String groupName, Vector contacts){
    try {
      
      // roomNicknames maps room name to group name (see moveContact), so this check is on
      // group names. A known group gets invites instead of a new room.
      if(! roomHandler.getRoomNicknames().contains(groupName) ){
        
        // A new room needs a conference domain longer than one character. If the domain is null,
        // length throws and the catch reports ROOM_ACTION_FAILED instead of ROOM_CREATE_FAILED.
        if( roomHandler.getConferenceDomain().length()>1 ) {
          String roomName = roomHandler
                            .reserveOccupantJid(groupName);
          roomVectors.put(
                          roomName.substring(0,roomName.indexOf('@')),contacts);
          dispatchRequest(58,
                          roomName);
        } else {
          sendRoomError(groupName,Strings.ROOM_CREATE_FAILED);
        }
      } else {
        String roomName = findRoomName( groupName );
        dispatchRequest(60,
                             roomHandler.buildInviteStanza(roomName,contacts));
      }
    }catch(Exception e  ){
      sendRoomError(groupName,Strings.ROOM_ACTION_FAILED);
    }
  }
  
  public void sendRoomError( String messageId, String errorMessage ) {
    Hashtable options = new Hashtable();
    options.put( "CE", "E" );
    options.put( "MCID", messageId );
    options.put( "ERRORMSG", errorMessage );
    sink.requestWithSessionId( options, this );
  }
  
  // returns the room whose group name matches, or "" if there is none
  String findRoomName( String groupName ) {
    // Scans every mapping in Hashtable order. If two rooms map to the same group, which one is
    // returned is not defined.
    Enumeration enumeration = roomHandler.getRoomNicknames().keys();
    while( enumeration.hasMoreElements() ) {
      String roomName = enumeration.nextElement().toString();
      if( roomHandler.getRoomNicknames().get( roomName ).equals( groupName ) ) {
        return roomName;
      }
    }
    return "";
  }
  
  public void moveContact( String groupName, String roomName, String sender ) {
    // Records the room-to-group mapping before request 63, so findRoomName and addContactsToGroup
    // see the room immediately.
    roomHandler.getRoomNicknames().put( roomName, groupName );
    dispatchRequest( 63, roomName );
  }
  
  public void renameGroup( String roomJid, String value ) {
    // Request 64 carries the room JID and the new value joined by 'û'.
    dispatchRequest( 64, roomJid + "û" + value );
  }
  
  public void setContactBlocked(String name, boolean acceptType) {
    // The name goes into a single-quoted attribute, so XML escaping is followed by escaping single
    // quotes.
    name = escapeQuotes( HexHtmlCodec.escapeXml( name ) );
    StringBuffer message = new StringBuffer();
    // Sends a chat-state message: true sends composing and false sends active.
    if(acceptType) {
      message.append( "<message to='" ).append( name)
      .append("' type='chat' xml:lang='en'><composing " +
          "xmlns='http://jabber.org/protocol/chatstates'/>")
          .append("</message>");
    } else {
      message.append("<message to='").append(name)
      .append("' type='chat' xml:lang='en'><active " +
          "xmlns='http://jabber.org/protocol/chatstates'/>")
          .append("</message>");
    }
    sendRaw(message.toString());
  }

  
  public void sendSubscription(String name,
                        boolean acceptType ) {

    sink.requestPresenceChange(name, acceptType,this);

  }
  
  public void onError( int exApplication, String msg ) {
  }
  
  
  public void addContact(String contactId,
                         String title,
                         String nickname){
    // An empty nickname defaults to the contact's local part, which requires an '@' in contactId.
    if( nickname.equals( "" ) ) {
      nickname = contactId.substring( 0, contactId.indexOf( "@" ) );
    }
    
    nickname = HexHtmlCodec.escapeXml( nickname );
    nickname = escapeQuotes( nickname );
    
    String data = null;
    data = contactId + "|" + title + "|" + nickname;
    
    dispatchRequest(5,data );
  }
  
  // replaces every single quote with its numeric character reference
  private static String escapeQuotes( String text ) {
    // A null text makes indexOf throw; the catch then returns null. Any other failure returns the
    // text with the quotes replaced so far.
    try {
      String head;
      String tail;
      // Each quote is replaced in place. The search resumes 5 characters on, at the ';' of the
      // inserted reference, so the text is never rescanned. Example: "it's" becomes "it&#039;s",
      // and the next search starts at index 7.
      for( int index = 0; ( index = text.indexOf( "'", index ) ) != -1; index += 5 ) {
        head = text.substring( 0, index ) + "&#039;";
        tail = text.substring( index + 1, text.length() );
        text = head + tail;
      }
    } catch( Throwable e ) {}
    return text;
  }
 
  public void appendBuffer(String buffer ) {
      partialBuffer.append( buffer );
  }
  
  public void clearBuffer() {
    // Starts a new empty buffer, so onData dispatches the next frame on its own.
    partialBuffer = null;
    partialBuffer = new StringBuffer();
  }
  
  public void flush() {
    // Closes only the connection; handlers, flags and collections are kept.
    if( connector != null ) {
      connector.close();
      connector = null;
    }
  }
  
  public void disconnectAndNotify( String message ) {
    if( connector != null ) {
      connector.close();
      connector = null;
    }
    // Closes before telling the sink, so nothing can be sent after the session ends.
    sink.endSession( accountType, message );
  }
  
  public String getPassword(){
    return password;
  }

  public String getStatusText(){
    return password;
  }
  
  public void sendRaw( String data ){
    byte[] sendData;
    try {
      // Encodes as UTF-8 and falls back to the platform default charset. A null connector throws
      // to the caller.
      sendData = data.getBytes( "UTF-8" );
    } catch( Exception ex ) {
      sendData = data.getBytes();
    }
    connector.sendData( sendData );
  }
  
  public void sendPresence(){
    // Sends the configured default status for the account type. Other types send nothing.
    if( getSession().equals("G")  ){
      setClientType(ChatConfig.layoutMode);
    } else if( getSession().equals("M") ) {
      setClientType(ChatConfig.colorScheme);
    }
  }
  public void parseResponse(String data, String operationType ) {
    
    try {
      
      ByteArrayInputStream stream;
      
      try {
        stream =  new ByteArrayInputStream( data.getBytes( "UTF-8" ) );
      } catch(Exception e ) {
        stream =  new ByteArrayInputStream( data.getBytes());
      }
      // Wraps the text in a UTF-8 reader and reuses the shared parser, reading only the first tag
      // to get its type, xmlns and id.
      InputStreamReader reader = new InputStreamReader( stream ,"UTF-8");

      xmlParser = resetParser( reader );
      xmlParser.nextTag();
      
      String type = xmlParser.getAttribute("type");
      
      // For account type "M", any response containing ConfDiscoItem sets the latch. For "G", only
      // a response whose type is "error" sets it.
      if(!confDiscovered && data.indexOf("ConfDiscoItem") != -1 ) {
        if(! ( getSession().equals("G") && !type.equals("error"))) {
          confDiscovered = true;
        }
      }
      
      // "M" stanzas are routed with their namespace. "G" stanzas get a null namespace and any
      // routing exception is swallowed; other account types are not routed at all.
      if( "M".equals( accountType ) ) {
        routeStanza( operationType , xmlParser.getAttribute( "xmlns" ) ,
                     xmlParser.getAttribute( "id" )  , data );
      } else if( "G".equals( accountType ) ) {
        try {
          routeStanza(operationType, null,xmlParser.getAttribute("id"),data);
        } catch( Exception e ) {}
      }
    } catch(IOException e ) {
          e.printStackTrace();
      }
  }
  
  
  private void handleStreamError( String data ) {
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream( data.getBytes("UTF-8") );
      InputStreamReader reader = new InputStreamReader(stream,"UTF-8");
      xmlParser.setReader(reader);
      String stanzaName = null;
      String error = null;
      // Walks tags until nextTag returns 0. Once a conflict body has been read, the tag name stops
      // updating, so the loop keeps reading the body of each later tag.
      int type = xmlParser.nextTag();
      while( type != 0 ) {
      
        if( error == null ) {
            stanzaName = xmlParser.getTagName();
          }
        if( stanzaName.equals( "conflict" ) )  {
            error = xmlParser.readElementBody();
          }
          type = xmlParser.nextTag();
      }
      // A conflict is reported and the connection is closed. Otherwise a closing stream tag in the
      // data reports that the stream closed; any other error is ignored.
      if( error != null ) {
        sink.reportServiceFailure(getSession(), Strings.CONFLICT_PREFIX
                                 + "Jabber"
                                 + Strings.CONFLICT_SUFFIX );
        flush();
        return;
      }
      if(! ( data.indexOf("</stream:stream>") == -1 ) ) {
        sink.reportServiceFailure(getSession(), getProtocolName()+" "+":"+" "+
                                  Strings.STREAM_CLOSED );
      }
    }catch( Throwable e ){
    }
  }

  private void routeStanza(String operationType,
                           String namespace,
                           String identifier,
                           String data) {

    try {
      // Before setOnline, every stanza, stream errors included, goes to authHandler with its id
      // and namespace.
      if(! online ) {
        authHandler.handleResponse( data, identifier, namespace );
        return;
      }
      // Message stanzas are parsed again for their type. Group chat goes to the room handler and
      // error messages are dropped before the general routing.
      if(operationType.equals("message")) {
        
        ByteArrayInputStream stream;
        try {
            stream = new ByteArrayInputStream( data.getBytes("UTF-8") );
          } catch( Exception ex ) {
            stream = new ByteArrayInputStream( data.getBytes() );
          }
        InputStreamReader reader = new InputStreamReader( stream,"UTF-8");
        xmlParser = resetParser( reader );
        String temp;
        xmlParser.nextTag();
        if( (temp = xmlParser.getAttribute("type"))
             .equals( "groupchat" ) ) {
          roomHandler.handleStanza( data );
          return;
        } else if( temp.equals( "error" ) ){
          return;
        }
      }
    
      if( accountType.equals( "M" ) ) {
        // For account type "M", stanzas with these ids, or whose text mentions the multi-user chat
        // namespace, go to the room handler. It is created if absent, so room traffic can arrive
        // before request 57.
        if( identifier.equals( "ConfDiscoItem" )
              || identifier.equals( "ConfDisco" )
              || identifier.equals( "sd59" )
              || data.indexOf( "http://jabber.org/protocol/muc" ) != -1 ) {
          if( roomHandler == null ) {
            roomHandler = new ConferenceManager
                          ( this );
          }
          roomHandler.handleStanza( data );
          return;
        } else if( namespace!=null &&
                     namespace.toString().startsWith(
                        "http://jabber.org/protocol/muc" ) ) {
          if( roomHandler == null ) {
            roomHandler = new ConferenceManager(
                this );
          }
          roomHandler.handleStanza( data );
          return;
      }
    }
      if( !online ){
        return;
      }
      // Chooses the handler by operation type. Roster and message handlers are created on demand;
      // presence requires that statusHandler already exists.
      if( operationType.equals("iq")){
        if( iqHandler == null ) {
          iqHandler = new RosterProtocol(this);
        }
        iqHandler.handleIncoming(data);
      } else if( operationType.equals("message") ){
        if( messageHandler == null ) {
          messageHandler = new XmppInstantMessage(this);
        }
        messageHandler.parseStanza(data);
      } else if( operationType.equals("presence") ){
          statusHandler.handlePresence( data );
      } else if( operationType.equals( "stream:error" ) ||
                 operationType.equals( "<stream:error" ) ) {
        handleStreamError( data );
        return;
      }
    } catch(Exception e ) {
      e.printStackTrace();
    } 
  }

  /**
   * Sets the domain from the account type and ignores the parameter; "G" always gets "gmail.com".
   */
  public void markLoggedIn( boolean gmail ) {
    loggedIn = true;
    if( accountType.equals( "G" ) ) {
      domain = "gmail.com";
    } else {
      domain = ChatConfig.getUserDomain();
    }
  }
  
  public void setConnected( boolean gtalk ) {
    // Set first so that the onStatus triggered by closing does not start a relogin.
    disconnecting = true;
    if( connector != null ) {
        // With a live connection, sends unavailable presence and the stream close before closing.
        // Without one, only authHandler cleans up.
        sendRaw( "<presence type='unavailable'/></stream:stream>" );
    } else {
        authHandler.performCleanup();
    }

    
    if( connector != null ) {
          connector.close();
          connector = null;
    }
  }
  
  public String getHost() {
    // Returns the bare JID stored by signIn.
    return jid;
  }
  
  public boolean checkLoggedIn() {
    // Records that the roster was asked for and reports whether markLoggedIn has run.
    rosterRequested = true;
    return loggedIn;
  }
  
  public void onData( byte[] rawFrame, int status ) {
    
      try {
        String temp;
        try {
          temp = new String( rawFrame,"UTF-8" );
        } catch( Exception noEsException ) {
          temp = new String( rawFrame );
        }
        int poundPosition;
        if( ( poundPosition = temp.indexOf( '\u20ac' ) ) != -1 ) {
          StringBuffer buffer = new StringBuffer( temp );
          while( poundPosition != -1 ) {
            buffer.deleteCharAt( poundPosition );
            buffer.insert( poundPosition, '\u0080' );
            poundPosition++;
            poundPosition = temp.indexOf( '\u20ac', poundPosition );
          }
          temp = buffer.toString();
          buffer.delete( 0, buffer.length() );
        }
        // A single space frame carries no stanza and is dropped.
        if(temp.equals( " " ) ) {
          return;
        }
                
        // Stream-level frames skip streamParser and go straight to routeStanza.
        if( temp.startsWith( "<?xml version" ) ||
            temp.startsWith( "<stream:stream" ) ||  
            temp.startsWith( "<stream:error" ) ||
            temp.endsWith( "</stream:features>" ) ) {
          
          if( temp.startsWith( "<stream:error" ) ) {
            routeStanza( "<stream:error", "", "", temp );
          } else if( temp.startsWith( "<?xml version" ) ) {
            routeStanza( "<?xml version", "", "", temp );
          } else if( temp.startsWith( "<iq" ) ) {
            routeStanza( "iq", "", "", temp );
          } else {
            routeStanza( "xml", "", "", temp );
          }
        } else {
          // A pending fragment gets the new data appended, and the joined text is dispatched; this
          // method does not clear the buffer.
          if( partialBuffer.length() > 0 ) {
            partialBuffer.append( temp );
            temp = partialBuffer.toString();
            streamParser.dispatch( temp );
          } else {
            streamParser.dispatch( temp );
          }
        }
      } catch(Throwable e ) {}
  }
  
  public void onEvent( byte event, int status ) {
    try {
      // Builds the message as protocol name, " : " and the configured label for the event.
      String error = ChatConfig.getStatusLabel( event );
      StringBuffer buffer =new StringBuffer();
      buffer.append(getProtocolName()).append(" ").append(":").append(" ").append(error);
      
      if( domain!= null ) {
        if( domain.equals("gmail.com") 
            || accountType.equals("G") ) {
          // Relogin runs only for the gmail.com domain or account type "G", while offline, and
          // only for the first three events. Attempts 0, 1 and 2 relogin, and the fourth such
          // event reports a session error.
          if( reloginAttempts < 3 && !online ) {
            sink.notifyStatus(accountType,"Relogin Called , Please Wait...");
            reloginAttempts++;
            reconnect();
          } else {
            if( sink != null ) {
              sink.handleSessionError(accountType,buffer.toString());
            } else {
              flush();
            }
          }
        } else {
          if( sink != null ) {
            sink.handleSessionError(accountType,buffer.toString());
          }
        }
      } else {
        if( sink != null ) {
          sink.handleSessionError(accountType,buffer.toString());
        }
      }
    } catch( Exception e ) { }
  }

  public void onStatus( int error ) {
    // Unless a disconnect was requested, marks the session not ready and offline and sends auth
    // request 0. Later responses then go to authHandler.
    if(! disconnecting ) {
        notifyStatus(Strings.CONNECTION_LOST);
        ready = false;
        online = false;
        dispatchRequest(0,"");
    }
  }

  public void onFinish() {
    StringBuffer  buffer = new StringBuffer();
    buffer.append(getProtocolName()).append(" ").append(":").append(" ").append(Strings.SIGNED_OFF);
    
    // Reports the sign-off through the session-error callback, as connection failures are
    // reported.
    sink.handleSessionError(accountType,buffer.toString());
  }
  
  
  /**
   * The session value must be "M" or "G" for the routing and login branches to do anything. Only
   * authHandler and streamParser are created here; the other handlers are created on demand.
   */
  public JabberAccount( ImServiceController page,Object session )  {
    accountType = session;
    sink = page;
    authHandler = new XmppSession( this );
    streamParser = new PacketSplitter( this );
    online = false;
    port = 5222;
  }
  
  public Hashtable getContacts() {
    return getRoster();
  }
  
  public Hashtable getRoster() {
    return contacts;
  }
  
  public void onStart(){
  }
  
  public void onStop() {
  }

  public void setOnline() {
    // From here on, routeStanza sends stanzas to the roster, message, presence and room handlers
    // instead of authHandler.
    online = true;
 }
  
  public boolean isReady() {
    return ready;
  }
  
  public void setReady( boolean ready ) {
    this.ready = true;
  }
  
  void reconnect() {

    // The else below pairs with the host check, not with the account type. An "M" account whose
    // host is talk.google.com takes the token path; any other "M" account opens a polling
    // connection.
    if( accountType.equals( "M" ) )
      if( ChatConfig.getJabberHost()
          .equals( "talk.google.com" ) )  {
        
        notifyStatus(Strings.GTALK_CONNECTING);
        authHandler.requestGoogleToken();
        
      } else {
        connector = new PollingConnection( this,
            (byte) 2 );
        // The configured port is trimmed and parsed; a non-numeric value throws
        // NumberFormatException.
        connector.sendRequest(
            ChatConfig.getJabberHost(),
            Integer.parseInt(
                ChatConfig.getPort().
                trim()
            ),
            null
        );
      }
    if( accountType.equals( "G" ) ) {
      authHandler.requestGoogleToken();
    }
  }
  
  
  public void notifyStatus(String status) {
    sink.notifyStatus(accountType,status);
  }
  
  public String getServerDomain() {
    return domain;
  }

  /**
   * Synchronized so that only one caller at a time creates the shared reader or points it at new
   * input.
   */
  public synchronized XmlTagReader resetParser( InputStreamReader reader ) {
    if( xmlParser == null ) {
      xmlParser = new XmlTagReader( reader );
    } else {
      xmlParser.setReader( reader );
    }
    return xmlParser;
  }
  
  public Object getSession() {
      return accountType;
  }
  
  public String getResourceJid() {
    
    return resourceJid;
  }
  
  public void onPresence(String contactId, Object contactStatus) {
    // Only a deny status reaches the sink; other statuses are ignored.
    if( contactStatus.equals( ResponseAction.deny ) ) {
     sink.requestGmailAction( contactId, this );
    }
  }
  
  public void receiveOfflineMessage(String contactId,
                                    String message,
                                    boolean useBold,
                                    boolean useItalics, 
                                    boolean useUnderline,
                                    String fontColor){
        System.out.println("receiveOfflineMsg                  "+message  +"                 message finished " );
         sink.requestAccountLogin(contactId,
                               message,this,useBold,useItalics,useUnderline,fontColor);
  }
  
  public void deliverMessage(String jabberId,
                             byte type,
                             String nickName,
                             boolean contactInfo,
                             String message){   
    // Contact details and the message are forwarded only after conference discovery; before that,
    // false and null are sent.
    if( confDiscovered){ 
      this.sink.requestContactAction(jabberId,type,nickName,this,contactInfo,message);
    } else { 
      this.sink.requestContactAction(jabberId,type,nickName,this,false,null);
    }
    
    // For type 3 on an "M" account, the contact is removed from every room that lists it, and a
    // leave is sent under that room's group nickname. This needs roomHandler to exist.
    if( type == 3 && accountType.equals( "M" ) ) {
      Enumeration enumeration = roomHandler.getOccupants().keys();
      String _roomJid,_limitedJid = jabberId;
      Vector occupants;
      while(enumeration.hasMoreElements()) {
        _roomJid = enumeration.nextElement().toString();
        if( (occupants = (Vector) roomHandler.getOccupants().get(_roomJid)).contains(_limitedJid)) {
          sendRoomLeave(roomHandler.getRoomNicknames().get(_roomJid).toString(),_limitedJid);
          roomHandler.removeOccupant(_roomJid,_limitedJid);
        }
      }
    }
  }

  public void signIn(String userName, String password, boolean isNewAccount) {
    
    if( authHandler == null ) {
      authHandler = new XmppSession( this );
    }
    this.password = password;
    if( accountType.equals( "M" ) ) {
      ChatConfig
                     .setUserDomain( userName.substring( userName.indexOf( "@" ) + 1 ) );
      this.resourceJid = userName.concat("/").concat("Mundu");
      this.jid = userName;
      this.userName = userName.substring(0,userName.indexOf("@"));
    } if( accountType.equals( "G" ) ) {
      if( userName.endsWith( "gmail.com" ) &&
          userName.indexOf("@") != -1 ) {
        this.userName = userName.substring(0,userName.indexOf("@"));
      } else {
        this.userName  = userName;
      }
      this.resourceJid = this.userName
          .concat( "@" )
          .concat( "gmail.com" )
          .concat("/").concat("Mundu");
      this.jid = this.userName + "@" + "gmail.com";
    }
    authHandler.setCredentials( this.userName,this.password );
    // Clears the session flags before reconnect, so login responses go to authHandler and onStatus
    // can react to failures.
    online = false;
    disconnecting = false;
    ready =false;
    reconnect();
        
  }

  
}
