/*
 * Shows a settings form for one list entry, with a colour choice list and three check boxes, and
 * reports the result to the host list. setup stores the entry and its current values, builds the
 * four items and attaches a two-entry menu. The menu's labels depend on whether the colour list is
 * focusable. Save reads the boxes, turns the colour index into a six-digit hex string and calls
 * host.applySettings. Back calls host.persist. Both then release the form, so setup must run again
 * before it is reused.
 */
package unnamed;

import java.util.Vector;

public final class ColorPickerForm
    extends ItemContainer
    implements MessageHandler {

    /**
     * Receives persist on Back and applySettings on Save; releaseResources sets it to null along
     * with every item reference.
     */
    private com.raltelin.CustomMessageList host;
    private Object target;
    private CheckItem showPublic, showAdded, showDenied;
    private ChoiceItem colorList;
    /**
     * These start as the values passed to setup and are replaced from the check boxes only when
     * Save is chosen.
     */
    private boolean publicOption, addedOption, deniedOption;

    /**
     * buildMenu empties and refills this menu, so items and menu entries exist only once setup has
     * run.
     */
    public ColorPickerForm(com.raltelin.CustomMessageList host) {
        this.host = host;
        menu = new ScrollMenu(null);
    }

    public final void setup(Object listEntry, String currentColor, boolean isPublic,
            boolean isAdded, boolean isDenied) {

        target = listEntry;
        publicOption = isPublic;
        addedOption  = isAdded;
        deniedOption = isDenied;

        showPublic = new CheckItem(Strings.SHOW_PUBLIC);
        showAdded  = new CheckItem(Strings.SHOW_ADDED);
        showDenied = new CheckItem(Strings.SHOW_DENIED);
        colorList  = new ChoiceItem(Strings.COLOR_LABEL, Strings.COLOR_NAMES);
        colorList.setIcons(ChatConfig.getColorSwatches());

        // Turns the entry's stored colour string into a list index; the Save switch maps the
        // chosen index back to a hex string.
        byte colorIndex = ChatConfig.parseColorIndex(currentColor);
        colorList.setSelectedIndex(colorIndex);
        showPublic.setPressed(publicOption);
        showAdded.setPressed(addedOption);
        showDenied.setPressed(deniedOption);

        // addItem rethrows failures unchecked; catching them here lets setup still reach
        // buildMenu, though the form may then lack items.
        try {
            setTitle(Strings.SETTINGS_TITLE);
            addItem(colorList);
            addItem(showPublic);
            addItem(showAdded);
            addItem(showDenied);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        buildMenu();
    }

    /**
     * While the colour list is focusable the menu offers Select and Cancel for the list, otherwise
     * Save and Back for the form; clearing first keeps repeated calls from stacking entries.
     */
    private void buildMenu() {
        menu.clearEntries();
        if (colorList.isFocusable()) {
            menu.addEntry(Strings.SELECT);
            menu.addEntry(Strings.CANCEL);
        } else {
            menu.addEntry(Strings.SAVE);
            menu.addEntry(Strings.BACK);
        }
        // Makes this form the menu's handler, and pushes the rebuilt menu to the canvas when the
        // container is attached.
        attach(menu, this);
    }

    private void releaseResources() {
        host = null;
        target = null;
        destroy();
        showPublic = null;
        showAdded = null;
        showDenied = null;
        colorList = null;
        menu = null;
    }

    /**
     * && binds tighter than ||, so the test reads (list focusable and game action 8) or the second
     * soft key; either case rebuilds the menu and stops.
     */
    public final void onKeyPressed(int key) {
        int action = com.raltelin.UiController.mainCanvas.getGameAction(key);
        if (colorList.isFocusable() && action == 8 || key == softKeyTwoCode) {
            buildMenu();
            return;
        }
        // On platforms whose name has this prefix, key code -11 acts as Back, persisting the entry
        // and releasing the form.
        if(ChatConfig.platform.startsWith("sony"))
            if(key == -11)
                onMessage((byte) 1, Strings.BACK, (byte)0, null);
    }

    public final void onMessage(byte msgType, String msgContent, byte senderInfo, Vector attachments) {

        // Only message type 1 is handled; branches match the menu label text, so these labels must
        // stay the same Strings constants used in buildMenu.
        if (msgType == 1) {
            if (msgContent.equals(Strings.BACK)) {
                host.persist(target);
                releaseResources();
            } else if (msgContent.equals(Strings.SAVE)) {
                publicOption = showPublic.isPressed();
                addedOption  = showAdded.isPressed();
                deniedOption = showDenied.isPressed();
                // Map the chosen list index to its RGB hex colour
                String color;
                // Example: index 2 gives "0000FF"; any index outside 0 to 9 takes the default, the
                // same "000000" as index 0.
                switch (colorList.getSelectedIndex()) {
                    case 0:
                        color = "000000";
                        break;
                    case 1:
                        color = "696969";
                        break;
                    case 2:
                        color = "0000FF";
                        break;
                    case 3:
                        color = "8B4513";
                        break;
                    case 4:
                        color = "00FF00";
                        break;
                    case 5:
                        color = "FF8C00";
                        break;
                    case 6:
                        color = "FF0000";
                        break;
                    case 7:
                        color = "C71585";
                        break;
                    case 8:
                        color = "FFFF00";
                        break;
                    case 9:
                        color = "FF00FF";
                        break;
                    default:
                        color = "000000";
                        break;
                }
                host.applySettings(target, publicOption, addedOption, deniedOption, color);
                releaseResources();
            } else if (msgContent.equals(Strings.SELECT)) {
                // Commits the highlighted list position as the selection before collapsing, then
                // rebuilds the menu for the new focus state.
                colorList.setSelectedIndex(colorList.getCurrentIndex());
                colorList.collapse();
                buildMenu();
            } else if (msgContent.equals(Strings.CANCEL)) {
                // Collapses only a focusable list; Cancel never changes the chosen colour.
                if (colorList.isFocusable()) colorList.collapse();
                buildMenu();
            }
        }
        requestRepaint();
    }
}
