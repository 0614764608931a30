/*
 * Keeps the local contact list for a messaging session. It parses the server's group and contact
 * list lines into contact entries, group display names and group membership, tracks blocked and
 * reverse-list addresses, and turns user actions into outgoing protocol commands. Server lines
 * come in through handleServerEvent and user actions through handleUserCommand, and each
 * dispatches an integer event code to a private handler. A list is either received line by line,
 * counted against contactCount, or rebuilt from the record store named by storeName. Either path
 * ends in finishListSync, which builds the group table, hands it to the session and saves the raw
 * lines back to the store. Most senders share outBuffer: they clear it, append one command and
 * bump the transaction counter MsnSession.pendingCount, while currentContact and pendingGroup
 * carry state between a user request and the server's reply.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages contact list synchronization with the MSN messaging server,
 * storing local contact data for offline sync.
 */
public final class ContactListSync {
    /**
     * Session used for sending packets and notifications and for record-store access; release sets
     * it to null.
     */
    private MsnSession connection;
    /**
     * Maps an address to its MenuItem. Entries come from contact lines whose list flag has bit 1
     * set, or from a confirmed add in processServerNotification.
     */
    private Hashtable contacts;
    /**
     * Maps a group id to its decoded display name. Code that has a group name and needs its id
     * uses StringUtil.keyForValue on this table.
     */
    private Hashtable displayNames;
    /**
     * One-entry table from addContactToGroup that maps the address being added to the requested
     * group name. It is read when the server confirms the add, and handleServerEvent sets it to
     * null once a case 15 reply has been sent.
     */
    private Hashtable contactGroups;
    /**
     * Maps a group name to the addresses of its members. It stays null until finishListSync
     * creates it.
     */
    private SortedHashtable groups;
    /**
     * Addresses in the order their contact lines were parsed; finishListSync walks this order to
     * fill the groups.
     */
    private Vector contactKeys;
    /**
     * Addresses seen on the reverse list and not yet handled. It is created on first use, and
     * finishListSync sends a group request for each entry.
     */
    private Vector reverseContacts;
    /**
     * Created on first use. Online, away and pending events for these addresses are ignored, and
     * adding one of them is refused.
     */
    private Vector blockedContacts;
    /**
     * Number of contact lines expected. Parsing stops counting and calls finishListSync when
     * lineCounter reaches it.
     */
    private int contactCount;
    private int groupCount;
    /**
     * Scratch buffer shared by every command builder; each builder clears it before appending, so
     * only the last command built survives to be sent.
     */
    private StringBuffer outBuffer;
    /**
     * Address of the contact a pending add, rename or removal refers to, so the handler for the
     * server's reply knows which entry to update.
     */
    private String currentContact;
    /**
     * Third field of an add request, or an empty string. Later it becomes the new contact's label
     * and the text of its rename command, and it is reset to null after use.
     */
    private String pendingGroup;
    /**
     * Two version strings for the list. They stay "0" until a header, a sync reply or a stored
     * record for the same sign-in name replaces them.
     */
    private String[] syncVersion = new String[]{"0", "0"};
    private Vector groupLines;
    private Vector contactLines;
    /**
     * Set only by finishListSync; case 12 and 13 status events arriving earlier are dropped.
     */
    private boolean listReady;
    /**
     * Static, so it is shared by every instance; the constructor resets it to zero.
     */
    private static int lineCounter = 0;
    /**
     * True while contact lines are still expected from the server; it is cleared when the last one
     * arrives or the list is finished.
     */
    private boolean busy;
    /**
     * Set by markSynced. It selects the in-memory path in processListSyncResponse and stops
     * recordDisplayName from keeping raw lines.
     */
    private boolean synced;
    private boolean syncEnabled = true;
    /**
     * Result of the last saveToStore call; when it is false, release deletes the store so no
     * partial record is left.
     */
    private boolean stored;
    private String storeName = "MSNBuddyStore";

    /**
     * groups, contactGroups, blockedContacts and reverseContacts are left null here and created
     * later.
     */
    public ContactListSync(MsnSession connection) {
        this.connection = connection;
        contacts = new Hashtable();
        displayNames = new Hashtable();
        contactKeys = new Vector();
        contactLines = new Vector();
        groupLines = new Vector();
        outBuffer = new StringBuffer(50);
        lineCounter = 0;
    }

    final boolean isBusy() {
        return busy;
    }

    final boolean isSynced() {
        return synced;
    }

    /**
     * Parses a whole list reply held in one string into version strings and raw group and contact
     * lines. It returns false for input starting with "~1" or lacking synCmd, and the finally
     * block clears busy on every exit, including a thrown exception.
     */
    final boolean parseListHeader(String rawData) {
        boolean success = false;
        try {
            if (rawData.startsWith("~1")) {
                return success;
            } else {
                int pos;
                if ((pos = rawData.indexOf(Charsets.synCmd)) == -1) {
                    return success;
                } else {
                    // Moves six characters past the start of synCmd to reach the first version
                    // field. Each version ends at a space, so for text "... 12 34 ..." at that
                    // point syncVersion becomes {"12", "34"}.
                    pos += 6;
                    int nextSpace = rawData.indexOf(" ", pos);
                    syncVersion[0] = rawData.substring(pos, nextSpace);
                    pos = nextSpace + 1;
                    nextSpace = rawData.indexOf(" ", pos);
                    syncVersion[1] = rawData.substring(pos, nextSpace);
                    // Counts and stored lines are reset first so that lines from an earlier
                    // download cannot mix with this one.
                    groupCount = 0;
                    contactCount = 0;
                    lineCounter = 0;
                    displayNames.clear();
                    contactLines.removeAllElements();
                    groupLines.removeAllElements();
                    // Every group or contact prefix must have a crlf after it. Each line found
                    // adds one to its count, so the counts always match the collected lines.
                    int start = rawData.indexOf(Charsets.lsgCmd);
                    int end = rawData.indexOf(Charsets.crlf, start);
                    while (start != -1) {
                        groupLines.addElement(rawData.substring(start, end));
                        // The next search starts after the previous line's end, so each line is
                        // collected once.
                        start = rawData.indexOf(Charsets.lsgCmd, end + 1);
                        end = rawData.indexOf(Charsets.crlf, start);
                        ++groupCount;
                    }

                    start = rawData.indexOf(Charsets.lstCmd);
                    end = rawData.indexOf(Charsets.crlf, start);
                    while (start != -1) {
                        contactLines.addElement(rawData.substring(start, end));
                        start = rawData.indexOf(Charsets.lstCmd, end + 1);
                        end = rawData.indexOf(Charsets.crlf, start);
                        ++contactCount;
                    }

                    success = true;
                }
            }
        } finally {
            busy = false;
        }

        return success;
    }

    final void markSynced() {
        synced = true;
    }

    /**
     * Routes a server line by event code. Any Throwable from a handler is printed and swallowed,
     * so a bad line cannot stop the caller.
     */
    final void handleServerEvent(int eventType, String data) {
        try {
            switch(eventType) {
                case 6:
                    this.processListSyncResponse(data);
                    break;
                case 7:
                    this.handleNotificationChallenge(data);
                    break;
                case 9:
                    this.recordDisplayName(data);
                    break;
                case 10:
                    try {
                        // Each received contact line is stored until the count reaches
                        // contactCount, which marks the list as complete.
                        int cc = ++lineCounter;
                        contactLines.addElement(data);
                        if (cc == contactCount) {
                            busy = false;
                            connection.sendSwitchboardPacket(Charsets.pngCmd);
                            connection.sendNotification("H", Strings.LIST_LOADING);
                            int size = contactLines.size();
                            // Reset because parseContactLine increments lineCounter again for
                            // every line and calls finishListSync once it reaches contactCount a
                            // second time.
                            lineCounter = 0;

                            for(cc = 0; cc < size; ++cc) {
                                parseContactLine(contactLines.elementAt(cc).toString());
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        connection.notifyServerClose(Strings.OUT_OF_MEMORY);
                    } catch (Exception e) {
                    }
                    break;
                case 12:
                    if (listReady) {
                        this.handleContactOnline(data);
                    }
                    break;
                case 13:
                    if (listReady) {
                        this.handleContactAway(data);
                    }
                    break;
                case 14:
                    this.handlePendingContact(data);
                    break;
                case 15:
                    this.processServerNotification(data);
                    // processServerNotification leaves outBuffer empty in every branch that has
                    // nothing to send, so a non-empty buffer means a rename or group-add command
                    // is waiting.
                    if (outBuffer.length() > 0) {
                        connection.sendPacket(outBuffer.toString());
                        contactGroups = null;
                    }
                    break;
                case 18:
                    this.registerGroup(data);
                    break;
                case 20:
                    this.removeContactFromGroup(data);
                    break;
                case 21:
                    this.applyFriendlyName(data);
                    break;
                case 29:
                    this.parseContactStatus(data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes a user action by event code; exceptions are printed and swallowed.
     */
    final void handleUserCommand(int eventType, String data) {
        try {
            switch(eventType) {
                case 11:
                    this.updateSignInName(data);
                    break;
                case 15:
                    this.addContactToGroup(data);
                    break;
                case 16:
                    this.removeContact(data);
                    break;
                case 17:
                    this.blockContact(data);
                    break;
                case 19:
                    this.removeContactFromGroups(data);
                    // removeContactFromGroups only builds the removal commands; they are sent here
                    // as one packet.
                    connection.sendPacket(outBuffer.toString());
                    break;
                case 21:
                    this.renameContact(data);
                    break;
                case 28:
                    this.sendPersonalMessage(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the reply to a sync request. The reply's third and fourth tokens are the new
     * versions. When counts follow, a fresh list is coming from the server. Otherwise the list is
     * unchanged and is rebuilt from lines already in memory (when synced) or from the record
     * store.
     */
    private void processListSyncResponse(String data) {
        try {
            Tokenizer st = new Tokenizer(data, " ");
            st.nextToken();
            st.nextToken();
            syncVersion[0] = st.nextToken();
            syncVersion[1] = st.nextToken();
            if (st.hasMoreTokens()) {
                contactCount = Integer.parseInt(st.nextToken());
                groupCount = Integer.parseInt(st.nextToken());
                busy = true;
                // With no contacts there will be no contact lines to trigger finishListSync, so
                // the list is finished at once.
                if (contactCount == 0) {
                    busy = false;
                    this.finishListSync();
                } else {
                    connection.sendNotification("H", Strings.LIST_DOWNLOADING);
                    busy = true;
                }
            } else if (synced) {
                connection.sendNotification("H", Strings.LIST_LOADING);

                for (int cc = 0; cc < groupCount; ++cc) {
                    this.recordDisplayName(groupLines.elementAt(cc).toString());
                }

                for (int cc = 0; cc < contactCount; ++cc) {
                    this.parseContactLine(contactLines.elementAt(cc).toString());
                }

                if (contactCount == 0) {
                    this.finishListSync();
                }
            } else {
                Vector stored;
                // The record layout matches what finishListSync writes: items 0 to 2 are the host
                // and versions, item 3 is groupCount, then the group lines, then contactCount,
                // then the contact lines. With groupCount 2, the groups are items 4 and 5,
                // contactCount is item 6, and contacts start at item 7.
                if ((stored = connection.loadStoredMessages(this.storeName)) != null) {
                    groupCount = Integer.parseInt(stored.elementAt(3).toString());

                    int cc;
                    for (cc = 4; cc < groupCount + 4; ++cc) {
                        groupLines.addElement(stored.elementAt(cc).toString());
                    }

                    contactCount = Integer.parseInt(stored.elementAt(cc).toString());

                    int x;
                    for (x = cc + 1; x < contactCount + cc + 1; ++x) {
                        contactLines.addElement(stored.elementAt(x).toString());
                    }

                    // Only the loaded copy is emptied; its strings have already been copied into
                    // groupLines and contactLines.
                    stored.removeAllElements();
                }

                busy = false;
                connection.sendNotification("H", Strings.LIST_LOADING);
                // With no group lines, finishListSync is called directly.
                if (groupLines.size() == 0) {
                    this.finishListSync();
                } else {
                    for (int cc = 0; cc < groupCount; ++cc) {
                        this.recordDisplayName(groupLines.elementAt(cc).toString());
                    }

                    for (int cc = 0; cc < contactCount; ++cc) {
                        this.parseContactLine(contactLines.elementAt(cc).toString());
                    }

                    // With zero contacts parseContactLine never runs, so it cannot reach the count
                    // that would finish the list.
                    if (contactCount == 0) {
                        this.finishListSync();
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers a server challenge. The challenge is the text after the last space, and the reply
     * line carries the next transaction id, the product id and the length 32 of the hex answer,
     * which is appended after the line break with no line break of its own.
     */
    private void handleNotificationChallenge(String data) {
        int pos = data.lastIndexOf(Charsets.space) + 1;
        String code = data.substring(pos, data.length());
        String productId = "YOUR_PRODUCT_ID";
        String response = challengeResponse(code, "YOUR_PRODUCT_KEY", productId);
        outBuffer.delete(0, outBuffer.length());
        outBuffer.append(Charsets.qryCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(productId).append(" ").append(32).append(Charsets.crlf).append(response);
        ++MsnSession.pendingCount;
        connection.sendPacket(outBuffer.toString());
    }

    /**
     * The MSNP11 answer to a challenge: an MD5 of the challenge and product key, mixed with a
     * 64-bit key computed from the challenge and product id, as 32 lower-case hex digits.
     */
    private static String challengeResponse(String challenge, String productKey, String productId) {
        byte[] hash = new byte[16];
        byte[] data = challenge.concat(productKey).getBytes();
        Md5Digest md5 = new Md5Digest();
        md5.update(data, 0, data.length);
        md5.digest(hash, 0);
        long[] parts = new long[4];
        for (int i = 0; i < 4; ++i) {
            // Masking to 31 bits keeps every product below in range: a part below 2^31 times a
            // value below 2^31 is below 2^62, so no long overflows.
            parts[i] = readIntLe(hash, i * 4) & 0x7FFFFFFFL;
        }

        // The challenge and product id are padded with '0' to whole 8-byte blocks.
        StringBuffer buffer = new StringBuffer(challenge).append(productId);
        // With a 20-character challenge and id, four '0' characters are appended, giving 24 bytes
        // and three blocks.
        while (buffer.length() % 8 != 0) {
            buffer.append('0');
        }

        data = buffer.toString().getBytes();
        long high = 0;
        long low = 0;
        // Each 8-byte block is read as two little-endian ints. low is fed back into the next
        // block, and high sums both intermediate values.
        for (int i = 0; i < data.length; i += 8) {
            // readIntLe gives at most 2^32 - 1 and the multiplier is below 2^28, so this product
            // also fits in a long before the modulo.
            long temp = 0x0E79A9C1L * readIntLe(data, i) % 0x7FFFFFFF;
            temp = (parts[0] * (temp + low) + parts[1]) % 0x7FFFFFFF;
            high += temp;
            temp = (readIntLe(data, i + 4) + temp) % 0x7FFFFFFF;
            low = (parts[2] * temp + parts[3]) % 0x7FFFFFFF;
            high += low;
        }

        low = (low + parts[1]) % 0x7FFFFFFF;
        high = (high + parts[3]) % 0x7FFFFFFF;
        // The first and third 4-byte words of the hash take low, the second and fourth high.
        for (int i = 0; i < 16; ++i) {
            // Byte i takes byte (i % 4) of the chosen value in little-endian order. For example i
            // = 9 gives 9 % 8 = 1, so low is used, shifted right by 8 bits.
            hash[i] ^= (byte) ((i % 8 < 4 ? low : high) >>> (i % 4 * 8));
        }

        return Md5Digest.toHex(hash);
    }

    /**
     * Reads four bytes as an unsigned little-endian 32-bit value in a long, from 0 to 4294967295.
     * The caller must leave offset + 3 inside the array, which the padding to 8-byte blocks
     * guarantees.
     */
    private static long readIntLe(byte[] data, int offset) {
        return (data[offset] & 255L) | (data[offset + 1] & 255L) << 8 | (data[offset + 2] & 255L) << 16 | (data[offset + 3] & 255L) << 24;
    }

    /**
     * Token layout: command, status, address, then a URL-encoded name. The session is told only
     * when the status actually changes. An address that is not in contacts makes contact null, and
     * the resulting exception is caught by handleServerEvent.
     */
    private void handleContactOnline(String data) {
        Tokenizer st = new Tokenizer(data, " ");
        st.nextToken();
        byte statusCode = parseStatusCode(st.nextToken());
        boolean notifyAFM = false;
        String emailAddress = st.nextToken();
        if (blockedContacts != null && blockedContacts.contains(emailAddress)) {
            return;
        }

        MenuItem contact = getContact(emailAddress);
        // parseStatusCode never returns 3. So notifyAFM is true only when the previous status was
        // 3, which is the value given to new contacts and set by handlePendingContact.
        if (contact.status == 3) {
            if (statusCode != 3) {
                notifyAFM = true;
            }
        } else if (statusCode == 3) {
            notifyAFM = true;
        }

        if (contact.status != statusCode) {
            contact.status = statusCode;
            connection.sendRenameGroup(emailAddress, statusCode, contact.getIconName(), notifyAFM, contact.label);
        }

        contact.personalMessage = st.nextToken();
        contact.personalMessage = StringUtil.urlDecode(contact.personalMessage);
        // A label still equal to the bare address is replaced by the server-supplied name, so a
        // user-chosen label is never overwritten here.
        if (contact.label.equals(emailAddress) && !contact.personalMessage.equals(emailAddress)) {
            contact.setLabel(contact.personalMessage);
        }

    }

    /**
     * Same as handleContactOnline but with one extra leading token skipped. It always notifies the
     * session, with notifyAFM false and no label, even when the status is unchanged.
     */
    private void handleContactAway(String data) {
        Tokenizer st = new Tokenizer(data, " ");
        st.nextToken();
        st.nextToken();
        byte statusCode = parseStatusCode(st.nextToken());
        String emailAddress = st.nextToken();
        if (blockedContacts != null && blockedContacts.contains(emailAddress)) {
            return;
        }

        MenuItem contact = getContact(emailAddress);
        contact.personalMessage = st.nextToken();
        contact.personalMessage = StringUtil.urlDecode(contact.personalMessage);
        if (contact.label.equals(emailAddress) && !contact.personalMessage.equals(emailAddress)) {
            contact.setLabel(contact.personalMessage);
        }

        contact.status = statusCode;
        connection.sendRenameGroup(emailAddress, statusCode, contact.getIconName(), false, null);
    }

    /**
     * The line's third space-separated field is the display name and everything after the third
     * space is the group id. The name is decoded only when it contains an encoded space, and the
     * group is given a new, empty member list, replacing any list already stored under that name.
     */
    private void registerGroup(String data) {
        int firstSpace = data.indexOf(Charsets.space);
        int secondSpace = data.indexOf(Charsets.space, firstSpace + 1);
        int thirdSpace = data.indexOf(Charsets.space, secondSpace + 1);
        String displayName;
        if ((displayName = data.substring(secondSpace + 1, thirdSpace)).indexOf("%20") != -1) {
            displayName = StringUtil.urlDecode(displayName);
        }

        String groupKey = data.substring(thirdSpace + 1);
        displayNames.put(groupKey, displayName);
        SortedVector contactNames = new SortedVector();
        groups.put(displayName, contactNames);
    }

    /**
     * Handles the server's reply to a removal from flList. When the line carries a group id after
     * the contact token, the contact leaves only that group. Otherwise it is dropped from contacts
     * and the session is told with function 0. Any exception is ignored.
     */
    private void removeContactFromGroup(String data) {
        int position = data.indexOf(Charsets.flList);

        try {
            if (position != -1) {
                int firstSpace = data.indexOf(Charsets.space, position);
                int secondSpace = data.lastIndexOf(Charsets.space);
                if (secondSpace > firstSpace) {
                    // The group id is the text after the space that follows the contact token,
                    // which starts three characters past firstSpace.
                    String groupKey = data.substring(data.indexOf(Charsets.space, firstSpace + 3) + 1);
                    String groupName = displayNames.get(groupKey).toString();
                    Vector members = (Vector)groups.get(groupName);
                    members.removeElement(currentContact);
                    groups.put(groupName, members);
                    MenuItem contact;
                    Vector groupNames = (contact = getContact(currentContact)).extras;
                    groupNames.removeElement(groupName);
                    contact.extras = groupNames;
                    return;
                }

                contacts.remove(currentContact);
                connection.sendContactVector(currentContact, null, 0);
            }
        } catch (Exception e) {
        }

    }

    private void handlePendingContact(String data) {
        // Despite its name, lastSpace is one past the first space; the address is all text after
        // that space.
        int lastSpace = data.indexOf(Charsets.space) + 1;
        String emailAddress = data.substring(lastSpace);
        if (blockedContacts != null && blockedContacts.contains(emailAddress)) {
            return;
        }

        MenuItem contact = (MenuItem)contacts.get(emailAddress);
        // The contact must already be in the table. Its status is reset to 3 and its icon name is
        // cleared.
        contact.status = 3;
        contact.setIconName("");
        connection.sendRenameGroup(emailAddress, contact.status, contact.getIconName(), true, contact.label);
    }

    /**
     * Handles the server's confirmation of a list add; the list name is the third token. Each
     * branch empties outBuffer or leaves in it exactly one command, which handleServerEvent then
     * sends.
     */
    private void processServerNotification(String data) {
        try {
            Tokenizer st = new Tokenizer(data, " ");
            st.nextToken();
            st.nextToken();
            String action;
            if ((action = st.nextToken()).equals(Charsets.flList)) {
                String emailAddress;
                // The two-character prefix is dropped. A value without "@" is not an address, so
                // this is the reply for the contact in currentContact: its label becomes
                // pendingGroup and a rename command is built.
                if ((emailAddress = st.nextToken().substring(2)).indexOf("@") == -1) {
                    outBuffer.delete(0, outBuffer.length());
                    if (reverseContacts != null && reverseContacts.contains(currentContact)) {
                        reverseContacts.removeElement(currentContact);
                    }

                    MenuItem contact;
                    Vector groupNames = (contact = getContact(currentContact)).extras;
                    contact.label = pendingGroup;
                    this.buildRenameRequest(currentContact, pendingGroup);
                    connection.sendContactVector(currentContact, groupNames, 2);
                    pendingGroup = null;
                } else {
                    // A new address is also put on the allow list before its forward-list entry is
                    // recorded.
                    this.buildCommandText(emailAddress, 2);
                    connection.sendPacket(outBuffer.toString());
                    outBuffer.delete(0, outBuffer.length());
                    currentContact = emailAddress;
                    st.nextToken();
                    String contactname;
                    contactname = st.nextToken().substring(2);
                    String groupKey;
                    Object groupDisplayName;
                    if ((groupKey =
                            contactGroups.get(emailAddress)
                                    .toString()) != null) {
                        // keyForValue finds the id whose display name equals the requested group.
                        // When one is found, the contact is added to that group by id; otherwise
                        // the rename command is built instead.
                        groupDisplayName = StringUtil.keyForValue(displayNames, groupKey);
                    } else {
                        groupDisplayName = null;
                        groupKey = "Friends";
                    }

                    Vector extras = new Vector();
                    extras.addElement(groupKey);
                    String contactId = contactname;
                    MenuItem contact;
                    (contact = new MenuItem(emailAddress, connection.getSession(), MenuItem.nextId)).label = pendingGroup;
                    contact.status = 3;
                    contact.iconName = contactId;
                    contact.extras = extras;
                    contacts.put(emailAddress, contact);
                    Vector contactNames;
                    if ((contactNames = (Vector)groups.get(groupKey)) == null) {
                        contactNames = new SortedVector();
                    }

                    contactNames.addElement(emailAddress);
                    groups.put(groupKey, contactNames);
                    outBuffer.delete(0, outBuffer.length());
                    if (groupDisplayName != null) {
                        outBuffer.append(Charsets.adcCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.flList).append(" ").append("C=").append(contactname).append(" ").append(groupDisplayName.toString()).append(Charsets.crlf);
                        ++MsnSession.pendingCount;
                    } else {
                        this.buildRenameRequest(currentContact, pendingGroup);
                        connection.sendContactVector(currentContact, extras, 2);
                        pendingGroup = null;
                    }
                }
            } else if (action.equals(Charsets.rlList)) {
                // Someone added this user. Unless that address is blocked, it is recorded as a
                // reverse contact and the session is asked to raise a request for it.
                String emailAddress = st.nextToken().substring(2);
                outBuffer.delete(0, outBuffer.length());
                if (blockedContacts != null) {
                    if (!blockedContacts.contains(emailAddress)) {
                        if (reverseContacts == null) {
                            reverseContacts = new Vector();
                        }

                        reverseContacts.addElement(emailAddress);
                        connection.sendGroupRequest(emailAddress);
                    }
                } else {
                    if (reverseContacts == null) {
                        reverseContacts = new Vector();
                    }

                    reverseContacts.addElement(emailAddress);
                    connection.sendGroupRequest(emailAddress);
                }
            } else if (action.equals(Charsets.alList)) {
                outBuffer.delete(0, outBuffer.length());
                // An allow-list confirmation means currentContact no longer waits on the reverse
                // list.
                if (reverseContacts != null && reverseContacts.contains(currentContact)) {
                    reverseContacts.removeElement(currentContact);
                }
            } else if (action.equals(Charsets.blList)) {
                String emailAddress = st.nextToken().substring(2);
                outBuffer.delete(0, outBuffer.length());
                if (blockedContacts == null) {
                    blockedContacts = new Vector();
                }

                blockedContacts.addElement(emailAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the reply to a rename: the name after "MFN " is decoded and applied in every
     * session. The store is deleted, so getSyncVersion finds no saved versions. On failure the
     * user sees RENAME_FAILED, and currentContact is cleared either way.
     */
    private void applyFriendlyName(String data) {
        MenuItem contact = getContact(currentContact);

        try {
            int position = data.indexOf("MFN") + 4;
            contact.label = StringUtil.urlDecode(data.substring(position));
            connection.renameContactInSessions(currentContact, contact.label);
            connection.sendContactVector(currentContact, contact.extras, 3);
            connection.deleteStoredData(storeName);
        } catch (Exception e) {
            connection.showMessage(Strings.RENAME_FAILED);
            e.printStackTrace();
        }

        currentContact = null;
    }

    private void parseContactStatus(String data) {
        try {
            // The address runs from index 4 up to the first space at or after index 5.
            String emailAddress = data.substring(4, data.indexOf(Charsets.space, 5));
            int pos = data.lastIndexOf('\n');
            // The message text is cut between fixed offsets: 12 characters after the last newline
            // and 6 before "<CurrentMedia>". Equal offsets mean the text is empty. A missing tag
            // makes substring throw, and the exception is silently ignored.
            int startIndex = pos + 12;
            int endIndex = data.indexOf("<CurrentMedia>") - 6;
            if (startIndex == endIndex) {
                connection.updateContactName(emailAddress, "");
            } else {
                String nickname =
                        HexHtmlCodec.unescapeXml(data.substring(startIndex, endIndex));
                connection.updateContactName(emailAddress, nickname);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the versions to send at sign-in. Stored versions are used only when store use is
     * enabled, the list is not yet synced, and the record's first item equals signInName. The same
     * array is returned each time, so later assignments are visible to the caller.
     */
    final String[] getSyncVersion(String signInName) {
        if (syncEnabled && !synced && signInName != null) {
            Vector stored;
            if ((stored = connection.loadStoredMessagesByCount(storeName, 3)) != null) {
                String storedSignInName = stored.elementAt(0).toString();
                if (storedSignInName.equals(signInName)) {
                    syncVersion[0] = stored.elementAt(1).toString();
                    syncVersion[1] = stored.elementAt(2).toString();
                }

                stored.removeAllElements();
            }
        }

        return syncVersion;
    }

    /**
     * The group name lies between the first and last spaces and the id follows the last space.
     * While not synced, the raw line is also kept so finishListSync can save it.
     */
    private void recordDisplayName(String data) {
        int pos = data.indexOf(Charsets.space);
        int nextPos = data.lastIndexOf(Charsets.space);
        String groupName = data.substring(pos + 1, nextPos);
        if (groupName.indexOf("%20") != -1) {
            groupName = StringUtil.urlDecode(groupName);
        }

        String id = data.substring(nextPos + 1);
        displayNames.put(id, groupName);
        if (!synced) {
            groupLines.addElement(data);
        }

    }

    /**
     * Parses one contact line into a contact, a blocked address or a reverse address, and finishes
     * the list when lineCounter reaches contactCount. Every line counts, including blocked and
     * reverse ones. Any failure closes the session with a memory or list error.
     */
    private void parseContactLine(String data) {
        try {
            ++lineCounter;
            String friendlyName = null;
            String contactId = null;
            Vector extras = new Vector();
            char sep = Charsets.space;
            // The address starts at index 6 and ends at the next space.
            int start = data.indexOf(sep, 6);
            String emailAddress = data.substring(6, start);
            int end;
            // The "F=" name is taken only when another space follows it, so a line that ends right
            // after the address and one field skips both optional fields.
            if ((end = data.indexOf(sep, start + 3)) != -1 && data.substring(start + 1, start + 3).equals("F=")) {
                end = data.indexOf(sep, start + 3);
                friendlyName = StringUtil.urlDecode(data.substring(start + 3, end));
                start = end;
            }

            int flag;
            // The optional "C=" id is followed by the numeric list flag and then by optional
            // comma-separated group ids.
            if (end != -1 && data.startsWith("C=", start + 1)) {
                int idEnd = data.indexOf(sep, start + 1);
                contactId = data.substring(start + 3, idEnd);
                int groupStart;
                if ((groupStart = data.indexOf(sep, idEnd + 1)) == -1) {
                    flag = Integer.parseInt(data.substring(idEnd + 1));
                } else {
                    flag = Integer.parseInt(data.substring(idEnd + 1, groupStart));
                }

                if (groupStart != -1) {
                    if (data.indexOf(",", groupStart + 1) != -1) {
                        Tokenizer st = new Tokenizer(data.substring(groupStart + 1), ",");

                        while(st.hasMoreTokens()) {
                            // Each group id is replaced by its display name; an id missing from
                            // displayNames adds null.
                            extras.addElement(displayNames.get(st.nextToken()));
                        }
                    } else {
                        extras.addElement(displayNames.get(data.substring(groupStart + 1)));
                    }
                } else {
                    // A line with no group ids is filed under otherContactsGroup.
                    extras.addElement(Charsets.otherContactsGroup);
                }
            } else {
                int groupStart;
                if ((groupStart = data.indexOf(sep, start + 1)) == -1) {
                    flag = Integer.parseInt(data.substring(start + 1));
                } else {
                    flag = Integer.parseInt(data.substring(start + 1, groupStart));
                }

                if (groupStart != -1) {
                    if (data.indexOf(",", groupStart + 1) != -1) {
                        Tokenizer st = new Tokenizer(data.substring(groupStart + 1), ",");
                        extras = new Vector();

                        while(st.hasMoreTokens()) {
                            extras.addElement(displayNames.get(st.nextToken()));
                        }
                    } else {
                        extras.addElement(displayNames.get(data.substring(groupStart + 1)));
                    }
                } else {
                    extras.addElement(Charsets.otherContactsGroup);
                }
            }

            // Flag bits are tested in order. A flag of 12 (4 + 8) is blocked, 11 (1 + 2 + 8)
            // becomes a contact, and 8 or 16 goes to the reverse list, while 10 (8 + 2) matches
            // nothing.
            if ((flag & 4) == 4) {
                if (blockedContacts == null) {
                    blockedContacts = new Vector();
                }

                blockedContacts.addElement(emailAddress);
            } else if ((flag & 1) == 1) {
                MenuItem contact = new MenuItem(emailAddress, connection.getSession(), MenuItem.nextId);
                if (friendlyName != null) {
                    contact.label = friendlyName;
                } else {
                    // Without a "F=" name, the label is the part of the address before "@".
                    contact.label = emailAddress.substring(0, emailAddress.indexOf("@"));
                }

                contact.status = 3;
                contact.iconName = contactId;
                contact.extras = extras;
                contactKeys.addElement(emailAddress);
                contacts.put(emailAddress, contact);
            } else if (flag == 16 || (flag & 8) == 8 && (flag & 2) != 2) {
                if (reverseContacts == null) {
                    reverseContacts = new Vector();
                }

                reverseContacts.addElement(emailAddress);
            }

            if (lineCounter == contactCount) {
                this.finishListSync();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (e instanceof OutOfMemoryError) {
                connection.notifyServerClose("Not enough memory");
            } else {
                connection.notifyServerClose(Strings.CONTACT_LIST_ERROR);
            }
        }

    }

    /**
     * Builds groups from the parsed contacts, then tells the session, requests each reverse
     * contact, saves the raw lines when store use is enabled, and drops both line vectors, so they
     * are null afterwards.
     */
    private void finishListSync() {
        if (contactCount == 0 && groupCount == 0) {
            groups = new SortedHashtable();
        } else {
            try {
                int size;
                groups = new SortedHashtable();
                if (displayNames.isEmpty()) {
                    // With no group names known, every contact goes under otherContactsGroup, and the bucket
                    // is the contactKeys vector itself.
                    groups.put(Charsets.otherContactsGroup, contactKeys);
                } else {
                    size = contactKeys.size();

                    for(int i = 0; i < size; ++i) {
                        MenuItem contact;
                        // Each contact is listed under every group named in its extras, and a
                        // group's list is created when it is first needed.
                        int pos = (contact = (MenuItem)contacts.get(contactKeys.elementAt(i))).extras.size();
                        if (pos > 0) {
                            Vector contactGroups = contact.extras;

                            for(int x = 0; x < pos; ++x) {
                                SortedVector contactNames;
                                if ((contactNames = (SortedVector)groups.get(contactGroups.elementAt(x))) == null) {
                                    contactNames = new SortedVector();
                                    groups.put(contactGroups.elementAt(x), contactNames);
                                }

                                contactNames.addElement(contact.name);
                            }
                        }
                    }
                }

                size = groups.size();
                int nameCount = displayNames.size();
                // Add empty entries for groups that have no members yet
                if (size < nameCount || size == nameCount && groups.containsKey(Charsets.otherContactsGroup)) {
                    Enumeration elements = displayNames.elements();

                    while(true) {
                        if (!elements.hasMoreElements()) {
                            break;
                        }

                        Object next = elements.nextElement();
                        if (!groups.containsKey(next)) {
                            groups.put(next, new SortedVector());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // listReady is set before the session gets the table, so status events that follow are no
        // longer dropped.
        listReady = true;
        connection.sendLoginDetails(groups);
        int size = reverseContacts == null ? 0 : reverseContacts.size();

        for(int i = 0; i < size; ++i) {
            connection.sendGroupRequest(reverseContacts.elementAt(i).toString());
        }

        if (syncEnabled) {
            try {
                // Written in the layout processListSyncResponse reads back: host, two versions,
                // group count and lines, then contact count and lines.
                Vector messages = new Vector(groupCount + contactCount + 5);
                messages.addElement(connection.getHost());
                messages.addElement(syncVersion[0]);
                messages.addElement(syncVersion[1]);
                messages.addElement(Integer.toString(groupCount));

                for(int c = 0; c < groupCount; ++c) {
                    messages.addElement(groupLines.elementAt(c).toString());
                }

                messages.addElement(Integer.toString(contactCount));

                for(int c = 0; c < contactCount; ++c) {
                    messages.addElement(contactLines.elementAt(c).toString());
                }

                stored = connection.saveToStore(storeName, messages);
                messages.removeAllElements();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        groupLines.removeAllElements();
        contactLines.removeAllElements();
        groupLines = null;
        contactLines = null;
    }

    /**
     * Sends the user's personal message as XML. Markup characters are escaped before the text goes
     * inside the PSM element.
     */
    private void sendPersonalMessage(String data) {
        outBuffer.delete(0, outBuffer.length());
        // "&" is replaced first so the "&" inside "&lt;" and "&gt;" is not escaped again.
        String partlyEscaped = XmlTagReader.replaceAll(XmlTagReader.replaceAll(data, "&", "&amp;"), "<", "&lt;");
        String escaped = XmlTagReader.replaceAll(partlyEscaped, ">", "&gt;");

        try {
            // sendSwitchboardPacket encodes with the default charset again, so the size below
            // counts the bytes of that encoding.
            escaped = new String(escaped.getBytes("UTF-8"));
        } catch (Exception e) {
        }

        String payload = "<Data><PSM>".concat(escaped).concat(
                "</PSM><CurrentMedia></CurrentMedia></Data>");
        // The size field counts bytes of the payload in the default encoding rather than
        // characters, so non-ASCII text gives a larger number.
        outBuffer.append(Charsets.uuxCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(payload.getBytes().length).append(Charsets.crlf).append(payload);
        ++MsnSession.pendingCount;
        connection.sendSwitchboardPacket(outBuffer.toString());
    }

    /**
     * Sends one command carrying the given text and the product id, and uses up one transaction
     * id.
     */
    private void updateSignInName(String data) {
        outBuffer.delete(0, outBuffer.length());
        outBuffer.append(Charsets.chgCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(data).append(" ").append(Charsets.productId).append(Charsets.crlf);
        ++MsnSession.pendingCount;
        connection.sendPacket(outBuffer.toString());
    }

    /**
     * Builds, but does not send, a rename command keyed by the contact's iconName. A blank name
     * falls back to the URL-encoded personal message, or else to the part of the address before
     * "@". Otherwise only spaces are encoded, so "Ann Lee" becomes "Ann%20Lee". currentContact is
     * set so the reply can be matched.
     */
    private void buildRenameRequest(String emailAddress, String newName) {
        outBuffer.delete(0, outBuffer.length());
        MenuItem contact = getContact(emailAddress);
        int len;
        String requestBuffer;
        if ((len = (newName = newName.trim()).length()) == 0) {
            if (contact.personalMessage.trim().length() != 0) {
                requestBuffer = contact.personalMessage;
                requestBuffer = StringUtil.urlEncode(requestBuffer);
            } else {
                requestBuffer = contact.name.substring(0, contact.name.indexOf("@"));
            }
        } else {
            StringBuffer buffer = new StringBuffer(newName.length());
            String space = "%20";

            for(int pos = 0; pos < len; ++pos) {
                char ch;
                if ((ch = newName.charAt(pos)) == ' ') {
                    buffer.append(space);
                } else {
                    buffer.append(ch);
                }
            }

            requestBuffer = buffer.toString();
        }

        outBuffer.append(Charsets.sbpCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(contact.iconName).append(" ").append("MFN").append(" ").append(requestBuffer).append(Charsets.crlf);
        ++MsnSession.pendingCount;
        currentContact = contact.name;
    }

    private void renameContact(String data) {
        int pos;
        // The input is "address:name" split at the first colon, so the name itself may contain
        // colons.
        buildRenameRequest(data.substring(0, pos = data.indexOf(":")), data.substring(pos + 1));
        connection.sendPacket(outBuffer.toString());
    }

    /**
     * Maps a status code to the byte stored on a contact: nlnCmd gives 0; awy, brb, lun and idl
     * give 2; bsy and phn give 1; hdnCmd gives 4; and any other code gives 0.
     */
    private static byte parseStatusCode(String code) {
        if (code.equals(Charsets.nlnCmd)) {
            return 0;
        } else if (!code.equals(Charsets.awyCmd) && !code.equals(Charsets.brbCmd) && !code.equals(Charsets.lunCmd) && !code.equals(Charsets.idlCmd)) {
            if (!code.equals(Charsets.bsyCmd) && !code.equals(Charsets.phnCmd)) {
                return (byte) (code.equals(Charsets.hdnCmd) ? 4 : 0);
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    /**
     * Builds one add command. Function 1 adds to flList with the address and its local part as the
     * name; 2, 3 and 4 add to alList, rlList and blList. The transaction counter goes up by one
     * whatever the function.
     */
    private void buildCommandText(String emailAddress, int function) {
        String fn = null;
        outBuffer.delete(0, outBuffer.length());
        switch(function) {
            case 1:
                int at = emailAddress.indexOf("@");
                outBuffer.append(Charsets.adcCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.flList).append(" ").append("N=").append(emailAddress).append(" ").append("F=").append(emailAddress.substring(0, at)).append(Charsets.crlf);
                break;
            case 2:
                fn = Charsets.alList;
                break;
            case 3:
                fn = Charsets.rlList;
                break;
            case 4:
                fn = Charsets.blList;
        }

        if (function != 1) {
            outBuffer.append(Charsets.adcCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(fn).append(" ").append("N=").append(emailAddress).append(Charsets.crlf);
        }

        ++MsnSession.pendingCount;
    }

    private void blockContact(String data) {
        // A denied request is on the pending list, not the allow list: the allow-list removal is
        // built and discarded, using up its transaction id, and the pending-list removal is sent
        outBuffer.delete(0, outBuffer.length());
        outBuffer.append(Charsets.remCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.alList).append(" ").append(data).append(Charsets.crlf);
        ++MsnSession.pendingCount;
        outBuffer.delete(0, outBuffer.length());
        outBuffer.append(Charsets.remCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.plList).append(" ").append(data).append(Charsets.crlf);
        ++MsnSession.pendingCount;
        connection.sendPacket(outBuffer.toString());
        // The add to the block list is sent as its own packet after the pending-list removal.
        buildCommandText(data, 4);
        connection.sendPacket(outBuffer.toString());
    }

    /**
     * Sends one allow-list add for the address.
     */
    private void removeContact(String data) {
        buildCommandText(data, 2);
        connection.sendPacket(outBuffer.toString());
    }

    /**
     * Builds one flList removal per named group the contact belongs to, keyed by the contact's
     * iconName and the group id, then a final removal from flList itself. Lines end in "\n" and
     * all are sent together by handleUserCommand. otherContactsGroup entries are removed locally
     * without a command.
     */
    private void removeContactFromGroups(String emailAddress) {
        MenuItem contact;
        Vector groupNames;
        int size = (groupNames = (contact = getContact(emailAddress)).extras).size();
        outBuffer.delete(0, outBuffer.length());
        String userType = contact.iconName;
        currentContact = emailAddress;

        String groupName;
        for(int i = 0; i < size; ++i) {
            // Real groups get one removal command each. otherContactsGroup entries are dropped locally.
            if (!(groupName = groupNames.elementAt(i).toString()).equals(Charsets.otherContactsGroup)) {
                String groupKey = StringUtil.keyForValue(displayNames, groupName).toString();
                outBuffer.append(Charsets.remCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.flList).append(" ").append(userType).append(" ").append(groupKey).append("\n");
                ++MsnSession.pendingCount;
            } else {
                Vector members;
                (members = (Vector)groups.get(groupName)).removeElement(currentContact);
                groups.put(groupName, members);
                Vector contactGroupNames = contact.extras;
                contactGroupNames.removeElement(groupName);
                contact.extras = contactGroupNames;
            }
        }

        outBuffer.append(Charsets.remCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(Charsets.flList).append(" ").append(userType).append("\n");
        ++MsnSession.pendingCount;
    }

    private void addContactToGroup(String data) {
        int colon = data.indexOf(":");
        String emailAddress = data.substring(0, colon);
        int fieldStart = colon + 1;
        String groupName;

        if (data.indexOf(":", fieldStart) != -1) {
            groupName = data.substring(fieldStart, data.indexOf(":", fieldStart));
            colon = data.indexOf(":", fieldStart);
            fieldStart = colon + 1;
            if (data.indexOf(":", fieldStart) != -1) {
                pendingGroup = data.substring(fieldStart, data.indexOf(":", fieldStart));
            }
        } else {
            groupName = data.substring(fieldStart);
            pendingGroup = "";
        }

        if (blockedContacts != null && blockedContacts.contains(emailAddress)) {
            connection.showMessage(Strings.CONTACT_IS_BLOCKED);
        } else {
            if (!groupName.equals(Charsets.otherContactsGroup)) {
                // A group name with no known id is created first, with spaces encoded, before the
                // contact is added.
                if (StringUtil.keyForValue(displayNames, groupName) == null) {
                    outBuffer.delete(0, outBuffer.length());
                    outBuffer.append(Charsets.adgCmd).append(" ").append(MsnSession.pendingCount).append(" ").append(XmlTagReader.replaceAll(groupName, " ", "%20")).append(Charsets.crlf);
                    ++MsnSession.pendingCount;
                    connection.sendPacket(outBuffer.toString());
                }
            }

            // Remembers the requested group so processServerNotification can file the contact when
            // the server confirms the add.
            contactGroups = new Hashtable();
            contactGroups.put(emailAddress, groupName);
            this.buildCommandText(emailAddress, 1);
            connection.sendPacket(outBuffer.toString());
        }
    }

    /**
     * Returns the live table, not a copy, so changes by callers affect this list.
     */
    final Hashtable getContacts() {
        return contacts;
    }

    final Hashtable getGroups() {
        return groups;
    }

    final MenuItem getContact(String email) {
        return (MenuItem)contacts.get(email);
    }

    /**
     * Deletes the stored list unless the last save succeeded, then drops every reference. Later
     * calls on this instance find these fields null.
     */
    final void release() {
        if (!stored) {
            connection.deleteStoredData(storeName);
        }

        connection = null;
        contactGroups = null;
        blockedContacts = null;
        contactKeys = null;
        reverseContacts = null;
        groups = null;
        displayNames = null;
        contacts = null;
        outBuffer = null;
        currentContact = null;
    }
}
