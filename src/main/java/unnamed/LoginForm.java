/*
 * Shows a login form whose fields depend on the account type code in LoginInfo.value, and turns
 * its menu commands into calls on a LoginManager. load picks and fills the fields: it lazily
 * creates the server, port and secure items for "M" and the SSL box for "Y", "A" or "I", then
 * rebuilds the item list and the menu. showMenu chooses entries by whether a text field has focus
 * and, for simple logins, by the session's record position, and onMessage dispatches the chosen
 * entry. Before the session is asked to log in or to move between records, updateFlags copies the
 * checkbox states into loggedIn and sslEnabled, which the getters expose.
 */
package unnamed;

import com.raltelin.LoginManager;
import com.raltelin.UiController;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class LoginForm extends ItemContainer implements MessageHandler {
    private boolean loggedIn;
    private boolean sslEnabled;
    private Object protocol;
    private LoginManager session;
    private TextField hostField;
    private TextField portField;
    private TextField serverField;
    private TextField userField;
    private CheckItem secureBox;
    private CheckItem sslBox;
    private CheckItem rememberBox;
    private String returnScreen;
    private boolean fromMain;
    private boolean sslAvailable;
    private boolean isSimpleLogin;

    /**
     * The user and host fields and the remember box exist from construction; the other items are
     * created only by load. The remember box starts checked.
     */
    public LoginForm(LoginManager lm) {
        try {
            session = lm;
            userField = new TextField(Strings.userLabel, (byte) 1);
            hostField = new TextField(Strings.hostLabel, (byte) 2);
            userField.setMaxLength(1024);
            hostField.setMaxLength(1024);
            rememberBox = new CheckItem(Strings.rememberLabel);
            menu = new ScrollMenu(null);
            rememberBox.setPressed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method is to load requisite values when MailAccountForm is loaded.
     *
     * @param returennscreen return screen.
     * @param simpleLogin    true to offer the previous/next record entries in the menu
     * @param lInfo          values to fill the form with
     */
    public final void load(String returennscreen, boolean simpleLogin, LoginInfo lInfo) {
        isSimpleLogin = simpleLogin;
        sslAvailable = false;
        fromMain = false;

        // The server and port fields are created once and prefilled from ChatConfig only then, so
        // later "M" loads keep whatever they hold. The secure box, by contrast, is reset from
        // ChatConfig on every load.
        if (lInfo.value.equals("M")) {
            fromMain = true;

            if (serverField == null) {
                serverField = new TextField(Strings.serverLabel + "(" + Strings.serverHint + ")", (byte) 1);
                serverField.setText(ChatConfig.getJabberHost());
                portField = new TextField(Strings.portLabel, (byte) 3);
                portField.setText(ChatConfig.getPort());
                // The port field is eight "W" widths wide and takes at most five characters,
                // enough for 65535.
                portField.setWidth(FormCanvas.defaultFont.stringWidth("W") << 3);
                portField.setMaxLength(5);
            }

            if (secureBox == null) {
                secureBox = new CheckItem(Strings.secureLabel);
            }
            secureBox.setPressed(ChatConfig.isSecure());
        }

        // For "Y", "A" and "I" the SSL box is offered and set from lInfo.hidden.
        if (lInfo.value.equals("Y") || lInfo.value.equals("A") || lInfo.value.equals("I")) {
            if (sslBox == null) {
                sslBox = new CheckItem(Strings.sslLabel);
            }

            // The remember box takes lInfo.locked only when both the name and the label are
            // non-blank; otherwise it keeps its previous state.
            if (lInfo.name.trim().length() != 0 && lInfo.label.trim().length() != 0)
                rememberBox.setPressed(lInfo.locked);
            sslBox.setPressed(lInfo.hidden);
            sslAvailable = true;
        } else {
            if (lInfo.name.trim().length() != 0 && lInfo.label.trim().length() != 0)
                rememberBox.setPressed(lInfo.locked);
        }

        // A value counts as set when it is non-blank after trimming.
        boolean isNameSet = false, isLabelSet = false;

        if (!(lInfo.name.trim().equals("")))
            isNameSet = true;
        if (!(lInfo.label.trim().equals("")))
            isLabelSet = true;

        // An empty name prefills the provider's domain. A name of only spaces is neither empty nor
        // set, so it clears the field: "" gives "@hotmail.com" while "  " gives an empty field.
        if (lInfo.value.equals("H")) {
            if (lInfo.name.equals(""))
                setHotmailDomain();
            else if (isNameSet)
                userField.setText(lInfo.name);
            else
                userField.clear();
        } else if (lInfo.value.equals("M")) {
            if (lInfo.name.equals(""))
                setJabberDomain();
            else if (isNameSet)
                userField.setText(lInfo.name);
            else
                userField.clear();
        } else {
            if (isNameSet) {
                userField.setText(lInfo.name);
            } else {
                userField.clear();
            }
        }
        if (isLabelSet) {
            hostField.setText(lInfo.label);
        } else {
            hostField.clear();
        }
        userField.resetInputMode();
        hostField.resetInputMode();

        if (serverField != null)
            serverField.resetInputMode();

        // The type code is kept for submit, which chooses its defaults from it.
        protocol = lInfo.value;
        returnScreen = returennscreen;

        try {
            // Items are rebuilt in a fixed order: user, host, then server, port and secure for
            // "M", then remember, then SSL when offered. onShow selects by position in this order.
            clearItems();
            setTitle(returnScreen);

            addItem(userField);
            addItem(hostField);

            if (fromMain) {
                addItem(serverField);
                addItem(portField);
                addItem(secureBox);
            }
            addItem(rememberBox);

            if (sslAvailable) {
                addItem(sslBox);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showMenu();
    }

    public final Object getProtocol() {
        return protocol;
    }

    public final String getUser() {
        return userField.getLabel();
    }

    public final boolean isFromMain() {
        return fromMain;
    }

    /**
     * getServer, getPort and isSecure read items that exist only after an "M" load.
     */
    public final String getServer() {
        return serverField.getLabel();
    }

    public final String getPort() {
        return portField.getLabel();
    }

    public final boolean isSecure() {
        return secureBox.isPressed();
    }

    public final String getHost() {
        return hostField.getLabel();
    }

    /**
     * Snapshots the checkboxes; the && leaves sslBox unread, and sslEnabled false, when SSL was
     * not offered.
     */
    private void updateFlags() {
        loggedIn = rememberBox.isPressed();
        sslEnabled = sslAvailable && sslBox.isPressed();
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final boolean isSslEnabled() {
        return sslEnabled;
    }

    private void setHotmailDomain() {
        userField.setText("@hotmail.com");
        userField.scrollToStart(0);
    }

    private void setJabberDomain() {
        userField.setText("@jabber.org");
        userField.scrollToStart(0);
    }

    /**
     * Runs for the reset command. It empties the text fields, puts back the domain prefill for "H"
     * and "M", restores the "M" server, port and secure defaults, checks remember, unchecks SSL
     * and asks for a repaint.
     */
    public final void submit() {
        if (userField != null && userField.getLabel().length() > 0) {
            userField.clear();
        }

        if (hostField != null && hostField.getLabel().length() > 0) {
            hostField.clear();
        }

        if (protocol.equals("H")) {
            setHotmailDomain();
        } else if (protocol.equals("M")) {
            setJabberDomain();

            if (serverField != null && serverField.getLabel().length() > 0) {
                serverField.clear();
            }

            if (portField != null && portField.getLabel().length() > 0) {
                portField.clear();
            }

            serverField.setText("jabber.org");
            portField.setText("5222");
            secureBox.setPressed(ChatConfig.isSecure());
        }

        rememberBox.setPressed(true);

        if (sslAvailable) {
            sslBox.setPressed(false);
        }

        requestRepaint();
    }

    /**
     * Rebuilt whenever focus may have moved: the chars entry appears only while the user or host
     * field has focus. For simple logins, next is offered until the session reports the last
     * record, where login replaces it, and previous appears only when the session has one. Other
     * logins always get back, reset and login.
     */
    public final void showMenu() {
        menu.clearEntries();
        if (!userField.isFocused() && !hostField.isFocused()) {
            menu.clearEntries();
            if (isSimpleLogin) {
                if (!session.isLastRecord()) {
                    if (session.hasPreviousRecord()) {
                        menu.addEntry(Strings.previousCommand);
                    }
                    menu.addEntry(Strings.backCommand);
                    menu.addEntry(Strings.resetCommand);
                    menu.addEntry(Strings.nextCommand);
                } else {
                    if (session.hasPreviousRecord()) {
                        menu.addEntry(Strings.previousCommand);
                    }
                    menu.addEntry(Strings.backCommand);
                    menu.addEntry(Strings.resetCommand);
                    menu.addEntry(Strings.loginCommand);
                }
            } else {
                menu.addEntry(Strings.backCommand);
                menu.addEntry(Strings.resetCommand);
                menu.addEntry(Strings.loginCommand);
            }
        } else {
            if (isSimpleLogin) {
                if (session.isLastRecord()) {
                    if (session.hasPreviousRecord()) {
                        menu.addEntry(Strings.previousCommand);
                    }
                    menu.addEntry(Strings.backCommand);
                    menu.addEntry(Strings.resetCommand);
                    menu.addEntry(Strings.charsCommand);
                    menu.addEntry(Strings.loginCommand);
                } else {
                    if (session.hasPreviousRecord()) {
                        menu.addEntry(Strings.previousCommand);
                    }
                    menu.addEntry(Strings.backCommand);
                    menu.addEntry(Strings.resetCommand);
                    menu.addEntry(Strings.charsCommand);
                    menu.addEntry(Strings.nextCommand);
                }
            } else {
                menu.addEntry(Strings.backCommand);
                menu.addEntry(Strings.resetCommand);
                menu.addEntry(Strings.charsCommand);
                menu.addEntry(Strings.loginCommand);
            }
        }
        // attach registers this form as the menu's handler, so chosen entries arrive in onMessage.
        attach(menu, this);
    }

    /**
     * Drops the session, the fields and the menu after destroy; load and the getters dereference
     * these fields, so release ends the form's use.
     */
    public final void release() {
        session = null;
        protocol = null;
        destroy();
        userField = null;
        hostField = null;
        serverField = null;
        portField = null;
        sslBox = null;
        rememberBox = null;
        menu = null;
        returnScreen = null;
    }

    public final void onMessage(byte aEvent, String aAction,
                                byte aIndex, Vector aReserved) {
        int eventCode = aEvent;
        String actionName = aAction;
        String cmd;

        // Only event 1 is acted on; every other event returns at once.
        if (eventCode != 1) {
            return;
        }

        hostField.markEdited();

        // repaint followed by serviceRepaints makes the canvas finish pending painting before the
        // command runs.
        UiController.mainCanvas.repaint();
        UiController.mainCanvas.serviceRepaints();

        cmd = actionName;

        if (cmd.equals(Strings.loginCommand)) { // LOGIN
            if (userField.getLabel().indexOf("@") == 0) {
                userField.setText("");
            }

            updateFlags();
            session.submitLogin();
        } else if (cmd.equals(Strings.resetCommand)) { // Reset
            submit();
        } else if (cmd.equals(Strings.nextCommand)) { // forward
            // The flags are captured before validation, and the session moves to the next or
            // previous record only when validateLogin accepts.
            updateFlags();
            if (session.validateLogin()) {
                session.navigate(true);
            }
        } else if (cmd.equals(Strings.previousCommand)) { // backward
            updateFlags();
            if (session.validateLogin()) {
                session.navigate(false);
            }
        } else if (cmd.equals(Strings.backCommand)) { // back
            session.closeForm();
        } else if (cmd.equals(Strings.charsCommand)) { // chars
            // Opens text input over the canvas's special character set.
            UiController.mainCanvas.startTextInput(UiController.mainCanvas.specialChars, 1);
        }
    }

    /**
     * Empties the port field and selects item 3, which is the port field in the "M" layout of
     * user, host, server, port.
     */
    public final void onShow() {
        portField.clear();
        setSelectedIndex(3);
    }

    public final void onKeyPressed(int keyValue) {
        try {
            int gameAction = UiController.mainCanvas.getGameAction(keyValue);

            // Up and down refresh the menu, whose entries depend on which field has focus.
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.DOWN: {
                    showMenu();
                }
                return;
            }

            // On platforms named with a "sony" prefix, key code -11 acts as the back command, sent
            // through onMessage as event 1.
            if (ChatConfig.platform.startsWith("sony")) {
                if (keyValue == -11)
                    onMessage((byte) 1, Strings.backCommand,
                            (byte) 0, null);
            }
        } catch (Exception e) {
            System.out.println("exception in keypressEvents in loginUI : " + e.getMessage());
        }
    }
}
