/*
 * Base for screen items that are drawn and driven by keys and presses. Every instance shares a
 * static palette and cursor position. The constructor derives each instance's spacing and size
 * values from the FormCanvas fonts, and subclasses fill in abstract hooks for layout, painting,
 * keys and presses. Static text helpers do the measuring: wrapText splits text into words with
 * split and packs them into lines, passing words too wide for a line to breakWord. drawLines and
 * drawLinesSpaced paint such line lists, and truncate shortens a single line with an ellipsis.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class UiComponent {

    /**
     * These colors are static, so changing one affects every component. The static block sets
     * their starting values.
     */
    public static int colorBackground;
    public static int colorFocusBackground;
    public static int colorShadow;
    public static int colorText;
    /**
     * Not set in the static block. setCursor stores the x coordinate here, next to cursorY.
     */
    public static int colorX;
    public static int colorLight;
    public static int colorDisabled;
    public static int colorGray;
    public static int colorWhite;
    public static int colorDark;
    public Font font;
    public Font smallFont;
    /**
     * Written by setSelected and read by isFocused.
     */
    private boolean focused;
    private boolean hovered;
    private boolean visible;
    protected int paddingX;
    protected boolean enabled;
    protected byte state;
    private boolean selected;
    protected int paddingY;
    protected int spacing;
    protected boolean pressed;
    public static int colorTextHighlight;
    public static int colorTrack;
    public static int colorTrackBorder;
    public static int colorSelectBackground;
    public static int colorSelectText;
    public static int colorFrame;
    public static int colorError;
    public static int colorLink;
    public static int colorAlert;
    public static int colorIcon;
    public static int colorInactive;
    public static int colorHeader;
    public static int colorFooter;
    public static int cursorY;
    public static int colorMuted;
    public static int colorSeparator;
    public static int colorHint;
    public int lineHeight;
    public int rowHeight;
    public int rowSpacing;
    public int lineSpacing;
    public int maxWidth;
    /**
     * reset clears it after onShow runs.
     */
    public boolean needsRepaint;
    public boolean dirty;
    public boolean locked;
    protected ItemContainer listener;

    static {
        colorBackground = 13684936;
        colorFocusBackground = 0;
        colorShadow = 0;
        colorText = 16777215;
        colorLight = 16777215;
        colorDisabled = 7895160;
        colorGray = 12632256;
        colorWhite = 16777215;
        colorDark = 3158064;
        colorTextHighlight = 0;
        colorTrack = 7895160;
        colorTrackBorder = 16777215;
        colorSelectBackground = 13684936;
        colorSelectText = 16777215;
        colorFrame = 16316669;
        colorError = 2302755;
        colorLink = 14061626;
        colorAlert = 8388608;
        colorIcon = 16777215;
        colorInactive = 0;
        colorHeader = 13684936;
        colorFooter = 0;
        cursorY = 0;
        colorMuted = 0;
        colorSeparator = 7895160;
        colorHint = 13684936;
    }

    /**
     * FormCanvas.defaultFont must exist before any component is built, since its height is read
     * here. Row height, row spacing and line spacing are that height plus 2, so a 14 px font gives
     * 16.
     */
    public UiComponent() {
        paddingX = 10;
        paddingY = 20;
        spacing = 4;
        font = FormCanvas.defaultFont;
        smallFont = FormCanvas.boldFont;
        lineHeight = font.getHeight();
        selected = false;
        enabled = false;
        locked = false;
        visible = true;
        pressed = false;
        state = 0;
        rowSpacing = lineHeight + 2;
        lineSpacing = lineHeight + 2;
        rowHeight = lineHeight + 2;
        maxWidth = 150;
        needsRepaint = false;
    }

    protected abstract void updateLayout();

    public final boolean isFocused() {
        return focused;
    }

    public final boolean isHovered() {
        return hovered;
    }

    public abstract void onShow();

    public byte getType() {
        return 0;
    }

    public boolean isSelectable() {
        return false;
    }

    public String getLabel() {
        return null;
    }

    /**
     * Sets focused, not selected, and isFocused reports it.
     */
    public void setSelected(boolean flag) {
        focused = flag;
    }

    public final void setHovered(boolean flag) {
        hovered = flag;
    }

    public abstract void paint(Graphics g);

    public final boolean isLocked() {
        return false;
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Because onShow runs before needsRepaint is cleared, any repaint request raised inside onShow
     * is discarded.
     */
    public final void reset() {
        onShow();
        needsRepaint = false;
    }

    protected abstract void onKeyPressed(int keyCode);

    protected abstract void onKeyReleased(int keyCode);

    protected abstract void onKeyRepeated(int keyCode);

    public boolean isFocusable() {
        return false;
    }

    protected abstract void onPress(int x, int y);

    /**
     * Stores the position in colorX and cursorY, which all components share.
     */
    public static void setCursor(int x, int y) {
        colorX = x;
        cursorY = y;
    }

    /**
     * Splits text into lines no wider than width; the first line is shorter by indent.
     */
    public static Vector wrapText(String text, int width, int indent, Font textFont) {
        // Null text yields an empty list, never null.
        Vector lines = new Vector(1);
        if (text == null)
            return lines;
        try {
            // Without a newline this stays an empty array, so the else branch wraps the whole text
            // as one paragraph.
            String paragraphs[] = new String[0];
            // Each newline-separated paragraph is wrapped on its own, and its first line is again
            // narrowed by indent.
            if (text.indexOf("\n") != -1)
                paragraphs = split(text, "\n");
            if (paragraphs != null && paragraphs.length > 0) {
                for (int i = 0; i < paragraphs.length; i++) {
                    // Splitting on a single space turns each extra space in a run into an empty
                    // word, which becomes a bare space below.
                    String words[] = split(paragraphs[i], FormCanvas.spaceString);
                    String line = FormCanvas.emptyString;
                    int limit = width - indent;
                    for (int j = 0; j < words.length; j++) {
                        String word;
                        // Every word but the last keeps its trailing space, so the measured widths
                        // include the gap.
                        if (j < words.length - 1)
                            word = words[j] + FormCanvas.spaceString;
                        else
                            word = words[j];
                        if (textFont.stringWidth(line) + textFont.stringWidth(word) <= limit) {
                            line = line + word;
                        } else {
                            if (line.length() > 0) {
                                lines.addElement(line);
                                // Lines after the first may use the full width.
                                limit = width;
                                line = word;
                            }
                            // A word wider than the whole limit is cut by breakWord. It uses the
                            // full width if a line was already emitted, and otherwise applies
                            // indent for the first line.
                            if (textFont.stringWidth(word) > limit) {
                                if (limit == width) {
                                    breakWord(word, width, 0, textFont, lines);
                                } else {
                                    breakWord(word, width, indent, textFont, lines);
                                    limit = width;
                                }
                                // The last piece is taken back as the current line, so the
                                // following words can join it.
                                line = lines.lastElement().toString();
                                lines.removeElementAt(lines.size() - 1);
                            }
                        }
                    }

                    // Flushes the paragraph's last line.
                    if (line.length() > 0)
                        lines.addElement(line);
                }

            } else {
                // Packs the whole text the same way as the paragraph loop above.
                String words[] = split(text, FormCanvas.spaceString);
                String line = FormCanvas.emptyString;
                int limit = width - indent;
                for (int i = 0; i < words.length; i++) {
                    String word;
                    if (i < words.length - 1)
                        word = words[i] + FormCanvas.spaceString;
                    else
                        word = words[i];
                    if (textFont.stringWidth(line) + textFont.stringWidth(word) <= limit) {
                        line = line + word;
                    } else {
                        if (line.length() > 0) {
                            lines.addElement(line);
                            limit = width;
                            line = word;
                        }
                        if (textFont.stringWidth(word) > limit) {
                            if (limit == width) {
                                breakWord(word, width, 0, textFont, lines);
                            } else {
                                breakWord(word, width, indent, textFont, lines);
                                limit = width;
                            }
                            line = lines.lastElement().toString();
                            lines.removeElementAt(lines.size() - 1);
                        }
                    }
                }

                if (line.length() > 0)
                    lines.addElement(line);
            }
        } catch (Exception e) {
            // Any exception is printed, and the lines built so far are returned.
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Cuts word into pieces, appending them to pieces. The first may be width - indent - 6 px wide
     * and later ones width - 2. The scan starts from a guess based on the width of "WM". For example,
     * width = 100, indent = 0 and "WM" at 20 px give a limit of 94 and a first guess of 4 characters.
     */
    private static Vector breakWord(String word, int width, int indent, Font textFont, Vector pieces) {
        // width loses 2 px. The first limit loses indent and 4 px more.
        width -= 2;
        int limit = (width - indent) - 4;
        int guess = limit / textFont.stringWidth("WM");
        int pieceWidth = 0;
        String piece = FormCanvas.emptyString;
        // i is set to guess and never grows, so the loop runs while the remaining word is longer
        // than guess characters.
        for (int i = 0; i < word.length(); i = guess) {
            int end;
            // end grows from guess, and piece keeps the last prefix that stayed within limit. The
            // growth stops when a prefix goes over limit or comes within 4 px of it.
            for (end = guess; pieceWidth + 4 < limit; end++) {
                if (end > word.length())
                    break;
                pieceWidth = textFont.substringWidth(word, 0, end);
                if (pieceWidth > limit)
                    break;
                piece = word.substring(0, end);
            }

            pieceWidth = 0;
            // If the remaining word runs out before limit is reached, it is left whole and
            // appended after the loop.
            if (end > word.length())
                break;
            // The remainder restarts at end - 1, just after the prefix last stored in piece.
            // Pieces after the first may use the whole reduced width.
            word = word.substring(end - 1);
            pieces.addElement(piece);
            limit = width;
        }

        if (word.length() > 0)
            pieces.addElement(word);
        return pieces;
    }

    /**
     * With BOTTOM|LEFT anchors, each line's bottom edge sits at y + i1 + 2, and only the first
     * line is shifted right by indent. Lines are font height + 1 apart, so a height of 12 gives 13.
     * Returns y below the last line.
     */
    public static int drawLines(Graphics g, Vector lines, int indent, int x, int y, Font textFont, int color, int i1) {
        // i1 is read here, before it is reused as the loop counter.
        int baseline = i1 + 2;
        int lineStep = textFont.getHeight() + 1;
        g.setFont(textFont);
        g.setColor(color);
        for (i1 = 0; i1 < lines.size(); i1++) {
            String s = (String) lines.elementAt(i1);
            if (i1 == 0)
                g.drawString(s, x + indent, y + baseline, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString(s, x, y + baseline, Graphics.BOTTOM | Graphics.LEFT);
            // y advances one step per line, so n lines add n steps to the returned y.
            y += lineStep;
        }

        return y;
    }

    /**
     * Same as drawLines, but with offset and a fixed line step lineStep.
     */
    public static int drawLinesSpaced(Graphics g, Vector lines, int indent, int x, int y, Font textFont, int color, int offset, int lineStep) {
        // Unlike drawLines there is no extra 2 px: each line's bottom edge sits at y + offset, and
        // y moves by lineStep per line.
        g.setFont(textFont);
        g.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            if (i == 0)
                g.drawString(s, x + indent, y + offset, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString(s, x, y + offset, Graphics.BOTTOM | Graphics.LEFT);
            y += lineStep;
        }

        return y;
    }

    /**
     * Returns text unchanged if it fits in width px. Otherwise a prefix grows from a guess based on the
     * width of "Wi" until it comes within 4 px of the room left after the ellipsis and 2 px. For
     * example, width = 80 and a 10 px ellipsis leave 68 px.
     */
    public static String truncate(String text, int width, Font textFont) {
        if (text == null)
            return null;
        // Text that already fits is returned as the same string.
        if (textFont.stringWidth(text) <= width)
            return text;
        int room = (width - textFont.stringWidth(FormCanvas.ellipsisString)) - 2;
        // For example, room 68 and a "Wi" width of 12 px give a starting length of 5.
        int length = room / textFont.stringWidth("Wi");
        int prefixWidth = 0;
        String prefix = FormCanvas.emptyString;
        // i stays 0, so the loop ends only through the return. Each pass measures a prefix one
        // character longer.
        for (int i = 0; i < text.length(); length++) {
            // The check uses the width measured on the previous pass. The returned prefix is
            // therefore the first one measured at room - 4 or wider; with room 68, the first at 64
            // px or more.
            if (prefixWidth + 4 < room) {
                prefixWidth = textFont.substringWidth(text, 0, length);
                prefix = text.substring(0, length);
            } else
                return prefix + FormCanvas.ellipsisString;
        }

        return null;
    }

    public final int getRowHeight() {
        return rowHeight;
    }

    public final void setListener(ItemContainer itemcontainer) {
        listener = itemcontainer;
    }

    /**
     * Null text or a null separator gives null. Otherwise there is one more element than separator
     * matches: "a,,b" with "," gives "a", "" and "b", and a trailing separator adds an empty last
     * element.
     */
    public static String[] split(String text, String separator) {
        if (text == null || separator == null)
            return null;
        Vector parts = new Vector(1, 1);
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator)) {
            parts.addElement(text.substring(0, i));
            text = text.substring(i + separator.length());
        }

        // Adds the text after the last separator, or all of the text when none occurs.
        parts.addElement(text);
        String result[] = new String[parts.size()];
        if (parts.size() > 0) {
            for (int j = 0; j < parts.size(); j++)
                result[j] = (String) parts.elementAt(j);

        }
        return result;
    }
}
