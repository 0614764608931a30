/*
 * Parses incoming conference packets carried as hex-encoded text and writes outgoing ones through
 * the inherited buffer methods. parseMessage reads a four-character service code at offsets 20 to
 * 24, hex-decodes the values that follow token markers, updates the per-conference contacts and
 * groups tables and then calls into the YahooConnection. For sending, setup or setupFull stores
 * the fields, and toBytes writes the body for the stored type before buildRequest wraps it.
 * setupFull clears names, so under it the bodies that read names fail and toBytes gives null.
 * releaseResources empties the shared tables and drops the session, after which both directions
 * fail.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class ServerMessage extends AbstractHandler
{
	/**
	 * Returns the table itself, so callers see and change the same conference-id to label lists
	 * that parseMessage updates.
	 */
	final Hashtable getContacts()
	{
		return contacts;
	}
	/**
	 * This class never puts anything into the attributes table, so lookupAttribute finds only what
	 * callers store here through this getter.
	 */
	final Hashtable getAttributes()
	{
		return attributes;
	}
	final Hashtable getGroups()
	{
		return groups;
	}
	/**
	 * Gives the stored value's toString for a conference id, or an empty string when the id has no
	 * entry, so the session calls below never get null from here.
	 */
	private String lookupAttribute(String key)
	{
		if (attributes.containsKey(key))
			return (attributes.get(key)).toString();
		else
			return "";
	}
	public ServerMessage(YahooConnection session)
	{
		names = new Vector();
		entries = new Vector();
		attributes = new Hashtable();
		groups = new Hashtable();
		contacts = new Hashtable();
		textColor = "000000";
		fontColor = "000000";
		text = "";
		this.session = session;
	}
	public final boolean parseMessage(String message)
	{
		try
		{
			// The service code occupies characters 20 to 24. A message shorter than 24 characters
			// throws here, and the final catch returns false.
			code = message.substring(20, 24);
			// The sender value after this token is the conference id. It is decoded once and used
			// as the key in every table below.
			int startIndex = message.indexOf(Tokens.tok3537c080) + 8;
			String source = readUntilMarker(message, startIndex);
			String from = new String(HexHtmlCodec.hexToString(source));
			if (code.equals(Tokens.svc0018) || code.equals(Tokens.svc001c))
			{
				//conference
				if (!attributes.containsKey(from))
				{
					// Invites are handled only for ids with no attributes entry. A known id falls
					// through to the return true below without any change.
					Vector onlineUsers = new Vector();
					Vector inviteEntries = new Vector();
					startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3530c080).toString()) + 12;
					String roomName = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
					startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3533c080).toString());
					// Each pass reads one invitee and then cuts message to start at that value, so
					// the next search finds the following marker. As a result, the online-user
					// search below sees only the text after the last invitee.
					while (startIndex != -1)
					{
						startIndex += 12;
						String user = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
						String label;
						MenuItem buddy;
						// Labels take the form user:display, where display is the buddy's label or
						// the user name repeated, e.g. "carol:carol" when no buddy matches.
						if ((buddy = session.findBuddy(user)) != null)
							label = user.concat(":").concat(buddy.label);
						else
							label = user.concat(":").concat(user);
						// Labels go into a list made fresh for this invite.
						if (entries == null)
							entries = new Vector();
						inviteEntries.addElement(label);
						message = message.substring(startIndex);
						startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3533c080).toString());
					}
					startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3532c080).toString());
					while (startIndex != -1)
					{
						startIndex += 12;
						String user = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
						// The account's own name is kept out of the online list.
						if (!user.equals(session.getAccountName()))
							onlineUsers.addElement(user);
						message = message.substring(startIndex);
						startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3532c080).toString());
					}
					if (code.equals(Tokens.svc0018))
					{
						// For this code, no invitee list is passed on, and an invite whose room
						// name equals the account name is dropped.
						if (!roomName.equals(session.getAccountName()))
							session.addConference(from, roomName, onlineUsers, new Vector());
						return true;
					}
					else if (code.equals(Tokens.svc001c))
					{
						if (entries == null)
							entries = new Vector();
						// For this code, the invitee labels collected above go to the session
						// along with the online users.
						session.addConference(from, roomName, onlineUsers, inviteEntries);
						return true;
					}
				}
				return true;
			}
			else if (code.equals(Tokens.svc0019))
			{
				//join a conference
				startIndex = message.indexOf(Tokens.tok3533c080) + 8;
				// The value after this token serves as both the room name and the joining user,
				// and the conference id is the sender value.
				String roomName = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
				String user = roomName;
				String conferenceId = from;
				String label;
				MenuItem buddy;
				if ((buddy = session.findBuddy(user)) != null)
					label = user.concat(":").concat(buddy.label);
				else
					label = user.concat(":").concat(user);
				// The joiner's label is appended to the conference's contact list, and the list is
				// created on the first join. A repeated join adds a duplicate.
				if (contacts.containsKey(conferenceId))
					((Vector)contacts.get(conferenceId)).addElement(label);
				else
				{
					Vector temp = new Vector();
					temp.addElement(label);
					contacts.put(conferenceId, temp);
				}
				// The name is removed from the groups list before the session is told to create
				// the group.
				removeGroupMember(from, roomName);
				session.createGroup(lookupAttribute(from), roomName);
				return true;
			}
			else if (code.equals(Tokens.svc001a))
			{
				//log off conference
				startIndex = message.indexOf(Tokens.tok3534c080) + 8;
				String roomName = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
				removeGroupMember(from, roomName);
				session.logOff(lookupAttribute(from), roomName);
				return true;
			}
			else if (code.equals(Tokens.svc001d))
			{
				//message
				bold = false;
				italic = false;
				underline = false;
				textColor = "000000";
				text = "";
				// The room name and the raw message value each follow their own combined marker,
				// and the added offsets step from the marker's start to the value.
				startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok33c080).toString()) + 10;
				String roomName = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
				startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3134c080).toString()) + 12;
				String messageSource = readUntilMarker(message, startIndex);
				text = messageSource;
				// If the font end tag is missing, the text runs to the end of the value.
				if (messageSource.indexOf(Tokens.fontOpenHex) != -1)
				{
					// The value is cut to begin two characters after the first gtHex that follows
					// the font opening, which drops the opening tag.
					messageSource = messageSource.substring(messageSource.indexOf(Tokens.gtHex, messageSource.indexOf(Tokens.fontOpenHex)) + 2);
					int fontEnd = messageSource.indexOf(Tokens.fontCloseHex);
					if (fontEnd != -1)
						messageSource = messageSource.substring(0, fontEnd);
				}
				text = messageSource;
				// stripTags removes the fade spans first, then parseFormatting consumes the format
				// codes and hex-decodes what remains.
				text = stripTags(text);
				parseFormatting();
				// When the ALT end tag is present, only the text between the '>' that closes the
				// first "<ALT" and that end tag is kept.
				if (text.indexOf(Tokens.altEndTag) != -1)
				{
					int altStart = text.indexOf("<ALT");
					int altEnd = text.indexOf(Tokens.altEndTag);
					int tagEnd = text.indexOf('>', altStart + 1);
					text = text.substring(tagEnd + 1, altEnd);
				}
				try
				{
					// getBytes uses the platform default charset, and the bytes are reread as
					// UTF-8. On failure the stack trace is printed and text keeps its value.
					text = new String(text.getBytes(), "UTF-8");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// For conference ids with no attributes entry, the session receives an empty
				// string as the first argument.
				session.sendImMessage(lookupAttribute(from), text, roomName, bold, italic, underline, textColor);
				return true;
			}
			else if (code.equals(Tokens.svc001b))
			{
				//leave conference
				startIndex = message.indexOf(new StringBuffer().append(Tokens.suffixC080).append(Tokens.tok3536c080).toString()) + 12;
				String roomName = new String(HexHtmlCodec.hexToString(readUntilMarker(message, startIndex)));
				String user = roomName;
				String conferenceId = from;
				Vector conferences;
				// The label is rebuilt the same way as in the join branch. Because removeElement
				// matches with equals, the entry is removed only if the buddy's label has not
				// changed since the join.
				if ((conferences = (Vector)contacts.get(conferenceId)) != null)
				{
					String label;
					MenuItem buddy;
					if ((buddy = session.findBuddy(user)) != null)
						label = user.concat(":").concat(buddy.label);
					else
						label = user.concat(":").concat(user);
					conferences.removeElement(label);
				}
				Vector members;
				// The user is also dropped from the conference's member list in groups, if that
				// list exists.
				if ((members = (Vector)groups.get(conferenceId)) != null) 
					members.removeElement(user);
				session.sendConferenceInvite(lookupAttribute(from), roomName);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached after any caught exception, or when the code matches none of the six handled
		// codes.
		return false;
	}
	/**
	 * Removes every span from TAG_OPEN up to two characters past the next TAG_CLOSE after it. An
	 * unclosed TAG_OPEN is left in place.
	 */
	private static String stripTags(String s)
	{
		String parsedString = s;
		String before;
		while (parsedString.indexOf(Tokens.fadeOpenHex) != -1)
		{
			int open = parsedString.indexOf(Tokens.fadeOpenHex);
			int close = parsedString.indexOf(Tokens.gtHex, open);
			// Without this break the loop would never end, because the unclosed open marker stays
			// in the string and the while condition stays true.
			if (close == -1)
				break;
			before = parsedString.substring(0, open);
			// Each pass removes one span and rescans from the start, so two spans take two passes.
			parsedString = (new StringBuffer().append(before).append(parsedString.substring(close + 2))).toString();
		}
		return parsedString;
	}
	// Removes the inline format codes from the text and records the style they select.
	private void parseFormatting()
	{
		try
		{
			while (text.indexOf(Tokens.escapeStart) != -1)
			{
				int startIndex = text.indexOf(Tokens.escapeStart);
				int endIndex = text.indexOf(Tokens.escapeEnd);
				// The search skips end markers that lie before the start marker, advancing two
				// characters each time, so only a closing marker after the code is used.
				while (endIndex != -1 && endIndex < startIndex)
					endIndex = text.indexOf(Tokens.escapeEnd, endIndex + 2);
				// An escape with no closing marker ends the loop, leaving it and any later codes
				// in place before the hex decode.
				if (endIndex == -1)
					break;
				// The code is the hex between four characters past the start marker and the end
				// marker, and it is decoded before matching.
				String format = new String(HexHtmlCodec.hexToString(text.substring(startIndex + 4, endIndex)));
				// A code starting with hashMark sets textColor to everything after its first
				// character. A code starting with xMark changes nothing, but both kinds are still
				// cut out below.
				if (format.startsWith(Tokens.hashMark))
					textColor = format.substring(1);
				else if (!format.startsWith(Tokens.xMark))
				{
					int f;
					// The letter l counts as code 1. Any other non-numeric code makes parseInt
					// throw, which jumps to the catch and leaves the remaining codes and the final
					// decode undone.
					if (format.equals("l"))
						f = 1;
					else
						f = Integer.parseInt(format);
					// Numbers with no case here, such as 3, are removed without changing the
					// style. Both 32 and 39 reset the color to black, and 36, for example, gives
					// "C71585".
					switch (f)
					{
					case 1:
						bold = true;
						break;
					case 2:
						italic = true;
						break;
					case 4:
						underline = true;
						break;
					case 31:
						textColor = "0000FF";
						break;
					case 32:
						textColor = "000000";
						break;
					case 33:
						textColor = "696969";
						break;
					case 34:
						textColor = "00FF00";
						break;
					case 35:
						textColor = "FF00FF";
						break;
					case 36:
						textColor = "C71585";
						break;
					case 37:
						textColor = "FF8C00";
						break;
					case 38:
						textColor = "FF0000";
						break;
					case 39:
						textColor = "000000";
						break;
					}
				}
				String above = text.substring(0, startIndex);
				// The code is cut out from its start marker through two characters past its end
				// marker, so the loop stops once no start marker remains.
				text = (new StringBuffer().append(above).append(text.substring(endIndex + 2))).toString();
			}
			// The buzz tag becomes the buzz text here, and writeBody maps it back before
			// sending.
			text = new String(HexHtmlCodec.hexToString(text));
			if (text.equals(Tokens.dingTag))
				text = Strings.buzzText;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Appends each member's toString under key, creating the list on first use. Duplicates are
	 * kept, so adding ["a","b"] twice under "c1" gives [a,b,a,b].
	 */
	public final void addGroupMembers(String key, Vector members)
	{
		for (int i = 0; i < members.size(); i++)
		{
			String m = members.elementAt(i).toString();
			String k = key;
			ServerMessage server = this;
			Vector roomMembers;
			if (server.groups.containsKey(k))
				((Vector)server.groups.get(k)).addElement(m);
			else
			{
				roomMembers = new Vector();
				roomMembers.addElement(m);
				server.groups.put(k, roomMembers);
			}
		}
	}
	/**
	 * Removes the first equal entry only. A missing key or a missing name changes nothing.
	 */
	private void removeGroupMember(String k, String m)
	{
		Vector temp;
		if ((temp = (Vector)groups.get(k)) != null)
			temp.removeElement(m);
	}
	/**
	 * names, from, type, owner, entries and to are outgoing fields set by setup or setupFull and
	 * read by writeBody.
	 */
	private Vector names = null;
	private String from = null;
	private String type = null;
	private String owner = null;
	private Vector entries = null;
	private String to = null;
	/**
	 * Each of these tables is keyed by conference id. contacts holds user:display labels, groups
	 * holds plain member names, and attributes holds the value passed to the session calls.
	 */
	private Hashtable attributes;
	private Hashtable groups;
	private Hashtable contacts;
	/**
	 * The Out flags and fontColor style outgoing 001d bodies, while bold, italic, underline and
	 * textColor hold the style parsed from the latest incoming message.
	 */
	private boolean boldOut;
	private boolean italicOut;
	private boolean underlineOut;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private String statusText;
	private String textColor;
	private String code;
	private String fontColor;
	private String text;
	private YahooConnection session;
	private static final String endTag = Strings.LOGOFF_MESSAGE;
	/**
	 * Clears and then stores the outgoing fields. statusText, the outgoing style and fontColor
	 * keep their earlier values, so a 001d body after this call uses whatever setupFull stored
	 * last.
	 */
	public final void setup(Vector names, Vector entries, String to, String from, String type, String owner, String statusText)
	{
		this.names = null;
		this.from = null;
		this.type = null;
		this.owner = null;
		this.entries = null;
		this.to = null;
		this.to = to;
		this.from = from;
		this.type = type;
		this.owner = owner;
		this.names = names;
		this.entries = entries;
		if (to != null)
			this.to = to;
	}
	/**
	 * names always ends up null here, so this call suits only the 001b and 001d bodies, which read
	 * entries alone. A null statusText keeps the previous value.
	 */
	public final void setupFull(Vector names, Vector entries, String to, String from, String type, String owner, String statusText, boolean boldOut, boolean italicOut, boolean underlineOut, String fontColor)
	{
		this.names = null;
		this.from = null;
		this.type = null;
		this.owner = null;
		this.entries = null;
		this.to = null;
		this.boldOut = boldOut;
		this.italicOut = italicOut;
		this.underlineOut = underlineOut;
		this.fontColor = fontColor;
		this.to = to;
		this.from = from;
		this.type = type;
		this.owner = owner;
		// the names list is not kept here; message packets are written from entries
		this.names = null;
		this.entries = entries;
		if (to != null)
			this.to = to;
		if (statusText != null)
			this.statusText = statusText;
	}
	private static final String headerTag= Strings.INVITE_MESSAGE;
	/**
	 * allocate runs before every body write. The result is buildRequest's packet for type with
	 * zeroId and owner, or null when writeBody returns false.
	 */
	public final byte[] toBytes()
	{
		allocate();
		if (writeBody())
			return buildRequest(type, Tokens.zeroId, owner);
		else
			return null;
	}
	private boolean writeBody()
	{
		try
		{
			// The body starts at offset 20. Each field is a key written byte by byte, a suffixC080
			// separator, a value, and another separator.
			seek(20);
			if (type.equals(Tokens.svc0018))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)48);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)56);
				writeField(Tokens.suffixC080, true);
				writeField(headerTag, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)57);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				// Writes one keyed field for each name, with the names written whole.
				for (int i = 0; i < names.size(); i++)
				{
					writeByte((byte)53);
					writeByte((byte)50);
					writeField(Tokens.suffixC080, true);
					writeField(names.elementAt(i).toString(), false);
					writeField(Tokens.suffixC080, true);
				}
				writeByte((byte)49);
				writeByte((byte)51);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)50);
				writeByte((byte)53);
				writeByte((byte)54);
				writeField(Tokens.suffixC080, true);
				return true;
			}
			else if (type.equals(Tokens.svc001c))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				String roomName;
				// Several names are joined with commas, so ["bob","carol"] gives "bob,carol". An
				// empty names list throws at elementAt(0), and writeBody returns false.
				if (names.size() > 1)
				{
					StringBuffer sb = new StringBuffer();
					int i = 0;
					while (i < names.size())
					{
						sb.append(names.elementAt(i));
						if (i < names.size() - 1)
							sb.append(",");
						i++;
					}
					roomName = sb.toString();
				}
				else
					roomName = names.elementAt(0).toString();
				writeField(roomName, false);
				writeField(Tokens.suffixC080, true);
				// Each entry label is cut at its first colon, so "bob:Bob" writes "bob" under two
				// keys. A label with no colon throws in substring, and no packet is built.
				for (int i = 0; i < entries.size(); i++)
				{
					writeByte((byte)53);
					writeByte((byte)51);
					writeField(Tokens.suffixC080, true);
					String label = entries.elementAt(i).toString();
					int loc = label.indexOf(":");
					String name = label.substring(0, loc);
					writeField(name, false);
					writeField(Tokens.suffixC080, true);
					writeByte((byte)53);
					writeByte((byte)50);
					writeField(Tokens.suffixC080, true);
					writeField(name, false);
					writeField(Tokens.suffixC080, true);
				}
				writeByte((byte)53);
				writeByte((byte)56);
				writeField(Tokens.suffixC080, true);
				writeField(headerTag, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)57);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)49);
				writeByte((byte)51);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)50);
				writeByte((byte)53);
				writeByte((byte)54);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)50);
				writeByte((byte)51);
				writeByte((byte)52);
				writeField(Tokens.suffixC080, true);
				// The last value joins from and to with a dash, e.g. "alice-bob".
				writeField(from.concat("-").concat(to), false);
				writeField(Tokens.suffixC080, true);
				return true;
			}		
			else if (type.equals(Tokens.svc001b))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				for (int i = 0; i < entries.size(); i++)
				{
					writeByte((byte)51);
					writeField(Tokens.suffixC080, true);
					String label = entries.elementAt(i).toString();
					int loc = label.indexOf(":");
					writeField(label.substring(0, loc), false);
					writeField(Tokens.suffixC080, true);
				}
				return true;
			}
			else if (type.equals(Tokens.svc001d))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				// The recipients come first, then writeStyledText adds statusText with the style
				// flags and color stored by setupFull.
				for (int i = 0; i < entries.size(); i++)
				{
					writeByte((byte)53);
					writeByte((byte)51);
					writeField(Tokens.suffixC080, true);
					String label = entries.elementAt(i).toString();
					int loc = label.indexOf(":");
					writeField(label.substring(0, loc), false);
					writeField(Tokens.suffixC080, true);
				}
				writeStyledText(statusText, boldOut, italicOut, underlineOut, fontColor);
				return true;
			}
			else if (type.equals(Tokens.svc0019))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				for (int i = 0; i < names.size(); i++)
				{
					writeByte((byte)51);
					writeField(Tokens.suffixC080, true);
					String label = names.elementAt(i).toString();
					int loc = label.indexOf(":");
					writeField(label.substring(0, loc), false);
					writeField(Tokens.suffixC080, true);
				}
				return true;
			}
			else if (type.equals(Tokens.svc001a))
			{
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				writeField(from, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)53);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeField(to, false);
				writeField(Tokens.suffixC080, true);
				// Names are written whole here rather than cut at a colon, and endTag follows as a
				// fixed value.
				for (int i = 0; i < names.size(); i++)
				{
					writeByte((byte)51);
					writeField(Tokens.suffixC080, true);
					writeField(names.elementAt(i).toString(), false);
					writeField(Tokens.suffixC080, true);
				}
				writeByte((byte)49);
				writeByte((byte)52);
				writeField(Tokens.suffixC080, true);
				writeField(endTag, false);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)57);
				writeByte((byte)55);
				writeField(Tokens.suffixC080, true);
				writeByte((byte)49);
				writeField(Tokens.suffixC080, true);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns the next value of StringUtil.nextId as decimal text.
	 */
	public static String generateId()
	{
		return String.valueOf(StringUtil.nextId());
	}
	/**
	 * Empties each collection in place before dropping it, so a table obtained earlier through a
	 * getter is emptied too. Afterwards parseMessage fails on the null fields and returns false,
	 * and writeBody fails on the null type.
	 */
	final void releaseResources()
	{
		if (names != null)
		{
			names.removeAllElements();
			names = null;
		}
		if (attributes != null)
		{
			attributes.clear();
			attributes = null;
		}
		if (contacts != null)
		{
			contacts.clear();
			contacts = null;
		}
		if (groups != null)
		{
			groups.clear();
			groups = null;
		}
		if (entries != null)
		{
			entries.removeAllElements();
			entries = null;
		}
		code = null;
		fontColor = null;
		type = null;
		owner = null;
		text = null;
		from = null;
		statusText = null;
		textColor = null;
		to = null;
		session = null;
	}
}
