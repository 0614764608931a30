/*
 * Handles incoming server records of type 4 by their sub id. Sub id 7 is an incoming message: the
 * payload gives a cookie, a channel, a sender and a table of numbered entries, and the channel
 * picks how the entries are read (formatted text through deliverText, a notice, or a file or text
 * block). Sub id 11 matches the cookie to an open chat session, sub id 20 turns a state code into
 * a boolean setting, and sub id 1 logs an error. deliverText walks the message's fragments,
 * decodes each by its charset, picks up bold, italic, underline and colour from HTML, strips the
 * tags and hands the result to the connection.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PingHandler implements PacketHandler
{
    public final void handle(MessageEnvelope envelope, OscarConnection connection)
    {
        RecordEntry record;
        ByteBuffer payload = (record = envelope.body.toBuffer()).getPayload();
        if(record.typeId == 4)
        {
            if(record.subId == 7)
            {
                // Payload layout: an 8-byte cookie, a short channel at 8, a one-byte name length
                // at 10 and the name from 11. The entry table begins after the name and two more
                // 2-byte fields, so a 5-character name puts it at 5 + 11 + 2 + 2 = 20.
                ByteBuffer cookie = payload.slice(0, 8);
                short channel = payload.readShortAt(8);
                byte nameLength = payload.byteAt(10);
                String sender = payload.toStringRange(11, nameLength);
                Hashtable entries = Packet.parseTable(payload.tailFrom(nameLength + 11 + 2 + 2));
                if(channel == 1)
                {
                    byte[] message = Packet.getEntry(entries, 2);
                    boolean relay = false;
                    byte[] marker;
                    // Relay mode is set only when entry 6 exists and is empty; a non-empty entry 6
                    // leaves relay false.
                    if((marker = Packet.getEntry(entries, 6)) != null && marker.length == 0)
                        relay = true;

                    if(!relay)
                        deliverText(message, sender, connection, false);
                    else
                        deliverText(message, sender, connection, true);
                }
                else if(channel == 4)
                {
                    byte[] data = Packet.getEntry(entries, 5);

                    try
                    {
                        // A missing entry 5 or a short array throws here, and the catch drops the
                        // message silently; only kind 6 forwards a notice.
                        byte kind = data[4];
                        short length = (short) data[6];
                        new String(ByteBuffer.copyOfRange(data, 8, length));
                        if(kind == 6)
                            connection.forwardNotice(sender);
                    }
                    catch(Exception e)
                    {
                    }
                }
                else if(channel == 2)
                {
                    byte[] rendezvous = Packet.getEntry(entries, 5);
                    // The first 26 bytes of entry 5 are a fixed header, and the rest is parsed as
                    // a nested table from which entry 10001 is taken.
                    if(rendezvous == null || rendezvous.length < 26)
                        return;

                    byte[] data = Packet.getEntry(Packet.parseTable(new ByteBuffer(ByteBuffer.dropFirst(rendezvous, 26))), 10001);
                    if(data == null)
                        return;
                    // Bytes 10 to 25 of the header are compared with the 16-byte signature to tell
                    // a file offer from a text block.
                    if(ByteBuffer.matchesAt(rendezvous, 10, PacketTemplates.SIGNATURE, 0, 16))
                    {
                        String lower = new String(data).toLowerCase();
                        if(lower.length() < 22)
                            return;

                        // The file name is the lowercased data minus its first 20 and last 2
                        // characters. A 30-character string gives characters 20 to 27; a
                        // 22-character string gives an empty name.
                        String fileName = lower.substring(20, lower.length() - 2);
                        connection.deliverFile(fileName, sender, data, cookie);
                    }
                    else
                    {
                        // Lengths in this block are little-endian, so swap before reading
                        if(data.length < 2)
                            return;

                        byte[] swapped;
                        (swapped = new byte[2])[1] = data[0];
                        swapped[0] = data[1];
                        // Example: data[0] = 0x10 and data[1] = 0x00 become {0x00, 0x10}, read as
                        // 16.
                        short firstLength = ByteBuffer.readShort(swapped, 0);
                        // The first block and its own 2-byte length must still leave room for the
                        // second 2-byte length field.
                        if(firstLength < 0 || firstLength + 2 + 2 > data.length)
                            return;

                        (swapped = new byte[2])[1] = data[firstLength + 2];
                        swapped[0] = data[firstLength + 2 + 1];
                        short secondLength = ByteBuffer.readShort(swapped, 0);
                        if(secondLength < 0)
                            return;

                        // Text length offset = first length field (2) + first block + second
                        // length field (2) + second block + 6 skipped bytes. With blocks of 16 and
                        // 4 that is 30; the text itself starts at 32.
                        int textOffset = firstLength + 2 + 2 + secondLength + 6;
                        if(textOffset + 2 > data.length)
                            return;

                        (swapped = new byte[2])[1] = data[textOffset];
                        swapped[0] = data[textOffset + 1];
                        short textLength = ByteBuffer.readShort(swapped, 0);
                        textOffset += 2;
                        // The text must lie wholly inside data, or nothing is delivered.
                        if(textLength < 0 || textOffset + textLength > data.length)
                            return;
                        String text;
                        try
                        {
                            // The buddy's visible2 flag decides whether the bytes go through
                            // Codec.decodeUnicode before UTF-8 decoding. Any exception in either
                            // path falls back to the platform default charset.
                            if(connection.getBuddy(sender).visible2)
                            {
                                byte[] packed = ByteBuffer.copyOfRange(data, textOffset, textLength);
                                text = (new String(Codec.decodeUnicode(packed), "UTF-8"));
                            }
                            else
                                text = (new String(ByteBuffer.copyOfRange(data, textOffset, textLength), "UTF-8"));

                        }
                        catch(Exception e)
                        {
                            text = (new String(ByteBuffer.copyOfRange(data, textOffset, textLength)));
                        }

                        // Text from this block always arrives unformatted, with colour "000000".
                        connection.receiveMessage(text.trim(), false, false, false, "000000", sender);
                    }
                }
            }
            else if(record.subId == 11)
            {
                // Uses the same cookie and sender layout as sub id 7. The first chat session whose
                // id bytes equal the cookie gets the event; if none match, nothing is sent.
                ByteBuffer cookie = payload.slice(0, 8);
                String sender = payload.toStringRange(11, payload.byteAt(10));
                OscarConferenceManager rooms;
                Hashtable chats;
                for(Enumeration sessions = (chats = (rooms = connection.getChatRooms()).getChats()).elements(); sessions.hasMoreElements();)
                {
                    OscarSession session;
                    if(cookie.contentEquals((session = (OscarSession) sessions.nextElement()).getSessionId().getBytes()))
                    {
                        connection.sendChatEvent(session.getScreenName(), sender);
                        break;
                    }
                }
            }
            else if(record.subId == 20)
            {
                ByteBuffer notification = envelope.body.toBuffer().getPayload();
                short nameLength = notification.byteAt(10);
                String name = notification.toStringRange(11, nameLength);
                // The state short follows the name directly: a 6-character name puts it at 17.
                // States 0 and 1 both store false, 2 stores true, and any other value leaves the
                // setting untouched.
                short state = notification.readShortAt(nameLength + 11);
                name = Codec.normalize(name);
                if(state == 0)
                    connection.setSetting(name, false);
                else if(state == 1)
                    connection.setSetting(name, false);
                else if(state == 2)
                    connection.setSetting(name, true);
            }
            else if(record.subId == 1)
                connection.logDebug(Strings.messageError);
        }
    }

    /**
     * After a leading block whose length is the short at offset 2, each fragment holds a short
     * length at offset+2, an int charset at offset+4 and length - 4 text bytes from offset+8. The
     * next fragment starts at offset + 4 + length. Example: a leading length of 5 puts the first
     * fragment at 9, and a fragment length of 12 gives 8 text bytes from 17, with the next
     * fragment at 25. The loop ends only when offset lands exactly on message.length.
     */
    private static void deliverText(byte[] message, String sender, OscarConnection connection, boolean relay)
    {
        HtmlFormatter formatter = connection.getSettings();
        String text = "";
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        // The formatting flags are only ever switched on, so a tag in any fragment applies to the
        // whole delivered text.
        String color = "000000";

        try
        {
            short length = ByteBuffer.readShort(message, 2);
            int offset = 4 + length;

            do
            {
                length = ByteBuffer.readShort(message, offset + 2);
                int charset = ByteBuffer.readInt(message, offset + 2 + 2);
                byte[] raw = ByteBuffer.copyOfRange(message, offset + 8, length - 4);
                String part;
                // Charset 131072 goes through Codec.decodeUnicode and then UTF-8, 0 uses the
                // platform default, and any other value is read as ISO-8859-1.
                if(charset == 131072)
                {
                    try
                    {
                        byte[] inflated = Codec.decodeUnicode((new ByteBuffer(raw)).getBytes());
                        part = (new String(inflated, "UTF-8"));
                    }
                    catch(Exception e)
                    {
                        part = (new String(raw));
                    }
                }
                else if(charset == 0)
                    part = (new String(raw));
                else
                {
                    try
                    {
                        part = (new String(raw, "iso-8859-1"));
                    }
                    catch(Exception e)
                    {
                        part = (new String(raw));
                    }
                }

                String upper;
                // Tags are searched in an uppercased copy, so the match ignores case, while the
                // stripped text keeps its original case.
                if(HtmlFormatter.isHtml(upper = part.toUpperCase()))
                {
                    try
                    {
                        if(upper.indexOf("<B>") != -1)
                            bold = true;

                        if(upper.indexOf("<I>") != -1)
                            italic = true;

                        if(upper.indexOf("<U>") != -1)
                            underline = true;

                        if(upper.indexOf(" COLOR=") != -1)
                        {
                            // The colour is the six characters after the first '#' that follows "
                            // COLOR=". For example, <font color="#ff0000"> gives "FF0000". A value
                            // that is not hex resets it to black. A substring past the end throws
                            // into the empty catch, keeping the flags found so far.
                            int hash = upper.indexOf('#', upper.indexOf(" COLOR=") + " COLOR=".length());
                            color = upper.substring(hash + 1, hash + 7);

                            try
                            {
                                Integer.parseInt(color, 16);
                            }
                            catch(Exception e)
                            {
                                color = "000000";
                            }
                        }
                    }
                    catch(Exception e)
                    {
                    }

                    (part = formatter.stripTags(part)).getBytes();
                }

                // In relay mode each fragment is appended to the text so far; otherwise each
                // fragment replaces it, so the text from the last fragment is delivered.
                if(relay)
                    part = ((new StringBuffer()).append(text).append(part)).toString();

                text = Codec.cleanText(part);
            }
            while((offset = offset + 4 + length) != message.length);

            // A read past the end of the message throws into the catch below, and then nothing is
            // delivered.
            if(relay)
            {
                connection.sendListed(sender, text, bold, italic, underline, color);
            }
            else
            {
                connection.receiveMessage(text, bold, italic, underline, color, sender);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
