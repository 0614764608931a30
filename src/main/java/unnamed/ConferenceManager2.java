package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the group chat rooms and the separate connection used to create and join them.
 */
public final class ConferenceManager2 implements ProtocolListener {

    /**
     * Created by connect; sendPacket and isConnected need it, and close sets it back to null.
     */
    private PollingConnection transport;
    private Hashtable chatIdsByName;
    private Hashtable chats;
    private Hashtable pendingRequests;
    private ByteBuffer receiveBuffer;
    private OscarConnection session;
    private OscarHandler dispatcher;
    private byte[] authData;
    /**
     * Java short arithmetic wraps from 32767 to -32768; only the two bytes it yields ever reach
     * the wire.
     */
    private short sequence;
    private String chatName;
    private boolean authPending;
    private boolean inMessage;
    private FlapHeader header;

    public ConferenceManager2() {
        sequence = 0;
        chatIdsByName = new Hashtable();
        chats = new Hashtable();
        pendingRequests = new Hashtable();
        receiveBuffer = new ByteBuffer();
        inMessage = false;
        header = new FlapHeader();
        dispatcher = new OscarHandler();
    }

    public ConferenceManager2(OscarConnection obj) {
        sequence = 0;
        chatIdsByName = new Hashtable();
        chats = new Hashtable();
        pendingRequests = new Hashtable();
        receiveBuffer = new ByteBuffer();
        inMessage = false;
        header = new FlapHeader();
        dispatcher = new OscarHandler();
        session = obj;
    }

    /**
     * Writes the current sequence into bytes 2 and 3 of the caller's array in place, so the array
     * must hold at least 4 bytes. The counter advances only after sendData returns.
     */
    public final void sendPacket(byte abyte0[]) {
        ByteBuffer bytebuffer = new ByteBuffer();
        bytebuffer.appendShortBE(sequence);
        abyte0[2] = bytebuffer.byteAt(0);
        abyte0[3] = bytebuffer.byteAt(1);
        transport.sendData(abyte0);
        sequence++;
    }

    final void connect(String s, int i) {
        transport = new PollingConnection(this, (byte) 2);
        transport.sendRequest(s, i, null);
    }

    /**
     * Only buddies that session.getBuddy finds with focused set are invited. The others are named
     * in one error for room s, joined by ", ". Unknown names are dropped. If anything in the try
     * throws, the caller's list is used unchanged.
     */
    public final void openChat(String s, Vector vector) {
        Vector vector1 = new Vector(1, 1);
        String s1 = "";
        int size = vector.size();
        try {
            for (int i = 0; i < size; i++) {
                String s2 = (String) vector.elementAt(i);
                MenuItem menuitem = session.getBuddy(s2);
                if (menuitem != null) {
                    if (menuitem.focused) {
                        vector1.addElement(s2);
                    } else if (s1.equals(""))
                        s1 = s2;
                    else
                        s1 = new String(s1 + ", " + s2);
                }
            }
            if (!s1.equals("")) {
                String s3 = new String(Strings.msgPrefix + s1 + " " + Strings.msgSuffix);
                session.sendChatError(s, s3);
            }
            vector = vector1;
        } catch (Exception _ex) {
        }
        // An existing room only gets the new buddies; no new handshake state is stored.
        if (chatIdsByName.containsKey(s)) {
            OscarSession oscarsession = findChat(s);
            oscarsession.addBuddies(vector);
            return;
        }
        // The room's internal key is "Chat " plus a random number; a second room put under the
        // same key would replace the first in chats.
        String s4 = new String("Chat " + Math.abs(session.getRandom().nextLong()));
        // authPending true makes startHandshake take its first branch, using chatName as the room
        // text.
        storeAuthData(s4, null, true);
        OscarSession oscarsession1 = new OscarSession(session, s, vector, true);
        chats.put(s4, oscarsession1);
        chatIdsByName.put(s, s4);
        dispatcher.handle(null, session);
    }

    /**
     * Hashtable.remove(null) throws NullPointerException, which is caught here, so an unknown name
     * is ignored.
     */
    final void removeChat(String s) {
        try {
            String s1 = (String) chatIdsByName.remove(s);
            chats.remove(s1);
        } catch (Exception _ex) {
            return;
        }
    }

    public final void addPendingRequest(String s, DataPacket datapacket) {
        pendingRequests.put(s, datapacket);
    }

    /**
     * Removes the entry, so each request can be taken only once; an unknown key throws
     * NullPointerException to the caller.
     */
    public final byte[] takePendingData(String s) {
        DataPacket datapacket = (DataPacket) pendingRequests.remove(s);
        return datapacket.getBody();
    }

    public final void acceptChat(String s, String s1, byte[] abyte0, OscarConnection oscarconnection) {
        // authPending false makes startHandshake send authData through its second branch.
        storeAuthData(s1, abyte0, false);
        OscarSession oscarsession = new OscarSession(oscarconnection, s, null, false);
        chats.put(s1, oscarsession);
        chatIdsByName.put(s, s1);
        try {
            dispatcher.handle(null, session);
        } catch (Exception _ex) {
            return;
        }
    }

    public final boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Only one handshake is held at a time; a second call before startHandshake replaces the
     * first.
     */
    private void storeAuthData(String s, byte[] abyte0, boolean flag) {
        chatName = s;
        authPending = flag;
        authData = abyte0;
    }

    public final void startHandshake() {
        ByteBuffer bytebuffer;
        if (authPending) {
            String s = chatName;
            Packet packet = new Packet(214, new ByteBuffer("us-ascii".getBytes()));
            Packet packet1 = new Packet(211, new ByteBuffer(s.getBytes()));
            Packet packet2 = new Packet(215, new ByteBuffer("en".getBytes()));
            bytebuffer = new ByteBuffer();
            // The 6 is the length of "create". The count 3 below must match the three packets
            // appended after it.
            bytebuffer.appendShortBE((short) 4);
            bytebuffer.appendByte((byte) 6);
            bytebuffer.appendString("create");
            bytebuffer.appendShortBE((short) 65535);
            bytebuffer.appendByte((byte) 1);
            bytebuffer.appendShortBE((short) 3);
            bytebuffer.append(packet.toBytes());
            bytebuffer.append(packet1.toBytes());
            bytebuffer.append(packet2.toBytes());
            FlapHeader flapheader = new FlapHeader((byte) 2);
            RecordEntry recordentry = new RecordEntry(13, 8, 0, 0, 216, bytebuffer);
            PacketBuffer packetbuffer = new PacketBuffer(recordentry.toBytes());

            MessageEnvelope messageenvelope = new MessageEnvelope(flapheader, packetbuffer);
            sendPacket(messageenvelope.toBytes());
        }
        else {
            // authData is whatever acceptChat last stored; the byte 2 follows it.
            byte[] abyte0 = authData;
            bytebuffer = new ByteBuffer();
            bytebuffer.append(abyte0);
            bytebuffer.appendByte((byte) 2);
            FlapHeader flapheader1 = new FlapHeader((byte) 2);
            RecordEntry recordentry1 = new RecordEntry(13, 4, 0, 0, 212, bytebuffer);
            PacketBuffer packetbuffer1 = new PacketBuffer(recordentry1.toBytes());
            MessageEnvelope messageenvelope1 = new MessageEnvelope(flapheader1, packetbuffer1);
            sendPacket(messageenvelope1.toBytes());
        }
    }

    /**
     * The first two bytes of entry 13 select the action. 13 goes to the dispatcher, and 14
     * connects the room keyed by chatName, the one from the last storeAuthData. Other values are
     * ignored.
     */
    final void handleResponse(MessageEnvelope messageenvelope) {
        ByteBuffer bytebuffer = messageenvelope.body.toBuffer().getPayload();
        Hashtable hashtable = Packet.parseTable(bytebuffer);
        byte abyte0[] = Packet.getEntry(hashtable, 13);
        short word0 = ByteBuffer.readShort(abyte0, 0);
        if (word0 == 13) {
            dispatcher.handle(messageenvelope, session);
        }
        else if (word0 == 14) {
            OscarSession oscarsession = (OscarSession) chats.get(chatName);
            oscarsession.connect(bytebuffer);
        }
    }

    final String getChatName() {
        return chatName;
    }

    public final OscarSession getChat(String s) {
        return (OscarSession) chats.get(s);
    }

    /**
     * Hashtable.get(null) throws NullPointerException for an unknown name; the catch turns that
     * into null.
     */
    final OscarSession findChat(String s) {
        try {
            String s1 = (String) chatIdsByName.get(s);
            return (OscarSession) chats.get(s1);
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Consumes the pending request under s. The reply goes out on session, not on this manager's
     * transport.
     */
    public final void sendMessage(String s, String s1) {
        DataPacket datapacket = (DataPacket) pendingRequests.remove(s);
        ByteBuffer bytebuffer = datapacket.getHeader();
        OscarConnection oscarconnection = session;
        String s2 = s1;
        ByteBuffer bytebuffer1 = new ByteBuffer();
        bytebuffer1.append(bytebuffer.getBytes());
        bytebuffer1.appendShortBE((short) 2);
        // The text length is stored in a single byte, so the text must stay under 256 characters.
        bytebuffer1.appendByte((byte)s2.length());
        bytebuffer1.appendString(s2);
        bytebuffer1.appendShortBE((short) 3);
        bytebuffer1.appendShortBE((short) 2);
        bytebuffer1.appendShortBE((short) 1);
        FlapHeader flapheader = new FlapHeader((byte) 2);
        RecordEntry recordentry = new RecordEntry(4, 11, 0, 0, 75, bytebuffer1);
        PacketBuffer packetbuffer = new PacketBuffer(recordentry.toBytes());

        MessageEnvelope messageenvelope = new MessageEnvelope(flapheader, packetbuffer);
        oscarconnection.sendPacket(messageenvelope);
    }

    /**
     * Gives null for an unknown room, because findChat returns null and the resulting exception is
     * caught.
     */
    public final Vector getMembers(String s) {
        try {
            return findChat(s).getUsers();
        } catch (Exception _ex) {
            return null;
        }
    }

    public final Hashtable getChats() {
        return chats;
    }

    /**
     * Afterwards the tables and receiveBuffer are null, so most methods here throw; clearAll
     * checks for this.
     */
    public final void close() {
        clearAll();
        if (transport != null) {
            transport.close();
            transport = null;
        }
        if (receiveBuffer != null)
            receiveBuffer.release();
        receiveBuffer = null;
        chatIdsByName = null;
        chats = null;
        pendingRequests = null;
        authData = null;
    }

    /**
     * Closes every room's session, then empties the tables but keeps them and the transport for
     * reuse.
     */
    public final void clearAll() {
        Enumeration enumeration = null;
        if (chats != null)
            enumeration = chats.elements();
        if (enumeration != null) {
            // A room still being created has no connection yet, and closing it throws.
            while (enumeration.hasMoreElements()) {
                try {
                    ((OscarSession) enumeration.nextElement()).close();
                } catch (Exception e) {
                }
            }
            if (chatIdsByName != null)
                chatIdsByName.clear();
            if (chats != null)
                chats.clear();
            if (pendingRequests != null)
                pendingRequests.clear();
        }
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onFinish() {
    }

    public final void onStatus(int i) {
        transport.markPending();
    }

    public final void onError(int i, String s) {
    }

    /**
     * Any event shuts the whole manager down.
     */
    public final void onEvent(byte abyte0, int i) {
        close();
    }

    /**
     * Incoming bytes are buffered first, so a frame split across calls is completed later.
     * inMessage and header carry a parsed header over to the next call. A frame that fails to
     * dispatch is dropped, and the loop goes on.
     */
    public final void onData(byte abyte0[], int i) {
        MessageEnvelope messageenvelope;
        receiveBuffer.append(abyte0);
        System.out.println("inside ConferenceMgr onReceive() ::: " + new String(abyte0));
        try {
            // Reads a 6-byte header, then waits until its whole payload has arrived.
            do {
                if (!inMessage) {
                    if (receiveBuffer.length() < 6)
                        break;
                    byte abyte1[] = receiveBuffer.takeFirst(6);
                    header.parseHeader(abyte1);
                    inMessage = true;
                }
                if (!inMessage)
                    continue;
                // For example, a header with dataLength 10 and only 4 buffered bytes waits for
                // more data.
                if (receiveBuffer.length() < header.dataLength)
                    break;
                byte abyte2[] = receiveBuffer.takeFirst((int)header.dataLength);
                PacketBuffer packetbuffer = new PacketBuffer(abyte2);
                inMessage = false;
                try {
                    messageenvelope = new MessageEnvelope(header, packetbuffer);
                    dispatcher.handle(messageenvelope, session);
                } catch (Exception _ex) {
                }
            } while (true);
        } catch (Exception _ex) {
        }
    }
}
