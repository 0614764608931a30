/*
 * Runs one chat-protocol account over a main polling connection plus three short-lived HTTP
 * connections, and keeps its buddy list in two in-memory tables. signIn opens the main connection.
 * onStatus then creates the request builders and sends the first login packet. onData splits
 * incoming bytes into hex-encoded packets, reads each packet's service code and hands the packet
 * to a parser. A challenge reply starts an HTTP chain (token request, then cookie request) whose
 * result builds the final authentication packet on the main connection. buddyTable and
 * groupBuddies are updated together by the parsers and contact methods, and changes are pushed to
 * the ImServiceController. setConnected, isLoggedIn and sync tear this state down to different
 * depths.
 */
package unnamed;

import com.raltelin.ChatService;
import com.raltelin.ImServiceController;
import com.raltelin.UiController;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ChatService methods are called through the controller and answer by writing packets to
 * mainSocket; ProtocolListener callbacks (onStatus, onData, onError, onEvent) arrive with a
 * session id that is matched against the four connections to decide which branch handles them.
 */
public final class YahooConnection
  implements ProtocolListener, ChatService
{
  /**
   * Receives every outward notification (status text, buddy changes, incoming messages, conference
   * events, failures), always tagged with the protocol key "Y".
   */
  private ImServiceController client;
  private String userName;
  private String password;
  /**
   * Filled by parseProfileEntry from fields "323136" and "323534" and passed into every
   * LoginSession built for contact and authorization packets.
   */
  private String cookieY = null;
  private String cookieT = null;
  /**
   * Eight hex characters cut from characters 32..39 of the challenge packet; given to every
   * request builder, and decoded to bytes as the session field of the final login header.
   */
  private String salt;
  /**
   * Four bytes decoded from salt (eight hex digits give four bytes); encodePacket writes them as
   * the header session field.
   */
  private byte[] sessionKey;
  /**
   * The request builders from here to statusRequest are created in onStatus once the main session
   * opens, and nulled again by isLoggedIn or sync; a method that uses them before that throws
   * inside its own try, where one exists.
   */
  private RequestPacket loginRequest;
  private MessageParser friendListRequest;
  private ChunkSplitter packetParser;
  private ServerMessage groupRequest;
  private PathRecord logoffRequest;
  private SignOnPacket statusRequest;
  /**
   * Group name to a Vector of buddy names; a buddy in several groups appears in each group's
   * Vector.
   */
  private SortedHashtable groupBuddies;
  /**
   * Buddy name to MenuItem; the item's extras Vector lists the groups holding that buddy and must
   * stay in step with groupBuddies.
   */
  private Hashtable buddyTable;
  private Vector ignoreList;
  /**
   * Names gathered by parseContactProfile and addContact; parseContactProfile stops collecting
   * once its size reaches serverBuddyCount.
   */
  private Vector onlineBuddyNames;
  private Vector pendingGroupNames;
  /**
   * Count read from the "243" field of a profile packet; zero until such a packet arrives.
   */
  private int serverBuddyCount;
  /**
   * True only after setClientType is given status 1 or 2; removeGroup passes it to LoginRequest.
   */
  private boolean isAvailable;
  /**
   * Last requested status; the value 4 is the invisible state in signIn and setClientType.
   */
  private byte presenceStatus = ChatConfig.imageSize;
  private StringBuffer messageBuffer;
  /**
   * Concatenated "k=v;" cookie pairs built by parseProfileEntry; sent as the Cookie header on
   * address-book requests.
   */
  private String loginCookie;
  /**
   * Set once parseProfileEntry has read a second cookie line, so later 0055 packets no longer
   * parse cookies.
   */
  private boolean hasTypingInfo;
  /**
   * Guards the address-book request in parseContactList so it goes out once per instance.
   */
  private boolean hasContactsLoaded;
  /**
   * False until the first profileSocket response arrives; decides whether a response is read as
   * the initial address-book list or as the reply to a setStatus update.
   */
  private boolean profileLoaded;
  /**
   * Set by setConnected; onStatus then skips creating builders and sending the login packet.
   */
  private boolean isClosed;
  /**
   * mainSocket carries the protocol stream; the other three are one-request HTTP connections, each
   * closed and nulled in onData or onEvent once answered.
   */
  private PollingConnection mainSocket, profileSocket, pwTokenSocket, cookieSocket;
  /**
   * Challenge text from field "3934" of the 0057 packet; used in the token request and joined to
   * the cookie crumb before hashing.
   */
  private String crumb;

  /**
   * Allocates the collections and sets the static Tokens strings that every parser compares packet
   * text against. These statics are shared by all instances, so isLoggedIn on any instance nulls
   * them for every other one.
   */
  public YahooConnection(ImServiceController client)
  {
    this.client = client;
    this.groupBuddies = new SortedHashtable();
    this.buddyTable = new Hashtable();
    this.ignoreList = new Vector();
    this.onlineBuddyNames = new Vector();
    this.pendingGroupNames = new Vector();
    this.messageBuffer = new StringBuffer();

    // All of these are hex text, because packets are compared as hex strings rather than bytes.
    Tokens.zeroId = "00000000";
    Tokens.zeroSessionId = "00000000";
    Tokens.idOne = "00000001";
    Tokens.idFive = "00000005";
    Tokens.char31 = "31";
    Tokens.char32 = "32";
    Tokens.char2d31 = "2d31";
    Tokens.char34 = "34";
    Tokens.char39 = "39";
    Tokens.char36 = "36";
    Tokens.suffixC080 = "c080";
    Tokens.ymsgUpper = "594D5347";
    Tokens.ymsgLower = "594d5347";
    Tokens.svc0010 = "0010";
    Tokens.svc0001 = "0001";
    Tokens.svc0012 = "0012";
    Tokens.svc0002 = "0002";
    Tokens.svc0006 = "0006";
    Tokens.svc0011 = "0011";
    Tokens.svc0015 = "0015";
    Tokens.svc0018 = "0018";
    Tokens.svc0019 = "0019";
    Tokens.svc001a = "001a";
    Tokens.svc001b = "001b";
    Tokens.svc000b = "000b";
    Tokens.svc004b = "004b";
    Tokens.svc001c = "001c";
    Tokens.svc001d = "001d";
    Tokens.svc000f = "000f";
    Tokens.svc0054 = "0054";
    Tokens.svc0055 = "0055";
    Tokens.svc0057 = "0057";
    Tokens.svc0083 = "0083";
    Tokens.svc0084 = "0084";
    Tokens.svc0085 = "0085";
    Tokens.svc0089 = "0089";
    Tokens.svc00c6 = "00c6";
    Tokens.svc00d6 = "00d6";
    Tokens.svc00e7 = "00e7";
    Tokens.svc00f1 = "00f1";
    Tokens.svc00f0 = "00f0";
    Tokens.tok30c080 = "30c080";
    Tokens.tok31c080 = "31c080";
    Tokens.tok33c080 = "33c080";
    Tokens.tok34c080 = "34c080";
    Tokens.tok35c080 = "35c080";
    Tokens.tok37c080 = "37c080";
    Tokens.tok8037c080 = "8037c080";
    Tokens.tok3133c080 = "3133c080";
    Tokens.tok3134c080 = "3134c080";
    Tokens.tok3530c080 = "3530c080";
    Tokens.tok3532c080 = "3532c080";
    Tokens.tok3534c080 = "3534c080";
    Tokens.tok3536c080 = "3536c080";
    Tokens.tok3533c080 = "3533c080";
    Tokens.tok3537c080 = "3537c080";
    Tokens.tok3539c080 = "3539c080";
    Tokens.tok3635c080 = "3635c080";
    Tokens.tok3838c080 = "3838c080";
    Tokens.tok323136c080 = "323136c080";
    Tokens.tok323233c080 = "323233c080";
    Tokens.tok323234c080 = "323234c080";
    Tokens.tok323433c080 = "323433c080";
    Tokens.tok323534c080 = "323534c080";
    Tokens.tok323634c080 = "323634c080";
    Tokens.tok3636c080 = "3636c080";
    Tokens.tok3439c080 = "3439c080";
    Tokens.altEndTag = "</ALT>";
    Tokens.escapeStart = "1b5b";
    Tokens.escapeEnd = "6d";
    Tokens.escapeHide = "1b5b23";
    Tokens.escapeBold = "1b5b316d";
    Tokens.escapeReset = "1b5b326d";
    Tokens.escapeUnderline = "1b5b346d";
    Tokens.fontOpenHex = "3c666f6e7420";
    Tokens.gtHex = "3e";
    Tokens.fontCloseHex = "3c2f666f6e743e";
    Tokens.fadeOpenHex = "3c4641444520";
    Tokens.fadeCloseHex = "3c2f464144453e";
    Tokens.xMark = "x";
    Tokens.hashMark = "#";
    Tokens.dingTag = "<ding>";
    Tokens.typingKey = "TYPING";

    this.serverBuddyCount = 0;
  }

  /**
   * Leaves every collection null and does not set Tokens; only the constructor that takes a
   * controller prepares an instance for signIn.
   */
  public YahooConnection()
  {
  }

  /**
   * Normalizes the login name, records the wanted presence in the shared ChatConfig.imageSize, and
   * opens the main connection. Login continues in onStatus once that session is up.
   */
  public final void signIn(String loginName, String loginPassword, boolean invisible)
  {
    if (loginName.indexOf("@") != -1)
    {
      String domain = loginName.substring(loginName.indexOf("@") + 1, loginName.length());
      if (domain.startsWith("yahoo."))
        this.userName = loginName.substring(0, loginName.indexOf("@"));
      else
        this.userName = loginName;
    }
    else
    {
      this.userName = loginName;
    }
    this.password = loginPassword;
    // Clears a leftover invisible state (4) from an earlier session when this login is visible; an
    // invisible login forces 4.
    if ((ChatConfig.imageSize == 4) && (!invisible))
      ChatConfig.imageSize = 0;
    if (invisible)
      ChatConfig.imageSize = 4;
    this.presenceStatus = ChatConfig.imageSize;
    // Mode 2 is the persistent stream connection used for the protocol; the auxiliary HTTP
    // connections use mode 1.
    this.mainSocket = new PollingConnection(this, (byte)2);
    this.mainSocket.sendRequest(ChatConfig.getYahooServer(), 5050, null);
  }

  /**
   * Builds loginCookie from the hex values that follow tok3539c080 and then reads cookieY and
   * cookieT. On the first call it needs two such values: the first starts loginCookie, and if no
   * second one exists it returns before setting hasTypingInfo, so the next 0055 packet tries
   * again. Any parse failure is printed and leaves the fields partly set.
   */
  private void parseProfileEntry(String packet)
  {
    try
    {
      // Adding 8 skips the eight-character marker itself, so valueStart points at the hex value
      // that ends at the next suffixC080.
      int valueStart = packet.indexOf(Tokens.tok3539c080) + 8;
      int valueEnd = packet.indexOf(Tokens.suffixC080, valueStart);
      StringBuffer buffer = new StringBuffer(100);
      String cookieLine;
      if (this.loginCookie == null)
      {
        cookieLine = new String(HexHtmlCodec.hexToString(packet.substring(valueStart, valueEnd)));
        // Keeps the text up to and including the first ';' and puts '=' after its first character,
        // e.g. "Xvalue; path=/" becomes "X=value;".
        this.loginCookie = buffer.append(cookieLine.substring(0, cookieLine.indexOf(";") + 1)).insert(1, "=").toString();
        buffer.delete(0, buffer.length());
        // The search starts at valueEnd, so the same value is never read twice.
        if ((valueStart = packet.indexOf(Tokens.tok3539c080, valueEnd)) == -1)
          return;
        valueStart += 8;
        valueEnd = packet.indexOf(Tokens.suffixC080, valueStart);
      }
      this.hasTypingInfo = true;
      cookieLine = new String(HexHtmlCodec.hexToString(packet.substring(valueStart, valueEnd)));
      String cookie = buffer.append(cookieLine.substring(0, cookieLine.indexOf(";") + 1)).insert(1, "=").toString();
      buffer.delete(0, buffer.length());
      buffer.append(this.loginCookie).append(cookie);
      this.loginCookie = buffer.toString();
      buffer.delete(0, buffer.length());
      // The loop returns at the cookieT field, so cookieY is set only if its field comes earlier
      // in the packet.
      KeyValueList fields = new KeyValueList(packet);
      int count = fields.size();
      for (int n = 0; n < count; n++)
      {
        if (fields.getName(n).equals("323136"))
        {
          this.cookieY = HexHtmlCodec.hexToUtf8String(fields.getValue(n));
        }
        else if (fields.getName(n).equals("323534"))
        {
          this.cookieT = HexHtmlCodec.hexToUtf8String(fields.getValue(n));
          return;
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Sends an address-book change that sets a buddy's nickname; an empty or blank nickname falls
   * back to the buddy name. The reply comes back on profileSocket and is handled in onData's
   * profileLoaded branch, which updates the label and notifies the client.
   */
  public final void setStatus(String buddyName, String nickname)
  {
    if (this.buddyTable.containsKey(buddyName))
    {
      MenuItem buddy = (MenuItem)this.buddyTable.get(buddyName);
      if (nickname.trim().length() == 0)
        nickname = buddyName;
      // Needs the initial address-book list, because that list supplies the entry positions used
      // below.
      if (!this.profileLoaded)
      {
        UiController.instance.showInfo(Strings.errorPrefix);
        return;
      }
      StringBuffer xml = new StringBuffer();
      xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      xml.append(new StringBuffer().append("<ab k=\"").append(escapeXml(this.userName)).append("\"").append(">\r\n").toString());
      // A position other than -1 means the buddy already has an address-book entry, which is
      // edited by id; otherwise a new entry is added.
      if (buddy.position != -1)
        xml.append(new StringBuffer().append("<ct e=\"1\" id=\"").append(buddy.position).append("\" yi=\"").append(escapeXml(buddyName)).append("\" nn=\"").append(escapeXml(nickname)).append("\" pr=\"0\"/>").append("\r\n").toString());
      else
        xml.append(new StringBuffer().append("<ct a=\"1\" yi=\"").append(escapeXml(buddyName)).append("\" nn=\"").append(escapeXml(nickname)).append("\" />").append("\r\n").toString());
      xml.append("</ab>");
      byte[] body;
      try {
        // Falls back to the platform default encoding if UTF-8 is unavailable.
        body = xml.toString().getBytes("UTF-8");
      }
      catch (Exception localException) {
        body = xml.toString().getBytes();
      }
      this.profileSocket = new PollingConnection(this, (byte)1, true);
      this.profileSocket.setHeader("Cookie", this.loginCookie);
      this.profileSocket.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
      this.profileSocket.setHeader("Cache-Control", "no-cache");
      this.profileSocket.sendData(body);
      // started last: its worker polls at once, and a poll before the body and cookie are queued goes out as a bare GET
      this.profileSocket.sendRequest(ChatConfig.getAddressServer(), 80, "/yab/us?v=XM&prog=ymsgr&.intl=us&sync=1&tags=short&noclear=1&useutf8=1&legenc=codepage-1252");
      xml.delete(0, xml.length());
    }
    else
    {
      UiController.instance.showInfo(Strings.errorPrefix);
    }
  }

  /**
   * Replaces the five XML special characters with entities, e.g. a&"b becomes a&amp;&quot;b; null
   * is returned as null.
   */
  private static String escapeXml(String text)
  {
    if (text == null)
      return null;
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '&':
        escaped.append("&amp;");
        break;
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      case '\'':
        escaped.append("&apos;");
        break;
      default:
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Walks the fields in packet order: a "3635" key opens a group and a "37" key names a buddy.
   * Each buddy is committed only when the next group or buddy key, or the end, arrives, so it
   * joins the latest group seen and takes any ignore flag that appeared after its name. The first
   * buddy key must follow a group key, since groupMembers is null until then.
   */
  private void parseBuddyList(String packet)
  {
    KeyValueList fields = new KeyValueList(packet);
    int count = fields.size();
    String groupName = null;
    String buddyName = null;
    Vector groupMembers = null;
    boolean ignored = false;
    for (int j = 0; j < count; j++)
    {
      String key = fields.getName(j);
      // The pending buddy is committed to the old group before groupName changes; it is then
      // cleared, so it is not added to the new group as well.
      if (key.equals("3635"))
      {
        addBuddyGroupEntry(buddyName, groupName, ignored, groupMembers);
        buddyName = null;
        ignored = false;
        groupName = HexHtmlCodec.hexToUtf8String(fields.getValue(j));
        groupMembers = new Vector(10);
        this.groupBuddies.put(groupName, groupMembers);
      }
      else if (key.equals("37"))
      {
        // Commits the previous buddy before ignored is reset, so a flag seen between two buddy
        // keys belongs to the earlier buddy.
        addBuddyGroupEntry(buddyName, groupName, ignored, groupMembers);
        ignored = false;
        buddyName = HexHtmlCodec.hexToUtf8String(fields.getValue(j));
      }
      else if (key.equals("333031"))
      {
        if (fields.getValue(j).equals("333230"))
          ignored = true;
      }
      else if (key.equals("323431"))
      {
        fields.getValue(j).equals("32");
      }
      else if (key.equals("323233"))
      {
        fields.getValue(j).equals("31");
      }
    }
    // Commits the last buddy, which no following key would otherwise flush.
    addBuddyGroupEntry(buddyName, groupName, ignored, groupMembers);
    // The client receives the group table only when the packet's token field is "00000000".
    if (fields.token.equals("00000000"))
    {
      Hashtable groups = this.groupBuddies;
      this.client.requestStatusRefresh(groups, this);
    }
  }

  /**
   * Adds one buddy-to-group link to both tables. A buddy already in buddyTable only gains the
   * group in its extras; a new buddy gets a MenuItem labelled with its name, its ignore flag in
   * handled, and a one-element group Vector.
   */
  private void addBuddyGroupEntry(String buddyName, String groupName, boolean ignored, Vector groupMembers)
  {
    // A null name is the state before any buddy key has been seen, so nothing is added.
    if (buddyName == null)
      return;
    groupMembers.addElement(buddyName);
    MenuItem buddy = (MenuItem)this.buddyTable.get(buddyName);
    if (buddy != null)
    {
      buddy.extras.addElement(groupName);
    }
    else
    {
      buddy = new MenuItem(buddyName, (Object)"Y", MenuItem.nextId);
      buddy.handled = ignored;
      Vector groups = new Vector(1, 1);
      groups.addElement(groupName);
      String nickname = "";
      if (!"".equals(""))
        buddy.label = nickname;
      else
        buddy.label = buddyName;
      buddy.label = buddyName;
      buddy.extras = groups;
      buddy.setTarget((Object)"Y");
      this.buddyTable.put(buddyName, buddy);
    }
  }

  /**
   * Reads buddy presence from 00f0, 0002 and 00c6 packets and reports each buddy through
   * updateBuddyStatus. Defaults reset for each buddy: 3 (treated there as not online) for 0002 and
   * 0 otherwise. Status fields between one "37" key and the next change that buddy's state and
   * text. After the first call it also requests the address book once.
   */
  private void parseContactList(String packet)
  {
    int state;
    String buddyName = null;
    KeyValueList fields = new KeyValueList(packet);
    int count = fields.size();
    // A 0002 packet is also given to LoginRequest to parse, besides the buddy fields read here.
    if (fields.code.equals(Tokens.svc0002))
    {
      state = 3;
      LoginRequest request = new LoginRequest(this);
      request.parseResponse(packet);
    }
    else
    {
      state = 0;
    }
    String statusText = null;
    for (int k = 0; k < count; k++)
    {
      String key = fields.getName(k);
      String value;
      // A new buddy key flushes the previous buddy with the state and text gathered for it, then
      // restores the defaults.
      if (key.equals("37"))
      {
        if (buddyName != null)
        {
          updateBuddyStatus(buddyName, (byte)state, statusText);
          if (fields.code.equals(Tokens.svc0002))
            state = 3;
          else
            state = 0;
          statusText = null;
        }
        buddyName = HexHtmlCodec.hexToString(fields.getValue(k));
      }
      else if (key.equals("3130"))
      {
        value = fields.getValue(k);
        // Value char2d31 gives state 3; char39, char32, char36 and char31 give state 1 with their
        // own text; char34 changes only the text.
        if (value.equals(Tokens.char2d31))
        {
          state = 3;
        }
        else if (value.equals(Tokens.char39))
        {
          state = 1;
          statusText = Strings.statusAwayText;
        }
        else if (value.equals(Tokens.char32))
        {
          state = 1;
          statusText = Strings.statusBusyText;
        }
        else if (value.equals(Tokens.char34))
        {
          statusText = Strings.statusIdleText;
        }
        else if (value.equals(Tokens.char36))
        {
          state = 1;
          statusText = Strings.statusOfflineText;
        }
        else if (value.equals(Tokens.char31))
        {
          state = 1;
          statusText = Strings.statusInvisibleText;
        }
      }
      else if (key.equals("3139"))
      {
        // A "3139" field replaces any text chosen from the status value, whichever of the two
        // comes later.
        statusText = HexHtmlCodec.hexToUtf8String(fields.getValue(k));
      }
      else if (key.equals("3437"))
      {
        // A "3437" field overrides the state with 1, 2 or 0; other values leave it unchanged.
        System.out.println("Key 47 .....");
        if (fields.getValue(k).equals("31"))
          state = 1;
        else if (fields.getValue(k).equals("32"))
          state = 2;
        else if (fields.getValue(k).equals("30"))
          state = 0;
      }
    }
    // Flushes the last buddy, which has no following "37" key.
    if (buddyName != null)
    {
      updateBuddyStatus(buddyName, (byte)state, statusText);
      fields.code.equals(Tokens.svc0002);
    }

    // ask the nickname servlet for the address book once per session
    if (!this.hasContactsLoaded)
    {
      this.hasContactsLoaded = true;
      String host = "address.yahoo.com";
      // The path and cookie are URL-encoded because they travel as query parameters to the
      // servlet, which makes the request on to the host named in host. The response is read in
      // onData with profileLoaded still false.
      String path = StringUtil.urlEncode("/yab/us?v=XM&prog=ymsgr&useutf8=1");
      String cookie = StringUtil.urlEncode(this.loginCookie);
      StringBuffer url = new StringBuffer(100);
      url.append(Endpoints.baseUrl);
      url.append("/YahooServlet/servlet/YahooNicknameServlet?method=GET");
      url.append("&host=").append(host);
      url.append("&url=").append(path);
      url.append("&cookie=").append(cookie);
      url.append("&host=").append(host);
      url.append("&servletversion=2");
      this.profileSocket = new PollingConnection(this, (byte)1, true);
      this.profileSocket.setHeader("Cookie", this.loginCookie);
      this.profileSocket.sendRequest(url.toString(), 80, null);
      url.delete(0, url.length());
    }
  }

  /**
   * Action codes in use here: 0 after a buddy leaves, 2 after an add, 3 after a nickname change.
   */
  private void notifyGroupChange(String buddyName, Vector groups, int action)
  {
    this.client.requestListAction(buddyName, groups, action, this);
  }

  /**
   * Characters 24..31 of the hex packet are the four-byte status field of the header laid out by
   * buildPacket; the packet must be at least 32 characters long or charAt throws.
   */
  private static String extractStatusCode(String packet)
  {
    StringBuffer code = new StringBuffer(9);
    code.append(packet.charAt(24));
    code.append(packet.charAt(25));
    code.append(packet.charAt(26));
    code.append(packet.charAt(27));
    code.append(packet.charAt(28));
    code.append(packet.charAt(29));
    code.append(packet.charAt(30));
    code.append(packet.charAt(31));
    return code.toString();
  }

  /**
   * Sends a chat message in pieces of at most 750 characters, one packet each, so 1600 characters
   * go out as 750, 750 and 100. The do-while sends one packet even for empty text. Any failure,
   * including a call before onStatus has created friendListRequest, shows the error notice.
   */
  public final void connect(String recipient, String text, boolean bold, boolean italic, boolean underline, String fontColor)
  {
    try
    {
      // Rebuilds the string from its UTF-8 bytes with the platform default charset, so the 750
      // limit counts characters of that decoded form.
      text = new String(text.getBytes("UTF-8"));
      int moreChunks = 1;
      do
      {
        String chunk;
        if (text.length() > 750)
        {
          chunk = text.substring(0, 750);
          text = text.substring(750);
        }
        else
        {
          chunk = text;
          moreChunks = 0;
        }
        chunk = HexHtmlCodec.markersToHtml(chunk);
        this.friendListRequest.setMessageData(this.userName, recipient, chunk, bold, italic, underline, fontColor, this.salt);
        byte[] packet;
        // A null packet from the builder is skipped without error.
        if ((packet = this.friendListRequest.buildPacket()) != null)
          this.mainSocket.sendData(packet);
      }
      while (moreChunks != 0);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      UiController.instance.showInfo(Strings.errorPrefix);
    }
  }

  /**
   * Collects buddy names from a profile packet that has been decoded from hex to text. The
   * separator is suffixC080 decoded, two characters long. A count field sets serverBuddyCount, and
   * names after "7"+separator markers are gathered until that many are known. Each name must
   * already be in buddyTable; an unknown name throws, and the catch prints it and ends the scan.
   */
  private void parseContactProfile(String packet)
  {
    try
    {
      String separator = new String(HexHtmlCodec.hexToString(Tokens.suffixC080));
      String text = new String(HexHtmlCodec.hexToString(packet));
      int countEnd = 0;
      // Adding 5 skips "243" plus the two-character separator, landing on the count digits.
      int countStart = text.indexOf("243".concat(separator));
      if (countStart != -1)
        countStart += 5;
      if (packet.indexOf(Tokens.tok323433c080) != -1)
      {
        countEnd = text.indexOf(separator, countStart);
        this.serverBuddyCount = Integer.parseInt(text.substring(countStart, countEnd));
      }
      String buddyMarker = "7".concat(separator);
      String pendingMarker = "223".concat(separator);
      int buddyStart;
      // With no count field, the scan starts at the first "223" marker; if that is also missing,
      // indexOf gets -1, which String treats as 0.
      if (countStart != -1)
        buddyStart = text.indexOf(buddyMarker, countEnd + 2);
      else
        buddyStart = text.indexOf(buddyMarker, text.indexOf(pendingMarker));
      // Runs only while fewer names are known than serverBuddyCount, so nothing is collected until
      // some packet has supplied a count.
      while ((this.onlineBuddyNames.size() < this.serverBuddyCount) && (buddyStart != -1))
      {
        // Adding 3 skips "7" plus the separator.
        int nameEnd = text.indexOf(separator, buddyStart + 3);
        String buddyName = text.substring(buddyStart + 3, nameEnd);
        buddyStart = text.indexOf(buddyMarker, nameEnd + 2);
        this.onlineBuddyNames.addElement(buddyName);
        ((MenuItem)this.buddyTable.get(buddyName)).setIconName(Strings.defaultGroupName);
        // Stops once no "223" marker follows the current name.
        if (text.indexOf(pendingMarker, nameEnd) == -1)
          return;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public final byte getClientType()
  {
    return this.presenceStatus;
  }

  /**
   * Returns the ChatConfig label for "Y", the same value setClientType sends as its status
   * message.
   */
  public final String getPassword()
  {
    return ChatConfig.getProtocolLabel("Y");
  }

  /**
   * Sends a status-message update; null or empty text is passed through unchanged, and a failed
   * re-encoding keeps the original text.
   */
  public final void removeGroup(String statusMessage)
  {
    if ((statusMessage != null) && (statusMessage.length() > 0))
      try
      {
        statusMessage = new String(statusMessage.getBytes("UTF-8"));
      }
      catch (Exception localException)
      {
      }
    LoginRequest request = new LoginRequest(this);
    // Visibility comes from presenceStatus (4 means not visible) and the busy flag from
    // isAvailable.
    request.setRequest(this.presenceStatus != 4, statusMessage, this.isAvailable, false);
    byte[] packet;
    if ((packet = request.buildRequest()) != null)
      this.mainSocket.sendData(packet);
  }

  /**
   * Sends a 00d6 packet to the buddy with no text and the final flag true; renameContact's deny
   * branch sends the same service with flag false and a notice.
   */
  private void sendTypingNotice(String buddyName)
  {
    LoginSession session = new LoginSession(this.cookieY, this.cookieT);
    session.configure(this.userName, buddyName, null, null, null, this.salt, Tokens.svc00d6, true);
    byte[] packet;
    if ((packet = session.encode()) != null)
      this.mainSocket.sendData(packet);
  }

  /**
   * Handles 00d6 and 000f packets. Session id "00000001" carries a "13" field: "1" only drops the
   * buddy from onlineBuddyNames, while "2" removes the buddy from every table and group and tells
   * the client. Session id "00000003" asks the client to start its login handling for the buddy.
   * Parse errors are dropped silently.
   */
  private void handleBuddyRemoval(String packet)
  {
    try
    {
      LoginSession session = new LoginSession(this.cookieY, this.cookieT);
      session.parse(packet);
      String buddyName = session.getUserName();
      if (session.getSessionId().equals(Tokens.idOne))
      {
        String rest = packet.substring(packet.indexOf(Tokens.tok3133c080) + 8);
        String response;
        // The value after tok3133c080 is decoded from hex and compared as text.
        if ((response = new String(HexHtmlCodec.hexToString(rest.substring(0, rest.indexOf(Tokens.suffixC080))))).equals("1"))
        {
          this.onlineBuddyNames.removeElement(buddyName);
        }
        else if (response.equals("2"))
        {
          // The MenuItem is read before it is removed, because its groups and label are still
          // needed for cleanup and notification.
          this.onlineBuddyNames.removeElement(buddyName);
          MenuItem buddy = (MenuItem)this.buddyTable.get(buddyName);
          Vector groups = buddy.extras;
          String nickname = buddy.label;
          this.buddyTable.remove(buddyName);
          Enumeration groupNames = groups.elements();
          while (groupNames.hasMoreElements())
          {
            String groupName = (String)groupNames.nextElement();
            if (this.groupBuddies.containsKey(groupName))
            {
              Vector members = (Vector)this.groupBuddies.get(groupName);
              members.removeElement(buddyName);
              // A group left empty is removed, so groupBuddies never keeps an empty member list
              // from this path.
              if (members.isEmpty())
                this.groupBuddies.remove(groupName);
            }
          }
          this.client.requestGmailAction(nickname, this);
          notifyGroupChange(buddyName, groups, 0);
        }
      }
      else if (session.getSessionId().equals("00000003"))
      {
        // Reached only for session id "00000003"; other ids fall through to clear.
        this.client.requestLogin(buddyName, this);
      }
      session.clear();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Sends one 0084 removal per group the buddy is in and changes no local table. The 0084 replies
   * in onData call removeBuddyFromGroup, which does the local cleanup. The buddy must be in
   * buddyTable or the lookup throws.
   */
  public final void removeContact(String buddyName)
  {
    Vector groups;
    if ((groups = ((MenuItem)this.buddyTable.get(buddyName)).extras).size() >= 1)
    {
      for (int i = 0; i < groups.size(); i++)
      {
        String groupName = groups.elementAt(i).toString();
        LoginSession session = new LoginSession(this.cookieY, this.cookieT);
        session.configure(this.userName, buddyName, null, groupName, null, this.salt, Tokens.svc0084, true);
        byte[] packet;
        if ((packet = session.encode()) != null)
        {
          this.mainSocket.sendData(packet);
        }
      }
    }
  }

  /**
   * Adds a buddy to a group locally and, for a buddy not yet known, asks the server with a 0083
   * packet carrying the group and an invitation text. A known buddy only gains the group locally,
   * with no packet. The client is told with action 2 either way.
   */
  public final void addContact(String buddyName, String groupName, String paramString3)
  {
    MenuItem buddy;
    if (buddyName.indexOf("@") != -1)
    {
      String domain = buddyName.substring(buddyName.indexOf("@") + 1, buddyName.length());
      if (domain.startsWith("yahoo."))
      {
        buddyName = buddyName.substring(0, buddyName.indexOf("@"));
      }
    }

    // A new buddy is shown with the pending icon until the 0083 reply in onData confirms or rolls
    // back the add.
    if (!this.buddyTable.containsKey(buddyName))
    {
      this.onlineBuddyNames.addElement(buddyName);
      buddy = new MenuItem(buddyName, (Object)"Y", MenuItem.nextId);
      buddy.setTarget((Object)"Y");
      buddy.label = buddyName;
      buddy.extras.addElement(groupName);
      buddy.setIconName(Strings.defaultGroupName);
      this.buddyTable.put(buddyName, buddy);
      LoginSession session = new LoginSession(this.cookieY, this.cookieT);
      StringBuffer message = new StringBuffer();
      message.append(Strings.addPrefixText).append(this.userName).append(Strings.addSuffixText);
      session.configure(this.userName, buddyName, null, groupName, message.toString(), this.salt, Tokens.svc0083, true);
      byte[] packet;
      if ((packet = session.encode()) != null)
        this.mainSocket.sendData(packet);
    }
    else
    {
      buddy = (MenuItem)this.buddyTable.get(buddyName);
      buddy.setTarget((Object)"Y");
      buddy.extras.addElement(groupName);
    }

    // Creates the group's Vector on first use; otherwise appends to the existing one.
    if (this.groupBuddies.containsKey(groupName))
    {
      ((Vector)this.groupBuddies.get(groupName)).addElement(buddyName);
    }
    else if (!this.groupBuddies.containsKey(groupName))
    {
      Vector members = new Vector();
      members.addElement(buddyName);
      this.groupBuddies.put(groupName, members);
    }
    notifyGroupChange(buddyName, buddy.extras, 2);
  }

  /**
   * Returns the live name-to-MenuItem table itself, so callers see later changes.
   */
  public final Hashtable getGroups()
  {
    return this.buddyTable;
  }

  /**
   * Returns the live group-to-members table itself.
   */
  public final Hashtable getContacts()
  {
    return this.groupBuddies;
  }

  /**
   * Marks the instance closed and clears and nulls the collections and builders; mainSocket is
   * left open. Because isClosed stays set, a later onStatus on the main session sends no login
   * packet.
   */
  public final void setConnected(boolean paramBoolean)
  {
    this.isClosed = true;
    try
    {
      if (this.buddyTable != null)
      {
        this.buddyTable.clear();
        this.buddyTable = null;
      }
      if (this.groupBuddies != null)
      {
        this.groupBuddies.clear();
        this.groupBuddies = null;
      }
      if (this.pendingGroupNames != null)
      {
        this.pendingGroupNames.removeAllElements();
        this.pendingGroupNames = null;
      }
      if (this.onlineBuddyNames != null)
      {
        this.onlineBuddyNames.removeAllElements();
        this.onlineBuddyNames = null;
      }
      if (this.ignoreList != null)
      {
        this.ignoreList.removeAllElements();
        this.ignoreList = null;
      }
      if (this.messageBuffer != null)
      {
        this.messageBuffer.delete(0, this.messageBuffer.length());
        this.messageBuffer = null;
      }
      if (this.friendListRequest != null)
      {
        this.friendListRequest.clear();
        this.friendListRequest = null;
      }
      if (this.groupRequest != null)
      {
        this.groupRequest.releaseResources();
        this.groupRequest = null;
      }
      if (this.packetParser != null)
      {
        this.packetParser.release();
        this.packetParser = null;
      }
      this.serverBuddyCount = 0;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Full shutdown despite its name. It closes mainSocket, releases and nulls the builders and
   * collections (groupBuddies is only cleared), and nulls most of the shared Tokens strings. It
   * always returns true, and any exception during teardown is ignored.
   */
  public final boolean isLoggedIn()
  {
    try
    {
      this.loginRequest = null;
      if (this.mainSocket != null)
      {
        this.mainSocket.close();
        this.mainSocket = null;
      }

      if (this.friendListRequest != null)
      {
        this.friendListRequest.clear();
        this.friendListRequest = null;
      }
      if (this.packetParser != null)
      {
        this.packetParser.release();
        this.packetParser = null;
      }
      if (this.groupRequest != null)
      {
        this.groupRequest.releaseResources();
        this.groupRequest = null;
      }
      this.statusRequest = null;
      if (this.groupBuddies != null)
        this.groupBuddies.clear();
      if (this.buddyTable != null)
      {
        this.buddyTable.clear();
        this.buddyTable = null;
      }
      if (this.ignoreList != null)
      {
        this.ignoreList.removeAllElements();
        this.ignoreList = null;
      }
      if (this.onlineBuddyNames != null)
      {
        this.onlineBuddyNames.removeAllElements();
        this.onlineBuddyNames = null;
      }
      if (this.pendingGroupNames != null)
      {
        this.pendingGroupNames.removeAllElements();
        this.pendingGroupNames = null;
      }
      if (this.messageBuffer != null)
      {
        this.messageBuffer.delete(0, this.messageBuffer.length());
        this.messageBuffer = null;
      }

      // These statics are shared, so after this every instance compares packets against null. Not
      // all are nulled; for example svc00f1 and svc00f0 stay set.
      Tokens.escapeStart = null;
      Tokens.escapeEnd = null;
      Tokens.escapeHide = null;
      Tokens.escapeBold = null;
      Tokens.escapeReset = null;
      Tokens.escapeUnderline = null;
      Tokens.fontOpenHex = null;
      Tokens.gtHex = null;
      Tokens.fontCloseHex = null;
      Tokens.fadeOpenHex = null;
      Tokens.fadeCloseHex = null;
      Tokens.xMark = null;
      Tokens.hashMark = null;
      Tokens.dingTag = null;
      Tokens.typingKey = null;
      Tokens.zeroId = null;
      Tokens.zeroSessionId = null;
      Tokens.idOne = null;
      Tokens.char31 = null;
      Tokens.idFive = null;
      Tokens.suffixC080 = null;
      Tokens.ymsgUpper = null;
      Tokens.ymsgLower = null;
      Tokens.svc0010 = null;
      Tokens.svc0001 = null;
      Tokens.svc0012 = null;
      Tokens.svc0002 = null;
      Tokens.svc0006 = null;
      Tokens.svc0011 = null;
      Tokens.svc0015 = null;
      Tokens.svc0018 = null;
      Tokens.svc0019 = null;
      Tokens.svc001a = null;
      Tokens.svc001b = null;
      Tokens.svc000b = null;
      Tokens.svc004b = null;
      Tokens.svc001c = null;
      Tokens.svc001d = null;
      Tokens.svc000f = null;
      Tokens.svc0054 = null;
      Tokens.svc0055 = null;
      Tokens.svc0057 = null;
      Tokens.svc0083 = null;
      Tokens.svc0084 = null;
      Tokens.svc0085 = null;
      Tokens.svc0089 = null;
      Tokens.svc00c6 = null;
      Tokens.svc00d6 = null;
      Tokens.svc00e7 = null;
      Tokens.tok30c080 = null;
      Tokens.tok31c080 = null;
      Tokens.tok33c080 = null;
      Tokens.tok34c080 = null;
      Tokens.tok35c080 = null;
      Tokens.tok37c080 = null;
      Tokens.tok3133c080 = null;
      Tokens.tok3134c080 = null;
      Tokens.tok3530c080 = null;
      Tokens.tok3532c080 = null;
      Tokens.tok3534c080 = null;
      Tokens.tok3536c080 = null;
      Tokens.tok3533c080 = null;
      Tokens.tok3537c080 = null;
      Tokens.tok3539c080 = null;
      Tokens.tok3635c080 = null;
      Tokens.tok3838c080 = null;
      Tokens.tok323136c080 = null;
      Tokens.tok323233c080 = null;
      Tokens.tok323234c080 = null;
      Tokens.tok323433c080 = null;
      Tokens.tok323534c080 = null;
      Tokens.tok323634c080 = null;
      Tokens.tok3636c080 = null;
      Tokens.tok3439c080 = null;
      Tokens.altEndTag = null;

      this.serverBuddyCount = 0;
    }
    catch (Exception localException)
    {
    }
    return true;
  }

  public final String getAccountName()
  {
    return this.userName;
  }

  /**
   * Returns the password given to signIn.
   */
  public final String getStatusText()
  {
    return this.password;
  }

  public final String getHost()
  {
    return this.userName;
  }

  /**
   * Answers an authorization request from a buddy. acceptAndAdd also adds the buddy to groupName
   * through addContact, and deny sends the notice text with the flag false. Any other response
   * value sends nothing.
   */
  public final void renameContact(String buddyName, String response, String groupName)
  {
    if (response.equals(ResponseAction.accept))
    {
      sendTypingNotice(buddyName);
      return;
    }
    if (response.equals(ResponseAction.acceptAndAdd))
    {
      sendTypingNotice(buddyName);
      addContact(buddyName, groupName, buddyName);
      return;
    }
    if (response.equals(ResponseAction.deny))
    {
      LoginSession session = new LoginSession(this.cookieY, this.cookieT);
      session.configure(this.userName, buddyName, null, null, Strings.noticeText, this.salt, Tokens.svc00d6, false);
      byte[] packet;
      if ((packet = session.encode()) != null)
        this.mainSocket.sendData(packet);
    }
  }

  public final void sendConnected(String sender, String text, boolean bold, boolean italic, boolean underline, String textColor)
  {
    this.client.requestAccountLogin(sender, text, this, bold, italic, underline, textColor);
  }

  /**
   * Sends text to the conference linked to chatId, addressed to that conference's joined list, as
   * service 001d. chatId must map to a conference: a null id makes Hashtable.get throw, and
   * nothing here catches it.
   */
  public final void reconnect(String chatId, String text, boolean bold, boolean italic, boolean underline, String fontColor)
  {
    try
    {
      text = new String(text.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }

    String conferenceId = findGroupName(chatId);
    Vector joined = (Vector)this.groupRequest.getContacts().get(conferenceId);
    this.groupRequest.setupFull(null, joined, conferenceId, this.userName, Tokens.svc001d, this.salt, text, bold, italic, underline, fontColor);
    byte[] packet;
    if ((packet = this.groupRequest.toBytes()) != null)
      this.mainSocket.sendData(packet);
  }

  public final void sendImMessage(String chatId, String text, String sender, boolean bold, boolean italic, boolean underline, String textColor)
  {
    this.client.requestMessageSend(chatId, sender, text, bold, italic, underline, textColor, this);
  }

  /**
   * Invites buddies to the conference linked to chatId. ServerMessage keeps three tables keyed by
   * conference id: getGroups holds invited names, getContacts holds joined names, and
   * getAttributes holds the chat id. A chat with no conference gets a new one and a 0018 packet;
   * an existing one gains the invitees and is sent as 001c.
   */
  public final void addContactsToGroup(String chatId, Vector invitees)
  {
    try
    {
      String conferenceId;
      if ((conferenceId = findGroupName(chatId)) == null)
      {
        // New conference ids are the user name, a dash and ServerMessage.generateId().
        String newConferenceId = this.userName.concat("-").concat(ServerMessage.generateId());
        this.groupRequest.getGroups().put(newConferenceId, invitees);
        this.groupRequest.getContacts().put(newConferenceId, new Vector());
        this.groupRequest.getAttributes().put(newConferenceId, chatId);
        this.groupRequest.setup(invitees, null, newConferenceId, this.userName, Tokens.svc0018, this.salt, null);
        byte[] packet;
        if ((packet = this.groupRequest.toBytes()) != null)
          this.mainSocket.sendData(packet);
      }
      else
      {
        // The merged invited list is read back after addGroupMembers so the packet carries both
        // old and new invitees.
        this.groupRequest.addGroupMembers(conferenceId, invitees);
        Vector invited = (Vector)this.groupRequest.getGroups().get(conferenceId);
        Vector joined = (Vector)this.groupRequest.getContacts().get(conferenceId);
        this.groupRequest.setup(invited, joined, conferenceId, this.userName, Tokens.svc001c, this.salt, null);
        byte[] packet;
        if ((packet = this.groupRequest.toBytes()) != null)
          this.mainSocket.sendData(packet);
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Passes the controller an event map holding a CE code, the chat id and the buddy name; logOff
   * and sendConferenceInvite build the same map with other codes.
   */
  public final void createGroup(String chatId, String buddyName)
  {
    Hashtable event = new Hashtable();
    event.put("CE", "J");
    event.put("MCID", chatId);
    event.put("BN", buddyName);
    this.client.requestWithSessionId(event, this);
  }

  public final void logOff(String chatId, String buddyName)
  {
    Hashtable event = new Hashtable();
    event.put("CE", "D");
    event.put("MCID", chatId);
    event.put("BN", buddyName);
    this.client.requestWithSessionId(event, this);
  }

  public final void sendConferenceInvite(String chatId, String buddyName)
  {
    Hashtable event = new Hashtable();
    event.put("CE", "L");
    event.put("MCID", chatId);
    event.put("BN", buddyName);
    this.client.requestWithSessionId(event, this);
  }

  /**
   * Leaves the conference linked to chatId by sending 001b to its joined list, then forgets all
   * three of its table entries. The packet is built first because setup needs the joined list that
   * is removed afterwards.
   */
  public final void createGroup(String chatId)
  {
    try
    {
      String conferenceId = findGroupName(chatId);
      this.groupRequest.setup(null, (Vector)this.groupRequest.getContacts().get(conferenceId), conferenceId, this.userName, Tokens.svc001b, this.salt, null);
      byte[] packet;
      if ((packet = this.groupRequest.toBytes()) != null)
        this.mainSocket.sendData(packet);
      this.groupRequest.getAttributes().remove(conferenceId);
      this.groupRequest.getContacts().remove(conferenceId);
      this.groupRequest.getGroups().remove(conferenceId);
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Records an incoming conference invitation and reports it to the client with CE "I". The host
   * is appended to the caller's members Vector itself, so the host counts among the invited names.
   */
  public final void addConference(String conferenceId, String host, Vector members, Vector joinedLabels)
  {
    members.addElement(host);
    this.groupRequest.getContacts().put(conferenceId, joinedLabels);
    this.groupRequest.getGroups().put(conferenceId, members);
    Hashtable event = new Hashtable();
    event.put("CE", "I");
    event.put("SCID", conferenceId);
    event.put("BN", host);
    this.client.requestWithSessionId(event, this);
  }

  /**
   * Accepts a conference invitation. It links the conference to chatId, sends 0019 listing joined
   * then invited members, and moves the host from invited to joined.
   */
  public final void moveContact(String chatId, String conferenceId, String host)
  {
    Vector members = new Vector();
    this.groupRequest.getAttributes().put(conferenceId, chatId);
    Vector joined = (Vector)this.groupRequest.getContacts().get(conferenceId);
    Vector invited = (Vector)this.groupRequest.getGroups().get(conferenceId);
    int i = 0;
    int count;
    String member;
    // members are sent as "id:nickname"
    if (joined != null)
    {
      count = joined.size();
      for (i = 0; i < count; i++)
      {
        // Bare ids get ":" and the buddy's label, or the id again if unknown, e.g. "ann" with
        // label "Ann S" becomes "ann:Ann S" and unknown "zed" becomes "zed:zed"; entries already
        // holding ':' pass as they are.
        member = joined.elementAt(i).toString();
        if (member.indexOf(":") == -1)
        {
          MenuItem buddy;
          if ((buddy = findBuddy(member)) != null)
            member = member.concat(":").concat(buddy.label);
          else
            member = member.concat(":").concat(member);
        }
        members.addElement(member);
      }
    }
    if (invited != null)
    {
      count = invited.size();
      for (i = 0; i < count; i++)
      {
        member = invited.elementAt(i).toString();
        if (member.indexOf(":") == -1)
        {
          MenuItem buddy;
          if ((buddy = findBuddy(member)) != null)
            member = member.concat(":").concat(buddy.label);
          else
            member = member.concat(":").concat(member);
        }
        members.addElement(member);
      }
    }
    this.groupRequest.setup(members, null, conferenceId, this.userName, Tokens.svc0019, this.salt, null);
    byte[] packet;
    if ((packet = this.groupRequest.toBytes()) != null) {
      this.mainSocket.sendData(packet);
    }
    // The host is moved only if it is still in the invited list, so a second call does not add it
    // to joined twice.
    if ((invited != null) && (invited.contains(host)))
    {
      invited.removeElement(host);
      joined = (Vector)this.groupRequest.getContacts().get(conferenceId);
      MenuItem buddy;
      if ((buddy = findBuddy(host)) != null)
        member = host.concat(":").concat(buddy.label);
      else
        member = host.concat(":").concat(host);
      joined.addElement(member);
    }
  }

  /**
   * Sends 001a with the invited list, then removes the invited and joined lists for the
   * conference.
   */
  public final void renameGroup(String conferenceId, String paramString2)
  {
    Vector invited = (Vector)this.groupRequest.getGroups().get(conferenceId);
    this.groupRequest.setup(invited, null, conferenceId, this.userName, Tokens.svc001a, this.salt, null);
    byte[] packet;
    if ((packet = this.groupRequest.toBytes()) != null)
      this.mainSocket.sendData(packet);
    this.groupRequest.getGroups().remove(conferenceId);
    this.groupRequest.getContacts().remove(conferenceId);
  }

  /**
   * Reverse lookup: scans getAttributes for the conference id whose stored chat id equals chatId.
   * It returns the first match, or null when there is none or an exception occurs, e.g. before
   * onStatus when groupRequest is null.
   */
  private String findGroupName(String chatId)
  {
    try
    {
      Enumeration conferenceIds = this.groupRequest.getAttributes().keys();
      while (conferenceIds.hasMoreElements())
      {
        String conferenceId = conferenceIds.nextElement().toString();
        if ((conferenceId != null) && (this.groupRequest.getAttributes().get(conferenceId).equals(chatId)))
          return conferenceId;
      }
      return null;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  /**
   * Returns the joined list of the conference linked to chatId, or null if the chat has no
   * conference.
   */
  public final Vector getGroupContacts(String chatId)
  {
    String conferenceId;
    if ((conferenceId = findGroupName(chatId)) == null)
      return null;
    Hashtable joined;
    if ((joined = this.groupRequest.getContacts()) != null)
      return (Vector)joined.get(conferenceId);
    return null;
  }

  /**
   * Sends the logoff packet built with the session salt; a failure, such as a call before onStatus
   * has created logoffRequest, is ignored.
   */
  public final void disconnect()
  {
    try
    {
      this.logoffRequest.setPath(this.salt);
      byte[] packet;
      if ((packet = this.logoffRequest.toBytes()) != null)
        this.mainSocket.sendData(packet);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Forwards a buddy's typing state, read from a 004b notice in onData, to the client.
   */
  private void setBlockedRequest(String buddyName, boolean typing)
  {
    this.client.requestPresenceChange(buddyName, typing, this);
  }

  /**
   * Sends a SignOnPacket built from salt, the buddy name, the user name and the flag; failures are
   * ignored.
   */
  public final void setContactBlocked(String buddyName, boolean typing)
  {
    try
    {
      this.statusRequest.setCredentials(this.salt, buddyName, this.userName, typing);
      byte[] packet;
      if ((packet = this.statusRequest.toBytes()) != null)
        this.mainSocket.sendData(packet);
    }
    catch (Exception e) {
    }
  }

  /**
   * Moves the account to a new presence. Status 4 sends an invisible request; leaving 4 first
   * sends a ping packet. Then 0 sends available, 1 sends busy and 5 sends idle, each with the
   * ChatConfig label as message. Other values send nothing beyond a possible ping but are still
   * stored, e.g. going from 4 to 1 sends the ping, then the busy request, and leaves
   * presenceStatus at 1.
   */
  public final void setClientType(byte status)
  {
    System.out.println(new StringBuffer().append("YAHoo setPresenceStatus called:").append(status).toString());
    String statusMessage = ChatConfig.getProtocolLabel("Y");
    LoginRequest request = new LoginRequest(this);
    System.out.println(new StringBuffer().append("YAHoo setPresenceStatus called:").append(status).append(" t_statusMsg: ").append(statusMessage).toString());
    // Only statuses 1 and 2 count as available for later removeGroup calls.
    if ((status == 1) || (status == 2))
      this.isAvailable = true;
    else
      this.isAvailable = false;
    if (status == 4)
    {
      System.out.println("Invisible called");
      request.setRequest(false, null, false, false);
      this.mainSocket.sendData(request.buildRequest());
    }
    else
    {
      if (this.presenceStatus == 4)
      {
        System.out.println("sending visible packet");
        this.mainSocket.sendData(request.buildPingRequest());
      }
      if (status == 0)
      {
        System.out.println("available called");
        request.setRequest(true, statusMessage, false, false);
        this.mainSocket.sendData(request.buildRequest());
      }
      else if (status == 1)
      {
        System.out.println("busy called");
        request.setRequest(true, statusMessage, true, false);
        this.mainSocket.sendData(request.buildRequest());
      }
      else if (status == 5)
      {
        System.out.println("idle called");
        request.setRequest(true, statusMessage, false, true);
        this.mainSocket.sendData(request.buildRequest());
      }
    }
    // Stored last, so the check above still sees the previous status.
    this.presenceStatus = status;
  }

  /**
   * Stores the new state on the buddy and reports it to the client. changed is true when
   * online/offline differs from the buddy's previous hasType(), e.g. a buddy whose hasType() is
   * true and who now gets state 3 gives changed true. The buddy must be known or the lookup result
   * is null and the call throws.
   */
  private void updateBuddyStatus(String buddyName, byte state, String statusText)
  {
    MenuItem buddy = findBuddy(buddyName);
    boolean online = false;
    if (state != 3)
      online = true;
    boolean changed = online ^ buddy.hasType();
    buddy.status = state;
    this.client.requestContactAction(buddyName, state, statusText, this, changed, buddy.label);
  }

  /**
   * Returns the protocol key "Y" used in every callback to the controller.
   */
  public final Object getSession()
  {
    return "Y";
  }

  /**
   * Closes the main connection and releases the builders like isLoggedIn, but only empties the
   * collections and leaves the Tokens strings set. A later signIn and onStatus can therefore run
   * on this instance; isClosed is left as it was.
   */
  public final void sync()
  {
    try
    {
      this.loginRequest = null;
      if (this.mainSocket != null)
      {
        this.mainSocket.close();
        this.mainSocket = null;
      }

      if (this.friendListRequest != null)
      {
        this.friendListRequest.clear();
        this.friendListRequest = null;
      }
      if (this.packetParser != null)
      {
        this.packetParser.release();
        this.packetParser = null;
      }
      if (this.groupRequest != null)
      {
        this.groupRequest.releaseResources();
        this.groupRequest = null;
      }
      this.statusRequest = null;
      if (this.groupBuddies != null)
        this.groupBuddies.clear();
      if (this.buddyTable != null)
        this.buddyTable.clear();
      if (this.ignoreList != null)
        this.ignoreList.removeAllElements();
      if (this.onlineBuddyNames != null)
        this.onlineBuddyNames.removeAllElements();
      if (this.pendingGroupNames != null)
        this.pendingGroupNames.removeAllElements();
      if (this.messageBuffer != null)
        this.messageBuffer.delete(0, this.messageBuffer.length());
      this.isAvailable = false;
      this.serverBuddyCount = 0;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * mainSocket must be open; the client is told the service failed with the given reason.
   */
  public final void closeWithError(String reason)
  {
    this.mainSocket.close();
    this.mainSocket = null;
    this.client.reportServiceFailure("Y", reason);
  }

  private void sendLoginFailure() {
    this.client.endSession("Y", Strings.loginFailedText);
  }

  /**
   * Returns the MenuItem for a name, or null for an unknown name; callers in onData and
   * updateBuddyStatus rely on the name being known.
   */
  final MenuItem findBuddy(String buddyName)
  {
    if (this.buddyTable.containsKey(buddyName))
      return (MenuItem)this.buddyTable.get(buddyName);
    return null;
  }

  public final boolean isConnected()
  {
    return true;
  }

  public final void flush()
  {
  }

  /**
   * Called when a connection's session opens. For the main session it builds the request objects
   * and sends the first login packet with the user name, unless setConnected has closed the
   * instance. For an auxiliary session it marks that connection pending.
   */
  public final void onStatus(int sessionId)
  {
    if (this.mainSocket.getSessionId() == sessionId)
    {
      if (!this.isClosed)
      {
        // Builders are recreated on every main-session start, so a reconnect gets fresh parser
        // state.
        this.packetParser = new ChunkSplitter();
        this.loginRequest = new RequestPacket();
        this.friendListRequest = new MessageParser(this);
        this.groupRequest = new ServerMessage(this);
        this.logoffRequest = new PathRecord();
        this.statusRequest = new SignOnPacket();
        this.client.notifyStatus("Y", Strings.loginText);
        this.loginRequest.setPayload(this.userName, true);
        byte[] packet;
        if ((packet = this.loginRequest.serialize()) != null)
          this.mainSocket.sendData(packet);
      }
    }
    else if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == sessionId))
    {
      this.profileSocket.markPending();
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == sessionId))
    {
      this.pwTokenSocket.markPending();
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == sessionId))
    {
      this.cookieSocket.markPending();
    }
  }

  /**
   * Called with received bytes. Main-session data goes through the packet dispatcher below; each
   * auxiliary connection's single response is parsed by its own branch, after which that
   * connection is closed and nulled.
   */
  public final void onData(byte[] data, int sessionId)
  {
    if (this.mainSocket.getSessionId() == sessionId)
    {
      try
      {
        // Each returned element is one packet as hex text, laid out as in buildPacket: service at
        // characters 20..23, status at 24..31, session at 32..39, body from 40.
        Vector packets = this.packetParser.split(data);
        for (int j = 0; j < packets.size(); j++)
        {
          String packet = packets.elementAt(j).toString();
          // Each packet has its own try, so one bad packet is printed and the rest of the batch is
          // still handled.
          try
          {
            // service code sits at characters 20..23 of the hex packet
            String service = null;
            if (packet.length() >= 23)
            {
              StringBuffer buffer = new StringBuffer();
              buffer.append(packet.charAt(20));
              buffer.append(packet.charAt(21));
              buffer.append(packet.charAt(22));
              buffer.append(packet.charAt(23));
              service = buffer.toString();
            }
            if (service != null)
            {
              if (service.equals(Tokens.svc0057))
              {
                // Challenge packet: parseLoginResponse stores salt and sessionKey and returns the
                // body fields, of which "3934" is the crumb. A null result makes this line throw
                // into the per-packet catch.
                Hashtable fields = parseLoginResponse(packet);
                this.crumb = HexHtmlCodec.hexToString((String)fields.get("3934"));
                String tokenUrl = new StringBuffer().append("https://login.yahoo.com/config/pwtoken_get?src=ymsgr&ts=&login=").append(StringUtil.urlEncode(this.userName)).append("&passwd=").append(StringUtil.urlEncode(this.password)).append("&chal=").append(StringUtil.urlEncode(this.crumb)).toString();
                // The token request URL is normalized, encrypted by StringUtil.crypt with fixed
                // key bytes, Base64-encoded and URL-encoded. It is then passed as data to the
                // relay servlet, whose reply arrives in the pwTokenSocket branch.
                String path = StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(StringUtil.normalize(tokenUrl).getBytes(), "SALT_PLACEHOLDER".getBytes()))));
                path = new StringBuffer().append("/YahooServlet/servlet/YahooServlet?serveletversion=2&data=").append(path).toString();
                String url = new StringBuffer().append(Endpoints.baseUrl).append(path).toString();
                System.out.println(new StringBuffer().append("SUPPORT URL ::: ").append(Endpoints.baseUrl).toString());
                this.pwTokenSocket = new PollingConnection(this, (byte)1, true);
                this.pwTokenSocket.sendRequest(url, 80, null);
              }
              else if (service.equals(Tokens.svc0054))
              {
                String reason;
                StringBuffer message = new StringBuffer();
                message.append("Yahoo").append(" ").append(":").append(" ");
                // Login refused: error code "3" or "13" in the tok3636c080 field gives
                // statusOnlineText, and any other code or a missing field gives statusUnknownText;
                // the client then ends the session.
                if (packet.indexOf(Tokens.tok3636c080) != -1)
                {
                  String errorCode = packet.substring(packet.indexOf(Tokens.tok3636c080) + 8);
                  if ((errorCode = new String(HexHtmlCodec.hexToBytes(errorCode.substring(0, errorCode.indexOf(Tokens.suffixC080))))).equals("3") || errorCode.equals("13"))
                    reason = Strings.statusOnlineText;
                  else
                    reason = Strings.statusUnknownText;
                }
                else
                {
                  reason = Strings.statusUnknownText;
                }
                message.append(reason);
                this.client.endSession("Y", message.toString());
              }
              else if (service.equals(Tokens.svc0055))
              {
                this.client.notifyStatus("Y", Strings.connectedText);
                // Cookies are read from the first 0055 packet that carries them, until
                // hasTypingInfo is set.
                if ((packet.indexOf(Tokens.tok3539c080) != -1) && (!this.hasTypingInfo))
                  parseProfileEntry(packet);
                packet.indexOf(Tokens.tok3838c080);
                // Profile names are parsed when the packet has either the count field or the "223"
                // field.
                if ((packet.indexOf(Tokens.tok323433c080) != -1) || (packet.indexOf(Tokens.tok323233c080) != -1))
                  parseContactProfile(packet);
              }
              else if (service.equals(Tokens.svc00f1))
              {
                this.client.notifyStatus("Y", Strings.connectedText);
                parseBuddyList(packet);
              }
              else if (service.equals(Tokens.svc00f0))
              {
                parseContactList(packet);
              }
              else if (service.equals(Tokens.svc000b))
              {
                // ignored
              }
              else if (service.equals(Tokens.svc004b))
              {
                String notice = packet;
                try
                {
                  String sender = null;
                  String noticeType = null;
                  // Each marker is six or eight hex characters long, and its value runs to the
                  // next suffixC080.
                  if (notice.indexOf(Tokens.tok34c080) != -1)
                  {
                    String rest = notice.substring(notice.indexOf(Tokens.tok34c080) + 6);
                    String hex = rest.substring(0, rest.indexOf(Tokens.suffixC080));
                    sender = new String(HexHtmlCodec.hexToBytes(hex));
                  }
                  if (notice.indexOf(Tokens.tok3439c080) != -1)
                  {
                    String rest = notice.substring(notice.indexOf(Tokens.tok3439c080) + 8);
                    String hex = rest.substring(0, rest.indexOf(Tokens.suffixC080));
                    noticeType = new String(HexHtmlCodec.hexToBytes(hex));
                  }
                  if ((noticeType != null) && (notice.indexOf(Tokens.tok3133c080) != -1))
                  {
                    String rest = notice.substring(notice.indexOf(Tokens.tok3133c080) + 8);
                    String hex = rest.substring(0, rest.indexOf(Tokens.suffixC080));
                    String flagText = new String(HexHtmlCodec.hexToBytes(hex));
                    int flag = Integer.parseInt(flagText);
                    // Only a notice type starting with "TYPING" (any case) and a sender is acted
                    // on: flag 1 reports typing started and 0 reports stopped. A non-numeric flag
                    // throws into the inner catch.
                    if ((flag == 1) && (sender != null) && (noticeType.regionMatches(true, 0, "TYPING", 0, 6)))
                      setBlockedRequest(sender, true);
                    else if ((flag == 0) && (sender != null) && (noticeType.regionMatches(true, 0, "TYPING", 0, 6)))
                      setBlockedRequest(sender, false);
                  }
                }
                catch (Exception localException3)
                {
                  localException3.printStackTrace();
                }
              }
              else if (service.equals(Tokens.svc0006))
              {
                // The message is parsed every time but handed to the client only when the header
                // status is "00000001".
                String statusCode = extractStatusCode(packet);
                this.friendListRequest.parse(packet);
                if (statusCode.equals(Tokens.idOne))
                {
                  String sender = this.friendListRequest.getSender();
                  String body = this.friendListRequest.getBody();
                  this.client.requestAccountUpdate(sender, body, this, this.friendListRequest.isBoldSet(), this.friendListRequest.isItalicSet(), this.friendListRequest.isUnderlineSet(), this.friendListRequest.getTextColor());
                }
              }
              else if (service.equals(Tokens.svc00d6))
              {
                handleBuddyRemoval(packet);
              }
              else if ((service.equals(Tokens.svc0083)) || (service.equals(Tokens.svc0084)))
              {
                String note = "Add Buddy Response Recvd..............";
                // The buddy name follows tok8037c080; the group is searched after it, so a group
                // field before the buddy field is not found.
                String rest = packet.substring(packet.indexOf(Tokens.tok8037c080) + 8);
                String buddyName = new String(HexHtmlCodec.hexToString(rest.substring(0, rest.indexOf(Tokens.suffixC080))));
                String groupRest = rest.substring(rest.indexOf(Tokens.tok3635c080) + 8);
                String groupName = new String(HexHtmlCodec.hexToString(groupRest.substring(0, groupRest.indexOf(Tokens.suffixC080))));
                if (service.equals(Tokens.svc0083))
                {
                  // A result of "0" confirms the add and clears the pending icon. Any other
                  // result, or no result field, shows the error notice and removes the buddy from
                  // the group locally.
                  if (groupRest.indexOf(Tokens.tok3636c080) != -1)
                  {
                    String resultRest = groupRest.substring(groupRest.indexOf(Tokens.tok3636c080) + 8);
                    if (new String(HexHtmlCodec.hexToString(resultRest.substring(0, resultRest.indexOf(Tokens.suffixC080)))).equals("0"))
                    {
                      MenuItem buddy = (MenuItem)this.buddyTable.get(buddyName);
                      // The icon is compared by reference, so only an icon set from the
                      // Strings.defaultGroupName constant itself, as addContact and
                      // parseContactProfile do, is cleared.
                      if (buddy.getIconName() == Strings.defaultGroupName)
                      {
                        buddy.setIconName("");
                      }
                    }
                    else
                    {
                      UiController.instance.showInfo(Strings.errorNotice);
                      removeBuddyFromGroup(buddyName, groupName);
                    }
                  }
                  else
                  {
                    UiController.instance.showInfo(Strings.errorNotice);
                    removeBuddyFromGroup(buddyName, groupName);
                  }
                }
                else if (service.equals(Tokens.svc0084))
                {
                  // A 0084 reply removes the link locally, finishing removeContact.
                  removeBuddyFromGroup(buddyName, groupName);
                }
              }
              else if (service.equals(Tokens.svc000f))
              {
                String statusCode = extractStatusCode(packet);
                handleBuddyRemoval(packet);
                // Header status "00000007" also removes the buddy named in the tok33c080 field,
                // which sends 0084 for each of its groups.
                if (statusCode.equals("00000007"))
                {
                  String rest = packet.substring(packet.indexOf(Tokens.tok33c080) + 6);
                  String hex = rest.substring(0, rest.indexOf(Tokens.suffixC080));
                  removeContact(new String(HexHtmlCodec.hexToString(hex)));
                }
              }
              else if ((service.equals(Tokens.svc0002)) || (service.equals(Tokens.svc00c6)))
              {
                parseContactList(packet);
              }
              else if (service.equals(Tokens.svc0085))
              {
                LoginSession session = new LoginSession(this.cookieY, this.cookieT);
                session.parse(packet);
                // isOnline() is read as the ignore flag: true adds the name to ignoreList, to the
                // "Ignored list" group and to buddyTable as a handled item.
                boolean ignored = session.isOnline();
                String buddyName = session.getEmail();
                if (ignored)
                {
                  this.ignoreList.addElement(buddyName);
                  if (this.groupBuddies.containsKey("Ignored list"))
                  {
                    ((Vector)this.groupBuddies.get("Ignored list")).addElement(buddyName);
                  }
                  else if (!this.groupBuddies.containsKey("Ignored list"))
                  {
                    Vector ignoredNames = new Vector();
                    ignoredNames.addElement(buddyName);
                    this.groupBuddies.put("Ignored list", ignoredNames);
                  }
                  MenuItem buddy = new MenuItem(buddyName, (Object)"Y", MenuItem.nextId);
                  buddy.handled = true;
                  this.buddyTable.put(buddyName, buddy);
                }
                else if (!ignored)
                {
                  // Unignoring expects the "Ignored list" group to exist; the group is dropped
                  // once empty and the buddy leaves buddyTable.
                  this.ignoreList.removeElement(buddyName);
                  Vector ignoredNames = (Vector)this.groupBuddies.get("Ignored list");
                  ignoredNames.removeElement(buddyName);
                  if (ignoredNames.isEmpty())
                    this.groupBuddies.remove("Ignored list");
                  this.buddyTable.remove(buddyName);
                }
              }
              else if ((service.equals(Tokens.svc0018)) || (service.equals(Tokens.svc001c)) || (service.equals(Tokens.svc0019)) || (service.equals(Tokens.svc001a)) || (service.equals(Tokens.svc001d)) || (service.equals(Tokens.svc001b)))
              {
                // Conference services go to ServerMessage, which updates its own invited and
                // joined tables.
                this.groupRequest.parseMessage(packet);
              }
            }
          }
          catch (Exception localException1)
          {
            localException1.printStackTrace();
          }
        }
        // Empties the Vector returned by split once every packet has been handled.
        packets.removeAllElements();
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
      }
      return;
    }
    if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == sessionId))
    {
      // After the initial list has loaded, a response is the reply to setStatus. The first yi, nn
      // and id attributes after the XML declaration give the buddy, nickname and entry id.
      if (this.profileLoaded)
      {
        String response;
        try
        {
          response = new String(data, "UTF-8");
        }
        catch (Exception localException2)
        {
          localException2.printStackTrace();
          response = new String(data);
        }

        // Adding 6 skips "<?xml " so attribute searches start inside the document; if no
        // declaration exists the search starts at index 5.
        int start = response.indexOf("<?xml ") + 6;
        int buddyStart = response.indexOf("yi=\"", start);
        int nickStart = response.indexOf("nn=\"", start);
        int idStart = response.indexOf("id=\"", start);
        if ((buddyStart != -1) && (nickStart != -1))
        {
          buddyStart += 4;
          nickStart += 4;
          String buddyName = response.substring(buddyStart, response.indexOf("\"", buddyStart));
          String nickname = response.substring(nickStart, response.indexOf("\"", nickStart));
          MenuItem buddy;
          // Only a buddy without a position takes the returned id, and an id of 0 is not stored.
          if ((buddy = findBuddy(buddyName)).position == -1)
          {
            idStart += 4;
            int position;
            if ((position = Integer.parseInt(response.substring(idStart, response.indexOf("\"", idStart + 1)))) != 0)
              buddy.position = position;
          }
          buddy.label = nickname;
          notifyGroupChange(buddyName, buddy.extras, 3);
        }
        else
        {
          UiController.instance.showInfo(Strings.errorPrefix);
        }
        // The connection is closed after one reply, so each setStatus call opens its own.
        this.profileSocket.close();
        this.profileSocket = null;
        return;
      }
      // First response: the address-book list that parseContactList requested.
      this.profileLoaded = true;
      String response;
      try
      {
        response = new String(data, "UTF-8");
      }
      catch (Exception localException5)
      {
        localException5.printStackTrace();
        response = new String(data);
      }

      this.profileLoaded = true;
      // each entry is "id<sep>position<sep>nickname<end>"
      String separator = "\u00e8\u00f1";
      String terminator = "\u00fa\u00e4";
      int entryStart = 0;
      // Each pass reads one entry and moves entryStart past the two-character terminator, e.g.
      // "ann", separator, "12", separator, "Ann", terminator sets position 12 and label "Ann".
      // Names not in buddyTable are skipped without reading their position.
      for (int entryEnd = response.indexOf(terminator); entryEnd != -1; entryEnd = response.indexOf(terminator, entryEnd))
      {
        int idEnd = response.indexOf(separator, entryStart);
        String buddyName = response.substring(entryStart, idEnd);
        MenuItem buddy;
        if ((buddy = findBuddy(buddyName)) != null)
        {
          idEnd += 2;
          int positionStart = idEnd;
          int positionEnd = response.indexOf(separator, positionStart);
          buddy.position = Integer.parseInt(response.substring(positionStart, positionEnd));
          positionEnd += 2;
          String nickname = response.substring(positionEnd, entryEnd);
          buddy.label = nickname;
          // The client is told only when the nickname differs from the buddy name.
          if (!buddyName.equals(nickname))
            notifyGroupChange(buddyName, buddy.extras, 3);
        }
        entryEnd += 2;
        entryStart = entryEnd;
      }
      this.profileSocket.close();
      this.profileSocket = null;
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == sessionId))
    {
      String response;
      try
      {
        response = new String(data, "UTF-8");
      }
      catch (Exception localException4)
      {
        localException4.printStackTrace();
        response = new String(data);
      }

      // A response starting with "0" succeeded; its "ymsgr" value is the token, which goes through
      // the same encrypt, encode and relay steps as the challenge request, now asking for cookies.
      // Anything else ends the login with the failure text.
      if (response.startsWith("0"))
      {
        Hashtable values = parseKeyValueLines(response);
        String token = (String)values.get("ymsgr");
        String url = new StringBuffer().append("https://login.yahoo.com/config/pwtoken_login?src=ymsgr&ts=&token=").append(StringUtil.urlEncode(token)).toString();
        String path = StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(StringUtil.normalize(url).getBytes(), "SALT_PLACEHOLDER".getBytes()))));
        path = new StringBuffer().append("/YahooServlet/servlet/YahooServlet?serveletversion=2&cookieRequested=true&data=").append(path).toString();
        url = new StringBuffer().append(Endpoints.baseUrl).append(path).toString();
        this.cookieSocket = new PollingConnection(this, (byte)1, true);
        this.cookieSocket.sendRequest(url, 80, null);
      }
      else
      {
        sendLoginFailure();
      }
      this.pwTokenSocket.close();
      this.pwTokenSocket = null;
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == sessionId))
    {
      String response;
      // A response starting with "0" carries crumb, Y, T and cookieB lines, from which the final
      // login packet is built; anything else ends the login. A missing value throws into the
      // catch, and no packet is sent.
      if ((response = new String(data)).startsWith("0"))
      {
        try
        {
          Hashtable values = parseKeyValueLines(response);
          String cookieCrumb = (String)values.get("crumb");
          String yCookie = (String)values.get("Y");
          String tCookie = (String)values.get("T");
          String cookieB = (String)values.get("cookieB");
          // The hash input is the cookie crumb followed by the challenge crumb; its MD5 is encoded
          // by base64Encode into 24 characters.
          String crumbAndChallenge = new StringBuffer().append(cookieCrumb).append(this.crumb).toString();
          // Drops the first two characters of cookieB and trims what remains.
          String bCookie = cookieB.substring(2).trim();
          Md5Digest md5 = new Md5Digest();
          md5.update(crumbAndChallenge.getBytes(), 0, crumbAndChallenge.length());
          byte[] digest = new byte[16];
          md5.digest(digest, 0);
          String hash = base64Encode(digest);
          hash = hash.replace('+', '.');
          hash = hash.replace('/', '_');
          hash = hash.replace('=', '-');
          ByteWriter writer = new ByteWriter();
          String version = "9.0.0.797";
          // Each writePair adds one numbered field to the packet body in this order.
          writer.writePair("1", this.userName);
          writer.writePair("0", this.userName);
          writer.writePair("277", yCookie);
          writer.writePair("278", tCookie);
          writer.writePair("307", hash);
          writer.writePair("244", "2088895");
          writer.writePair("2", this.userName);
          writer.writePair("59", new StringBuffer().append("B\t").append(bCookie).toString());
          writer.writePair("98", "us");
          writer.writePair("135", new StringBuffer().append("").append(version).toString());
          long status;
          // The header status field holds 12 for an invisible login and the other constant
          // otherwise.
          if (ChatConfig.imageSize == 4)
            status = 12L;
          else
            status = 1515563605L;
          // Service 84 with the salt decoded as the header session field; the server's reply
          // arrives as main-session packets.
          byte[] packet = buildPacket(writer, 84, status, HexHtmlCodec.hexToBytes(this.salt));
          this.mainSocket.sendData(packet);
        } catch (Exception localException6) {
          localException6.printStackTrace(); }
      }
      else
      {
        sendLoginFailure();
      }
      this.cookieSocket.close();
      this.cookieSocket = null;
    }
  }

  /**
   * Only acts while a setStatus reply is awaited: it shows the error with the message appended and
   * closes profileSocket. sessionId is not checked, and all other errors are ignored here.
   */
  public final void onError(int sessionId, String message)
  {
    String text = Strings.errorPrefix;
    if (message != null)
      text = text.concat(message);
    if ((this.profileLoaded) && (this.profileSocket != null))
    {
      UiController.instance.showInfo(text);
      this.profileSocket.close();
      this.profileSocket = null;
    }
  }

  /**
   * Maps a connection event to a status label. On the main session it becomes a session error for
   * the client. On the profile connection it is shown only after the initial list has loaded. On
   * the token or cookie connection it ends the login with the failure text.
   */
  public final void onEvent(byte code, int sessionId)
  {
    String label = ChatConfig.getStatusLabel(code);
    if (this.mainSocket.getSessionId() == sessionId)
    {
      StringBuffer message;
      (message = new StringBuffer()).append("Yahoo").append(" ").append(":").append(" ").append(label);
      this.client.handleSessionError("Y", message.toString());
    }
    else if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == sessionId))
    {
      if (this.profileLoaded)
      {
        label = Strings.errorPrefix.concat(label);
        UiController.instance.showInfo(label);
        this.profileSocket.close();
        this.profileSocket = null;
      }
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == sessionId))
    {
      sendLoginFailure();
      this.pwTokenSocket.close();
      this.pwTokenSocket = null;
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == sessionId))
    {
      sendLoginFailure();
      this.cookieSocket.close();
      this.cookieSocket = null;
    }
  }

  public final void onStart()
  {
  }

  public final void onStop()
  {
  }

  /**
   * Reports the finish text as a session error for "Y".
   */
  public final void onFinish()
  {
    StringBuffer message;
    (message = new StringBuffer()).append("Yahoo").append(" ").append(":").append(" ").append(Strings.finishText);
    this.client.handleSessionError("Y", message.toString());
  }

  /**
   * Reads a challenge packet. The salt is the header session field at characters 32..39, and the
   * body from 40 is split on "c080" into alternating keys and values, e.g. parts
   * "3934","abcd","31","ef" give {3934=abcd, 31=ef}. Returns null on any error.
   */
  private Hashtable parseLoginResponse(String packet)
  {
    try
    {
      this.salt = packet.substring(32, 40);
      this.sessionKey = HexHtmlCodec.hexToBytes(this.salt);
      packet = packet.substring(40);
      String[] parts = StringUtil.split(packet, "c080", true);
      Hashtable fields = new Hashtable();
      // Halving drops a trailing key that has no value.
      int count = parts.length / 2;
      for (int j = 0; j < count; j++)
      {
        fields.put(parts[(j << 1)], parts[((j << 1) + 1)]);
      }
      return fields;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
    return null;
  }

  /**
   * Turns a reply of CRLF-separated lines into a map, skipping the first line (the status that
   * starts with "0"). Each line splits at its first '=', e.g. "Y=v=1&x" gives key "Y" and value
   * "v=1&x". A line without '=' throws, and null is returned.
   */
  private static Hashtable parseKeyValueLines(String text)
  {
    try
    {
      Hashtable values = new Hashtable();
      String[] lines = StringUtil.split(text, "\r\n", false);
      for (int i = 1; i < lines.length; i++)
      {
        int splitAt = lines[i].indexOf("=");
        values.put(lines[i].substring(0, splitAt), lines[i].substring(splitAt + 1));
      }
      return values;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
    return null;
  }

  /**
   * Package-level builder for other request classes: the header status is written as 0 and the
   * session field comes from sessionKey.
   */
  final byte[] encodePacket(ByteWriter writer, int service, long status)
  {
    return buildPacket(writer, service, 0L, this.sessionKey);
  }

  /**
   * Writes an 8-byte fixed prefix, 2-byte body length, 2-byte service, 4-byte status, the session
   * bytes, then the body. The session bytes must be four long for the offsets read in onData to
   * line up. Returns null if writing fails.
   */
  private static byte[] buildPacket(ByteWriter byteWriter, int service, long status, byte[] sessionBytes)
  {
    try
    {
      byte[] body = byteWriter.toByteArray();
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytesOut);
      out.write(new byte[] { 89, 77, 83, 71, 0, 16, 0, 0 }, 0, 8);
      // Only the low 16 bits are kept, e.g. a 100-byte body for service 84 writes 0x0064 then
      // 0x0054.
      out.writeShort(body.length & 0xFFFF);
      out.writeShort(service & 0xFFFF);
      out.writeInt((int)status);
      out.write(sessionBytes);
      out.write(body, 0, body.length);
      return bytesOut.toByteArray();
    }
    catch (Exception localException) {
    }
    return null;
  }

  /**
   * Base64 with '.' and '_' as the last two symbols and '-' as padding. A 16-byte digest gives
   * five full 3-byte groups (20 characters) plus one leftover byte (two characters and "--"), 24
   * characters in all.
   */
  private static String base64Encode(byte[] data)
  {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
    // Length rounded down to a multiple of 3; the bytes beyond it are handled by the switch below.
    int fullLength = data.length - data.length % 3;
    String result = "";
    int[] values = new int[data.length];
    for (int j = 0; j < data.length; j++)
      values[j] = (data[j] & 0xFF);
    for (int j = 0; j < fullLength; j += 3)
    {
      result = result + alphabet.charAt(values[j] >> 2);
      result = result + alphabet.charAt((values[j] << 4 & 0x30) + (values[(j + 1)] >> 4));
      result = result + alphabet.charAt((values[(j + 1)] << 2 & 0x3C) + (values[(j + 2)] >> 6));
      result = result + alphabet.charAt((values[(j + 2)] & 0x3F));
    }
    // One leftover byte gives two symbols and two pad marks; two leftover bytes give three symbols
    // and one.
    switch (values.length - fullLength)
    {
    case 1:
      result = result + alphabet.charAt(values[fullLength] >> 2);
      result = result + alphabet.charAt(values[fullLength] << 4 & 0x30);
      result = result + "--";
      break;
    case 2:
      result = result + alphabet.charAt(values[fullLength] >> 2);
      result = result + alphabet.charAt((values[fullLength] << 4 & 0x30) + (values[(fullLength + 1)] >> 4));
      result = result + alphabet.charAt(values[(fullLength + 1)] << 2 & 0x3C);
      result = result + "-";
    }
    return result;
  }

  /**
   * Removes one buddy-to-group link from both tables. An emptied group is deleted, and a buddy
   * left with no groups is deleted and reported to the client with action 0 and a Vector holding
   * only this group. A buddy that still has other groups is not reported.
   */
  private void removeBuddyFromGroup(String buddyName, String groupName)
  {
    if (this.groupBuddies.containsKey(groupName))
    {
      ((Vector)this.groupBuddies.get(groupName)).removeElement(buddyName);
      if (((Vector)this.groupBuddies.get(groupName)).isEmpty())
        this.groupBuddies.remove(groupName);
    }
    if (this.buddyTable.containsKey(buddyName))
    {
      Vector groups = ((MenuItem)this.buddyTable.get(buddyName)).extras;
      groups.removeElement(groupName);
      if (groups.isEmpty())
      {
        this.buddyTable.remove(buddyName);
        Vector removedGroups = new Vector();
        removedGroups.addElement(groupName);
        notifyGroupChange(buddyName, removedGroups, 0);
      }
    }
  }
}
