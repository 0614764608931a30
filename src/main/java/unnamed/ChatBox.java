/*
 * Shows a framed, scrollable list of chat lines on a MIDP Canvas, under a title row with an
 * optional icon, badge and arrows and, in mode 0, an optional header row. setLines, or wrapText
 * followed by appendLines, turn raw messages into stored lines. In mode 0 a style digit and six
 * colour characters are read, long sender names are cut to five characters plus an ellipsis, the
 * text is wrapped by wrapLines and breakWord, and every piece gets the prefix back. paint draws
 * the fixed rows, then drawLines draws the visible range with smiley codes swapped for images.
 * topLine, lineCount, visibleLines and the scroll flags are shared by clampScroll, the key
 * handlers and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatBox extends UiComponent {
    /**
     * In mode 0 lines carry a style digit and colour, sender names are shortened, and the title
     * row can show arrows and a badge. Any other value stores the text as given and draws it in
     * black. The constructor always overwrites this default.
     */
    private byte mode = 1;

    /**
     * Title text drawn centred in the top row, truncated on every paint to the width left after
     * the icon, the arrows and the badge.
     */
    private String label = FormCanvas.emptyString;
    /**
     * prefix and altPrefix are the names setLines compares with the start of each message before
     * shortening it. leftPrefix and rightPrefix hold the shortened name that the last wrapText
     * call produced, or the empty string.
     */
    private String prefix, altPrefix, leftPrefix, rightPrefix;
    private Image icon;

    /**
     * Static, so all instances draw from one array, but each constructor allocates a new one and
     * clears smileysLoaded, which makes onShow cut the strip again.
     */
    private static Image[] smileys;
    /**
     * Entry i is drawn with smileys[i]. Order matters: drawLines picks the earliest match and, on
     * equal positions, the lower index, and measureSmileyWidth removes codes in this order.
     */
    private String[] smileyCodes;

    private String header;
    private boolean hasHeader;

    /**
     * Set when paint has moved topLine down one line to make room for the header row, so that a
     * later paint without the header moves it back.
     */
    private boolean extraLine = false;

    /**
     * Toggled by onKeyRepeated and cleared by deselect. While it is set, paint draws the arrows
     * and an outer frame and leaves room for the arrows when it truncates the label.
     */
    private boolean boxSelected = false;
    private static Image arrowRight, arrowLeft, arrowRightDim, arrowLeftDim;
    private boolean leftSelected = false;
    private Image badge;
    private boolean hasBadge;

    /**
     * One element per wrapped display line, in drawing order. In mode 0 each element still begins
     * with the style digit and six colour characters, so drawLines can restyle every line on its
     * own.
     */
    private Vector lines = new Vector(1);
    /**
     * A value of 0 or 1 turns on sender-name colouring in drawLines for lines that hold
     * colorTagStart or colorTagEnd. Any other value draws those lines in one colour.
     */
    private byte displayMode = 0;

    /**
     * Index in lines of the first line drawn. clampScroll, scrollUp, scrollDown and paint move it.
     */
    private int topLine;
    /**
     * Kept equal to lines.size() by setLines and appendLines. It bounds both scrolling and
     * drawing.
     */
    private int lineCount;
    /**
     * Number of stored lines that fit below the title row, and below the header row when one is
     * shown. paint and resize recompute it because the header takes one row.
     */
    private int visibleLines;
    /**
     * Width that wrapLines fills. onShow sets it to leave room for the down indicator, and resize
     * sets it to maxWidth minus 10.
     */
    private int textWidth;
    /**
     * Ends the sender name inside a message: everything before its first occurrence is treated as
     * the name when shortening and colouring.
     */
    private static String separator = new String("·");
    /**
     * Both tags start with separator, and a line containing either one makes drawLines colour its
     * sender name.
     */
    private static final String colorTagStart = new String("·¼ ");
    private static final String colorTagEnd = new String("·½ ");
    /**
     * Equal to the second character of colorTagEnd, so names in lines tagged with colorTagEnd get
     * colorAlert and names in lines tagged with colorTagStart get colorLink.
     */
    private static char highlightChar = '½';

    /**
     * Height of the outer frame. onShow sets it to the screen height minus two text lines, and
     * resize sets it to the given row height.
     */
    private int innerHeight;
    /**
     * These flags decide which scroll keys act and which indicator images paint draws.
     * clampScroll, scrollUp, scrollDown and paint each update them.
     */
    private boolean canScrollUp, canScrollDown;

    /**
     * Height of the title row, the header row and each drawn text line.
     */
    private int singleRowHeight;

    /**
     * Static flag for the shared smiley images. It is set only after all eight slots are filled,
     * so a failed load is tried again on the next onShow.
     */
    private static boolean smileysLoaded;

    /**
     * The arrow images are static and are loaded only in mode 0 and only while still null, so
     * later boxes reuse them. onShow runs last because the row height depends on the icon just
     * stored. An exception is printed, and the box keeps whatever fields were set before the
     * failure.
     */
    public ChatBox(String text, String firstPrefix, String secondPrefix, Image icon, byte mode) {
        try {
            state = 5;
            label = text;
            altPrefix = secondPrefix;
            prefix = firstPrefix;
            this.icon = icon;
            this.mode = mode;
            if (mode == 0) {
                if (arrowRight == null) {
                    arrowRight = ImageBank.loadImage(9);
                }
                if (arrowLeft == null) {
                    arrowLeft = ImageBank.loadImage(8);
                }
                if (arrowRightDim == null) {
                    arrowRightDim = ImageBank.loadImage(7);
                }
                if (arrowLeftDim == null) {
                    arrowLeftDim = ImageBank.loadImage(6);
                }
            }
            smileys = new Image[8];
            smileyCodes = new String[] { ":)", ":(", ";)", ":-p", ":-o", ":-*", ":p", ":o" };
            smileysLoaded = false;
            onShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect on the next paint; no repaint is requested here.
     */
    public final void setLabel(String text) {
        this.label = text;
    }

    /**
     * singleRowHeight still reflects the old icon until onShow runs again.
     */
    public final void setIcon(Image bmp) {
        this.icon = bmp;
    }

    /**
     * Resets the scroll state together with the content. lines can be null after updateLayout,
     * hence the check.
     */
    private void clearLines() {
        if (lines != null)
            lines.removeAllElements();
        lineCount = 0;
        topLine = 0;
        canScrollUp = false;
        canScrollDown = false;
        extraLine = false;
    }

    /**
     * Replaces all content with the given messages. Each non-null message is parsed, shortened and
     * wrapped on its own, and null entries are skipped. A null array only clears the box. Any
     * exception ends the call, keeping the lines already added.
     */
    public final void setLines(String[] text) {
        try {
            clearLines();
            if (text != null) {
                String s = null, sColor = null;
                String ellipsis = FormCanvas.ellipsisString;
                int fontCode = 0;
                int n = text.length;
                lines.removeAllElements();
                lineCount = 0;
                if (n <= 0)
                    return;
                for (int i = 0; i < n; i++) {
                    s = text[i];
                    if (s != null) {
                        sColor = null;
                        fontCode = 0;
                        // each line starts with a style digit and a six-digit hex colour
                        if (mode == 0) {
                            try {
                                // Character.digit returns -1 for a non-digit, which fontForStyle
                                // turns into a null font. A message shorter than seven characters
                                // throws StringIndexOutOfBoundsException, which this catch does
                                // not take, so the outer catch ends the call.
                                fontCode = Character.digit(s.charAt(0), 10);
                                sColor = s.substring(1, 7);
                                s = s.substring(7);
                            } catch (NumberFormatException e) {

                            }
                        }
                        // shorten long sender names with an ellipsis
                        if (mode == 0) {
                            if (prefix == null)
                                prefix = FormCanvas.emptyString;
                            if (altPrefix == null)
                                altPrefix = FormCanvas.emptyString;
                            // A prefix longer than 13 characters that starts the message keeps
                            // only its first five characters, then the ellipsis, then everything
                            // from the separator on. Example: with prefix "abcdefghijklmno" (15
                            // characters), the message becomes "abcde" plus the ellipsis plus the
                            // text from the separator onward. The flag is set even when no
                            // separator is found, which skips the general check below.
                            int ellipsisInserted = 0;
                            StringBuffer out = new StringBuffer();
                            if (s.startsWith(prefix) & prefix.length() > 13) {
                                ellipsisInserted = 1;
                                if (s.indexOf(separator) != -1) {
                                    out.delete(0, out.length());
                                    out.append(s.substring(0, 5))
                                            .append(ellipsis).toString();
                                    out.append(s.substring(s.indexOf(separator)));
                                    s = out.toString();
                                }

                            } else if (s.startsWith(altPrefix)
                                    & altPrefix.length() > 13) {
                                ellipsisInserted = 1;
                                if (s.indexOf(separator) != -1) {
                                    out.delete(0, out.length());
                                    out.append(s.substring(0, 5))
                                            .append(ellipsis).toString();
                                    out.append(s.substring(s.indexOf(separator)));
                                    s = out.toString();
                                }
                            }
                            // General case: a name before the first separator that is longer than
                            // 13 characters gets the same five-character cut, unless one of the
                            // prefix branches already matched.
                            if (ellipsisInserted == 0
                                    && s.indexOf(separator) != -1
                                    && s.substring(0, s.indexOf(separator))
                                            .length() > 13) {
                                if (s.indexOf(separator) != -1) {
                                    out.delete(0, out.length());
                                    out.append(s.substring(0, 5))
                                            .append(ellipsis).toString();
                                    out.append(s.substring(s.indexOf(separator)));
                                    s = out.toString();
                                }
                            }
                        }
                        // fontCode and sColor are put back in front of every wrapped piece,
                        // because each stored line is parsed separately when it is drawn. Here int
                        // plus String concatenates, giving the same seven-character prefix.
                        Vector v = wrapLines(s, textWidth, 0,
                                fontForStyle(fontCode));
                        for (int j = 0; j < v.size(); j++) {
                            if (mode == 0)
                                lines.addElement(fontCode
                                        + sColor + v.elementAt(j));
                            else
                                lines.addElement(v.elementAt(j));
                            lineCount++;
                        }
                        // Runs after every message, so once the content overflows, topLine ends at
                        // lineCount minus visibleLines.
                        clampScroll();
                    }
                }
            } else {
                clearLines();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares one message the way setLines does, but with the prefixes passed in, and returns the
     * wrapped lines instead of storing them, in the form appendLines copies. leftPrefix gets the
     * shortened name when rPrefix matched, and rightPrefix gets it when fPrefix matched or the
     * general cut applied. Both are reset to empty first. Null text gives an empty Vector; on an
     * exception the lines collected so far are returned.
     */
    public final Vector wrapText(String text, String rPrefix, String fPrefix) {
        Vector v = new Vector();
        try {
            String s = null;
            rightPrefix = FormCanvas.emptyString;
            leftPrefix = FormCanvas.emptyString;
            int fontCode = 0;
            s = text;
            if (s == null)
                return v;
            String sColor = null;
            if (mode == 0) {
                try {
                    fontCode = Character.digit(s.charAt(0), 10);
                    sColor = s.substring(1, 7);
                    s = s.substring(7);
                } catch (NumberFormatException e) {

                }
            }
            // shorten long sender names with an ellipsis
            if (mode == 0) {
                if (rPrefix == null)
                    rPrefix = FormCanvas.emptyString;
                if (fPrefix == null)
                    fPrefix = FormCanvas.emptyString;
                int ellipsisInserted = 0;
                StringBuffer out = new StringBuffer();
                String ellipsis = FormCanvas.ellipsisString;
                if (s.startsWith(rPrefix) & rPrefix.length() > 13) {
                    ellipsisInserted = 1;
                    if (s.indexOf(separator) != -1) {
                        out.delete(0, out.length());
                        // out is not cleared after leftPrefix is taken from it, so appending the
                        // tail makes s the shortened name followed by everything from the
                        // separator.
                        leftPrefix = out.append(s.substring(0, 5))
                                .append(ellipsis).toString();
                        out.append(s.substring(s.indexOf(separator)));
                        s = out.toString();
                    }

                } else if (s.startsWith(fPrefix) & fPrefix.length() > 13) {
                    ellipsisInserted = 1;
                    if (s.indexOf(separator) != -1) {
                        out.delete(0, out.length());
                        rightPrefix = out.append(s.substring(0, 5))
                                .append(ellipsis).toString();
                        s = out.append(s.substring(s.indexOf(separator)))
                                .toString();
                    }
                }
                if (ellipsisInserted == 0 && s.indexOf(separator) != -1
                        && s.substring(0, s.indexOf(separator)).length() > 13) {
                    if (s.indexOf(separator) != -1) {
                        out.delete(0, out.length());
                        rightPrefix = out.append(s.substring(0, 5))
                                .append(ellipsis).toString();
                        s = out.append(s.substring(s.indexOf(separator)))
                                .toString();
                    }
                }
            }
            Vector x = wrapLines(s, textWidth, 0, fontForStyle(fontCode));

            // Modes other than 0 return the result of wrapLines directly, with no style prefix.
            if (mode == 0) {
                for (int j = 0; j < x.size(); j++) {
                    v.addElement("" + fontCode + sColor + x.elementAt(j));
                }
                return v;
            }
            return x;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Replaces the content rather than adding to it: clearLines runs first, then every element is
     * copied as given. The elements must therefore already be in stored form, such as the output
     * of wrapText. The parameter shadows the field, hence this.lines. Nothing changes after
     * updateLayout, when the field is null, or for a null argument.
     */
    public final void appendLines(Vector lines) {
        try {
            if (this.lines == null)
                return;
            if (lines == null)
                return;
            clearLines();
            lineCount = lines.size();
            for (int i = 0, n = lines.size(); i < n; i++) {
                this.lines.addElement(lines.elementAt(i));
            }
            clampScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * drawLines reads this on every paint, so the change shows on the next repaint.
     */
    public final void setDisplayMode(byte mode) {
        displayMode = mode;
    }

    private void clampScroll() {
        int diff = lineCount - (topLine + visibleLines);
        if (diff > 0) {
            topLine += diff;
            if (!canScrollUp)
                canScrollUp = true;
        }
    }

    private void scrollUp() {
        if (topLine > 0) {
            topLine--;
            if (topLine == 0) {
                canScrollUp = false;
            }
            if (!canScrollDown)
                canScrollDown = true;
            listener.requestRepaint();
        }
    }

    /**
     * Moves the view one line towards newer lines, and canScrollDown clears once the remaining
     * lines fit. Example: lineCount 12 and visibleLines 8 with topLine going from 3 to 4 leave 8
     * lines, and 8 >= 8 clears it.
     */
    private void scrollDown() {
        if (topLine < lineCount - 1) {
            topLine++;
            if (visibleLines >= lineCount - topLine) {
                canScrollDown = false;
            }
            if (!canScrollUp)
                canScrollUp = true;
            listener.requestRepaint();
        }
    }

    /**
     * Computes the geometry from the inherited maxWidth and lineHeight and from the screen height,
     * and cuts the smiley images once. The constructor calls it, and textWidth, singleRowHeight
     * and visibleLines stay zero until it has run.
     */
    public final void onShow() {
        // Leaves room at the right edge for the down indicator, which drawScrollIndicators places
        // inside the frame.
        textWidth = maxWidth - FormCanvas.moreImage.getWidth();
        innerHeight = (FormCanvas.screenHeight - (2 * lineHeight));
        // The row is the taller of the font line and the icon, plus 2 pixels. It is made even so
        // singleRowHeight / 2 centres the icon and arrows exactly.
        singleRowHeight = (icon != null && (lineHeight + 2) <= (icon.getHeight() + 2) ? icon
                .getHeight() + 2
                : lineHeight + 2);
        if (singleRowHeight % 2 != 0)
            singleRowHeight++;
        // rowHeight and lineSpacing describe the whole box; paint fills lineSpacing pixels as its
        // background.
        rowHeight = (innerHeight + 2);
        lineSpacing = paddingY + rowHeight;
        final ChatBox b = this;
        int i = 0;
        try {
            if (!b.smileysLoaded) {
                Image smileysImg = ImageBank.loadImage(5);
                int smileysImgHeight = smileysImg.getHeight();
                Image img = null;
                // Frames are squares as tall as the strip, laid out with a one-pixel gap. With a
                // strip 12 pixels high, frame i starts at x = i * 13.
                for (i = 0; i < 8; i++) {
                    if (i != 6 && i != 7) {
                        img = Image.createImage(smileysImg, i
                                * (smileysImgHeight + (1)),
                                0, smileysImgHeight, smileysImgHeight, 0);
                        if (img != null) {
                            smileys[i] = img;
                        }
                    } else {
                        // ":p" and ":o" reuse the ":-p" and ":-o" images
                        if (i == 6)
                            smileys[i] = smileys[3];
                        else if (i == 7)
                            smileys[i] = smileys[4];
                    }
                }
                b.smileysLoaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subtracts 4 pixels of border and the title row. With innerHeight 200 and singleRowHeight 20
        // this gives (200 - 4 - 20) / 20 = 8 lines.
        visibleLines = (innerHeight - (2 + 2) - singleRowHeight)
                / singleRowHeight;

    }

    /**
     * Stores the given point in paddingX and paddingY, which paint uses as the box's top-left
     * corner. lineSpacing depends on paddingY, so it is recomputed, and needsRepaint is raised.
     */
    public final void onPress(int px, int py) {
        paddingX = (px);
        paddingY = py;

        rowHeight = (innerHeight + 2);
        lineSpacing = paddingY + rowHeight;
        needsRepaint = true;
    }

    public final void paint(Graphics g) {
        // updateLayout sets enabled after releasing lines and the strings, so paint stops
        // here instead of touching them.
        if (enabled) {
            return;
        }
        g.setColor(colorLight);
        // Paint order is background, then the title row, then the frame, so each step draws over
        // the one before.
        g.fillRect(paddingX, paddingY, maxWidth, lineSpacing);

        g.setColor(colorError);
        g.fillRect(paddingX, paddingY, maxWidth,
                singleRowHeight);
        final ChatBox b = this;
        // A dirty box draws its frame in colorDisabled. Otherwise a focused box adds an inner
        // rectangle in colorX and draws the outer one in the same colour, while an unfocused box
        // uses colorLight.
        if (!b.dirty) {
            if (isFocused()) {
                g.setColor(colorX);
                g.drawRect(paddingX + 1, paddingY + 1, maxWidth - 2, innerHeight - 2);
            } else {
                g.setColor(colorLight);
            }
        } else {
            g.setColor(colorDisabled);
        }
        g.drawRect(paddingX, paddingY, maxWidth, innerHeight);
        // A second rectangle one pixel outside the frame marks boxSelected.
        if (boxSelected) {
            g.drawRect(paddingX - 1, paddingY - 1, maxWidth + 2, innerHeight + 2);
        }
        // draw the inner bar rect
        g.drawRect(paddingX, paddingY, maxWidth,
                singleRowHeight);

        g.setFont(font);
        // draw label
        int dX = paddingX + 5, fw;

        String label = this.label;

        // Arrows appear only on a focused mode 0 box with boxSelected set. leftSelected picks the
        // bright pair; otherwise the dim pair is drawn.
        if (this.isFocused() && mode == 0) {
            if (leftSelected && boxSelected) {
                g.drawImage(arrowLeft, dX, paddingY + singleRowHeight / 2,
                        Graphics.LEFT | Graphics.VCENTER);
                g.drawImage(arrowRight, maxWidth, paddingY + singleRowHeight / 2,
                        Graphics.RIGHT | Graphics.VCENTER);
            } else if (!leftSelected && boxSelected) {
                g.drawImage(arrowLeftDim, dX, paddingY + singleRowHeight / 2,
                        Graphics.LEFT | Graphics.VCENTER);
                g.drawImage(arrowRightDim, maxWidth, paddingY + singleRowHeight / 2,
                        Graphics.RIGHT | Graphics.VCENTER);
            }

        }
        // The label is cut to the width left after the icon and, in mode 0, both arrows with
        // 2-pixel gaps and the badge. Example: maxWidth 200, icon 16, arrows 8 and badge 10,
        // selected with a badge, give 190 - (16 + 20 + 10 + 2) = 142 pixels.
        if (this.icon != null && label != null) {
            int wMax = maxWidth - 10;
            if (mode == 0 && boxSelected && hasBadge) {
                label = truncate(label,
                        wMax - (icon.getWidth() + (2 * (arrowLeft.getWidth() + 2))
                                + badge.getWidth() + 2), font);
            } else if (mode == 0 && boxSelected)
                label = truncate(label,
                        wMax - (icon.getWidth() + (2 * (arrowLeft.getWidth() + 2))), font);
            else if (mode == 0 && hasBadge)
                label = truncate(label, wMax - (icon.getWidth() + badge.getWidth() + 2), font);
            else
                label = truncate(label, wMax - icon.getWidth(), font);

            // The icon and the text are centred as one block, and the text starts 2 pixels after
            // the icon.
            fw = font.stringWidth(label) + icon.getWidth();
            dX = (maxWidth - fw) / 2;
            g.drawImage(icon, dX, paddingY + singleRowHeight / 2,
                    Graphics.LEFT | Graphics.VCENTER);
            dX += icon.getWidth() + 2;
        } else if (label != null) {
            label = truncate(label, maxWidth - 5, font);
            fw = font.stringWidth(label);
            dX = ((maxWidth - fw) / 2);
        } else if (icon != null) {
            dX = ((maxWidth - icon.getWidth()) / 2);
            g.drawImage(icon, dX, paddingY + singleRowHeight / 2,
                    Graphics.LEFT | Graphics.VCENTER);
        }

        // Needs both a badge image and hasBadge. While the arrows show, the badge moves left by
        // the right arrow's width plus one pixel.
        if (this.badge != null && hasBadge) {
            if (boxSelected && mode == 0) {
                g.drawImage(badge, maxWidth - (arrowRight.getWidth() + 1), paddingY
                        + singleRowHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
            } else
                g.drawImage(badge, maxWidth, paddingY + singleRowHeight / 2, Graphics.RIGHT
                        | Graphics.VCENTER);
        }

        // reset back to original value, so doesn't interfere with styled text
        int currentColor = g.getColor();
        // draw the label
        if (label != null) {
            g.setColor(UiComponent.colorIcon);
            g.setFont(font);
            // Centres the text vertically in the title row and moves it 2 pixels down.
            // singleRowHeight 20 and lineHeight 14 give paddingY + 5.
            g.drawString(label, dX,
                    (paddingY + (((singleRowHeight - lineHeight) / 2)) + 2),
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(currentColor);
        }
        int y;
        // The header row needs mode 0, hasHeader and a non-null header, the same test that resize
        // uses.
        if (mode == 0 && hasHeader && header != null) {

            g.setColor(colorTrack);
            if (isFocused()) {
                g.fillRect(paddingX + 2, singleRowHeight + paddingY, maxWidth - 3,
                        singleRowHeight);

            } else
                g.fillRect(paddingX + 1, singleRowHeight + paddingY, maxWidth - 1,
                        singleRowHeight);

            // Example: innerHeight 200 and singleRowHeight 20 give (200 - 4 - 40) / 20 = 7 lines,
            // one fewer than without the header.
            int printLines = (innerHeight - (2 + 2) - (singleRowHeight * 2))
                    / singleRowHeight;
            // The header row takes one more singleRowHeight, so one line fewer fits, and topLine moves
            // down once to keep the newest line visible. visibleLines is set to printLines below,
            // so the next paint sees no difference and does not shift again.
            if (lineCount > printLines && printLines < visibleLines) {
                topLine++;
                canScrollUp = true;
                extraLine = true;
            }

            // draw the header
            dX = (paddingX + (5));
            g.setFont(font);
            if (isFocused()) {
                g.setColor(0);
            } else
                g.setColor(colorLight);
            if (isFocused()) {
                g.drawRect(paddingX + 2, singleRowHeight + paddingY, maxWidth - 4,
                        singleRowHeight);

            } else
                g.drawRect(paddingX, singleRowHeight + paddingY, maxWidth, singleRowHeight);
            g.setColor(0xffffff);
            // The header text sits on the bottom edge of the second row, drawn in white over the
            // colorTrack fill.
            g.drawString(header, dX, paddingY + (singleRowHeight * 2), Graphics.LEFT
                    | Graphics.BOTTOM);
            visibleLines = printLines;
            // Text starts 3 pixels below the last fixed row.
            y = paddingY + (singleRowHeight * 2) + 3;
        } else {
            // Without a header the full line count comes back, and a shift made earlier for the
            // header is undone, so the same lines stay in view.
            visibleLines = ((innerHeight - (2 + 2) - singleRowHeight) / singleRowHeight);
            y = paddingY + singleRowHeight + 3;
            if (extraLine) {
                topLine--;
                if (topLine == 0)
                    canScrollUp = false;
                extraLine = false;
            }
        }
        // Drawn after the header logic, which may have just changed canScrollUp.
        drawScrollIndicators(g);
        drawLines(y, g);
    }

    /**
     * Draws the up image at the top right, below the fixed rows, and the down image at the bottom
     * right inside the frame. Any Throwable is swallowed, so painting carries on without the
     * indicators.
     */
    private void drawScrollIndicators(Graphics g) {
        try {
            if (canScrollUp || canScrollDown) {
                if (canScrollUp) {
                    if (hasHeader && header != null) {
                        // With a header, the up indicator sits below both the title row and the
                        // header row, since singleRowHeight << 1 is two rows.
                        g.drawImage(FormCanvas.selectorImage,
                                paddingX + maxWidth
                                        - FormCanvas.selectorImage.getWidth(),
                                paddingY + (singleRowHeight << 1),
                                Graphics.TOP | Graphics.LEFT);
                    } else
                        g.drawImage(FormCanvas.selectorImage,
                                paddingX + maxWidth
                                        - FormCanvas.selectorImage.getWidth(),
                                paddingY + singleRowHeight, Graphics.TOP
                                | Graphics.LEFT);
                }
                if (canScrollDown) {
                    g.drawImage(FormCanvas.moreImage, paddingX + maxWidth
                            - FormCanvas.moreImage.getWidth(), paddingY
                            + innerHeight - FormCanvas.moreImage.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Draws stored lines from topLine up to the smaller of topLine + visibleLines and lineCount,
     * each one singleRowHeight below the last, starting at y. It stops early if lines holds fewer
     * elements than lineCount says.
     */
    private void drawLines(int y, Graphics g) {
        int lines = this.topLine + visibleLines;

        lines = this.lineCount < lines ? this.lineCount : lines;

        int x = 0;
        int fontCode = 0;
        String s = null;
        int colorValue = 0;
        if (lines > 0) {
            for (int i = topLine; i < lines; i++) {
                x = paddingX + 5;

                if (i < this.lines.size()) {
                    s = this.lines.elementAt(i).toString();
                } else {
                    return;
                }

                if (s != null) {
                    if (mode == 0) {
                        try {
                            fontCode = Character.digit(s.charAt(0), 10);
                            // The colour is read as hex. If parsing fails, colorValue keeps the
                            // previous line's value and the seven prefix characters are not
                            // removed, so they are drawn as text.
                            colorValue = Integer.parseInt(s.substring(1, 7), 16);
                            s = s.substring(7);
                        } catch (NumberFormatException e) {

                        }
                        g.setFont(font);
                        if (s.indexOf(colorTagStart) != -1
                                || s.indexOf(colorTagEnd) != -1) {
                            // the sender name before the separator gets its own colour

                            if (displayMode == 0) {
                                if (s.indexOf(separator) != -1) {
                                    int performColorIndex = -1;
                                    // The first separator ends the name. The name is drawn in
                                    // colorLink, or in colorAlert when the character after the
                                    // separator equals highlightChar, and is followed by ": ".
                                    performColorIndex = s.indexOf(separator);
                                    g.setColor(colorLink);
                                    if (s.charAt(performColorIndex + 1) == highlightChar) {
                                        g.setColor(colorAlert);
                                    }

                                    g.drawSubstring(s, 0, performColorIndex, x, y,
                                            Graphics.TOP | Graphics.LEFT);
                                    x = x
                                            + (font.substringWidth(s, 0,
                                                    performColorIndex));
                                    g.drawString(": ",
                                            x, y,
                                            Graphics.TOP | Graphics.LEFT);
                                    x = x + font.stringWidth(":" + FormCanvas.spaceString);

                                    // Skips the separator and the two characters after it,
                                    // matching the three-character length of colorTagStart and
                                    // colorTagEnd.
                                    s = (s.substring(performColorIndex + 3));
                                }
                            } else if (displayMode == 1) {
                                // Same as displayMode 0, except that a line whose separator is its
                                // last character is left whole.
                                if (s.indexOf(separator) != -1) {
                                    int performColorIndex = -1;
                                    performColorIndex = s.indexOf(separator);
                                    if (s.length() != performColorIndex + 1) {
                                        g.setColor(colorLink);
                                        if (s.charAt(performColorIndex + 1) == highlightChar) {
                                            g.setColor(colorAlert);
                                        }

                                        g.drawSubstring(s, 0, performColorIndex, x, y,
                                                Graphics.TOP | Graphics.LEFT);
                                        x = x
                                                + (font.substringWidth(s, 0,
                                                        performColorIndex));
                                        g.drawString(": ",
                                                x, y,
                                                Graphics.TOP | Graphics.LEFT);
                                        x = x + font.stringWidth(":" + FormCanvas.spaceString);

                                        s = (s.substring(performColorIndex + 3));
                                    }
                                }
                            }
                        }

                        // The message body uses the line's own colour; modes other than 0 always
                        // draw it in black.
                        g.setColor(colorValue);
                    } else {
                        g.setColor(0);
                    }

                    Font f = fontForStyle(fontCode);
                    g.setFont(f);

                    // Each pass draws the text before the earliest smiley code, then that code's
                    // image, and carries on after the code. A pass with no code draws the rest and
                    // ends the loop. Matching ignores case. Example: "hi :( ok :)" finds ":(" at 3
                    // before ":)" at 9, so it draws "hi ", then image 1, then handles " ok :)".
                    while (s.length() > 0) {
                        int start = -1;
                        int startCode = -1;
                        boolean highestSet = true;
                        int[] startPositions = { -1, -1, -1, -1, -1, -1, -1, -1 };
                        for (int j = 0; j <= 7; j++) {
                            startPositions[j] = s.toLowerCase().indexOf(
                                    smileyCodes[j]);
                            if (startPositions[j] != -1) {
                                if (highestSet) {
                                    start = startPositions[j];
                                    startCode = j;
                                    highestSet = false;
                                } else {
                                    // Only a strictly smaller position replaces the current
                                    // choice, so on a tie the lower index wins.
                                    if (startPositions[j] < start) {
                                        start = startPositions[j];
                                        startCode = j;
                                    }
                                }
                            }
                        }
                        if (start >= 0) {
                            g.drawSubstring(s, 0, start,
                                    x, y,
                                    Graphics.TOP | Graphics.LEFT);
                            x = x + f.substringWidth(s, 0, start);

                            g.drawImage(smileys[startCode], x, y,
                                    Graphics.TOP | Graphics.LEFT);
                            // Every frame has the same width, the strip height, so the width of
                            // smileys[0] advances past any image.
                            x += smileys[0].getWidth();
                            s = s.substring(start + smileyCodes[startCode].length());
                        } else {
                            g.drawSubstring(s, 0, s.length(),
                                    x, y,
                                    Graphics.TOP | Graphics.LEFT);
                            s = FormCanvas.emptyString;
                        }
                    }
                    // Each stored line takes one singleRowHeight, the same step used to compute
                    // visibleLines.
                    y = y + singleRowHeight;
                }
            }
        }

    }

    /**
     * A single press scrolls one line when the matching flag allows it; every other key is ignored
     * here.
     */
    protected final void onKeyPressed(int keyCode) {
        int action = FormCanvas.currentCanvas.getGameAction(keyCode);
        if (action == Canvas.UP && canScrollUp) {
            scrollUp();
            return;
        }
        if (action == Canvas.DOWN && canScrollDown) {
            scrollDown();
        }
    }

    protected final void onKeyReleased(int keyCode) {
    }

    /**
     * Only negative key codes scroll or forward left and right. keyCode 10, fire with a negative
     * code or the second soft key toggle boxSelected, which shows the arrows and narrows the label.
     * Every other key goes to the canvas.
     */
    protected final void onKeyRepeated(int keyCode) {
        int action = FormCanvas.currentCanvas.getGameAction(keyCode);
        if ((action == Canvas.LEFT || action == Canvas.RIGHT) && keyCode < 0) {
            FormCanvas.currentCanvas.forwardKey(keyCode);
            return;
        }
        if (action == Canvas.UP
                && (keyCode < 0) && canScrollUp) {
            scrollUp();
        } else if (action == Canvas.DOWN
                && (keyCode < 0) && canScrollDown) {
            scrollDown();
        } else if (keyCode == 10
                || (action == Canvas.FIRE
                && keyCode < 0)
                || keyCode == ItemContainer.softKeyTwoCode) {
            if (this.boxSelected) {
                this.boxSelected = false;
            } else {
                this.boxSelected = true;
            }
        } else {
            FormCanvas.currentCanvas.forwardKey(keyCode);
        }
    }

    /**
     * The style digit is a bit set applied over the base font's face and size: 1 is underlined, 2
     * italic and 4 bold, so 6 is bold italic and 7 all three. Any other value, including the -1
     * that Character.digit returns for a non-digit, gives null.
     */
    private Font fontForStyle(int fontCode) {
        Font f = null;
        switch (fontCode) {
        case 0:
            f = Font.getFont(font.getFace(),
                    Font.STYLE_PLAIN, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 1:
            f = Font.getFont(font.getFace(),
                    Font.STYLE_UNDERLINED, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 2:
            f = Font.getFont(font.getFace(), Font.STYLE_ITALIC,
                    font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 3:
            f = Font.getFont(font.getFace(), Font.STYLE_ITALIC
                    | Font.STYLE_UNDERLINED, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 4:
            f = Font.getFont(font.getFace(), Font.STYLE_BOLD,
                    font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 5:
            f = Font.getFont(font.getFace(), Font.STYLE_BOLD
                    | Font.STYLE_UNDERLINED, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 6:
            f = Font.getFont(font.getFace(), Font.STYLE_BOLD
                    | Font.STYLE_ITALIC, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        case 7:
            f = Font.getFont(font.getFace(), Font.STYLE_BOLD
                    | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, font.getSize());
            if (f == null)
                return null;
            else
                return f;

        default:
            return null;
        }
    }

    /**
     * Sets the box size directly. Here innerHeight equals rowHeight, while onShow makes rowHeight
     * 2 more than innerHeight. visibleLines follows the same header rule as paint, and textWidth
     * becomes maxWidth minus 10.
     */
    public final void resize(int maxWidth, int rowHeight) {
        this.maxWidth = maxWidth;
        this.rowHeight = rowHeight;
        lineSpacing = paddingY + rowHeight;
        innerHeight = rowHeight;

        if (mode == 0 && hasHeader && header != null) {
            visibleLines = (innerHeight - (2 + 2) - singleRowHeight * 2)
                    / singleRowHeight;
        } else
            visibleLines = (innerHeight - (2 + 2) - singleRowHeight)
                    / singleRowHeight;

        textWidth = this.maxWidth - 10;
    }

    /**
     * Greedy word wrap. Text with a newline is split into paragraphs, and each paragraph into
     * words on spaceString; every word but the last keeps its trailing space. A word is added
     * while the line stays within width; otherwise the line is flushed first. A word wider than
     * width on its own goes to breakWord, and its last piece comes back as the current line so the
     * next words can follow it. Example: width 100 and three 40-pixel words give "aaa bbb " and
     * then "ccc". An exception returns the lines wrapped so far.
     */
    private Vector wrapLines(String text, int width, int align, Font font) {
        Vector result = new Vector(1);
        boolean hasSmiley = containsSmiley(text);
        if (text == null)
            return result;
        try {
            int maxWidth = width;
            String[] paragraphs;
            paragraphs = new String[0];

            if (text.indexOf("\n") != -1) {
                paragraphs = split(text, "\n");
            }
            if (paragraphs != null && paragraphs.length > 0) {
                for (int paragraphIndex = 0; paragraphIndex < paragraphs.length; paragraphIndex++) {
                    String[] portions = split(paragraphs[paragraphIndex],
                            FormCanvas.spaceString);
                    String line = FormCanvas.emptyString;

                    String word;
                    int nextWidth = 0;

                    for (int i = 0; i < portions.length; i++) {
                        if (i < portions.length - 1) {
                            word = new StringBuffer().append(portions[i])
                                    .append(FormCanvas.spaceString).toString();
                        } else
                            word = portions[i];

                        // When the text holds smiley codes, words are measured with images in
                        // place of the code characters.
                        if (!hasSmiley) {
                            nextWidth = font.stringWidth(word);
                        } else
                            nextWidth = measureSmileyWidth(word, font);

                        if (font.stringWidth(line) + nextWidth <= maxWidth) {
                            line = new StringBuffer().append(line).append(word)
                                    .toString();
                        } else {
                            if (line.length() > 0) {
                                result.addElement(line);
                                line = word;
                            }
                            if (nextWidth > maxWidth) {
                                breakWord(word, maxWidth, align, font, result);
                                line = result.lastElement().toString();
                                result.removeElementAt(result.size() - 1);
                            }
                        }
                    }
                    if (line.length() > 0)
                        result.addElement(line);
                }
            } else {
                // The same loop as above, run on the whole text when it has no newline.
                String[] portions = split(text,
                        FormCanvas.spaceString);
                String line = FormCanvas.emptyString;

                String word;
                int nextWidth = 0;

                for (int i = 0; i < portions.length; i++) {
                    if (i < portions.length - 1) {
                        word = new StringBuffer().append(portions[i]).append(
                                FormCanvas.spaceString).toString();
                    } else
                        word = portions[i];

                    if (!hasSmiley) {
                        nextWidth = font.stringWidth(word);
                    } else
                        nextWidth = measureSmileyWidth(word, font);

                    if (font.stringWidth(line) + nextWidth <= maxWidth) {
                        line = new StringBuffer().append(line).append(word).toString();
                    } else {
                        if (line.length() > 0) {
                            result.addElement(line);
                            line = word;
                        }
                        if (nextWidth > maxWidth) {
                            breakWord(word, maxWidth, align, font, result);
                            line = result.lastElement().toString();
                            result.removeElementAt(result.size() - 1);
                        }
                    }
                }
                if (line.length() > 0)
                    result.addElement(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Splits one over-wide word into pieces that fit width and appends each to result. The search
     * starts at letterCount characters: width 100 with "WM" at 20 pixels gives 5. The inner loop
     * grows the piece while it fits. If 6 characters fit and 7 do not, end is 7 when it stops, so
     * line holds 6 characters and the text goes on from index 6. Once the rest fits, or is no
     * longer than letterCount, it is appended as the last piece.
     */
    private Vector breakWord(String text, int width, int align, Font font,
            Vector result) {
        int maxWidth = width;
        int letterCount = width / font.stringWidth("WM");
        String line = FormCanvas.emptyString;
        int lineWidth = 0;

        boolean hasSmiley = containsSmiley(text);

        int index = 0;
        while (index < text.length()) {
            int end = letterCount;
            while ((lineWidth + 4) < maxWidth && end <= text.length()) {
                if (!hasSmiley) {
                    lineWidth = font.substringWidth(text, 0, end);
                } else {
                    lineWidth = measureSmileyWidth(text.substring(0, end), this.font);
                }
                if (lineWidth <= maxWidth) {
                    line = text.substring(0, end);
                    end++;
                } else {
                    break;
                }
            }
            lineWidth = 0;
            if (end > text.length())
                break;
            text = text.substring(end - 1);
            result.addElement(line);
            index = letterCount;
        }

        if (text.length() > 0)
            result.addElement(text);
        return result;
    }

    /**
     * Measures s with smiley codes drawn as images. Each code, in table order, is removed from a
     * copy once per occurrence and counted as its image width, and the text left over is measured
     * with f. Example: "ok :)" with 12-pixel images gives 12 plus the width of "ok ". A string
     * holding both the separator and ";" is measured as plain text.
     */
    private int measureSmileyWidth(String s, Font f) {
        int width = f.stringWidth(s);
        String current = s;
        if (s.indexOf(separator) != -1)
            if (current.indexOf(";") != -1)
                return width;
        int totalWidth = 0;
        StringBuffer buffer = new StringBuffer(current);
        for (int i = 0, count = smileys.length; i < count; i++) {
            while (current.toLowerCase().indexOf(smileyCodes[i]) != -1) {
                int ix = buffer.toString().toLowerCase().indexOf(smileyCodes[i]);
                buffer.delete(ix, ix + smileyCodes[i].length());
                totalWidth += smileys[i].getWidth();
                current = current.substring(current.toLowerCase().indexOf(
                        smileyCodes[i]) + 1);
            }
        }
        if (buffer.length() > 0) {
            totalWidth += f.stringWidth(buffer.toString());
        }
        return totalWidth;
    }

    /**
     * Case-insensitive test for any of the eight codes; it decides which measuring path wrapLines
     * and breakWord take. It needs a non-null s and a smileyCodes array not yet released by
     * updateLayout.
     */
    private boolean containsSmiley(String s) {

        return s.toLowerCase().indexOf(smileyCodes[0]) != -1
                || s.toLowerCase().indexOf(smileyCodes[1]) != -1
                || s.toLowerCase().indexOf(smileyCodes[2]) != -1
                || s.toLowerCase().indexOf(smileyCodes[3]) != -1
                || s.toLowerCase().indexOf(smileyCodes[4]) != -1
                || s.toLowerCase().indexOf(smileyCodes[5]) != -1
                || s.toLowerCase().indexOf(smileyCodes[6]) != -1
                || s.toLowerCase().indexOf(smileyCodes[7]) != -1;

    }

    /**
     * Releases the content, after which the box no longer paints. smileys is static and shared, so
     * it is kept for the other ChatBox instances.
     */
    public final void updateLayout() {
        enabled = true;
        label = null;
        lines.removeAllElements();
        lines = null;
        prefix = null;
        altPrefix = null;
        icon = null;
        smileyCodes = null;
        header = null;
    }

    /**
     * reset is not read. Only the selection is cleared, so on the next paint the arrows disappear
     * and the label gets its full width.
     */
    public final void deselect(boolean reset) {
        this.boxSelected = false;

    }

    public final void setBadge(Image image) {
        this.badge = image;
    }

    public final boolean isSelected() {
        return boxSelected;
    }

    public final void setAltPrefix(String altPrefix) {
        this.altPrefix = altPrefix;
    }

    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The header row appears only when this is set, the header is non-null and mode is 0.
     */
    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public final void setHeader(String header) {
        this.header = header;
    }

    /**
     * In mode 0 this also narrows the label by the width of the image given to setBadge.
     */
    public final void setHasBadge(boolean hasBadge) {
        this.hasBadge = hasBadge;
    }

    /**
     * Holds the shortened name from the last wrapText call when rPrefix matched. It is empty when
     * no cut was made and null before the first call.
     */
    public final String getLeftPrefix() {
        return this.leftPrefix;
    }

    /**
     * Set by the last wrapText call when fPrefix matched or the general cut applied; otherwise
     * empty, and null before the first call.
     */
    public final String getRightPrefix() {
        return this.rightPrefix;
    }

    /**
     * Chooses the bright arrow images over the dim ones while boxSelected is set.
     */
    public final void setLeftSelected(boolean leftSelected) {
        this.leftSelected = leftSelected;
    }

}
