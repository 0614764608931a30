/*
 * Manages multi-member conversation sessions. Each UniqueEntryList in sessions has a generated
 * placeholder id, a title and a vector of member ids, and panels maps that placeholder to the
 * HistoryState that shows its lines. handleEvent reads the "CE" code of an incoming table and
 * creates sessions, changes members, or writes status and error lines. Outgoing text goes out as
 * UiController event 47, one per member. Member details come from UiController.getMessages as
 * "key:value" strings, which findValue searches. A second flow stores mode, target and subject and
 * then runs dispatch, which drives one BuddySearchUI that is created on first use.
 */
package com.raltelin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BooleanHolder;
import unnamed.BuddySearchUI;
import unnamed.ChatConfig;
import unnamed.Codec;
import unnamed.Endpoints;
import unnamed.HistoryState;
import unnamed.ItemContainer;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.MessageComposer;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.UiConstants;

public final class ConversationManager {
  /**
   * Snapshot of session placeholders built by refreshLists; index i matches index i of names, and
   * both stay null until the first refresh.
   */
  private Vector ids;
  /**
   * Every live session in creation order; created by findSession(null) and searched linearly by
   * placeholder.
   */
  private Vector sessions;
  private Vector names;
  /**
   * Panel per session placeholder, filled on demand by getPanel; null until first use and again
   * after reset.
   */
  private Hashtable panels;
  /**
   * Counts sessions ever created and is never lowered here, so nextName keeps numbering upward
   * after sessions close or reset runs.
   */
  private int sessionCount = 0;
  /**
   * Shared BuddySearchUI, built on the first dispatch that needs it and released by reset.
   */
  private BuddySearchUI task;
  /**
   * Branch for dispatch, set just before each call: 0 by startSync, 1 by startRefresh, 2 by
   * startLoad.
   */
  private int mode;
  /**
   * target and subject carry the start methods' arguments into dispatch; subject is read only in
   * modes 1 and 2.
   */
  private Object target;
  private Object subject;

  /**
   * The "I" check sits outside the try, so a table without "CE" throws to the caller, while later
   * failures are printed and swallowed; unknown codes do nothing.
   */
  public final void handleEvent(Hashtable message) {
    Object messageId;
    if ((messageId = message.get("CE")).equals("I")) {
      Vector eventArgs;
      (eventArgs = new Vector()).addElement(message.get("BN"));
      eventArgs.addElement(message);
      UiController.instance.showEvent((byte)11, message.get("SID"), eventArgs);
      UiController.instance.notifyEvent((Object)null, (String)null, (byte)11);
      return;
    }

    Hashtable msg = message;
    ConversationManager that = this;

    try {
      Object code;
      // Creates a fresh session, adds the SID as its first member and names it, then posts event
      // 32 with the new placeholder followed by event 48 for it.
      if ((code = msg.get("CE")).equals("IA")) {
        UniqueEntryList newSession;
        (newSession = that.findSession((Object)null)).addEntry(msg.get("SID"));
        newSession.title = that.nextName();
        UiController.instance.postEvent((byte)32, new Object[]{msg.get("SID"), "IA", msg.get("SCID"), newSession.placeholder, msg.get("BN")});
        notifyClosed(newSession.placeholder);
        return;
      }

      if (code.equals("ID")) {
        UiController.instance.postEvent((byte)32, new Object[]{msg.get("SID"), "ID", msg.get("SCID"), msg.get("BN")});
        return;
      }

      UniqueEntryList session;
      Object sessionId;
      if (code.equals("D")) {
        sessionId = msg.get("SID");
        messageId = msg.get("MCID");
        String personName = msg.get("BN").toString();
        // reportStatus writes the line to the session's own panel using the contact label, and
        // relayStatus tells the other members using the raw name.
        if ((session = that.findSession(messageId)) != null) {
          that.reportStatus(sessionId, session, personName, "D");
          that.relayStatus(sessionId, session, personName, "D");
        }
        return;
      }

      if (code.equals("J")) {
        sessionId = msg.get("SID");
        messageId = msg.get("MCID");
        String personName = msg.get("BN").toString();
        if ((session = that.findSession(messageId)) != null) {
          that.reportStatus(sessionId, session, personName, "J");
          that.relayStatus(sessionId, session, personName, "J");
        }
        return;
      }

      if (code.equals("L")) {
        sessionId = msg.get("SID");
        messageId = msg.get("MCID");
        String personName = msg.get("BN").toString();
        session = that.findSession(messageId);

        // The leaving SID is removed only when it has no detail list for this session or an empty
        // one; the status line is written whether or not removal happened.
        try {
          if (session != null) {
            if (UiController.instance.getMessages(sessionId, messageId) == null) {
              session.entries.removeElement(sessionId);
            } else if (UiController.instance.getMessages(sessionId, messageId).size() == 0) {
              session.entries.removeElement(sessionId);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Looked up again after the removal; dropping a member never removes the session itself,
        // so this finds the same one.
        UniqueEntryList target;
        if ((target = that.findSession(messageId)) != null) {
          that.reportStatus(sessionId, target, personName, "L");
          that.relayStatus(sessionId, target, personName, "L");
        }

        return;
      }

      // Works like "IA", but the name comes from EBN. A panel returned by addWindowAlias is
      // attached to the new session before getPanel could create a blank one, and the event still
      // carries the "IA" code.
      if (code.equals("CI")) {
        UniqueEntryList container;
        (container = that.findSession((Object)null)).addEntry(msg.get("SID"));
        container.title = that.nextName();
        
        String name = msg.get("EBN").toString();
        
        HistoryState panel;
        if ((panel = UiController.instance.addWindowAlias(name, (Object)"H")) != null) {
          that.attachPanel(container.placeholder, panel);          
          UiController.instance.setSetting(name, "H");
        }

        UiController.instance.postEvent((byte)32, new Object[]{msg.get("SID"), "IA", msg.get("SCID"), container.placeholder, msg.get("EBN")});
        notifyClosed(container.placeholder);
      } else if (code.equals("E")) {
        messageId = msg.get("MCID");
        String err = msg.get("ERRORMSG").toString();
        HistoryState target;
        if (messageId == null || that.findSession(messageId) == null) {
          UiController.instance.showInfo(err);
          return;
        }

        target = that.getPanel(messageId);
        target.runQuery(err, false, false, false, "FF0000", false);
      } else if (code.equals("DISCONNECTED")) {
        messageId = msg.get("MCID");
        sessionId = msg.get("SID");
        String err = msg.get("ERRORMSG").toString();
        HistoryState target;
        // Unlike "E", this also drops the SID from the session members before writing the error.
        if (messageId != null && (session = that.findSession(messageId)) != null) {
          session.entries.removeElement(sessionId);
          target = that.getPanel(messageId);
          target.runQuery(err, false, false, false, "FF0000", false);
          return;
        }

        UiController.instance.showInfo(err);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Mode 2: subject is the id whose settings dispatch reads, and target is passed to beginView.
   */
  public final void startLoad(Object sessionId, Object messageId) {
    try {
      this.mode = 2;
      this.target = messageId;
      this.subject = sessionId;
      this.dispatch();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the ids snapshot first, then saves one record per session with the item's target, the
   * single init() result and the label.
   */
  public final void sendToAll(MenuItem item) {
    this.refreshLists();
    Object sessionId = item.getTarget();
    String target = item.init();
    MenuItem itemCopy = item;
    String label = item.label;
    int size = this.ids.size();

    for(int i = 0; i < size; ++i) {
      UiController.instance.saveRecord(sessionId, target, label, (String)this.ids.elementAt(i));
    }

  }

  /**
   * Mode 1: subject must be a live session placeholder, because dispatch looks it up with
   * findSession to get the placeholder and title for beginSelection.
   */
  public final void startRefresh(Object sessionId, Object messageId) {
    this.mode = 1;
    this.target = messageId;
    this.subject = sessionId;
    this.dispatch();
  }

  /**
   * Mode 0 starts a selection with no preset session.
   */
  public final void startSync(Object sessionId) {
    this.mode = 0;
    this.target = sessionId;
    this.dispatch();
  }

  /**
   * Refuses when the id is disabled or when label equals the id's current status text. Otherwise
   * it refuses when the id is "H" with presence code 4, or when the contact's status is 3 and the
   * ChatConfig check on the id fails. findEntry must find the label, because the catch only
   * rethrows.
   */
  public final boolean canSend(Object sessionId, String label) {
    try {
      if (!UiController.instance.isEnabled(sessionId)) {
        return false;
      } else {
        byte tabIndex = UiController.instance.findEntry(sessionId, label).status;
        if (label.equals(UiController.instance.getStatusText(sessionId))) {
          return false;
        } else {
          return (!sessionId.equals("H") || UiController.instance.getPresenceCode(sessionId) != 4) && (tabIndex != 3 || ChatConfig.isYahoo(sessionId));
        }
      }
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Adds a duplicate check: when a detail list exists, delivery is refused if "label:body" is
   * already in it; label "ann" and body "hi" give "ann:hi".
   */
  public final boolean canDeliver(Object messageId, Object sessionId, String label, String body) {
    try {
      if (messageId == null) {
        return this.canSend(sessionId, label);
      } else {
        Vector messages;
        if ((messages = UiController.instance.getMessages(sessionId, messageId)) == null) {
          return this.canSend(sessionId, label);
        } else {
          return !messages.contains((new StringBuffer()).append(label).append(":").append(body).toString()) && this.canSend(sessionId, label);
        }
      }
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Builds the task's commands and then shows it; dispatch modes 0 and 1 end here.
   */
  private void releaseTask() {
    this.task.buildCommands();
    UiController.instance.showScreen(this.task);
  }

  /**
   * With an id, refreshes the active window and shows that id's screen; with null, refreshes the
   * session list instead.
   */
  public static void stopTask(Object messageId) {
    if (messageId != null) {
      UiController.instance.getActiveWindow().refresh();
      UiController.instance.showScreen(messageId);
    } else {
      UiController.instance.refreshSessions();
    }
  }

  /**
   * An empty table only shows an info message. A null messageId creates a session titled with
   * title or else nextName(); a non-null one must name an existing session. Each key becomes a
   * member and gets event 49 with the placeholder and its value, and one event 48 follows.
   */
  public final void sendEntries(Object messageId, Hashtable messages, String title) {
    String errorMessage;
    if (messages.size() == 0) {
      errorMessage = Strings.emptyMessage;
      UiController.instance.showInfo(errorMessage);
    } else {      
      if (messageId == null) {
        errorMessage = title;
        Hashtable messageCollection = messages;
        ConversationManager thisObj = this;
        
        try {
          Enumeration entryKeys = messageCollection.keys();
          // The session is created and registered here even if a later step fails.
          UniqueEntryList sessionContainer = thisObj.findSession((Object)null);
          if (errorMessage != null) {
            sessionContainer.title = errorMessage;
          } else {
            sessionContainer.title = thisObj.nextName();
          }

          while(entryKeys.hasMoreElements()) {
            Object entryKeyObject;
            sessionContainer.addEntry(entryKeyObject = entryKeys.nextElement());
            UiController.instance.postEvent((byte)49, new Object[]{entryKeyObject, sessionContainer.placeholder, messageCollection.get(entryKeyObject)});
          }

          notifyClosed(sessionContainer.placeholder);
        } catch (Exception e) {
          // Failures in the new-session branch end silently; the existing-session branch has no
          // catch and throws to the caller.
          return;
        }
      } else {
        Hashtable messageCollection = messages;
        Object containerId = messageId;
        ConversationManager thisObj = this;
        UniqueEntryList targetEntry = thisObj.findSession(containerId);
        Enumeration entryKeys = messageCollection.keys();

        while(entryKeys.hasMoreElements()) {
          Object entryKeyObject;
          targetEntry.addEntry(entryKeyObject = entryKeys.nextElement());
          UiController.instance.postEvent((byte)49, new Object[]{entryKeyObject, containerId, messageCollection.get(entryKeyObject)});
        }

        notifyClosed(containerId);
      }

    }
  }

  /**
   * Returns null when no session has the id or when the lookup fails.
   */
  public final String getSessionName(Object messageId) {
    try {
      UniqueEntryList sessionEntry;
      if ((sessionEntry = this.findSession(messageId)) == null) {
        return null;
      } else {
        return sessionEntry.title;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Has two uses. A non-null id is matched by equals against placeholders and gives null when
   * absent. A null id creates, registers and returns a new session with a placeholder from
   * StringUtil.nextId() and raises sessionCount, so passing a possibly null id can create a
   * session.
   */
  private UniqueEntryList findSession(Object sessionId) {
    UniqueEntryList sessionEntry;
    if (sessionId != null) {
      if (this.sessions != null) {
        int size = this.sessions.size();

        for(int i = 0; i < size; ++i) {
          if ((sessionEntry = (UniqueEntryList)this.sessions.elementAt(i)).placeholder.equals(sessionId)) {
            return sessionEntry;
          }
        }
      }

      return null;
    } else {
      UniqueEntryList newEntry = new UniqueEntryList();
      if (this.sessions == null) {
        this.sessions = new Vector();
      }

      this.sessions.addElement(newEntry);
      newEntry.placeholder = String.valueOf(StringUtil.nextId());
      ++this.sessionCount;
      return newEntry;
    }
  }

  /**
   * Uses the count that findSession(null) has already raised, so the first session gets namePrefix
   * followed by 1 and the third gets namePrefix followed by 3.
   */
  private String nextName() {
    StringBuffer nameBuilder;
    (nameBuilder = new StringBuffer()).append(Strings.namePrefix).append(this.sessionCount);
    String result = nameBuilder.toString();
    nameBuilder.delete(0, nameBuilder.length());
    return result;
  }

  /**
   * Creates the panel on first request; attachPanel needs the id to name a live session for its
   * title.
   */
  public final HistoryState getPanel(Object messageId) {
    if (this.panels == null) {
      this.panels = new Hashtable();
    }

    if (!this.panels.containsKey(messageId)) {
      this.attachPanel(messageId, new HistoryState());
    }

    return (HistoryState)this.panels.get(messageId);
  }

  /**
   * Binds the panel to the id and the session's current title, and replaces any panel already
   * stored under that id.
   */
  private void attachPanel(Object messageId, HistoryState historyState) {
    UniqueEntryList sessionEntry = this.findSession(messageId);
    if (this.panels == null) {
      this.panels = new Hashtable();
    }

    // A missing session leaves sessionEntry null, and this line throws.
    historyState.setPlaceholder(messageId, sessionEntry.title);
    this.panels.put(messageId, historyState);
  }

  /**
   * getPanel runs first so that panels exists before remove, even if it creates a panel only to
   * drop it; unregister then posts event 38 and the list is refreshed.
   */
  public final void closeSession(Object messageId) {
    Object id = messageId;
    ConversationManager thisObj = this;
    thisObj.getPanel(id);
    thisObj.panels.remove(id);
    thisObj.unregister(id);
    UiController.instance.refreshSessions();
  }

  /**
   * Requires panels to exist already; refreshes the single session view rather than the list.
   */
  public final void endSession(Object messageId, BuzzRegistry container) {
    this.panels.remove(messageId);
    this.unregister(messageId);
    UiController.instance.refreshSession();
  }

  /**
   * Same removal as endSession, with no UI refresh.
   */
  public final void detach(Object sessionId) {
    this.panels.remove(sessionId);
    this.unregister(sessionId);
  }

  /**
   * The session must exist: it is removed from sessions, and its member vector goes out with event
   * 38.
   */
  private void unregister(Object sessionId) {
    UniqueEntryList targetEntry = this.findSession(sessionId);
    this.sessions.removeElement(targetEntry);
    UiController.instance.postEvent((byte)38, new Object[]{sessionId, targetEntry.entries});
  }

  /**
   * Posts event 48 with the id; it follows each batch of member additions.
   */
  private static void notifyClosed(Object idRef) {
    UiController.instance.postEvent((byte)48, new Object[]{idRef});
  }

  /**
   * Posts event 47 to every member with the text and prefix; a missing session throws inside the
   * try and is printed.
   */
  public final void broadcastMessage(Object messageId, String messageText, boolean flagA, boolean flagB, boolean flagC, String prefix) {
    try {
      UniqueEntryList container = this.findSession(messageId);
      Vector list = container.entries;
      int size = list.size();

      for(int i = 0; i < size; ++i) {
        UiController.instance.postEvent((byte)47, new Object[]{list.elementAt(i), messageId, messageText, BooleanHolder.FALSE, BooleanHolder.FALSE, BooleanHolder.FALSE, prefix});
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes a local line prefixed with ChatConfig.getToken() and the bullet text, then sends the
   * unprefixed text with the caller's formatting to each member. Empty text is ignored, and errors
   * are swallowed without a trace.
   */
  public final void showMessage(Object messageId, String text, boolean bold, boolean italic, boolean underline, String style) {
    try {
      if (text.equals("")) {
        return;
      }

      HistoryState panel = this.getPanel(messageId);
      StringBuffer labelBuilder;
      (labelBuilder = new StringBuffer()).append(ChatConfig.getToken()).append(UiConstants.bulletText).append(text);
      // Text equal to Strings.blankText after trimming is forced bold red locally; members still
      // receive the caller's flags.
      if (text.trim().equals(Strings.blankText)) {
        panel.runQuery(labelBuilder.toString(), true, false, false, "FF0000", false);
      } else {
        panel.runQuery(labelBuilder.toString(), bold, italic, underline, style, false);
      }

      UniqueEntryList sessionEntry = this.findSession(messageId);
      Vector sessionItems;
      int j = (sessionItems = sessionEntry.entries).size();

      for(int i = 0; i < j; ++i) {
        UiController.instance.postEvent((byte)47, new Object[]{sessionItems.elementAt(i), messageId, text, bold ? BooleanHolder.TRUE : BooleanHolder.FALSE, italic ? BooleanHolder.TRUE : BooleanHolder.FALSE, underline ? BooleanHolder.TRUE : BooleanHolder.FALSE, style});
      }

      labelBuilder.delete(0, labelBuilder.length());
    } catch (Exception e) {
    }

  }

  /**
   * Normalizes the key with Codec.normalize, then returns the text after the first ':' of the
   * first entry whose part before it equals the key; "ann:Ann Lee" with key "ann" gives "Ann Lee".
   * Returns null when there is no list or no match. Each scanned entry must contain ':', otherwise
   * substring(0, -1) throws.
   */
  private static String findValue(Object sessionId, Object compositeId, String lookupThis) {
    lookupThis = Codec.normalize(lookupThis);
    String resultValue = null;
    Vector entryCollection;
    if ((entryCollection = UiController.instance.getMessages(sessionId, compositeId)) != null) {
      int i = entryCollection.size();

      for(int j = 0; j < i; ++j) {
        String entry;
        int separator = (entry = (String)entryCollection.elementAt(j)).indexOf(":");
        String key;
        if ((key = entry.substring(0, separator)).equals(lookupThis)) {
          resultValue = entry.substring(separator + 1);
          return resultValue;
        }
      }

      return null;
    } else {
      return resultValue;
    }
  }

  /**
   * Relays to the other members in every case; the local panel line is written only for text that
   * does not contain Endpoints.defaultHost.
   */
  public final void postMessage(Object originSessionId, Object messageId, String senderHandle, String text, boolean italic, boolean underline, boolean bold, String color) {
    boolean isUrl = false;
    // Such text goes out as event 7 with the session name, id, trimmed text and the part after the
    // last '/': "x/files/a.png" gives "a.png", and text with no '/' gives the whole text.
    if (text.indexOf(Endpoints.defaultHost) >= 0) {
      isUrl = true;
      Vector notificationParams;
      (notificationParams = new Vector()).addElement(this.getSessionName(messageId));
      notificationParams.addElement(messageId);
      notificationParams.addElement(text.trim());
      String urlLabel = text.substring(text.lastIndexOf('/') + 1);
      notificationParams.addElement(urlLabel);
      UiController.instance.showEvent((byte)7, originSessionId, notificationParams);
    }

    this.relayMessage(originSessionId, messageId, senderHandle, text, italic, underline, bold, color);
    if (!isUrl) {
      HistoryState targetPanel = this.getPanel(messageId);
      // The sender must be in the detail list; a null name fails at trim() and throws to the
      // caller.
      String senderName = findValue(originSessionId, messageId, senderHandle);
      StringBuffer messageBuilder = (new StringBuffer(senderName.trim())).append(UiConstants.separatorText).append(" ").append(text);
      if (text.trim().equals(Strings.blankText)) {
        targetPanel.runQuery(messageBuilder.toString(), true, false, false, "FF0000", false);
        UiController.instance.notifyEvent((Object)null, (String)null, (byte)16);
      } else {
        targetPanel.runQuery(messageBuilder.toString(), italic, underline, bold, color, true);
      }

      messageBuilder.delete(0, messageBuilder.length());
      ItemContainer aboutScreen = (ItemContainer)UiController.instance.getAboutScreen();
      // An alert with the panel description goes to the main canvas unless an about screen or a
      // menu is showing; while the composer is open, it is added only if this session's tab is not
      // current.
      if (!(UiController.getCurrentScreen() instanceof MessageComposer)) {
        if (targetPanel.getDescription() != null && aboutScreen == null && !(UiController.getCurrentScreen() instanceof MenuScreen)) {
          StringBuffer alertBuffer;
          (alertBuffer = new StringBuffer()).append(targetPanel.getDescription());
          UiController.mainCanvas.appendText(alertBuffer.toString());
          alertBuffer.delete(0, alertBuffer.length());
        }
      } else if (!UiController.instance.getTab(messageId).isCurrent() && targetPanel.getDescription() != null && aboutScreen == null && !(UiController.getCurrentScreen() instanceof MenuScreen)) {
        StringBuffer alertBuffer;
        (alertBuffer = new StringBuffer()).append(targetPanel.getDescription());
        UiController.mainCanvas.appendText(alertBuffer.toString());
        alertBuffer.delete(0, alertBuffer.length());
      }

      UiController.instance.refreshSession();
    }

  }

  /**
   * Uses the contact's label when findEntry knows the name, else the raw name, then adds the
   * suffix for L, D or J (other codes leave the name and a space) and writes the line in red to
   * the session's panel.
   */
  private void reportStatus(Object sessionId, UniqueEntryList targetEntry, String personName, Object statusCode) {
    try {
      String personNameCopy = personName;
      Object code = statusCode;
      StringBuffer statusBuilder;
      MenuItem matchingCategory;
      String displayName;
      if ((matchingCategory = UiController.instance.findEntry(sessionId, personNameCopy)) != null) {
        displayName = matchingCategory.label;
      } else {
        displayName = personNameCopy;
      }

      (statusBuilder = new StringBuffer()).append(displayName).append(" ");
      if (code.equals("L")) {
        statusBuilder.append(Strings.leftSuffix);
      } else if (code.equals("D")) {
        statusBuilder.append(Strings.disconnectSuffix);
      } else if (code.equals("J")) {
        statusBuilder.append(Strings.joinSuffix);
      }

      String statusMessage = statusBuilder.toString();
      HistoryState historyPanel = this.getPanel(targetEntry.placeholder);
      historyPanel.runQuery(statusMessage, false, false, false, "FF0000", false);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Status 0 to 3 each add their own suffix; any other value returns the text unchanged.
   */
  private static String withStatusSuffix(String text, byte statusType) {
    StringBuffer newStringBuffer;
    (newStringBuffer = new StringBuffer()).append(text);
    if (statusType == 0) {
      newStringBuffer.append(Strings.onlineSuffix);
    } else if (statusType == 1) {
      newStringBuffer.append(Strings.awaySuffix);
    } else if (statusType == 2) {
      newStringBuffer.append(Strings.busySuffix);
    } else if (statusType == 3) {
      newStringBuffer.append(Strings.idleSuffix);
    }

    return newStringBuffer.toString();
  }

  /**
   * Skips the member equal to originSessionId so the sender is not echoed; the others get
   * "(handle): text", so "bob" and "hi" give "(bob): hi". An unknown session does nothing.
   */
  private void relayMessage(Object originSessionId, Object messageId, String senderHandle, String text, boolean italic, boolean underline, boolean bold, String color) {
    UniqueEntryList sessionEntry;
    if ((sessionEntry = this.findSession(messageId)) != null) {
      Vector entryCollection;
      int j = (entryCollection = sessionEntry.entries).size();

      for(int i = 0; i < j; ++i) {
        if (!entryCollection.elementAt(i).equals(originSessionId)) {
          StringBuffer messageBuilder;
          (messageBuilder = new StringBuffer()).append("(").append(senderHandle).append(")").append(":").append(" ").append(text);
          String formattedMessage = messageBuilder.toString();
          messageBuilder.delete(0, messageBuilder.length());
          UiController.instance.postEvent((byte)47, new Object[]{entryCollection.elementAt(i), messageId, formattedMessage, italic ? BooleanHolder.TRUE : BooleanHolder.FALSE, underline ? BooleanHolder.TRUE : BooleanHolder.FALSE, bold ? BooleanHolder.TRUE : BooleanHolder.FALSE, color});
        }
      }

    }
  }

  /**
   * Unlike reportStatus, it sends the raw name in colour "000000" to each member except the
   * origin; errors are swallowed.
   */
  private void relayStatus(Object originSessionId, UniqueEntryList container, String personName, Object statusCode) {
    try {
      Vector entryCollection;
      int j = (entryCollection = container.entries).size();

      for(int i = 0; i < j; ++i) {
        if (!entryCollection.elementAt(i).equals(originSessionId)) {
          String personNameCopy = personName;
          Object code = statusCode;
          StringBuffer statusBuilder;
          (statusBuilder = new StringBuffer()).append(personNameCopy).append(" ");
          if (code.equals("L")) {
            statusBuilder.append(Strings.leftSuffix);
          } else if (code.equals("D")) {
            statusBuilder.append(Strings.disconnectSuffix);
          } else if (code.equals("J")) {
            statusBuilder.append(Strings.joinSuffix);
          }

          String statusMessage = statusBuilder.toString();
          UiController.instance.postEvent((byte)47, new Object[]{entryCollection.elementAt(i), container.placeholder, statusMessage, BooleanHolder.FALSE, BooleanHolder.FALSE, BooleanHolder.FALSE, "000000"});
        }
      }

    } catch (Exception e) {
    }

  }

  /**
   * Cuts the text at the first newline, then tab, then carriage return, trims it and adds the
   * status suffix: "Out\tback soon" becomes "Out" plus the suffix. The cut repeats on every pass
   * but changes the text only on the first.
   */
  private void relayText(Object originSessionId, Object messageId, String messageText, byte statusType) {
    UniqueEntryList sessionEntry;
    if ((sessionEntry = this.findSession(messageId)) != null) {
      Vector entryCollection;
      int j = (entryCollection = sessionEntry.entries).size();

      for(int i = 0; i < j; ++i) {
        if (!entryCollection.elementAt(i).equals(originSessionId)) {
          if (messageText.indexOf("\n") != -1) {
            messageText = messageText.substring(0, messageText.indexOf("\n"));
          }

          if (messageText.indexOf("\t") != -1) {
            messageText = messageText.substring(0, messageText.indexOf("\t"));
          }

          if (messageText.indexOf("\r") != -1) {
            messageText = messageText.substring(0, messageText.indexOf("\r"));
          }

          messageText = messageText.trim();
          String statusMessage = withStatusSuffix(messageText, statusType);
          UiController.instance.postEvent((byte)47, new Object[]{entryCollection.elementAt(i), messageId, statusMessage, BooleanHolder.FALSE, BooleanHolder.FALSE, BooleanHolder.FALSE, "000000"});
        }
      }

    }
  }

  /**
   * Refreshes the search task first. For each session where the sender has a value for
   * contentToMatch, it writes the value's first line with the status suffix to the panel and
   * relays it to the other members.
   */
  public final void applyFormat(Object senderId, String contentToMatch, byte statusType) {
    try {
      if (this.task != null) {
        this.task.refreshSearch();
      }

      if (this.sessions != null) {
        int j = this.sessions.size();

        for(int i = 0; i < j; ++i) {
          UniqueEntryList container = (UniqueEntryList)this.sessions.elementAt(i);
          String itemText;
          if ((itemText = findValue(senderId, container.placeholder, contentToMatch)) != null) {
            // The pair is rebuilt from the key as given, not the normalized key that findValue
            // matched.
            String pair = (new StringBuffer()).append(contentToMatch).append(":").append(itemText).toString();
            Vector messages;
            // only when the sender is still a member and its entry is listed for this session
            if (this.findSession(container.placeholder).entries.contains(senderId) && (messages = UiController.instance.getMessages(senderId, container.placeholder)) != null && messages.contains(pair)) {
              if (this.findSession(container.placeholder) != null) {
                String statusText = itemText;
                if (statusText.indexOf("\n") != -1) {
                  statusText = statusText.substring(0, statusText.indexOf("\n"));
                }

                if (statusText.indexOf("\t") != -1) {
                  statusText = statusText.substring(0, statusText.indexOf("\t"));
                }

                if (statusText.indexOf("\r") != -1) {
                  statusText = statusText.substring(0, statusText.indexOf("\r"));
                }

                String statusMessage = withStatusSuffix(statusText.trim(), statusType);
                this.getPanel(container.placeholder).runQuery(statusMessage, false, false, false, "FF0000", false);
              }

              // relayText receives the uncut value and does its own cutting.
              this.relayText(senderId, container.placeholder, itemText, statusType);
            }
          }
        }
      }

    } catch (Exception e) {
    }
  }

  /**
   * Runs the branch chosen by mode and reuses the task once it exists; exceptions end modes 0 and
   * 1 silently, while mode 2 prints them.
   */
  private void dispatch() {
    if (this.mode == 0) {
      ConversationManager thisObj = this;

      try {
        if (thisObj.task == null) {
          thisObj.task = new BuddySearchUI(thisObj);
        }

        // With no preset session, an empty result leaves nothing to pick, so the list is refreshed
        // and syncFailed is shown.
        thisObj.task.beginSelection((Object)null, (Object)null, (String)null, (byte)26);
        if (!thisObj.task.isListEmpty()) {
          thisObj.releaseTask();
          return;
        }

        UiController.instance.refreshSessions();
        UiController.instance.showInfo(Strings.syncFailed);
      } catch (Exception e) {
        return;
      }
    } else if (this.mode == 1) {
      ConversationManager thisObj = this;

      try {
        if (thisObj.task == null) {
          thisObj.task = new BuddySearchUI(thisObj);
        }

        // subject must be a live session placeholder; findSession is called once for the
        // placeholder and once for the title.
        thisObj.task.beginSelection(thisObj.target, thisObj.findSession(thisObj.subject).placeholder, thisObj.findSession(thisObj.subject).title, (byte)26);
        thisObj.releaseTask();
        return;
      } catch (Exception e) {
        return;
      }
    } else if (this.mode == 2) {
      ConversationManager thisObj = this;

      try {
        Hashtable settings;
        // Without stored settings for subject the load stops with loadFailed, before any task is
        // created.
        if ((settings = UiController.instance.getSettings(thisObj.subject)) == null) {
          UiController.instance.showInfo(Strings.loadFailed);
          return;
        }

        if (thisObj.task == null) {
          thisObj.task = new BuddySearchUI(thisObj);
        }

        thisObj.task.beginView(thisObj.target, settings, (byte)27);
        UiController.instance.showScreen(thisObj.task);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Replaces ids and names with new vectors built in session order, so vectors returned earlier by
   * getIds or getNames keep their old contents.
   */
  public final void refreshLists() {
    try {
      this.ids = new Vector();
      this.names = new Vector();
      if (this.sessions != null && this.sessions.size() != 0) {
        int j = this.sessions.size();

        for(int i = 0; i < j; ++i) {
          UniqueEntryList container = (UniqueEntryList)this.sessions.elementAt(i);
          this.ids.addElement(container.placeholder);
          this.names.addElement(container.title);
        }

      }
    } catch (Exception e) {
    }
  }

  /**
   * Walks sessions from last to first and writes a bold red line, announcePrefix plus the protocol
   * name, to each session that lists the id as a member.
   */
  public final void announceJoin(Object protocolOrType) {
    try {
      if (this.sessions != null) {
        int i = this.sessions.size();

        while(--i >= 0) {
          UniqueEntryList session;
          if ((session = (UniqueEntryList)this.sessions.elementAt(i)).entries.contains(protocolOrType)) {
            Object messageId = session.placeholder;
            ConversationManager thisObj = this;
            HistoryState targetPanel = thisObj.getPanel(messageId);
            StringBuffer msgBuffer;
            (msgBuffer = new StringBuffer(Strings.announcePrefix)).append(ChatConfig.getProtocolName(protocolOrType));
            targetPanel.runQuery(msgBuffer.toString(), true, false, false, "FF0000", false);
          }
        }

      }
    } catch (Exception e) {
    }
  }

  /**
   * Clears every panel before dropping the table, empties the lists and releases the task;
   * sessionCount is kept, so new names continue the numbering.
   */
  public final void reset() {
    try {
      Enumeration panelEnum;
      HistoryState panelObj;
      if (this.panels != null) {
        panelEnum = this.panels.elements();

        while(panelEnum.hasMoreElements()) {
          (panelObj = (HistoryState)panelEnum.nextElement()).clear();
        }

        this.panels.clear();
      }

      this.panels = null;
      if (this.ids != null) {
        this.ids.removeAllElements();
      }

      if (this.names != null) {
        this.names.removeAllElements();
      }

      if (this.sessions != null) {
        this.sessions.removeAllElements();
      }

      if (this.task != null) {
        this.task.release();
      }

      this.task = null;
    } catch (Exception e) {
    }
  }

  /**
   * Null until refreshLists first runs.
   */
  public final Vector getIds() {
    return this.ids;
  }

  /**
   * Parallel to getIds: the title at index i belongs to the placeholder at index i.
   */
  public final Vector getNames() {
    return this.names;
  }

  /**
   * 26 is the mode dispatch passes to beginSelection; task must already exist, or this throws.
   */
  public final void checkTask() {
    if (this.task.getMode() == 26) {
      this.task.clearMarks();
    }

  }
}
