/*
 * Builds outgoing XMPP multi-user chat stanzas as strings and interprets incoming ones for a
 * single JabberAccount. buildStanza and buildInviteStanza turn a command code plus an argument
 * into XML: service discovery, room join and leave, room unlock, formatted groupchat messages,
 * invites and declines. handleStanza parses an incoming stanza and routes it by its root element
 * name to the message, presence or iq handler, which report back through the account's send,
 * refresh and dispatch callbacks. State carries across calls: conferenceDomain is learned from a
 * disco#info reply and then completes the JIDs built for joins, declines, invites, unlocks and
 * reserved rooms, so discovery has to finish first. occupantsByRoom and roomNicknames track room
 * membership and which buddy each reserved room belongs to, and setFormatting supplies the style
 * used for outgoing groupchat text.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class ConferenceManager
{ 
  /**
   * Set by setFormatting; together the three flags pick one of eight span styles when buildStanza
   * builds a groupchat message (code 4).
   */
  private boolean bold, italic, underline;
  /**
   * Becomes true once a disco#info identity of category conference and type text arrives for a
   * ConfDiscoItem request; parseIqStanza checks it to stop sending further discovery requests.
   */
  private boolean conferenceFound = false;
  /**
   * Scratch result written by removeOccupant, holding whether the last lookup found the entry.
   */
  private boolean occupantsKnown;
  /**
   * Hex color without a leading '#', inserted after "color: #" in outgoing spans.
   */
  private String color;
  /**
   * Room JID remembered by the join in code 1 and used as the target of the default unlock request
   * in code 90.
   */
  private String roomName;
  private String nickJid;
  /**
   * JID of the conference service, taken from the 'from' of the matching disco#info result; null
   * until that reply is handled.
   */
  private String conferenceDomain;
  /**
   * Maps a lowercased room local part to a Vector of "occupantJid:nick" strings; registerOccupant
   * adds entries and removeOccupant takes them out.
   */
  private Hashtable occupantsByRoom = new Hashtable();
  /**
   * Maps the local part of each reserved room JID to the buddy it was created for; lookupNickname
   * reads it back.
   */
  private Hashtable roomNicknames = new Hashtable();
  private Random random = new Random();
  private String bodyOpenTag = "<body>";
  private String bodyCloseTag = "</body>";
  private JabberAccount connection;
  /**
   * Parser owned by the connection; kept so the decline and query sub-parses can point it at a new
   * reader with setReader.
   */
  private XmlTagReader parser;

  /**
   * Stores the connection and has it reset its parser onto a small UTF-8 stream holding "<body>",
   * keeping the returned reader for later setReader reuse; if anything throws, the error is
   * printed and parser stays null.
   */
  public ConferenceManager(JabberAccount con)
  {
    try
    {
      connection = con;
      InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bodyOpenTag.getBytes("UTF-8")),"UTF-8");
      parser = connection.resetParser(reader);
    }
    catch(Exception e){System.out.println("exception             "+e);}
  }

  /**
   * Returns the stanza for command code stanzaDesc: 0 and 2 are discovery requests, 1 and 6 are
   * joins, 3 passes text through, 4 is a groupchat message, 5 leaves, 7 declines and 90 unlocks.
   * An unknown code, or any exception, returns whatever was built so far, usually "".
   */
  public final String buildStanza(int stanzaDesc, String stanzaAttr)
  {
    StringBuffer res = new StringBuffer();

    try
    {
      switch(stanzaDesc)
      {
        case 0: //Request for Service Discovery
        {
          res.append( "<iq ")
             .append("type='get' ")
             .append("id='ConfDiscoItem' ")
             .append("to='")
             .append( connection.getServerDomain() )
             .append("'")
             .append( ">")
             .append( "<query xmlns='http://jabber.org/protocol/disco#items'")
             .append( "/>")
             .append( "</iq>")
             ;
          break;
        }

        case 1: // join groupchat 
        {
          roomName = stanzaAttr;
          nickJid = stanzaAttr+"/"+connection.getAccountName();
          res.append( "<presence ")
             .append( "to='")
             .append( escapeAttr( nickJid ) )
             .append( "'")
             .append( "><x xmlns='http://jabber.org/protocol/muc'/></presence>")
             ;
          break;
        }

        case 2: // request service discovery info
        {
          res.append( "<iq ")
             .append( "type='get' ")
             .append( "id='ConfDiscoItem' ")
             .append( "to='" )
             .append( escapeAttr( stanzaAttr ) )
             .append( "'" )
             .append( ">" )
             .append( "<query xmlns='http://jabber.org/protocol/disco#info'" )
             .append( "/>" )
             .append( "</iq>")
             ;
          break;
        }

        case 3:
        {
          // The argument is returned unchanged as the stanza text.
          res = new StringBuffer( stanzaAttr );
          break;
        }

        case 4: // send groupchat message
        {
          // stanzaAttr holds the message text, a 'û' separator, then the room JID; lastIndexOf
          // splits at the final separator, so "hi" + 'û' + "room@conf" gives message "hi" and
          // recipient "room@conf". Without a separator sepIndex is -1, substring throws, and the
          // outer catch makes the result "".
          int sepIndex = stanzaAttr.lastIndexOf( 'û' );
          String message = stanzaAttr.substring( 0, sepIndex );
          String htmlBegin
              , bodyBegin
              , fontEnd
              , msg
              , htmlEnd
              ;

          // The text is XML-escaped once and reused for both the plain body and the XHTML span.
          msg = HexHtmlCodec.escapeXml( message );
          htmlBegin = "<html xmlns='http://jabber.org/protocol/xhtml-im'>";
          bodyBegin = "<body xmlns='http://www.w3.org/1999/xhtml'>";
          fontEnd = "</span>";
          htmlEnd = "</html>";
          // Every combination of the three flags matches exactly one branch below, and each branch
          // clears and rebuilds this buffer, so this initial content is always replaced.
          StringBuffer mSB = new StringBuffer( msg );
          mSB.append( bodyOpenTag )
             .append( msg )
             .append( bodyCloseTag )
             ;

          // Each branch writes a plain body for clients without XHTML-IM, followed by an XHTML-IM
          // html element whose span carries weight, size, color, style and decoration. Example: no
          // flags and color "ff0000" give a span styled 'font-weight: normal; font-size: 9pt;
          // color: #ff0000; font-style: normal; ...'.
          if(!bold & !italic & !underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: normal; font-size: 9pt; color: #" )
               .append( color )
               .append( "; font-style: normal; font-family: bodoni mt'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(!bold & !italic & underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: normal; font-size: 9pt; color: #" )
               .append( color )
               .append( "; font-style: normal; font-family: bodoni mt; text-decoration: underline'>")
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(!bold & italic & !underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: normal; font-size: 12pt; color: #" )
               .append( color )
               .append( "; font-style: italic; font-family: bodoni mt'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(!bold & italic & underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: normal; font-size: 12pt; color: #" )
               .append( color )
               .append( "; font-style: italic; font-family: bodoni mt; text-decoration: underline'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(bold & !italic & !underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: bold; font-size: 9pt; color: #" )
               .append( color )
               .append( "; font-style: normal; font-family: arial'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(bold & !italic & underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: bold; font-size: 12pt; color: #" )
               .append( color )
               .append( "; font-style: normal; font-family: bodoni mt; text-decoration: underline'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(bold & italic & !underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: bold; font-size: 12pt; color: #" )
               .append( color )
               .append( "; font-style: italic; font-family: bodoni mt'>" )
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }
          else if(bold & italic & underline)
          {
            mSB.delete( 0, mSB.length() );
            mSB.append( bodyOpenTag )
               .append( msg )
               .append( bodyCloseTag )
               .append( htmlBegin )
               .append( bodyBegin )
               .append( "<span style='font-weight: bold; font-size: 12pt; color: #" )
               .append( color )
               .append( "; font-style: italic; font-family: bodoni mt; text-decoration: underline'>")
               .append( msg )
               .append( fontEnd )
               .append( bodyCloseTag )
               .append( htmlEnd )
               ;
          }

          // msg now holds the whole payload that goes inside the message element.
          msg = mSB.toString();
          String recipient = stanzaAttr.substring( sepIndex + 1 );
          try
          {
            // On success the finished stanza is returned at once; a Throwable here falls through
            // to break and the method returns whatever res holds.
            res.append( "<message ")
               .append( "to='" )
               .append( escapeAttr( recipient ) )
               .append( "' " )
               .append( "type='groupchat' ")
               .append( "xml:lang='en'" )
               .append( ">" )
               .append(msg)
               .append( "</message>");
            String result = res.toString();
            return result;
          }
          catch(Throwable t) { }

          break;
        }

        case 5: // send unavailable presence to room
        {
          // Leaves the room by sending unavailable presence to the JID given in stanzaAttr.
          res.append( "<presence type='unavailable' ")
             .append( "to='" )
             .append( escapeAttr( stanzaAttr ) )
             .append( "'/>")
             ;
          break;
        }

        case 6: // send presence to join groupchat
        {
          // stanzaAttr is only the room name; conferenceDomain and the account name complete it,
          // so "chat" becomes "chat@<conferenceDomain>/<account>". Discovery has to have set
          // conferenceDomain first.
          res.append( "<presence ")
             .append( "to='")
             .append( escapeAttr( stanzaAttr ) )
             .append( "@")
             .append( escapeAttr( conferenceDomain ) )
             .append( '/' )
             .append( escapeAttr( connection.getAccountName() ) )
             .append( "'")
             .append( "><x xmlns='http://jabber.org/protocol/muc'/></presence>")
             ;
          break;
        }

        case 7: // decline a room invitation
        {
          // stanzaAttr is the room name, a 'û' separator and the inviter JID; the first token
          // names the room, the second names the inviter the decline goes to.
          Tokenizer st = new Tokenizer(stanzaAttr, "û");
          String room = st.nextElement().toString();
          res.append( "<message to='" )
             .append( escapeAttr( room ) )
             .append( "@")
             .append( escapeAttr( conferenceDomain ) )
             .append( "'>")
             .append( "<x xmlns='http://jabber.org/protocol/muc#user'><decline to='" )
            ;
          String inviter = st.nextElement().toString();
          res.append( escapeAttr( inviter ) )
             .append( "'/></x></message>")
            ;
          break;
        }

        case 90: // unlock the room with the default configuration
        {
          // For this one server domain the unlock goes to the room's "Relay" occupant with id
          // unLockRoom; for any other server it goes to roomName from the last join with id sd59.
          // parseIqStanza recognises both ids in the result and calls sendRoomOption. The empty
          // jabber:x:data submit form accepts the default room configuration.
          if( connection.getServerDomain().equals( "s-ms.messaging.example" ) )
          {
            res.append( "<iq ")
               .append( "id='unLockRoom' ")
               .append( "to='")
               .append( escapeAttr( stanzaAttr ) )
               .append( "@")
               .append( escapeAttr( conferenceDomain ) )
               .append( '/' )
               .append( "Relay" )
               .append( "' type='set'><query xmlns='http://jabber.org/protocol/muc#owner'><x xmlns='jabber:x:data' type='submit'/></query></iq>")
               ;
          }
          else
          {
            res.append( "<iq ")
               .append( "type='set' ")
               .append( "id='sd59' ")
               .append( "to='")
               .append( escapeAttr( roomName ) )
               .append( "' >")
               .append( "<query xmlns='http://jabber.org/protocol/muc#owner'>")
               .append( "<x xmlns='jabber:x:data' type='submit'/>")
               .append( "</query>")
               .append( "</iq>")
               ;
          }
          break;
        }
      }
    }
    catch( Exception e ) {}

    return res.toString();
  }

  /**
   * Concatenates one invite message per buddy into a single string, using each buddy's toString as
   * the invitee JID; an empty Vector gives "".
   */
  public final String buildInviteStanza(String room, Vector buddies)
  {
    StringBuffer res = new StringBuffer();
    int i = 0,
        k = buddies.size()
        ;
    for( ; i < k; ++i )
    {
      res.append( "<message to='" )
         .append( escapeAttr( room ) )
         .append('@')
         .append( escapeAttr( conferenceDomain ) )
         .append( "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='" )
         .append( escapeAttr( buddies.elementAt(i).toString() ) )
         .append( "'/></x></message>")
         ;
    }

    return res.toString();
  }

  /**
   * Escapes the five XML special characters so a value can sit inside a single-quoted attribute;
   * null is returned as null. Example: "O'Neil & co" becomes "O&apos;Neil &amp; co".
   */
  private static String escapeAttr( String value )
  {
    if( value == null )
    {
      return value;
    }
    StringBuffer sb = new StringBuffer( value.length() );
    for( int i = 0; i < value.length(); ++i )
    {
      char c = value.charAt( i );
      switch( c )
      {
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '\'': sb.append( "&apos;" ); break;
        case '"': sb.append( "&quot;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }

  /**
   * Builds a new room JID "<account>_<random int>@<conferenceDomain>" and records buddy under its
   * lowercased local part, so stanzas from that room can later be mapped back to the buddy. The
   * int may be negative, for example "bob_-42@conf"; a repeated local part replaces the earlier
   * mapping.
   */
  public final String reserveOccupantJid( String buddy )
  {
    Random rand = random;
    StringBuffer res = new StringBuffer();
    res.append( connection.getAccountName() )
       .append( '_' )
       .append( rand.nextInt() )
       .append( '@' )
       .append( conferenceDomain )
       ;
    String strRes = res.toString();
    roomNicknames.put( getLocalPart( strRes ), buddy );
    return strRes;
  }

  /**
   * Parses s once to collect id and type from iq or message elements and category from other
   * elements, then hands the raw text to the handler chosen by the root element name. Only
   * IOException is caught here.
   */
  public final void handleStanza( String s )
  {
    try 
    {
      InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(s.getBytes("UTF-8")),"UTF-8");
      XmlTagReader parser;
      parser = connection.resetParser( reader );
      int eventType = parser.nextTag();
      String id = "";
      String type = "";
      String category = "";
      // The root name is the text between the first '<' and the first space, so "<iq type='result'
      // ...>" gives "iq".
      String threadStanzaType = s.substring( s.indexOf('<')+1, s.indexOf(' ') );

      // nextTag() returns 0 once the input is exhausted
      while (eventType != 0)
      {
        String stanzaName = parser.getTagName();
        if( stanzaName.equals("iq") || stanzaName.equals("message") )
        {
          // Once id holds a non-empty value it is not overwritten; type below follows the same
          // rule.
          if( id.equals("") )
          {
            id = parser.getAttribute("id");
          }

          if( type.equals("") )
          {
            type = parser.getAttribute("type");
          }
        }
        else if( category == null || category.equals("") )
        {
          category = parser.getAttribute("category");
        }
        eventType = parser.nextTag();
      }

      // Missing attributes come back as null and are turned into "" so the handlers can call
      // equals on them.
      if( id == null )
      {
        id = "";
      }

      if( type == null )
      {
        type = "";
      }

      if( category == null )
      {
        category = "";
      }

      if( threadStanzaType.equals("message") )
      {
        parseMessageStanza( s, type );
      }
      else if( threadStanzaType.equals("presence") )
      {
        parsePresenceStanza( s );
      }
      else if( threadStanzaType.equals("iq") )
      {
        parseIqStanza( s, id, type, category );
      }
    }
    catch( IOException io )
    {
      io.printStackTrace();
    }
  }

  /**
   * Pulls sender, formatting and text out of a groupchat message and passes them to the account,
   * skipping the room's echo of the user's own messages. Any Throwable is printed and drops the
   * message.
   */
  private void parseGroupchatMessage( String rawMessage )
  {
    String msg,
           sender = "",
           itemTag,
           itemAttr,
           fontColor = "000000";
    XmlTagReader reader;
    Vector reqAttr = new Vector(3);
    Vector stanzaTags = new Vector();
    Vector nickTags = new Vector();
    Hashtable fontProps = new Hashtable();

    boolean bold = false
         , italic = false
         , underline = false
          ;

    int eventType;

    try 
    {
      if(rawMessage.indexOf("to")!= -1 ) reqAttr.addElement( "to" );
      if(rawMessage.indexOf("from") != -1) reqAttr.addElement( "from" );
      if(rawMessage.indexOf("id") != -1) reqAttr.addElement( "id" );
      if(rawMessage.indexOf("type") != -1) reqAttr.addElement( "type" );

      InputStreamReader inStr = new InputStreamReader(new ByteArrayInputStream(rawMessage.getBytes("UTF-8")),"UTF-8");
      reader = connection.resetParser( inStr );

      eventType = reader.nextTag();
      while (eventType != 0)
      {
        itemTag = reader.getTagName();
        if( itemTag.equals( "message" ))
        {
          sender = reader.getAttribute( "from" );
        }
        else if( itemTag.equals( "span" ) )
        {
          // The style is split on ';' into key:value pairs, so "font-weight: bold; color: #ff0000"
          // yields font-weight=bold and color=#ff0000, and the '#' is stripped below. fontProps is
          // not cleared between spans, so a later span also sees keys from earlier ones.
          String style = reader.getAttribute( "style" );
          Tokenizer st = new Tokenizer( style, ";" );
          String token;
          while( st.hasMoreElements() )
          {
            String key;
            String value;

            token = st.nextElement().toString();
            key = token.substring( 0, token.indexOf(":") );
            value = token.substring( token.indexOf(":")+1 );
            fontProps.put( key.trim(), value.trim() );
          }

          if( fontProps.containsKey("color") )
          {
            fontColor = (String)fontProps.get("color");
            if( fontColor.startsWith("#") )
            {
              fontColor = fontColor.substring(1);
            }
          }

          if( fontProps.containsKey("font-weight") && fontProps.get("font-weight").toString().toLowerCase().equals("bold") )
          {
            bold = true;
          }

          if( fontProps.containsKey("font-style") && fontProps.get("font-style").toString().toLowerCase().equals("italic") )
          {
            italic = true;
          }

          if( fontProps.containsKey("text-decoration") && fontProps.get("text-decoration").toString().toLowerCase().equals("underline") )
          {
            underline = true;
          }
        }
        else if( itemTag.equals("font") )
        {
          // For a font element the color comes from its attribute, and the flags come from whether
          // "<b>", "<i>" or "<u>" appear anywhere in the lowercased raw message.
          itemAttr = reader.getAttribute( "color" );
          fontColor = itemAttr.startsWith( "#" ) ? itemAttr.substring( 1 ) : itemAttr;
          bold = ( rawMessage.toLowerCase().indexOf( "<b>" ) != -1 );
          italic = ( rawMessage.toLowerCase().indexOf( "<i>" ) != -1 );
          underline = ( rawMessage.toLowerCase().indexOf( "<u>" ) != -1 );
        }
        eventType = reader.nextTag();
      }
      // The text runs from the first "<body>" to the first "</body>" by plain string search (6 is
      // the length of "<body>"). That is the plain body, because the XHTML body tag carries an
      // xmlns attribute and doesn't match.
      msg = rawMessage.substring( rawMessage.indexOf("<body>") + 6, rawMessage.indexOf("</body>") );
      msg = HexHtmlCodec.unescapeXml( msg );

      if( msg == null )
      {
        return;
      }

      // A sender resource equal to the account name is the room echoing the user's own message.
      // Anything else goes to the buddy reserved for the room, with the sender's nickname as the
      // resource.
      if( !getResource( sender ).equals(connection.getAccountName()) )
      {
        connection.sendDirectMessage( lookupNickname( getLocalPart( sender ) ), msg, getResource( sender ), bold, italic, underline, fontColor );
      }
    }
    catch( Throwable e )
    {
      System.out.println( "MunduConferenceMgmt parseConfMsg Exception "+e.getMessage() );
    }
  }

  /**
   * Drops error messages and sends groupchat messages to parseGroupchatMessage. Any other message
   * is scanned tag by tag for MUC decline and invite elements, and each becomes a callback on the
   * connection.
   */
  private void parseMessageStanza( String rawMessage, String type )
  {
    try
    {
      XmlTagReader parser;
      int eventType;
      String fromAttr
           , localPart
           , rawxml = ""
           ;
      System.out.println( "Inside parseMessageStanza "+rawMessage );

      if( type.equals("error") )
      {
        return;
      }
      if( type.equals("groupchat") )
      {
        parseGroupchatMessage( rawMessage );
      }
      else
      {
        InputStreamReader inStr = new InputStreamReader(new ByteArrayInputStream(rawMessage.getBytes("UTF-8")),"UTF-8");
        parser = connection.resetParser( inStr );

        eventType = parser.nextTag();
        while (eventType != 0)
        {
          fromAttr = parser.getAttribute("from");
          localPart = getLocalPart( fromAttr );
          // Only a from containing '@' gives a local part (the room) to act on.
          if( localPart != null )
          {
            if(rawMessage.indexOf("<decline") != -1)
            {
              // The decline is re-parsed with the shared parser field from "<decline" onward, and
              // the first from attribute found there names the user who declined. If none is
              // found, an empty resource is reported.
              rawxml = rawMessage.substring( rawMessage.indexOf( "<decline" ) );
              InputStreamReader declineReader = new InputStreamReader(new ByteArrayInputStream(rawxml.getBytes("UTF-8")),"UTF-8");
              this.parser.setReader( declineReader );

              int declineEvent = this.parser.nextTag();
              fromAttr = "";

              while (declineEvent != 0)
              {
                if( (fromAttr = this.parser.getAttribute("from")) != null )
                {
                  break;
                }
                fromAttr = "";
                declineEvent = this.parser.nextTag();
              }
              connection.sendRoomDecline( lookupNickname( localPart ), getResource( fromAttr ) );
            }
            if(rawMessage.indexOf("<invite") != -1)
            {
              // Moves the outer parser forward to the invite element. The inviter's bare JID (for
              // example "alice@host/phone" becomes "alice@host") and the room local part go to
              // sendRoomInvite.
              while(!parser.getTagName().equals("invite"))
              {
                parser.nextTag();
              }
              String inviter = parser.getAttribute("from");
              if( inviter == null )
              {
                inviter = "";
              }
              if(inviter.indexOf('/') != -1)
              {
                inviter = inviter.substring( 0, inviter.indexOf('/') );
              }
              connection.sendRoomInvite( localPart, inviter );
            }
          }
          eventType = parser.nextTag();
        }
      }
      return;
    }
    catch( IOException io )
    {
      io.printStackTrace();
    }
  }

  /**
   * Walks presence stanzas. Unavailable presence removes an occupant and reports sendRoomLeave. An
   * x element's item reports refreshRoom for the user's own owner presence, or registers another
   * owner or a member and reports sendRoomJoin. The sender of the latest presence element is kept
   * for the x element that follows it.
   */
  private void parsePresenceStanza( String rawMessage )
  {
    try
    {
      XmlTagReader parser;
      InputStreamReader inStr = new InputStreamReader(new ByteArrayInputStream(rawMessage.getBytes("UTF-8")),"UTF-8");
      parser = connection.resetParser( inStr );

      int eventType = parser.nextTag();
      // sender details of the last presence element, used by the following x element
      String localPart = ""
           , resource = ""
           , from = ""
           ;
      while (eventType != 0)
      {
        try
        {
          String itemTag = parser.getTagName();

          if( itemTag.equals("presence") )
          {
            // Example: from "room@conf/bob" gives localPart "room" and resource "bob".
            from = parser.getAttribute( "from" );
            localPart = getLocalPart( from );
            resource = getResource( from );
            String type = parser.getAttribute( "type" );
            if( type == null )
            {
              type = "";
            }

            if( type.equals("unavailable") )
            {
              eventType = parser.nextTag();
              while(eventType != 0 && !parser.getTagName().equals("item"))
              {
                eventType = parser.nextTag();
              }

              itemTag = "";

              if(eventType != 0 && parser.getTagName().equals("item"))
              {
                itemTag = parser.getAttribute("jid");
              }
              if( itemTag == null )
              {
                itemTag = "";
              }
              // Example: nickname "bob" on server domain "host" gives occupantJid "bob@host".
              String occupantJid = resource+"@"+connection.getServerDomain();

              // The user's own departure is ignored.
              if( connection.getAccountName().equals(resource) )
              {
                return;
              }
              // Without an item jid the rebuilt occupantJid is removed; otherwise the bare form of
              // the item jid is. sendRoomLeave fires only when removeOccupant reports that the
              // entry was present.
              if( itemTag.length() == 0 )
              {
                if(removeOccupant( localPart, occupantJid ))
                {
                  connection.sendRoomLeave(lookupNickname(localPart), occupantJid);
                }
              }
              else if(removeOccupant(localPart, getRoomJid(itemTag)))
              {
                connection.sendRoomLeave(lookupNickname(localPart), getRoomJid(itemTag));
              }
              return;
            }
          }
          else if( itemTag.equals( "x" ) )
          {

            // Only the first item inside the x element is examined; its affiliation decides the
            // action.
            eventType = parser.nextTag();
            while(eventType != 0 && !parser.getTagName().equals("item"))
            {
              eventType = parser.nextTag();
            }
            try
            {
              String occupantJid = resource+"@"+connection.getServerDomain();
              if( eventType != 0 && parser.getTagName().equals("item") )
              {
                itemTag = parser.getAttribute("affiliation");

                // The user's own owner presence refreshes the room, named by the part of from
                // before '@', for example "room" from "room@conf/bob".
                if( itemTag.equals("owner") && resource.equals(connection.getAccountName()) )
                {
                  connection.refreshRoom( from.substring(0, from.indexOf("@")) );
                  return;
                }
                else if( itemTag.equals("owner") && !resource.equals(connection.getAccountName()) )
                {
                  // Another owner is registered, then announced under the bare item jid if there
                  // is one, else under the rebuilt occupantJid.
                  String roomJid = parser.getAttribute( "jid" );
                  roomJid = getRoomJid( roomJid );

                  // A repeat presence for an occupant already listed ends here, so sendRoomJoin
                  // fires once per occupant until that occupant is removed.
                  if( !registerOccupant(localPart, occupantJid) )
                  {
                    return;
                  }
                  if( !roomJid.equals("") )
                  {
                    connection.sendRoomJoin( lookupNickname(localPart), roomJid );
                  }
                  else
                  {
                    connection.sendRoomJoin( lookupNickname(localPart), occupantJid );
                  }
                  return;
                }
                else if( itemTag.equals("none") )
                {
                  String roomJid = parser.getAttribute( "jid" );
                  roomJid = getRoomJid( roomJid );

                  if( !registerOccupant(localPart, occupantJid) )
                  {
                    return;
                  }
                  // A member is announced unless the rebuilt JID equals the connection's host;
                  // without an item jid the bare nickname is passed.
                  if( !connection.getHost().equals(resource+"@"+connection.getServerDomain()) )
                  {
                    if( roomJid.length() != 0 )
                    {
                      connection.sendRoomJoin( lookupNickname(localPart), roomJid );
                    }
                    else
                    {
                      connection.sendRoomJoin( lookupNickname(localPart), resource );
                    }
                    return;
                  }
                }
              }
            }
            catch( Throwable t )
            {
              // a malformed item only ends the handling of this element
            }
            // The sender details are cleared after each x element so that another x element does
            // not reuse them.
            localPart = null;
            resource = null;
            from = null;
          }
        }
        catch( IOException io )
        {
          io.printStackTrace();
        }
        eventType = parser.nextTag();
      }
    }
    catch( IOException io )
    {
      io.printStackTrace();
    }
  }

  /**
   * Adds "occupantJid:nick" to the room's list, keyed by localPart with anything from '@' onward
   * removed. The nick is the roster label when getGroups holds the JID, otherwise the JID itself,
   * for example "bob@host:Bob". Returns false for the connection's own host JID or an entry
   * already present, and true when the entry is added.
   */
  private boolean registerOccupant( String localPart, String occupantJid )
  {
    if(localPart.indexOf("@") != -1 )
    {
      localPart = localPart.substring(0, localPart.indexOf("@"));
    }

    if( occupantJid.equals(connection.getHost()) )
    {
      return false;
    }
    Vector tempVector;
    ListNode item = (ListNode)connection.getGroups().get( occupantJid );
    String nick;

    if( item != null )
    {
      nick = item.label;
    }
    else
    {
      nick = occupantJid;
    }

    if( occupantsByRoom.containsKey(localPart) )
    {
      if( ((Vector)occupantsByRoom.get(localPart)).contains(occupantJid+":"+nick) )
      {
        return false;
      }
      else
      {
        ((Vector)occupantsByRoom.get(localPart)).addElement(occupantJid+":"+nick);
      }
    }
    else
    {
      tempVector = new Vector();
      tempVector.addElement(occupantJid+":"+nick);
      occupantsByRoom.put(localPart, tempVector);
    }
    return true;
  }

  /**
   * Builds the same "occupantJid:nick" string as registerOccupant and removes it from the room's
   * list; returns true only when the entry was present.
   */
  public final boolean removeOccupant(String localPart, String occupantJid)
  {
    ListNode item = (ListNode)connection.getGroups().get( occupantJid );
    String nick;

    if( item != null )
    {
      nick = item.label;
    }
    else
    {
      nick = occupantJid;
    }

    occupantsKnown = false;
    Vector occupants;
    if( (occupants = ((Vector)occupantsByRoom.get(localPart))) != null )
    {
      occupantsKnown = occupants.contains(occupantJid+":"+nick);
      if( occupants.contains(occupantJid+":"+nick) )
      {
        occupants.removeElement(occupantJid+":"+nick);
        return true;
      }
    }
    if( occupantsKnown )
    {
      return true;
    }

    return false;
  }

  /**
   * Returns the lowercased text before the first '@', or null when there is none; for example
   * "Room@conf/bob" gives "room".
   */
  private static String getLocalPart( String jid )
  {
    String localPart = null;

    if( jid.indexOf("@") != -1 )
    {
      localPart = jid.substring( 0, jid.indexOf("@") );

      localPart = localPart.toLowerCase();
    }

    return localPart;
  }

  /**
   * Returns the text after the first '/', or the whole JID when there is none: "room@conf/bob"
   * gives "bob" and "room@conf" stays as it is.
   */
  private static String getResource( String jid )
  {
    String resource = null;

    if( jid.indexOf('/') != -1 )
    {
      resource = jid.substring( jid.indexOf('/')+1 );
    }
    else
    {
      resource = jid;
    }

    return resource;
  }

  /**
   * Returns the text before the first '/', or the whole JID when there is none: "room@conf/bob"
   * gives "room@conf".
   */
  private static String getRoomJid( String occupantJid )
  {
    String roomJid = null;

    if( occupantJid.indexOf('/') != -1 )
    {
      roomJid = occupantJid.substring( 0, occupantJid.indexOf('/') );
    }
    else
    {
      roomJid = occupantJid;
    }

    return roomJid;
  }

  /**
   * Keys are the lowercased local parts stored by reserveOccupantJid, so callers pass getLocalPart
   * output; an unknown room gives "".
   */
  private String lookupNickname( String room )
  {
    if( roomNicknames.containsKey( room ) )
    {
      return roomNicknames.get( room ).toString();
    }
    return "";
  }

  /**
   * Handles iq replies. Results of the unlock requests lead to sendRoomOption. Each query body is
   * parsed again to collect item JIDs, to detect a conference identity, and to request discovery
   * of each item in turn.
   */
  private void parseIqStanza( String rawMessage, String id, String type, String category )
  {
    try
    {
      XmlTagReader parser, iqParser;
      int eventType;
      String from = "";
      String identityType;
      String identityName;
      String innerText;

      InputStreamReader inStr = new InputStreamReader(new ByteArrayInputStream(rawMessage.getBytes("UTF-8")),"UTF-8");
      parser = connection.resetParser( inStr );

      eventType = parser.nextTag();
      while (eventType != 0)
      {
        String itemTag = parser.getTagName();
        if( itemTag.equals("iq") )
        {
          from = parser.getAttribute( "from" );
          // The ids sd59 and unLockRoom are those of buildStanza's code 90 requests;
          // sendRoomOption gets the room's lowercased local part.
          if( type.equals("result") && id.equals("sd59") )
          {
            String test = getLocalPart( from );

            connection.sendRoomOption( test );
            return;
          }
          else if( type.equals("result") && id.equals("unLockRoom") )
          {
            String test = getLocalPart( from );

            connection.sendRoomOption( test );
            return;
          }
        }

        else if( itemTag.equals("query") )
        {
          // The query's inner text is parsed separately through the shared parser field, while the
          // outer parser keeps its own position.
          innerText = parser.readElementBody();

          InputStreamReader queryReader = new InputStreamReader(new ByteArrayInputStream(innerText.getBytes("UTF-8")),"UTF-8");
          iqParser = this.parser;
          iqParser.setReader( queryReader );

          int iqEvent = iqParser.nextTag();
          Vector iqStanzas = new Vector();
          while (iqEvent != 0)
          {
            String iqItemTag = iqParser.getTagName();
            if( iqItemTag.equals("item") )
            {
              iqStanzas.addElement( iqParser.getAttribute("jid") );
            }
            else if( iqItemTag.equals("identity") )
            {
              identityType = iqParser.getAttribute("type");
              identityName = iqParser.getAttribute("category");
              // A gateway identity ends processing of the whole stanza.
              if( identityName.equals("gateway") )
              {
                return;
              }
              // Both discovery requests (codes 0 and 2) use id ConfDiscoItem; a text-type
              // conference identity makes the replying JID the conference domain.
              if( identityType.equals("text") && id.equals("ConfDiscoItem") && identityName.equals("conference") )
              {
                conferenceDomain = from;
                conferenceFound = true;
              }
            }
            iqEvent = iqParser.nextTag();
          }
          // Each collected item JID is passed to dispatchRequest with code 65 in order. The loop
          // checks conferenceFound after each dispatch, so once a conference service is known only
          // the first item is dispatched.
          String[] temp = new String[iqStanzas.size()];
          for( int k = 0; k < iqStanzas.size(); ++k )
          {
            temp[k] = iqStanzas.elementAt(k).toString();
          }
          for( int m = 0; m < temp.length; ++m )
          {
            connection.dispatchRequest( 65, temp[m] );
            if( conferenceFound )
            {
              break;
            }
          }
        }
        eventType = parser.nextTag();
      }
      return;
    }
    catch( Exception exc )
    {
      System.out.println( "exception in conf parseIQStanza:::"+exc.getMessage() );
    }
  }

  /**
   * Null until a conference identity has been discovered.
   */
  public final String getConferenceDomain()
  {
    return conferenceDomain;
  }

  /**
   * Call this before sending a groupchat message (code 4); color is a hex string without '#', for
   * example "ff0000".
   */
  public final void setFormatting( boolean bold, boolean italic, boolean underline, String color )
  {
    this.bold = bold;
    this.italic = italic;
    this.underline = underline;
    this.color = color;
  }

  /**
   * Returns the live table, so changes made by callers change this manager's state.
   */
  public final Hashtable getRoomNicknames()
  {
    return roomNicknames;
  }

  /**
   * Returns the live occupant table of room local part to "jid:nick" entries.
   */
  public final Hashtable getOccupants()
  {
    return occupantsByRoom;
  }

  /**
   * Empties both tables and drops the references to them, the stored strings and the connection;
   * exceptions are swallowed.
   */
  public final void dispose()
  {
    try
    {
      color = null;
      if( occupantsByRoom != null )
      {
        occupantsByRoom.clear();
      }
      occupantsByRoom = null;
      if( roomNicknames != null )
      {
        roomNicknames.clear();
      }
      roomNicknames = null;
      conferenceDomain = null;
      bodyOpenTag = null;
      bodyCloseTag = null;
      nickJid = null;
      roomName = null;
      connection = null;
    }
    catch( Exception e ) {}
  }
}
