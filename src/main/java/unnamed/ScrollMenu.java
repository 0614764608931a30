package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu extends UiComponent
{
	private final static int PADDING = 3;
	
	private int pageOffset;
	private int pageEnd;
	private int cursor;
	
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	
	private int screenWidth;
	private int screenHeight;
	
	private int visibleCount;
	private int itemCount;
	
	private boolean listMode;
	private boolean subMenuOpen;
	
	private int rowHeight3;
	
	private Vector items = null; 
	private Vector subItems = null;

	private int subPageOffset;
	private int subPageEnd;
	private int subCursor;
	
	private int subBoxX;
	private int subBoxY;
	private int subBoxWidth;
	private int subBoxHeight;
	
	private int subVisibleCount;
	private int subItemCount;
	
	private String itemSeparator = ". ";
	
	private static Image scrollUpImage;
	private static Image scrollDownImage;

	private int scrollImageWidth;
	
	private String title = null;
	private String subtitle = null;
		
	public ScrollMenu(String[] initValues)
	{
		try
		{
			state = 4;
			
			screenWidth = FormCanvas.screenWidth;
			screenHeight = FormCanvas.screenHeight;

			// The arrow images are static and reassigned by every instance. If they are missing, the
			// error is only printed and scrollImageWidth stays 0.
			scrollUpImage = ItemContainer.iconSixth;
			scrollDownImage = ItemContainer.iconFifth;
			
			scrollImageWidth = scrollDownImage.getWidth();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void onShow()
	{
		// measure the ellipsis (result is not used):
		font.stringWidth(FormCanvas.ellipsisString);

		screenWidth = FormCanvas.screenWidth;
		screenHeight = FormCanvas.screenHeight;
		
		// This resets the cursor and window to the first item. It must run before layoutSubMenu,
		// which reads boxY, cursor and pageOffset.
		recalcPageLayout();
		
		// if submenu is open, recalc it also
		if (subMenuOpen)
		{
			layoutSubMenu();
		}
	}

	private void recalcPageLayout()
	{
		try
		{
			// only lay out once there is at least one item besides title & subtitle
			if ((items != null) && (items.size() >= 3))
			{
				rowHeight3 = lineHeight + 2;
				
				// Entries 0 and 1 of items hold the title and subtitle, so a list of three entries
				// has one item.
				itemCount = items.size() - 2; // don't include Scroll menus title & subtitle 
	
				// Rows that fit on screen, with rowHeight3 = lineHeight + 2. Example: lineHeight
				// 14 gives 16. A 140 px screen leaves 140 - 48 = 92, which is under 100, so it
				// shows 140 / 16 - 1 = 7 rows. A 320 px screen gives (320 - 32) / 16 = 18 rows.
				if ((FormCanvas.screenHeight - 3*rowHeight3) < 100)
				{
					visibleCount = (FormCanvas.screenHeight / rowHeight3) - 1;	
				}
				else
				{
					visibleCount = (FormCanvas.screenHeight - 2*rowHeight3) / rowHeight3;
				}
				
				// check how many we can show:
				if (itemCount < visibleCount)
				{
					visibleCount = itemCount;
				}
				
				boxWidth = screenWidth - 2*rowHeight3;
				// Ten pixels of frame go around the rows, and the box is anchored to the bottom
				// right of the screen. Example: 7 rows of 16 px give 122 px.
				boxHeight = visibleCount * rowHeight3 + 10;

				boxY = FormCanvas.screenHeight - boxHeight;
				boxX = screenWidth - boxWidth;
				
				// check if width too small:
				if (boxWidth < 120)
				{
					// Example: a 128 px screen with 16 px rows gives 96, under the minimum, so the
					// box becomes 108 wide at x = 20.
					boxWidth = screenWidth - 20;
					boxX = screenWidth - boxWidth;
				}
				
				pageOffset = 0;
				pageEnd = visibleCount;
				// reset cursor
				cursor = 0;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void setSubItems(Vector newSubItems)
	{
		try
		{
			if (subItems == null)
			{
				subItems = new Vector(1);
			}
			
			subItems = newSubItems;
			subItemCount = newSubItems.size();
			
			layoutSubMenu();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}			
	}
	
	private void layoutSubMenu()
	{
		rowHeight3 = lineHeight + 2;
		
		if ((screenHeight - 3*rowHeight3) < 100)
		{
			subVisibleCount = (screenHeight / rowHeight3) - 1;	
		}
		else
		{
			subVisibleCount = (screenHeight - 2*rowHeight3) / rowHeight3;
		}
		
		// check how many we can show:
		if (subItemCount < subVisibleCount)
		{
			subVisibleCount = subItemCount;
		}

		// The submenu is one row narrower than the main box and is also right-aligned, so a strip
		// of the main list stays visible to its left.
		subBoxWidth = screenWidth - 3*rowHeight3;
		// The frame margin is six pixels here, against ten in the main box.
		subBoxHeight = (subVisibleCount * rowHeight3) + 6;
		
		subBoxY = screenHeight - subBoxHeight;
		subBoxX = screenWidth - subBoxWidth;

		// y of the cursor row in the main list:
		int cursorY;
		
		// Y of the cursor row inside the main box; with pageOffset 0 both branches agree. The
		// submenu goes at this row if it fits below it. Otherwise it is centred on the row, or its
		// last row is put on it, or it is centred on the screen.
		if (pageOffset > 0)
		{
			cursorY = (boxY + (cursor -  pageOffset) * rowHeight3);
		}
		else
		{
			cursorY = (boxY + (cursor * rowHeight3));
		}
		
		// check if too little space below:
		if (cursorY + subBoxHeight < FormCanvas.screenHeight)
		{
			// there is space, match cursor location:
			subBoxY = cursorY;
		}
		else
		{
			// check if cursor can be centered:
			if (((cursorY - (subBoxHeight / 2) + subBoxHeight) < FormCanvas.screenHeight) &&
				((cursorY - subBoxHeight / 2) > 0))
			{
				// center the box on the cursor row:
				subBoxY = cursorY - (subBoxHeight / 2);
			}
			else if ((cursorY - subBoxHeight) > 0) 
			{
				// place bottom submenu line on cursor row:
				subBoxY = cursorY + rowHeight3 - subBoxHeight;
			}
			else 
			{
				// there was not enough space below to properly center, place in center:				
				subBoxY = (FormCanvas.screenHeight - (subVisibleCount * rowHeight3)) / 2;				
			}
		}
		
		// check if width too small:
		if (subBoxWidth < 80)
		{
			// Example: a 128 px screen with 16 px rows gives 80, which passes. With 17 px rows it
			// gives 77, so the width becomes 98.
			subBoxWidth = screenWidth - 30;
			subBoxX = screenWidth - subBoxWidth;
		}

		// Every call, including the one from onShow, puts the submenu back on its first item.
		subPageOffset = 0;
		subPageEnd = subVisibleCount;
		// reset cursor
		subCursor = 0;
	}

	public final void onKeyRepeated(int keyCode)
	{
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		boolean select = false;

		int canvasGameAction = FormCanvas.currentCanvas.getGameAction(keyCode);
		
		switch (canvasGameAction)
		{
			case Canvas.DOWN:
				// Digit keys that the device maps to a game action are ignored here; onKeyPressed
				// handles digits as direct item numbers.
				if (keyCode != Canvas.KEY_NUM8) { down = true; }
			break;

			case Canvas.UP:
				if (keyCode != Canvas.KEY_NUM2) { up = true; }
			break;
			
			case Canvas.RIGHT:
				if (keyCode != Canvas.KEY_NUM6) { right = true; }
			break;

			case Canvas.LEFT:
				if (keyCode != Canvas.KEY_NUM4) { left = true; }
			break;

			case Canvas.FIRE:
				if (keyCode != Canvas.KEY_NUM5) { select = true; }
			break;
			
			default:
				// The second soft key selects, like FIRE.
				if (keyCode == ItemContainer.softKeyTwoCode) { select = true; }
			break;
		}
		
		if (down)
		{
			if (listMode)
			{
				// items.size() - 3 equals itemCount - 1, the last item. Past it, the cursor and
				// the window wrap back to the top.
				if ((items != null) && (cursor < (items.size() - 3))) // don't count title & subtitle
				{
					cursor++;
				}
				else
				{
					// reached the end: set pageOffset back to original:
					pageOffset = 0;
					pageEnd = visibleCount;
					// reset cursor
					cursor = 0;
				}
				
				// The window moves down one row when the cursor reaches the second-to-last visible
				// row, so one item below it stays in view. Example: with 5 of 10 visible, moving
				// the cursor to 4 shifts the window from items 0..4 to 1..5.
				if(visibleCount < itemCount)
				{
					// check if reached page end:
					if ((cursor >= pageEnd - 1) && ((cursor < itemCount - 1)))
					{
						// increase pageOffset & pageEnd
						pageOffset++;
						pageEnd++;
					}
				}
			}
			else if ((subMenuOpen) && (subItems != null))
			{
				// check if reached end:
				if (subCursor < subItems.size() - 1)
				{
					subCursor++;
				}
				else
				{
					// set pageOffset back to original:
					subPageOffset = 0;
					subPageEnd = subVisibleCount;
					// reset cursor
					subCursor = 0;
				}
				
				// The submenu counters follow the same paging rule as the main list.
				if(subVisibleCount < subItemCount)
				{
					// check if reached page end:
					if ((subCursor >= subPageEnd - 1) && ((subCursor < subItemCount - 1)))
					{
						// increase pageOffset & pageEnd
						subPageOffset++;
						subPageEnd++;
					}
				}
			}

			// redraw
			FormCanvas.currentCanvas.repaint();
		}
		else if (up)
		{
			if (listMode)
			{
				if (cursor > 0)
				{
					// This mirrors moving down: the window scrolls up once the cursor is on the
					// second visible row.
					if ((cursor < pageOffset + 2) && (pageOffset > 0))
					{
						// page scroll
						pageOffset--;
						pageEnd--;
					}

					cursor--;
				}
				else
				{
					// Wrapping up from the first item shows the last visibleCount items. Example:
					// 10 items with 5 visible give offset 5, end 10 and cursor 9.
					pageEnd = itemCount;
					pageOffset = itemCount - visibleCount;
					// move cursor to the last item
					cursor = itemCount - 1;
				}
			}
			else if (subMenuOpen)
			{
				if (subCursor > 0)
				{
					if ((subCursor < subPageOffset + 2) && (subPageOffset > 0))
					{
						// page scroll
						subPageOffset--;
						subPageEnd--;
					}

					subCursor--;
				}
				else
				{
					subPageEnd = subItemCount;
					subPageOffset = subItemCount - subVisibleCount;
					// move cursor to the last item
					subCursor = subItemCount - 1;
				}
			}

			// redraw
			FormCanvas.currentCanvas.repaint();
		}
		else if (left)
		{
			// check if submenu is open:
			if (subMenuOpen)
			{
				returnToList();
			}
		}
		else if (right)
		{
			// check if list is open
			if (listMode)
			{
				// Only entries marked complete have children to open.
				StanzaBuffer selectedItem = (StanzaBuffer)items.elementAt(cursor);
				
				if (StanzaBuffer.isComplete(selectedItem))
				{
					// show submenu items
					setSubItems(StanzaBuffer.getElements(selectedItem));
					listMode = false;
					subMenuOpen = true;
					
					// redraw
					FormCanvas.currentCanvas.repaint();
				}
			}
		}
		else if (select)
		{
			FormCanvas.currentCanvas.selectMenuItem();
		}
	}

	public final void onKeyPressed(int keyCode)
	{
		int maxCount = 0;
		// Digit selection counts the items of whichever list is active. With neither active,
		// maxCount stays 0 and every digit is ignored.
		if (listMode)
		{
			maxCount = itemCount;
		}
		else if (subMenuOpen)
		{
			maxCount = subItemCount;
		}
		
		// check if keycode was a number: 1 - 9
		int clickedIndex = 0;

		// get the index of the clicked item:
		switch(keyCode)
			{
		case Canvas.KEY_NUM1:
			clickedIndex = 1;
			break;
			
		case Canvas.KEY_NUM2:
			clickedIndex = 2;
			break;
			
		case Canvas.KEY_NUM3:
			clickedIndex = 3;
			break;
			
		case Canvas.KEY_NUM4:
			clickedIndex = 4;
			break;
			
		case Canvas.KEY_NUM5:
			clickedIndex = 5;
			break;
			
		case Canvas.KEY_NUM6:
			clickedIndex = 6;
			break;
			
		case Canvas.KEY_NUM7:
			clickedIndex = 7;
			break;
			
		case Canvas.KEY_NUM8:
			clickedIndex = 8;
			break;
			
		case Canvas.KEY_NUM9:
			clickedIndex = 9;
			break;
			
		default: // it was something else:
			break;
			}
		
		// check if the clickedIndex is valid (not too big)
		if (clickedIndex > maxCount)
		{
			// A digit beyond the number of items is ignored. Any other key leaves the index at 0
			// and passes this check. It is then dropped by the KEY_NUM1..KEY_NUM9 range test,
			// which relies on those key codes being consecutive.
			return;
		}
	
		// clickedIndex is valid then process further:
		clickedIndex--;

		// if index is 1-9 then we will process the click here:
		if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9))
		{
			// sync cursor for valid items:
			if (listMode)
			{
				cursor = clickedIndex;
			}
			else if (subMenuOpen)
			{
				subCursor = clickedIndex;
			}

			if (listMode)
			{
				StanzaBuffer selectedItem = (StanzaBuffer)items.elementAt(cursor); 
				
				// click can be either submenu'ed or selected:
				if (StanzaBuffer.isComplete(selectedItem))
				{
					// bring the item within pageOffset & pageEnd:
					if (clickedIndex < pageOffset)
					{
						// The window must be moved before setSubItems, because the submenu
						// placement reads cursor and pageOffset.
						pageEnd -= (pageOffset - clickedIndex);
						pageOffset -= (pageOffset - clickedIndex);
					}
					else if (clickedIndex >= pageEnd)
					{
						if (clickedIndex == itemCount - 1)
						{
							// For the last item, the window ends exactly on it. Example: 9 items
							// and a window ending at 5; key 9 gives index 8 and a shift of 4, so
							// the window becomes items 4..8.
							pageOffset += (clickedIndex - pageEnd) + 1;
							pageEnd += (clickedIndex - pageEnd) + 1;
						}
						else
						{
							// Any other item shifts one row further, so an item below it stays
							// visible. Example: a window ending at 5 and key 7 give index 6 and a
							// shift of 3, so the window becomes items 3..7 of 10.
							pageOffset += (clickedIndex - pageEnd) + 2;
							pageEnd += (clickedIndex - pageEnd) + 2;
						}
					}
					else if (clickedIndex == pageEnd - 1)
					{
						// balance vertically:
						if (clickedIndex != itemCount - 1)
						{
							// An item on the bottom visible row moves up one row unless it is the
							// last item.
							pageOffset++;
							pageEnd++;
						}
					}
					
					cursor = clickedIndex;

					// redraw
					FormCanvas.currentCanvas.repaint();
					
					// show submenu items
					setSubItems(StanzaBuffer.getElements(selectedItem));
					listMode = false;
					subMenuOpen = true;
					
					// redraw
					FormCanvas.currentCanvas.repaint();
					return;
				}
			}

			// This is reached for digits in the submenu and for main items without children.
			FormCanvas.currentCanvas.selectMenuItem();
		}
	}
	
	public final String getSelectedText()
	{
		if (listMode)
		{
			StanzaBuffer selectedElement = (StanzaBuffer)items.elementAt(cursor);
			
			// check if menu-item has a submenu attached, if yes: then open it and return null
			if (StanzaBuffer.isComplete(selectedElement))
			{
				// A selected item with children opens its submenu and yields null instead of its
				// text.
				subMenuOpen = true;
				listMode = false;
				setSubItems(StanzaBuffer.getElements(selectedElement));

				FormCanvas.currentCanvas.repaint();
				
				return null;
			}
			
			return StanzaBuffer.readTagName((StanzaBuffer)items.elementAt(cursor)); // cursor starts at 0
		}
		
		// a submenu item must have been selected:
		if ((subMenuOpen) && (subItems != null))
		{
			// get the real selected item:
			StanzaBuffer subSelected = ((StanzaBuffer)subItems.elementAt(subCursor));

			return StanzaBuffer.readTagName((StanzaBuffer)subItems.elementAt(subCursor)); // SubCursor starts at 0
		}

		// something went wrong
		return null;
	}
	
	public final void resetSelection()
	{
		// The submenu cursor and window are left as they are; layoutSubMenu resets them when the
		// next submenu opens.
		cursor = 0;
		pageOffset = 0;
		listMode = true;
		subMenuOpen = false;
		pageEnd = visibleCount; 
	}
	
	protected final void onPress(int x, int y)
	{
		needsRepaint = true;
	}

	public final void paint(Graphics g)
	{
		if (enabled) { return; }
		
		// draw background and lines:
		g.setColor(colorTrack);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);

		g.setColor(colorSelectText);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);

		g.setColor(colorFrame);
		g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);

		g.setFont(font);

		String displayText;
		int yPos = boxY;

		StanzaBuffer selectedMenuItem = null;

		// now display the list items with their numbers:
		
		int tempPageEnd = pageEnd;
		// When the selected item wraps to a second row, pageEnd or pageOffset are narrowed for
		// this paint only. They are restored at the end, so the key handlers keep the unmodified
		// values.
		int tempPageOffset = pageOffset;
		
		// check if the selected item needs a second row
		if (font.stringWidth((cursor + 1) + itemSeparator + StanzaBuffer.readTagName((StanzaBuffer)items.elementAt(cursor))) > boxWidth - 2*PADDING)
		{
			if (cursor != itemCount - 1)
			{
				// show one row less to make room for the wrapped line: 
				pageEnd--;
			}
			else // at last 
			{
				// increase pageOffset
				pageOffset++;
			}
		}
		
		for (int i = pageOffset; i < pageEnd; i++)
		{
			StanzaBuffer currentMenuItem = (StanzaBuffer)items.elementAt(i);
			
			// need to adjust total width of menu 'boxWidth' if current menuitem is complete:
			int tempBoxWidth = boxWidth - 2*PADDING;  

			displayText = StanzaBuffer.readTagName(currentMenuItem);
			displayText = (i + 1) + itemSeparator + displayText;
		
			// update width of current selected line
			if (StanzaBuffer.isComplete(currentMenuItem))
			{
				// Items with children reserve two arrow widths for the arrow drawn at the right
				// edge.
				tempBoxWidth = tempBoxWidth - (ItemContainer.iconThird.getWidth() << 1);  
			}
			else
			{
				tempBoxWidth = (boxWidth - 2*PADDING);
			}
		
			if (i == cursor)
			{
				// actual selected menu item (one might have submenu items)
				selectedMenuItem = currentMenuItem;
				
				// check if the item fits selected highlighter:
				if (font.stringWidth(displayText) <= tempBoxWidth)
				{
					// draw normal with highlight of full row:
					g.setColor(colorSelectBackground);
					// Text uses anchor 36 (BOTTOM | LEFT), so the y passed to drawString is the
					// bottom of this row.
					g.fillRect(boxX + 3, yPos + 3, boxWidth - 2 * PADDING - 1, rowHeight3);
					g.setColor(0x00000000);
					
					// draw the single line:
					g.drawString(displayText, boxX + 5, yPos + PADDING - 1 + rowHeight3, 36);
				}
				else
				{
					Vector displayTextLines = wrapText(displayText, tempBoxWidth, 0, font);
					
					// check if we have too many lines to display this message:
					if (displayTextLines.size() > 2)
					{
						// A wrapped item is kept to two rows: the first line, then the second line
						// truncated. Anything after is dropped, which matches the one row given up
						// above.
						String olddisplayText = (String)displayTextLines.elementAt(1); // 0 is the first line
						displayTextLines.setSize(1);
						displayTextLines.addElement(UiComponent.truncate(olddisplayText, tempBoxWidth, font));
					}
					
					// draw highlight of full lines it takes:
					g.setColor(colorSelectBackground);					
					g.fillRect(boxX + 3, yPos + 3, boxWidth - 2 * PADDING - 1, displayTextLines.size() * rowHeight3);
					
					drawLines(g, displayTextLines, 0, boxX + 5, yPos + PADDING - 1, font, 0, lineHeight);

					// This holds whenever the line count is not 1; the markers are then drawn for
					// one row less.
					if (displayTextLines.size() + (visibleCount-1) != visibleCount)
					{
						// draw scrollMarkers on the first entry:
						paintScrollMarkers(g, boxX, boxY, boxWidth, boxHeight, visibleCount - 1, itemCount, i,
								pageOffset, pageEnd);
					}					
					
					// draw 1 pixel border in background color:
					g.setColor(colorTrack);
					g.drawRect(boxX, boxY - 1, boxWidth - 1, boxHeight + 1);
					
					// the wrapped item takes an extra row:
					yPos += rowHeight3;
				}
			}
			else // normal, dark text:
			{
				g.setColor(colorTrackBorder);				
				
				// truncate the item if it doesn't fit:
				if (font.stringWidth(displayText) <= (tempBoxWidth))
				{
					// draw the single line:
					g.drawString(displayText, boxX + 5, yPos + PADDING - 1 + rowHeight3, 36);					
				}
				else
				{
					g.drawString(truncate(displayText, tempBoxWidth, font), boxX + 5, yPos + PADDING - 1 + rowHeight3, 36);					
				}
			}
			
			// check if complete element, if yes draw it's arrow
			if (StanzaBuffer.isComplete(currentMenuItem))
			{
				// Anchor 6 is VCENTER | LEFT, so the arrow sits one arrow width plus 5 px inside
				// the right border, centred on the row.
				g.drawImage(ItemContainer.iconThird, boxX + boxWidth - (ItemContainer.iconThird.getWidth()) - 5, yPos + PADDING - 1 + rowHeight3/2, 6);							
			}
	
			// next row:
			yPos += rowHeight3;
		}

		if (itemCount > visibleCount)
		{
			paintScrollMarkers(g, boxX, boxY, boxWidth, boxHeight, visibleCount, itemCount, cursor,
					pageOffset, pageEnd);	
		}

		// draw 1 pixel border in background color:
		g.setColor(colorTrack);
		g.drawRect(boxX, boxY - 1, boxWidth - 1, boxHeight + 1);

		// reset pageOffset & pageEnd:
		pageOffset = tempPageOffset;
		pageEnd = tempPageEnd;
		
		// check if submenu is open:
		if (subMenuOpen)
		{
			paintSubMenu(g);
		}
	}
	
	private void paintSubMenu(Graphics g)
	{
		// check if valid pointer:
		if (subItems == null) { return; }
		
		// draw background and lines:
		g.setColor(colorTrack);
		g.fillRect(subBoxX, subBoxY, subBoxWidth, subBoxHeight);

		g.setColor(colorSelectText);
		g.drawRect(subBoxX, subBoxY, subBoxWidth - 1, subBoxHeight - 1);			
		
		g.setColor(colorFrame);
		g.drawRect(subBoxX + 1, subBoxY + 1, subBoxWidth - 3, subBoxHeight - 3);

		g.setFont(font);

		String displayText;
		int yPos = subBoxY;

		int tempSubPageEnd = subPageEnd;
		// The same temporary narrowing applies as in the main list. Submenu text width is
		// subBoxWidth - 4, not two paddings.
		int tempSubPageOffset = subPageOffset;

		// check if the selected item needs a second row
		if (font.stringWidth((subCursor + 1) + itemSeparator + StanzaBuffer.readTagName((StanzaBuffer)subItems.elementAt(subCursor))) > (subBoxWidth - 4))
		{
			if (subCursor != subItemCount - 1)
			{
				// show one row less to make room for the wrapped line:  
				subPageEnd--;
			}
			else // at last 
			{
				// increase pageOffset
				subPageOffset++;
			}
		}

		for (int i = subPageOffset; i < subPageEnd; i++)
		{
			StanzaBuffer currentMenuItem = (StanzaBuffer)subItems.elementAt(i);
			
			int tempBoxWidth = subBoxWidth - 4;
			
			displayText = StanzaBuffer.readTagName(currentMenuItem);
			displayText = (i + 1) + itemSeparator + displayText;
			
			if (i == subCursor)
			{
				// check if the item fits selected highlighter:
				if (font.stringWidth(displayText) <= tempBoxWidth)
				{
					// draw normal with highlight of full row:
					g.setColor(colorSelectBackground);
					g.fillRect(subBoxX + 3, yPos + 3, subBoxWidth - 2 * PADDING - 1, rowHeight3);
					g.setColor(0);

					// draw the single line:
					g.drawString(displayText, subBoxX + 5, yPos + PADDING - 1 + rowHeight3, 36);
				}
				else
				{
					Vector displayTextLines = wrapText(displayText, tempBoxWidth, 0, font);

					// check if we have too many lines to display this message:
					if (displayTextLines.size() > 2)
					{
						String olddisplayText = (String)displayTextLines.elementAt(1); // 0 is the first line
						displayTextLines.setSize(1);
						displayTextLines.addElement(UiComponent.truncate(olddisplayText, tempBoxWidth, font));
					}

					// draw highlight of full lines it takes:
					g.setColor(colorSelectBackground);					
					g.fillRect(subBoxX + 3, yPos + 3, subBoxWidth - 2*PADDING - 1, displayTextLines.size() * rowHeight3);

					drawLines(g, displayTextLines, 0, subBoxX + 5, yPos + PADDING - 1, font, 0, lineHeight);

					if (displayTextLines.size() + (subVisibleCount - 1) != subVisibleCount)
					{
						// draw scrollMarkers on the first entry:
						paintScrollMarkers(g, subBoxX, subBoxY, subBoxWidth, subBoxHeight, subVisibleCount - 1, subItemCount, i,
								subPageOffset, subPageEnd);
					}					
					
					// draw 1 pixel border in background color:
					g.setColor(colorTrack);
					g.drawRect(subBoxX, subBoxY - 1, subBoxWidth - 1, subBoxHeight + 1);
					
					// the wrapped item takes an extra row:
					yPos += rowHeight3;
				}
			}
			else // normal, dark text:
			{
				g.setColor(colorTrackBorder);
				// truncate the item if it doesn't fit:
				if (font.stringWidth(displayText) <= (tempBoxWidth))
				{
					// draw the single line:
					g.drawString(displayText, subBoxX + 5, yPos + PADDING - 1 + rowHeight3, 36);					
				}
				else
				{
					g.drawString(truncate(displayText, tempBoxWidth, font), subBoxX + 5, yPos + PADDING - 1 + rowHeight3, 36);					
				}
			}
			
			// next row:
			yPos += rowHeight3;
		}

		// check if scrolling is needed:
		if (subItemCount > subVisibleCount)
		{
			paintScrollMarkers(g, subBoxX, subBoxY, subBoxWidth, subBoxHeight, subVisibleCount, subItemCount, subCursor,
					subPageOffset, subPageEnd);	
		}

		// draw 1 pixel border in background color:
		g.setColor(colorTrack);			
		g.drawRect(subBoxX, subBoxY - 1, subBoxWidth - 1, subBoxHeight + 1);			

		// reset pageOffset & pageEnd:
		subPageOffset = tempSubPageOffset;
		subPageEnd = tempSubPageEnd;
	}
	
	public final boolean isSubMenuOpen()
	{
		return subMenuOpen;
	}
	
	public final void closeSubMenu(boolean unused)
	{
		subMenuOpen = false;

		returnToList();
	}
	
	public final Vector getItems()
	{
		return items;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getSubtitle()
	{
		return subtitle;
	}
		
	/**
	 * The first call sets the title and the second the subtitle. The third creates items, storing
	 * both at indices 0 and 1 ahead of the label. Nothing is laid out before that third call.
	 */
	public final void addEntry(String label)
	{
		// check if we need to create the list:
		if (items == null)
		{
			// this function is used to build the menu, the title & subtitle must get added first:
			// 0 = title
			// 1 = subtitle
			// X = main menu items
			
			if (title == null)
			{
				title = new String();
			
				// set the title
				title = label;
			}
			else if (subtitle == null)
			{
				subtitle = new String();
				
				// set the subtitle
				subtitle = label;
			}
			else
			{
				items = new Vector(1);

				// add title & subtitle first:
				StanzaBuffer titleElement = new StanzaBuffer();
				StanzaBuffer.setTagName(titleElement, title);
				
				items.addElement(titleElement);
				
				StanzaBuffer subtitleElement = new StanzaBuffer();
				StanzaBuffer.setTagName(subtitleElement, subtitle);
				
				items.addElement(subtitleElement);
				
				// add main menu item
				StanzaBuffer newLabel = new StanzaBuffer();
				StanzaBuffer.setTagName(newLabel, label);
				
				items.addElement(newLabel);
			}
		}
		else
		{
			// add main menu item
			StanzaBuffer newLabel = new StanzaBuffer();
			StanzaBuffer.setTagName(newLabel, label);
			
			items.addElement(newLabel);
		}

		recalcPageLayout();
	}
	
	public final void insertEntry(String label, int index)
	{
		// check if we already have elements added:
		if ((items == null) || (0 >= items.size()))
		{
			// Without a list this behaves as addEntry, so the title and subtitle steps still
			// apply.
			addEntry(label);
			return;
		}
		
		// insert the item at the given index
		StanzaBuffer newLabel = new StanzaBuffer();
		StanzaBuffer.setTagName(newLabel, label);
		
		items.insertElementAt(newLabel, index);
		
		recalcPageLayout();
	}
	
	public final void addChildren(String parentName, String[] childrenNames)
	{
		try
		{
			// The children replace any earlier children of the first entry with that name, and
			// that entry is marked as having a submenu. If no entry matches, only the parent is
			// added and these children are not kept.
			boolean childInserted = false;
			
			Vector tempVector = new Vector(1);
			
			// create the children:
			for (int i = 0; i < childrenNames.length; i++)
			{
				StanzaBuffer child = new StanzaBuffer();

				StanzaBuffer.setTagName(child, childrenNames[i]);
				tempVector.addElement(child);
			}
			
			// check if we need to create the list:
			if (items == null)
			{
				items = new Vector(1);
				
				// handle title or subtitle if they exist:
				if (title != null)
				{
					// add title as first element to items:
					StanzaBuffer titleElement = new StanzaBuffer();
					
					StanzaBuffer.setTagName(titleElement, title);
						
					items.addElement(titleElement);				
				}
				
				if (subtitle != null)
				{
					// add subtitle to items:
					StanzaBuffer subtitleElement = new StanzaBuffer();
					
					StanzaBuffer.setTagName(subtitleElement, subtitle);
						
					items.addElement(subtitleElement);				
				}				
			}
			
			// check if the parent already exists:
			for (int i = 0; i < items.size(); i++)
			{
				StanzaBuffer currentItem = (StanzaBuffer)items.elementAt(i);
				// compare the item:
				if (StanzaBuffer.readTagName(currentItem).equals(parentName))
				{
					// add the children to the parent:
					StanzaBuffer.setElements(currentItem, tempVector);
					// mark it as complete
					StanzaBuffer.markComplete(currentItem, true);
					
					childInserted = true;
				
					break;
				}
			}
			
			// parent not found: add it as a plain entry
			if (!childInserted)
			{
				addEntry(parentName);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	public final void renameEntry(String oldLabel, String newLabel)
	{
		// without a list only title or subtitle can be renamed:
		if (items == null)
		{
			if ((title != null) && (title.equals(oldLabel)))
			{
				title = newLabel;
			}
			else if ((subtitle != null) && (subtitle.equals(oldLabel)))
			{
				subtitle = newLabel;
			}
		}
		else
		{
			// Only the first matching entry is renamed.
			for (int i = 0; i < items.size(); i++)
			{
				StanzaBuffer currentWord = (StanzaBuffer)items.elementAt(i);
				if (StanzaBuffer.readTagName(currentWord).equals(oldLabel))
				{
					StanzaBuffer.setTagName(currentWord, newLabel);
					break;					
				}
			}
		}
	}
	
	public final void addChild(String parentName, String childName)
	{
		StanzaBuffer child = new StanzaBuffer();
		StanzaBuffer.setTagName(child, childName);

		boolean inserted = false;
		
		// check if we need to create the list:
		if (items == null)
		{
			items = new Vector(1);
			
			// handle title or subtitle if they exist:
			if (title != null)
			{
				// add title as first element to items:
				StanzaBuffer titleElement = new StanzaBuffer();
				
				StanzaBuffer.setTagName(titleElement, title);
					
				items.addElement(titleElement);				
			}
			
			if (subtitle != null)
			{
				// add subtitle to items:
				StanzaBuffer subtitleElement = new StanzaBuffer();
				
				StanzaBuffer.setTagName(subtitleElement, subtitle);
					
				items.addElement(subtitleElement);				
			}				
		}
		
		// find the correct parent:
		for (int i = 0; i < items.size(); i++)
		{
			StanzaBuffer currentItem = (StanzaBuffer)items.elementAt(i);
			// compare the item:
			if (StanzaBuffer.readTagName(currentItem).equals(parentName))
			{
				// check if the parent already has children:
				if (StanzaBuffer.getElements(currentItem) == null)
				{
					StanzaBuffer.setElements(currentItem, new Vector(1));	
				}
				
				// add the child:
				StanzaBuffer.getElements(currentItem).addElement(child);

				// mark it as complete
				StanzaBuffer.markComplete(currentItem, true);

				inserted = true;
				
				break;
			}
		}

		// Parent was not found, so insert the parent:
		if (!inserted)
		{
			// As in addChildren, the child is not kept when its parent is missing.
			addEntry(parentName);
		}
	}
	
	public final void removeEntry(String label)
	{
		// search for the entry:
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				StanzaBuffer currentWord = (StanzaBuffer)items.elementAt(i);
				if (StanzaBuffer.readTagName(currentWord).equals(label))
				{
					// Only the first match is removed, and the search also covers the title and
					// subtitle entries.
					items.removeElementAt(i);
					break;
				}
			}
		}

		recalcPageLayout();
	}
	
	public final void clearEntries()
	{
		title = null;
		subtitle = null;
		
		// items stays non-null, so later addEntry calls append straight to it instead of setting a
		// new title and subtitle. The window is emptied here and laid out again once three entries exist.
		if (items != null)
		{
			items.removeAllElements();
		}
		
		itemCount = 0;
		visibleCount = 0;
		pageOffset = 0;
		pageEnd = 0;
		cursor = 0;
	}

	public final boolean containsEntry(String label)
	{
		// search for the entry:
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				StanzaBuffer currentWord = (StanzaBuffer)items.elementAt(i);
				if (StanzaBuffer.readTagName(currentWord).equals(label))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected final void onKeyReleased(int keyCode)
	{
	}
	
	public final void updateLayout()
	{
		try
		{
			// While enabled is set, paint draws nothing. items and subItems end up null, so the
			// next addEntry starts again with the title.
			enabled = true;
			// check if we already have elements added, if yes clear them:
			if (items != null)
			{ 
				for (int i = 0; i < items.size(); i++)
				{
					StanzaBuffer currentItem = (StanzaBuffer)items.elementAt(i);
					
					// check if this item has elements attached:
					if (StanzaBuffer.isComplete(currentItem))
					{
						// Children are cleared one level deep only.
						Vector elements = StanzaBuffer.getElements(currentItem); 

						// clear any elements, in our case 1 level deep:
						for (int j = 0; j < elements.size(); j++)
						{
							StanzaBuffer.clear(((StanzaBuffer)elements.elementAt(j)));
						}
					}
					
					// clear the main item:
					StanzaBuffer.clear(currentItem);
				}
			}
			items = null;
			
			if (subItems != null)
			{
				// clear any submenu items:
				for (int i = 0; i < subItems.size(); i++)
				{
					StanzaBuffer.clear(((StanzaBuffer)subItems.elementAt(i)));
				}
			}
			subItems = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Closes the submenu and returns to the main list.
	 * Calls refreshMenu() if the submenu box reached outside the main list box, otherwise it just repaints.
	 */
	private void returnToList()
	{
		subMenuOpen = false;
		listMode = true;
		
		// check if we must refresh the menu:
		if ((subBoxHeight > boxHeight) || (subBoxWidth > boxWidth) || (subBoxY < boxY))
		{
			FormCanvas.currentCanvas.refreshMenu();
		}
		else
		{
			FormCanvas.currentCanvas.repaint();			
		}
	}
	
	private void paintScrollMarkers(Graphics g, int xPos, int yPos, int boxWidth, int boxHeight, int visibleCount, 
			int itemCount, int cursorPos, int pageOffset, int pageEnd)
	{
		int imageX = xPos + boxWidth - scrollImageWidth;
		int imageY = yPos + scrollDownImage.getHeight();
		// This is the space between the two markers. Example: a 122 px box with an 8 px arrow
		// gives 106, so the down arrow sits 114 px below the box top and the up arrow 1 px above
		// it.
		int pagerVerticalCenter = boxHeight - ((scrollDownImage.getHeight()) << 1);			// minus top and bottom margins
			
		// draw pageScroll marker to show the list has more items
		if (pageOffset > 0)
		{
			// we have previous pages

			g.setColor(colorHint);
			// fill the box more, but we need to take the 2nd pixel
			// of the menu-box into account:
			g.fillRect(xPos + 1, imageY - scrollDownImage.getHeight() - 1, boxWidth - 2, scrollUpImage.getHeight() - 1);

			// light blue
			g.setColor(20, 85, 120);
			g.drawRect(xPos + 1, imageY - scrollDownImage.getHeight() - 1, boxWidth - 3, scrollUpImage.getHeight() - 1);
			
			// Anchor 20 is TOP | LEFT; the arrow's right edge lands at the horizontal middle of
			// the box.
			g.drawImage(scrollUpImage, imageX - (boxWidth / 2), imageY - scrollDownImage.getHeight() - 1, 
					20);
		}
		
		// draw bottom arrow on last entry	
		if ((itemCount > visibleCount) && (pageEnd < itemCount))
		{
			// we have next pages
			
			g.setColor(colorHint);
			// fill the box more
			g.fillRect(xPos + 1, imageY + pagerVerticalCenter + 1, boxWidth - 1, 
					scrollUpImage.getHeight() - 2);
			
			// light blue
			g.setColor(20, 85, 120);
			g.drawRect(xPos + 1, imageY + pagerVerticalCenter + 1, boxWidth - 3, 
					scrollUpImage.getHeight() - 2);
			
			g.drawImage(scrollDownImage, imageX - (boxWidth / 2), 
					imageY + pagerVerticalCenter,
					20);			
		}
		
	}

	public final String getLastEntryText()
	{
		if(items != null)
		{
			return StanzaBuffer.readTagName((StanzaBuffer)items.elementAt(items.size() - 1));
		}
		
		return null;
	}
	
	public String toString()
        {
            if(items == null)
            {
                // Without a list this yields null rather than an empty text.
                return null;
            }
            
            String result = FormCanvas.emptyString;
            
            for (int i = 0; i < items.size(); i++)
		{
			result = result + ((StanzaBuffer)items.elementAt(i)).getTagName() + ", ";
		}
            
            return "( "+result+")";
        } 
}
