/*
 * A character-picker grid. onShow sizes square cells from the widest character, fits up to ten
 * columns, and works out how many rows fit in a window that starts a quarter of the way down the
 * screen. paint draws the frame, the grid lines, optional space highlighting, the cursor block and
 * the characters from firstVisible onward. The key handlers move the cursor one cell or one row at
 * a time, either shifting gridY (the cursor's row y) or scrolling firstVisible and lastVisible by
 * one row. cursorIndex, cursorCol, cursorLine, cursorRow and cursorX must change together, and
 * updateLayout drops the text and sets enabled so that paint returns at once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GridView extends UiComponent {
    private int totalChars;
    /**
     * Side of one square cell in pixels: the widest character plus padding.
     */
    private int cellSize;
    /**
     * Left edge of the cursor block, kept equal to gridX + 1 + (cursorCol - 1) * cellSize.
     */
    private int cursorX;
    /**
     * Set to half the screen height below gridY; it is used only to derive visibleCells.
     */
    private int centerY;
    /**
     * Index into chars of the cell under the cursor.
     */
    private int cursorIndex;
    /**
     * Index of the last character drawn after the window's first row; cells past it are not drawn.
     */
    private int lastVisible;
    /**
     * 1-based row of the cursor within the window, clamped to 1..visibleRows by the key handlers.
     */
    private int cursorRow;
    /**
     * Index of the character in the window's top-left cell; it always moves in steps of columns.
     */
    private int firstVisible = 0;
    private int gridX;
    /**
     * Starts at the grid top, then tracks the y of the cursor's row as the cursor moves without
     * scrolling; viewY keeps the grid top.
     */
    private int gridY;
    private int visibleRows;
    private int cursorCol;
    private int columns;
    /**
     * Window capacity in cells (rows that fit times columns); it is not reduced when the text has
     * fewer rows.
     */
    private int visibleCells;
    private boolean cursorVisible;
    private int viewHeight;
    private int viewWidth;
    private int viewX;
    private int viewY;
    /**
     * Rows needed for the whole text, from a ceiling division.
     */
    private int rowCount;
    /**
     * 1-based row of the cursor within the whole text.
     */
    private int cursorLine;
    /**
     * When set to 2, paint shades the cells that hold spaces.
     */
    private int mode;
    /**
     * Static, so every instance and textLength see the array from the most recent constructor;
     * updateLayout sets it to null.
     */
    private static char[] chars;
    private boolean busy;
    private StringBuffer buffer;
    /**
     * A platform name starting with "j2me" selects line-height cell sizing and bottom-anchored
     * glyphs.
     */
    private static final String platform = System.getProperty("microedition.platform").toLowerCase();

    /**
     * The array goes into the static field before onShow runs, so the layout is computed from this
     * text right away.
     */
    public GridView(char[] textChars) {
        state = 3;
        chars = textChars;
        cursorVisible = true;
        busy = false;
        onShow();
    }

    public final void onShow() {
        buffer = new StringBuffer();
        totalChars = chars.length;
        // chars must hold at least one character here, because the non-j2me path reads chars[0]
        // before the loop raises cellSize to the widest glyph.
        if (platform.startsWith("j2me")) {
            cellSize = lineHeight;
        } else {
            cellSize = font.charWidth(chars[0]);
        }

        // The loop reads from index 1 onward, since index 0 already set the starting width on the
        // non-j2me path.
        for (int charIndex = 0; charIndex < totalChars - 1; charIndex++) {
            if (cellSize < font.charWidth(chars[charIndex + 1])) {
                cellSize = font.charWidth(chars[charIndex + 1]);
            }
        }

        // Padding is 4 pixels on screens narrower than 176, otherwise 6.
        if (FormCanvas.screenWidth < 176)
            cellSize += 4;
        else
            cellSize += 6;
        // One twelfth of the width is left as margin. For example, width 240 and cellSize 20 give
        // (240 - 20) / 20 = 11 columns, which is then capped to 10.
        columns = (FormCanvas.screenWidth - FormCanvas.screenWidth / 12) / cellSize;

        if (columns > 10) {
            columns = 10;
        }
        gridY = FormCanvas.screenHeight / 4;
        // center the grid horizontally
        gridX = (FormCanvas.screenWidth - (columns * cellSize)) / 2;
        // The +1 keeps the cursor block inside the cell's left grid line.
        cursorX = gridX + 1;
        cursorIndex = 0;
        centerY = FormCanvas.screenHeight / 2 + gridY;

        // For example, height 320 and cellSize 20 give gridY 80 and centerY 240, so 160 / 20 = 8
        // rows, or 80 cells at 10 columns.
        visibleCells = (((centerY - gridY) / cellSize) * columns);
        visibleRows = visibleCells / columns;
        cursorRow = 1;
        viewY = gridY;
        viewX = gridX;

        // Ceiling division: 95 characters at 10 columns need 10 rows.
        if (totalChars % columns == 0) {
            rowCount = totalChars / columns;
        } else {
            rowCount = (totalChars / columns) + 1;
        }

        // A short text caps visibleRows, but visibleCells stays unchanged, so lastVisible can lie
        // past the last character.
        if (visibleRows >= rowCount)
            visibleRows = rowCount;

        viewHeight = visibleRows * cellSize;
        viewWidth = columns * cellSize;

        firstVisible = 0;

        lastVisible = visibleCells - 1;
        cursorCol = 1;
        cursorLine = 1;
    }

    public final void paint(Graphics gc) {
        // enabled is set by updateLayout, which also nulls chars, so painting must stop here.
        if (enabled) {
            return;
        }

        try {
            gc.setColor(0xffffff);
            gc.fillRect(viewX, viewY, viewWidth, viewHeight);
            gc.setColor(colorFrame);
            gc.drawRect(viewX, viewY, viewWidth, viewHeight);

            // One loop draws the interior lines in both directions: it runs while the index is
            // below either count, and each draw checks its own bound.
            for (int lineIndex = 1; lineIndex < columns || lineIndex < visibleRows; lineIndex++) {
                if (lineIndex < columns)
                    gc.drawLine(gridX + lineIndex * cellSize, viewY,
                        gridX + lineIndex * cellSize, viewY + viewHeight);

                if (lineIndex < visibleRows)
                    gc.drawLine(gridX, viewY + lineIndex * cellSize,
                            gridX + viewWidth, viewY + lineIndex * cellSize);
            }
            // Every space cell gets colorTrack only while the cursor is visible and itself sits on
            // a space; otherwise the space cells are filled white.
            if (mode == 2) {
                int spaceY = viewY;
                int spaceX = viewX;
                boolean firstSpace = false;
                // charIndex walks the window from firstVisible row by row, while spaceY advances
                // one cell per row.
                for (int row = 1, charIndex = firstVisible; row <= visibleRows; row++, spaceY += cellSize) {
                    if (cursorIndex <= totalChars) {
                        spaceX = viewX + 1;
                        for (int column = 0; column < columns; column++) {

                            if ((charIndex < totalChars) && (chars[charIndex] == ' ')) {
                                if (cursorVisible) {
                                    if (cursorIndex < chars.length && currentChar() == ' ') {
                                        gc.setColor(colorTrack);
                                    } else {
                                        gc.setColor(0xffffff);
                                    }
                                } else {
                                    gc.setColor(0xffffff);
                                }


                                // The first shaded space starts at viewX + 1; every later one is
                                // shifted one pixel left.
                                if (!firstSpace) {
                                    gc.fillRect(spaceX, spaceY + 1, cellSize, cellSize - 1);
                                    firstSpace = true;
                                } else {
                                    gc.fillRect(spaceX - 1, spaceY + 1, cellSize, cellSize - 1);
                                }
                            }
                            charIndex++;
                            spaceX = spaceX + cellSize;
                        }
                    }
                }
            }
            // The grey cursor block is drawn at gridY, which tracks the cursor's row, and after
            // the space shading so that it sits on top.
            gc.setColor(0x00C0C0C0);
            if (cursorVisible) {
                gc.fillRect(cursorX, gridY + 1, cellSize - 1, cellSize - 1);
            }

            gc.setColor(0x00000000);

            // currentLine counts window rows and offsetX is the column within the row; both change
            // when totalIndex reaches the start of the next row.
            int currentLine = 0;
            int offsetX = 0;

            gc.setFont(font);

            // totalIndex counts cells from the window start while charIndex is the absolute index;
            // the guard below stops drawing past the end of the text.
            for (int charIndex = firstVisible, totalIndex = 0; totalIndex < totalChars; charIndex++, totalIndex++, offsetX++) {
                if (charIndex < totalChars) {
                    char ch = chars[charIndex];

                    if ((totalIndex == currentLine * columns)
                            && (currentLine < rowCount)) {
                        offsetX = 0;
                        currentLine++;
                    }

                    // Glyphs are centred horizontally, e.g. cellSize 20, glyph width 8 and offsetX
                    // 3 give gridX + 10 - 4 + 60. On j2me they are anchored at the bottom,
                    // cellSize - 1 into the row; otherwise at the top, centred on lineHeight.
                    if (platform.startsWith("j2me")) {
                        // The window's first row is always drawn; later rows are drawn only up to
                        // lastVisible.
                        if (totalIndex < columns) {
                            gc.drawChar(ch, gridX + (cellSize / 2)
                                    - (font.charWidth(chars[charIndex]) / 2)
                                    + (offsetX * cellSize), viewY
                                    + (cellSize - 1), Graphics.LEFT
                                    | Graphics.BOTTOM);
                        } else if (charIndex < (lastVisible + 1)) {
                            gc.drawChar(ch, gridX + (cellSize / 2)
                                    - (font.charWidth(chars[charIndex]) / 2)
                                    + (offsetX * cellSize), viewY
                                    + ((currentLine - 1) * cellSize)
                                    + (cellSize - 1), Graphics.LEFT
                                    | Graphics.BOTTOM);
                        }
                    } else {
                        if (totalIndex < columns) {
                            gc.drawChar(ch, gridX + (cellSize / 2)
                                    - (font.charWidth(chars[charIndex]) / 2)
                                    + (offsetX * cellSize), viewY
                                    + (cellSize / 2 - lineHeight / 2) + 1,
                                    Graphics.LEFT | Graphics.TOP);
                        } else if (charIndex < (lastVisible + 1)) {
                            gc.drawChar(ch, gridX + (cellSize / 2)
                                    - (font.charWidth(chars[charIndex]) / 2)
                                    + (offsetX * cellSize), viewY
                                    + ((currentLine - 1) * cellSize)
                                    + (cellSize / 2 - lineHeight / 2) + 1,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is only logged, so the rest of that frame is not drawn.
            System.out.println("EXCEPTION IN PAINT OF GRID VIEW     " + e);
            e.printStackTrace();
        }
    }

    /**
     * Throws if cursorIndex is out of range, or once updateLayout has nulled chars.
     */
    public final char currentChar() {
        return chars[cursorIndex];
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Reads the static array, so it reflects the last constructed GridView and throws after
     * updateLayout.
     */
    public static int textLength() {
        return chars.length;
    }

    protected final void onKeyReleased(int key) {
    }

    protected final void onKeyRepeated(int key) {
        // Keys are mapped to game actions; onKeyPressed delegates here, so a single press and a
        // held key behave the same.
        int keyCode = FormCanvas.currentCanvas.getGameAction(key);
        cursorVisible = true;

        switch (keyCode) {
            case Canvas.UP: {
                if (cursorLine > 1) {
                    // Past the second text line with the cursor in the window's top two rows, the
                    // window scrolls up one row; otherwise the cursor rises within the window by
                    // moving gridY.
                    if ((cursorLine > 2) && (cursorRow < 3)) {
                        if (cursorIndex > 0) {
                            cursorIndex -= columns;
                        }
                        cursorLine--;

                        if (lastVisible < totalChars) {
                            firstVisible -= columns;
                            // lastVisible moves back to the end of the previous row, e.g. 57 at 10
                            // columns becomes 57 - 8 = 49. Once firstVisible reaches 0 or below,
                            // the window resets to the first page.
                            if (lastVisible % columns == 0) {
                                lastVisible -= columns;
                            } else {
                                lastVisible = lastVisible
                                        - ((lastVisible % columns) + 1);
                            }
                            if (firstVisible > 0) {
                            } else {
                                firstVisible = 0;
                                lastVisible = visibleCells - 1;
                            }
                        }
                    } else {
                        cursorLine--;
                        cursorRow--;
                        gridY -= cellSize;
                        if (cursorIndex > 0) {
                            cursorIndex -= columns;
                        }
                    }
                }

                if (cursorRow < 1)
                    cursorRow = 1;
            }
            break;

            case Canvas.LEFT: {
                // The first cell has nothing to its left.
                if ((cursorCol == 1) && (cursorLine == 1)) {
                    return;
                }

                if ((cursorCol < 1) || (cursorLine < 1)) {
                } else if (cursorCol > 1) {
                    cursorX -= cellSize;
                    cursorCol--;
                    cursorIndex--;
                } else if (cursorCol == 1) {
                    if ((cursorRow == 2) && (cursorLine > 2)) {
                        cursorLine--;
                        cursorIndex--;
                        firstVisible -= columns;
                        // lastVisible is rebuilt from firstVisible and clamped to the last
                        // character.
                        lastVisible = firstVisible + visibleCells - 1;
                        if (lastVisible >= totalChars) {
                            lastVisible = totalChars - 1;
                        }

                        cursorCol = columns;
                        cursorX = gridX + 1 + (cursorCol - 1) * cellSize;
                    } else if (cursorLine > 1) {
                        cursorLine--;
                        if (cursorRow > 1) {
                            cursorRow--;
                        }
                        cursorCol = columns;
                        cursorX = gridX + 1 + (cursorCol - 1) * cellSize;
                        gridY -= cellSize;
                        cursorIndex--;
                    }
                }

                if (cursorRow < 1)
                    cursorRow = 1;
            }
            break;

            case Canvas.RIGHT: {
                // Movement stops at the last cell of the last line or at the last character.
                if (((cursorCol == columns) && (cursorLine == rowCount))
                        || (cursorIndex >= totalChars - 1)) {
                    return;
                }

                if ((cursorCol > columns) || (cursorLine > rowCount)) {
                } else if (cursorCol < columns) {
                    cursorX += cellSize;
                    cursorCol++;
                    cursorIndex++;
                } else if (cursorCol == columns) {
                    // At the last column the cursor wraps to column 1 of the next line. It scrolls
                    // when it is in the second-to-last window row with more than one line left;
                    // otherwise gridY moves down.
                    if ((cursorRow == visibleRows - 1)
                            && (cursorLine < rowCount - 1)) {
                        cursorLine++;
                        firstVisible += columns;
                        lastVisible += columns;
                        if (lastVisible >= totalChars) {
                            lastVisible = totalChars - 1;
                        }
                        cursorCol = 1;
                        cursorIndex++;
                        cursorX = gridX + 1;
                    } else if (cursorLine == (rowCount - 1)) {
                        cursorLine++;
                        if (cursorRow < visibleRows) {
                            cursorRow++;
                        }
                        cursorCol = 1;
                        cursorIndex++;
                        cursorX = gridX + 1;
                        gridY += cellSize;
                    } else if ((cursorRow < visibleRows - 1)
                            && (cursorLine < rowCount - 1)) {
                        cursorLine++;

                        if (cursorRow < visibleRows) {
                            cursorRow++;
                        }

                        cursorCol = 1;
                        cursorIndex++;
                        cursorX = gridX + 1;
                        gridY += cellSize;
                    }
                }

                if (cursorRow > visibleRows)
                    cursorRow = visibleRows;
            }
            break;

            case Canvas.DOWN: {
                // Blocked when no character exists one row below, e.g. 95 characters at 10 columns
                // with cursorIndex 88 gives 98 > 94.
                if ((cursorIndex + columns) > (totalChars - 1)) {
                    return;
                }

                if (cursorLine < rowCount) {
                    // The window scrolls instead of moving the cursor once the cursor is deep
                    // enough in both the text and the window and more than one line remains.
                    if ((cursorLine >= (visibleRows - 1))
                            && (cursorLine < rowCount - 1)
                            && ((cursorRow > 2) || (cursorRow == visibleRows - 1))) {
                        if (cursorIndex < totalChars) {
                            cursorIndex += columns;
                        }
                        cursorLine++;

                        if (lastVisible < totalChars) {
                            firstVisible += columns;
                            lastVisible += columns;
                            if (lastVisible >= totalChars) {
                                lastVisible = totalChars - 1;
                            }
                        }
                    } else if (cursorLine == rowCount - 1) {
                        cursorLine++;
                        cursorRow++;
                        gridY += cellSize;
                        if (cursorIndex < totalChars) {
                            cursorIndex += columns;
                        }
                    } else if (cursorLine < rowCount - 1) {
                        cursorLine++;
                        cursorRow++;
                        gridY += cellSize;

                        if (cursorIndex < totalChars) {
                            cursorIndex += columns;
                        }
                    }
                }

                if (cursorRow > visibleRows)
                    cursorRow = visibleRows;
            }
            break;

            case Canvas.FIRE: {
                // Runs the canvas's select command as though it had been chosen; the second soft
                // key does the same in the default branch.
                FormCanvas.currentCanvas.commandAction(FormCanvas.currentCanvas.selectCommand, FormCanvas.currentCanvas);
            }
            break;

            default: {
                if (key == ItemContainer.softKeyTwoCode) {
                    FormCanvas.currentCanvas.commandAction(FormCanvas.currentCanvas.selectCommand, FormCanvas.currentCanvas);
                }
            }
            break;
        }

        cursorVisible = true;
    }

    protected final void onKeyPressed(int key) {
        onKeyRepeated(key);
    }

    protected final void updateLayout() {
        // Besides stopping paint, nulling the static chars affects every instance and textLength.
        enabled = true;
        chars = null;
        buffer = null;
    }

    /**
     * Moves the grid top to the pointer's y and recomputes rows as onShow does, then resets the
     * window and the grid coordinates. The cursor returns to the first cell.
     */
    protected final void onPress(int pointerX, int pointerY) {
        // pointerX is ignored, and gridX, cellSize and columns keep their onShow values.
        gridY = pointerY;
        centerY = FormCanvas.screenHeight / 2 + gridY;

        // centerY - gridY always equals half the screen height, so the row count does not depend
        // on the pointer position.
        visibleCells = (((centerY - gridY) / cellSize) * columns);
        visibleRows = visibleCells / columns;

        if (totalChars % columns == 0) {
            rowCount = totalChars / columns;
        } else {
            rowCount = (totalChars / columns) + 1;
        }

        if (visibleRows >= rowCount)
            visibleRows = rowCount;

        cursorRow = 1;
        viewY = gridY;
        viewX = gridX;
        viewHeight = visibleRows * cellSize;
        viewWidth = columns * cellSize;

        firstVisible = 0;

        lastVisible = visibleCells - 1;
        cursorCol = 1;
        cursorLine = 1;
        cursorIndex = 0;
        cursorX = gridX + 1;
    }

    /**
     * Computed from cellSize and visibleRows, so it matches viewHeight after onShow or onPress.
     */
    public final int getViewHeight() {
        return cellSize * visibleRows;
    }

    public final int getCursorIndex() {
        return cursorIndex;
    }

    /**
     * Always false: this grid keeps no selection.
     */
    public final boolean hasSelection() {
        return false;
    }

    public final int getViewY() {
        return viewY;
    }

    public final int getViewX() {
        return viewX;
    }

    public final int getViewWidth() {
        return viewWidth;
    }
}
