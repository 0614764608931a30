package unnamed;

abstract class AbstractHandler extends BinaryRequestWriter {
	/**
	 * Writes key 14, the text after its style codes (a colour only when it is not the default
	 * "000000"; the buzz text goes as the ding tag), then key 97 = 1. Shared by the one-to-one
	 * and the conference message.
	 */
	final void writeStyledText(String text, boolean bold, boolean italic, boolean underline, String fontColor)
	{
		writeByte((byte)49);
		writeByte((byte)52);
		writeField(Tokens.suffixC080, true);
		if (bold)
			writeField(Tokens.escapeBold, true);
		if (italic)
			writeField(Tokens.escapeReset, true);
		if (underline)
			writeField(Tokens.escapeUnderline, true);
		if (!fontColor.equals("000000"))
		{
			writeField(Tokens.escapeHide, true);
			writeField(fontColor, false);
			writeField(Tokens.escapeEnd, true);
		}
		writeField(text.equals(Strings.buzzText) ? Tokens.dingTag : text, false);
		writeField(Tokens.suffixC080, true);
		writeByte((byte)57);
		writeByte((byte)55);
		writeField(Tokens.suffixC080, true);
		writeByte((byte)49);
		writeField(Tokens.suffixC080, true);
	}
}
