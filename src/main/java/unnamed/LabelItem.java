/*
 * Read-only form item that shows text with an optional title above it, or an image. onShow
 * computes rowHeight from the wrapped or truncated text and the title. onPress moves the item and
 * rebuilds its height from the cached lines. paint draws the title, an optional box, the text
 * lines and the image. It handles no keys itself and passes every repeated key on to the canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabelItem extends UiComponent {
	private String text;
	private Image icon;
	private Vector wrappedText = new Vector(1);
	private int textColor = 0;
	/**
	 * With mode 0 the text wraps over as many lines as it needs; setSingleLine sets 1, which cuts
	 * it to one line.
	 */
	private byte mode = 0;
	private String title;
	private Vector wrappedTitle;
	/**
	 * boxed draws a filled frame behind the text; useTextColor draws the text in textColor instead
	 * of black.
	 */
	private boolean boxed = false;
	private boolean useTextColor = true;
	private boolean locked2 = false;

	private LabelItem(String text, Image icon, String title) {
		this.state = 6;
		this.maxWidth = FormCanvas.screenWidth - ItemContainer.softKeyOneCode;
		this.text = text;
		this.icon = icon;
		this.setVisible(false);
		this.title = title;
		this.onShow();
	}

	public LabelItem(String text, String title, FormCanvas canvas) {
		this(text, (Image)null, title);
	}

	public LabelItem(Image icon, FormCanvas canvas) {
		this((String)null, icon, (String)null);
	}

	public final void onShow() {
		this.maxWidth = FormCanvas.screenWidth - ItemContainer.softKeyOneCode;
		if(this.title != null) {
			// Example: a title wrapping to 2 lines and text wrapping to 3, with rowSpacing 15,
			// gives rowHeight 5*15 = 75.
			if(this.font.stringWidth(this.title) > this.maxWidth) {
				this.wrappedTitle = wrapText(this.title, this.maxWidth, 0, this.font);
				this.rowHeight = this.wrappedTitle.size() * this.rowSpacing;
			} else {
				this.rowHeight = this.rowSpacing;
			}
		} else {
			this.rowHeight = 0;
		}

		this.wrappedText.removeAllElements();
		if(this.text != null && this.mode == 0) {
			this.wrappedText = wrapText(this.text, this.maxWidth, 0, this.font);
			this.rowHeight += this.wrappedText.size() * this.rowSpacing;
		} else if(this.icon != null) {
			// An image adds its own height plus 5 pixels.
			this.rowHeight = this.rowHeight + this.icon.getHeight() + 5;
		} else {
			// Single-line mode: truncate instead of wrapping
			if(this.text != null && this.font.stringWidth(this.text) > this.maxWidth) {
				// Truncating to maxWidth - 10 leaves 10 pixels spare at the right.
				this.wrappedText.addElement(truncate(this.text, this.maxWidth - 10, this.font));
			} else {
				this.wrappedText.addElement(this.text);
			}

			this.rowHeight += this.rowSpacing;
		}

		this.lineSpacing = this.paddingY + this.rowHeight;
	}

	public final void onPress(int padX, int padY) {
		this.paddingX = padX;
		this.paddingY = padY;
		if(this.wrappedTitle != null) {
			this.rowHeight = this.wrappedTitle.size() * this.rowSpacing;
		} else if(this.title != null) {
			this.rowHeight = this.rowSpacing;
		} else {
			this.rowHeight = 0;
		}

		if(this.text != null && this.mode == 0) {
			this.rowHeight += this.wrappedText.size() * this.rowSpacing;
		} else if(this.icon != null) {
			this.rowHeight += this.icon.getHeight();
		} else {
			this.rowHeight += this.rowSpacing;
		}

		this.lineSpacing = this.paddingY + this.rowHeight;
		this.needsRepaint = true;
	}

	public final void paint(Graphics g) {
		if(this.enabled) {
			return;
		}

		// Title and text are drawn only when text is set; a label with only an image draws just
		// the image.
		if(this.text != null) {
			int y = this.paddingY;
			if(this.title != null) {
				if(this.isFocused()) {
					g.setColor(colorX);
				} else {
					g.setColor(colorWhite);
				}

				if(this.wrappedTitle != null) {
					drawLines(g, this.wrappedTitle, 0, this.paddingX, y, this.font, g.getColor(), this.lineHeight);
					y = this.paddingY + this.rowSpacing * this.wrappedTitle.size();
				} else {
					g.drawString(this.title, this.paddingX, y + this.lineHeight, 36);
					y = this.paddingY + this.rowSpacing;
				}
			}

			int inset = this.paddingX;
			if(this.boxed) {
				inset = this.paddingX + 5;
			}

			if(this.boxed) {
				g.setColor(colorBackground);
				// The box is lineHeight + 2 tall for each text line. With useTextColor set the
				// outline is black; otherwise its colour follows focus.
				g.fillRect(this.paddingX, y + 1, this.maxWidth, (this.lineHeight + 2) * this.wrappedText.size());
				if(!this.useTextColor) {
					if(this.isFocused()) {
						g.setColor(colorX);
						g.drawRect(this.paddingX + 1, y + 2, this.maxWidth - 2, (this.lineHeight + 2) * this.wrappedText.size() - 2);
					} else {
						g.setColor(colorLight);
					}
				} else {
					g.setColor(0);
				}

				g.drawRect(this.paddingX, y + 1, this.maxWidth, (this.lineHeight + 2) * this.wrappedText.size());
			}

			if(!this.useTextColor) {
				g.setColor(0);
			} else {
				g.setColor(this.textColor);
			}

			drawLines(g, this.wrappedText, 0, inset, y, this.font, g.getColor(), this.lineHeight);
		}

		if(this.icon != null) {
			// Anchor 6 centres the image vertically on paddingY plus half its height, so its top
			// sits at paddingY.
			g.drawImage(this.icon, this.paddingX, this.paddingY + this.icon.getHeight() / 2, 6);
		}

	}

	protected final void onKeyPressed(int keyCode) {
	}

	protected final void onKeyReleased(int keyCode) {
	}

	protected final void onKeyRepeated(int keyCode) {
		// The label uses no keys, so each repeated key goes straight to the canvas.
		FormCanvas.currentCanvas.forwardKey(keyCode);
	}

	public final void setTextColor(int col) {
		this.textColor = col;
	}

	public final void select(boolean value) {
		// Turns on the framed style used by paint.
		this.boxed = true;
	}

	/**
	 * Switches to single-line mode and recomputes the height, which drops to one text row.
	 */
	public final void setSingleLine(byte singleLine) {
		this.mode = 1;
		this.onShow();
	}

	/**
	 * The layout is recomputed, then the listener, when one is attached, is told through
	 * markDirty.
	 */
	public final void setText(String text) {
		this.text = text;
		this.onShow();
		if(this.listener != null) {
			this.listener.markDirty();
		}

	}

	public final String getText() {
		if(this.text != null) {
			return this.text;
		}

		return null;
	}

	public final void updateLayout() {
		// With enabled set, paint returns at once; text, image, title and their wrapped lines are
		// released.
		this.enabled = true;
		this.text = null;
		this.icon = null;
		if(this.wrappedText != null) {
			this.wrappedText.removeAllElements();
		}

		this.wrappedText = null;
		if(this.wrappedTitle != null) {
			this.wrappedTitle.removeAllElements();
		}

		this.wrappedTitle = null;
		this.title = null;
	}
}
