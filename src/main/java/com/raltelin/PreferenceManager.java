/*
 * Keeps the user's preferences in an AccountSettings object, loads it from the "PREFERENCESTORE"
 * record store when constructed, and mirrors many of its fields into static ChatConfig values.
 * Setters update the settings object: some also update ChatConfig at once, some post a UI event
 * only when the value changes, and a few persist the whole object through saveToStore. Per-service
 * record stores, named by a service key followed by its nickname, hold records tagged "Status" or
 * "Favorites" by a leading UTF string. writeEntries and saveFavoriteBuddies write those records,
 * loadCustomData reads them back, and findRecordKey locates a record by its tag. Stores are closed
 * right after synchronous work, or after an asynchronous write once setRange receives the matching
 * request id.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ListNode;
import unnamed.RecordStoreManager;
import unnamed.ChatConfig;
import unnamed.PreferenceUI;
import unnamed.ValueSink;
import unnamed.BooleanHolder;
import unnamed.MenuItem;

/**
 * Each RecordStoreManager is built with this object as its ValueSink, which is how setRange and
 * setEntry are reached with request ids.
 */
public final class PreferenceManager implements ValueSink {
    /**
     * Handle for the per-service store currently open, or null when closed; closeFavoriteStore
     * nulls it, so the next openStore builds a fresh manager.
     */
    private RecordStoreManager favoriteStore;

    /**
     * Last value passed to setPlatform, returned by getMode; it is 0 until setPlatform runs.
     */
    private byte platformType;

    /**
     * In-memory settings that every getter and setter reads or writes; setStore and replaceStore
     * swap the whole object.
     */
    private AccountSettings store = new AccountSettings();

    /**
     * Created lazily by beginSession and set back to null by endSession, so it is non-null only
     * while the preference screen is in use.
     */
    private PreferenceUI listener;

    /**
     * Handle for PREFERENCESTORE, or null when closed; saveToStore may leave it open until
     * setRange matches its request id.
     */
    private RecordStoreManager mainStore;

    public PreferenceManager() {
        // Load the saved preferences, then push the startup values to the config
        this.openMainStore();
        try {
            byte[] data;
            // A null first record means nothing has been saved yet, so the defaults of new
            // AccountSettings() remain in effect.
            if ((data = this.mainStore.getFirstRecord()) != null) {
                this.store.deserialize(data);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The store is closed on both the success and failure paths, before any ChatConfig value
        // is set.
        this.closeMainStore();
        // Only these four values are pushed at construction; the remaining fields reach ChatConfig
        // when applySettings runs.
        ChatConfig.setIconSet(this.store.getProtocolVersion());
        ChatConfig.enabled = this.store.isLoggingEnabled();
        ChatConfig.soundEnabled = this.store.isSoundEnabled();
        ChatConfig.setShowSplash(this.store.isSessionReady());
    }

    /**
     * fillMissingFields runs first so every getter below reads completed values. An exception at
     * any step silently stops the remaining assignments, leaving the earlier ones applied.
     */
    public final void applySettings() {
        try {
            this.store.fillMissingFields();
            ChatConfig.setToken(this.store.getStatusMessage());
            ChatConfig.historyEnabled = this.store.isLoggingEnabledFlag();
            ChatConfig.debugLog = this.store.isBusy();
            ChatConfig.trackingEnabled = this.store.isHidden();
            ChatConfig.setStatusMessage(this.store.getAwayMessage());
            ChatConfig.setLabels(this.store.toHashtable());
            ChatConfig.statusText = this.store.getCommonName();
            ChatConfig.setServerAddress(this.store.getPinCode());
            ChatConfig.logging = this.store.isLogged();
        }
        catch (Exception e) {}
    }

    /**
     * Reuses an existing PreferenceUI, so calling again during a session keeps its state. When the
     * UI reports editing, focus moves to item index 2 and the flag is cleared, so a later call
     * does not refocus.
     */
    public final void beginSession(final byte tab) {
        if (this.listener == null) {
            this.listener = new PreferenceUI(this);
        }
        UiController.instance.showScreen(this.listener);
        UiController.mainCanvas.activateTab((int)tab);
        if (this.listener.isEditing()) {
            UiController.mainCanvas.focusItemIndex(2);
            this.listener.clearEditing();
        }
    }

    /**
     * Requires a prior beginSession: listener must be non-null here, and this includes calls made
     * through replaceStore.
     */
    public final void endSession() {
        this.listener.dispose();
        this.listener = null;
        UiController.instance.refreshSessions();
    }

    /**
     * The comparison uses the old stored value, so event 34 is posted only on a real change and
     * before the new value is written. Nothing is persisted here.
     */
    public final void setPrimaryFlag(final boolean enabled) {
        if (this.store.isLoggingEnabled() != enabled) {
            UiController.instance.postEvent((byte)34, new Object[] { enabled ? BooleanHolder.TRUE : BooleanHolder.FALSE });
        }
        this.store.setLoggingEnabled(enabled);
    }

    public final void setSecondaryFlag(final boolean enabled) {
        if (this.store.isSoundEnabled() != enabled) {
            UiController.instance.postEvent((byte)35, new Object[] { enabled ? BooleanHolder.TRUE : BooleanHolder.FALSE });
        }
        this.store.setSoundEnabled(enabled);
    }

    /**
     * Unlike its neighbouring setters, this one writes the whole settings object to the record
     * store at once.
     */
    public final void setPreferenceFlag(final boolean logged) {
        this.store.setLogged(logged);
        ChatConfig.logging = logged;
        this.saveToStore();
    }

    /**
     * The event carries the new value boxed as an Integer; the stored value is replaced whether or
     * not it changed.
     */
    public final void setLevel(final byte protocolVersion) {
        if (this.store.getProtocolVersion() != protocolVersion) {
            UiController.instance.postEvent((byte)2, new Object[] { new Integer(protocolVersion) });
        }
        this.store.setProtocolVersion(protocolVersion);
    }

    public final void setUserName(final String b) {
        this.store.setPinCode(b);
    }

    /**
     * This setter and the next three update both the settings and ChatConfig but leave persisting
     * to a later saveToStore.
     */
    public final void setCompact(final boolean offlineMode) {
        this.store.setOfflineMode(offlineMode);
        ChatConfig.historyEnabled = offlineMode;
    }

    public final void setSoundOn(final boolean hidden) {
        this.store.setHidden(hidden);
        ChatConfig.trackingEnabled = hidden;
    }

    public final void setVibrateOn(final boolean busy) {
        this.store.setBusy(busy);
        ChatConfig.debugLog = busy;
    }

    public final void setNotify(final boolean sessionReady) {
        this.store.setSessionReady(sessionReady);
        ChatConfig.setShowSplash(sessionReady);
    }

    /**
     * Only swaps the reference: nothing is saved and the session stays open, unlike replaceStore.
     */
    public final void setStore(final AccountSettings store) {
        this.store = store;
    }

    /**
     * The new settings are saved before endSession, so they are written even though the screen is
     * closed right after.
     */
    public final void replaceStore(final AccountSettings store) {
        this.store = store;
        this.saveToStore();
        this.endSession();
    }

    /**
     * Nulling the handle means openMainStore creates a new manager next time; its reopen branch
     * runs only while an earlier asynchronous write is still holding the store open.
     */
    private void closeMainStore() {
        if (this.mainStore != null) {
            this.mainStore.closeStore();
            this.mainStore = null;
        }
    }

    private void closeFavoriteStore() {
        if (this.favoriteStore != null) {
            this.favoriteStore.closeStore();
            this.favoriteStore = null;
        }
    }

    /**
     * Returns false unless an outer gate passes: notifications enabled while the main screen is
     * visible, or auto-reconnect enabled while it is hidden. Each targetContext value selects one
     * flag group, whose idle flag blocks every action. Actions 18, 19 and 20 map to that group's
     * busy, away and invisible flags. Action 21 is handled only for contexts 13, 15 and 2. Any
     * other context or action returns false.
     */
    public final boolean checkPermission(final byte targetContext, final byte actionType) {
        boolean b = false;
        if ((this.store.isNotificationsEnabled() && UiController.instance.isMainVisible()) || (this.store.isAutoReconnect() && !UiController.instance.isMainVisible())) {
            if (targetContext == 13 && !this.store.presenceFlags.idle) {
                switch (actionType) {
                    case 18: {
                        if (this.store.presenceFlags.busy) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.store.presenceFlags.away) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.store.presenceFlags.invisible) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        // Example: main screen hidden, auto-reconnect on, presenceFlags.online
                        // true. The first test fails because the screen is hidden, the second
                        // passes, and the result is true.
                        if (this.store.isNotificationsEnabled() && UiController.instance.isMainVisible()) {
                            b = true;
                        }
                        else if (this.store.isAutoReconnect() && !UiController.instance.isMainVisible() && this.store.presenceFlags.online) {
                            b = true;
                        }
                        break;
                    }
                }
            }
            else if (targetContext == 15 && !this.store.groupFlags.idle) {
                switch (actionType) {
                    case 18: {
                        if (this.store.groupFlags.busy) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.store.groupFlags.away) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.store.groupFlags.invisible) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (this.store.isNotificationsEnabled() && UiController.instance.isMainVisible()) {
                            b = true;
                        }
                        else if (this.store.isAutoReconnect() && !UiController.instance.isMainVisible() && this.store.groupFlags.online) {
                            b = true;
                        }
                        break;
                    }
                }
            }
            else if (targetContext == 14 && !this.store.contactFlags.idle) {
                switch (actionType) {
                    case 18: {
                        if (this.store.contactFlags.busy) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.store.contactFlags.away) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.store.contactFlags.invisible) {
                            b = true;
                            break;
                        }
                        break;
                    }
                }
            }
            else if (targetContext == 11 && !this.store.blockedFlags.idle) {
                switch (actionType) {
                    case 18: {
                        if (this.store.blockedFlags.busy) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.store.blockedFlags.away) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.store.blockedFlags.invisible) {
                            b = true;
                            break;
                        }
                        break;
                    }
                }
            }
            else if (targetContext == 2 && !this.store.defaultFlags.idle) {
                switch (actionType) {
                    case 18: {
                        if (this.store.defaultFlags.busy) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.store.defaultFlags.away) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.store.defaultFlags.invisible) {
                            b = true;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        // Context 2 has no auto-reconnect branch for action 21, so with the main
                        // screen hidden it always returns false.
                        if (this.store.isNotificationsEnabled() && UiController.instance.isMainVisible()) {
                            b = true;
                        }
                        break;
                    }
                }
            }
        }
        return b;
    }

    public final boolean isAutoMode() {
        return this.store.isAutoReconnect();
    }

    /**
     * Clearing the store first leaves exactly one record, which the constructor reads back with
     * getFirstRecord. The store is left open after the write; setRange closes it once a request id
     * matches. A failure is dropped, so the change stays only in memory.
     */
    private void saveToStore() {
        try {
            this.openMainStore();
            this.mainStore.deleteAllRecords();
            this.mainStore.writeAsync(this.store.serialize());
        }
        catch (Exception ex) {}
    }

    /**
     * The table first updates the in-memory settings. It is then also read by contact key: for
     * each contact whose value is a non-empty string, a "Status" record is written to that
     * contact's store. The record is the tag as UTF followed by the value as UTF. A missing or
     * empty value leaves that store untouched.
     */
    public final void writeEntries(final Hashtable hashtable) {
        this.store.fromHashtable(hashtable);
        final Vector contacts = UiController.instance.getContacts();
        for (int i = 0; i < contacts.size(); ++i) {
            Object savedStatus = contacts.elementAt(i);
            final String str = (String) hashtable.get(savedStatus);
            if (str != null) {
                if (str.length() > 0) {
                    try {
                        String nickname = UiController.instance.getNickname(savedStatus);
                        this.openStore(savedStatus + nickname);
                        // getAllRecords keys are record ids in string form, which is why a found
                        // key goes through Integer.parseInt before setRecord.
                        final Hashtable allRecords = this.favoriteStore.getAllRecords();
                        String recordId = null;
                        if (allRecords != null) {
                            recordId = findRecordKey(allRecords, "Status");
                            allRecords.clear();
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        (dos = new DataOutputStream(baos)).writeUTF("Status");
                        dos.writeUTF(str);
                        // An existing "Status" record is overwritten in place, so each store keeps
                        // at most one record found by that tag; otherwise a new record is added.
                        if (recordId == null) {
                            this.favoriteStore.addRecord(baos.toByteArray());
                        }
                        else {
                            this.favoriteStore.setRecord(Integer.parseInt(recordId), baos.toByteArray());
                        }
                        dos.close();
                        dos = null;
                        baos.close();
                        baos = null;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Closing on every iteration, success or IOException, lets openStore build
                        // a new manager for the next contact's store name.
                        this.closeFavoriteStore();
                    }
                }
            }
        }
    }

    public final void setHost(final String allAccountNames) {
        this.store.setAllAccountNames(allAccountNames);
    }

    public final Hashtable getSettingsTable() {
        return this.store.toHashtable();
    }

    public final AccountSettings getStore() {
        return this.store.copy();
    }

    private void openMainStore() {
        final String recordStoreName = "PREFERENCESTORE";
        if (this.mainStore == null) {
            this.mainStore = new RecordStoreManager(this, recordStoreName);
        }
        else {
            this.mainStore.openStore(recordStoreName);
        }
    }

    private void openStore(final String recordStoreName) {
        if (this.favoriteStore == null) {
            this.favoriteStore = new RecordStoreManager(this, recordStoreName);
        }
        else {
            this.favoriteStore.openStore(recordStoreName);
        }
    }

    /**
     * Example: b = 1 sets all six fields to 1. b = 3 sets the first four to 3, and fontSize and
     * sortOrder fall back to 2.
     */
    public final void setPlatform(final byte b) {
        ChatConfig.imageSize = b;
        ChatConfig.listStyle = b;
        ChatConfig.layoutMode = b;
        ChatConfig.colorScheme = b;
        if (b == 1) {
            ChatConfig.fontSize = b;
            ChatConfig.sortOrder = b;
        }
        else {
            ChatConfig.fontSize = 2;
            ChatConfig.sortOrder = 2;
        }
        this.platformType = b;
    }

    /**
     * Returns null when the store has no records or when an exception occurs before any record is
     * read. Returns an empty Vector when records exist but none is tagged "Favorites". Otherwise
     * returns the stored favourites. A stored "Status" value is applied to the settings as a side
     * effect.
     */
    public final Vector loadCustomData(Object savedStatus) {
        Vector vector = null;
        try {
            String nickname = UiController.instance.getNickname(savedStatus);
            String recordStoreName = savedStatus.toString();
            this.openStore(recordStoreName += nickname);
            final Hashtable allRecords = this.favoriteStore.getAllRecords();
            // The labelled block lets a missing "Favorites" record skip straight to clearing and
            // closing, while keeping the empty vector created below.
            readRecords: {
                if (allRecords != null) {
                    vector = new Vector<Object>(1, 1);
                    String recordKey;
                    if ((recordKey = findRecordKey(allRecords, "Status")) != null) {
                        byte[] rawData = (byte[]) allRecords.get(recordKey);
                        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
                        DataInputStream dis;
                        String value;
                        (dis = new DataInputStream(bais)).readUTF();
                        value = dis.readUTF();
                        // Only these six single-letter keys route the value into a setter. Any
                        // other key still reads the record and refreshes the labels, without
                        // changing the settings.
                        if (savedStatus.equals("A")) {
                            this.store.setAimName(value);
                        }
                        else if (savedStatus.equals("G")) {
                            this.store.setGtalkName(value);
                        }
                        else if (savedStatus.equals("I")) {
                            this.store.setIcqNumber(value);
                        }
                        else if (savedStatus.equals("H")) {
                            this.store.setHotmailName(value);
                        }
                        else if (savedStatus.equals("M")) {
                            this.store.setMsnName(value);
                        }
                        else if (savedStatus.equals("Y")) {
                            this.store.setYahooName(value);
                        }
                        ChatConfig.setLabels(this.store.toHashtable());
                        bais.close();
                        bais = null;
                        dis.close();
                        dis = null;
                    }
                    String favoritesKey = null;
                    if ((favoritesKey = findRecordKey(allRecords, "Favorites")) == null) {
                        break readRecords;
                    }
                    byte[] rawData = (byte[]) allRecords.get(favoritesKey);
                    ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
                    DataInputStream dis;
                    (dis = new DataInputStream(bais)).readUTF();
                    int recordCount = dis.readInt();
                    vector = new Vector(recordCount);
                    for (int i = 0; i < recordCount; ++i) {
                        vector.addElement(dis.readUTF());
                    }
                    bais.close();
                    bais = null;
                    dis.close();
                    dis = null;
                }
            }
            if (allRecords != null) {
                allRecords.clear();
            }
            this.closeFavoriteStore();
        }
        catch (Exception ex) {
        }
        finally {
            this.closeFavoriteStore();
        }
        return vector;
    }

    // Returns the key of the first record whose leading UTF tag equals the given tag, or null.
    private static String findRecordKey(final Hashtable hashtable, final String tag) {
        final Enumeration keys = hashtable.keys();
        String nextElement = null;
        boolean found = false;
        try {
            // The loop stops as soon as a tag matches, so nextElement still holds the matching
            // key. Hashtable key order is unspecified, so when two records share a tag either key
            // may be returned.
            while (keys.hasMoreElements() && !found) {
                nextElement = keys.nextElement().toString();
                final byte[] array = (byte[]) hashtable.get(nextElement);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                final DataInputStream dataInputStream;
                // A record whose first field cannot be read as UTF raises IOException, which ends
                // the whole search with null.
                if (tag.equals((dataInputStream = new DataInputStream(byteArrayInputStream)).readUTF())) {
                    found = true;
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
        }
        catch (IOException ex) {}
        String matchedKey;
        if (found) {
            matchedKey = nextElement;
        }
        else {
            matchedKey = null;
        }
        return matchedKey;
    }

    /**
     * The common name is what applySettings later copies into ChatConfig.statusText.
     */
    public final void setAccount(final String accountName) {
        this.store.setCommonName(accountName);
    }

    /**
     * Returns the value from the last setPlatform call, not anything read from ChatConfig.
     */
    public final byte getMode() {
        return this.platformType;
    }

    /**
     * Does nothing outside a session, and any exception thrown by the UI while removing the
     * service is ignored.
     */
    public final void notifyListener(Object preventCrash) {
        try {
            if (this.listener != null) {
                this.listener.removeService(preventCrash);
            }
        }
        catch (Exception e) {
        }
    }

    public final void setIdentifier(final String nickname) {
        this.store.setNickname(nickname);
    }

    public final String getAccountName() {
        return this.store.getNickname();
    }

    public final String getServerAddress() {
        return this.store.getPrimaryToken();
    }

    public final String getPassword() {
        return this.store.getSecondaryToken();
    }

    /**
     * Both tokens are set together and persisted at once, like setPreferenceFlag.
     */
    public final void setCredentials(final String primaryToken, final String secondaryToken) {
        this.store.setTokens(primaryToken, secondaryToken);
        this.saveToStore();
    }

    /**
     * The current list item must be a MenuItem; each of its children is cast to MenuItem and
     * written as the string from init(). Example: three children and no earlier record gives the
     * "Favorites" tag, the int 3, three strings, and an asynchronous add. That path leaves the
     * store open until setRange matches its request id.
     */
    public final void saveFavoriteBuddies(final Object serviceKey) {
        String recordKey = null;
        ListNode curItem = UiController.instance.getCurrentItem();
        MenuItem curParent;
        final Vector subNodes = (curParent = (MenuItem) curItem).children;
        int i = subNodes.size();
        String nickname = UiController.instance.getNickname(serviceKey);
        // The store is opened before the child count is checked, so the existing record id is
        // known for the update path and the delete path alike.
        this.openStore(serviceKey + nickname);
        Hashtable allRecords;
        if ((allRecords = this.favoriteStore.getAllRecords()) != null) {
            recordKey = findRecordKey(allRecords, "Favorites");
            allRecords.clear();
        }
        if (i > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF("Favorites");
                dos.writeInt(i);
                int j = 0;
                while (j < i) {
                    MenuItem cur = (MenuItem) subNodes.elementAt(j);
                    dos.writeUTF(cur.init());
                    ++j;
                }
                String str = recordKey;
                if (str == null) {
                    this.favoriteStore.writeAsync(baos.toByteArray());
                }
                else {
                    this.favoriteStore.setRecord(Integer.parseInt(recordKey), baos.toByteArray());
                    this.closeFavoriteStore();
                }
                dos.close();
                dos = null;
                baos.close();
                baos = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.closeFavoriteStore();
            }
        }
        else if (recordKey != null) {
            this.favoriteStore.deleteRecord(Integer.parseInt(recordKey));
            this.closeFavoriteStore();
        }
        else {
            this.closeFavoriteStore();
        }
    }

    /**
     * Closes whichever store issued request requestId, checking the main store first. recordId is not used.
     */
    public final void setRange(int requestId, int recordId) {
        if (this.mainStore != null && this.mainStore.getRequestId() == requestId) {
            this.closeMainStore();
        }
        else if (this.favoriteStore != null && this.favoriteStore.getRequestId() == requestId) {
            this.closeFavoriteStore();
        }
    }

    /**
     * The error callback only prints the message; it closes neither store, so a store whose add
     * failed stays open.
     */
    public final void setEntry(int requestId, String str) {
        System.out.println("onAddRecordError() called :: " + str);
    }
}
