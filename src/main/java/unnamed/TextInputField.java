/*
 * Draws a one-line text entry box at the bottom of the screen and feeds keys to the TextField it
 * wraps. Up and down keys move the list focus. Repeated keys also hand fire, enter and soft-key
 * codes to the parent class. Other key events go to the TextField. paint draws the text on both
 * sides of the caret and an icon for the current input mode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInputField extends ListView {
	// The field that holds the entered text, caret and input mode.
	final TextField textField = new TextField(null, (byte) 1);

	public TextInputField(FormCanvas canvas) {
		super(canvas);
	}

	public final void onKeyRepeated(int keyCode) {
		int action = 0;
		try {
			action = FormCanvas.currentCanvas.getGameAction(keyCode);
		} catch (Exception ex) {
		}

		this.keyHandled = false;
		// Game action 1 is Canvas UP and 6 is DOWN; a negative code is a device key, so a digit
		// key mapped to a game action still types.
		if (action == 1 && keyCode < 0) {
			moveUp();
			FormCanvas.currentCanvas.forwardKey(keyCode);
			return;
		}
		if (action == 6 && keyCode < 0) {
			moveDown();
			FormCanvas.currentCanvas.forwardKey(keyCode);
			return;
		}
		// FIRE on a device key, code 13, code -20 and the second soft key go to the list instead
		// of the field.
		if ((action == 8 && keyCode < 0) || keyCode == 13
				|| -20 == keyCode || keyCode == ItemContainer.softKeyTwoCode) {
			super.onKeyRepeated(keyCode);
			return;
		}
		String value = textField.getLabel();
		textField.onKeyRepeated(keyCode);
		textField.getLabel().trim();
		if ((action == 5 && (keyCode < 0))
				|| (action == 2 && (keyCode < 0))) {
			return;
		}
		if (value.equals(textField.getLabel())) {
			return;
		}
	}

	public final void onKeyPressed(int keyCode) {
		try {
			FormCanvas.currentCanvas.getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (keyCode == -1) {
			moveUp();
			return;
		}
		if (keyCode == -2) {
			moveDown();
			return;
		}
		// digit keys 0-9
		if ((keyCode >= 48) && (keyCode <= 57)) {
			String oldLabel = textField.getLabel();
			textField.onKeyPressed(keyCode);
			textField.getLabel().trim();
			if (oldLabel.equals(textField.getLabel())) {
				return;
			}
			return;
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);

		g.setFont(FormCanvas.defaultFont);
		g.setColor(colorBackground);

		// The box is fontHeight + 3 high and ends one pixel above lineSpacing, which updateSizes
		// sets to the screen height.
		g.fillRect(paddingX, lineSpacing
				- (FormCanvas.defaultFontHeight + 4), maxWidth,
				FormCanvas.defaultFontHeight + 3);
		if (isFocused()) {
			g.setColor(colorX);
		} else {
			g.setColor(colorLight);
		}
		g.drawRect(paddingX,
				lineSpacing - (FormCanvas.defaultFontHeight + 4),
				maxWidth, FormCanvas.defaultFontHeight + 3);
		int cursor = textField.getCursor();
		int viewStart = textField.getViewStartInt();
		int viewEnd = textField.getSelectionEnd();

		g.setColor(0);

		// text before the cursor
		StringBuffer hint = new StringBuffer(textField
				.getLabel());
		// Anchor 36 is Graphics.BOTTOM | LEFT, so text sits on the baseline lineSpacing - 2.
		g.drawString(hint.toString().substring(viewStart, cursor), paddingX
				+ spacing, lineSpacing - 2, 36);

		int cursorX = paddingX
				+ spacing
				+ font.stringWidth(hint.toString().substring(viewStart,
						cursor));

		// The caret takes 3 pixels only while hovered, so the text after it shifts right only
		// then.
		if (isHovered()) {
			g.setColor(colorDark);
			g.drawString("|", cursorX + 1, lineSpacing - 2, 36);
			cursorX += 3;
		}

		g.setColor(0);

		// Clamping keeps substring(cursor, viewEnd) from running backwards when the caret is past
		// the visible end.
		if (cursor > viewEnd) {
			cursor = viewEnd;
		}

		// text after the cursor
		g.drawString(hint.toString().substring(cursor, viewEnd), cursorX,
				lineSpacing - 2, 36);

		short inputMode = textField.getInputMode();

		Image toggleImg = FormCanvas.submenuIconImage;
		if (inputMode == 3) {
			toggleImg = FormCanvas.toggleOnImage;
		} else if (inputMode == 2) {
			toggleImg = FormCanvas.toggleOffImage;
		}

		toggleImg.getWidth();
		int offset = 0;
		// The icon is anchored BOTTOM | RIGHT (40) and moved left by the scroll bar width only
		// when a bar is drawn.
		if ((scrollable && !isEmpty())) {
			offset = scrollBarWidth;
		}
		g.drawImage(toggleImg, FormCanvas.screenWidth - offset, lineSpacing
				- (FormCanvas.defaultFontHeight + 5), 40);
	}

	public final String getLabel() {
		return textField.getLabel();
	}

	final void updateSizes() {
		// With screen height 320, paddingY 10 and font height 16, rowHeight is 291 and lineSpacing
		// is 10 + 291 + 19 = 320.
		rowHeight = FormCanvas.screenHeight - paddingY
				- (FormCanvas.defaultFontHeight + 3);
		maxWidth = FormCanvas.screenWidth - 2 * paddingX;
		lineSpacing = rowHeight + paddingY
				+ (FormCanvas.defaultFontHeight + 3);
	}

	public final void onPress(int x, int y) {
		// The press position becomes the padding, and sizes are recomputed from it only while
		// children are shown.
		paddingX = x;
		paddingY = y;

		if (showChildren) {
			updateSizes();
		}

		updateScrollMetrics();
		needsRepaint = true;
	}
}
