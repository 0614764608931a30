/*
 * Shows one chat conversation and handles typing, sending and its menu. The conversation is either
 * one-to-one (targetMode 0, routed to a BuzzRegistry) or a group (targetMode 1, routed to a
 * ConversationManager). The expected call order is: the constructor builds the ChatBox and
 * TextField, bindTarget sets the mode and builds the menu, then setMessageData, setFlags and
 * setBanner fill the state that refresh lays out. Keys reach onKeyPressed, which either submits or
 * updates the shared dirty/sent/sendPending flags and the TickThread timers; checkTyping turns
 * those flags into typing events via notifyChange. Menu commands arrive in onMessage by string
 * match, and release drops everything.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One window made of a ChatBox with the history over a TextField capped at 500 characters, plus
 * the inherited ScrollMenu; which menu entries and send paths apply depends on targetMode.
 */
public final class MessageComposer extends ItemContainer
  implements MessageHandler
{
  /**
   * Set only in mode 0; notifyChange tests it for null, so a window bound in mode 1 never posts
   * typing events.
   */
  private com.raltelin.BuzzRegistry chatListener;
  /**
   * Set only in mode 1; the refresh and load commands dereference it directly.
   */
  private com.raltelin.ConversationManager groupListener;
  /**
   * 0 means one-to-one and 1 means group; any other value makes most mode branches do nothing.
   */
  private int targetMode;
  /**
   * Made fresh for each burst of typing in startSendTimer (3000 ms) and stopped by stopTimers and
   * release.
   */
  private TickThread sendTimer;
  /**
   * Mirrors the panel badge last set by setSendEnabled or toggleSend.
   */
  private boolean toggled;
  /**
   * Holds a badge request that arrived while retryTimer was already running; toggleSend consumes
   * it.
   */
  private boolean pendingToggle;
  /**
   * True when a key was typed since the last checkTyping; checkTyping shifts it into sent and
   * clears it.
   */
  private boolean dirty;
  /**
   * True while a typing burst is open; it blocks a second "started" event until stopTimers clears
   * it.
   */
  private boolean sendPending;
  private boolean sent;
  /**
   * messageQueue size seen by the previous checkTyping, used only when ChatConfig.logging is set.
   */
  private int lastCount;
  /**
   * 4000 ms timer started by setSendEnabled, only for recipient type "H".
   */
  private TickThread retryTimer;
  /**
   * Fetched lazily from UiController notifications and shared by post, setHandler and the color
   * command.
   */
  private com.raltelin.CustomMessageList handler;
  private String header;
  private String subtitle;
  private String recipientId;
  private String footer;
  private String targetId;
  private String label;
  private String hint;
  private Object context;
  private Object recipientType;
  private boolean replyAllowed;
  private boolean flagB;
  private boolean flagC;
  private String extra;
  private Image icon;
  private String banner;
  private boolean locked;
  /**
   * Obtained lazily from UiController.getTicker the first time logging-mode input needs it.
   */
  private TextInputScreen messageQueue;
  private ChatBox contentPanel;
  private TextField inputField;
  /**
   * Text handed to the external input screen: the field text minus its last character.
   */
  private String pendingText;

  /**
   * The icon field is still null here, so the panel starts without an icon until setBanner
   * supplies one. Any exception is swallowed, which can leave fields unset.
   */
  public MessageComposer()
  {
    try
    {
      this.contentPanel = new ChatBox(null, null, null, this.icon, (byte)0);
      this.contentPanel.setAltPrefix(Icons.defaultAltPrefix);
      this.contentPanel.setBadge(Icons.messageIcon);

      this.inputField = new TextField(null, (byte)1);
      this.inputField.setWidth(com.raltelin.UiController.mainCanvas.getWidth() - 3);
      this.inputField.setMaxLength(500);

      // Sizes the panel to the canvas width minus 3 and to the screen height minus one input row
      // and 5 pixels. For example, width 240, screenHeight 320 and rowHeight 20 give 237 by 295.
      this.contentPanel.resize(com.raltelin.UiController.mainCanvas.getWidth() - 3, FormCanvas.screenHeight - this.inputField.rowHeight - 5);
      // buildMenu writes into this inherited menu, so the constructor must have succeeded before
      // bindTarget runs.
      this.menu = new ScrollMenu(null);
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * A target of the wrong type throws ClassCastException, which is swallowed, so the menu is not
   * built for that call.
   */
  public final void bindTarget(Object target, int mode)
  {
    try
    {
      this.targetMode = mode;
      if (this.targetMode == 0)
        this.chatListener = ((com.raltelin.BuzzRegistry)target);
      else if (this.targetMode == 1)
        this.groupListener = ((com.raltelin.ConversationManager)target);
      // Must follow setting targetMode, since the menu content depends on it.
      buildMenu();
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Rebuilds the item list on every call: the panel goes in at index 0 and the field at index 1,
   * which is the order that every setSelectedIndex(1) in this class relies on.
   */
  public final void refresh()
  {
    try
    {
      clearItems();
      setTitle((String)null);
      
      updateSendButton();

      // Stays empty for a mode other than 0 or 1.
      String panelLabel = "";
      if (this.targetMode == 0)
      {
        panelLabel = this.header;
        this.contentPanel.setDisplayMode((byte)0);
      }
      else if (this.targetMode == 1)
      {
        panelLabel = this.subtitle;
        this.contentPanel.setDisplayMode((byte)1);
      }
      addItem(this.contentPanel);
      addItem(this.inputField);
      
      // Overwrites the alt prefix the constructor took from Icons.defaultAltPrefix with the header
      // (mode 0) or subtitle (mode 1).
      this.contentPanel.setAltPrefix(panelLabel);
      this.contentPanel.setPrefix(this.footer);
      this.contentPanel.setLabel(panelLabel);
      this.contentPanel.onPress(1, 1);
      
      // Uses the same geometry as the constructor and onSizeChanged, so the layout follows the
      // current canvas width.
      this.contentPanel.resize(com.raltelin.UiController.mainCanvas.getWidth() - 3, FormCanvas.screenHeight - this.inputField.rowHeight - 5);
      
      this.inputField.setWidth(com.raltelin.UiController.mainCanvas.getWidth() - 3);
      // The field's offset is derived from the panel's lineSpacing, so the panel must be
      // configured before this line.
      this.inputField.onPress(1, this.contentPanel.lineSpacing + 2);

      // Focus goes to the input field unless the user had the panel selected.
      if (!this.contentPanel.isSelected())
        setSelectedIndex(1);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Turns the panel's left-selected flag on only when more than one session exists: a count of 2
   * gives true, while 1 or 0 gives false.
   */
  public final void updateSendButton()
  {
    if (com.raltelin.UiController.instance.getSessionCount() > 1)
    {
      this.contentPanel.setLeftSelected(true);
    }
    else
    {
      this.contentPanel.setLeftSelected(false);
    }
  }

  /**
   * Appends the lines, then restores a draft saved earlier through setStatusText. Clearing the
   * hint afterwards means the draft comes back only once. setSendEnabled dereferences
   * recipientType in mode 0, so setMessageData must have run first; otherwise the Throwable is
   * printed.
   */
  public final void loadMessages(Vector messages)
  {
    try
    {
      if (messages != null)
        this.contentPanel.appendLines(messages);
      String text;
      if ((text = com.raltelin.UiController.instance.getActiveWindow().getHint()) != null)
      {
        this.inputField.setText(text);
        setStatusText("");
      }
      setSendEnabled(false);
      requestRepaint();
      return;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Passes the three strings to the panel's wrapText and returns its Vector unchanged.
   */
  public final Vector search(String first, String second, String third)
  {
    return this.contentPanel.wrapText(first, second, third);
  }

  public final String getContentText()
  {
    return this.contentPanel.getLeftPrefix();
  }

  public final String getFooterText()
  {
    return this.contentPanel.getRightPrefix();
  }

  /**
   * Accepts the addition only while the combined length stays at most 500, matching setMaxLength.
   * For example, 495 existing characters plus 5 gives 500 and is accepted, while plus 6 gives 501
   * and shows tooLongMessage instead. A null text throws, and the exception is swallowed.
   */
  public final void appendInput(String text)
  {
    try
    {
      if (this.inputField.getLabel().length() + text.length() < 501)
      {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(this.inputField.getLabel()).append(text);
        this.inputField.setText(buffer.toString());
        requestRepaint();
      }
      else
      {
        com.raltelin.UiController.instance.showInfo(Strings.tooLongMessage);
      }
      return;
    }
    catch (Exception e)
    {
    }
  }

  public final TextField getInputField()
  {
    return this.inputField;
  }

  /**
   * While locked, this returns before the field is cleared, so the typed text survives.
   */
  public final void submit()
  {
    if (this.locked)
      return;

    this.dirty = false;

    String text = this.inputField.getLabel();
    // The field is cleared before the blank check, so input made only of whitespace is discarded
    // without being sent.
    this.inputField.clear();
    if ((text == null) || (text.trim().length() <= 0))
      return;
    int mode = this.targetMode;
    String content = text;
    int m = mode;
    MessageComposer self = this;
    // Mode 0 addresses the recipient by type and id, and mode 1 addresses it by the group context;
    // both carry the flags and extra stored by setFlags.
    if (m == 0)
      self.chatListener.showStyled(self.recipientType, self.recipientId, content, self.replyAllowed, self.flagB, self.flagC, self.extra);
    else if (m == 1)
      self.groupListener.showMessage(self.context, content, self.replyAllowed, self.flagB, self.flagC, self.extra);
  }

  /**
   * Builds a new CustomListUI over the shared handler list on each call, loads default entries for
   * the target into it, and shows it.
   */
  public final void post(Object target)
  {
    if (this.handler == null)
      this.handler = com.raltelin.UiController.instance.getNotifications();
    com.raltelin.CustomMessageList list = this.handler;
    CustomListUI listUi;
    (listUi = new CustomListUI(list, (byte)21)).loadDefaultEntries(target);
    com.raltelin.UiController.instance.showScreen(listUi);
  }

  /**
   * Does not replace the handler; it loads messages for the target into the lazily fetched
   * handler.
   */
  public final void setHandler(Object target)
  {
    if (this.handler == null)
      this.handler = com.raltelin.UiController.instance.getNotifications();
    this.handler.loadMessages(target);
  }

  public final String getInputText()
  {
    return this.inputField.getLabel();
  }

  /**
   * Only mode 0 reacts. The badge follows enabled at once. For "H" recipients, a call made while
   * no retry timer exists clears pendingToggle and starts a 4000 ms timer. A call made while that
   * timer exists keeps enabled in pendingToggle: for example, true then true gives the badge on,
   * the timer started and pendingToggle true.
   */
  public final void setSendEnabled(boolean enabled)
  {
    if (this.targetMode == 0)
    {
      this.toggled = enabled;
      this.contentPanel.setHasBadge(this.toggled);
      requestRepaint();
      if (this.recipientType.toString().equals("H"))
      {
        this.pendingToggle = enabled;
        if (this.retryTimer == null)
        {
          this.pendingToggle = false;
          this.retryTimer = new TickThread(this, 4000, false);
          this.retryTimer.start();
        }
      }
    }
  }

  /**
   * Consumes pendingToggle: if it is set, the badge turns on and the flag clears; otherwise the
   * badge turns off. So a later call with no request waiting always clears the badge.
   */
  public final void toggleSend()
  {
    if (this.targetMode == 0)
    {
      if (this.pendingToggle)
      {
        this.toggled = true;
        this.contentPanel.setHasBadge(this.toggled);
        this.pendingToggle = false;
      }
      else
      {
        this.toggled = false;
        this.contentPanel.setHasBadge(this.toggled);
      }
      requestRepaint();
    }
  }

  /**
   * Compares this check with the previous one through sent (the previous dirty) and dirty (keys
   * since then), then shifts dirty into sent and clears dirty.
   */
  public final void checkTyping()
  {
    if (ChatConfig.logging)
    {
      // With ChatConfig.logging set, keystrokes are not seen here, so dirty is derived from growth
      // of messageQueue. For example, size 7 with lastCount 5 gives dirty true, and lastCount
      // becomes 7.
      int size = this.messageQueue.size();
      // With ChatConfig.logging set, keystrokes go to an external screen, so growth of
      // messageQueue stands in for typing.
      this.dirty = (size - this.lastCount > 0);
      this.lastCount = size;
    }
    MessageComposer self = this;
    boolean prevSent = self.sent;
    boolean prevDirty = self.dirty;
    self.sent = self.dirty;
    self.dirty = false;

    // 0: nothing to report, 1: typing started, 2: typing stopped
    int action;
    // For example, prevSent false with prevDirty true gives 1, and prevSent true with prevDirty
    // false gives 2 for type "Y" but 0 for "H". Both true gives 0, except for "H" and "Y", which
    // fall through to 1 and so repeat "started". Two quiet checks in a row report "stopped" at
    // most once, because the second has both values false.
    if ((prevSent) && (prevDirty) && ((!self.recipientType.toString().equals("H")) && (!self.recipientType.toString().equals("Y"))))
      action = 0;
    else if (!prevSent && !prevDirty)
      action = 0;
    else if (prevSent && !prevDirty && self.recipientType.toString().equals("H"))
      action = 0;
    else if (prevDirty)
      action = 1;
    else
      action = 2;

    if (action == 0)
      return;
    if (action == 1)
    {
      notifyChange(true);
    }
    else if (action == 2)
    {
      notifyChange(false);
    }
  }

  /**
   * Posts event 54 with the recipient type, the id and a BooleanHolder carrying the state; nothing
   * is posted unless chatListener is set.
   */
  private void notifyChange(boolean state)
  {
    if (this.chatListener != null)
    {
      Object recipient = this.recipientType;
      String id = this.recipientId;
      com.raltelin.UiController.instance.postEvent((byte)54, new Object[] { recipient, id, new BooleanHolder(state) });
    }
  }

  /**
   * dirty is set first so that, during an open burst, the next checkTyping still sees typing.
   */
  private void startSendTimer()
  {
    this.dirty = true;
    // Only the first key of a burst reports "started" and restarts the timer.
    if (!this.sendPending)
    {
      this.sendPending = true;
      notifyChange(true);
      // The old timer is asked to stop and dropped before a new one is made, so this object keeps
      // a reference to one send timer at most.
      if (this.sendTimer != null)
      {
        this.sendTimer.requestStop();
        this.sendTimer = null;
      }
      this.sendTimer = new TickThread(this, 3000, true);
      this.sendTimer.start();
      // Setting sent true and dirty false means the next checkTyping reports "stopped" (except for
      // "H") unless more keys arrive first.
      this.sent = true;
      this.dirty = false;
    }
  }

  /**
   * Clearing sendPending lets the next keystroke start a new send timer and report "started"
   * again. Group mode only clears the flag and stops the send timer.
   */
  private void stopTimers()
  {
    this.sendPending = false;
    if (this.sendTimer != null)
    {
      this.sendTimer.requestStop();
      this.sendTimer = null;
    }
    if (this.targetMode == 0)
    {
      // "H" recipients get no "stopped" event on leaving the window.
      if (!this.recipientType.toString().equals("H"))
        notifyChange(false);
      if (this.retryTimer != null)
      {
        this.retryTimer.requestStop();
        this.retryTimer = null;
      }
    }
  }

  /**
   * Clears and rebuilds the whole menu. Commands that change what it shows (debug, busy, add or
   * remove entry) call it again afterwards. The order is navigation, actions, invite or group,
   * options, close, home, send.
   */
  private void buildMenu()
  {
    this.menu.clearEntries();

    this.menu.addEntry(Strings.navigationMenu);
    this.menu.addChild(Strings.navigationMenu, Strings.mainScreenCommand);
    this.menu.addChild(Strings.navigationMenu, Strings.backCommand);

    if (this.targetMode == 0)
    {
      this.menu.addEntry(Strings.actionsMenu);
      this.menu.addChild(Strings.actionsMenu, Strings.customMessageCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.buzzCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.messageListCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.switchScreenCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.copyCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.pasteCommand);
      this.menu.addEntry(Strings.inviteCommand);
      // The add/remove entry appears only when findEntry finds the recipient; hasEntry then
      // chooses remove over add.
      if (com.raltelin.UiController.instance.findEntry(this.recipientType, this.recipientId) != null)
        if (com.raltelin.UiController.instance.hasEntry(this.recipientType, this.recipientId))
          this.menu.addEntry(Strings.removeEntryCommand);
        else
          this.menu.addEntry(Strings.addEntryCommand);
      buildButtons();
      this.menu.addEntry(Strings.closeChatCommand);
    }
    else if (this.targetMode == 1)
    {
      this.menu.addEntry(Strings.actionsMenu);
      this.menu.addChild(Strings.actionsMenu, Strings.customMessageCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.buzzCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.messageListCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.switchScreenCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.copyCommand);
      this.menu.addChild(Strings.actionsMenu, Strings.pasteCommand);
      this.menu.addEntry(Strings.groupMenu);
      this.menu.addChild(Strings.groupMenu, Strings.inviteCommand);
      this.menu.addChild(Strings.groupMenu, Strings.refreshCommand);
      this.menu.addChild(Strings.groupMenu, Strings.loadCommand);
      buildButtons();
      this.menu.addEntry(Strings.closeGroupCommand);
    }

    this.menu.addEntry(Strings.homeCommand);
    this.menu.addEntry(Strings.sendCommand);

    // Registers this object as the menu's receiver, so selections come back through onMessage.
    attach(this.menu, this);
  }

  /**
   * The options submenu always holds the color entry. The debug toggle appears only while
   * connected, and its label is the opposite of ChatConfig.debug.
   */
  private void buildButtons()
  {

    // The options parent entry is added unconditionally, and its children are attached below.
    this.menu.addEntry(Strings.optionsMenu);

    // Only with sound enabled is a busy entry added. It offers the opposite of ChatConfig.logging.
    if (ChatConfig.soundEnabled)
    {
      // Both arms of each ternary call isConnected, so only the connection state, ChatConfig.debug
      // and ChatConfig.logging choose the children. For example, connected with debug false and
      // logging true gives color, enable debug and busy off.
      if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (ChatConfig.debug) && (!ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.disableDebugCommand, Strings.busyOnCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
      else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (ChatConfig.debug) && (ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.disableDebugCommand, Strings.busyOffCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
      else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (!ChatConfig.debug) && (!ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.enableDebugCommand, Strings.busyOnCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
      else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (!ChatConfig.debug) && (ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.enableDebugCommand, Strings.busyOffCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
      else if (((this.targetMode == 0) ? !com.raltelin.UiController.instance.isConnected() : !com.raltelin.UiController.instance.isConnected()) && (!ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.busyOnCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
      else if (((this.targetMode == 0) ? !com.raltelin.UiController.instance.isConnected() : !com.raltelin.UiController.instance.isConnected()) && (ChatConfig.logging))
      {
        String[] ss = { Strings.colorCommand, Strings.busyOffCommand };
        this.menu.addChildren(Strings.optionsMenu, ss);
      }
    }
    else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (ChatConfig.debug))
    {
      String[] ss = { Strings.colorCommand, Strings.disableDebugCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
    else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (ChatConfig.debug))
    {
      String[] ss = { Strings.colorCommand, Strings.disableDebugCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
    else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (!ChatConfig.debug))
    {
      String[] ss = { Strings.colorCommand, Strings.enableDebugCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
    else if (((this.targetMode == 0) ? com.raltelin.UiController.instance.isConnected() : com.raltelin.UiController.instance.isConnected()) && (!ChatConfig.debug))
    {
      String[] ss = { Strings.colorCommand, Strings.enableDebugCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
    else if ((this.targetMode == 0) ? !com.raltelin.UiController.instance.isConnected() : !com.raltelin.UiController.instance.isConnected())
    {
      String[] ss = { Strings.colorCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
    else if ((this.targetMode == 0) ? !com.raltelin.UiController.instance.isConnected() : !com.raltelin.UiController.instance.isConnected())
    {
      String[] ss = { Strings.colorCommand };
      this.menu.addChildren(Strings.optionsMenu, ss);
    }
  }

  /**
   * The label is pushed to the panel only in mode 0, so this must follow bindTarget; refresh later
   * overwrites the label with the header or subtitle. targetId is read by the invite command.
   */
  public final void setMessageData(String header, String recipientId, String subtitle, String label, String footer, String hint, String targetId, Object context, Object recipientType)
  {
    this.header = header;
    this.recipientId = recipientId;
    this.targetId = targetId;
    this.subtitle = subtitle;
    this.footer = footer;
    this.context = context;
    this.recipientType = recipientType;
    this.label = label;
    this.hint = hint;
    if (this.targetMode == 0)
      this.contentPanel.setLabel(header);
  }

  /**
   * These values are passed to every send in submit, to the color picker and, apart from the fixed
   * buzz values, nowhere else.
   */
  public final void setFlags(boolean replyAllowed, boolean flagB, boolean flagC, String extra)
  {
    this.replyAllowed = replyAllowed;
    this.flagB = flagB;
    this.flagC = flagC;
    this.extra = extra;
  }

  /**
   * The icon always applies, but the banner is stored and shown only while ChatConfig.isShowSplash
   * is true; otherwise the header is hidden.
   */
  public final void setBanner(String banner, Image icon)
  {
    this.icon = icon;
    this.contentPanel.setIcon(this.icon);
    if (ChatConfig.isShowSplash())
    {
      this.banner = banner;
      this.contentPanel.setHeader(this.banner);
      this.contentPanel.setHasHeader(true);
    }
    else
    {
      this.contentPanel.setHasHeader(false);
    }
  }

  /**
   * While locked, submit, typing handling and most menu commands return early.
   */
  public final void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  /**
   * Stores the text as the active window's hint; loadMessages reads it back as a draft.
   */
  private static void setStatusText(String text)
  {
    com.raltelin.UiController.instance.getActiveWindow().setHint(text);
  }

  /**
   * Keeps the typed text as the session's draft while the window is locked.
   */
  public final void queueSubmit()
  {
    setStatusText(this.inputField.getLabel());
  }

  /**
   * Stops both timers before dropping their references. After this, any method that dereferences
   * contentPanel or inputField throws NullPointerException.
   */
  public final void release()
  {
    if (this.sendTimer != null)
    {
      this.sendTimer.requestStop();
      this.sendTimer = null;
    }
    if (this.retryTimer != null)
    {
      this.retryTimer.requestStop();
      this.retryTimer = null;
    }

    this.chatListener = null;
    this.groupListener = null;

    this.header = null;
    this.subtitle = null;
    this.recipientId = null;
    this.footer = null;
    this.targetId = null;
    this.label = null;
    this.hint = null;
    this.context = null;
    this.recipientType = null;
    this.extra = null;
    this.icon = null;
    this.banner = null;

    destroy();

    this.handler = null;
    this.menu = null;
    this.messageQueue = null;
    this.contentPanel = null;
    this.inputField = null;
  }

  public final void onKeyPressed(int keyCode)
  {
    int gameAction = 0;
    try
    {
    	// getGameAction may throw for a key code it does not map, so gameAction then stays 0.
    	gameAction = com.raltelin.UiController.mainCanvas.getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }

    // When a cookie is set, the listed keys first close any open text input on the canvas.
    if (ChatConfig.getCookie() != null)
    {
      if ((keyCode == -5) || (keyCode == 13) || (keyCode == -1) || (keyCode == -2) || (keyCode == -3) || (keyCode == -4))
        com.raltelin.UiController.mainCanvas.dismissTextInputIfOpen();
    }
    // The send keys submit only while the input field has focus; game action 8 counts only for
    // negative key codes.
    if ((((gameAction == 8) && (keyCode < 0)) || (keyCode == -5) || (keyCode == 13) || (keyCode == -21) || (keyCode == 10) || (keyCode == softKeyTwoCode)) && this.inputField.isFocused())
    {
      submit();
      return;
    }

    // On platforms whose name starts with "sony", key -11 runs the back command, and processing
    // then continues.
    if ((ChatConfig.platform.startsWith("sony")) && (keyCode == -11))
      onMessage((byte)1, Strings.backCommand, (byte)0, null);

    // Outside logging mode, keys are counted for typing events; in logging mode, printable keys
    // open the external input screen.
    if (this.inputField.isFocused())
    {
      if (!ChatConfig.logging)
      {
        if (this.locked)
          return;
        int length = this.inputField.getLabel().length();
        if (this.targetMode == 0)
        {
          // The field has already deleted the character, so length is the length after it
          if ((keyCode == -8) && (length == 0))
          {
            int newLength;
            if ((newLength = this.inputField.getLabel().length()) == 0)
            {
              notifyChange(false);
              this.sent = false;
              this.dirty = false;
            }
          }
          else if ((keyCode != -8) && (keyCode != -1) && (keyCode != -2) && (keyCode != -3) && (keyCode != -4) && (keyCode != 42) && (keyCode != 35))
          {
            // Keys other than the listed navigation and special codes start or extend the typing
            // burst.
            startSendTimer();
          }
        }
      }
      else
      {
        if (this.locked)
          return;
        // Only codes 32 to 127, except 42 and 35, move input to the external screen.
        if ((keyCode != 42) && (keyCode != 35) && (' ' <= keyCode) && (keyCode <= 127))
        {
          startSendTimer();
          // The field is taken to already hold the typed character, which is dropped here: for
          // example, "hello" gives pendingText "hell".
          this.pendingText = this.inputField.getLabel().substring(0, this.inputField.getLabel().length() - 1);
          if (this.messageQueue == null)
            this.messageQueue = com.raltelin.UiController.instance.getTicker();
          this.messageQueue.showBrowserInput(this, this.pendingText, (byte)4);
          com.raltelin.UiController.instance.showScreen(this.messageQueue);
        }
      }


    }
    else if (this.contentPanel.isSelected())
    {
      // With the panel selected, horizontal game actions from negative codes save the draft and
      // pass the key code to notifyUser: with recipient id and type in mode 0, with the subtitle
      // and null in mode 1.
      if (((gameAction == 2) || (gameAction == 5)) && (keyCode < 0))
      {
        setStatusText(this.inputField.getLabel());
        int mode = this.targetMode;
        int code = keyCode;
        int m = mode;
        MessageComposer self = this;

        if (m == 0)
        {
          String id = self.recipientId;
          Object recipient = self.recipientType;
          com.raltelin.UiController.instance.notifyUser(code, id, recipient);
        }
        else if (m == 1)
        {
          String subtitle = self.subtitle;
          com.raltelin.UiController.instance.notifyUser(code, subtitle, null);
        }
      }
      else if ((gameAction == 1) || (gameAction == 6) || (keyCode == ItemContainer.keyRightCode) || (keyCode == ItemContainer.keyLeftCode) || (keyCode >= 0))
      {
        ;
      }
      else
      {
        // Any other key moves focus to the input field and replays the key there.
        setSelectedIndex(1);
        this.inputField.onKeyRepeated(keyCode);
      }
    }
    else if (keyCode > 0)
    {
      setSelectedIndex(1);
      this.inputField.onKeyRepeated(keyCode);
    }
  }

  public final String getPendingText()
  {
    return this.pendingText;
  }

  public final void setPendingText(String pendingText)
  {
    this.pendingText = pendingText;
  }

  /**
   * Only type 1 is handled, and the command is found by string equality. Commands that reach the
   * end save the draft via setStatusText; those that return early (send, buzz, invite, switch,
   * copy, paste, or any locked return) skip that save.
   */
  public final void onMessage(byte type, String action, byte unused, Vector items)
  {
    if (type != 1)
      return;
    try
    {
      String command = action;
      if (action.equals(Strings.sendCommand))
      {
        submit();
        return;
      }

      if (command.equals(Strings.mainScreenCommand))
      {
        this.contentPanel.deselect(false);
        // stopTimers runs before leaving, so a one-to-one window posts "stopped" (except for "H").
        stopTimers();
        if (this.targetMode == 0)
          com.raltelin.UiController.instance.refreshSessions();
        else if (this.targetMode == 1)
          com.raltelin.UiController.instance.refreshSessions();
      }
      else if (command.equals(Strings.closeChatCommand))
      {
        // Close chat and close group run the same body; the mode decides between disposeEntry and
        // closeSession.
        this.contentPanel.deselect(false);
        stopTimers();
        int mode = this.targetMode;
        MessageComposer self = this;
        if (mode == 0)
          self.chatListener.disposeEntry(self.recipientId, self.recipientType.toString());
        else if (mode == 1)
          self.groupListener.closeSession(self.context);
      }
      else if (command.equals(Strings.closeGroupCommand))
      {
        this.contentPanel.deselect(false);
        stopTimers();
        int mode = this.targetMode;
        MessageComposer self = this;
        if (mode == 0)
          self.chatListener.disposeEntry(self.recipientId, self.recipientType.toString());
        else if (mode == 1)
          self.groupListener.closeSession(self.context);
      }
      else if (command.equals(Strings.backCommand))
      {
        this.contentPanel.deselect(false);
        stopTimers();
        if (this.targetMode == 0)
          com.raltelin.UiController.instance.flushPending();
        else if (this.targetMode == 1)
          com.raltelin.UiController.instance.flushPending();
      }
      else if (command.equals(Strings.buzzCommand))
      {
        // Mode 0 delegates the buzz; mode 1 sends buzzText as a group message with replyAllowed
        // true and colour "FF0000".
        if (this.locked)
          return;
        setSelectedIndex(1);
        MessageComposer self = this;
        if (this.targetMode == 0)
        {
          self.chatListener.processBuzz(self.recipientId, self.recipientType);
        }
        else if (self.targetMode == 1)
        {
          self.groupListener.showMessage(self.context, Strings.buzzText, true, false, false, "FF0000");
        }
        requestRepaint();
        return;
      }
      else if (command.equals(Strings.inviteCommand))
      {
        this.contentPanel.deselect(false);
        if (this.locked)
          return;
        // The busy indicator is set before any check, and the early returns below do not clear it
        // here.
        com.raltelin.UiController.mainCanvas.setBusy(true);
        MessageComposer self = this;
        if (this.targetMode == 0)
        {
          Object recipient = self.recipientType;
          String target = self.targetId;
          try
          {
            // Refuses to invite when the target matches the own nickname for recipient type "H".
            if ((target.equals(com.raltelin.UiController.instance.getNickname(recipient))) && (recipient.equals("H")))
            {
              com.raltelin.UiController.instance.showInfo(Strings.unavailableMessage);
              return;
            }
            // When the ChatConfig check on the recipient type is false, the status defaults to 3
            // and comes from findEntry if the contact is known; status 3 is refused.
            if (!ChatConfig.isNotMsn(recipient))
            {
              byte status = 3;
              if (com.raltelin.UiController.instance.findEntry(recipient, target) != null)
                status = com.raltelin.UiController.instance.findEntry(recipient, target).status;
              else if (com.raltelin.UiController.instance.isOnline(recipient, target))
                status = 3;
              if (status == 3)
              {
                com.raltelin.UiController.instance.showInfo(Strings.unavailableMessage);
                return;
              }
            }
            // Event 51 carries this window, the recipient and the target, with 0 marking
            // one-to-one; the group path sends 1 with the context.
            com.raltelin.UiController.instance.postEvent((byte)51, new Object[] { self, recipient, target, new Integer(0) });
          }
          catch (Exception e)
          {
          }
        }
        else if (self.targetMode == 1)
        {
          Object recipient = self.recipientType;
          Object groupContext = self.context;
          try
          {
            com.raltelin.UiController.instance.postEvent((byte)51, new Object[] { self, recipient, groupContext, new Integer(1) });
          }
          catch (Exception e)
          {
          }
        }
        return;
      }
      else if (command.equals(Strings.refreshCommand))
      {
        this.contentPanel.deselect(false);
        MessageComposer self = this;
        // Refresh and load appear only in the group menu, because groupListener is null in mode 0.
        this.groupListener.startRefresh(self.context, self);
      }
      else if (command.equals(Strings.loadCommand))
      {
        this.contentPanel.deselect(false);
        this.groupListener.startLoad(this.context, this);
      }
      else if (command.equals(Strings.colorCommand))
      {
        // The picker gets the current flags and extra so it can start from them.
        this.contentPanel.deselect(false);
        if (this.locked)
          return;
        MessageComposer self = this;
        if (this.handler == null)
          self.handler = com.raltelin.UiController.instance.getNotifications();
        com.raltelin.CustomMessageList list = self.handler;
        boolean replyAllowed = self.replyAllowed;
        boolean flagB = self.flagB;
        boolean flagC = self.flagC;
        String extra = self.extra;
        ColorPickerForm picker;
        (picker = new ColorPickerForm(list)).setup(self, extra, replyAllowed, flagB, flagC);
        com.raltelin.UiController.instance.showScreen(picker);
      }
      else if (command.equals(Strings.enableDebugCommand))
      {
        if (this.locked)
          return;
        // The menu is rebuilt so the options entry now offers the opposite action.
        ChatConfig.debug = true;
        buildMenu();
      }
      else if (command.equals(Strings.disableDebugCommand))
      {
        if (this.locked)
          return;
        ChatConfig.debug = false;
        buildMenu();
      }
      else if (command.equals(Strings.busyOnCommand))
      {
        if (this.locked)
          return;
        // Both modes make the same call; the rebuild that follows refreshes the busy entry from
        // ChatConfig.
        if (this.targetMode == 0)
          com.raltelin.UiController.instance.setBusy(true);
        else if (this.targetMode == 1)
          com.raltelin.UiController.instance.setBusy(true);
        buildMenu();
        requestRepaint();
      }
      else if (command.equals(Strings.busyOffCommand))
      {
        if (this.locked)
          return;
        if (this.targetMode == 0)
          com.raltelin.UiController.instance.setBusy(false);
        else if (this.targetMode == 1)
          com.raltelin.UiController.instance.setBusy(false);
        buildMenu();
        requestRepaint();
      }
      else if (command.equals(Strings.addEntryCommand))
      {
        // Rebuilding swaps the add entry for the remove entry, and the other way round.
        com.raltelin.UiController.instance.addEntry(this.recipientType, this.recipientId);
        buildMenu();
      }
      else if (command.equals(Strings.removeEntryCommand))
      {
        com.raltelin.UiController.instance.removeEntry(this.recipientType, this.recipientId);
        buildMenu();
      }
      else if (command.equals(Strings.homeCommand))
      {
        // Timers stop before event 12 is shown, so typing state is closed first.
        stopTimers();
        if (this.targetMode == 0)
          com.raltelin.UiController.instance.showEvent((byte)12, (Object)null, (Vector)null);
        else if (this.targetMode == 1)
          com.raltelin.UiController.instance.showEvent((byte)12, (Object)null, (Vector)null);
      }
      else if (command.equals(Strings.customMessageCommand))
      {
        // The busy indicator is set before the locked check, as with invite.
        com.raltelin.UiController.mainCanvas.setBusy(true);
        this.contentPanel.deselect(false);
        if (this.locked)
          return;
        setSelectedIndex(1);
        post(this);
      }
      else if (command.equals(Strings.messageListCommand))
      {
        this.contentPanel.deselect(false);
        if (this.locked)
          return;
        setSelectedIndex(1);
        setHandler(this);
      }
      else if (command.equals(Strings.switchScreenCommand))
      {
        if (this.locked)
          return;
        setSelectedIndex(1);
        // Opens canvas text input over specialChars.
        com.raltelin.UiController.mainCanvas.startTextInput(com.raltelin.UiController.mainCanvas.specialChars, 1);
        return;
      }
      else if (command.equals(Strings.copyCommand))
      {
        if (this.locked)
          return;
        setSelectedIndex(1);
        // The copied text is kept in ChatConfig, so paste works across windows.
        ChatConfig.setProxy(this.inputField.getLabel());
        return;
      }
      else if (command.equals(Strings.pasteCommand))
      {
        if (this.locked)
          return;
        setSelectedIndex(1);
        if (ChatConfig.getProxy() != null)
          appendInput(ChatConfig.getProxy());
        return;
      }
      // Saves the current input as the window's draft.
      setStatusText(this.inputField.getLabel());
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Applies the same sizing as the constructor and refresh after the superclass has handled the
   * new size.
   */
  public final void onSizeChanged(int width, int height)
  {
    super.onSizeChanged(width, height);

    this.contentPanel.resize(com.raltelin.UiController.mainCanvas.getWidth() - 3, FormCanvas.screenHeight - this.inputField.rowHeight - 5);

    this.inputField.setWidth(com.raltelin.UiController.mainCanvas.getWidth() - 3);
    this.inputField.onPress(1, this.contentPanel.lineSpacing + 2);
  }
}
