/*
 * A single-line text entry item for a form canvas, with phone-keypad multi-tap input, caret
 * editing, horizontal scrolling and an optional label wrapped above a bordered box. Key events
 * arrive in onKeyRepeated; onKeyPressed overwrites with plain digits and hands every other key to
 * it. onKeyRepeated turns each code into an insertion, a deletion, a caret move, an input-mode
 * change or a forwarded key, then calls updateScroll. updateScroll keeps the visible slice between
 * viewStart and selectionEnd within maxWidth. paint, the scroll helpers and the setters all share
 * the cursor, viewStart and selectionEnd indices into text. In mode 2 the text is masked with
 * asterisks, and a WriterThread that shares the blinkAlive and notified flags through the static
 * accessors is woken after edits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sets and reads the layout and state fields it inherits from UiComponent (padding, rowSpacing,
 * maxWidth, font, dirty, enabled) instead of keeping its own copies.
 */
public final class TextField extends UiComponent {
    /**
     * lastKey, repeatCount and lastKeyTime hold the multi-tap state: the previous digit key, how
     * many times in a row it has been pressed, and when it was last pressed.
     */
    private short lastKey;
    private short repeatCount;
    private long lastKeyTime;
    private long lastClickTime;
    /**
     * inputMode 1 takes letters as stored, 2 upper-cases them and 3 takes only the last entry of
     * each key's array, which is its digit; paint also uses it to choose the indicator icon.
     */
    private short inputMode;
    /**
     * Shared by every instance and starts at 1. Enter, backspace and any raw character code set it
     * to 2, and nothing in this class sets it back. From then on the '#', '*' and digit branches
     * no longer match, so those keys are inserted as raw characters and the mode icon is hidden.
     */
    private static short keyState = 1;
    private char pendingChar;
    private StringBuffer text;
    /**
     * Index into text: the visible slice runs from viewStart up to selectionEnd, and the caret
     * sits at cursor, so paint draws the slice in two pieces split at cursor.
     */
    private short cursor;
    private short viewStart;
    private short selectionEnd;
    /**
     * When false in mode 2, the character just before the caret is drawn unmasked. Typing sets it
     * false; caret moves, deletions and markEdited set it true.
     */
    private boolean untouched;
    /**
     * blinkThread is started lazily by wakeBlinker in mode 2. blinkAlive and notified are exposed
     * to it through the static accessors, and updateLayout clears blinkAlive to stop it.
     */
    private Thread blinkThread;
    private boolean blinkAlive;
    private boolean notified;
    /**
     * The lowercased microedition.platform property; prefix matches on it choose how '#', '*' and
     * '0' behave.
     */
    public static final String platform;
    /**
     * The code last handled by onKeyRepeated, compared by the maxLength gate and by
     * shouldRestartBlink.
     */
    private int lastKeyCode;
    /**
     * Set by setSelected and cleared at the start of every onKeyRepeated call.
     */
    private boolean repaintPending;
    /**
     * Multi-tap character cycles, one per key; each ends with the key's own digit (or '0'), which
     * is the entry picked in digit input.
     */
    private static final char[] zeroKeyChars;
    private static final char[] plusKeyChars;
    private static final char[] symbolKeyChars;
    private static final char[] key2Chars;
    private static final char[] key3Chars;
    private static final char[] key4Chars;
    private static final char[] key5Chars;
    private static final char[] key6Chars;
    private static final char[] key7Chars;
    private static final char[] key8Chars;
    private static final char[] key9Chars;
    /**
     * 1 is plain text, 2 is masked with asterisks, and 3 starts in digit input and ignores '#' and
     * '*'.
     */
    private byte mode;
    private String label;
    private Vector wrappedLines;
    /**
     * maxLength defaults to 64. overflow records that an insertion was refused because the text
     * was full, which also blocks further repeats of the same key at the limit.
     */
    private int maxLength;
    private boolean overflow;
    
    /**
     * The label may be null, in which case only the box row is laid out. Mode 3 forces digit
     * input, and mode 2 starts with untouched set so no character is shown unmasked.
     */
    public TextField(final String label, final byte mode) {
        this.lastKey = 0;
        this.repeatCount = 0;
        this.lastKeyTime = 0L;
        this.lastClickTime = 0L;
        this.inputMode = 1;
        new String();
        this.text = new StringBuffer();
        this.cursor = 0;
        this.viewStart = 0;
        this.selectionEnd = 0;
        this.untouched = false;
        this.blinkAlive = false;
        this.notified = false;
        this.mode = 1;
        this.maxLength = 64;
        new String();
        this.state = 8;
        this.label = label;
        this.mode = mode;
        if (this.mode == 3) {
            this.inputMode = 3;
        }
        if (this.mode == 2) {
            this.untouched = true;
        }
        // Lays out the component right away so that rowHeight and lineSpacing are valid before the
        // first paint.
        this.onShow();
    }
    
    /**
     * Derives maxWidth and the row heights from the current screen size, wrapping the label only
     * when it is wider than the screen minus padding and the mode-icon width.
     */
    public final void onShow() {
        this.maxWidth = FormCanvas.screenWidth - ItemContainer.softKeyOneCode;
        if (this.label != null) {
            if (this.font.stringWidth(this.label) > FormCanvas.screenWidth - (this.paddingX + this.spacing + FormCanvas.toggleOffImage.getWidth())) {
                this.wrappedLines = wrapText(this.label, FormCanvas.screenWidth - (this.paddingX + this.spacing + FormCanvas.toggleOffImage.getWidth()), 0, this.font);
                // One row per wrapped label line, plus one for the box, plus 2 px. For example, 2
                // lines with rowSpacing 20 give 20 * 3 + 2 = 62.
                this.rowHeight = this.rowSpacing * (this.wrappedLines.size() + 1) + 2;
            }
            else {
                this.rowHeight = (this.rowSpacing << 1) + 2;
            }
        }
        else {
            this.rowHeight = this.rowSpacing + 2;
        }
        // lineSpacing marks the bottom edge of the component, which paint uses to place the mode
        // icon.
        this.lineSpacing = this.paddingY + this.rowHeight;
    }
    
    /**
     * Draws the label, then the box below it, then the visible text slice with a caret when
     * hovered. The local paddingY is moved down past the label rows, so the box always starts
     * under the label.
     */
    public final void paint(final Graphics graphics) {
        // An enabled flag of true means the field was torn down by updateLayout (which nulls
        // text), so nothing is drawn.
        if (this.enabled) {
            return;
        }
        graphics.setColor(0);
        graphics.setFont(this.font);
        int paddingY;
        if (this.label != null) {
            if (!this.dirty) {
                if (this.isFocused()) {
                    graphics.setColor(this.colorX);
                }
                else {
                    graphics.setColor(this.colorWhite);
                }
            }
            else {
                graphics.setColor(this.colorDisabled);
            }
            if (this.wrappedLines != null) {
                drawLines(graphics, this.wrappedLines, 0, this.paddingX + this.spacing, this.paddingY, this.font, graphics.getColor(), this.lineHeight);
                paddingY = this.paddingY + this.rowSpacing * this.wrappedLines.size();
            }
            else {
                graphics.setFont(this.font);
                // Anchor 36 is BOTTOM|LEFT, so the y value is the text's bottom edge, one row
                // below the top plus lineHeight and 2.
                graphics.drawString(this.label, this.paddingX + this.spacing, this.paddingY + this.lineHeight + 2, 36);
                paddingY = this.paddingY + this.rowSpacing;
            }
        }
        else {
            paddingY = this.paddingY;
        }
        // The background fill is skipped while isLocked() is true; the border below is drawn in
        // every case.
        if (!this.isLocked()) {
            graphics.setColor(this.colorBackground);
            graphics.fillRect(this.paddingX, paddingY, this.maxWidth, this.rowSpacing);
        }
        if (!this.dirty) {
            if (this.isFocused()) {
                graphics.setColor(this.colorX);
                graphics.drawRect(this.paddingX + 1, paddingY + 1, this.maxWidth - 2, this.rowSpacing - 2);
            }
            else {
                graphics.setColor(this.colorLight);
            }
        }
        else {
            graphics.setColor(this.colorDisabled);
        }
        graphics.drawRect(this.paddingX, paddingY, this.maxWidth, this.rowSpacing);
        if (!this.dirty) {
            graphics.setColor(0);
        }
        else {
            graphics.setColor(this.colorDisabled);
        }
        graphics.setFont(this.font);
        // The input-mode icon shows only while focused, enabled and before keyState has switched
        // to 2. The submenu icon marks mode 1, toggleOff mode 2 and toggleOn mode 3; anchor 40
        // (BOTTOM|RIGHT) pins it to the box's right edge.
        if (this.isFocused() && !this.dirty && TextField.keyState != 2) {
            Image image = FormCanvas.submenuIconImage;
            if (this.inputMode == 3) {
                image = FormCanvas.toggleOnImage;
            }
            else if (this.inputMode == 2) {
                image = FormCanvas.toggleOffImage;
            }
            graphics.drawImage(image, this.paddingX + this.maxWidth, this.lineSpacing - (FormCanvas.defaultFontHeight + 4), 40);
        }
        graphics.setColor(0);
        final int rowSpacing = this.rowSpacing;
        if (this.text.length() > 0) {
            try {
                final String s = this.text.toString();
                final StringBuffer sb = new StringBuffer(s);
                // Password fields show asterisks, except for the character just typed
                if (this.mode == 2) {
                    for (int length = sb.length(), i = 0; i < length; ++i) {
                        sb.setCharAt(i, '*');
                    }
                    // Un-masks only the character just before the caret, and only while untouched
                    // is false, meaning directly after a keystroke.
                    if (!this.untouched && this.cursor > 0) {
                        sb.setCharAt(this.cursor - 1, this.text.charAt(this.cursor - 1));
                    }
                }
                graphics.setColor(0);
                // The part before the caret runs from viewStart to cursor. Its measured width
                // gives caretX, where the 1-px caret bar goes and where the rest of the slice
                // continues, shifted 2 px when the caret is drawn.
                graphics.drawString(sb.toString().substring(this.viewStart, this.cursor), this.paddingX + this.spacing, paddingY + rowSpacing, 36);
                int caretX = this.paddingX + this.spacing + this.font.stringWidth(sb.toString().substring(this.viewStart, this.cursor));
                if (this.isHovered()) {
                    graphics.setColor(this.colorDark);
                    graphics.fillRect(caretX, paddingY + 2, 1, this.font.getHeight() + 1);
                    caretX += 2;
                }
                graphics.setColor(0);
                // Pulls cursor back to selectionEnd so that substring(cursor, selectionEnd) cannot
                // be given a start past its end.
                if (this.cursor > this.selectionEnd) {
                    this.cursor = this.selectionEnd;
                }
                graphics.drawString(sb.toString().substring(this.cursor, this.selectionEnd), caretX, paddingY + rowSpacing, 36);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            final int caretX = this.paddingX + this.spacing + 1;
            if (this.isHovered()) {
                graphics.setColor(this.colorDark);
                graphics.fillRect(caretX, paddingY + 2, 1, this.font.getHeight() + 1);
            }
        }
    }
    
    /**
     * The main key handler. Caret keys, delete keys, Enter and the keypad keys are decoded first
     * into an action code: 1 means delete before the caret, and 2 means insert pendingChar at the
     * caret. That action is then applied, the scroll window is updated and the key is forwarded to
     * the canvas. Input is ignored entirely while dirty is set.
     */
    public final void onKeyRepeated(int keyCode) {
        this.repaintPending = false;
        if (this.dirty) {
            return;
        }
        int action = 0;
        int gameAction = 0;
        try {
            try {
                gameAction = FormCanvas.currentCanvas.getGameAction(keyCode);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            String.valueOf(keyCode);
            String.valueOf(gameAction);
            // Negative codes are device keys, mapped through getGameAction: 2 is LEFT, 5 is RIGHT
            // and 8 is FIRE in MIDP's Canvas constants.
            if (keyCode < 0) {
                switch (gameAction) {
                    case 2: {
                        // The caret only steps left while it is inside the window. At the window's
                        // left edge the call to updateScroll(false) shifts the window left
                        // instead, so the next press can move again.
                        if (this.cursor > 0 && this.cursor - this.viewStart != 0) {
                            --this.cursor;
                        }
                        this.updateScroll(false);
                        // Any caret move sets untouched, so in mode 2 the last typed character
                        // becomes masked again.
                        if (!this.untouched) {
                            this.untouched = true;
                        }
                        this.lastKey = (short)keyCode;
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    case 8: {
                        FormCanvas.currentCanvas.forwardKey(keyCode);
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    case 5: {
                        // Mirrors the LEFT case: the caret steps right within the window, and at
                        // selectionEnd updateScroll(false) slides the window forward.
                        if (this.cursor < this.text.length() && this.cursor - this.selectionEnd != 0) {
                            ++this.cursor;
                        }
                        this.updateScroll(false);
                        if (!this.untouched) {
                            this.untouched = true;
                        }
                        this.lastKey = (short)keyCode;
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
            // When the text is full, every key except the delete codes -8, -204, 8 and 127 is
            // dropped. The one exception is a repeat of the previous key before overflow has been
            // set, so a multi-tap cycle can still change the last character at the limit.
            if (this.maxLength == this.text.length() && keyCode != -8 && keyCode != -204 && keyCode != 8 && keyCode != 127 && (keyCode != this.lastKeyCode || this.overflow)) {
                this.lastKeyCode = keyCode;
                return;
            }
            if (keyCode < 0) {
                // -8 and -204 are treated as device clear keys and mapped to deletion.
                if (keyCode == -8 || keyCode == -204) {
                    action = 1;
                    this.overflow = false;
                    if (!this.untouched) {
                        this.untouched = true;
                    }
                }
                else {
                    this.lastKeyCode = keyCode;
                    return;
                }
            }
            else {
                // 10 (line feed) is passed to the canvas rather than inserted, and it switches
                // keyState to 2.
                if (keyCode == 10) {
                    TextField.keyState = 2;
                    FormCanvas.currentCanvas.forwardKey(keyCode);
                    this.lastKeyCode = keyCode;
                    return;
                }
                if (keyCode == 8) {
                    action = 1;
                    this.overflow = false;
                    TextField.keyState = 2;
                }
                else if (keyCode == 35 && TextField.keyState == 1) {
                    if (this.mode == 3) {
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    if (TextField.platform.startsWith("nokia") || TextField.platform.startsWith("jbed")) {
                        ++this.inputMode;
                        if (this.inputMode > 3) {
                            this.inputMode = 1;
                        }
                        return;
                    }
                    if (TextField.platform.startsWith("sony") || TextField.platform.startsWith("samsung")) {
                        this.pendingChar = ' ';
                        action = 2;
                        this.lastKey = (short)keyCode;
                        if (this.text.length() >= this.maxLength) {
                            this.overflow = true;
                            return;
                        }
                    }
                    else if (TextField.platform.startsWith("j2me")) {
                        if (this.inputMode != 3) {
                            this.inputMode = 3;
                        }
                        else {
                            this.inputMode = 1;
                        }
                        return;
                    }
                }
                else if (keyCode == 42 && TextField.keyState == 1) {
                    if (TextField.platform.startsWith("nokia") || TextField.platform.startsWith("jbed")) {
                        FormCanvas.currentCanvas.startTextInput(FormCanvas.currentCanvas.specialChars, 1);
                    }
                    if (this.mode == 3) {
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    if (TextField.platform.startsWith("sony") || TextField.platform.startsWith("samsung")) {
                        ++this.inputMode;
                        if (this.inputMode > 3) {
                            this.inputMode = 1;
                        }
                        return;
                    }
                    if (TextField.platform.startsWith("j2me")) {
                        this.pendingChar = ' ';
                        action = 2;
                        this.lastKey = (short)keyCode;
                        if (this.text.length() >= this.maxLength) {
                            this.overflow = true;
                            return;
                        }
                    }
                }
                else if ((keyCode >= 48 && keyCode <= 57) && TextField.keyState == 1) {
                    int repeated = 0;
                    if (this.inputMode != 3) {
                        repeated = this.markRepeatKeyPress(keyCode);
                    }
                    // On j2me, '0' toggles between lower and upper case instead of typing, unless
                    // digit input is active.
                    if (TextField.platform.startsWith("j2me") && keyCode == 48 && this.inputMode != 3) {
                        ++this.inputMode;
                        if (this.inputMode > 2) {
                            this.inputMode = 1;
                        }
                        this.lastKeyCode = keyCode;
                        return;
                    }
                    char[] array = new char[1];
                    switch (keyCode) {
                        case 48: {
                            // '0' yields space then '0' on nokia or jbed, and '+' then '0'
                            // elsewhere.
                            array = ((!TextField.platform.startsWith("nokia") && !TextField.platform.startsWith("jbed")) ? TextField.plusKeyChars : TextField.zeroKeyChars);
                            break;
                        }
                        case 50: {
                            array = TextField.key2Chars;
                            break;
                        }
                        case 51: {
                            array = TextField.key3Chars;
                            break;
                        }
                        case 52: {
                            array = TextField.key4Chars;
                            break;
                        }
                        case 53: {
                            array = TextField.key5Chars;
                            break;
                        }
                        case 54: {
                            array = TextField.key6Chars;
                            break;
                        }
                        case 55: {
                            array = TextField.key7Chars;
                            break;
                        }
                        case 56: {
                            array = TextField.key8Chars;
                            break;
                        }
                        case 57: {
                            array = TextField.key9Chars;
                            break;
                        }
                        case 49: {
                            array = TextField.symbolKeyChars;
                            break;
                        }
                    }
                    // Wraps the cycle. For example, a fourth quick press of key 2 gives
                    // repeatCount 3 and '2', and a fifth resets it to 0 and 'a'.
                    if (this.repeatCount >= array.length) {
                        this.repeatCount = 0;
                    }
                    if (this.inputMode == 2 && (this.mode == 1 || this.mode == 2)) {
                        this.pendingChar = array[this.repeatCount];
                        this.pendingChar = String.valueOf(this.pendingChar).toUpperCase().charAt(0);
                    }
                    else {
                        // Digit input, whether from inputMode or from mode 3, always takes the
                        // array's last entry, which is the digit itself.
                        if (this.inputMode == 3 || this.mode == 3) {
                            this.repeatCount = (short)(array.length - 1);
                        }
                        this.pendingChar = array[this.repeatCount];
                    }
                    // Only a fresh character is refused at maxLength; a repeat replaces the
                    // existing character and cannot overflow.
                    if (repeated == 0 && this.text.length() >= this.maxLength) {
                        this.overflow = true;
                        return;
                    }
                    // Into empty text the character is appended directly and the indices are set
                    // to 1, leaving action at 0 so the shared insertion below does not add it a
                    // second time.
                    if (this.text.length() == 0) {
                        this.text.append(this.pendingChar);
                        this.cursor = 1;
                        this.selectionEnd = 1;
                    }
                    else if (repeated != 0) {
                        this.text.setCharAt(this.cursor - 1, this.pendingChar);
                        if (this.mode == 2) {
                            this.wakeBlinker();
                        }
                    }
                    else {
                        action = 2;
                    }
                }
                else if (keyCode != 63499) {
                    this.pendingChar = (char)keyCode;
                    TextField.keyState = 2;
                    action = 2;
                    if (this.text.length() >= this.maxLength) {
                        this.overflow = true;
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Deletion removes the character before the caret and shrinks the window end by one. When
        // the slice would otherwise fall below one character, viewStart is pulled back by one.
        // This path returns early, so untouched keeps the true value set above and the blinker is
        // not woken.
        if (action == 1) {
            if (this.text.length() != 0 && this.cursor > 0) {
                --this.selectionEnd;
                if (this.cursor - this.viewStart != 0) {
                    --this.cursor;
                    if (this.viewStart > 0 && this.cursor == this.selectionEnd && this.selectionEnd - this.viewStart < 1) {
                        --this.viewStart;
                    }
                }
                this.text.deleteCharAt(this.cursor);
                this.updateScroll(false);
                this.lastKeyCode = keyCode;
                FormCanvas.currentCanvas.forwardKey(keyCode);
                return;
            }
        }
        else if (action == 2) {
            this.text.insert(this.cursor, this.pendingChar);
            ++this.cursor;
            ++this.selectionEnd;
        }
        // Clearing untouched lets paint show the character just entered unmasked in mode 2.
        this.untouched = false;
        this.updateScroll(true);
        FormCanvas.currentCanvas.forwardKey(keyCode);
        if (this.mode == 2 && this.shouldRestartBlink(keyCode)) {
            this.wakeBlinker();
        }
        this.lastKeyCode = keyCode;
    }
    
    /**
     * Tracks multi-tap presses: returns 1 when the same key is pressed again within a second.
     */
    private int markRepeatKeyPress(final int keyCode) {
        // repeatCount is not bounded here; the caller wraps it at the length of the pressed key's
        // array.
        final long now = System.currentTimeMillis();
        int repeated;
        if (this.lastKey == keyCode && now - this.lastKeyTime < 1000L) {
            repeated = 1;
            ++this.repeatCount;
        }
        else {
            repeated = 0;
            this.repeatCount = 0;
        }
        this.lastKeyTime = now;
        this.lastKey = (short)keyCode;
        return repeated;
    }
    
    /**
     * True for a new key, or for the same key pressed again after at least a second.
     */
    private boolean shouldRestartBlink(final int keyCode) {
        // lastClickTime is only updated when the same key repeats, so the one-second gap is
        // measured between repeats of one key.
        if (keyCode != this.lastKeyCode) {
            return true;
        }
        final long now = System.currentTimeMillis();
        final boolean slow = now - this.lastClickTime >= 1000L;
        this.lastClickTime = now;
        return slow;
    }
    
    /**
     * Recomputes the visible window after a change. With afterEdit true it shrinks the window
     * until the text fits. Otherwise it handles a caret that has reached either edge of the window
     * by sliding the window by a fraction of its size.
     */
    protected final void updateScroll(final boolean afterEdit) {
        final short length = (short)this.text.length();
        // The clamps form an else-if chain, so each call corrects at most one negative index.
        if (this.cursor < 0) {
            this.cursor = 0;
        }
        else if (this.selectionEnd < 0) {
            this.selectionEnd = 0;
        }
        else if (this.viewStart < 0) {
            this.viewStart = 0;
        }
        this.font.stringWidth(String.valueOf(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd))) + "|");
        if (length > 0) {
            if (afterEdit) {
                // Once the text has grown past one character with the caret at 1, the window is
                // reset to start at 0.
                if (this.cursor == 1 && length > 1) {
                    this.viewStart = 0;
                }
                boolean cursorAtEnd = false;
                // The caret counts as at the end when it sits at selectionEnd or one before it. In
                // that case overflow is removed from the left by advancing viewStart; otherwise it
                // is trimmed from the right by lowering selectionEnd.
                if (this.cursor + 1 == this.selectionEnd || (this.cursor == this.selectionEnd && this.text.length() > 1)) {
                    cursorAtEnd = true;
                }
                StringBuffer text;
                // In mode 2 the width is measured on the masked string, asterisks plus the one
                // visible character, so scrolling matches what paint draws.
                if (this.mode == 2) {
                    text = new StringBuffer();
                    text.append(this.text.toString());
                    if (this.mode == 2) {
                        for (int count = text.length(), i = 0; i < count; ++i) {
                            text.setCharAt(i, '*');
                        }
                        if (!this.untouched && this.cursor > 0) {
                            text.setCharAt(this.cursor - 1, this.text.charAt(this.cursor - 1));
                        }
                    }
                }
                else {
                    text = this.text;
                }
                // Reserves one "|" for the caret and a margin of spacing on each side. The loop
                // also stops if the slice becomes empty. For example, typing at the end of long
                // text advances viewStart one character at a time until the slice fits.
                while (this.font.stringWidth(String.valueOf(text.toString().substring(this.viewStart, this.selectionEnd)) + "|") > this.maxWidth - (this.spacing << 1) && this.viewStart != this.selectionEnd) {
                    if (this.cursor != length && !cursorAtEnd) {
                        --this.selectionEnd;
                    }
                    else {
                        ++this.viewStart;
                    }
                }
                return;
            }
            // The caret has reached the window's right end: the window jumps forward by half its
            // length and is then widened again. For example, with a window from 4 to 10, step is
            // 3, viewStart becomes 7, and extendSelection grows selectionEnd while the slice still
            // fits.
            if (this.cursor == this.selectionEnd && this.cursor < length) {
                final short step = (short)((this.selectionEnd - this.viewStart) / 2);
                if (this.viewStart + step < length) {
                    this.viewStart += step;
                    this.extendSelection();
                }
            }
            else if (this.cursor == this.viewStart && this.cursor > 0) {
                final short step = (short)((this.selectionEnd - this.viewStart) / 3);
                if (this.viewStart - step > 0) {
                    if (step != 0 && step != 1) {
                        this.viewStart -= step;
                    }
                    else {
                        this.viewStart -= 3;
                        if (this.viewStart < 0) {
                            this.viewStart = 0;
                        }
                    }
                }
                else {
                    this.viewStart = 0;
                }
                // After moving left, the window end is trimmed until everything up to one before
                // selectionEnd, plus room for two caret marks, fits.
                while (this.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd - 1)) + "||") > this.maxWidth - (this.spacing << 1) && this.selectionEnd > 0 && (this.viewStart != 0 || this.selectionEnd != 0)) {
                    --this.selectionEnd;
                }
            }
            else {
                this.extendSelection();
            }
        }
    }
    
    /**
     * Grows selectionEnd one character at a time while the slice plus "||" is narrower than the
     * box's inner width, stopping at the end of the text.
     */
    private void extendSelection() {
        for (int length = this.text.length(); this.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd)) + "||") < this.maxWidth - (this.spacing << 1) && this.selectionEnd != length; ++this.selectionEnd) {}
    }
    
    /**
     * Releases are not used; all handling happens on press and repeat.
     */
    protected final void onKeyReleased(final int keyCode) {
    }
    
    /**
     * Returns at once when disabled or when the text is already at maxLength.
     */
    protected final void onKeyPressed(final int keyCode) {
        if (this.dirty || this.maxLength == this.text.length()) {
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            // A plain digit press overwrites the character just before the caret with the digit
            // itself. Outside nokia, '0' in digit input gives '+'. Nothing is written when the
            // caret is at 0.
            if (keyCode == 48 && this.inputMode == 3 && !TextField.platform.startsWith("nokia")) {
                this.pendingChar = '+';
            }
            else {
                this.pendingChar = (char)keyCode;
            }
            if (this.cursor > 0) {
                this.text.setCharAt(this.cursor - 1, this.pendingChar);
            }
            FormCanvas.currentCanvas.forwardKey(keyCode);
        }
        else {
            // All non-digit keys go through the full repeat handler.
            this.onKeyRepeated(keyCode);
        }
    }
    
    /**
     * Empties the text and resets every index and the overflow flag, then asks the listener for a
     * repaint.
     */
    public final void clear() {
        try {
            if (this.text != null) {
                this.text.delete(0, this.text.length());
            }
            this.cursor = 0;
            this.viewStart = 0;
            this.selectionEnd = 0;
            this.overflow = false;
            // Zeroing lastKeyTime makes sure the next digit press starts a fresh multi-tap cycle
            // rather than overwriting.
            this.lastKeyTime = 0L;
            if (this.listener != null) {
                this.listener.requestRepaint();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only acts in mode 2. If the blink thread exists it is notified under its own monitor, with
     * notified cleared first; otherwise a new WriterThread for this field is created and started.
     */
    public final void wakeBlinker() {
        if (this.mode != 2) {
            return;
        }
        if (this.blinkThread != null) {
            try {
                synchronized (this.blinkThread) {
                    this.notified = false;
                    this.blinkThread.notify();
                }
            }
            catch (Exception ex) {}
        }
        else {
            (this.blinkThread = new WriterThread(this)).start();
        }
    }
    
    /**
     * Repositions the component at the given top-left corner and recomputes its height. The
     * formula matches onShow: label rows plus one box row plus 2 px.
     */
    public final void onPress(final int paddingX, final int paddingY) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        if (this.wrappedLines != null) {
            this.rowHeight = this.rowSpacing * (this.wrappedLines.size() + 1) + 2;
        }
        else if (this.label != null) {
            this.rowHeight = (this.rowSpacing << 1) + 2;
        }
        else {
            this.rowHeight = this.rowSpacing + 2;
        }
        this.lineSpacing = this.paddingY + this.rowHeight;
        this.needsRepaint = true;
    }
    
    /**
     * A new limit is not applied to existing text; longer text stays as it is.
     */
    public final void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }
    
    public final int getMaxLength() {
        return this.maxLength;
    }
    
    /**
     * Replaces the text and places the caret and window end at its end. viewStart then advances
     * until the tail fits, leaving 8 px more margin than updateScroll does.
     */
    public final void setText(final String s) {
        if (s.equals(FormCanvas.emptyString)) {
            this.clear();
            return;
        }
        this.viewStart = 0;
        this.text = null;
        this.text = new StringBuffer(s);
        this.viewStart = 0;
        this.selectionEnd = (this.cursor = (short)s.length());
        // Scroll so the end of the text is visible, with 8 px to spare beyond the caret room. s
        // must not be null; strings equal to FormCanvas.emptyString go through clear().
        while (this.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd - 1)) + "||") > this.maxWidth - (this.spacing << 1) - 8 && this.selectionEnd > 0) {
            ++this.viewStart;
        }
    }
    
    /**
     * Replaces the text but keeps the given viewStart; cursor is not changed. When the whole text
     * is too wide, selectionEnd is set by counting characters from viewStart while they fit with
     * "||" and the 8 px margin. For example, with viewStart 5 and room for 12 characters,
     * selectionEnd becomes 17.
     */
    public final void setTextScrolled(final String s, final short viewStart) {
        if (s.equals(FormCanvas.emptyString)) {
            this.clear();
            return;
        }
        this.viewStart = viewStart;
        this.text = new StringBuffer(s);
        if (this.font.stringWidth(this.text.toString()) > this.maxWidth - (this.spacing << 1) - 8) {
            short count = 0;
            while (this.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.viewStart + count)) + "||") < this.maxWidth - (this.spacing << 1) - 8 && this.viewStart + count < this.text.length()) {
                ++count;
            }
            this.selectionEnd = (short)(this.viewStart + count);
        }
        else {
            this.selectionEnd = (short)this.text.length();
        }
    }
    
    /**
     * Unlike onShow, this always wraps the label, so wrappedLines is non-null afterwards and paint
     * takes the multi-line path. The listener is then told to mark the layout dirty.
     */
    public final void setLabel(final String label) {
        this.label = label;
        this.wrappedLines = wrapText(label, FormCanvas.screenWidth - (this.paddingX + this.spacing + FormCanvas.toggleOffImage.getWidth()), 0, this.font);
        this.rowHeight = this.rowSpacing * (this.wrappedLines.size() + 1) + 2;
        this.lineSpacing = this.paddingY + this.rowHeight;
        if (this.listener != null) {
            this.listener.markDirty();
        }
    }
    
    /**
     * Returns the typed text, not the label.
     */
    public final String getLabel() {
        return this.text.toString();
    }
    
    /**
     * A true value in dirty makes paint use the disabled colour and makes both key handlers ignore
     * input; it also hides the component.
     */
    public final void setActive(final boolean dirty) {
        this.dirty = dirty;
        this.setVisible(!dirty);
    }
    
    /**
     * Moves the caret and window start to 0, trims the window end so the slice fits, and then lets
     * updateScroll(false) settle the window. The argument is not read.
     */
    public final void scrollToStart(final int position) {
        this.cursor = (this.viewStart = 0);
        if (this.text.length() == 0) {
            return;
        }
        while (this.font.stringWidth(String.valueOf(this.text.toString().substring(this.viewStart, this.selectionEnd - 1)) + "||") > this.maxWidth - (this.spacing << 1) && this.selectionEnd > 0) {
            --this.selectionEnd;
        }
        this.updateScroll(false);
    }
    
    public final boolean isActive() {
        return this.dirty;
    }
    
    public final void setWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }
    
    /**
     * In digit input only '+' is accepted; in the other modes any character is accepted. In both
     * cases nothing is added once maxLength is reached.
     */
    public final void insertChar(final char c) {
        if (this.inputMode == 3 && this.text.length() < this.maxLength) {
            if (c == '+') {
                this.text.insert(this.cursor, c);
                ++this.cursor;
                ++this.selectionEnd;
                this.updateScroll(true);
            }
        }
        else if (this.text.length() < this.maxLength) {
            this.text.insert(this.cursor, c);
            ++this.cursor;
            ++this.selectionEnd;
            this.updateScroll(true);
        }
    }
    
    /**
     * Sets untouched, so in mode 2 the character before the caret is masked again.
     */
    public final void markEdited() {
        this.untouched = true;
    }
    
    public final byte getMode() {
        return this.mode;
    }
    
    /**
     * Tears the field down. enabled set to true makes paint return early, text is released, and in
     * mode 2 blinkAlive is cleared and the blink thread notified so it can observe the change. The
     * wrapped label lines are dropped as well.
     */
    public final void updateLayout() {
        this.enabled = true;
        this.text = null;
        if (this.blinkThread != null && this.mode == 2) {
            this.blinkAlive = false;
            if (this.blinkThread != null) {
                try {
                    synchronized (this.blinkThread) {
                        this.blinkThread.notify();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.blinkThread = null;
        }
        this.blinkThread = null;
        if (this.wrappedLines != null) {
            this.wrappedLines.removeAllElements();
        }
        this.wrappedLines = null;
    }
    
    public final void resetInputMode() {
        this.inputMode = 1;
    }
    
    public final short getCursor() {
        return this.cursor;
    }
    
    /**
     * Sets the caret without checking it against the text or the window; paint only clamps it down
     * to selectionEnd.
     */
    public final void setCursor(final short cursor) {
        this.cursor = cursor;
    }
    
    public final short getViewStart() {
        return this.viewStart;
    }
    
    public final short getInputMode() {
        return this.inputMode;
    }
    
    public final int getViewStartInt() {
        return this.viewStart;
    }
    
    public final int getSelectionEnd() {
        return this.selectionEnd;
    }
    
    /**
     * Marks a repaint as pending whenever the selection state changes.
     */
    public final void setSelected(final boolean selected) {
        super.setSelected(selected);
        this.repaintPending = true;
    }
    
    /**
     * Static accessors giving the blink thread access to the private flags. The setters return the
     * value they assign.
     */
    static boolean markUntouched(final TextField textField) {
        return textField.untouched = true;
    }
    
    static boolean markBlinkAlive(final TextField textField) {
        return textField.blinkAlive = true;
    }
    
    static boolean isBlinkAlive(final TextField textField) {
        return textField.blinkAlive;
    }
    
    static boolean isNotified(final TextField textField) {
        return textField.notified;
    }
    
    static boolean setNotified(final TextField textField, final boolean notified) {
        return textField.notified = notified;
    }
    
    static {
        // The platform string is read once for all fields. toLowerCase is called on the property
        // value directly, so the class relies on microedition.platform being set.
        platform = System.getProperty("microedition.platform").toLowerCase();
        zeroKeyChars = new char[] { ' ', '0' };
        plusKeyChars = new char[] { '+', '0' };
        symbolKeyChars = new char[] { '.', '@', '-', '_', ',', '\'', '?', '!', '\"', '(', ')', '/', ':', ';', '+', '&', '%', '*', '=', '<', '>', '?', '$', '?', '[', ']', '{', '}', '\\', '~', '^', '#', '|', '1' };
        key2Chars = new char[] { 'a', 'b', 'c', '2' };
        key3Chars = new char[] { 'd', 'e', 'f', '3' };
        key4Chars = new char[] { 'g', 'h', 'i', '4' };
        key5Chars = new char[] { 'j', 'k', 'l', '5' };
        key6Chars = new char[] { 'm', 'n', 'o', '6' };
        key7Chars = new char[] { 'p', 'q', 'r', 's', '7' };
        key8Chars = new char[] { 't', 'u', 'v', '8' };
        key9Chars = new char[] { 'w', 'x', 'y', 'z', '9' };
        final char[] dotStarChars = { '.', '*' };
        final char[] spaceHashChars = { ' ', '#' };
    }
}
