/*
 * Flattens a tree of ListNode entries into a scrolling list and paints it inside a box on a MIDP
 * Graphics, with an optional scroll bar at its right edge. setItems stores the root vector, and
 * each paint of a non-empty list rebuilds visibleItems from it in depth-first order, grows
 * singleRowHeight to the tallest font or icon met, decides whether the list scrolls, and draws
 * rows from topIndex down. The selection is the visible entry at topIndex + cursorOffset. Key
 * handlers move it through moveCursor, and paint then recomputes bottomIndex and the atTop and
 * atBottom flags that moveUp and moveDown return. The selected node's depth, the number of rows it
 * occupies, is measured by paintSelectedItem, which stores a changed value and repaints the whole
 * canvas before drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListView extends UiComponent {
    /**
     * Root nodes exactly as passed to setItems; the same vector is kept, so later changes to it
     * show on the next paint.
     */
    private Vector items;
    /**
     * Flattened rows in display order, rebuilt from items by fillVisibleItems; every row index in
     * this class refers to it.
     */
    private Vector visibleItems;
    /**
     * Index in visibleItems of the first painted row.
     */
    private int topIndex;
    /**
     * Index of the last row reached by the latest paint; moveCursor compares the cursor against it
     * to choose between moving the cursor and scrolling.
     */
    private int bottomIndex;
    /**
     * Cap on the lines the selected item may take; starts at 4 and paint lowers it by 2 on each
     * pass where it exceeds visibleRows or is negative.
     */
    private int maxRows;
    private int visibleRows;
    private int lineGap = 1;
    private int singleRowHeight;
    /**
     * Row of the selection counted from topIndex, so the selected entry is visibleItems at
     * topIndex + cursorOffset.
     */
    private int cursorOffset;
    /**
     * When set, nodes flagged dragging are listed too; otherwise they and their children are
     * skipped.
     */
    private boolean showHidden;
    /**
     * Edge flags set by paint, updateWindow and scrollToTop; moveUp and moveDown report them
     * without recomputing.
     */
    private boolean atBottom;
    private boolean atTop;
    /**
     * Text put before every subtitle: the separator between two FormCanvas.spaceString values.
     */
    private String prefix;
    protected int scrollBarWidth;
    /**
     * When true, selectedIcon and ItemContainer.iconFourth are centered vertically in the row;
     * when false they sit 2 pixels down. The node's own icon is centered either way.
     */
    private boolean centerContent = true;
    /**
     * In wrap mode each unselected entry gets an outlined box of wrapCount rows, and
     * singleRowHeight stops growing.
     */
    private boolean wrapMode = false;
    private int wrapCount;
    private int textWidth;
    /**
     * Row count used by the scroll bar: the visible entries plus the extra rows of the selected
     * item, set by updateScrollable.
     */
    private int totalCount;
    /**
     * True when the entries need more rows than fit or the window has scrolled; when true,
     * scrollBarWidth is taken out of textWidth.
     */
    boolean scrollable;
    /**
     * When true, onPress recomputes the box size from the new position.
     */
    protected boolean showChildren;
    private String separator;
    private Font emptyMessageFont;
    /**
     * Fallback x for selectedIcon when placing it left of the node's offset would put it at or
     * left of 0.
     */
    private int iconX;
    private String emptyMessage;
    /**
     * Fixed-point scale for the scroll bar step, 1000 per pixel; scrollRemainder carries fractions
     * between paints and lastScrollStep is reused when a paint yields no whole step.
     */
    private int scrollUnit;
    private int scrollRemainder;
    private int lastScrollStep;
    /**
     * onKeyRepeated sets it to false at each call.
     */
    public boolean keyHandled;

    /**
     * singleRowHeight starts at lineGap + lineHeight and only grows later. updateSizes must run before
     * scrollBarWidth, which depends on maxWidth. For example, 240 / 35 gives 6.
     */
    public ListView(FormCanvas formCanvas) {
        wrapCount = 1;
        totalCount = 1000;
        showChildren = true;
        separator = "-";
        // Empty-list text starts with the component's inherited font; onShow resets it the same
        // way.
        emptyMessageFont = font;
        iconX = 1;
        emptyMessage = " List is Empty ";
        scrollUnit = 1000;
        scrollRemainder = 0;
        state = 10;
        visibleItems = new Vector();
        showHidden = false;
        centerContent = true;
        lineGap = 1;
        singleRowHeight = lineGap + lineHeight;
        updateSizes();
        maxRows = 4;
        final StringBuffer sb = new StringBuffer();
        sb.append(FormCanvas.spaceString);
        sb.append(separator);
        sb.append(FormCanvas.spaceString);
        prefix = sb.toString();
        scrollBarWidth = maxWidth / 35;
        // scrollable is still false here, so textWidth is maxWidth - 2 until a paint finds that
        // the list scrolls.
        updateScrollMetrics();
        cursorOffset = 0;
    }

    /**
     * Turns wrap mode on; nothing here turns it off. count must be positive: updateWindow and
     * paint divide by it, and a zero makes them throw into their catch blocks and stop.
     */
    public final void setWrapMode(final int count) {
        wrapMode = true;
        wrapCount = count;
    }

    /**
     * rowHeight is the height of the whole list area, not of one row. Single rows use singleRowHeight.
     * lineSpacing adds paddingY back, so it equals the screen height.
     */
    void updateSizes() {
        rowHeight = FormCanvas.screenHeight - paddingY;
        maxWidth = FormCanvas.screenWidth - 2 * paddingX;
        lineSpacing = rowHeight + paddingY;
    }

    public final void setShowHidden(final boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Two pixels, and the bar width when scrollable, are reserved right of the text. visibleRows
     * is the number of whole rows that fit. For example, rowHeight 200 and singleRowHeight 15 give 13.
     */
    final void updateScrollMetrics() {
        if (scrollable) {
            textWidth = maxWidth - scrollBarWidth - 2;
        } else {
            textWidth = maxWidth - 2;
        }
        visibleRows = rowHeight / singleRowHeight;
    }

    /**
     * A null or empty vector becomes fresh empty vectors through clearItems; otherwise the vector
     * is kept by reference and flattened at once, which also grows singleRowHeight. topIndex and
     * cursorOffset are left as they were.
     */
    public final void setItems(final Vector items) {
        if (items == null) {
            this.clearItems();
            return;
        }
        if (items.size() <= 0) {
            this.clearItems();
            return;
        }
        this.items = items;
        this.fillVisibleItems(this.items);
    }

    public final Vector getItems() {
        return this.items;
    }

    /**
     * Tests the root vector, not visibleItems, so a list whose roots are all hidden as dragging
     * still counts as non-empty and skips the empty message.
     */
    public final boolean isEmpty() {
        return this.items == null || this.items.size() <= 0;
    }

    /**
     * Builds a new vector rather than clearing the old one. Each kept root is followed at once by
     * its descendants from addChildItems, so the order is depth first. A node's children are
     * listed only when both its populated and collapsed flags are set.
     */
    private void fillVisibleItems(final Vector vector) {
        visibleItems = null;
        visibleItems = new Vector();
        if (vector == null) {
            return;
        }
        for (int i = 0; i < vector.size(); ++i) {
            final ListNode listNode;
            if ((!(listNode = (ListNode) vector.elementAt(i)).dragging || this.showHidden)) {
                visibleItems.addElement(listNode);
                this.updateRowHeight(listNode);
                if (listNode.populated && listNode.collapsed && listNode.collapsed) {
                    this.addChildItems(listNode.children);
                }
            }
        }
        this.visibleItems.size();
    }

    /**
     * Moves the window to the end of the list. rows counts single rows, or wrapCount-row boxes in
     * wrap mode, that fit in rowHeight; for example rowHeight 200, singleRowHeight 20 and
     * wrapCount 2 give 5. With more entries than rows, cursorOffset becomes rows minus the last
     * entry's depth and topIndex the entry count minus that value; when all fit, only cursorOffset
     * moves, to the last entry. The flags are set to bottom without waiting for a paint.
     */
    final void updateWindow() {
        try {
            int rows;
            if (this.wrapMode) {
                rows = this.rowHeight / (this.singleRowHeight * this.wrapCount);
            } else {
                rows = this.rowHeight / this.singleRowHeight;
            }
            if (this.visibleItems.size() > rows) {
                this.bottomIndex = this.visibleItems.size() - 1;
                final ListNode listNode = (ListNode) this.visibleItems.elementAt(this.bottomIndex);
                this.cursorOffset = rows - listNode.depth;
                this.topIndex = this.visibleItems.size() - (rows - listNode.depth);
            } else {
                this.cursorOffset = this.visibleItems.size() - 1;
            }
            this.atBottom = true;
            this.atTop = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int getCount() {
        return this.visibleItems.size();
    }

    /**
     * Same filter as fillVisibleItems, applied recursively; a null or empty child vector adds
     * nothing. It appends to the visibleItems being built, so it only makes sense right after
     * fillVisibleItems creates that vector.
     */
    private void addChildItems(final Vector vector) {
        if (vector == null) {
            return;
        }
        if (vector.size() != 0) {
            for (int i = 0; i < vector.size(); ++i) {
                final ListNode listNode;
                if ((!(listNode = (ListNode) vector.elementAt(i)).dragging || this.showHidden)) {
                    this.visibleItems.addElement(listNode);
                    this.updateRowHeight(listNode);
                    if (listNode.populated && listNode.collapsed) {
                        this.addChildItems(listNode.children);
                    }
                }
            }
        }
    }

    public void paint(final Graphics graphics) {
        // A set enabled flag, as updateLayout leaves it, makes paint draw nothing at all.
        if (this.enabled) {
            return;
        }
        // With no roots, only emptyMessage is drawn, wrapped to maxWidth - 10 and inset 2 pixels
        // from the box corner, with UiComponent.cursorY as its color.
        if (this.isEmpty()) {
            graphics.setFont(this.emptyMessageFont);
            graphics.setColor(UiComponent.cursorY);
            this.drawLines(graphics, this.wrapText(this.emptyMessage, this.maxWidth - 10, 0, graphics.getFont()), 0, this.paddingX + 2, this.paddingY + 2, graphics.getFont(), graphics.getColor(), graphics.getFont().getHeight());
            return;
        }
        graphics.setColor(0);
        // The box interior is filled black only when the component is not locked; the outline is
        // drawn either way.
        if (!this.isLocked()) {
            graphics.fillRect(this.paddingX, this.paddingY, this.maxWidth, this.rowHeight);
        }
        graphics.setColor(0);
        graphics.drawRect(this.paddingX, this.paddingY, this.maxWidth, this.rowHeight);
        try {
            this.updateScrollMetrics();
            // Runs once per paint, so a maxRows above visibleRows falls by 2 per frame; for
            // example 6 with visibleRows 3 becomes 4, then 2, and stays there.
            if (this.maxRows > this.visibleRows || this.maxRows < 0) {
                this.maxRows -= 2;
            }
            if (this.isEmpty()) {
                return;
            }
            // Rebuilt on each paint so collapse toggles and changes to the root vector appear
            // without calling setItems again.
            this.fillVisibleItems(this.items);
            graphics.setGrayScale(0);
            // wasScrollable catches a change in scroll state, because gaining or losing the bar
            // changes textWidth, which must be recomputed before any text is laid out.
            final boolean wasScrollable = this.scrollable;
            this.updateScrollable(this.visibleRows);
            ListNode listNode;
            // In wrap mode the row budget is counted in wrapCount-row boxes after taking off the
            // selected item's extra rows; for example visibleRows 12, depth 4 and wrapCount 2 give
            // (12 - 2) / 2 = 5.
            if (this.wrapMode && (listNode = this.getSelectedItem()) != null) {
                this.updateScrollable((this.visibleRows - (listNode.depth - this.wrapCount)) / this.wrapCount);
            }
            if (wasScrollable != this.scrollable) {
                this.updateScrollMetrics();
            }
            if (this.scrollable) {
                // The bar sits 2 pixels right of the text area and spans the full box height.
                this.paintScrollBar(graphics, this.paddingX + this.textWidth + 2, this.paddingY, this.scrollBarWidth, this.rowHeight, this.topIndex, this.cursorOffset);
            }
            if (this.wrapMode) {
                int y = this.paddingY;
                if (this.visibleItems.size() == 0) {
                    return;
                }
                final ListNode selectedItem = this.getSelectedItem();
                final int selectedIndex = this.getSelectedIndex();
                // Each entry takes wrapCount rows plus 1 pixel, except that a depth from 2 up to
                // wrapCount - 1 is used instead; for example wrapCount 3 and depth 2 give 2 rows.
                // The selected entry advances by its own depth with no extra pixel.
                for (int i = this.topIndex; i < this.visibleItems.size(); ++i) {
                    int rows = this.wrapCount;
                    final ListNode item = (ListNode) this.visibleItems.elementAt(i);
                    if (this.wrapCount > item.depth && item.depth >= 2) {
                        rows = item.depth;
                    }
                    // bottomIndex follows the loop, so after the pass it holds the last entry
                    // reached.
                    this.bottomIndex = i;
                    if (selectedItem != null) {
                        // Both the node and its position must match, so only the entry at the
                        // selected index is painted as selected.
                        if (item.equals(selectedItem) && i == selectedIndex) {
                            // 2 pixels of slack are allowed below the box before the selection
                            // counts as not fitting.
                            if (y + selectedItem.depth * this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                // The selected item does not fit: scroll it into view and repaint
                                final int newOffset = this.rowHeight / (this.singleRowHeight * this.wrapCount - selectedItem.depth) / this.wrapCount - 1;
                                final int shift;
                                // topIndex grows by exactly what cursorOffset loses, so the
                                // selected index topIndex + cursorOffset stays the same while the
                                // window moves down. With rowHeight 200, singleRowHeight 20,
                                // wrapCount 2 and depth 4 the new offset is 200 / 36 = 5, then 5 /
                                // 2 = 2, minus 1 = 1.
                                if ((shift = this.cursorOffset - newOffset) > 0) {
                                    this.topIndex += shift;
                                    int nextY = this.paddingY;
                                    // Re-walks the moved window only to set bottomIndex; nothing
                                    // is drawn until the canvas repaint below.
                                    for (int j = this.topIndex; j < this.visibleItems.size(); ++j) {
                                        int otherRows = this.wrapCount;
                                        final ListNode other = (ListNode) this.visibleItems.elementAt(j);
                                        if (this.wrapCount > other.depth && other.depth >= 2) {
                                            otherRows = other.depth;
                                        }
                                        if (nextY + otherRows * this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                            break;
                                        }
                                        this.bottomIndex = j;
                                        if (other.equals(selectedItem) && j == selectedIndex) {
                                            if (nextY + selectedItem.depth * this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                                break;
                                            }
                                            nextY += selectedItem.depth * this.singleRowHeight;
                                        } else {
                                            nextY += otherRows * this.singleRowHeight + 1;
                                        }
                                    }
                                    this.cursorOffset = newOffset;
                                    // The whole canvas is painted again with the new window,
                                    // nested inside this call; the break that follows ends this
                                    // outdated pass.
                                    FormCanvas.currentCanvas.paint(graphics);
                                }
                                // When the shift is not positive the pass also ends here, so
                                // entries after the selected one are not drawn in this frame.
                                break;
                            }
                            this.paintSelectedItem(graphics, y);
                            y += selectedItem.depth * this.singleRowHeight;
                        } else {
                            this.paintWrappedItem(graphics, item, y);
                            y += rows * this.singleRowHeight + 1;
                        }
                    } else {
                        this.paintWrappedItem(graphics, item, y);
                        y += rows * this.singleRowHeight + 1;
                    }
                }
                // Recomputed from the final window: top when the first entry is selected, bottom
                // when the last painted entry is selected and is also the list's last.
                this.atTop = false;
                this.atBottom = false;
                if (this.cursorOffset == 0 && this.topIndex == 0) {
                    this.atTop = true;
                }
                if (this.cursorOffset == this.bottomIndex - this.topIndex && this.bottomIndex == this.visibleItems.size() - 1) {
                    this.atBottom = true;
                }
                return;
            } else {
                // Starts 1 pixel below the box top and stops at the first entry whose row would
                // cross the box bottom.
                int y = this.paddingY + 1;
                if (this.visibleItems.size() == 0) {
                    return;
                }
                final ListNode selectedItem = this.getSelectedItem();
                final int selectedIndex = this.getSelectedIndex();
                for (int i = this.topIndex; i < this.visibleItems.size(); ++i) {
                    final ListNode item = (ListNode) this.visibleItems.elementAt(i);
                    if (y + this.singleRowHeight > this.rowHeight + this.paddingY) {
                        break;
                    }
                    this.bottomIndex = i;
                    if (selectedItem != null) {
                        if (item.equals(selectedItem) && i == selectedIndex) {
                            if (y + selectedItem.depth * this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                // The selected item does not fit: scroll it into view and repaint
                                final int newOffset = this.rowHeight / this.singleRowHeight - selectedItem.depth;
                                // The target offset leaves room for the selected entry's depth
                                // rows; for example rowHeight 200, singleRowHeight 20 and depth 3
                                // give 7, and topIndex moves down by whatever cursorOffset loses
                                // so the selected index is kept.
                                final int shift;
                                if ((shift = this.cursorOffset - newOffset) > 0) {
                                    this.topIndex += shift;
                                    int nextY = this.paddingY;
                                    for (int j = this.topIndex; j < this.visibleItems.size(); ++j) {
                                        final ListNode other = (ListNode) this.visibleItems.elementAt(j);
                                        if (nextY + this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                            break;
                                        }
                                        this.bottomIndex = j;
                                        if (other.equals(selectedItem) && j == selectedIndex) {
                                            if (nextY + selectedItem.depth * this.singleRowHeight > this.rowHeight + this.paddingY + 2) {
                                                break;
                                            }
                                            nextY += selectedItem.depth * this.singleRowHeight;
                                        } else {
                                            nextY += this.singleRowHeight;
                                        }
                                    }
                                    this.cursorOffset = newOffset;
                                    FormCanvas.currentCanvas.paint(graphics);
                                }
                                break;
                            }
                            this.paintSelectedItem(graphics, y);
                            y += selectedItem.depth * this.singleRowHeight;
                        } else {
                            this.paintItem(graphics, item, y);
                            y += this.singleRowHeight;
                        }
                    } else {
                        this.paintItem(graphics, item, y);
                        y += this.singleRowHeight;
                    }
                }
                // Here the edge flags are refreshed only while focused; an unfocused list keeps
                // the flags from its last focused paint.
                if (this.isFocused()) {
                    this.atTop = false;
                    this.atBottom = false;
                    if (this.cursorOffset == 0 && this.topIndex == 0) {
                        this.atTop = true;
                    }
                    if (this.cursorOffset == this.bottomIndex - this.topIndex && this.bottomIndex == this.visibleItems.size() - 1) {
                        this.atBottom = true;
                        return;
                    }
                }
                return;
            }
        } catch (Exception ex) {
            // Any exception while laying out or drawing is printed and leaves the frame partly
            // drawn.
            ex.printStackTrace();
        }
    }

    // Grows the row height to fit the tallest font or icon of the node
    private void updateRowHeight(final ListNode listNode) {
        // In wrap mode no node changes singleRowHeight. Otherwise, for example, a 16-pixel
        // secondary font with lineGap 1 gives 17, which replaces any smaller height, and the
        // height stays even after that node leaves the list.
        if (!this.wrapMode) {
            int height;
            if ((height = listNode.font.getHeight() + this.lineGap) > this.singleRowHeight) {
                this.singleRowHeight = height;
            }
            if ((height = listNode.secondaryFont.getHeight() + this.lineGap) > this.singleRowHeight) {
                this.singleRowHeight = height;
            }
            if (listNode.icon != null && (height = listNode.icon.getHeight() + this.lineGap) > this.singleRowHeight) {
                this.singleRowHeight = height;
            }
            if (listNode.selectedIcon != null && (height = listNode.selectedIcon.getHeight() + this.lineGap) > this.singleRowHeight) {
                this.singleRowHeight = height;
            }
        }
    }

    /**
     * Draws one unselected row. listNode.type serves as the node's horizontal pixel offset from
     * paddingX: the icon starts there, and the label starts 4 pixels plus the icon width further
     * right.
     */
    private void paintItem(final Graphics graphics, final ListNode listNode, final int y) {
        try {
            final int x = this.paddingX;
            // selectedIcon is placed just left of that offset, but only for nodes flagged hidden
            // that are not highlighted.
            if (listNode.hidden && listNode.selectedIcon != null && !listNode.highlighted) {
                int offset = 0;
                if (this.centerContent) {
                    // Centers the icon in the row. For example, singleRowHeight 20 and a 12 pixel icon
                    // give an offset of 4. An icon taller than the row gets 0.
                    if ((offset = this.singleRowHeight - listNode.selectedIcon.getHeight()) > 0) {
                        offset /= 2;
                    } else {
                        offset = 0;
                    }
                } else {
                    offset = 2;
                }
                final int iconLeft;
                if ((iconLeft = x + listNode.type - listNode.selectedIcon.getWidth() - 1) > 0) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner
                    // sits 1 pixel below y + offset.
                    graphics.drawImage(listNode.selectedIcon, iconLeft, y + offset + 1, 20);
                } else {
                    graphics.drawImage(listNode.selectedIcon, this.iconX, y + offset + 1, 20);
                }
            }
            if ((listNode.populated || !listNode.populated) && listNode.icon != null) {
                int offset;
                if ((offset = this.singleRowHeight - listNode.icon.getHeight()) > 0) {
                    offset /= 2;
                } else {
                    offset = 0;
                }
                graphics.drawImage(listNode.icon, x + listNode.type, y + offset + 1, 20);
            }
            if (listNode.highlighted) {
                int offset;
                if (this.centerContent) {
                    if ((offset = this.singleRowHeight - ItemContainer.iconFourth.getHeight()) > 0) {
                        offset /= 2;
                    } else {
                        offset = 0;
                    }
                } else {
                    offset = 2;
                }
                // ItemContainer.iconFourth goes 2 pixels left of the node's offset for highlighted
                // nodes.
                graphics.drawImage(ItemContainer.iconFourth, x + listNode.type - ItemContainer.iconFourth.getWidth() - 2, y + offset, 20);
            }
            graphics.setFont(listNode.secondaryFont);
            final int textY = this.lineGap + y;
            int textX = 4 + listNode.type + x;
            if (listNode.populated || !listNode.populated) {
                if (listNode.icon != null) {
                    textX += listNode.icon.getWidth();
                }
            }
            final String label = listNode.label;
            final int stringWidth;
            String s;
            // The label is cut with truncate to the width between textX and textWidth; its full
            // width is kept for the subtitle checks below.
            if ((stringWidth = listNode.secondaryFont.stringWidth(label)) > this.textWidth - textX) {
                s = truncate(label, this.textWidth - textX, listNode.secondaryFont);
            } else {
                s = label;
            }
            graphics.setColor(listNode.textColor);
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's bottom edge sits one
            // font height below textY.
            graphics.drawString(s, textX, textY + listNode.secondaryFont.getHeight(), 36);
            // A label that had to be cut leaves no room, so the subtitle is skipped.
            if (stringWidth > this.textWidth - textX) {
                return;
            }
            if (listNode.subtitle == null) {
                return;
            }
            // A subtitle equal to FormCanvas.emptyString is not drawn.
            if (!listNode.subtitle.equals(FormCanvas.emptyString)) {
                StringBuffer sb = new StringBuffer();
                sb.append(this.prefix);
                sb.append(listNode.subtitle);
                graphics.setFont(listNode.font);
                graphics.setColor(listNode.color);
                // The prefixed subtitle is cut to the width left after the label and drawn on the
                // same line, right after the label's full width, in the node's font and color.
                if (listNode.secondaryFont.stringWidth(sb.toString()) > this.textWidth - textX - stringWidth) {
                    sb = truncateText(sb, this.textWidth - textX - stringWidth, listNode.font);
                }
                graphics.drawString(sb.toString(), textX + listNode.secondaryFont.stringWidth(label), textY + listNode.font.getHeight(), 36);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shortens a list of wrapped lines in place and returns the same vector. A list no longer than
     * count is returned unchanged; otherwise it keeps count lines and replaces the last with its
     * text minus 3 characters plus FormCanvas.ellipsisString. For example count 2 on "abc",
     * "ghijk", "lm" gives "abc" and "gh" followed by the ellipsis; a kept line of 3 or fewer
     * characters keeps its whole text. count must be at least 1 when cutting happens, since
     * elementAt(count - 1) throws otherwise.
     */
    private static Vector truncateVector(final Vector vector, final int count) {
        if (vector.size() <= count) {
            return vector;
        }
        vector.setSize(count);
        final StringBuffer sb;
        if ((sb = new StringBuffer().append((String) vector.elementAt(count - 1))).length() > 3) {
            sb.setLength(sb.length() - 3);
        }
        sb.append(FormCanvas.ellipsisString);
        vector.removeElementAt(count - 1);
        vector.insertElementAt(sb.toString(), count - 1);
        return vector;
    }

    /**
     * Draws one unselected entry in wrap mode as an outlined box of at least wrapCount rows: icons
     * as in paintItem, then the label wrapped over several lines, then the prefixed subtitle
     * wrapped into whatever lines remain.
     */
    private void paintWrappedItem(final Graphics graphics, final ListNode listNode, final int y) {
        final int x = this.paddingX;
        Vector subtitleLines = null;
        int hasSubtitle = 0;
        int textX = 4 + listNode.type + x;
        if (listNode.populated || !listNode.populated) {
            if (listNode.icon != null) {
                textX += listNode.icon.getWidth();
            }
        }
        Vector labelLines;
        int lineCount = (labelLines = this.wrapText(listNode.label, this.textWidth - textX, 0, listNode.secondaryFont)).size();
        // subtitleIndent is where the subtitle may start on the label's last line: that line's
        // width plus 2 pixels.
        int subtitleIndent = listNode.secondaryFont.stringWidth((String) labelLines.elementAt(labelLines.size() - 1)) + 2;
        if (listNode.subtitle != null && !listNode.subtitle.equals(FormCanvas.emptyString)) {
            // With more than 10 pixels to spare, the subtitle shares the label's last line, so
            // that line is not counted twice; with less, the subtitle starts on a new line at
            // indent 2.
            if (subtitleIndent < this.textWidth - textX - 10 && subtitleIndent > 0) {
                --lineCount;
            } else if (subtitleIndent > this.textWidth - textX - 10 && subtitleIndent > 0) {
                subtitleIndent = 2;
            } else {
                --lineCount;
                subtitleIndent = 2;
            }
            // If the label alone fills wrapCount lines, the subtitle is dropped (hasSubtitle stays
            // 0) and the label is cut to wrapCount lines.
            if (lineCount >= this.wrapCount) {
                lineCount = this.wrapCount;
                labelLines = truncateVector(labelLines, lineCount);
            } else {
                hasSubtitle = 1;
                listNode.subtitle.indexOf(FormCanvas.spaceString);
                // The subtitle is wrapped with subtitleIndent as its first line's start, then cut
                // to the lines left. For example wrapCount 3 and a two-line label sharing its last
                // line leave lineCount 1, so 2 subtitle lines are kept.
                if ((subtitleLines = this.wrapText(new StringBuffer().append(this.prefix).append(listNode.subtitle).toString(), this.textWidth - textX, subtitleIndent, listNode.font)) != null) {
                    if (subtitleLines.size() != 0) {
                        if ((lineCount = this.wrapCount - lineCount) < 0) {
                            lineCount = 0;
                        }
                        if (lineCount > 0) {
                            subtitleLines = truncateVector(subtitleLines, lineCount);
                            lineCount = this.wrapCount;
                        }
                    } else {
                        lineCount = this.wrapCount;
                        labelLines = truncateVector(labelLines, lineCount);
                    }
                } else {
                    lineCount = this.wrapCount;
                    subtitleLines = new Vector();
                    labelLines = truncateVector(labelLines, lineCount);
                }
            }
        }
        // The outline is never shorter than wrapCount rows.
        if (lineCount < this.wrapCount) {
            lineCount = this.wrapCount;
        }
        graphics.setColor(UiComponent.colorHeader);
        // The outline uses the value parsed from the hex string, which overrides the header color
        // set just before it.
        graphics.setColor(Integer.parseInt("8B3E2F", 16));
        graphics.drawRect(x, y, this.textWidth, lineCount * this.singleRowHeight + 1);
        if ((listNode.populated || !listNode.populated) && listNode.icon != null) {
            int offset;
            if ((offset = this.singleRowHeight - listNode.icon.getHeight()) > 0) {
                offset /= 2;
            } else {
                offset = 0;
            }
            graphics.drawImage(listNode.icon, x + listNode.type, y + offset + 1, 20);
        }
        if (listNode.highlighted) {
            int offset;
            if (this.centerContent) {
                if ((offset = this.singleRowHeight - ItemContainer.iconFourth.getHeight()) > 0) {
                    offset /= 2;
                } else {
                    offset = 0;
                }
            } else {
                offset = 2;
            }
            graphics.drawImage(ItemContainer.iconFourth, x + listNode.type - ItemContainer.iconFourth.getWidth() + 2, y + offset, 20);
        }
        if (listNode.hidden && listNode.selectedIcon != null) {
            int offset;
            if (this.centerContent) {
                if ((offset = this.singleRowHeight - listNode.selectedIcon.getHeight()) > 0) {
                    offset /= 2;
                } else {
                    offset = 0;
                }
            } else {
                offset = 2;
            }
            graphics.drawImage(listNode.selectedIcon, x + listNode.type - listNode.selectedIcon.getWidth() - 1, y + offset + 1, 20);
        }
        // The value drawLines returns is used as the subtitle's starting y; when the subtitle
        // shares the label's last line (indent above 2), it moves back up one row.
        int subtitleY = this.drawLines(graphics, labelLines, 0, textX, y + this.lineGap, listNode.secondaryFont, listNode.textColor, listNode.secondaryFont.getHeight());
        if (listNode.subtitle != null && hasSubtitle != 0) {
            if (subtitleIndent > 2) {
                subtitleY -= this.singleRowHeight;
            }
            this.drawLines(graphics, subtitleLines, subtitleIndent, textX, subtitleY, listNode.font, listNode.textColor, listNode.font.getHeight());
        }
    }

    /**
     * Cuts the buffer in place until it fits width, then appends FormCanvas.ellipsisString. The
     * average width of "W" and "i" stands for one character: one such width is kept free for the
     * ellipsis, and the first cut length is the rest divided by it, then one character is dropped
     * per measure. For example widths 10 and 4 give 7; width 50 leaves 43 and a first length of 6.
     * A width below one character returns the ellipsis alone, and text that already fits is
     * returned unchanged.
     */
    private static StringBuffer truncateText(final StringBuffer sb, final int width, final Font font) {
        try {
            int stringWidth = font.stringWidth(sb.toString());
            final int charWidth = (font.stringWidth("W") + font.stringWidth("i")) / 2;
            if (width < charWidth) {
                return new StringBuffer(FormCanvas.ellipsisString);
            }
            final int available = width - charWidth;
            int length = available / charWidth;
            if (stringWidth > available) {
                // A negative length makes setLength throw; the loop then stops and the ellipsis is
                // still appended.
                for (; stringWidth > available; stringWidth = font.stringWidth(sb.toString())) {
                    try {
                        sb.setLength(length);
                    } catch (StringIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                        break;
                    }
                    --length;
                }
                sb.append(FormCanvas.ellipsisString);
                return sb;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb;
    }

    /**
     * Draws the selected entry as a filled box of depth rows. It first works out how many lines
     * the label and subtitle need, capped at maxRows and at least wrapCount in wrap mode. When
     * that differs from the node's depth, it stores the new depth and repaints the whole canvas
     * without drawing, so a changed depth costs one extra pass and the next pass draws with the
     * stored value.
     */
    private void paintSelectedItem(final Graphics graphics, final int y) {
        final int x = this.paddingX;
        Vector subtitleLines = null;
        int hasSubtitle = 0;
        if (this.visibleItems.size() != 0) {
            final ListNode selectedItem = this.getSelectedItem();
            int textX = 4 + selectedItem.type + x;
            if ((selectedItem.populated || !selectedItem.populated || (selectedItem.populated && selectedItem.collapsed)) && selectedItem.icon != null) {
                textX += selectedItem.icon.getWidth();
            }
            Vector labelLines;
            // Label lines beyond maxRows are cut, the last kept line ending in an ellipsis.
            if ((labelLines = this.wrapText(selectedItem.label, this.textWidth - textX, 0, selectedItem.secondaryFont)).size() > this.maxRows) {
                labelLines = truncateVector(labelLines, this.maxRows);
            }
            int lineCount = labelLines.size();
            // An empty wrap result falls back to the whole label on one line, so the last-line
            // lookup below always finds an element.
            if (labelLines.size() == 0) {
                labelLines.addElement(selectedItem.label);
                lineCount = labelLines.size();
            }
            int subtitleIndent = selectedItem.secondaryFont.stringWidth((String) labelLines.elementAt(lineCount - 1)) + 2;
            if (selectedItem.subtitle != null && !selectedItem.subtitle.equals(FormCanvas.emptyString)) {
                // Same sharing rule as paintWrappedItem: more than 10 pixels left on the label's
                // last line keeps the subtitle on that line.
                if (subtitleIndent < this.textWidth - textX - 10 && subtitleIndent > 0) {
                    --lineCount;
                } else {
                    subtitleIndent = 2;
                }
                // remainingRows is taken before the subtitle is added, so it is the number of
                // subtitle lines that can still fit.
                final int remainingRows = this.maxRows - lineCount;
                hasSubtitle = 1;
                selectedItem.subtitle.indexOf(FormCanvas.spaceString);
                final String subtitleText;
                if ((subtitleLines = this.wrapText(subtitleText = new StringBuffer().append(this.prefix).append(selectedItem.subtitle).toString(), this.textWidth - textX, subtitleIndent, selectedItem.font)) != null) {
                    if (subtitleLines.size() != 0) {
                        // Above maxRows the subtitle is cut to the remaining rows in place, or
                        // dropped when none remain. For example maxRows 4 and a three-line label
                        // sharing its last line give lineCount 2 and remainingRows 2; a three-line
                        // subtitle makes 5, which is capped to 4 with 2 subtitle lines kept.
                        if ((lineCount += subtitleLines.size()) > this.maxRows) {
                            lineCount = this.maxRows;
                            if (remainingRows > 0) {
                                truncateVector(subtitleLines, remainingRows);
                            } else {
                                hasSubtitle = 0;
                            }
                        }
                    } else {
                        // An empty or null wrap result still counts one line and draws the whole
                        // prefixed subtitle on it.
                        ++lineCount;
                        subtitleLines.addElement(subtitleText);
                    }
                } else {
                    ++lineCount;
                    (subtitleLines = new Vector()).addElement(subtitleText);
                }
            }
            if (this.wrapMode && lineCount < this.wrapCount) {
                lineCount = this.wrapCount;
            }
            // paint uses depth both to step past the selected entry and to test whether it fits,
            // so depth must be current before anything is drawn.
            if (selectedItem.depth != lineCount) {
                selectedItem.depth = lineCount;
                FormCanvas.currentCanvas.paint(graphics);
                return;
            }
            // Focus picks the fill: the header color with a black outline and black text when
            // focused, the node's color and text color otherwise.
            if (this.isFocused()) {
                graphics.setColor(UiComponent.colorHeader);
            } else {
                graphics.setColor(selectedItem.color);
            }
            graphics.fillRect(x, y, this.textWidth, selectedItem.depth * this.singleRowHeight + 1);
            if (this.isFocused()) {
                graphics.setColor(0);
                graphics.drawRect(x, y, this.textWidth, selectedItem.depth * this.singleRowHeight + 1);
            }
            if ((selectedItem.populated || !selectedItem.populated || (selectedItem.populated && selectedItem.collapsed)) && selectedItem.icon != null) {
                int offset;
                if ((offset = this.singleRowHeight - selectedItem.icon.getHeight()) > 0) {
                    offset /= 2;
                } else {
                    offset = 0;
                }
                graphics.drawImage(selectedItem.icon, x + selectedItem.type, y + offset + 1, 20);
            }
            if (selectedItem.highlighted) {
                int offset;
                if (this.centerContent) {
                    if ((offset = this.singleRowHeight - ItemContainer.iconFourth.getHeight()) > 0) {
                        offset /= 2;
                    } else {
                        offset = 0;
                    }
                } else {
                    offset = 2;
                }
                graphics.drawImage(ItemContainer.iconFourth, x + selectedItem.type - ItemContainer.iconFourth.getWidth() - 2, y + offset, 20);
            }
            if (selectedItem.hidden && selectedItem.selectedIcon != null && !selectedItem.highlighted) {
                int offset;
                if (this.centerContent) {
                    if ((offset = this.singleRowHeight - selectedItem.selectedIcon.getHeight()) > 0) {
                        offset /= 2;
                    } else {
                        offset = 0;
                    }
                } else {
                    offset = 2;
                }
                final int iconLeft;
                if ((iconLeft = x + selectedItem.type - selectedItem.selectedIcon.getWidth() - 1) > 0) {
                    graphics.drawImage(selectedItem.selectedIcon, iconLeft, y + offset + 1, 20);
                } else {
                    graphics.drawImage(selectedItem.selectedIcon, this.iconX, y + offset + 1, 20);
                }
            }
            // Lines are spaced singleRowHeight apart, matching the depth * singleRowHeight box
            // height.
            final int textY = y + this.lineGap;
            if (this.isFocused()) {
                this.drawLinesSpaced(graphics, labelLines, 0, textX, textY, selectedItem.secondaryFont, 0, selectedItem.secondaryFont.getHeight(), this.singleRowHeight);
            } else {
                this.drawLinesSpaced(graphics, labelLines, 0, textX, textY, selectedItem.secondaryFont, selectedItem.textColor, selectedItem.secondaryFont.getHeight(), this.singleRowHeight);
            }
            // The subtitle starts below the label lines, or on the label's last line when it
            // shares it.
            int subtitleY = textY + this.singleRowHeight * labelLines.size();
            if (selectedItem.subtitle != null && hasSubtitle != 0) {
                if (subtitleIndent > 2) {
                    subtitleY -= this.singleRowHeight;
                }
                if (this.isFocused()) {
                    this.drawLinesSpaced(graphics, subtitleLines, subtitleIndent, textX, subtitleY, selectedItem.font, 0, selectedItem.font.getHeight(), this.singleRowHeight);
                    return;
                }
                this.drawLinesSpaced(graphics, subtitleLines, subtitleIndent, textX, subtitleY, selectedItem.font, selectedItem.textColor, selectedItem.font.getHeight(), this.singleRowHeight);
            }
        }
    }

    /**
     * Returns true when nothing is selected; otherwise moves the cursor and returns atTop as left
     * by the last paint, since moveCursor does not update the flags.
     */
    public final boolean moveUp() {
        if (this.getSelectedItem() == null) {
            return true;
        }
        this.moveCursor(true);
        return this.atTop;
    }

    /**
     * Same as moveUp in the other direction, returning atBottom from the last paint.
     */
    public final boolean moveDown() {
        if (this.getSelectedItem() == null) {
            return true;
        }
        this.moveCursor(false);
        return this.atBottom;
    }

    /**
     * Game action 1 is Canvas.UP and 6 is Canvas.DOWN; these move the cursor and then fall through
     * to forward the key to the canvas.
     */
    public void onKeyRepeated(final int keyCode) {
        this.keyHandled = false;
        final int gameAction;
        if ((gameAction = FormCanvas.currentCanvas.getGameAction(keyCode)) == 1) {
            this.moveUp();
        } else if (gameAction == 6) {
            this.moveDown();
        } else {
            // Canvas.FIRE (game action 8), key codes 13 and -20, and ItemContainer.softKeyTwoCode
            // act on the selection: a qualifying visible group flips collapsed and refreshes its
            // icon, and whenever something is selected the key is forwarded.
            if (gameAction == 8 || keyCode == 13 || -20 == keyCode || keyCode == ItemContainer.softKeyTwoCode) {
                if (this.getSelectedItem() == null) {
                    return;
                }
                final ListNode listNode;
                if ((listNode = (ListNode) this.visibleItems.elementAt(this.topIndex + this.cursorOffset)).populated) {
                    // A group only toggles when it has at least one child that is not flagged as dragging
                    boolean allChildrenDragging = true;
                    final Vector children;
                    if ((children = listNode.children) != null) {
                        for (int i = 0; i < children.size(); ++i) {
                            if (!((ListNode) children.elementAt(i)).dragging) {
                                allChildrenDragging = false;
                                break;
                            }
                        }
                    }
                    if (!allChildrenDragging && listNode.visible && listNode.populated) {
                        listNode.collapsed = !listNode.collapsed;
                        // The new collapsed state takes effect on the next paint, when
                        // fillVisibleItems lists or skips the children.
                        listNode.updateIcon();
                    }
                }
                FormCanvas.currentCanvas.forwardKey(keyCode);
                return;
            }
            // Of the remaining keys only codes -8 and 8 reach the canvas; all others are dropped.
            if (keyCode != -8 && keyCode != -8 && keyCode != 8) {
                return;
            }
        }
        FormCanvas.currentCanvas.forwardKey(keyCode);
    }

    /**
     * Only up and down are handled on press: the cursor moves and the key is forwarded. Other keys
     * are ignored here.
     */
    public void onKeyPressed(final int keyCode) {
        final int gameAction;
        if ((gameAction = FormCanvas.currentCanvas.getGameAction(keyCode)) == 1) {
            this.moveUp();
            FormCanvas.currentCanvas.forwardKey(keyCode);
        } else if (gameAction == 6) {
            this.moveDown();
            FormCanvas.currentCanvas.forwardKey(keyCode);
        }
    }

    protected final void onKeyReleased(final int keyCode) {
    }

    /**
     * bottomIndex is not reset; the next paint recomputes it from the new window.
     */
    public final void scrollToTop() {
        this.topIndex = 0;
        this.cursorOffset = 0;
        this.atBottom = false;
        this.atTop = true;
    }

    /**
     * Depth-first search for the first node whose name equals s and whose non-null userData equals
     * o. A populated node also matches on name alone, before its children are searched. Null
     * entries are skipped, but a node with a null name throws NullPointerException.
     */
    public final ListNode findItem(final Vector vector, final Object o, final String s) {
        if (vector == null) {
            return null;
        }
        for (int i = 0; i < vector.size(); ++i) {
            final ListNode listNode;
            if ((listNode = (ListNode) vector.elementAt(i)) != null) {
                if (listNode.userData != null && listNode.name.equals(s) && listNode.userData.equals(o)) {
                    return listNode;
                }
                if (listNode.populated) {
                    if (listNode.name.equals(s)) {
                        return listNode;
                    }
                    final ListNode item;
                    if ((item = this.findItem(listNode.children, o, s)) != null) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findItem, except that a populated node never matches on its name alone; it
     * needs a matching userData like any other node.
     */
    public final ListNode findItemRecursive(final Vector vector, final Object o, final String s) {
        if (vector == null) {
            return null;
        }
        for (int i = 0; i < vector.size(); ++i) {
            final ListNode listNode;
            if ((listNode = (ListNode) vector.elementAt(i)) != null) {
                if (listNode.userData != null && listNode.name.equals(s) && listNode.userData.equals(o)) {
                    return listNode;
                }
                if (listNode.populated) {
                    final ListNode item;
                    if ((item = this.findItemRecursive(listNode.children, o, s)) != null) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks one level down: for each populated root it adds the first findItem match among that
     * root's children and, when parents is given, adds the root to parents; a non-populated root
     * is added when it matches itself. Direct matches add nothing to parents. vector must not be
     * null.
     */
    public final Vector findItems(final Vector vector, final Object o, final String s, final Vector parents) {
        final Vector result = new Vector();
        for (int i = 0; i < vector.size(); ++i) {
            final ListNode listNode;
            if ((listNode = (ListNode) vector.elementAt(i)) != null) {
                if (listNode.populated) {
                    final ListNode item;
                    if ((item = this.findItem(listNode.children, o, s)) != null) {
                        result.addElement(item);
                        if (parents != null) {
                            parents.addElement(listNode);
                        }
                    }
                } else if (listNode.userData != null && listNode.name.equals(s) && listNode.userData.equals(o)) {
                    result.addElement(listNode);
                }
            }
        }
        return result;
    }

    /**
     * Checks only the given vector's own entries, not their children, and returns the first name
     * match or null.
     */
    public final ListNode findItemByName(final String name, final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            if (((ListNode) vector.elementAt(i)).name.equals(name)) {
                return (ListNode) vector.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Returns null when unfocused or when nothing is listed. An index past the end is pulled back
     * one step, by cursorOffset when it is above 0 and otherwise by topIndex, and the last entry
     * is returned, so calling this can change the window.
     */
    public final ListNode getSelectedItem() {
        if (!this.isFocused()) {
            return null;
        }
        // A null visibleItems passes this test and ends in the NullPointerException handler below,
        // which resets to the top and requests a repaint.
        if (this.visibleItems != null && this.visibleItems.size() == 0) {
            return null;
        }
        ListNode listNode = null;
        try {
            if (this.topIndex + this.cursorOffset < this.visibleItems.size()) {
                listNode = (ListNode) this.visibleItems.elementAt(this.topIndex + this.cursorOffset);
            } else {
                if (this.cursorOffset == 0) {
                    if (this.topIndex > 0 && this.topIndex > 0) {
                        --this.topIndex;
                        --this.bottomIndex;
                    }
                } else {
                    --this.cursorOffset;
                }
                listNode = (ListNode) this.visibleItems.elementAt(this.visibleItems.size() - 1);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Index errors also reset the window to the top and ask the listener for a repaint;
            // any other exception is ignored, and null is returned.
            ex.printStackTrace();
            this.scrollToTop();
            this.listener.requestRepaint();
        } catch (NullPointerException ex) {
            this.scrollToTop();
            this.listener.requestRepaint();
        } catch (Exception ex) {
        }
        return listNode;
    }

    /**
     * Returns -1 when empty. Unlike getSelectedItem it ignores focus and does not check the sum
     * against the size; only a cursorOffset at least the entry count is pulled back by one.
     */
    public final int getSelectedIndex() {
        if (this.visibleItems.size() == 0) {
            return -1;
        }
        if (this.cursorOffset < this.visibleItems.size()) {
            return this.topIndex + this.cursorOffset;
        }
        return this.topIndex + this.cursorOffset - 1;
    }

    /**
     * Up: on the top row the window scrolls up one when it can, otherwise the cursor moves up.
     * Down: on the last painted row (bottomIndex from the latest paint) the window scrolls down
     * one while entries remain below, otherwise the cursor moves down. Nothing is repainted here.
     */
    private void moveCursor(final boolean up) {
        try {
            if (up) {
                if (this.cursorOffset == 0) {
                    if (this.topIndex > 0 && this.topIndex > 0) {
                        --this.topIndex;
                        --this.bottomIndex;
                    }
                } else {
                    int cursorOffset = this.cursorOffset;
                    if (this.topIndex + (cursorOffset - 1) < 0) {
                        cursorOffset = 1;
                    }
                    this.cursorOffset = cursorOffset - 1;
                }
            } else if (this.cursorOffset == this.bottomIndex - this.topIndex) {
                if (this.bottomIndex < this.visibleItems.size() - 1 && this.bottomIndex < this.visibleItems.size()) {
                    ++this.topIndex;
                    ++this.bottomIndex;
                }
            } else {
                ++this.cursorOffset;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the last direct child of parent whose name equals child's name, through
     * parent.removeChild, and returns true; identity is not compared. When the list was at its
     * bottom and topIndex is above 1, the window moves up one row first. visibleItems is not
     * rebuilt until the next paint.
     */
    public final boolean removeChildItem(final ListNode child, final ListNode parent) {
        final boolean removed = false;
        if (child == null || parent == null || parent.children == null) {
            return removed;
        }
        for (int i = parent.children.size() - 1; i >= 0; --i) {
            final ListNode listNode = (ListNode) parent.children.elementAt(i);
            if (listNode.name.equals(child.name)) {
                if (this.atBottom && this.topIndex > 1) {
                    --this.topIndex;
                }
                parent.removeChild(listNode);
                return true;
            }
        }
        return removed;
    }

    /**
     * Applies the same one-row pull-up as removeChildItem without removing anything.
     */
    public final void adjustTopIndex() {
        if (this.atBottom && this.topIndex > 1) {
            --this.topIndex;
        }
    }

    /**
     * Leaves the list inert: enabled stops paint from drawing, and with visibleItems null, methods
     * that call its size outside a catch, such as getCount, throw until setItems or clearItems
     * gives it a vector again.
     */
    public final void updateLayout() {
        this.enabled = true;
        this.clearItems();
        this.visibleItems = null;
        this.items = null;
        this.prefix = null;
    }

    /**
     * Replaces both vectors instead of emptying them, so a vector passed earlier to setItems keeps
     * its contents. topIndex and cursorOffset are left unchanged.
     */
    public final void clearItems() {
        this.items = null;
        this.items = new Vector();
        this.visibleItems = null;
        this.visibleItems = new Vector();
    }

    /**
     * The arguments become the box's top-left corner. With showChildren the box is resized to
     * reach the screen bottom and to leave paddingX on both sides; textWidth is recomputed in any
     * case before a repaint is flagged.
     */
    public void onPress(final int x, final int y) {
        this.paddingX = x;
        this.paddingY = y;
        if (this.showChildren) {
            this.updateSizes();
        }
        this.updateScrollMetrics();
        this.needsRepaint = true;
    }

    private void paintScrollBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int top, final int offset) {
        try {
            if (this.scrollable) {
                int thumbHeight;
                // Thumb height is 1000 / totalCount, raised to 7 when smaller and set to height -
                // 10 when above height; for example totalCount 50 gives 20, and 300 gives 3,
                // raised to 7.
                if ((thumbHeight = 1000 / totalCount) > height) {
                    thumbHeight = height - 10;
                } else if (thumbHeight < 7) {
                    thumbHeight = 7;
                }
                // Step per item in fixed point; fractions accumulate until a whole pixel is reached
                int step;
                // Height 200, thumb 20 and totalCount 50 give 180000 / 50 = 3600, a whole 3 pixels
                // per entry. Height 200, thumb 7 and totalCount 300 give 643: the first paint
                // stores it and reuses lastScrollStep, and the next reaches 1286 and moves 1
                // pixel.
                if ((step = (height * this.scrollUnit - thumbHeight * this.scrollUnit) / this.totalCount) < scrollUnit) {
                    this.scrollRemainder += step;
                    if (this.scrollRemainder < scrollUnit) {
                        step = 0;
                    } else {
                        step = this.scrollRemainder;
                        this.scrollRemainder = 0;
                        step /= this.scrollUnit;
                    }
                } else {
                    step /= this.scrollUnit;
                }
                if (step <= 0) {
                    step = lastScrollStep;
                } else {
                    lastScrollStep = step;
                }
                int thumbY;
                // Selecting the entry at index totalCount - 1 pins the thumb to the bottom;
                // otherwise it moves step pixels per index.
                if (top + offset == totalCount - 1) {
                    thumbY = y + height - thumbHeight;
                } else {
                    thumbY = y + (top + offset) * step;
                }
                graphics.setColor(UiComponent.colorHint);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(UiComponent.colorSeparator);
                graphics.drawRect(x, y, width, height);
                // A thumb that would pass the bottom is clamped to end at the bar's bottom.
                if (thumbY < height + y - thumbHeight) {
                    graphics.fillRect(x, thumbY, width, thumbHeight);
                } else {
                    thumbY = y + height - thumbHeight;
                    graphics.fillRect(x, thumbY, width, thumbHeight);
                }
                graphics.setColor(UiComponent.colorHint);
                // The inner outline needs at least 4 pixels of width.
                if (width > 3) {
                    graphics.drawRect(x + 1, thumbY + 1, width - 2, thumbHeight - 3);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * totalCount counts the selected entry as its depth rows: for example 10 entries with a
     * selected depth of 3 give 12. A window scrolled away from index 0 stays scrollable even if
     * everything would fit.
     */
    private boolean updateScrollable(final int rows) {
        if (this.getSelectedItem() != null) {
            totalCount = this.visibleItems.size() - 1 + this.getSelectedItem().depth;
        } else {
            totalCount = this.visibleItems.size();
        }
        this.scrollable = (this.totalCount > rows);
        if (this.topIndex > 0) {
            this.scrollable = true;
        }
        return this.scrollable;
    }

    /**
     * Recomputes the box, returns the window to the top and resets the empty-message font to the
     * component font, undoing any change made since.
     */
    public final void onShow() {
        this.updateSizes();
        this.scrollToTop();
        this.updateScrollMetrics();
        this.emptyMessageFont = this.font;
    }

    /**
     * Reports the flag as last set by paint, updateWindow or scrollToTop.
     */
    public final boolean isAtBottom() {
        return this.atBottom;
    }

    public final boolean isAtTop() {
        return this.atTop;
    }

    /**
     * Text painted when the root vector is empty, wrapped to maxWidth - 10.
     */
    public final void setEmptyMessage(final String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }
}
