package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class XmlTagReader
{
	private InputStreamReader reader = null;
	private String tagName = "";
	private String tagText = "";
	private boolean hasBody = false;
	private char slashChar = '/';
	private char questionChar = '?';
	private char bangChar = '!';
	private char openAngleChar = '<';
	private char closeAngleChar = '>';
	private char spaceChar = ' ';
	private char colonChar = ':';
	private char quoteChar = '"';

	public XmlTagReader (InputStreamReader reader)
	{
		this.reader = reader;
	}

	public final void setReader (InputStreamReader reader)
	{
		this.reader = reader;
		tagName = "";
		tagText = "";
		hasBody = false;
	}

	// skip forward to the next tag
	// returns 1 if next tag found or returns 0 if EOF reached
	public final int nextTag() throws IOException
	{
		boolean readingTagName = false;
		boolean skipToEndOfTag = false;
		boolean betweenTag = false;
		boolean inQuote = false;
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer tagBuffer = new StringBuffer();
		int i = reader.read();
		while (i != -1 && skipToEndOfTag == false)
		{
			char c;
			// Values 128 to 159 go through StringUtil.decodeChar; every other value is cast as is.
			if (i > 127 && i < 160) {c = StringUtil.decodeChar (i);} else {c = (char)i;}
			// quote handling
			if (c == quoteChar)
			{
				if (inQuote) {inQuote = false;} else {inQuote = true;}
			}
			if (c == slashChar && betweenTag)
			{
				readingTagName = false;
			}
			else if (betweenTag && (c == questionChar || c == bangChar) && tagBuffer.length() > 0)
			{
				// a <? or <! tag: stop reading its name
				tagText = tagBuffer.toString();
				// tagBuffer does not yet hold c here, so a trailing '<' means c directly follows
				// it. A "<?" or "<!" tag then never collects a name, so its '>' does not end the
				// scan and it is skipped.
				if (tagText.charAt (tagText.length() - 1) == openAngleChar)
				{
					readingTagName = false;
				}
			}
			if (readingTagName)
			{
				// delimit the name with the space, forward slash and colon characters.
				// keep a closing angle only if it is in a quoted string.
				if (c == spaceChar || c == slashChar || c == colonChar)
				{
					readingTagName = false;
					betweenTag = true;
				}
				else if (c != closeAngleChar)
				{
					nameBuffer.append (c);
				}
				else if (inQuote)
				{
					nameBuffer.append (c);
				}
			}
			if (c == openAngleChar)
			{
				betweenTag = true;
				readingTagName = true;
				tagName = "";
				tagText = "";
			}
			if (betweenTag)
			{
				tagBuffer.append (c);
			}
			// A '>' inside quotes, or one closing a tag without a name, does not end the scan. The
			// stream is left just after the tag's '>'.
			if (c == closeAngleChar && inQuote == false && nameBuffer.length() > 0)
			{
				// done parsing tag
				tagName = nameBuffer.toString();
				skipToEndOfTag = true;
				readingTagName = false;
			}
			if (skipToEndOfTag == false)
			{
				i = reader.read();
			}
		}
		if (tagBuffer.length() > 0)
		{
			tagText = tagBuffer.toString();
		}
		// A tag ending in "/>" has no body, so readElementBody() then reads nothing.
		if (tagText.length() >= 2 && tagText.charAt (tagText.length() - 2) == slashChar && tagText.charAt (tagText.length() - 1) == closeAngleChar)
		{
			hasBody = false;
		}
		else
		{
			hasBody = true;
		}
		// EOF returns 0 even if part of a tag was collected.
		if (i == -1)
		{
			// reached EOF
			return 0;
		}
		else
		{
			return 1;
		}
	}

	public final String getTagName()
	{
		return tagName;
	}

	// must be called immediately after nextTag() if body text required
	public final String readElementBody() throws IOException
	{
		if (hasBody == false)
		{
			return "";
		}
		else
		{
			boolean gotClosingTag = false;
			StringBuffer tagBodyBuffer = new StringBuffer();
			char[] recent = new char[] {' ', ' ', ' '};
			// The window holds the last three characters of "</" plus the name. For "title" the
			// window waits for "tle", then checks that the buffer ends with "</title".
			String closing = "</" + tagName;
			char[] nameEnd = new char[] {closing.charAt (closing.length() - 3), closing.charAt (closing.length() - 2), closing.charAt (closing.length() - 1)};
			int i;
			// The read runs before the flag test, so one more character is consumed and dropped
			// after the match; normally this is the closing '>'.
			while ((i = reader.read()) != -1 && gotClosingTag == false)
			{
				// parse byte to char
				char c;
				if (i > 127 && i < 160)
				{
					c = StringUtil.decodeChar (i);
				}
				else
				{
					c = (char)i;
				}

				// sliding window checking for closing tag
				recent[0] = recent[1];
				recent[1] = recent[2];
				recent[2] = c;

				// buffer the body
				tagBodyBuffer.append (c);

				// a match of the last three characters is not a guarantee of the closing tag
				// so do an endsWith() check and stop if so
				if (recent[0] == nameEnd[0] && recent[1] == nameEnd[1] && recent[2] == nameEnd[2] && tagBodyBuffer.toString().endsWith ("</" + tagName))
				{
					gotClosingTag = true;
				}
			}


			String body = tagBodyBuffer.toString();

			// remove the closing element if present
			body = replaceAll (body, "</" + tagName, "");

			// strip CDATA markers and unescape entities
			body = replaceAll (body, "&apos;", "'");
			body = replaceAll (body, "<![CDATA[", "");
			body = replaceAll (body, "]]>", "");
			body = replaceAll (body, "&lt;", "<");
			body = replaceAll (body, "&gt;", ">");
			// Done after "&lt;" and "&gt;" so that "&amp;lt;" yields the text "&lt;" rather than
			// '<'.
			body = replaceAll (body, "&amp;", "&");
			body = replaceAll (body, "&nbsp;", " ");
			body = replaceAll (body, "&quot;", "\"");
			body = replaceAll (body, "&auml;", "\u00e4");
			body = replaceAll (body, "&ouml;", "\u00f6");

			body = replaceAll (body, "&#8217;", "'");
			body = replaceAll (body, "&#8216;", "'");
			body = replaceAll (body, "&#8220;", "\"");
			body = replaceAll (body, "&#8221;", "\"");

			return body;
		}
	}

	// reads an attribute value from the text of the last tag read
	public final String getAttribute (String atrib)
	{
		int attribStart = tagText.indexOf (atrib + "=");
		if (attribStart < 0)
		{
			return "";
		}
		// skip the '=' and the opening quote
		int valueStart = attribStart + atrib.length() + 2;
		char endDelim = tagText.charAt (valueStart - 1);
		int valueEnd = tagText.indexOf (endDelim, valueStart);
		if (valueEnd < 0)
		{
			return "";
		}
		String value = tagText.substring (valueStart, valueEnd);

		// unescape any apostrophe or quotation
		value = replaceAll (value, "&apos;", "'");
		value = replaceAll (value, "&quot;", "\"");
		return value;
	}


    static String replaceAll (String source, String match, String replace)
    {
		if (source == null)
		{
		    return source;
		}
		if (match == null)
		{
		    return source;
		}
		if (replace == null)
		{
		    replace = "";
		}
		int matchIndex = source.indexOf (match);
		while (matchIndex != -1)
		{
		    source = source.substring (0, matchIndex) + replace + source.substring (matchIndex + match.length());
		    // The search resumes after the inserted text, so a replacement is never rescanned:
		    // replacing "&amp;" by "&" turns "&amp;amp;" into "&amp;".
		    matchIndex = source.indexOf (match, matchIndex + replace.length());
		}
		return source;
    }
}
