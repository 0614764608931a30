/*
 * Manages group chat rooms over a connection separate from the main session. openChat and
 * acceptChat record a room in two tables (room name to chat id, and chat id to OscarSession) and
 * store the create or join details. startHandshake later sends those details as a framed request,
 * and handleResponse routes the reply either to the dispatcher or to the chat being set up. onData
 * reassembles frames with 6-byte headers across calls and hands each one to the dispatcher with
 * the main session, while sendPacket stamps every outgoing frame with a running sequence number.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the group chat rooms and the separate connection used to create and join them.
 */
public final class OscarConferenceManager implements ProtocolListener {

    /**
     * Created by connect. sendPacket, isConnected and onStatus dereference it, so connect must run
     * before them.
     */
    private PollingConnection transport;
    /**
     * Maps room name to chat id. openChat, acceptChat and removeChat update it together with
     * chats, so both tables name the same rooms.
     */
    private Hashtable chatIdsByName;
    /**
     * Maps chat id to OscarSession. findChat reaches it through chatIdsByName.
     */
    private Hashtable chats;
    /**
     * Holds requests awaiting a reply, keyed by the caller. takePendingData and sendMessage each
     * remove the entry they use, so a request is answered only once.
     */
    private Hashtable pendingRequests;
    /**
     * Holds received bytes that do not yet form a complete frame, across onData calls.
     */
    private ByteBuffer receiveBuffer;
    private OscarConnection session;
    private OscarHandler dispatcher;
    /**
     * storeAuthData writes this cookie, chatName and authPending together, and startHandshake
     * reads them. A second openChat or acceptChat before the handshake overwrites them.
     */
    private byte[] authData;
    /**
     * Written big-endian into bytes 2 and 3 of each frame. As a short it wraps from 32767 to
     * -32768, which on the wire continues from 0x7FFF to 0x8000.
     */
    private short sequence;
    private String chatName;
    private boolean authPending;
    /**
     * True once a header has been parsed and its payload is still awaited. Kept across onData
     * calls.
     */
    private boolean inMessage;
    /**
     * Reused for every incoming frame and meaningful only while inMessage is true.
     */
    private FlapHeader header;

    public OscarConferenceManager() {
        sequence = 0;
        chatIdsByName = new Hashtable();
        chats = new Hashtable();
        pendingRequests = new Hashtable();
        receiveBuffer = new ByteBuffer();
        inMessage = false;
        header = new FlapHeader();
        dispatcher = new OscarHandler();
    }

    /**
     * Only this constructor sets session, which openChat, the dispatcher calls and sendMessage
     * use.
     */
    public OscarConferenceManager(OscarConnection connection) {
        sequence = 0;
        chatIdsByName = new Hashtable();
        chats = new Hashtable();
        pendingRequests = new Hashtable();
        receiveBuffer = new ByteBuffer();
        inMessage = false;
        header = new FlapHeader();
        dispatcher = new OscarHandler();
        session = connection;
    }

    /**
     * frame must already hold a header of at least 4 bytes, whose bytes 2 and 3 are overwritten.
     * For example, sequence 258 writes 0x01 and then 0x02. The counter advances only after
     * sendData returns.
     */
    public final void sendPacket(byte frame[]) {
        ByteBuffer sequenceBytes = new ByteBuffer();
        sequenceBytes.appendShortBE(sequence);
        frame[2] = sequenceBytes.byteAt(0);
        frame[3] = sequenceBytes.byteAt(1);
        transport.sendData(frame);
        sequence++;
    }

    /**
     * Replaces any earlier transport. This manager is registered as its listener, so onData,
     * onStatus and onEvent arrive here.
     */
    final void connect(String host, int port) {
        transport = new PollingConnection(this, (byte) 2);
        transport.sendRequest(host, port, null);
    }

    /**
     * Only buddies that session.getBuddy finds with focused set are invited. The others are named
     * in one error for roomName, joined by ", ". Unknown names are dropped. If anything in the try
     * throws, the caller's list is used unchanged.
     */
    public final void openChat(String roomName, Vector buddies) {
        Vector invited = new Vector(1, 1);
        String unsupported = "";
        int size = buddies.size();
        try {
            for (int i = 0; i < size; i++) {
                String buddyName = (String) buddies.elementAt(i);
                MenuItem buddy = session.getBuddy(buddyName);
                if (buddy != null) {
                    if (buddy.focused) {
                        invited.addElement(buddyName);
                    } else if (unsupported.equals(""))
                        unsupported = buddyName;
                    else
                        unsupported = new String(unsupported + ", " + buddyName);
                }
            }
            if (!unsupported.equals("")) {
                String errorText = new String(Strings.msgPrefix + unsupported + " " + Strings.msgSuffix);
                session.sendChatError(roomName, errorText);
            }
            // From here on, only the focused buddies are used.
            buddies = invited;
        } catch (Exception _ex) {
        }
        // An existing room just gets the new buddies, with no new id and no new handshake data.
        if (chatIdsByName.containsKey(roomName)) {
            OscarSession chat = findChat(roomName);
            chat.addBuddies(buddies);
            return;
        }
        // The id is "Chat " followed by a random number. startHandshake also sends it as the room
        // name in the create request.
        String chatId = new String("Chat " + Math.abs(session.getRandom().nextLong()));
        // Marks the next handshake as a create with no cookie.
        storeAuthData(chatId, null, true);
        OscarSession chat = new OscarSession(session, roomName, buddies, true);
        chats.put(chatId, chat);
        chatIdsByName.put(roomName, chatId);
        dispatcher.handle(null, session);
    }

    final void removeChat(String roomName) {
        try {
            // An unknown room gives a null chat id, and Hashtable.remove(null) throws
            // NullPointerException. That exception is caught, so neither table changes.
            String chatId = (String) chatIdsByName.remove(roomName);
            chats.remove(chatId);
        } catch (Exception _ex) {
            return;
        }
    }

    public final void addPendingRequest(String key, DataPacket request) {
        pendingRequests.put(key, request);
    }

    /**
     * Removes the request, so it can be taken only once. The key must be present, since a missing
     * key leaves request null.
     */
    public final byte[] takePendingData(String key) {
        DataPacket request = (DataPacket) pendingRequests.remove(key);
        return request.getBody();
    }

    /**
     * Unlike openChat, the session is built on the given connection with no buddy list, and the
     * cookie is kept for the join request.
     */
    public final void acceptChat(String roomName, String chatId, byte[] cookie, OscarConnection connection) {
        storeAuthData(chatId, cookie, false);
        OscarSession chat = new OscarSession(connection, roomName, null, false);
        chats.put(chatId, chat);
        chatIdsByName.put(roomName, chatId);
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
     * A single slot: only the most recent create or join is remembered for startHandshake.
     */
    private void storeAuthData(String chatId, byte[] cookie, boolean create) {
        chatName = chatId;
        authPending = create;
        authData = cookie;
    }

    /**
     * Sends a create request if the last stored action came from openChat, and otherwise a join
     * that carries the stored cookie. storeAuthData must run first.
     */
    public final void startHandshake() {
        ByteBuffer data;
        if (authPending) {
            String roomName = chatName;
            Packet charsetTlv = new Packet(214, new ByteBuffer("us-ascii".getBytes()));
            // chatName holds the generated chat id, so the room is created under that id and not
            // under the caller's room name.
            Packet roomTlv = new Packet(211, new ByteBuffer(roomName.getBytes()));
            Packet languageTlv = new Packet(215, new ByteBuffer("en".getBytes()));
            data = new ByteBuffer();
            // The body is a 2-byte 4, then a byte 6 matching the six characters of "create", then
            // 65535 as 2 bytes, a byte 1, and the count 3 of the TLVs that follow.
            data.appendShortBE((short) 4);
            data.appendByte((byte) 6);
            data.appendString("create");
            data.appendShortBE((short) 65535);
            data.appendByte((byte) 1);
            data.appendShortBE((short) 3);
            data.append(charsetTlv.toBytes());
            data.append(roomTlv.toBytes());
            data.append(languageTlv.toBytes());
            FlapHeader flap = new FlapHeader((byte) 2);
            RecordEntry snac = new RecordEntry(13, 8, 0, 0, 216, data);
            PacketBuffer payload = new PacketBuffer(snac.toBytes());

            MessageEnvelope envelope = new MessageEnvelope(flap, payload);
            sendPacket(envelope.toBytes());
        }
        else {
            byte[] cookie = authData;
            data = new ByteBuffer();
            // The cookie given to acceptChat is sent back, followed by a byte 2.
            data.append(cookie);
            data.appendByte((byte) 2);
            FlapHeader flap = new FlapHeader((byte) 2);
            RecordEntry snac = new RecordEntry(13, 4, 0, 0, 212, data);
            PacketBuffer payload = new PacketBuffer(snac.toBytes());
            MessageEnvelope envelope = new MessageEnvelope(flap, payload);
            sendPacket(envelope.toBytes());
        }
    }

    /**
     * Reads TLV 13 of the payload as a 2-byte value. A value of 13 goes to the dispatcher, 14
     * makes the chat under the current chatName connect with the payload, and any other value is
     * ignored.
     */
    final void handleResponse(MessageEnvelope envelope) {
        ByteBuffer payload = envelope.body.toBuffer().getPayload();
        Hashtable table = Packet.parseTable(payload);
        byte actionBytes[] = Packet.getEntry(table, 13);
        short action = ByteBuffer.readShort(actionBytes, 0);
        if (action == 13) {
            dispatcher.handle(envelope, session);
        }
        else if (action == 14) {
            OscarSession chat = (OscarSession) chats.get(chatName);
            chat.connect(payload);
        }
    }

    final String getChatName() {
        return chatName;
    }

    public final OscarSession getChat(String chatId) {
        return (OscarSession) chats.get(chatId);
    }

    /**
     * A null room name and an unknown one both end in a Hashtable lookup on null. The
     * NullPointerException this throws is caught, so the result is null.
     */
    final OscarSession findChat(String roomName) {
        try {
            String chatId = (String) chatIdsByName.get(roomName);
            return (OscarSession) chats.get(chatId);
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Consumes the pending request under key. The reply goes out on session, not on this manager's
     * transport.
     */
    public final void sendMessage(String key, String text) {
        // The stored request's header is copied in front of the reply fields.
        DataPacket request = (DataPacket) pendingRequests.remove(key);
        ByteBuffer requestHeader = request.getHeader();
        OscarConnection connection = session;
        String message = text;
        ByteBuffer body = new ByteBuffer();
        body.append(requestHeader.getBytes());
        body.appendShortBE((short) 2);
        // One byte holds the character count of message.
        body.appendByte((byte)message.length());
        body.appendString(message);
        // The body ends with three fixed 2-byte values: 3, 2 and 1.
        body.appendShortBE((short) 3);
        body.appendShortBE((short) 2);
        body.appendShortBE((short) 1);
        FlapHeader flap = new FlapHeader((byte) 2);
        RecordEntry snac = new RecordEntry(4, 11, 0, 0, 75, body);
        PacketBuffer payload = new PacketBuffer(snac.toBytes());

        MessageEnvelope envelope = new MessageEnvelope(flap, payload);
        connection.sendPacket(envelope);
    }

    /**
     * Returns null for an unknown room, because findChat then returns null.
     */
    public final Vector getMembers(String roomName) {
        try {
            return findChat(roomName).getUsers();
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Returns the live table, not a copy, so changes made through it affect this manager.
     */
    public final Hashtable getChats() {
        return chats;
    }

    /**
     * clearAll runs first, while the tables still exist. On a second call clearAll and the null
     * checks here find nothing left to do.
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
     * Closes each session and ignores its errors. The tables are cleared only when chats is not
     * null, so after close this does nothing.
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

    public final void onStatus(int sessionId) {
        transport.markPending();
    }

    public final void onError(int code, String message) {
    }

    /**
     * Any event code tears down the whole manager.
     */
    public final void onEvent(byte code, int sessionId) {
        close();
    }

    /**
     * For example, a header announcing 20 payload bytes arrives with only 4 of them. The header is
     * consumed, inMessage stays true and the loop breaks; a later call bringing 16 more bytes
     * completes the frame.
     */
    public final void onData(byte data[], int length) {
        MessageEnvelope envelope;
        receiveBuffer.append(data);
        System.out.println("inside ConferenceMgr onReceive() ::: " + new String(data));
        try {
            // Reads a 6-byte header, then waits until its whole payload has arrived.
            do {
                if (!inMessage) {
                    if (receiveBuffer.length() < 6)
                        break;
                    byte headerBytes[] = receiveBuffer.takeFirst(6);
                    header.parseHeader(headerBytes);
                    inMessage = true;
                }
                if (!inMessage)
                    continue;
                if (receiveBuffer.length() < header.dataLength)
                    break;
                byte body[] = receiveBuffer.takeFirst((int)header.dataLength);
                PacketBuffer payload = new PacketBuffer(body);
                // Cleared before dispatch, so the next pass reads a fresh header even if dispatch
                // fails.
                inMessage = false;
                // Errors while building or dispatching one frame are dropped, so the loop goes on
                // to the next frame.
                try {
                    envelope = new MessageEnvelope(header, payload);
                    dispatcher.handle(envelope, session);
                } catch (Exception _ex) {
                }
            } while (true);
        } catch (Exception _ex) {
        }
    }
}
