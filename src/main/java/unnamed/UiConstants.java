/*
 * Shared UI constants: two prefix strings built from character codes, a smiley list, and four
 * fonts fetched once when the interface is initialized.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// This interface contains some const fields
public interface UiConstants {
	String bulletText = "" + (char) 183 + (char) 188 + " ";

	// Array of smilies
	String[] smileys = { ":)", ":(", ";)", ":-P", ":-O", ":-*" };

	
	// Usual fonts
	Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * CameraCanvas sizes its top status strip as this font's height plus 4 pixels.
	 */
	Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	Font largeBoldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * This height comes from the small plain font, not the bold one.
	 */
	int fontHeight = smallFont.getHeight();
	// Separator prefix string
	String separatorText = new String(new StringBuffer().append((char) 183)
			.append((char) 189).append(" "));

}
