package unnamed;

import javax.microedition.lcdui.Font;

// This interface contains some const fields
public interface UiConstants {
	/**
	 * Built once when the interface initializes: two prefix characters plus a space.
	 */
	String bulletText = buildBulletText();

	// Array of smilies
	String[] smileys = { ":)", ":(", ";)", ":-P", ":-O", ":-*" };

	
	// Usual fonts
	Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Its height plus 4 sets the status strip height used by the camera screen.
	 */
	Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	Font largeBoldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Fixed at interface initialization from the small plain font.
	 */
	int fontHeight = smallFont.getHeight();
	// Separator prefix string
	String separatorText = new String(new StringBuffer().append((char) 183)
			.append((char) 189).append(" "));

	// Build the bullet prefix string
	static String buildBulletText() {
		String bullet = "" + (char) 183 + (char) 188;
		int[] colors = { 0x000000, 0x694669, 0x0000FF, 0x8B4513, 0x00FF00,
				0xFF8C00, 0xFF0000, 0xC71585, 0xFFFF00, 0xFF00FF };
		return bullet + " ";
	}

}
