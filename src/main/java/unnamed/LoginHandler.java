/*
 * Runs the OSCAR sign-on as a PacketHandler. Each connect calls sendCredentials. While cookie is
 * null, it asks the authorizer for an MD5 key. handle answers the key reply (0x17/7) with a hashed
 * login (0x17/2), and the login reply (0x17/3) with the cookie and a reconnect to the BOS host. On
 * the BOS, handle answers 1/3, 1/0x18 and 1/7 in turn, then marks the connection logged in. cookie
 * is the only state and lasts across reconnects until clearCredentials.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Sign-on handler: the MD5 login on the authorizer (family 0x17), then the BOS set-up with the
 * cookie (family 0x01), the service redirects for chat, and the server's channel-4 frames.
 */
final class LoginHandler implements PacketHandler {

    /**
     * TLV 6 with the BOS cookie; null while the authorizer is being used.
     */
    private byte[] cookie;

    /**
     * Called on every TCP connect: the channel-1 hello, with the cookie on the BOS.
     */
    final void sendCredentials(OscarConnection conn) {
        ByteBuffer hello = new ByteBuffer();
        hello.append(PacketTemplates.FLAGS_ONE);
        hello.append(cookie);
        conn.sendFrame(new MessageEnvelope(new FlapHeader((byte) 1), new PacketBuffer(hello)).toBytes());
        // Only a connection without a cookie, the authorizer, asks for the key; on the BOS the
        // cookie in the hello signs on instead.
        if (cookie == null) {
            ByteBuffer data = new ByteBuffer();
            data.append(new Packet(1, new ByteBuffer(conn.getHost().getBytes())).toBytes());
            data.append(new Packet(0x4B, new ByteBuffer()).toBytes());
            data.append(new Packet(0x5A, new ByteBuffer()).toBytes());
            send(conn, 0x17, 6, data);
        }
    }

    public final void handle(MessageEnvelope envelope, OscarConnection conn) {
        // Channel-4 frames carry a TLV list, not a SNAC. Only one holding TLV 9 ends the session;
        // any other is ignored.
        if (envelope.header.getType() == 4) {
            // signed on somewhere else
            if (Packet.hasEntry(Packet.parseTable(envelope.body.getBuffer()), 9)) {
                conn.setInvisible(true);
                conn.closeSession(conn.getAccountName() + " " + Strings.disconnected);
            }
            return;
        }
        RecordEntry snac = envelope.body.toBuffer();
        ByteBuffer payload = snac.getPayload();
        if (snac.typeId == 0x17 && snac.subId == 7) {
            // key -> MD5(key, MD5(password), client string)
            byte[] key = payload.copyRange(2, payload.readShortAt(0));
            byte[] hash = new byte[16];
            Md5Digest md5 = new Md5Digest();
            // The bytes of conn.getStatusText are hashed first; that hash, between the key and the
            // client string, goes into a second MD5 that overwrites the same array.
            byte[] pass = conn.getStatusText().getBytes();
            md5.update(pass, 0, pass.length);
            md5.digest(hash, 0);
            byte[] tag = "AOL Instant Messenger (SM)".getBytes();
            md5.update(key, 0, key.length);
            md5.update(hash, 0, 16);
            md5.update(tag, 0, tag.length);
            md5.digest(hash, 0);
            ByteBuffer data = new ByteBuffer();
            data.append(new Packet(1, new ByteBuffer(conn.getHost().getBytes())).toBytes());
            data.append(new Packet(0x25, new ByteBuffer(hash)).toBytes());
            data.append(new Packet(0x4C, new ByteBuffer()).toBytes());
            data.append(new Packet(3, new ByteBuffer("AOL Instant Messenger, version 5.1.3036/WIN32".getBytes())).toBytes());
            data.append(new Packet(0x16, new ByteBuffer(new byte[] {1, 9})).toBytes());
            data.append(new Packet(0x17, new ByteBuffer(new byte[] {0, 5})).toBytes());
            data.append(new Packet(0x18, new ByteBuffer(new byte[] {0, 1})).toBytes());
            data.append(new Packet(0x19, new ByteBuffer(new byte[] {0, 0})).toBytes());
            // The bytes {11,-36} read as 0x0BDC = 11*256 + 220 = 3036. TLVs 0x17 to 0x1A thus give
            // 5, 1, 0 and 3036, the numbers in the version string.
            data.append(new Packet(0x1A, new ByteBuffer(new byte[] {11, -36})).toBytes());
            data.append(new Packet(0x14, new ByteBuffer(new byte[] {0, 0, 0, -46})).toBytes());
            data.append(new Packet(0x0F, new ByteBuffer("en".getBytes())).toBytes());
            data.append(new Packet(0x0E, new ByteBuffer("us".getBytes())).toBytes());
            data.append(new Packet(0x4A, new ByteBuffer(new byte[] {1})).toBytes());
            send(conn, 0x17, 2, data);
        } else if (snac.typeId == 0x17 && snac.subId == 3) {
            Hashtable table = Packet.parseTable(payload);
            // Without TLV 6 there is no cookie to carry to the BOS, so sign-on stops here.
            if (!Packet.hasEntry(table, 6)) {
                conn.closeSession(Strings.loginFailed);
                return;
            }
            // Kept so the next sendCredentials puts it in the hello.
            cookie = Packet.buildAuthPacket(table, 6);
            String host = new String(Packet.getEntry(table, 5));
            // TLV 5 may be "host:443", giving host "host" and port 443. Without a colon, port
            // stays 5190. A non-numeric port throws NumberFormatException out of handle.
            int port = 5190;
            int colon = host.indexOf(':');
            if (colon != -1) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            // closing the authorizer turns off its error report, so its end raises no re-login
            conn.flush();
            // The new connect runs sendCredentials again, this time with the cookie.
            conn.setServer(host, port);
            conn.initialize();
        } else if (snac.typeId == 1 && snac.subId == 3) {
            // Pairs of shorts, family then version: 0,1,0,4 is family 1 version 4, and 0,19,0,4 is
            // family 0x13 version 4.
            send(conn, 1, 0x17, new ByteBuffer(new byte[] {0, 1, 0, 4, 0, 19, 0, 4, 0, 2, 0, 1, 0, 3, 0, 1,
                    0, 21, 0, 1, 0, 4, 0, 1, 0, 6, 0, 1, 0, 9, 0, 1, 0, 10, 0, 1, 0, 11, 0, 1}));
        } else if (snac.typeId == 1 && snac.subId == 0x18) {
            send(conn, 1, 6, new ByteBuffer());
        } else if (snac.typeId == 1 && snac.subId == 7) {
            ByteBuffer classes = new ByteBuffer();
            // The first short of the reply is the class count; a count of 3 acknowledges classes
            // 1, 2 and 3 in 1/8.
            for (short i = 1; i <= payload.readShortAt(0); i++) {
                classes.appendShortBE(i);
            }
            send(conn, 1, 8, classes);
            send(conn, 1, 0x0E, new ByteBuffer());
            send(conn, 0x13, 2, new ByteBuffer());
            send(conn, 0x13, 4, new ByteBuffer());
            send(conn, 2, 2, new ByteBuffer());
            send(conn, 3, 2, new ByteBuffer());
            send(conn, 4, 4, new ByteBuffer());
            send(conn, 9, 2, new ByteBuffer());
            // The requests above go out first, but setLoggedIn runs without waiting for any reply
            // to them.
            conn.setLoggedIn(true);
        } else if (snac.typeId == 1 && snac.subId == 5) {
            // Redirect replies go to the chat manager, which acts on their TLV 13.
            conn.getChatRooms().handleResponse(envelope);
        }
    }

    final void clearCredentials() {
        // The next connect then starts over at the authorizer with a key request.
        cookie = null;
    }

    /**
     * Every SNAC here goes on FLAP channel 2, with the three middle RecordEntry arguments zero.
     */
    private static void send(OscarConnection conn, int family, int subtype, ByteBuffer data) {
        conn.sendPacket(new MessageEnvelope(new FlapHeader((byte) 2),
                new RecordEntry(family, subtype, 0, 0, 0, data)));
    }
}
