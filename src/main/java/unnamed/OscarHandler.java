/*
 * Signs an OSCAR client on to the chat-navigation service and asks for a room over two links:
 * conn, the BOS link, and the link that rooms opens. A null envelope asks the BOS for service 13
 * until ready is set, then calls rooms.startHandshake. SNAC 1/5 stores cookie and connects rooms.
 * A type-1 FLAP gets a sign-on frame holding that cookie. SNACs 1/3, 1/0x18 and 1/7 step the
 * sign-on on to ready. SNAC 13/9 hands the room info to the chat session.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Chat navigation (family 0x0D) handler of OscarConferenceManager: asks the BOS for the chat-nav
 * service, signs on to it with the cookie, creates or looks up the room, and asks the BOS for the
 * room's own connection.
 */
final class OscarHandler implements PacketHandler {

    /**
     * Taken from TLV 6 of SNAC 1/5, so that SNAC must arrive before the type-1 FLAP sends it back.
     */
    private byte[] cookie;

    /**
     * Set once the chat-nav connection is signed on.
     */
    private boolean ready;

    public final void handle(MessageEnvelope envelope, OscarConnection conn) {
        OscarConferenceManager rooms = conn.getChatRooms();
        if (envelope == null) {
            if (ready) {
                rooms.startHandshake();
            } else {
                send(conn, 1, 4, new ByteBuffer(new byte[] {0, 13}));
            }
            return;
        }
        if (envelope.header.getType() == 1) {
            ByteBuffer hello = new ByteBuffer();
            hello.append(PacketTemplates.FLAGS_ONE);
            hello.append(new Packet(6, new ByteBuffer(cookie)).toBytes());
            rooms.sendPacket(new MessageEnvelope(new FlapHeader((byte) 1), new PacketBuffer(hello)).toBytes());
            return;
        }
        RecordEntry snac = envelope.body.toBuffer();
        ByteBuffer payload = snac.getPayload();
        if (snac.typeId == 1 && snac.subId == 5) {
            // BOS redirect to the chat-nav service
            Hashtable table = Packet.parseTable(payload);
            String host = new String(Packet.getEntry(table, 5));
            cookie = Packet.getEntry(table, 6);
            // Without a colon the port stays 5190; "h:5191" gives host "h" and port 5191, and a
            // non-numeric port makes parseInt throw.
            int port = 5190;
            int colon = host.indexOf(':');
            if (colon != -1) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            rooms.connect(host, port);
        } else if (snac.typeId == 1 && snac.subId == 3) {
            rooms.sendPacket(frame(1, 0x17, new byte[] {0, 1, 0, 3, 0, 13, 0, 1}));
        } else if (snac.typeId == 1 && snac.subId == 0x18) {
            rooms.sendPacket(frame(1, 6, new byte[0]));
        } else if (snac.typeId == 1 && snac.subId == 7) {
            ByteBuffer classes = new ByteBuffer();
            // The count at offset 0 is read again on each pass; a count of 3 appends the shorts 1,
            // 2 and 3.
            for (short i = 1; i <= payload.readShortAt(0); i++) {
                classes.appendShortBE(i);
            }
            rooms.sendPacket(frame(1, 8, classes.getBytes()));
            rooms.sendPacket(frame(1, 2, new byte[] {0, 1, 0, 3, 1, 16, 7, 57, 0, 13, 0, 1, 1, 16, 7, 57}));
            // Set before startHandshake so that a later call with a null envelope skips the
            // service request.
            ready = true;
            rooms.startHandshake();
        } else if (snac.typeId == 13 && snac.subId == 9) {
            // room info: exchange, cookie and instance name the room on the BOS request
            byte[] room = Packet.getEntry(Packet.parseTable(payload), 4);
            OscarSession chat = rooms.getChat(rooms.getChatName());
            // Keeps the first 5 + room[2] bytes of TLV 4; with room[2] = 4 that is bytes 0 to 8.
            chat.setProfile(new ByteBuffer(ByteBuffer.copyOfRange(room, 0, 5 + (room[2] & 0xFF))));
            conn.sendPacket(chat.buildProfileRequest());
        }
    }

    private static byte[] frame(int family, int subtype, byte[] data) {
        return new MessageEnvelope(new FlapHeader((byte) 2),
                new RecordEntry(family, subtype, 0, 0, 0, new ByteBuffer(data))).toBytes();
    }

    private static void send(OscarConnection conn, int family, int subtype, ByteBuffer data) {
        conn.sendPacket(new MessageEnvelope(new FlapHeader((byte) 2),
                new RecordEntry(family, subtype, 0, 0, 0, data)));
    }
}
