package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status panel at the top of the form (FormCanvas.textInput). Text wider than the panel is
 * scrolled left by a TickerThread and starts again at the right edge.
 */
final class Ticker {

	public Font font = FormCanvas.defaultFont;
	public Font altFont = font;
	public int width = FormCanvas.screenWidth;
	public int messageHeight = font.getHeight() + 2;
	private String text;
	private Image icon;
	private boolean scrolling;
	private int scrollX = 2;

	/**
	 * Null before the first message.
	 */
	String getMessage() {
		return text;
	}

	void setMessage(String text, Image icon) {
		this.text = text;
		this.icon = icon;
		if (!scrolling) {
			scrolling = true;
			new TickerThread(this).start();
		}
	}

	void paint(Graphics g) {
		g.setColor(UiComponent.colorDark);
		g.fillRect(0, 0, width, messageHeight);
		g.setFont(font);
		g.setColor(UiComponent.colorWhite);
		g.drawString(text, scrollX, 1, Graphics.TOP | Graphics.LEFT);
		if (icon != null)
			g.drawImage(icon, 1, 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Ends the TickerThread loop. The text stays, so a tick already under way still measures it.
	 */
	void updateLayout() {
		scrolling = false;
	}

	static boolean isScrolling(Ticker t) {
		return t.scrolling;
	}

	static long getScrollSpeed(Ticker t) {
		return 150L;
	}

	static String getText(Ticker t) {
		return t.text;
	}

	static void stepScroll(Ticker t) {
		t.scrollX -= 2;
	}

	static int getScrollX(Ticker t) {
		return t.scrollX;
	}

	static void setScrollX(Ticker t, int x) {
		t.scrollX = x;
	}
}
