package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of drawable items. The static colors are shared by every component, so changing one affects
 * everything painted afterwards.
 */
public abstract class UiComponent {

    public static int colorBackground;
    public static int colorFocusBackground;
    public static int colorShadow;
    public static int colorText;
    public static int colorX;
    public static int colorLight;
    public static int colorDisabled;
    public static int colorGray;
    public static int colorWhite;
    public static int colorDark;
    public Font font;
    public Font smallFont;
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
     * FormCanvas.defaultFont must be set before any component is built, since lineHeight comes
     * from it. The row and line steps are the height plus 2, so a 14 px font gives 16.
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
     * Sets the flag that isFocused returns.
     */
    public void setSelected(boolean flag) {
        focused = flag;
    }

    public final void setHovered(boolean flag) {
        hovered = flag;
    }

    public abstract void paint(Graphics g);

    /**
     * Returns false for every component, and being final no subclass can change it.
     */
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
     * onShow runs first, so any repaint request it makes is cleared right after.
     */
    public final void reset() {
        onShow();
        needsRepaint = false;
    }

    protected abstract void onKeyPressed(int i);

    protected abstract void onKeyReleased(int i);

    protected abstract void onKeyRepeated(int i);

    public boolean isFocusable() {
        return false;
    }

    protected abstract void onPress(int i, int j);

    /**
     * Both values are static and shared by all components.
     */
    public static void setCursor(int i, int j) {
        colorX = i;
        cursorY = j;
    }

    /**
     * Splits text into lines no wider than i; the first line is shorter by the indent j.
     */
    public static Vector wrapText(String s, int i, int j, Font font1) {
        // Null text gives an empty list.
        Vector vector = new Vector(1);
        if (s == null)
            return vector;
        try {
            String as[] = new String[0];
            // Each newline-separated paragraph is wrapped on its own, and its first line is again
            // narrowed by j.
            if (s.indexOf("\n") != -1)
                as = split(s, "\n");
            if (as != null && as.length > 0) {
                for (int j1 = 0; j1 < as.length; j1++) {
                    String as1[] = split(as[j1], FormCanvas.spaceString);
                    String s2 = FormCanvas.emptyString;
                    int i1 = i - j;
                    for (int j2 = 0; j2 < as1.length; j2++) {
                        String s1;
                        // Every word but the last keeps its trailing space, and widths are
                        // measured with it.
                        if (j2 < as1.length - 1)
                            s1 = as1[j2] + FormCanvas.spaceString;
                        else
                            s1 = as1[j2];
                        if (font1.stringWidth(s2) + font1.stringWidth(s1) <= i1) {
                            s2 = s2 + s1;
                        } else {
                            if (s2.length() > 0) {
                                vector.addElement(s2);
                                // Lines after the first may use the full width i.
                                i1 = i;
                                s2 = s1;
                            }
                            // A word wider than a whole line is cut by breakWord. Its last piece
                            // is taken back off the list to start the current line.
                            if (font1.stringWidth(s1) > i1) {
                                if (i1 == i) {
                                    breakWord(s1, i, 0, font1, vector);
                                } else {
                                    breakWord(s1, i, j, font1, vector);
                                    i1 = i;
                                }
                                s2 = vector.lastElement().toString();
                                vector.removeElementAt(vector.size() - 1);
                            }
                        }
                    }

                    if (s2.length() > 0)
                        vector.addElement(s2);
                }

            } else {
                // Same steps as above, for text without newlines.
                String as2[] = split(s, FormCanvas.spaceString);
                String s3 = FormCanvas.emptyString;
                int i1 = i - j;
                for (int k1 = 0; k1 < as2.length; k1++) {
                    String s4;
                    if (k1 < as2.length - 1)
                        s4 = as2[k1] + FormCanvas.spaceString;
                    else
                        s4 = as2[k1];
                    if (font1.stringWidth(s3) + font1.stringWidth(s4) <= i1) {
                        s3 = s3 + s4;
                    } else {
                        if (s3.length() > 0) {
                            vector.addElement(s3);
                            i1 = i;
                            s3 = s4;
                        }
                        if (font1.stringWidth(s4) > i1) {
                            if (i1 == i) {
                                breakWord(s4, i, 0, font1, vector);
                            } else {
                                breakWord(s4, i, j, font1, vector);
                                i1 = i;
                            }
                            s3 = vector.lastElement().toString();
                            vector.removeElementAt(vector.size() - 1);
                        }
                    }
                }

                if (s3.length() > 0)
                    vector.addElement(s3);
            }
        } catch (Exception _ex) {
            // Lines built before the exception are still returned.
            _ex.printStackTrace();
        }
        return vector;
    }

    /**
     * Cuts a word into pieces, appending them to vector. The first piece may be i - j - 6 px wide
     * and later ones i - 2. The scan starts from a guess based on the width of "WM". For example,
     * i = 100, j = 0 and "WM" at 20 px give a limit of 94 and a first guess of 4 characters.
     */
    private static Vector breakWord(String s, int i, int j, Font font1, Vector vector) {
        i -= 2;
        int k = (i - j) - 4;
        int l = k / font1.stringWidth("WM");
        int i1 = 0;
        String s1 = FormCanvas.emptyString;
        for (int j1 = 0; j1 < s.length(); j1 = l) {
            int k1;
            for (k1 = l; i1 + 4 < k; k1++) {
                if (k1 > s.length())
                    break;
                i1 = font1.substringWidth(s, 0, k1);
                if (i1 > k)
                    break;
                s1 = s.substring(0, k1);
            }

            i1 = 0;
            // Running past the end means the rest fits; it is added after the loop.
            if (k1 > s.length())
                break;
            s = s.substring(k1 - 1);
            vector.addElement(s1);
            k = i;
        }

        if (s.length() > 0)
            vector.addElement(s);
        return vector;
    }

    /**
     * With BOTTOM|LEFT anchors, each line's bottom edge sits at k + i1 + 2, and only the first
     * line is shifted right by i. Lines are font height + 1 apart, so a height of 12 gives 13.
     * Returns y below the last line.
     */
    public static int drawLines(Graphics g, Vector vector, int i, int j, int k, Font font1, int l, int i1) {
        int j1 = i1 + 2;
        int k1 = font1.getHeight() + 1;
        g.setFont(font1);
        g.setColor(l);
        for (i1 = 0; i1 < vector.size(); i1++) {
            String s = (String) vector.elementAt(i1);
            if (i1 == 0)
                g.drawString(s, j + i, k + j1, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString(s, j, k + j1, Graphics.BOTTOM | Graphics.LEFT);
            k += k1;
        }

        return k;
    }

    /**
     * Same as drawLines, but with offset i1 and a fixed line step j1.
     */
    public static int drawLinesSpaced(Graphics g, Vector vector, int i, int j, int k, Font font1, int l, int i1, int j1) {
        g.setFont(font1);
        g.setColor(l);
        for (int k1 = 0; k1 < vector.size(); k1++) {
            String s = (String) vector.elementAt(k1);
            if (k1 == 0)
                g.drawString(s, j + i, k + i1, Graphics.BOTTOM | Graphics.LEFT);
            else
                g.drawString(s, j, k + i1, Graphics.BOTTOM | Graphics.LEFT);
            k += j1;
        }

        return k;
    }

    /**
     * Returns s unchanged if it fits in i px. Otherwise a prefix grows from a guess based on the
     * width of "Wi" until it comes within 4 px of the room left after the ellipsis and 2 px. For
     * example, i = 80 and a 10 px ellipsis leave 68 px.
     */
    public static String truncate(String s, int i, Font font1) {
        if (s == null)
            return null;
        if (font1.stringWidth(s) <= i)
            return s;
        int j = (i - font1.stringWidth(FormCanvas.ellipsisString)) - 2;
        int k = j / font1.stringWidth("Wi");
        int l = 0;
        String s1 = FormCanvas.emptyString;
        for (int i1 = 0; i1 < s.length(); k++) {
            if (l + 4 < j) {
                l = font1.substringWidth(s, 0, k);
                s1 = s.substring(0, k);
            } else
                return s1 + FormCanvas.ellipsisString;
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
     * Null for null input. Text without the separator gives one element, and adjacent separators
     * give empty strings: "a,,b" split on "," gives "a", "", "b". The separator must be non-empty,
     * since an empty one is found at index 0 every time.
     */
    public static String[] split(String s, String s1) {
        if (s == null || s1 == null)
            return null;
        Vector vector = new Vector(1, 1);
        for (int i = s.indexOf(s1); i >= 0; i = s.indexOf(s1)) {
            vector.addElement(s.substring(0, i));
            s = s.substring(i + s1.length());
        }

        vector.addElement(s);
        String as[] = new String[vector.size()];
        if (vector.size() > 0) {
            for (int j = 0; j < vector.size(); j++)
                as[j] = (String) vector.elementAt(j);

        }
        return as;
    }
}
