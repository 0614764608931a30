/*
 * Drop-down choice field that draws an optional wrapped label, a box with the selected option and,
 * when expanded, a list of up to visibleRows options with the focused one highlighted. Focus moves
 * with up and down keys and wraps at either end, and a sliding window from firstVisible
 * (inclusive) to lastVisible (exclusive) follows it. setSelectedIndex rebuilds that window from a
 * chosen index. A select key toggles the inherited pressed flag, which either expands the list or
 * commits the focused option as the selection. onShow and onPress derive rowHeight and
 * lineSpacing, and updateLayout releases the data so paint draws nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends UiComponent {
	private String[] options;
	private String label;
	/**
	 * At most 3, and equal to the option count when there are fewer; setOptions keeps it in step
	 * with options.
	 */
	private byte visibleRows = 3;
	/**
	 * focusIndex is the highlighted row of the expanded list; firstVisible and lastVisible bound
	 * the painted rows and are normally visibleRows apart.
	 */
	private byte focusIndex;
	private byte firstVisible;
	private byte lastVisible;
	private byte optionCount;
	/**
	 * The committed choice shown in the collapsed box; only setSelectedIndex and setOptions change
	 * it.
	 */
	private byte selectedIndex;
	private Vector wrappedLabel;
	private boolean readOnly;
	private Image[] icons = null;
	/**
	 * Mirrors icons != null; paint indexes icons by option position, so it needs one image per
	 * option.
	 */
	private boolean hasIcons;

	public ChoiceItem(String label, String[] options) {
		try {
			this.state = 2;
			this.label = label;
			this.maxWidth = FormCanvas.screenWidth - ItemContainer.softKeyOneCode;
			this.setOptions(options);
			this.onShow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onShow() {
		// The label takes one text row if it fits in the screen width less paddingX and spacing,
		// otherwise it is wrapped. Height is the label rows plus one row for the box plus 2: a
		// label wrapped to 2 lines with rowSpacing 20 gives 20*3+2 = 62.
		if(this.label != null) {
			if(this.font.stringWidth(this.label) > FormCanvas.screenWidth - (this.paddingX + this.spacing)) {
				this.wrappedLabel = wrapText(this.label, FormCanvas.screenWidth - (this.paddingX + this.spacing), 0, this.font);
				this.rowHeight = this.rowSpacing * (this.wrappedLabel.size() + 1) + 2;
			} else {
				this.rowHeight = this.rowSpacing * 2 + 2;
			}
		} else {
			// Without a label only the box row counts.
			this.rowHeight = this.rowSpacing + 2;
		}

		// paddingY is added so lineSpacing reaches from the item's origin to its bottom.
		this.lineSpacing = this.paddingY + this.rowHeight;
	}

	/**
	 * Returns visibleRows, the number of rows the expanded list shows.
	 */
	public final byte getType() {
		return this.visibleRows;
	}

	public final void paint(Graphics g) {
		// Once updateLayout has set enabled, nothing is drawn.
		if(this.enabled) {
			return;
		}

		try {
			g.setColor(0);
			g.setFont(this.font);
			int y = this.paddingY;
			if(this.label != null) {
				// dirty gives the disabled colour; otherwise focus chooses between the highlight
				// colour and white.
				if(!this.dirty) {
					if(this.isFocused()) {
						g.setColor(this.colorX);
					} else {
						g.setColor(colorWhite);
					}
				} else {
					g.setColor(colorDisabled);
				}

				if(this.wrappedLabel != null) {

					drawLines(g, this.wrappedLabel, 0, this.paddingX + this.spacing, this.paddingY, this.font, g.getColor(), this.lineHeight);
					// y moves below the label so the box row is drawn under it.
					y = this.paddingY + this.rowSpacing * this.wrappedLabel.size();
				} else {
					g.setFont(this.font);
					g.drawString(this.label, this.paddingX + this.spacing, this.paddingY + this.lineHeight + 2, 36);
					y = this.paddingY + this.rowSpacing;
				}
			}

			if(!this.isLocked()) {
				g.setColor(this.colorBackground);
				g.fillRect(this.paddingX, y, this.maxWidth, this.rowSpacing);
			}

			if(!this.dirty) {
				if(this.isFocused()) {
					g.setColor(this.colorX);
					g.drawRect(this.paddingX + 1, y + 1, this.maxWidth - 2, this.rowSpacing - 2);
				} else {
					g.setColor(colorLight);
				}
			} else {
				g.setColor(colorDisabled);
			}

			g.drawRect(this.paddingX, y, this.maxWidth, this.rowSpacing);
			if(!this.dirty) {
				g.setColor(0);
			} else {
				g.setColor(colorDisabled);
			}

			g.setFont(this.font);
			int paintWidth;
			int paintX;
			if(this.hasIcons) {
				// With icons, text starts two widths of the first icon to the right, leaving room
				// for the icon drawn at paddingX + spacing.
				paintWidth = this.maxWidth - (this.spacing + 2 * this.icons[0].getWidth()) - this.paddingX;
				paintX = this.paddingX + this.spacing + 2 * this.icons[0].getWidth();
			} else {
				paintWidth = this.maxWidth - this.spacing - this.paddingX;
				paintX = this.paddingX + this.spacing;
			}

			String text = this.options[this.selectedIndex];
			// The selected text is cut so it leaves room for the drop-down arrow image plus 4
			// pixels at the right edge.
			if(this.font.stringWidth(text) > paintWidth - (ItemContainer.iconFifth.getWidth() + 4)) {
				text = truncate(text, paintWidth - (ItemContainer.iconFifth.getWidth() + 4), this.font);
			}

			g.drawString(text, paintX, y + this.rowSpacing - 1, 36);
			if(this.hasIcons) {
				g.drawImage(this.icons[this.selectedIndex], this.paddingX + this.spacing, y + this.rowSpacing / 2, 6);
			}

			// The arrow is shown only when there is more than one option to choose from.
			if(this.options.length > 1) {
				g.drawImage(ItemContainer.iconFifth, this.paddingX + this.maxWidth - 2, y + this.rowSpacing / 2, 10);
			}

			y += this.rowSpacing;
			// While pressed, the list is drawn under the box, visibleRows rows tall.
			if(this.pressed) {
				if(!this.isLocked()) {
					g.setColor(this.colorBackground);
					g.fillRect(this.paddingX, y, this.maxWidth, this.rowSpacing * this.visibleRows);
				}

				if(this.isFocused()) {
					g.setColor(this.colorX);
				} else {
					g.setColor(colorLight);
				}

				g.drawRect(this.paddingX, y, this.maxWidth, this.rowSpacing * this.visibleRows);
				// The window is saved because the adjustment below applies only to this paint.
				byte oldFirstVisible = this.firstVisible;
				byte oldLastVisible = this.lastVisible;
				// A focused entry that needs two lines takes the space of one extra row
				if(this.font.stringWidth(this.options[this.focusIndex]) >= paintWidth) {
					// Dropping the last row keeps the list at visibleRows rows. When the last
					// option is focused there is no row below it, so the first row is dropped
					// instead: window [2,5) with focus 4 becomes [3,5).
					if(this.focusIndex != this.optionCount - 1) {
						--this.lastVisible;
					} else {
						++this.firstVisible;
					}
				}

				for(int i = firstVisible; i < this.lastVisible; i++) {
					String option = options[i];
					Image icon = null;
					if(this.hasIcons) {
						icon = this.icons[i];
					}

					if(i == this.focusIndex) {
						if(this.font.stringWidth(option) < paintWidth) {
							g.setColor(165, 190, 215);
							g.fillRect(this.paddingX + 1, y, this.maxWidth - 1, this.rowSpacing);
							g.setColor(colorText);
							g.drawString(option, paintX, y + this.lineHeight + 1, 36);
							if(this.hasIcons) {
								g.drawImage(icon, this.paddingX + this.spacing, y + this.rowSpacing / 2, 6);
							}
						} else {
							Vector lines;
							// Only two lines fit in the highlight. When wrapping gives more, the
							// first line is kept, the second is truncated to paintWidth, and the
							// rest are dropped.
							if((lines = wrapText(option, paintWidth, 0, font)).size() > 2) {
								String lastLine = (String)  lines.elementAt(1);
								lines.setSize(1);
								lines.addElement(truncate(lastLine, paintWidth, font));
							}

							g.setColor(165, 190, 215);
							g.fillRect(this.paddingX, y, this.maxWidth, lines.size() * this.rowSpacing);
							drawLines(g, lines, 0, paintX, y, this.font, colorText, this.lineHeight);
							if(this.hasIcons) {
								g.drawImage(icon, this.paddingX + this.spacing, y + this.rowSpacing / 2, 6);
							}

							// This step and the loop's own step make the wrapped entry use two
							// rows.
							y += this.rowSpacing;
						}
					} else {
						g.setColor(0);
						// Rows other than the focused one are never wrapped, only truncated.
						if(this.font.stringWidth(option) <= paintWidth) {
							g.drawString(option, paintX, y + lineHeight + 1, 36);
						} else {
							g.drawString(truncate(option, paintWidth, font), paintX, y + this.rowSpacing, 36);
						}

						if(this.hasIcons) {
							g.drawImage(icon, this.paddingX + this.spacing, y + this.rowSpacing / 2, 6);
						}
					}

					y += this.rowSpacing;
				}

				// Restoring the window lets the scrolling logic and the next paint see the real
				// bounds.
				this.firstVisible = oldFirstVisible;
				this.lastVisible = oldLastVisible;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void onKeyPressed(int keyCode) {
		// Read-only items, which have fewer than two options, ignore navigation.
		if(this.readOnly) {
			return;
		}

		// Game actions 1 and 6 are Canvas UP and DOWN. Here focus moves without a repaint and the
		// key is not forwarded; onKeyRepeated does both.
		switch(FormCanvas.currentCanvas.getGameAction(keyCode)) {
			case 1:
				if(this.focusIndex > 0) {
					// The window scrolls up once focus would reach its top row, so one option
					// stays visible above focus: window [2,5) with focus 3 becomes [1,4) with
					// focus 2.
					if(this.focusIndex < this.firstVisible + 2 && this.firstVisible > 0) {
						--this.firstVisible;
						--this.lastVisible;
					}

					--this.focusIndex;
					return;
				}

				// Up on the first option wraps to the last one and shows the final visibleRows
				// options; with 5 options that is window [2,5) and focus 4.
				this.lastVisible = this.optionCount;
				this.firstVisible = (byte)(this.optionCount - this.visibleRows);
				this.focusIndex = (byte)(this.optionCount - 1);
				break;
			case 6:
				if(this.focusIndex < this.optionCount - 1) {
					++this.focusIndex;
				} else {
					// Down on the last option wraps back to the first window.
					this.firstVisible = 0;
					this.lastVisible = this.visibleRows;
					this.focusIndex = 0;
				}

				// The window scrolls down so one option stays visible below focus until the last
				// option is reached: with 5 options and window [0,3), moving focus to 2 shifts the
				// window to [1,4).
				if(this.visibleRows < this.optionCount && this.focusIndex >= this.lastVisible - 1 && this.focusIndex < this.optionCount - 1) {
					++this.firstVisible;
					++this.lastVisible;
					return;
				}
		}

	}

	protected final void onKeyReleased(int keyCode) {
	}

	protected final void onKeyRepeated(int keyCode) {
		// Dirty items take no input here, just like read-only ones.
		if(!this.readOnly && !this.dirty) {
			int commandKey = FormCanvas.currentCanvas.getGameAction(keyCode);
			// Game action 8 is Canvas FIRE; keyCode 10 and the second soft key also act as select.
			if(keyCode == 10 || commandKey == 8 || keyCode == ItemContainer.softKeyTwoCode) {
				// Select on an open list commits the focused option and closes it. On a closed
				// list it opens it, with the window reset around the current selection.
				if(this.pressed) {
					this.setSelectedIndex(this.focusIndex);
					this.pressed = false;
				} else {
					this.pressed = true;
					this.setSelectedIndex(this.selectedIndex);
				}

				// The key goes on to the canvas after a select here, and after the navigation
				// switch below.
				FormCanvas.currentCanvas.forwardKey(keyCode);
				this.listener.requestRepaint();
				return;
			}

			switch(commandKey) {
				case 1:
					if(this.focusIndex > 0) {
						if(this.focusIndex < this.firstVisible + 2 && this.firstVisible > 0) {
							--this.firstVisible;
							--this.lastVisible;
						}

						--this.focusIndex;
					} else {
						this.lastVisible = this.optionCount;
						this.firstVisible = (byte)(this.optionCount - this.visibleRows);
						this.focusIndex = (byte)(this.optionCount - 1);
					}

					// Unlike onKeyPressed, navigation here asks for a repaint at once.
					this.listener.requestRepaint();
					break;
				case 6:
					if(this.focusIndex < this.optionCount - 1) {
						++this.focusIndex;
					} else {
						this.firstVisible = 0;
						this.lastVisible = this.visibleRows;
						this.focusIndex = 0;
					}

					if(this.visibleRows < this.optionCount && this.focusIndex >= this.lastVisible - 1 && this.focusIndex < this.optionCount - 1) {
						++this.firstVisible;
						++this.lastVisible;
					}

					this.listener.requestRepaint();
			}

			FormCanvas.currentCanvas.forwardKey(keyCode);
		}
	}

	/**
	 * Stores the item's position and rebuilds its height from the label lines already wrapped,
	 * without wrapping again; needsRepaint requests a redraw.
	 */
	protected final void onPress(int padX, int padY) {
		this.paddingX = padX;
		this.paddingY = padY;
		if(this.wrappedLabel != null) {
			this.rowHeight = this.rowSpacing * (this.wrappedLabel.size() + 1) + 2;
		} else if(this.label != null) {
			this.rowHeight = this.rowSpacing * 2 + 2;
		} else {
			this.rowHeight = this.rowSpacing + 2;
		}

		this.lineSpacing = this.rowHeight + this.paddingY;
		this.needsRepaint = true;
	}

	/**
	 * Returns pressed, which is true while the list is expanded.
	 */
	public final boolean isFocusable() {
		return this.pressed;
	}

	/**
	 * Closes the list; the selection is unchanged.
	 */
	public final void collapse() {
		this.pressed = false;
	}

	/**
	 * The window starts at the index unless it would run past the end, in which case it shows the
	 * last visibleRows options. With 5 options and 3 rows, index 1 gives [1,4) and index 4 gives
	 * [2,5).
	 */
	public final void setSelectedIndex(byte index) {
		this.selectedIndex = index;
		if(this.selectedIndex > this.optionCount - this.visibleRows) {
			this.lastVisible = this.optionCount;
			this.firstVisible = (byte)(this.optionCount - this.visibleRows);
		} else {
			this.firstVisible = this.selectedIndex;
			this.lastVisible = (byte)(this.selectedIndex + this.visibleRows);
		}

		this.focusIndex = this.selectedIndex;
	}

	/**
	 * Fewer than two options makes the item read-only. visibleRows drops to the option count when
	 * there are fewer than 3 options, and otherwise goes back to 3. Focus and
	 * selection reset to 0.
	 */
	public final void setOptions(String[] options) {
		// options must not be null, since its length is read at once.
		this.options = options;
		if(this.options.length < 2) {
			this.readOnly = true;
		} else {
			this.readOnly = false;
		}

		if(this.options.length < 3) {
			this.visibleRows = (byte)this.options.length;
		} else {
			this.visibleRows = 3;
		}

		this.lastVisible = this.visibleRows;
		this.optionCount = (byte)this.options.length;
		this.focusIndex = 0;
		this.selectedIndex = 0;
	}

	/**
	 * Returns readOnly, which is true when there are fewer than two options.
	 */
	public final boolean isSelectable() {
		return this.readOnly;
	}

	public final void setIcons(Image[] icons) {
		this.icons = icons;
		if(icons != null) {
			this.hasIcons = true;
		} else {
			this.hasIcons = false;
		}

	}

	public final byte getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Returns the committed option; getCurrentText and getCurrentIndex give the focused one, which
	 * can differ while the list is open.
	 */
	public final String getSelectedText() {
		return this.options[this.selectedIndex];
	}

	public final String getCurrentText() {
		return this.options[this.focusIndex];
	}

	public final byte getCurrentIndex() {
		return this.focusIndex;
	}

	public final void updateLayout() {
		// With enabled set, paint returns at once; the getters that index options would throw
		// afterwards.
		this.enabled = true;
		this.options = null;
		this.label = null;
		this.wrappedLabel = null;
		this.icons = null;
	}
}
