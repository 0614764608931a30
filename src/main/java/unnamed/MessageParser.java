package unnamed;

/**
 * The one-to-one message packet (service 0x06). buildPacket writes keys 1 (sender), 5 (receiver),
 * 14 (text) and 97; parse reads keys 4 (sender) and 14 (text). Styles travel in key 14 as the same
 * ESC[ codes as conference messages. An offline batch (status 5) holds several 4/14 groups; each
 * is handed to the session as an offline message.
 */
final class MessageParser extends AbstractHandler
{
	private YahooConnection session;
	private String from;
	private String to;
	private String text;
	private String fontColor;
	private String owner;
	private boolean boldOut;
	private boolean italicOut;
	private boolean underlineOut;
	private String sender;
	private String body;
	private String textColor;
	private boolean bold;
	private boolean italic;
	private boolean underline;

	public MessageParser(YahooConnection session)
	{
		this.session = session;
	}

	public final void setMessageData(String from, String to, String text, boolean boldOut, boolean italicOut, boolean underlineOut, String fontColor, String owner)
	{
		this.from = from;
		this.to = to;
		this.text = text;
		this.boldOut = boldOut;
		this.italicOut = italicOut;
		this.underlineOut = underlineOut;
		this.fontColor = fontColor;
		this.owner = owner;
	}

	public final byte[] buildPacket()
	{
		allocate();
		seek(20);
		writeByte((byte)49);
		writeField(Tokens.suffixC080, true);
		writeField(from, false);
		writeField(Tokens.suffixC080, true);
		writeByte((byte)53);
		writeField(Tokens.suffixC080, true);
		writeField(to, false);
		writeField(Tokens.suffixC080, true);
		writeStyledText(text, boldOut, italicOut, underlineOut, fontColor);
		return buildRequest(Tokens.svc0006, "5a55aa56", owner);
	}

	/**
	 * Returns false when the packet holds no sender and text, or cannot be read.
	 */
	public final boolean parse(String packet)
	{
		try
		{
			sender = null;
			body = null;
			KeyValueList pairs = new KeyValueList(packet);
			for (int i = 0; i < pairs.size(); i++)
			{
				if (pairs.getName(i).equals("34"))
					sender = HexHtmlCodec.hexToUtf8String(pairs.getValue(i));
				else if (pairs.getName(i).equals("3134"))
				{
					readText(pairs.getValue(i));
					if (pairs.token.equals(Tokens.idFive) && sender != null)
						session.sendConnected(sender, body, bold, italic, underline, textColor);
				}
			}
			return sender != null && body != null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// Drops the font tag and the ESC[ codes from the hex text and keeps the styles they select.
	private void readText(String source)
	{
		bold = false;
		italic = false;
		underline = false;
		textColor = "000000";
		int start = source.indexOf(Tokens.fontOpenHex);
		if (start != -1)
		{
			source = source.substring(source.indexOf(Tokens.gtHex, start) + 2);
			if (source.indexOf(Tokens.fontCloseHex) != -1)
				source = source.substring(0, source.indexOf(Tokens.fontCloseHex));
		}
		while ((start = source.indexOf(Tokens.escapeStart)) != -1)
		{
			int end = start + 4;
			while (end < source.length() && !source.startsWith(Tokens.escapeEnd, end))
				end += 2;
			String format = HexHtmlCodec.hexToString(source.substring(start + 4, end));
			if (format.startsWith(Tokens.hashMark))
				textColor = format.substring(1);
			else if (format.equals("1"))
				bold = true;
			else if (format.equals("2"))
				italic = true;
			else if (format.equals("4"))
				underline = true;
			source = source.substring(0, start).concat(source.substring(Math.min(end + 2, source.length())));
		}
		body = HexHtmlCodec.hexToUtf8String(source);
		if (body.equals(Tokens.dingTag))
			body = Strings.buzzText;
	}

	final String getSender()
	{
		return sender;
	}

	final String getBody()
	{
		return body;
	}

	final boolean isBoldSet()
	{
		return bold;
	}

	final boolean isItalicSet()
	{
		return italic;
	}

	final boolean isUnderlineSet()
	{
		return underline;
	}

	final String getTextColor()
	{
		return textColor;
	}

	final void clear()
	{
		from = null;
		to = null;
		text = null;
		fontColor = null;
		owner = null;
		sender = null;
		body = null;
		textColor = null;
	}
}
