/*
 * Dispatches incoming message envelopes by the header's typeId and subId, and builds some outgoing
 * status and text packets. For typeId 19 with subId 6, it appends each payload chunk to a buffer
 * kept between calls. It scans the chunks for a type-4 record to set the connection's awayCode. On
 * a chunk whose level lacks bit 7, it sends a fixed series of frames, hands the collected buffer
 * to the buddy list and drops it. Most other subtypes read a length-prefixed name from the payload
 * and report status, authorization or notices to the connection; subId 14 goes to an optional
 * delegate. The buffer and the finished flag live on the instance, so every subId 6 chunk of one
 * run must reach the same handler in arrival order for the restored data to be complete.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Holds per-instance parsing state (buffer, finished, delegate), so one instance serves one
 * connection's stream of envelopes rather than being shared.
 */
public final class RtfMessageHandler implements PacketHandler {

    /**
     * Receives typeId 19 subId 14 envelopes; while null, those envelopes are dropped without
     * effect.
     */
    private PacketHandler delegate;
    /**
     * Concatenation of every subId 6 chunk seen so far. It is handed to restore on the final chunk
     * and then set to null, as release also does.
     */
    private ByteBuffer    buffer   = new ByteBuffer();
    /**
     * Becomes true once scanEntries finds a type-4 record. Later chunks are still appended but no
     * longer scanned, so awayCode comes from the first match across all chunks.
     */
    private boolean       finished;

    public RtfMessageHandler() {
        this.buffer   = new ByteBuffer();
        this.finished = false;
    }

    @Override
    public final void handle(MessageEnvelope envelope, OscarConnection conn) {
        // The header is read once for dispatch; each branch calls toBuffer again to reach the
        // payload.
        RecordEntry header = envelope.body.toBuffer();

        if (header.typeId == 19) {
            if (header.subId == 6) {
                final ByteBuffer payload =
                        envelope.body.toBuffer().getPayload();
                // Uses copyRange as (start, length), like the name reads below: a 20-byte payload
                // gives 13 bytes from offset 3, dropping 3 leading and 4 trailing bytes.
                final byte[] chunk =
                        payload.copyRange(3, payload.length() - 7);

                // A set bit 7 in level keeps the handler collecting. A clear bit treats this chunk
                // as the last and runs the finishing sequence below.
                if (ByteBuffer.bitAt(
                        envelope.body.toBuffer().level, 7))
                {
                    buffer.append(chunk);
                    if (!finished) {
                        scanEntries(chunk, conn);
                    }
                } else {
                    // Only a payload longer than 7 bytes adds data to the buffer; with 7 or fewer
                    // bytes the computed range holds no data bytes.
                    if (payload.length() > 7)
                    {
                        buffer.append(chunk);
                    }

                    if (!finished) {
                        scanEntries(chunk, conn);
                    }

                    // forceText picks which of two capability frames is sent; they differ only in
                    // their last byte. An email login sends neither. awayCode, set by scanEntries
                    // on this or an earlier chunk, is written as a short at offset 20.
                    if (conn.forceText) {
                        if (!conn.emailLogin) {
                            byte[] capEntry = {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 3};
                            ByteBuffer.writeShort(capEntry, 20, conn.awayCode);
                            conn.sendFrame(capEntry);
                        }
                    } else if (!conn.emailLogin) {
                        byte[] capEntry = {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 4};
                        ByteBuffer.writeShort(capEntry, 20, conn.awayCode);
                        conn.sendFrame(capEntry);
                    }

                    // Picks at most one of three status frames, which differ in their last two
                    // bytes. forceText takes the first. Otherwise a non-email login with fontSize
                    // 2 takes the second. Any remaining non-email login, or an email login with
                    // sortOrder other than 2, takes the third. An email login with sortOrder 2
                    // sends none.
                    if (conn.forceText) {
                        conn.sendFrame(new byte[]{42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 1, 0});
                    } else if (!conn.emailLogin
                            && ChatConfig.fontSize == 2)
                    {
                        conn.sendFrame(new byte[]{42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 1});
                    } else if (!conn.emailLogin
                            || ChatConfig.sortOrder != 2)
                    {
                        conn.sendFrame(new byte[]{42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 0});
                    }

                    // Blocks the calling thread for three seconds between the directly sent frames
                    // above and the queued frames below. An interruption is printed and the
                    // sequence goes on.
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // These frames are queued rather than sent directly and go out together at
                    // flushOutgoing.
                    conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 10, 0, 19, 0, 7, 0, 0, 0, 0, 0, 7});
                    conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 26, 0, 4, 0, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 11, 31, 64, 3, -25, 3, -25, 0, 0, 0, 0});
                    conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 14, 0, 1, 0, 17, 0, 0, 0, 0, 0, 17, 0, 0, 0, 0});

                    // Session "I" and session "A" each queue their own frame; the two differ in a
                    // single byte. Any other session queues neither.
                    if (conn.getSession().equals("I")) {
                        conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 46, 0, 2, 0, 4, 0, 0, 0, 0, 0, 4, 0, 5, 0, 32, 116, -113, 36, 32, 98, -121, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0});
                    } else if (conn.getSession().equals("A")) {
                        conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 46, 0, 2, 0, 4, 0, 0, 0, 0, 0, 4, 0, 5, 0, 32, 116, -113, 36, 32, 98, -121, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0, 9, 70, 19, 77, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0});
                    }

                    conn.queueFrame(new byte[]{42, 2, 0, 0, 0, 90, 0, 1, 0, 2, 0, 0, 0, 0, 0, 2, 0, 1, 0, 4, 1, 16, 8, -28, 0, 19, 0, 4, 1, 16, 8, -28, 0, 2, 0, 1, 1, 16, 8, -28, 0, 3, 0, 1, 1, 16, 8, -28, 0, 21, 0, 1, 1, 16, 4, 124, 0, 4, 0, 1, 1, 16, 8, -28, 0, 6, 0, 1, 1, 16, 8, -28, 0, 9, 0, 1, 1, 16, 8, -28, 0, 10, 0, 1, 1, 16, 8, -28, 0, 11, 0, 1, 1, 16, 8, -28});
                    conn.queueFrame(new byte[]{42, 5, 0, 0, 0, 0});
                    conn.flushOutgoing();

                    // restore gets the whole collected buffer, including this final chunk. The
                    // buffer is then released and nulled, so the instance keeps no chunk data
                    // after the run.
                    conn.getBuddyList().restore(buffer, conn);

                    buffer.release();
                    buffer = null;
                }

            } else if (header.subId == 25) {
                // Payload layout is [nameLen][name][infoLen][info]. For bytes 3,'b','o','b',2,…
                // the name is "bob" and pos reaches 4 before the info length. Only the name is
                // forwarded.
                int  pos     = 0;
                ByteBuffer payload = envelope.body.toBuffer().getPayload();
                int  nameLen = payload.byteAt(pos);
                ++pos;
                String name = payload.toStringRange(pos, nameLen);
                pos += nameLen;
                int infoLen = payload.byteAt(pos);
                ++pos;
                payload.toStringRange(pos, infoLen);
                conn.forwardNotice(name);

            } else if (header.subId == 14) {
                // Any exception from the delegate is swallowed, so a failing delegate cannot abort
                // handle.
                if (delegate != null) {
                    try {
                        delegate.handle(envelope, conn);
                    } catch (Exception ex) {
                        // ignore
                    }
                }

            } else if (header.subId == 27) {
                // Payload is a length-prefixed name followed by one flag byte. Only the value 1
                // logs the granted text; 0 or any other value logs the denied text.
                int  pos     = 0;
                ByteBuffer payload = envelope.body.toBuffer().getPayload();
                int  nameLen = payload.byteAt(pos);
                ++pos;
                String name = new String(payload.copyRange(pos, nameLen));
                pos += nameLen;
                byte accountByte = payload.byteAt(pos);
                ++pos;
                boolean account = false;
                if (accountByte == 1) {
                    account = true;
                }
                if (!account) {
                    conn.logDebug(name + " " + Strings.authDenied);
                } else {
                    conn.logDebug(
                            name + " "
                                    + Strings.authGranted);
                }

            } else if (header.subId == 28) {
                int  pos     = 0;
                ByteBuffer payload = envelope.body.toBuffer().getPayload();
                int  nameLen = payload.byteAt(pos); ++pos;
                String name  = payload.toStringRange(pos, nameLen);
                // A notice naming the logged-in account itself is not logged.
                if (!name.equals(conn.getAccountName())) {
                    conn.logDebug(name + " "
                            + Strings.addedYou);
                }

            } else if (header.subId == 8) {
                // Buddy-list changes of subIds 8, 10 and 9 go straight to the buddy list with the
                // whole envelope, which parses its own payload.
                conn.getBuddyList().applyChanges(envelope, conn);

            } else if (header.subId == 10) {
                conn.getBuddyList().removeChanges(envelope, conn);

            } else if (header.subId == 9) {
                conn.getBuddyList().applyUpdates(envelope, conn);
            }

        } else if (header.typeId == 3) {
            if (header.subId == 11) {
                // subId 11 carries a TLV table with status, capabilities and away text, parsed in
                // parseMessageInfo. subId 12 only names a buddy, who is reported with status 3 and
                // empty text. Parse errors there are ignored.
                parseMessageInfo(envelope, conn);
            } else if (header.subId == 12) {
                try {
                    ByteBuffer payload = envelope.body.toBuffer()
                                                  .getPayload();
                    int  nameLen = payload.byteAt(0);
                    String name = payload.toStringRange(1, nameLen);
                    conn.updateBuddyStatus(name, (byte) 3, "",
                                           0, false, false);
                } catch (Exception ex) {
                    // ignore
                }
            }

        } else if (header.typeId == 2) {
            if (header.subId == 6) {
                decodeText(envelope, conn);
            }

        } else if (header.typeId == 21) {
            if (header.subId == 3) {
                byte[] rateInfo = null;
                // Parses the TLV table from the header payload and reads a short at offset 6 of
                // entry 1. Only the value 16896 triggers sendIdleTime; any other value does
                // nothing.
                Hashtable table   = Packet.parseTable(
                                        header.getPayload());
                rateInfo = Packet.getEntry(table, 1);
                short   errorCode = ByteBuffer.readShort(rateInfo, 6);
                if (errorCode == 16896) {
                    sendIdleTime(conn);
                }
            }
        }
    }


    // --- PacketHandler interface -------------------------------------

    public final void setDelegate(PacketHandler d) {
        this.delegate = d;
    }

    public final PacketHandler getDelegate() {
        return delegate;
    }


    // --- Private helpers ---------------------------------------------

    // Walks the entries until one of type 4 is found and keeps its value.
    private void scanEntries(byte[] data, OscarConnection conn)
    {
        final ByteBuffer result = new ByteBuffer(data);
        final int        len    = result.length();
        if (len > 0) {
            int cursor    = 0;
            final int end = len - 1;
            while (cursor <= end) {
                if (cursor + 2 > len) {
                    break;
                }
                final short nameLength = result.readShortAt(cursor);
                if (nameLength < 0 || cursor + nameLength + 10 > len) {
                    break;
                }
                final short itemType = result.readShortAt(cursor + nameLength + 6);
                final short dataLength = result.readShortAt(cursor + nameLength + 8);
                if (dataLength < 0) {
                    break;
                }
                if (itemType == 4) {
                    conn.awayCode = result.readShortAt(cursor + 4 + nameLength);
                    finished      = true;
                    return;
                }
                cursor = cursor + 10 + nameLength + dataLength;
            }
        }
    }

    /**
     * Reads a length-prefixed name, skips a 2-byte field, then reads a count of TLV entries and
     * parses exactly that many. From them it derives the admin and mobile flags, a client code,
     * away text and signon time, and reports all of these in one updateBuddyStatus call.
     */
    private void parseMessageInfo(MessageEnvelope envelope,
                                  OscarConnection conn)
    {
        final ByteBuffer root = envelope.body.toBuffer().getPayload();
        int   cursor = 0;
        final int nameLen =
                root.byteAt(cursor); cursor++;
        final String name =
                root.toStringRange(cursor, nameLen); cursor += nameLen;
        cursor += 2;
        final short chunks = root.readShortAt(cursor); cursor += 2;

        final ByteBuffer subBuf =
                new ByteBuffer(
                        root.copyFrom(cursor));
        // chunks bounds the parse, so bytes after the counted entries are left unread.
        final Hashtable table   =
                Packet.parseCountedTable(subBuf, chunks);

        boolean isAdmin     = false;
        boolean isMobile    = false;
        int     clientId    = 0;
        long    signonTime  = 0;
        String  addOnString = "";

        try {
            // Entry 13 is taken as 16-byte blocks, and bytes past the last full block are ignored
            // (40 bytes gives blocks at offsets 0 and 16). Any exception here leaves the flags as
            // already set.
            byte[] capabilities = Packet.getEntry(table, 13);
            for (int off = 0; off < capabilities.length / 16; ++off) {
                if (ByteBuffer.matchesAt(capabilities,
                        off * 16, PacketTemplates.SIGNATURE, 0, 16)) {
                    isAdmin = true;
                    break;
                }
            }
            for (int off = 0; off < capabilities.length / 16; ++off) {
                if (ByteBuffer.matchesAt(capabilities,
                        off * 16, PacketTemplates.SIGNATURE_TWO, 0, 16)) {
                    isMobile = true;
                    break;
                }
            }
        } catch (Exception ex) {
            // ignore
        }

        if (Packet.hasEntry(table, 1)) {
            byte[] infoBlock = Packet.getEntry(table, 1);
            clientId = 0;
            // Bit 2 of the second byte of entry 1 sets client code 2; otherwise the code stays 0.
            if (ByteBuffer.bitAt(infoBlock[1], 2)) {
                clientId = 2;
            }
        }

        if (Packet.hasEntry(table, 6)) {
            byte[] dcBlock = Packet.getEntry(table, 6);
            // The short at offset 2 of entry 6 overrides entry 1. Code 0 gives client 0, codes 1
            // and 5 give client 2, and 17 gives client 1. Codes 2, 4, 16, 32 and 256 only set the
            // text; for example 16 gives the occupied text and keeps the entry-1 client code.
            // Unlisted codes change nothing.
            short statusCode = ByteBuffer.readShort(dcBlock, 2);
            if (statusCode == 0) {
                clientId    = 0;
                addOnString = "";
            } else if (statusCode == 1 || statusCode == 5) {
                clientId    = 2;
                addOnString = "";
            } else if (statusCode == 2) {
                addOnString = Strings.statusDnd;
            } else if (statusCode == 4) {
                addOnString = Strings.statusNa;
            } else if (statusCode == 16) {
                addOnString = Strings.statusOccupied;
            } else if (statusCode == 32) {
                addOnString = Strings.statusFreeForChat;
            } else if (statusCode == 256) {
                addOnString = Strings.statusInvisible;
            } else if (statusCode == 17) {
                clientId = 1;
            }
        }

        // Entry 29 holds items, each with a 4-byte header: a type short at skip and a length byte
        // at skip+3. The next item starts at skip+4+length. The loop stops after 10 items, at a
        // zero length, or at the end of the block.
        if (Packet.hasEntry(table, 29)) {
            try {
                final byte[] block = Packet.getEntry(table, 29);
                int count = 0;
                byte entryLen;
                for (int skip = 0; count < 10 && (entryLen = block[skip + 3]) != 0;
                        skip = skip + 4 + block[skip + 3], ++count) {
                    final short pt =
                            ByteBuffer.readShort(block, skip);
                    if (pt == 2) {
                        final short lng =
                                ByteBuffer.readShort(block, 4 + skip);

                        // Type 2 holds a text length short at skip+4 and the text at skip+6. A
                        // longer item carries a charset trailer. For skip 0, lng 3 and entryLen
                        // 15, ct is read at 9, cl at 13 and a 4-byte charset name at 15.
                        if (entryLen > lng + 2 + 2) {
                            try {
                                final short ct =
                                        ByteBuffer.readShort(block, 6 + skip + lng);
                                // A positive ct decodes the text with the charset named in the
                                // trailer; zero or negative uses the platform default.
                                if (ct > 0) {
                                    final short cl =
                                            ByteBuffer.readShort(block, 6 + skip + lng + 4);
                                    final String cs =
                                            new String(ByteBuffer.copyOfRange(block, 6 + skip + lng + 6, cl));
                                    addOnString =
                                            new String(ByteBuffer.copyOfRange(block, 6 + skip, lng), cs);
                                } else {
                                    addOnString =
                                            new String(ByteBuffer.copyOfRange(block, 6 + skip, lng));
                                }
                            } catch (Exception ex) {
                                // An unknown charset name or an out-of-range copy falls back to
                                // decoding the text with the platform default.
                                ex.printStackTrace();
                                addOnString = new String(ByteBuffer.copyOfRange(block, 6 + skip, lng));
                            }
                        } else {
                            // An item with no trailer, as sendMessage builds it, is decoded as
                            // UTF-8.
                            addOnString = new String(ByteBuffer.copyOfRange(block, 6 + skip, lng), "UTF-8");
                        }
                        break;
                    }
                    // Stops when the next item's header would start at or after the end of the
                    // block.
                    if (block.length <= skip + 4 + entryLen) {
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            // The first four bytes of entry 3 give the signon time; without the entry it stays 0.
            byte[] signOnInfo = Packet.getEntry(table, 3);
            if(signOnInfo != null){
	            int ptr = 0;
	            signonTime =
	                    ByteBuffer.readInt(signOnInfo, ptr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        conn.updateBuddyStatus(name, (byte) clientId,
                addOnString, signonTime, isAdmin, isMobile);
    }

    /**
     * Encodes the text once and builds two packets from it: a status packet whose TLV 29 holds a
     * type-2 item with the text, and a second wrapped packet carrying the same bytes. For an email
     * login with client type 2, an RTF packet is sent first.
     */
    public final void sendMessage(String text, OscarConnection oc,
                                  String send_encoding) {
        if (oc.emailLogin
                && oc.getClientType() == 2)
        {
            oc.sendFrame(createRtfPacket(text).toBytes());
        }

        final byte[] data =
                Codec.encode(text, send_encoding);
        ByteBuffer pdata  = new ByteBuffer();
        // Item header as parseMessageInfo reads it: type 2, a flag byte, a length byte and a text
        // length short. A 5-byte text gives item length 7. That is not more than lng+4, so the
        // reader takes the no-trailer UTF-8 path.
        byte[]     entry  = {0, 2, 4, 0, 0, 0};

        ByteBuffer.writeShort(entry, 4, (short) data.length);
        entry[3] = (byte) (data.length + 2);
        ByteBuffer edata = new ByteBuffer();
        edata.append(entry);
        edata.append(data);
        pdata.append((new Packet(29, edata)).toBytes());
        final FlapHeader fr =
                new FlapHeader((byte) 2);
        final RecordEntry statusSnac =
                new RecordEntry(1, 30, 0, 0, 4, pdata);
        final MessageEnvelope env =
                new MessageEnvelope(fr, statusSnac);
        OscarConnection conn = oc;
        byte[] msg_info   = data;
        final ByteBuffer packet = new ByteBuffer();
        // Holds the text length plus 4 at offset 2 and the text length at offset 6; for 5 bytes
        // these are 9 and 5. The packet then prefixes the total 8+5=13.
        byte[] header     = {0, 0, 0, 0, 2, 38, 0, 0};
        ByteBuffer.writeShort(header, header.length - 6,
                (short) (msg_info.length + 4));
        ByteBuffer.writeShort(header, header.length - 2,
                (short) msg_info.length);
        packet.appendShort((short) (header.length + msg_info.length));
        packet.append(header);
        packet.append(msg_info);
        // The first short is a placeholder, overwritten below once the full length is known.
        final ByteBuffer msgpkt = new ByteBuffer();
        msgpkt.appendShortBE((short) 0);
        msgpkt.append(conn.getUinBytes());
        msgpkt.appendShortBE((short) 53255);
        msgpkt.appendShortBE(conn.nextSnacId());
        msgpkt.appendShortBE((short) 53775);
        msgpkt.append(packet.getBytes());
        ByteBuffer finalmsg = new ByteBuffer();
        // The length excluding the placeholder is written big-endian and the two bytes are then
        // reversed. A 30-byte msgpkt puts 28 at offset 0 in reversed byte order.
        finalmsg.appendShortBE((short) (msgpkt.length() - 2));
        finalmsg.reverse();
        msgpkt.putShort(0, finalmsg.readShortAt(0));
        final Packet pk =
                new Packet(1, msgpkt);
        final FlapHeader fh =
                new FlapHeader((byte) 2);
        final RecordEntry icqSnac =
                new RecordEntry(21, 2, 0, 1, 18,
                        pk.toBuffer());
        final MessageEnvelope icqEnvelope =
                new MessageEnvelope(fh, icqSnac);
        // The wrapped text packet is queued, while the status packet is sent through sendPacket.
        conn.queueFrame(icqEnvelope.toBytes());
        conn.sendPacket(env);
    }

    // ------------------------------------------------------------------
    // Factory helper: static builder — not an instance method
    // ------------------------------------------------------------------
    static MessageEnvelope createRtfPacket(final String content) {
        ByteBuffer mimeVal = new ByteBuffer();
        ByteBuffer bValue  = new ByteBuffer();

        try {
            // Body goes in TLV 4 and MIME type in TLV 3, the same entries decodeText reads. If
            // UTF-8 encoding throws, the platform default bytes are sent with an iso8859-1 label.
            bValue.append(content.getBytes("UTF-8"));
            mimeVal.appendString("text/aolrtf; charset=\"utf-8\"");
        } catch (Exception ex) {
            ex.printStackTrace();
            bValue.append(content.getBytes());
            mimeVal.appendString("text/aolrtf; charset=\"iso8859-1\"");
        }

        final Packet mimeTlv = new Packet(3, mimeVal);
        final Packet bodyTlv = new Packet(4, bValue);

        final ByteBuffer payload = new ByteBuffer();
        payload.append(mimeTlv.toBytes());
        payload.append(bodyTlv.toBytes());

        FlapHeader  flap = new FlapHeader((byte) 2);
        RecordEntry entry = new RecordEntry(2, 4, 0, 0, 4, payload);
        return new MessageEnvelope(flap, entry);
    }

    /**
     * Reads a length-prefixed name, skips 4 bytes, and parses the rest as a TLV table holding the
     * message in entry 4 and its MIME type in entry 3. It decodes the text by charset and session
     * and reports it as status 2.
     */
    private void decodeText(MessageEnvelope envelope,
                             OscarConnection conn)
    {
        final ByteBuffer root = envelope.body.toBuffer().getPayload();
        int cursor   = 0;
        final int nameLen = root.byteAt(cursor); cursor++;
        final String name = new String(root.copyRange(cursor, nameLen));
        cursor += nameLen;
        cursor += 4; // skip two shorts

        final ByteBuffer tlv = root.tailFrom(cursor);
        final Hashtable  table =
                Packet.parseTable(tlv);
        byte[] message  = Packet.getEntry(table, 4);
        // A buddy with no away message has no MIME type entry.
        byte[] mimeType = Packet.getEntry(table, 3);
        String txt = mimeType == null ? "" : new String(mimeType);
        int index;
        int quoteStart;
        int quoteEnd;
        // Keeps only the quoted charset value: `text/aolrtf; charset="utf-8"` becomes `utf-8`.
        // Without a closing quote, txt stays the whole MIME string.
        if ((index = txt.indexOf("charset")) != -1
            &&
                (quoteStart = txt.indexOf('\"', index)) != -1
            &&
                (quoteEnd = txt.indexOf('\"', quoteStart + 1)) != -1
        ) {
            txt = txt.substring(quoteStart + 1, quoteEnd);
        }

        if (txt.startsWith("unicode")) {
            // Kept as UTF-8, which the unicode branches below decode.
            message = Codec.decodeUnicode(message);
        }

        String new_text = null ;
        if (message != null) {
            try {
                // Sessions "A" and "I" decode the same way. An iso charset decodes as UTF-8 for a
                // numeric name and with the platform default otherwise. A unicode charset decodes
                // as UTF-8, and anything else uses the platform default. Other sessions leave
                // new_text null.
                if (conn.getSession().equals("A")) {
                    if (txt.startsWith("iso")) {
                        if (OscarConnection.isNumeric(name))
                            new_text = new String(message, "UTF-8");
                        else
                            new_text = new String(message);
                    } else
                        new_text = txt.startsWith("unicode") ? new String(message, "UTF-8") : new String(message);
                } else if (conn.getSession().equals("I")) {
                    if (txt.startsWith("iso")) {
                        if (OscarConnection.isNumeric(name))
                            new_text = new String(message, "UTF-8");
                        else
                            new_text = new String(message);
                    } else
                        new_text = txt.startsWith("unicode") ? new String(message, "UTF-8") : new String(message);
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            // Tags are stripped first, then U+FFFD characters, so decoding leftovers do not reach
            // the status text.
            final String stripped = conn.getSettings().stripTags(new_text);
            new_text = stripReplacementChars(stripped);
            conn.updateBuddyStatus(name, (byte) 2, new_text,
                    0, false, false);
        }
    }

    /**
     * Sends a packet built from the account name parsed as an int. A name that is not a plain
     * integer, such as one with letters, returns without sending anything.
     */
    private static void sendIdleTime(OscarConnection conn) {
        final FlapHeader flap =
                new FlapHeader((byte) 2);
        final ByteBuffer data =
                new ByteBuffer();
        final int number;
        try {
            number = Integer.parseInt(conn.getAccountName());
        } catch (Exception ex) {
            return;
        }
        final ByteBuffer newBuf =
                new ByteBuffer();
        newBuf.appendInt(number);
        // Reverses the four bytes written by appendInt, so the number goes out in the opposite
        // byte order.
        newBuf.reverse();

        data.appendShortBE((short) 2048);
        data.append(newBuf.getBytes());
        data.appendShortBE((short) 15872);
        // A fresh snac id from the connection tags each request.
        data.appendShortBE(conn.nextSnacId());

        final Packet packet =
                new Packet(1, data);
        final RecordEntry entry =
                new RecordEntry(21, 2, 0, 0,
                        1190592514, packet.toBuffer());
        final MessageEnvelope env =
                new MessageEnvelope(flap, entry);
        conn.sendPacket(env);
    }

    static String stripReplacementChars(String txt) {
        final int ch = 0xFFFD;
        int index    = 0;
        while ((index = txt.indexOf(ch, index)) != -1) {
            txt = txt.substring(0, index)
                      + txt.substring(index + 1, txt.length());
        }
        return txt;
    }

    /** Releases internal buffer to free memory. Safe to call
     *  multiple times. */
    public final void release() {
        // Clears both references. Later subId 14 envelopes are then dropped, and the collected
        // chunk data is no longer held.
        delegate = null;
        buffer   = null;
    }
}
