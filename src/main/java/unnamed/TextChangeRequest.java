/*
 * Adds a contact to a named group through a chain of server replies. A null envelope starts the
 * run: setupContact works out the group and item ids, builds copies of the group and master
 * entries and sends the add frame. Each later reply's result code moves the state flags on. Code 0
 * sends the group item, then the master item when the group is new, then the final request, and
 * commit stores the entries. Code 14 sends an authorization request and re-runs setupContact with
 * an extra field, and any other code logs a failure and clears the state.
 */
package unnamed;

final class TextChangeRequest implements PacketHandler
{
    private String greeting;
    private String contactName;
    private String groupName;
    /**
     * Static and so shared by all instances; each constructor overwrites it and clearState nulls
     * it.
     */
    public static String localUser;
    private short attrValue;
    private short groupFlags;
    private boolean newGroup;
    private boolean groupSent;
    private boolean masterSent;
    private boolean groupRetry;
    private boolean withColor;
    /**
     * The add frame without its 16-byte prefix, kept for storeMessage in commit.
     */
    private byte[] payloadBody;
    private ResourceEntry masterItem;
    private ResourceEntry groupItem;
    private String defaultGroup;

    public TextChangeRequest(String contactName, String groupName, String localUser)
    {
        this.greeting = "Please authorize my request and add me to your Contacts.";
        this.attrValue = 0;
        this.groupFlags = 0;
        this.newGroup = false;
        this.groupSent = false;
        this.masterSent = false;
        this.groupRetry = false;
        this.withColor = false;
        this.defaultGroup = "Friends";
        this.contactName = contactName;
        // A blank group name falls back to "Friends".
        if(groupName.trim().equals(""))
            this.groupName = this.defaultGroup;
        else
            this.groupName = groupName;

        TextChangeRequest.localUser = localUser;
    }

    public final void handle(MessageEnvelope envelope, OscarConnection connection)
    {
        if(envelope == null)
        {
            // When the contact is the account itself, an authorization request is queued before
            // setup.
            if(this.contactName.equals(connection.getAccountName()))
                connection.queueFrame(this.buildRequest(this.contactName));

            this.setupContact(connection);
        }
        else
        {
            short result = envelope.body.toBuffer().getPayload().readShortAt(0);
            if(result == 0)
            {
                // New group: three 0 replies send the group item, then the master item, then
                // finish through the masterSent branch. Existing group: the first 0 sends the
                // group item once (groupRetry), and the second finishes through the groupRetry
                // branch.
                if(this.newGroup && !this.groupSent)
                {
                    this.groupSent = true;
                    connection.sendFrame(this.buildResourceFrame(this.groupItem));
                }
                else if(this.newGroup && !this.masterSent)
                {
                    this.masterSent = true;
                    connection.sendFrame(this.buildResourceFrame(this.masterItem));
                }
                else if(!this.groupRetry && !this.masterSent)
                {
                    this.groupRetry = true;
                    connection.sendFrame(this.buildResourceFrame(this.groupItem));
                }
                else if(this.masterSent)
                {
                    connection.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
                    connection.queueFrame(this.buildRequest(this.contactName));
                    connection.flushOutgoing();
                    this.commit(connection);
                }
                else if(this.groupRetry)
                {
                    connection.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
                    connection.queueFrame(this.buildRequest(this.contactName));
                    connection.flushOutgoing();
                    this.commit(connection);
                }
            }
            else if(result == 14)
            {
                // Contact requires authorization: send the request, then add it flagged as awaiting
                this.withColor = true;
                // withColor must be set before setupContact so the rebuilt add frame gets its
                // extra 4-byte field. This request uses record sub id 24, while buildRequest uses
                // 20.
                connection.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
                FlapHeader header = new FlapHeader((byte) 2);
                ByteBuffer body = new ByteBuffer();
                String text = this.greeting;
                body.appendByte((byte) this.contactName.length());
                body.appendString(this.contactName);
                body.appendShortBE((short) text.length());
                body.appendString(text);
                body.appendShortBE((short) 0);
                RecordEntry record = new RecordEntry(19, 24, 0, 0, 0, body);
                MessageEnvelope request;
                connection.queueFrame((request = new MessageEnvelope(header, record)).toBytes());
                this.setupContact(connection);
            }
            else
            {
                // Any other result code ends the run: state is cleared, but the delegate is left
                // in place.
                connection.sendFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
                connection.logDebug(Strings.addContactFailed + this.contactName + ".");
                this.clearState();
            }

        }
    }

    private void setupContact(OscarConnection connection)
    {
        connection.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_ONE, 0, 16));
        ResourceEntry existing;
        // A group missing from the buddy list marks the run as creating it, and newGroup is not
        // reset afterwards.
        if((existing = connection.getBuddyList().getGroupEntry(this.groupName)) == null)
            this.newGroup = true;

        if(this.newGroup)
        {
            ResourceEntry master;
            Packet idList;
            // The next group id comes from the id list in the master entry's attribute 200, or 1
            // when that attribute is missing. The contact then takes item id 1 in the new group.
            if((idList = (master = connection.getBuddyList().getGroupEntry("@mastergroup")).findAttribute((short) 200)) != null)
            {
                this.groupFlags = connection.getBuddyList().nextId(idList.payload.getBytes());
            }
            else
                this.groupFlags = 1;

            this.attrValue = 1;
            Packet[] attributes = new Packet[]
                    {
                            new Packet(200, this.attrValue)
                    };
            this.groupItem = new ResourceEntry(this.groupName, this.groupFlags, (short) 0, (short) 1, attributes);
            this.masterItem = new ResourceEntry(master);
            Packet masterIds;
            if((masterIds = this.masterItem.findAttribute((short) 200)) == null)
            {
                // If the copied master lacks attribute 200, a built-in master record is used
                // instead, and the new group id is appended to its list.
                this.masterItem = new ResourceEntry(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, -56, 0, 0});
                masterIds = this.masterItem.findAttribute((short) 200);
            }

            masterIds.payload.appendShortBE(this.groupFlags);
        }
        else
        {
            // Existing group: the group id comes from its flags, and the contact's id is the next
            // free value in the group's attribute 200 list, or 1. The id is added to a copy, not
            // to the stored entry.
            this.groupFlags = existing.getFlags();
            Packet ids;
            if((ids = existing.findAttribute((short) 200)) != null)
            {
                this.attrValue = connection.getBuddyList().nextId(ids.payload.getBytes());
            }
            else
                this.attrValue = 1;

            this.groupItem = new ResourceEntry(existing);
            if((ids = this.groupItem.findAttribute((short) 200)) != null)
            {
                ids.payload.appendShortBE(this.attrValue);
            }
            else
            {
                ids = new Packet(200, this.attrValue);
                this.groupItem.addAttribute(ids);
            }
        }

        int nameLength = this.contactName.length();
        ByteBuffer buffer;
        if(this.withColor)
        {
            // Size = 16-byte prefix + 2 + name + four 2-byte fields = name + 26; the 4-byte value
            // added in withColor mode makes it name + 30.
            buffer = new ByteBuffer(nameLength + 30);
        }
        else
        {
            buffer = new ByteBuffer(nameLength + 26);
        }

        buffer.append(new byte[] {42, 2, 0, 0, 0, 0, 0, 19, 0, 8, 0, 0, 0, 0, 0, 8});
        buffer.appendShortBE((short) nameLength);
        buffer.appendString(this.contactName);
        buffer.appendShortBE(this.groupFlags);
        buffer.appendShortBE(this.attrValue);
        buffer.appendShortBE((short) 0);
        if(this.withColor)
        {
            buffer.appendShortBE((short) 4);
            // After a field length of 4, this writes the 4-byte value that withColor adds.
            buffer.appendInt(6684672);
        }
        else
        {
            buffer.appendShortBE((short) 0);
        }

        // The short at offset 4 holds the frame length minus 6: an 8-character name without colour
        // gives 34 bytes and 28.
        buffer.putShort(4, (short)(buffer.length() - 6));
        this.payloadBody = ByteBuffer.dropFirst(buffer.getBytes(), 16);
        connection.queueFrame(buffer.getBytes());
        connection.flushOutgoing();
    }

    private void commit(OscarConnection connection)
    {
        // The master entry is written back only when a group was created, under "@mastergroup",
        // and the group under its normalized name.
        if(this.newGroup)
            connection.getBuddyList().properties.put("@mastergroup", this.masterItem.toBytes());

        connection.getBuddyList().properties.put(Codec.normalize(this.groupName), this.groupItem.toBytes());
        connection.getBuddyList().storeMessage(this.contactName, this.groupName, this.payloadBody);
        connection.setStatus(this.contactName, localUser);
        this.clearState();
        // Clearing the delegate stops this object from getting further replies.
        connection.getHandler().getDataHandler().setDelegate((PacketHandler) null);
    }

    /**
     * Only names, buffers and entries are nulled; the progress flags keep their values.
     */
    private void clearState()
    {
        this.contactName = null;
        localUser = null;
        this.groupName = null;
        this.payloadBody = null;
        this.groupItem = null;
        this.masterItem = null;
    }

    /**
     * Body: a one-byte name length, the name, a big-endian greeting length, the greeting and a
     * zero short, wrapped in a record with ids 19 and 20.
     */
    private byte[] buildRequest(String name)
    {
        FlapHeader header = new FlapHeader((byte) 2);
        ByteBuffer body = new ByteBuffer();
        String text = this.greeting;
        body.appendByte((byte) name.length());
        body.appendString(name);
        body.appendShortBE((short) text.length());
        body.appendString(text);
        body.appendShortBE((short) 0);
        RecordEntry record = new RecordEntry(19, 20, 0, 0, 0, body);
        MessageEnvelope request;
        return (request = new MessageEnvelope(header, record)).toBytes();
    }

    private byte[] buildResourceFrame(ResourceEntry item)
    {
        byte[] itemBytes = item.toBytes();
        ByteBuffer frame = new ByteBuffer(16 + itemBytes.length);
        // The prefix differs from the add frame's prefix only at bytes 9 and 15 (9 instead of 8),
        // and the length is patched the same way: a 20-byte item gives 36 bytes and a field of 30.
        frame.append(new byte[] {42, 2, 0, 0, 0, 0, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9});
        frame.append(itemBytes);
        frame.putShort(4, (short)(frame.length() - 6));
        return frame.getBytes();
    }
}
