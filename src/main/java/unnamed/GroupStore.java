package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Stores contact list groups, contact entries and their raw item data.</p>
 */
public final class GroupStore {

    private SortedHashtable groups;
    private Hashtable entriesByName;
    public Hashtable properties;
    private OscarConnection session;
    private MessageEnvelope pendingPacket;


    /**
     * <p>Creates the store.</p>
     *
     * @param conn OscarConnection instance.
     */
    public GroupStore(OscarConnection conn) {
        this.groups = new SortedHashtable();
        this.entriesByName = new Hashtable();
        this.properties = new Hashtable();
        this.session = conn;
    }


    /**
     * <p>Queues a text change request and applies it.</p>
     *
     * @param recordName Record identifier.
     * @param aliasValue Second request value.
     * @param property   Third request value.
     */
    public final void sendText(String recordName, String aliasValue, String property) {
        TextChangeRequest ev;
        this.session.getHandler().getDataHandler().setDelegate(ev = new TextChangeRequest(
                recordName, aliasValue, property));
        ev.handle(null, this.session);
    }


    /**
     * <p>Queues a record sync request with a boolean flag and applies the queue's current request.</p>
     *
     * @param source First request value.
     * @param alias  Second request value.
     * @param custom Flag value.
     */
    public final void sendFlag(String source, String alias, boolean custom) {
        RecordSync ev;
        this.session.getHandler().getDataHandler().setDelegate(ev = new RecordSync(source, alias,
                custom));
        this.session.getHandler().getDataHandler().getDelegate().handle(null, this.session);
    }


    /**
     * <p>Adds a contact to a group and stores its item data.</p>
     *
     * @param target     Contact identifier.
     * @param _groupname Group name.
     * @param itemData   Item data.
     */
    public final void storeMessage(String target, String _groupname, byte[] itemData) {
        // Contacts are keyed by their normalized name, as restore keys them.
        String key = Codec.normalize(target);


        Vector members;


        if ((members = (Vector) this.groups.get(_groupname)) != null) {
            members.addElement(key);
        } else {
            Vector fmembers = new Vector(1, 1);
            fmembers.addElement(key);
            this.groups.put(_groupname, fmembers);
        }


        MenuItem _item;

        if (TextChangeRequest.localUser == null) {
            TextChangeRequest.localUser = target;
        }
        if ((_item = (MenuItem) this.entriesByName.get(key)) != null) {
            Vector groupnames = _item.extras;
            groupnames.addElement(_groupname);
            _item.children2.addElement(itemData);
            this.session.sendChatLeave(target, groupnames, 2);
            return;
        }


        (_item = new MenuItem(key, this.session
                .getSession(), MenuItem.nextId)).setTarget(this.session
                .getSession());


        _item.label = target;


        Vector itemGroups = new Vector(1, 1);
        itemGroups.addElement(_groupname);
        _item.extras = itemGroups;


        Vector fixedOptions = new Vector(1, 1);
        fixedOptions.addElement(itemData);
        _item.children2 = fixedOptions;


        this.entriesByName.put(key, _item);


        this.session.sendChatLeave(target, itemGroups, 2);
    }


    /**
     * <p>Removes a contact from the given group.</p>
     *
     * @param name     Contact identifier.
     * @param g        Group identifier.
     * @param position Index of the contact's item data.
     */
    public final void removeMessage(String name, String g, int position) {

        this.removeMember(g, name, position);
    }


    /**
     * <p>Removes a contact from the given group.</p>
     *
     * @param g    Group identifier.
     * @param name Contact identifier.
     * @param ndx  Index of the contact's item data.
     */
    private void removeMember(String g, String name, int ndx) {

        Vector members;

        (members = (Vector) this.groups.get(g)).removeElement(name);


        MenuItem _item = (MenuItem) this.entriesByName
                .get(name);

        Vector menuOptions;
        int count;
        if ((count = (menuOptions = _item.extras)
                .size()) > 1) {
            menuOptions.removeElement(g);
            _item.children2.removeElementAt(ndx);

        } else {
            this.entriesByName.remove(name);
        }


        this.session.sendChatLeave(name, menuOptions, 0);
    }


    /**
     * <p>Sends the response packet for the given action.</p>
     *
     * @param recordName   Record identifier.
     * @param action       Response action.
     * @param display_name Buddy display name.
     */
    public final void dispatchAction(String recordName, String action, String display_name) {


        if (action.equals(ResponseAction.acceptAndAdd)) {

            // Sends accept packet.
            this.session.sendPacket(GroupStore.buildPacket(recordName, true));


            // Adds contact to contact-list.
            this.session.addContact(recordName, Codec.normalize(display_name), recordName
            );

        } else if (action.equals(ResponseAction.accept)) {

            // Sends accept packet.
            this.session.sendPacket(GroupStore.buildPacket(recordName, true));

        } else if (action.equals(ResponseAction.deny)) {

            // Sends deny packet.
            this.session.sendPacket(GroupStore.buildPacket(recordName, false));

        }
    }


    /**
     * <p>Creates the accept or deny response packet.</p>
     *
     * @param screenName Record identifier.
     * @param event      True to accept.
     * @return Built packet.
     */
    private static MessageEnvelope buildPacket(String screenName, boolean event) {


        FlapHeader frame = new FlapHeader((byte) 0x02);
        ByteBuffer _data = new ByteBuffer();
        int mask = 0;
        String _ext2 = "";


        if (event) {
            mask = 0x1;
        }


        _data.appendByte((byte) screenName.length());
        _data.appendString(screenName);
        _data.appendByte((byte) mask);


        int aextlen = _ext2.length();
        _data.appendShortBE((short) aextlen);
        _data.appendShortBE((short) 0x0);
        _data.appendString(_ext2);


        RecordEntry snac = new RecordEntry(0x0013, 0x001A, 0x0000, 0x0000
                , 0x0000, _data);


        return new MessageEnvelope(frame, snac);
    }


    /**
     * <p>Returns all groups.</p>
     *
     * @return Groups.
     */
    public final SortedHashtable getGroups() {
        return this.groups;
    }


    /**
     * <p>Returns all entries.</p>
     *
     * @return Entries.
     */
    public final Hashtable getEntries() {
        return this.entriesByName;
    }


    /**
     * <p>Returns a contact entry.</p>
     *
     * @param recordName Entry identifier.
     * @return Entry.
     */
    public final MenuItem getEntry(String recordName) {
        return (MenuItem) this.entriesByName.get(recordName);
    }


    /**
     * <p>Fills the store from serialized list data.</p>
     *
     * @param data      Serialized list.
     * @param oscarConn OscarConnection instance.
     */
    public final void restore(ByteBuffer data, OscarConnection oscarConn) {

        // Notifies.
        oscarConn.sendNotice(Strings.restoreNotice);


        // Checks.
        if (data.length() > 0) {


            String gname = null;
            Vector entries = null;
            Hashtable m = new Hashtable();
            int lastIndex = data.length() - 1;
            int offset = 0;


            // Retrieves master group.
            byte[] masterGroup = extractEntry(
                    data, offset);


            // Updates index.
            offset += masterGroup.length;


            // Stores master group.
            this.properties.put("@mastergroup", masterGroup);


            while (offset <= lastIndex) {
                short attributesLength = 0;
                short typeId = 0;
                short len = 0;


                // Stops at a truncated item header.
                if (offset < 0 || offset + 10 > data.length()) {
                    break;
                }


                // Retrieves length of item name.
                len = data.readShortAt(offset);


                // Stops at an item name outside the data.
                if (len < 0 || offset + 10 + len > data.length()) {
                    break;
                }


                // Retrieves item type.
                typeId = data.readShortAt(offset + len + 6);


                // Retrieves length of attribute block.
                attributesLength = data.readShortAt(offset + len + 8);


                // Stops at an attribute block outside the data.
                if (attributesLength < 0 || offset + 10 + len + attributesLength > data.length()) {
                    break;
                }


                if (typeId == 1) {
                    // Retrieves group name.
                    String _gname = Codec.normalize(data.decodeUtf8(offset + 2, len));


                    // Retrieves item data.
                    byte[] groupData = extractEntry(
                            data, offset);


                    // Puts into index.
                    this.properties.put(_gname, groupData);


                    // Remembers current group.
                    gname = _gname;


                    // Vector for group members.
                    entries = new Vector(10);


                    // Adds group.
                    this.groups.put(_gname, entries);


                } else if (typeId == 0) {

                    // Retrieves contact name.
                    String _name = Codec.normalize(data.toStringRange(offset + 2, len));


                    // Retrieves item data.
                    byte[] _idata = extractEntry(
                            data, offset
                    );


                    // Adds contact to group.
                    entries.addElement(_name);


                    // Gets entry.
                    MenuItem _item;
                    if ((_item = (MenuItem) this.entriesByName.get(_name)) != null) {


                        // Adds group.
                        _item.extras.addElement(gname);


                        // Adds entry data.
                        _item.children2.addElement(_idata);
                    }


                    // Creates new.
                    else {


                        // Creates entry.
                        _item = new MenuItem(_name, oscarConn
                                .getSession(), MenuItem.nextId);


                        // Defines associated groups.
                        Vector groups = new Vector(1, 1);
                        groups.addElement(gname);
                        _item.extras = groups;


                        // Adds item data.
                        Vector itemDataList = new Vector(1, 1);
                        itemDataList.addElement(_idata);
                        _item.children2 = itemDataList;


                        Hashtable comData = new Hashtable();


                        String displayName = "";


                        // Checks attribute block availability.
                        if (attributesLength != 0) {

                            byte[] nameData = null;


                            // Parses attributes.
                            comData = Packet.parseTable(new ByteBuffer(_idata).tailFrom(
                                    10 + len));


                            // Looks up display name data.
                            if (comData.containsKey(new Short((short) 305))) {


                                // Retrieves value data.
                                nameData = (byte[]) comData.get(new Short((short) 305));


                                // Translates.
                                if (nameData != null && nameData.length != 0) {
                                    try {
                                        displayName = new String(nameData, "UTF-8");
                                    } catch (Exception ex) {
                                        displayName = new String(nameData);
                                    }
                                }
                            }
                        }


                        // Falls back to the contact name.
                        if (!displayName.equals("")) {
                            _item.label = displayName;
                        } else {
                            _item.label = _name;
                        }


                        // Assigns name.
                        _item.name = _name;


                        // Defines target.
                        _item.setTarget(this.session.getSession());


                        // Adds _item.
                        this.entriesByName.put(_name, _item);
                    }


                } else if (typeId == 4) {
                    oscarConn.awayCode = data.readShortAt(
                            offset + 4 + len
                    );
                }


                // Updates index.
                offset += 10 + len + attributesLength;


            }
        } else {

            // Requests list.
            byte[] listRequest = {42, 2, 0, 15, 0, 24, 0, 19, 0, 8, 0, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 1, 0, 4,
                    0, -56, 0, 0};
            oscarConn.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_ONE, 0, 16));
            oscarConn.queueFrame(listRequest);
            oscarConn.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
            oscarConn.flushOutgoing();


            // Default master group.
            byte[] masterGroup = {0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, -56, 0, 0};


            // Stores master group.
            this.properties.put("@mastergroup", masterGroup);
        }


        // Reports restored list.
        oscarConn.sendHashtable(this.groups);


        try {
            Thread.sleep(6000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * <p>Returns entry data.</p>
     *
     * @param data   Source.
     * @param offset Data offset.
     * @return Entry data.
     */
    private static byte[] extractEntry(ByteBuffer data, int offset) {


        int nameLength = data.readShortAt(offset);
        int attributesLength = data.readShortAt(offset + 8 + nameLength);


        return data
                .copyRange(offset, 10 + nameLength + attributesLength);
    }


    /**
     * <p>Returns stored group item data.</p>
     *
     * @param recordName Group identifier.
     * @return ResourceEntry instance, or null.
     */
    final ResourceEntry getGroupEntry(String recordName) {
        byte[] data = null;
        ResourceEntry defSt = null;
        recordName = Codec.normalize(recordName);
        if ((data = (byte[]) this.properties.get(recordName)) != null) {
            defSt = new ResourceEntry(
                    data);
        }
        return defSt;
    }


    /**
     * <p>Applies item updates.</p>
     *
     * @param envelope Packet with updated items.
     * @param session OscarConnection reference.
     */
    public final void applyUpdates(MessageEnvelope envelope, OscarConnection session) {
        ByteBuffer data = envelope.body
                .toBuffer().getPayload();
        int end = data.length();
        int index = 0;
        while (index < end) {
            ResourceEntry entry = new ResourceEntry(data.tailFrom(index));
            // Contact.
            if (entry.getSize() == 0) {
                // Gets _item.
                MenuItem _item = session.getBuddyList().getEntry(
                        Codec.normalize(entry.getName()));
                GroupStore buddyList = session.getBuddyList();
                short itemId = entry.getFlags();
                // Looks up the stored item data with the same item id.
                byte[] extData = null;
                MenuItem stored;
                Vector storedData;
                int size;
                if ((stored = buddyList.session.getBuddyList().getEntry(Codec.normalize(entry.getName()))) != null
                        && (size = (storedData = stored.children2).size()) >= 1) {
                    for (int j = 0; j < size; j++) {
                        byte[] candidate = (byte[]) storedData.elementAt(j);
                        if (ByteBuffer.readShort(candidate, ByteBuffer.readShort(candidate, 0) + 2) == itemId) {
                            extData = candidate;
                            break;
                        }
                    }
                }
                // Replaces.
                _item.children2.removeElement(extData);
                _item.children2.addElement(entry.toBytes());
            }
            // Group.
            else if (entry.getSize() == 1) {
                // Retrieves group name.
                String gname = entry.getName();
                // Checks master group data.
                if (gname == null) {
                    this.properties.put("@mastergroup", entry
                            .toBytes());
                } else {
                    // Saves group data.
                    this.properties.put(Codec.normalize(gname), entry
                            .toBytes());
                }
            }
            // Updates index.
            index += entry.getByteLength();
        }
    }


    /**
     * <p>Applies added items.</p>
     *
     * @param envelope   Packet with added items.
     * @param connection OscarConnection reference.
     */
    public final void applyChanges(MessageEnvelope envelope,
                                   OscarConnection connection) {
        ByteBuffer data = envelope.body
                .toBuffer().getPayload();


        int end = data.length();


        int offset = 0;


        while (offset < end) {
            ResourceEntry definition = new ResourceEntry(data
                    .tailFrom(offset));


            // Contact.
            if (definition.getSize() == 0) {


                String gname;


                if ((gname = findKeyById(
                        definition.getFlags())) != null) {

                    connection.getBuddyList().storeMessage(
                            definition.getName(), gname, definition
                                    .toBytes());


                } else {
                    // Group not known yet; kept until a group arrives.
                    this.pendingPacket = envelope;
                }
            }


            // Group.
            else if (definition.getSize() == 1) {


                String name;
                if ((name = definition.getName()) != null) {
                    connection.getBuddyList().properties.put(Codec.normalize(name), definition
                            .toBytes());
                }


                if (this.pendingPacket != null) {
                    MessageEnvelope pending = this.pendingPacket;
                    this.pendingPacket = null;
                    this.applyChanges(pending, connection);
                    pending.dispose();
                    this.pendingPacket = null;
                    if (pending == envelope) {
                        return;
                    }
                }
            }


            offset += definition.getByteLength();
        }
    }


    /**
     * <p>Returns one more than the largest id in the data.</p>
     *
     * @param data Source data of 16-bit ids.
     * @return Id.
     */
    public static short nextId(byte[] data) {

        short max = 0;


        short current = 0;


        int idCount = data.length >> 1;


        for (int i = 0; i < idCount; i++) {

            current = ByteBuffer.readShort(data, i << 1);


            if (current > max) {
                max = current;
            }
        }


        return (short) (max + 1);
    }


    /**
     * <p>Removes deleted items.</p>
     *
     * @param envelope Packet with deleted items.
     * @param session OscarConnection reference.
     */
    public final void removeChanges(MessageEnvelope envelope, OscarConnection session) {


        ByteBuffer data = envelope.body.toBuffer().getPayload();


        int end = data.length();


        int index = 0;


        while (index < end) {

            ResourceEntry entry = new ResourceEntry(data.tailFrom(index));


            // Contact.
            if (entry.getSize() == 0) {
                String _name = Codec.normalize(entry.getName());


                MenuItem _item = session.getBuddyList().getEntry(_name);


                int idx = 0;
                Vector entries = _item.children2;
                int len = entries.size();
                short id = entry.getFlags();
                byte[] ed = null;


                String gname = findKeyById(
                        id);


                if (len >= 1) {
                    for (int i = 0; i < len; i++) {
                        ed = (byte[]) entries.elementAt(i);
                        short cid = ByteBuffer.readShort(ed, ((cid = ByteBuffer.readShort(ed, 0)) +
                                2));

                        if (cid == id) {
                            idx = i;
                            break;
                        }
                    }
                }


                // Removes contact entry from group.
                session.getBuddyList().removeMember(
                        gname, _name, idx);
            }


            // Group.
            else if (entry.getSize() == 1) {

                // Retrieves group name.
                String gname = entry.getName();


                // Retrieves group item id.
                short id = entry.getFlags();


                // Normalizes group name.
                gname = Codec.normalize(gname);


                // Retrieves group contents.
                Vector members = (Vector) this.groups.get(gname);


                short usrId = 0;
                MenuItem _item = null;
                Vector entries = null;


                int len = 0;
                byte[] entryData = null;


                String name = null;
                int idx = 0;


                // Iterates backwards because removeMember removes names from this same vector.
                for (int i = members.size() - 1; i >= 0; i--) {


                    // Retrieves member name.
                    name = (String) members.elementAt(i);


                    usrId = id;


                    _item = this.session.getBuddyList().getEntry(name);


                    entries = _item.children2;
                    len = entries.size();


                    idx = 0;


                    // Looks for entry index.
                    if (len >= 1) {
                        for (int j = 0; j < len; j++) {
                            entryData = (byte[]) entries.elementAt(j);


                            // Compares item ids.
                            short cid = ByteBuffer.readShort(entryData, ((cid = ByteBuffer.readShort(entryData, 0)) +
                                    2));


                            if (cid == usrId) {
                                idx = j;
                                break;
                            }
                        }
                    }


                    // Removes contact entry from group.
                    this.removeMember(gname, name, idx);
                }


                // Removes group from index.
                this.properties.remove(gname);


                // Removes group.
                this.groups.remove(gname);
            }


            // Updates index.
            index += entry.getByteLength();
        }
    }


    // Local.


    /**
     * <p>Finds group name by its id.</p>
     *
     * @param id Group item id.
     * @return Group name, or null.
     */
    private String findKeyById(short id) {


        String key = null;
        short gid = 0;


        Enumeration keys = this.properties.keys();


        while (keys.hasMoreElements()) {


            key = (String) keys.nextElement();
            byte[] d = (byte[]) this.properties.get(key);
            gid = ByteBuffer.readShort(d, ((gid = ByteBuffer.readShort(d, 0)) +
                    2));


            if (gid == id) {
                break;
            }


            key = null;
        }


        return key;
    }


    /**
     * <p>Updates an item's alias text and sends the changed items.</p>
     *
     * @param recordName Contact identifier.
     * @param fnData     Alias.
     */
    public final void updateName(String recordName, String fnData) {


        // Updates on client side.
        MenuItem _item = null;


        _item = this.getEntry(recordName);


        _item.label = fnData;


        // Rewrites every item data of the entry.
        for (int i = 0; i < _item.children2.size(); i++) {


            ByteBuffer b = new ByteBuffer((byte[]) _item.children2.elementAt(i));


            short gnLen = b.readShortAt(0);


            String gn = b.toStringRange(2, gnLen);


            short gid = b.readShortAt(gnLen + 2);
            short uid = b.readShortAt(gnLen + 4);
            short ctp = b.readShortAt(gnLen + 6);
            short dl = b.readShortAt(gnLen + 8);


            Packet[] d = new Packet[0];


            if (dl != 0) {
                d = Packet.parsePackets(b
                        .tailFrom(gnLen + 10));
            }


            Packet[] p = null;
            ByteBuffer tlv = null;


            try {
                tlv = new ByteBuffer(fnData.getBytes("UTF-8"));
            } catch (Exception ex) {
                tlv = new ByteBuffer(fnData.getBytes());
            }


            // Checks packets.
            if (d == null) {
                (p = new Packet[1])[0] = new Packet(305, tlv);
                d = p;
            } else if (d != null) {


                boolean found = false;


                for (int j = 0; j < d.length; j++) {


                    if (d[j].type == 305) {
                        d[j].payload = tlv;
                        found = true;
                    }
                }


                if (!found) {
                    p = new Packet[d.length + 1];
                    System.arraycopy(d, 0, p, 0, d.length);
                    p[p.length - 1] = new Packet(305, tlv);
                    d = p;
                }
            }


            ResourceEntry definition = new ResourceEntry(gn, gid, uid, ctp,
                    d);


            byte[] itemData = definition.toBytes();


            Vector entries = this.session.getBuddyList().getEntry(gn).children2;
            int size = entries.size();
            short id = gid;
            byte[] ed = null;


            if (size >= 1) {
                for (int j = 0; j < size; j++) {
                    ed = (byte[]) entries.elementAt(j);


                    short cid = ByteBuffer.readShort(ed, ((cid = ByteBuffer.readShort(ed, 0)) +
                            2));

                    if (cid == id) {
                        entries.removeElementAt(j);
                        entries.insertElementAt(itemData, j);
                        break;
                    }
                }
            }


            tlv = new ByteBuffer(16 + definition.getByteLength());


            // Initialize header.
            tlv.append(new byte[]{0x2A, 0x02, 0x00, 0x00, 0x00,
                    0x2E, 0x00, 0x13, 0x00, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1C});


            // Initialize data block.
            tlv.append(definition.toBytes());


            tlv.putShort(4, (short) (tlv.length() - 6));


            this.session.queueFrame(tlv.getBytes());


            this.session.sendChatLeave(recordName, _item.extras,
                    3);
        }


        this.session.flushOutgoing();
    }


    /**
     * <p>Clears and releases all data.</p>
     */
    public final void release() {


        // Dealloc.
        if (this.pendingPacket != null) {
            this.pendingPacket.dispose();
        }
        this.pendingPacket = null;


        if (this.entriesByName != null) {
            this.entriesByName.clear();
        }
        this.entriesByName = null;


        if (this.properties != null) {
            this.properties.clear();
        }
        this.properties = null;


        if (this.groups != null) {
            this.groups.clear();
        }
        this.groups = null;


        this.session = null;
    }
}
