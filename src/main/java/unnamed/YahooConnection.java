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

public final class YahooConnection
  implements ProtocolListener, ChatService
{
  private ImServiceController client;
  private String userName;
  private String password;
  private String cookieY = null;
  private String cookieT = null;
  private String salt;
  private byte[] sessionKey;
  private RequestPacket loginRequest;
  private MessageParser friendListRequest;
  private ChunkSplitter packetParser;
  private ServerMessage groupRequest;
  private PathRecord logoffRequest;
  private SignOnPacket statusRequest;
  private SortedHashtable groupBuddies;
  private Hashtable buddyTable;
  private Vector ignoreList;
  private Vector onlineBuddyNames;
  private Vector pendingGroupNames;
  private int serverBuddyCount;
  private boolean isAvailable;
  private byte presenceStatus = ChatConfig.imageSize;
  private StringBuffer messageBuffer;
  private String loginCookie;
  private boolean hasTypingInfo;
  private boolean hasContactsLoaded;
  private boolean profileLoaded;
  private boolean isClosed;
  private PollingConnection mainSocket, profileSocket, pwTokenSocket, cookieSocket;
  private String crumb;

  public YahooConnection(ImServiceController client)
  {
    this.client = client;
    this.groupBuddies = new SortedHashtable();
    this.buddyTable = new Hashtable();
    this.ignoreList = new Vector();
    this.onlineBuddyNames = new Vector();
    this.pendingGroupNames = new Vector();
    this.messageBuffer = new StringBuffer();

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

  public YahooConnection()
  {
  }

  public final void sendMessage2(String paramString1, String paramString2, boolean paramBoolean)
  {
    if (paramString1.indexOf("@") != -1)
    {
      String str = paramString1.substring(paramString1.indexOf("@") + 1, paramString1.length());
      if (str.startsWith("yahoo."))
        this.userName = paramString1.substring(0, paramString1.indexOf("@"));
      else
        this.userName = paramString1;
    }
    else
    {
      this.userName = paramString1;
    }
    this.password = paramString2;
    if ((ChatConfig.imageSize == 4) && (!paramBoolean))
      ChatConfig.imageSize = 0;
    if (paramBoolean)
      ChatConfig.imageSize = 4;
    this.presenceStatus = ChatConfig.imageSize;
    this.mainSocket = new PollingConnection(this, (byte)2);
    this.mainSocket.sendRequest(ChatConfig.getYahooServer(), 5050, null);
  }

  private void parseProfileEntry(String paramString)
  {
    try
    {
      int i = paramString.indexOf(Tokens.tok3539c080) + 8;
      int j = paramString.indexOf(Tokens.suffixC080, i);
      StringBuffer localStringBuffer = new StringBuffer(100);
      String str1;
      if (this.loginCookie == null)
      {
        str1 = new String(HexHtmlCodec.hexToString(paramString.substring(i, j)));
        this.loginCookie = localStringBuffer.append(str1.substring(0, str1.indexOf(";") + 1)).insert(1, "=").toString();
        localStringBuffer.delete(0, localStringBuffer.length());
        if ((i = paramString.indexOf(Tokens.tok3539c080, j)) == -1)
          return;
        i += 8;
        j = paramString.indexOf(Tokens.suffixC080, i);
      }
      this.hasTypingInfo = true;
      str1 = new String(HexHtmlCodec.hexToString(paramString.substring(i, j)));
      String str2 = localStringBuffer.append(str1.substring(0, str1.indexOf(";") + 1)).insert(1, "=").toString();
      localStringBuffer.delete(0, localStringBuffer.length());
      localStringBuffer.append(this.loginCookie).append(str2);
      this.loginCookie = localStringBuffer.toString();
      localStringBuffer.delete(0, localStringBuffer.length());
      KeyValueList localKeyValueList = new KeyValueList(paramString);
      int k = localKeyValueList.size();
      for (int n = 0; n < k; n++)
      {
        if (localKeyValueList.getName(n).equals("323136"))
        {
          this.cookieY = HexHtmlCodec.hexToUtf8String(localKeyValueList.getValue(n));
        }
        else if (localKeyValueList.getName(n).equals("323534"))
        {
          this.cookieT = HexHtmlCodec.hexToUtf8String(localKeyValueList.getValue(n));
          return;
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public final void setStatus(String paramString1, String paramString2)
  {
    if (this.buddyTable.containsKey(paramString1))
    {
      MenuItem localMenuItem = (MenuItem)this.buddyTable.get(paramString1);
      if (paramString2.trim().length() == 0)
        paramString2 = paramString1;
      if (!this.profileLoaded)
      {
        UiController.instance.showInfo(Strings.errorPrefix);
        return;
      }
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      localStringBuffer.append(new StringBuffer().append("<ab k=\"").append(escapeXml(this.userName)).append("\"").append(">\r\n").toString());
      if (localMenuItem.position != -1)
        localStringBuffer.append(new StringBuffer().append("<ct e=\"1\" id=\"").append(localMenuItem.position).append("\" yi=\"").append(escapeXml(paramString1)).append("\" nn=\"").append(escapeXml(paramString2)).append("\" pr=\"0\"/>").append("\r\n").toString());
      else
        localStringBuffer.append(new StringBuffer().append("<ct a=\"1\" yi=\"").append(escapeXml(paramString1)).append("\" nn=\"").append(escapeXml(paramString2)).append("\" />").append("\r\n").toString());
      localStringBuffer.append("</ab>");
      byte[] arrayOfByte;
      try {
        arrayOfByte = localStringBuffer.toString().getBytes("UTF-8");
      }
      catch (Exception localException) {
        arrayOfByte = localStringBuffer.toString().getBytes();
      }
      this.profileSocket = new PollingConnection(this, (byte)1, true);
      this.profileSocket.setHeader("Cookie", this.loginCookie);
      this.profileSocket.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
      this.profileSocket.setHeader("Cache-Control", "no-cache");
      this.profileSocket.sendData(arrayOfByte);
      // started last: its worker polls at once, and a poll before the body and cookie are queued goes out as a bare GET
      this.profileSocket.sendRequest(ChatConfig.getAddressServer(), 80, "/yab/us?v=XM&prog=ymsgr&.intl=us&sync=1&tags=short&noclear=1&useutf8=1&legenc=codepage-1252");
      localStringBuffer.delete(0, localStringBuffer.length());
    }
    else
    {
      UiController.instance.showInfo(Strings.errorPrefix);
    }
  }

  private static String escapeXml(String paramString)
  {
    if (paramString == null)
      return null;
    StringBuffer localStringBuffer = new StringBuffer(paramString.length());
    for (int i = 0; i < paramString.length(); i++)
    {
      char c = paramString.charAt(i);
      switch (c)
      {
      case '&':
        localStringBuffer.append("&amp;");
        break;
      case '<':
        localStringBuffer.append("&lt;");
        break;
      case '>':
        localStringBuffer.append("&gt;");
        break;
      case '"':
        localStringBuffer.append("&quot;");
        break;
      case '\'':
        localStringBuffer.append("&apos;");
        break;
      default:
        localStringBuffer.append(c);
      }
    }
    return localStringBuffer.toString();
  }

  private void parseBuddyList(String paramString)
  {
    KeyValueList localKeyValueList = new KeyValueList(paramString);
    int i = localKeyValueList.size();
    String str3 = null;
    String str2 = null;
    Vector localVector = null;
    boolean bool = false;
    for (int j = 0; j < i; j++)
    {
      String str4 = localKeyValueList.getName(j);
      if (str4.equals("3635"))
      {
        addBuddyGroupEntry(str2, str3, bool, localVector);
        str2 = null;
        bool = false;
        str3 = HexHtmlCodec.hexToUtf8String(localKeyValueList.getValue(j));
        localVector = new Vector(10);
        this.groupBuddies.put(str3, localVector);
      }
      else if (str4.equals("37"))
      {
        addBuddyGroupEntry(str2, str3, bool, localVector);
        bool = false;
        str2 = HexHtmlCodec.hexToUtf8String(localKeyValueList.getValue(j));
      }
      else if (str4.equals("333031"))
      {
        if (localKeyValueList.getValue(j).equals("333230"))
          bool = true;
      }
      else if (str4.equals("323431"))
      {
        localKeyValueList.getValue(j).equals("32");
      }
      else if (str4.equals("323233"))
      {
        localKeyValueList.getValue(j).equals("31");
      }
    }
    addBuddyGroupEntry(str2, str3, bool, localVector);
    if (localKeyValueList.token.equals("00000000"))
    {
      Hashtable localHashtable = this.groupBuddies;
      this.client.requestStatusRefresh(localHashtable, this);
    }
  }

  private void addBuddyGroupEntry(String paramString1, String paramString2, boolean paramBoolean, Vector paramVector)
  {
    if (paramString1 == null)
      return;
    paramVector.addElement(paramString1);
    MenuItem localMenuItem = (MenuItem)this.buddyTable.get(paramString1);
    if (localMenuItem != null)
    {
      localMenuItem.extras.addElement(paramString2);
    }
    else
    {
      localMenuItem = new MenuItem(paramString1, (Object)"Y", MenuItem.nextId);
      localMenuItem.handled = paramBoolean;
      Vector localVector = new Vector(1, 1);
      localVector.addElement(paramString2);
      String str = "";
      if (!"".equals(""))
        localMenuItem.label = str;
      else
        localMenuItem.label = paramString1;
      localMenuItem.label = paramString1;
      localMenuItem.extras = localVector;
      localMenuItem.setTarget((Object)"Y");
      this.buddyTable.put(paramString1, localMenuItem);
    }
  }

  private void parseContactList(String paramString)
  {
    int i;
    String str1 = null;
    KeyValueList localKeyValueList = new KeyValueList(paramString);
    int j = localKeyValueList.size();
    if (localKeyValueList.code.equals(Tokens.svc0002))
    {
      i = 3;
      LoginRequest localLoginRequest = new LoginRequest(this);
      localLoginRequest.parseResponse(paramString);
    }
    else
    {
      i = 0;
    }
    String str2 = null;
    for (int k = 0; k < j; k++)
    {
      String str3 = localKeyValueList.getName(k);
      String str4;
      if (str3.equals("37"))
      {
        if (str1 != null)
        {
          updateBuddyStatus(str1, (byte)i, str2);
          if (localKeyValueList.code.equals(Tokens.svc0002))
            i = 3;
          else
            i = 0;
          str2 = null;
        }
        str1 = HexHtmlCodec.hexToString(localKeyValueList.getValue(k));
      }
      else if (str3.equals("3130"))
      {
        str4 = localKeyValueList.getValue(k);
        if (str4.equals(Tokens.char2d31))
        {
          i = 3;
        }
        else if (str4.equals(Tokens.char39))
        {
          i = 1;
          str2 = Strings.statusAwayText;
        }
        else if (str4.equals(Tokens.char32))
        {
          i = 1;
          str2 = Strings.statusBusyText;
        }
        else if (str4.equals(Tokens.char34))
        {
          str2 = Strings.statusIdleText;
        }
        else if (str4.equals(Tokens.char36))
        {
          i = 1;
          str2 = Strings.statusOfflineText;
        }
        else if (str4.equals(Tokens.char31))
        {
          i = 1;
          str2 = Strings.statusInvisibleText;
        }
      }
      else if (str3.equals("3139"))
      {
        str2 = HexHtmlCodec.hexToUtf8String(localKeyValueList.getValue(k));
      }
      else if (str3.equals("3437"))
      {
        System.out.println("Key 47 .....");
        if (localKeyValueList.getValue(k).equals("31"))
          i = 1;
        else if (localKeyValueList.getValue(k).equals("32"))
          i = 2;
        else if (localKeyValueList.getValue(k).equals("30"))
          i = 0;
      }
    }
    if (str1 != null)
    {
      updateBuddyStatus(str1, (byte)i, str2);
      localKeyValueList.code.equals(Tokens.svc0002);
    }

    // ask the nickname servlet for the address book once per session
    if (!this.hasContactsLoaded)
    {
      this.hasContactsLoaded = true;
      String str5 = "address.yahoo.com";
      String str6 = StringUtil.urlEncode("/yab/us?v=XM&prog=ymsgr&useutf8=1");
      String str7 = StringUtil.urlEncode(this.loginCookie);
      StringBuffer localStringBuffer = new StringBuffer(100);
      localStringBuffer.append(Endpoints.baseUrl);
      localStringBuffer.append("/YahooServlet/servlet/YahooNicknameServlet?method=GET");
      localStringBuffer.append("&host=").append(str5);
      localStringBuffer.append("&url=").append(str6);
      localStringBuffer.append("&cookie=").append(str7);
      localStringBuffer.append("&host=").append(str5);
      localStringBuffer.append("&servletversion=2");
      this.profileSocket = new PollingConnection(this, (byte)1, true);
      this.profileSocket.setHeader("Cookie", this.loginCookie);
      this.profileSocket.sendRequest(localStringBuffer.toString(), 80, null);
      localStringBuffer.delete(0, localStringBuffer.length());
    }
  }

  private void notifyGroupChange(String paramString, Vector paramVector, int paramInt)
  {
    this.client.requestListAction(paramString, paramVector, paramInt, this);
  }

  private static String extractStatusCode(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer(9);
    localStringBuffer.append(paramString.charAt(24));
    localStringBuffer.append(paramString.charAt(25));
    localStringBuffer.append(paramString.charAt(26));
    localStringBuffer.append(paramString.charAt(27));
    localStringBuffer.append(paramString.charAt(28));
    localStringBuffer.append(paramString.charAt(29));
    localStringBuffer.append(paramString.charAt(30));
    localStringBuffer.append(paramString.charAt(31));
    return localStringBuffer.toString();
  }

  public final void connect(String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString3)
  {
    try
    {
      paramString2 = new String(paramString2.getBytes("UTF-8"));
      int j = 1;
      do
      {
        String str;
        if (paramString2.length() > 750)
        {
          str = paramString2.substring(0, 750);
          paramString2 = paramString2.substring(750);
        }
        else
        {
          str = paramString2;
          j = 0;
        }
        str = HexHtmlCodec.markersToHtml(str);
        this.friendListRequest.setMessageData(this.userName, paramString1, str, paramBoolean1, paramBoolean2, paramBoolean3, paramString3, this.salt);
        byte[] arrayOfByte;
        if ((arrayOfByte = this.friendListRequest.buildPacket()) != null)
          this.mainSocket.sendData(arrayOfByte);
      }
      while (j != 0);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      UiController.instance.showInfo(Strings.errorPrefix);
    }
  }

  private void parseContactProfile(String paramString)
  {
    try
    {
      String str1 = new String(HexHtmlCodec.hexToString(Tokens.suffixC080));
      String str2 = new String(HexHtmlCodec.hexToString(paramString));
      int i = 0;
      int j = str2.indexOf("243".concat(str1));
      if (j != -1)
        j += 5;
      if (paramString.indexOf(Tokens.tok323433c080) != -1)
      {
        i = str2.indexOf(str1, j);
        this.serverBuddyCount = Integer.parseInt(str2.substring(j, i));
      }
      String str3 = "7".concat(str1);
      String str4 = "223".concat(str1);
      int k;
      if (j != -1)
        k = str2.indexOf(str3, i + 2);
      else
        k = str2.indexOf(str3, str2.indexOf(str4));
      while ((this.onlineBuddyNames.size() < this.serverBuddyCount) && (k != -1))
      {
        int m = str2.indexOf(str1, k + 3);
        String str5 = str2.substring(k + 3, m);
        k = str2.indexOf(str3, m + 2);
        this.onlineBuddyNames.addElement(str5);
        ((MenuItem)this.buddyTable.get(str5)).setIconName(Strings.defaultGroupName);
        if (str2.indexOf(str4, m) == -1)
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

  public final String getPassword()
  {
    return ChatConfig.getProtocolLabel("Y");
  }

  public final void removeGroup(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
      try
      {
        paramString = new String(paramString.getBytes("UTF-8"));
      }
      catch (Exception localException)
      {
      }
    LoginRequest localLoginRequest = new LoginRequest(this);
    localLoginRequest.setRequest(this.presenceStatus != 4, paramString, this.isAvailable, false);
    byte[] arrayOfByte;
    if ((arrayOfByte = localLoginRequest.buildRequest()) != null)
      this.mainSocket.sendData(arrayOfByte);
  }

  private void sendTypingNotice(String paramString)
  {
    LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
    localLoginSession.configure(this.userName, paramString, null, null, null, this.salt, Tokens.svc00d6, true);
    byte[] arrayOfByte;
    if ((arrayOfByte = localLoginSession.encode()) != null)
      this.mainSocket.sendData(arrayOfByte);
  }

  private void handleBuddyRemoval(String paramString)
  {
    try
    {
      LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
      localLoginSession.parse(paramString);
      String str1 = localLoginSession.getUserName();
      if (localLoginSession.getSessionId().equals(Tokens.idOne))
      {
        String str5 = paramString.substring(paramString.indexOf(Tokens.tok3133c080) + 8);
        String str2;
        if ((str2 = new String(HexHtmlCodec.hexToString(str5.substring(0, str5.indexOf(Tokens.suffixC080))))).equals("1"))
        {
          this.onlineBuddyNames.removeElement(str1);
        }
        else if (str2.equals("2"))
        {
          this.onlineBuddyNames.removeElement(str1);
          MenuItem localMenuItem = (MenuItem)this.buddyTable.get(str1);
          Vector localVector = localMenuItem.extras;
          String str4 = localMenuItem.label;
          this.buddyTable.remove(str1);
          Enumeration localEnumeration = localVector.elements();
          while (localEnumeration.hasMoreElements())
          {
            String str3 = (String)localEnumeration.nextElement();
            if (this.groupBuddies.containsKey(str3))
            {
              Vector localVector2 = (Vector)this.groupBuddies.get(str3);
              localVector2.removeElement(str1);
              if (localVector2.isEmpty())
                this.groupBuddies.remove(str3);
            }
          }
          this.client.requestGmailAction(str4, this);
          notifyGroupChange(str1, localVector, 0);
        }
      }
      else if (localLoginSession.getSessionId().equals("00000003"))
      {
        this.client.requestLogin(str1, this);
      }
      localLoginSession.clear();
    }
    catch (Exception localException)
    {
    }
  }

  public final void removeContact(String paramString)
  {
    Vector localVector;
    if ((localVector = ((MenuItem)this.buddyTable.get(paramString)).extras).size() >= 1)
    {
      for (int i = 0; i < localVector.size(); i++)
      {
        String str = localVector.elementAt(i).toString();
        LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
        localLoginSession.configure(this.userName, paramString, null, str, null, this.salt, Tokens.svc0084, true);
        byte[] arrayOfByte;
        if ((arrayOfByte = localLoginSession.encode()) != null)
        {
          this.mainSocket.sendData(arrayOfByte);
        }
      }
    }
  }

  public final void addContact(String paramString1, String paramString2, String paramString3)
  {
    MenuItem localMenuItem;
    if (paramString1.indexOf("@") != -1)
    {
      String str = paramString1.substring(paramString1.indexOf("@") + 1, paramString1.length());
      if (str.startsWith("yahoo."))
      {
        paramString1 = paramString1.substring(0, paramString1.indexOf("@"));
      }
    }

    if (!this.buddyTable.containsKey(paramString1))
    {
      this.onlineBuddyNames.addElement(paramString1);
      localMenuItem = new MenuItem(paramString1, (Object)"Y", MenuItem.nextId);
      localMenuItem.setTarget((Object)"Y");
      localMenuItem.label = paramString1;
      localMenuItem.extras.addElement(paramString2);
      localMenuItem.setIconName(Strings.defaultGroupName);
      this.buddyTable.put(paramString1, localMenuItem);
      LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
      StringBuffer localStringBuffer = new StringBuffer();
      localStringBuffer.append(Strings.addPrefixText).append(this.userName).append(Strings.addSuffixText);
      localLoginSession.configure(this.userName, paramString1, null, paramString2, localStringBuffer.toString(), this.salt, Tokens.svc0083, true);
      byte[] arrayOfByte;
      if ((arrayOfByte = localLoginSession.encode()) != null)
        this.mainSocket.sendData(arrayOfByte);
    }
    else
    {
      localMenuItem = (MenuItem)this.buddyTable.get(paramString1);
      localMenuItem.setTarget((Object)"Y");
      localMenuItem.extras.addElement(paramString2);
    }

    if (this.groupBuddies.containsKey(paramString2))
    {
      ((Vector)this.groupBuddies.get(paramString2)).addElement(paramString1);
    }
    else if (!this.groupBuddies.containsKey(paramString2))
    {
      Vector localVector = new Vector();
      localVector.addElement(paramString1);
      this.groupBuddies.put(paramString2, localVector);
    }
    notifyGroupChange(paramString1, localMenuItem.extras, 2);
  }

  public final Hashtable getGroups()
  {
    return this.buddyTable;
  }

  public final Hashtable getContacts()
  {
    return this.groupBuddies;
  }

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

  public final String getStatusText()
  {
    return this.password;
  }

  public final String getHost()
  {
    return this.userName;
  }

  public final void renameContact(String paramString1, String paramString2, String paramString3)
  {
    if (paramString2.equals(ResponseAction.accept))
    {
      sendTypingNotice(paramString1);
      return;
    }
    if (paramString2.equals(ResponseAction.acceptAndAdd))
    {
      sendTypingNotice(paramString1);
      addContact(paramString1, paramString3, paramString1);
      return;
    }
    if (paramString2.equals(ResponseAction.deny))
    {
      LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
      localLoginSession.configure(this.userName, paramString1, null, null, Strings.noticeText, this.salt, Tokens.svc00d6, false);
      byte[] arrayOfByte;
      if ((arrayOfByte = localLoginSession.encode()) != null)
        this.mainSocket.sendData(arrayOfByte);
    }
  }

  public final void sendConnected(String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString3)
  {
    this.client.requestAccountLogin(paramString1, paramString2, this, paramBoolean1, paramBoolean2, paramBoolean3, paramString3);
  }

  public final void reconnect(String paramString1, String paramString2, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString3)
  {
    try
    {
      paramString2 = new String(paramString2.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }

    String str1 = findGroupName(paramString1);
    Vector localVector = (Vector)this.groupRequest.getContacts().get(str1);
    this.groupRequest.setupFull(null, localVector, str1, this.userName, Tokens.svc001d, this.salt, paramString2, paramBoolean1, paramBoolean2, paramBoolean3, paramString3);
    byte[] arrayOfByte;
    if ((arrayOfByte = this.groupRequest.toBytes()) != null)
      this.mainSocket.sendData(arrayOfByte);
  }

  public final void sendImMessage(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, String paramString4)
  {
    this.client.requestMessageSend(paramString1, paramString3, paramString2, paramBoolean1, paramBoolean2, paramBoolean3, paramString4, this);
  }

  public final void addContactsToGroup(String paramString, Vector paramVector)
  {
    try
    {
      String str1;
      if ((str1 = findGroupName(paramString)) == null)
      {
        String str2 = this.userName.concat("-").concat(ServerMessage.generateId());
        this.groupRequest.getGroups().put(str2, paramVector);
        this.groupRequest.getContacts().put(str2, new Vector());
        this.groupRequest.getAttributes().put(str2, paramString);
        this.groupRequest.setup(paramVector, null, str2, this.userName, Tokens.svc0018, this.salt, null);
        byte[] arrayOfByte;
        if ((arrayOfByte = this.groupRequest.toBytes()) != null)
          this.mainSocket.sendData(arrayOfByte);
      }
      else
      {
        this.groupRequest.addGroupMembers(str1, paramVector);
        Vector localVector1 = (Vector)this.groupRequest.getGroups().get(str1);
        Vector localVector2 = (Vector)this.groupRequest.getContacts().get(str1);
        this.groupRequest.setup(localVector1, localVector2, str1, this.userName, Tokens.svc001c, this.salt, null);
        byte[] arrayOfByte1;
        if ((arrayOfByte1 = this.groupRequest.toBytes()) != null)
          this.mainSocket.sendData(arrayOfByte1);
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public final void createGroup(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("CE", "J");
    localHashtable.put("MCID", paramString1);
    localHashtable.put("BN", paramString2);
    this.client.requestWithSessionId(localHashtable, this);
  }

  public final void logOff(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("CE", "D");
    localHashtable.put("MCID", paramString1);
    localHashtable.put("BN", paramString2);
    this.client.requestWithSessionId(localHashtable, this);
  }

  public final void sendConferenceInvite(String paramString1, String paramString2)
  {
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("CE", "L");
    localHashtable.put("MCID", paramString1);
    localHashtable.put("BN", paramString2);
    this.client.requestWithSessionId(localHashtable, this);
  }

  public final void createGroup(String paramString)
  {
    try
    {
      String str = findGroupName(paramString);
      this.groupRequest.setup(null, (Vector)this.groupRequest.getContacts().get(str), str, this.userName, Tokens.svc001b, this.salt, null);
      byte[] arrayOfByte;
      if ((arrayOfByte = this.groupRequest.toBytes()) != null)
        this.mainSocket.sendData(arrayOfByte);
      this.groupRequest.getAttributes().remove(str);
      this.groupRequest.getContacts().remove(str);
      this.groupRequest.getGroups().remove(str);
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public final void addConference(String paramString1, String paramString2, Vector paramVector1, Vector paramVector2)
  {
    paramVector1.addElement(paramString2);
    this.groupRequest.getContacts().put(paramString1, paramVector2);
    this.groupRequest.getGroups().put(paramString1, paramVector1);
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("CE", "I");
    localHashtable.put("SCID", paramString1);
    localHashtable.put("BN", paramString2);
    this.client.requestWithSessionId(localHashtable, this);
  }

  public final void moveContact(String paramString1, String paramString2, String paramString3)
  {
    Vector localVector1 = new Vector();
    this.groupRequest.getAttributes().put(paramString2, paramString1);
    Vector localVector2 = (Vector)this.groupRequest.getContacts().get(paramString2);
    Vector localVector3 = (Vector)this.groupRequest.getGroups().get(paramString2);
    int i = 0;
    int j;
    String str;
    // members are sent as "id:nickname"
    if (localVector2 != null)
    {
      j = localVector2.size();
      for (i = 0; i < j; i++)
      {
        str = localVector2.elementAt(i).toString();
        if (str.indexOf(":") == -1)
        {
          MenuItem localMenuItem1;
          if ((localMenuItem1 = findBuddy(str)) != null)
            str = str.concat(":").concat(localMenuItem1.label);
          else
            str = str.concat(":").concat(str);
        }
        localVector1.addElement(str);
      }
    }
    if (localVector3 != null)
    {
      j = localVector3.size();
      for (i = 0; i < j; i++)
      {
        str = localVector3.elementAt(i).toString();
        if (str.indexOf(":") == -1)
        {
          MenuItem localMenuItem2;
          if ((localMenuItem2 = findBuddy(str)) != null)
            str = str.concat(":").concat(localMenuItem2.label);
          else
            str = str.concat(":").concat(str);
        }
        localVector1.addElement(str);
      }
    }
    this.groupRequest.setup(localVector1, null, paramString2, this.userName, Tokens.svc0019, this.salt, null);
    byte[] arrayOfByte;
    if ((arrayOfByte = this.groupRequest.toBytes()) != null) {
      this.mainSocket.sendData(arrayOfByte);
    }
    if ((localVector3 != null) && (localVector3.contains(paramString3)))
    {
      localVector3.removeElement(paramString3);
      localVector2 = (Vector)this.groupRequest.getContacts().get(paramString2);
      MenuItem localMenuItem3;
      if ((localMenuItem3 = findBuddy(paramString3)) != null)
        str = paramString3.concat(":").concat(localMenuItem3.label);
      else
        str = paramString3.concat(":").concat(paramString3);
      localVector2.addElement(str);
    }
  }

  public final void renameGroup(String paramString1, String paramString2)
  {
    Vector localVector = (Vector)this.groupRequest.getGroups().get(paramString1);
    this.groupRequest.setup(localVector, null, paramString1, this.userName, Tokens.svc001a, this.salt, null);
    byte[] arrayOfByte;
    if ((arrayOfByte = this.groupRequest.toBytes()) != null)
      this.mainSocket.sendData(arrayOfByte);
    this.groupRequest.getGroups().remove(paramString1);
    this.groupRequest.getContacts().remove(paramString1);
  }

  private String findGroupName(String paramString)
  {
    try
    {
      Enumeration localEnumeration = this.groupRequest.getAttributes().keys();
      while (localEnumeration.hasMoreElements())
      {
        String str = localEnumeration.nextElement().toString();
        if ((str != null) && (this.groupRequest.getAttributes().get(str).equals(paramString)))
          return str;
      }
      return null;
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  public final Vector getGroupContacts(String paramString)
  {
    String str;
    if ((str = findGroupName(paramString)) == null)
      return null;
    Hashtable localHashtable;
    if ((localHashtable = this.groupRequest.getContacts()) != null)
      return (Vector)localHashtable.get(str);
    return null;
  }

  public final void disconnect()
  {
    try
    {
      this.logoffRequest.setPath(this.salt);
      byte[] arrayOfByte2;
      if ((arrayOfByte2 = this.logoffRequest.toBytes()) != null)
        this.mainSocket.sendData(arrayOfByte2);
    }
    catch (Exception localException)
    {
    }
  }

  private void setBlockedRequest(String paramString, boolean paramBoolean)
  {
    this.client.requestPresenceChange(paramString, paramBoolean, this);
  }

  public final void setContactBlocked(String paramString, boolean paramBoolean)
  {
    try
    {
      this.statusRequest.setCredentials(this.salt, paramString, this.userName, paramBoolean);
      byte[] arrayOfByte2;
      if ((arrayOfByte2 = this.statusRequest.toBytes()) != null)
        this.mainSocket.sendData(arrayOfByte2);
    }
    catch (Exception e) {
    }
  }

  public final void setClientType(byte paramByte)
  {
    System.out.println(new StringBuffer().append("YAHoo setPresenceStatus called:").append(paramByte).toString());
    String str = ChatConfig.getProtocolLabel("Y");
    LoginRequest localLoginRequest = new LoginRequest(this);
    System.out.println(new StringBuffer().append("YAHoo setPresenceStatus called:").append(paramByte).append(" t_statusMsg: ").append(str).toString());
    if ((paramByte == 1) || (paramByte == 2))
      this.isAvailable = true;
    else
      this.isAvailable = false;
    if (paramByte == 4)
    {
      System.out.println("Invisible called");
      localLoginRequest.setRequest(false, null, false, false);
      this.mainSocket.sendData(localLoginRequest.buildRequest());
    }
    else
    {
      if (this.presenceStatus == 4)
      {
        System.out.println("sending visible packet");
        this.mainSocket.sendData(localLoginRequest.buildPingRequest());
      }
      if (paramByte == 0)
      {
        System.out.println("available called");
        localLoginRequest.setRequest(true, str, false, false);
        this.mainSocket.sendData(localLoginRequest.buildRequest());
      }
      else if (paramByte == 1)
      {
        System.out.println("busy called");
        localLoginRequest.setRequest(true, str, true, false);
        this.mainSocket.sendData(localLoginRequest.buildRequest());
      }
      else if (paramByte == 5)
      {
        System.out.println("idle called");
        localLoginRequest.setRequest(true, str, false, true);
        this.mainSocket.sendData(localLoginRequest.buildRequest());
      }
    }
    this.presenceStatus = paramByte;
  }

  private void updateBuddyStatus(String paramString1, byte paramByte, String paramString2)
  {
    MenuItem localMenuItem = findBuddy(paramString1);
    boolean bool1 = false;
    if (paramByte != 3)
      bool1 = true;
    boolean bool2 = bool1 ^ localMenuItem.hasType();
    localMenuItem.type2 = paramByte;
    this.client.requestContactAction(paramString1, paramByte, paramString2, this, bool2, localMenuItem.label);
  }

  public final Object getSession()
  {
    return "Y";
  }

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

  public final void closeWithError(String paramString)
  {
    this.mainSocket.close();
    this.mainSocket = null;
    this.client.reportServiceFailure("Y", paramString);
  }

  private void sendLoginFailure() {
    this.client.endSession("Y", Strings.loginFailedText);
  }

  final MenuItem findBuddy(String paramString)
  {
    if (this.buddyTable.containsKey(paramString))
      return (MenuItem)this.buddyTable.get(paramString);
    return null;
  }

  public final boolean isConnected()
  {
    return true;
  }

  public final void flush()
  {
  }

  public final void onStatus(int paramInt)
  {
    if (this.mainSocket.getSessionId() == paramInt)
    {
      if (!this.isClosed)
      {
        this.packetParser = new ChunkSplitter();
        this.loginRequest = new RequestPacket();
        this.friendListRequest = new MessageParser(this);
        this.groupRequest = new ServerMessage(this);
        this.logoffRequest = new PathRecord();
        this.statusRequest = new SignOnPacket();
        this.client.notifyStatus("Y", Strings.loginText);
        this.loginRequest.setPayload(this.userName, true);
        byte[] arrayOfByte;
        if ((arrayOfByte = this.loginRequest.serialize()) != null)
          this.mainSocket.sendData(arrayOfByte);
      }
    }
    else if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == paramInt))
    {
      this.profileSocket.markPending();
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == paramInt))
    {
      this.pwTokenSocket.markPending();
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == paramInt))
    {
      this.cookieSocket.markPending();
    }
  }

  public final void onData(byte[] paramArrayOfByte, int paramInt)
  {
    if (this.mainSocket.getSessionId() == paramInt)
    {
      try
      {
        Vector localVector = this.packetParser.split(paramArrayOfByte);
        for (int j = 0; j < localVector.size(); j++)
        {
          String str1 = localVector.elementAt(j).toString();
          try
          {
            // service code sits at characters 20..23 of the hex packet
            String str2 = null;
            if (str1.length() >= 23)
            {
              StringBuffer localStringBuffer = new StringBuffer();
              localStringBuffer.append(str1.charAt(20));
              localStringBuffer.append(str1.charAt(21));
              localStringBuffer.append(str1.charAt(22));
              localStringBuffer.append(str1.charAt(23));
              str2 = localStringBuffer.toString();
            }
            if (str2 != null)
            {
              if (str2.equals(Tokens.svc0057))
              {
                Hashtable localHashtable = parseLoginResponse(str1);
                this.crumb = HexHtmlCodec.hexToString((String)localHashtable.get("3934"));
                String str4 = new StringBuffer().append("https://login.yahoo.com/config/pwtoken_get?src=ymsgr&ts=&login=").append(StringUtil.urlEncode(this.userName)).append("&passwd=").append(StringUtil.urlEncode(this.password)).append("&chal=").append(StringUtil.urlEncode(this.crumb)).toString();
                String str5 = StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(StringUtil.normalize(str4).getBytes(), "SALT_PLACEHOLDER".getBytes()))));
                str5 = new StringBuffer().append("/YahooServlet/servlet/YahooServlet?serveletversion=2&data=").append(str5).toString();
                String str6 = new StringBuffer().append(Endpoints.baseUrl).append(str5).toString();
                System.out.println(new StringBuffer().append("SUPPORT URL ::: ").append(Endpoints.baseUrl).toString());
                this.pwTokenSocket = new PollingConnection(this, (byte)1, true);
                this.pwTokenSocket.sendRequest(str6, 80, null);
              }
              else if (str2.equals(Tokens.svc0054))
              {
                String str3;
                StringBuffer localStringBuffer = new StringBuffer();
                localStringBuffer.append("Yahoo").append(" ").append(":").append(" ");
                if (str1.indexOf(Tokens.tok3636c080) != -1)
                {
                  String str8 = str1.substring(str1.indexOf(Tokens.tok3636c080) + 8);
                  if ((str8 = new String(HexHtmlCodec.hexToBytes(str8.substring(0, str8.indexOf(Tokens.suffixC080))))).equals("3") || str8.equals("13"))
                    str3 = Strings.statusOnlineText;
                  else
                    str3 = Strings.statusUnknownText;
                }
                else
                {
                  str3 = Strings.statusUnknownText;
                }
                localStringBuffer.append(str3);
                this.client.endSession("Y", localStringBuffer.toString());
              }
              else if (str2.equals(Tokens.svc0055))
              {
                this.client.notifyStatus("Y", Strings.connectedText);
                if ((str1.indexOf(Tokens.tok3539c080) != -1) && (!this.hasTypingInfo))
                  parseProfileEntry(str1);
                str1.indexOf(Tokens.tok3838c080);
                if ((str1.indexOf(Tokens.tok323433c080) != -1) || (str1.indexOf(Tokens.tok323233c080) != -1))
                  parseContactProfile(str1);
              }
              else if (str2.equals(Tokens.svc00f1))
              {
                this.client.notifyStatus("Y", Strings.connectedText);
                parseBuddyList(str1);
              }
              else if (str2.equals(Tokens.svc00f0))
              {
                parseContactList(str1);
              }
              else if (str2.equals(Tokens.svc000b))
              {
                // ignored
              }
              else if (str2.equals(Tokens.svc004b))
              {
                String str7 = str1;
                try
                {
                  String localObject1 = null;
                  String localObject2 = null;
                  if (str7.indexOf(Tokens.tok34c080) != -1)
                  {
                    String str9 = str7.substring(str7.indexOf(Tokens.tok34c080) + 6);
                    String str10 = str9.substring(0, str9.indexOf(Tokens.suffixC080));
                    localObject1 = new String(HexHtmlCodec.hexToBytes(str10));
                  }
                  if (str7.indexOf(Tokens.tok3439c080) != -1)
                  {
                    String str11 = str7.substring(str7.indexOf(Tokens.tok3439c080) + 8);
                    String str9 = str11.substring(0, str11.indexOf(Tokens.suffixC080));
                    localObject2 = new String(HexHtmlCodec.hexToBytes(str9));
                  }
                  if ((localObject2 != null) && (str7.indexOf(Tokens.tok3133c080) != -1))
                  {
                    String str12 = str7.substring(str7.indexOf(Tokens.tok3133c080) + 8);
                    String str9 = str12.substring(0, str12.indexOf(Tokens.suffixC080));
                    String str13 = new String(HexHtmlCodec.hexToBytes(str9));
                    int n = Integer.parseInt(str13);
                    if ((n == 1) && (localObject1 != null) && (localObject2.regionMatches(true, 0, "TYPING", 0, 6)))
                      setBlockedRequest(localObject1, true);
                    else if ((n == 0) && (localObject1 != null) && (localObject2.regionMatches(true, 0, "TYPING", 0, 6)))
                      setBlockedRequest(localObject1, false);
                  }
                }
                catch (Exception localException3)
                {
                  localException3.printStackTrace();
                }
              }
              else if (str2.equals(Tokens.svc0006))
              {
                String str8 = extractStatusCode(str1);
                this.friendListRequest.parse(str1);
                if (str8.equals(Tokens.idOne))
                {
                  String str15 = this.friendListRequest.getSender();
                  String str16 = this.friendListRequest.getBody();
                  this.client.requestAccountUpdate(str15, str16, this, this.friendListRequest.isBoldSet(), this.friendListRequest.isItalicSet(), this.friendListRequest.isUnderlineSet(), this.friendListRequest.getTextColor());
                }
              }
              else if (str2.equals(Tokens.svc00d6))
              {
                handleBuddyRemoval(str1);
              }
              else if ((str2.equals(Tokens.svc0083)) || (str2.equals(Tokens.svc0084)))
              {
                String str8 = "Add Buddy Response Recvd..............";
                String str15 = str1.substring(str1.indexOf(Tokens.tok8037c080) + 8);
                String str17 = new String(HexHtmlCodec.hexToString(str15.substring(0, str15.indexOf(Tokens.suffixC080))));
                String str18 = str15.substring(str15.indexOf(Tokens.tok3635c080) + 8);
                String str19 = new String(HexHtmlCodec.hexToString(str18.substring(0, str18.indexOf(Tokens.suffixC080))));
                if (str2.equals(Tokens.svc0083))
                {
                  if (str18.indexOf(Tokens.tok3636c080) != -1)
                  {
                    String str20 = str18.substring(str18.indexOf(Tokens.tok3636c080) + 8);
                    if (new String(HexHtmlCodec.hexToString(str20.substring(0, str20.indexOf(Tokens.suffixC080)))).equals("0"))
                    {
                      MenuItem localMenuItem = (MenuItem)this.buddyTable.get(str17);
                      if (localMenuItem.getIconName() == Strings.defaultGroupName)
                      {
                        localMenuItem.setIconName("");
                      }
                    }
                    else
                    {
                      UiController.instance.showInfo(Strings.errorNotice);
                      removeBuddyFromGroup(str17, str19);
                    }
                  }
                  else
                  {
                    UiController.instance.showInfo(Strings.errorNotice);
                    removeBuddyFromGroup(str17, str19);
                  }
                }
                else if (str2.equals(Tokens.svc0084))
                {
                  removeBuddyFromGroup(str17, str19);
                }
              }
              else if (str2.equals(Tokens.svc000f))
              {
                String str8 = extractStatusCode(str1);
                handleBuddyRemoval(str1);
                if (str8.equals("00000007"))
                {
                  String str15 = str1.substring(str1.indexOf(Tokens.tok33c080) + 6);
                  String str16 = str15.substring(0, str15.indexOf(Tokens.suffixC080));
                  removeContact(new String(HexHtmlCodec.hexToString(str16)));
                }
              }
              else if ((str2.equals(Tokens.svc0002)) || (str2.equals(Tokens.svc00c6)))
              {
                parseContactList(str1);
              }
              else if (str2.equals(Tokens.svc0085))
              {
                LoginSession localLoginSession = new LoginSession(this.cookieY, this.cookieT);
                localLoginSession.parse(str1);
                boolean bool = localLoginSession.isOnline();
                String str5 = localLoginSession.getEmail();
                if (bool)
                {
                  this.ignoreList.addElement(str5);
                  if (this.groupBuddies.containsKey("Ignored list"))
                  {
                    ((Vector)this.groupBuddies.get("Ignored list")).addElement(str5);
                  }
                  else if (!this.groupBuddies.containsKey("Ignored list"))
                  {
                    Vector localVector2 = new Vector();
                    localVector2.addElement(str5);
                    this.groupBuddies.put("Ignored list", localVector2);
                  }
                  MenuItem localMenuItem2 = new MenuItem(str5, (Object)"Y", MenuItem.nextId);
                  localMenuItem2.handled = true;
                  this.buddyTable.put(str5, localMenuItem2);
                }
                else if (!bool)
                {
                  this.ignoreList.removeElement(str5);
                  Vector localVector3 = (Vector)this.groupBuddies.get("Ignored list");
                  localVector3.removeElement(str5);
                  if (localVector3.isEmpty())
                    this.groupBuddies.remove("Ignored list");
                  this.buddyTable.remove(str5);
                }
              }
              else if ((str2.equals(Tokens.svc0018)) || (str2.equals(Tokens.svc001c)) || (str2.equals(Tokens.svc0019)) || (str2.equals(Tokens.svc001a)) || (str2.equals(Tokens.svc001d)) || (str2.equals(Tokens.svc001b)))
              {
                this.groupRequest.parseMessage(str1);
              }
            }
          }
          catch (Exception localException1)
          {
            localException1.printStackTrace();
          }
        }
        localVector.removeAllElements();
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
      }
      return;
    }
    if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == paramInt))
    {
      if (this.profileLoaded)
      {
        String str2;
        try
        {
          str2 = new String(paramArrayOfByte, "UTF-8");
        }
        catch (Exception localException2)
        {
          localException2.printStackTrace();
          str2 = new String(paramArrayOfByte);
        }

        int i2 = str2.indexOf("<?xml ") + 6;
        int k = str2.indexOf("yi=\"", i2);
        int m = str2.indexOf("nn=\"", i2);
        int i1 = str2.indexOf("id=\"", i2);
        if ((k != -1) && (m != -1))
        {
          k += 4;
          m += 4;
          String str5 = str2.substring(k, str2.indexOf("\"", k));
          String str6 = str2.substring(m, str2.indexOf("\"", m));
          MenuItem localMenuItem1;
          if ((localMenuItem1 = findBuddy(str5)).position == -1)
          {
            i1 += 4;
            int n;
            if ((n = Integer.parseInt(str2.substring(i1, str2.indexOf("\"", i1 + 1)))) != 0)
              localMenuItem1.position = n;
          }
          localMenuItem1.label = str6;
          notifyGroupChange(str5, localMenuItem1.extras, 3);
        }
        else
        {
          UiController.instance.showInfo(Strings.errorPrefix);
        }
        this.profileSocket.close();
        this.profileSocket = null;
        return;
      }
      this.profileLoaded = true;
      String str2;
      try
      {
        str2 = new String(paramArrayOfByte, "UTF-8");
      }
      catch (Exception localException5)
      {
        localException5.printStackTrace();
        str2 = new String(paramArrayOfByte);
      }

      this.profileLoaded = true;
      // each entry is "id<sep>position<sep>nickname<end>"
      String str3 = "\u00e8\u00f1";
      String str5 = "\u00fa\u00e4";
      int k = 0;
      for (int m = str2.indexOf(str5); m != -1; m = str2.indexOf(str5, m))
      {
        int n = str2.indexOf(str3, k);
        String str8 = str2.substring(k, n);
        MenuItem localMenuItem3;
        if ((localMenuItem3 = findBuddy(str8)) != null)
        {
          n += 2;
          int i2 = n;
          int i1 = str2.indexOf(str3, i2);
          localMenuItem3.position = Integer.parseInt(str2.substring(i2, i1));
          i1 += 2;
          String str6 = str2.substring(i1, m);
          localMenuItem3.label = str6;
          if (!str8.equals(str6))
            notifyGroupChange(str8, localMenuItem3.extras, 3);
        }
        m += 2;
        k = m;
      }
      this.profileSocket.close();
      this.profileSocket = null;
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == paramInt))
    {
      String str2;
      try
      {
        str2 = new String(paramArrayOfByte, "UTF-8");
      }
      catch (Exception localException4)
      {
        localException4.printStackTrace();
        str2 = new String(paramArrayOfByte);
      }

      if (str2.startsWith("0"))
      {
        Hashtable localHashtable = parseKeyValueLines(str2);
        String str5 = (String)localHashtable.get("ymsgr");
        String str3 = new StringBuffer().append("https://login.yahoo.com/config/pwtoken_login?src=ymsgr&ts=&token=").append(StringUtil.urlEncode(str5)).toString();
        String str4 = StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(StringUtil.normalize(str3).getBytes(), "SALT_PLACEHOLDER".getBytes()))));
        str4 = new StringBuffer().append("/YahooServlet/servlet/YahooServlet?serveletversion=2&cookieRequested=true&data=").append(str4).toString();
        str3 = new StringBuffer().append(Endpoints.baseUrl).append(str4).toString();
        this.cookieSocket = new PollingConnection(this, (byte)1, true);
        this.cookieSocket.sendRequest(str3, 80, null);
      }
      else
      {
        sendLoginFailure();
      }
      this.pwTokenSocket.close();
      this.pwTokenSocket = null;
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == paramInt))
    {
      String str2;
      if ((str2 = new String(paramArrayOfByte)).startsWith("0"))
      {
        try
        {
          Hashtable localHashtable = parseKeyValueLines(str2);
          String str7 = (String)localHashtable.get("crumb");
          String str8 = (String)localHashtable.get("Y");
          String str9 = (String)localHashtable.get("T");
          String cookieB = (String)localHashtable.get("cookieB");
          String str12 = new StringBuffer().append(str7).append(this.crumb).toString();
          String str14 = cookieB.substring(2).trim();
          Md5Digest localMd5Digest = new Md5Digest();
          localMd5Digest.update(str12.getBytes(), 0, str12.length());
          byte[] bytes = new byte[16];
          localMd5Digest.digest(bytes, 0);
          String str19 = base64Encode(bytes);
          str19 = str19.replace('+', '.');
          str19 = str19.replace('/', '_');
          str19 = str19.replace('=', '-');
          ByteWriter localByteWriter = new ByteWriter();
          String str22 = "9.0.0.797";
          localByteWriter.writePair("1", this.userName);
          localByteWriter.writePair("0", this.userName);
          localByteWriter.writePair("277", str8);
          localByteWriter.writePair("278", str9);
          localByteWriter.writePair("307", str19);
          localByteWriter.writePair("244", "2088895");
          localByteWriter.writePair("2", this.userName);
          localByteWriter.writePair("59", new StringBuffer().append("B\t").append(str14).toString());
          localByteWriter.writePair("98", "us");
          localByteWriter.writePair("135", new StringBuffer().append("").append(str22).toString());
          long l2;
          if (ChatConfig.imageSize == 4)
            l2 = 12L;
          else
            l2 = 1515563605L;
          byte[] arrayOfByte = buildPacket(localByteWriter, 84, l2, HexHtmlCodec.hexToBytes(this.salt));
          this.mainSocket.sendData(arrayOfByte);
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

  public final void onError(int paramInt, String paramString)
  {
    String str = Strings.errorPrefix;
    if (paramString != null)
      str = str.concat(paramString);
    if ((this.profileLoaded) && (this.profileSocket != null))
    {
      UiController.instance.showInfo(str);
      this.profileSocket.close();
      this.profileSocket = null;
    }
  }

  public final void onEvent(byte paramByte, int paramInt)
  {
    String str = ChatConfig.getStatusLabel(paramByte);
    if (this.mainSocket.getSessionId() == paramInt)
    {
      StringBuffer localStringBuffer;
      (localStringBuffer = new StringBuffer()).append("Yahoo").append(" ").append(":").append(" ").append(str);
      this.client.handleSessionError("Y", localStringBuffer.toString());
    }
    else if ((this.profileSocket != null) && (this.profileSocket.getSessionId() == paramInt))
    {
      if (this.profileLoaded)
      {
        str = Strings.errorPrefix.concat(str);
        UiController.instance.showInfo(str);
        this.profileSocket.close();
        this.profileSocket = null;
      }
    }
    else if ((this.pwTokenSocket != null) && (this.pwTokenSocket.getSessionId() == paramInt))
    {
      sendLoginFailure();
      this.pwTokenSocket.close();
      this.pwTokenSocket = null;
    }
    else if ((this.cookieSocket != null) && (this.cookieSocket.getSessionId() == paramInt))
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

  public final void onFinish()
  {
    StringBuffer localStringBuffer;
    (localStringBuffer = new StringBuffer()).append("Yahoo").append(" ").append(":").append(" ").append(Strings.finishText);
    this.client.handleSessionError("Y", localStringBuffer.toString());
  }

  private Hashtable parseLoginResponse(String paramString)
  {
    try
    {
      this.salt = paramString.substring(32, 40);
      this.sessionKey = HexHtmlCodec.hexToBytes(this.salt);
      paramString = paramString.substring(40);
      String[] arrayOfString = StringUtil.split(paramString, "c080", true);
      Hashtable localHashtable = new Hashtable();
      int i = arrayOfString.length / 2;
      for (int j = 0; j < i; j++)
      {
        localHashtable.put(arrayOfString[(j << 1)], arrayOfString[((j << 1) + 1)]);
      }
      return localHashtable;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
    return null;
  }

  private static Hashtable parseKeyValueLines(String paramString)
  {
    try
    {
      Hashtable localHashtable = new Hashtable();
      String[] arrayOfString = StringUtil.split(paramString, "\r\n", false);
      for (int i = 1; i < arrayOfString.length; i++)
      {
        int j = arrayOfString[i].indexOf("=");
        localHashtable.put(arrayOfString[i].substring(0, j), arrayOfString[i].substring(j + 1));
      }
      return localHashtable;
    }
    catch (Exception localException) {
      localException.printStackTrace(); }
    return null;
  }

  final byte[] encodePacket(ByteWriter paramByteWriter, int paramInt, long paramLong)
  {
    return buildPacket(paramByteWriter, paramInt, 0L, this.sessionKey);
  }

  private static byte[] buildPacket(ByteWriter byteWriter, int code, long status, byte[] bytes)
  {
    try
    {
      byte[] arrayOfByte = byteWriter.toByteArray();
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.write(new byte[] { 89, 77, 83, 71, 0, 16, 0, 0 }, 0, 8);
      localDataOutputStream.writeShort(arrayOfByte.length & 0xFFFF);
      localDataOutputStream.writeShort(code & 0xFFFF);
      localDataOutputStream.writeInt((int)status);
      localDataOutputStream.write(bytes);
      localDataOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException) {
    }
    return null;
  }

  private static String base64Encode(byte[] paramArrayOfByte)
  {
    String str1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
    int i = paramArrayOfByte.length - paramArrayOfByte.length % 3;
    String str2 = "";
    int[] arrayOfInt = new int[paramArrayOfByte.length];
    for (int j = 0; j < paramArrayOfByte.length; j++)
      arrayOfInt[j] = (paramArrayOfByte[j] & 0xFF);
    for (int j = 0; j < i; j += 3)
    {
      str2 = str2 + str1.charAt(arrayOfInt[j] >> 2);
      str2 = str2 + str1.charAt((arrayOfInt[j] << 4 & 0x30) + (arrayOfInt[(j + 1)] >> 4));
      str2 = str2 + str1.charAt((arrayOfInt[(j + 1)] << 2 & 0x3C) + (arrayOfInt[(j + 2)] >> 6));
      str2 = str2 + str1.charAt((arrayOfInt[(j + 2)] & 0x3F));
    }
    switch (arrayOfInt.length - i)
    {
    case 1:
      str2 = str2 + str1.charAt(arrayOfInt[i] >> 2);
      str2 = str2 + str1.charAt(arrayOfInt[i] << 4 & 0x30);
      str2 = str2 + "--";
      break;
    case 2:
      str2 = str2 + str1.charAt(arrayOfInt[i] >> 2);
      str2 = str2 + str1.charAt((arrayOfInt[i] << 4 & 0x30) + (arrayOfInt[(i + 1)] >> 4));
      str2 = str2 + str1.charAt(arrayOfInt[(i + 1)] << 2 & 0x3C);
      str2 = str2 + "-";
    }
    return str2;
  }

  private void removeBuddyFromGroup(String paramString1, String paramString2)
  {
    if (this.groupBuddies.containsKey(paramString2))
    {
      ((Vector)this.groupBuddies.get(paramString2)).removeElement(paramString1);
      if (((Vector)this.groupBuddies.get(paramString2)).isEmpty())
        this.groupBuddies.remove(paramString2);
    }
    if (this.buddyTable.containsKey(paramString1))
    {
      Vector localVector1 = ((MenuItem)this.buddyTable.get(paramString1)).extras;
      localVector1.removeElement(paramString2);
      if (localVector1.isEmpty())
      {
        this.buddyTable.remove(paramString1);
        Vector localVector2 = new Vector();
        localVector2.addElement(paramString2);
        notifyGroupChange(paramString1, localVector2, 0);
      }
    }
  }
}
