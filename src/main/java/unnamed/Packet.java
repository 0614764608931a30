package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * TLV container.
 */
public final class Packet {

    /**
     * type to set.
     */
    public short type;

    /**
     * Message payload.
     */
    public ByteBuffer payload;

    /**
     * Constructor.
     */
    public Packet() {
    }

    /**
     * Create a new Packet.
     * 
     * @param typeId
     *            .
     * @param pload
     *            .
     */
    public Packet(final int typeId, final ByteBuffer pload) {
        // The type is cut to 16 bits: 0x10017 becomes 0x0017.
        type = (short) typeId;
        payload = new ByteBuffer(pload);
    }

    /**
     * Create a new Packet.
     * 
     * @param value
     *            .
     * @param memberId
     *            .
     */
    public Packet(final int value, final short memberId) {
        // method var
        ByteBuffer buffer = new ByteBuffer();

        // snac type
        type = 0xC8;

        // payload
        buffer.appendShortBE(memberId);
        // The type is fixed at 0xC8 and the payload is memberId alone, as two big-endian bytes.
        payload = new ByteBuffer(buffer);
    }

    /**
     * Get the contents in byte form.
     * 
     * @return bytes.
     */
    public final byte[] toBytes() {
        // local data
        ByteBuffer buffer = new ByteBuffer();

        // encode header info
        buffer.appendShortBE(type);
        // The header is type then length, both big-endian 16-bit: type 0x0001 with a 3-byte
        // payload gives 00 01 00 03. Lengths above 65535 keep only the low 16 bits.
        buffer.appendShortBE((short) payload.length());

        // encode payload
        buffer.append(payload.getBytes());

        return buffer.getBytes();
    }

    /**
     * Get the contents in ByteBuffer form.
     * 
     * @return ByteBuffer.
     */
    public final ByteBuffer toBuffer() {
        // local data
        ByteBuffer buffer = new ByteBuffer();

        // encode header info
        buffer.appendShortBE(type);
        // Same layout as toBytes, returned as a buffer.
        buffer.appendShortBE((short) payload.length());

        // encode payload
        buffer.append(payload.getBytes());
        return buffer;
    }

    /**
     * Encode the packet with header.
     * 
     * @param frameType
     *            .
     * @param body
     *            .
     * @return request.
     */
    public static byte[] encode(final int frameType, final byte[] body) {
        // method vars
        byte[] request = new byte[body.length + 4];

        // add header
        request[1] = (byte) frameType;
        // Big-endian 4-byte header: frameType 0x0102 with a 5-byte body gives 01 02 00 05. Only
        // the low 16 bits of each value are kept.
        request[0] = (byte) (frameType >>> 8);
        request[3] = (byte) body.length;
        request[2] = (byte) (body.length >>> 8);

        // copy payload
        System.arraycopy(body, 0, request, 4, body.length);

        return request;
    }

    /**
     * Parse the buffer an amount of times.
     * 
     * @param buffer
     *            .
     * @param count
     *            .
     * @return table.
     */
    public static Hashtable parseCountedTable(final ByteBuffer buffer,
            final int count) {
        // method data
        Hashtable table = new Hashtable();
        ByteBuffer buff = buffer;
        short length = 0;

        // extract
        for (int i = 0; i < count; i++) {
            try {
                // Each entry is read at the start of the remaining data, which is cut down after
                // every step. A later duplicate type replaces the earlier entry.
                Short type = new Short(buff.readShortAt(0));
                // The length is signed, so 0x8000 and above read as negative and stop the parse.
                // If a read fails, the previous length is used for the check.
                length = buff.readShortAt(2);
                table.put(type, buff.copyRange(4, length));
            } catch (Exception e) {
            }

            // stop at a length outside the remaining data
            if (length < 0 || 4 + length > buff.length()) {
                break;
            }

            // roll
            byte[] newBuff = buff.copyFrom(4 + length);
            buff = new ByteBuffer(newBuff);
        }

        return table;
    }

    /**
     * Parse a TLV stream.
     * 
     * @param buffer
     *            .
     * @return table.
     */
    public static Hashtable parseTable(final ByteBuffer buffer) {
        // method data
        Hashtable table = new Hashtable();
        ByteBuffer buff = buffer;
        short type, length = 0;
        int offset = 0;
        // offset counts consumed bytes against the original size; buff always holds the unconsumed
        // rest.
        int size = buff.length();

        // extract
        while (offset < size) {
            try {
                type = buff.readShortAt(0);
                length = buff.readShortAt(2);
                table.put(new Short(type), buff.copyRange(4, length));
            } catch (Exception e) {
            }

            // stop at a length outside the remaining data
            if (length < 0 || 4 + length > buff.length()) {
                break;
            }

            // roll
            offset += 4 + length;
            byte[] newBuff = buff.copyFrom(4 + length);
            buff = new ByteBuffer(newBuff);
        }

        return table;
    }

    /**
     * Check if value exists.
     * 
     * @param table
     *            .
     * @param type
     *            .
     * @return hasEntry.
     */
    public static boolean hasEntry(final Hashtable table, final int type) {
        // Keys are Short, so the int type is cut to 16 bits before lookup.
        return table.containsKey(new Short((short) type));
    }

    /**
     * Retrieve a table value.
     * 
     * @param table
     *            .
     * @param type
     *            .
     * @return table entry.
     */
    public static byte[] getEntry(final Hashtable table, final int type) {
        // Returns null when the type is absent.
        return (byte[]) table.get(new Short((short) type));
    }

    /**
     * Build auth packet.
     * 
     * @param args
     *            .
     * @param type
     *            .
     * @return packet.
     */
    public static byte[] buildAuthPacket(final Hashtable args, final int type) {
        ByteBuffer buff = new ByteBuffer();
        // Only entry 6 is used; a table without it throws NullPointerException at cookie.length.
        // The output is 00 06, the cookie length, then the cookie: a 10-byte cookie gives 14
        // bytes.
        byte[] cookie = (byte[]) args.get(new Short((short) 0x6));
        int tag = 6;

        // add header
        buff.appendShortBE((short) tag);
        buff.appendShortBE((short) cookie.length);
        buff.append(cookie);

        return buff.getBytes();
    }

    /**
     * Parse packet data.
     * 
     * @param data
     *            .
     * @return packets.
     */
    public static Packet[] parsePackets(final ByteBuffer data) {
        // method data
        Vector packetList = new Vector(1, 1);
        ByteBuffer buff = data;
        short type, length = 0;
        int offset = 0;
        int size = buff.length();

        // extract
        while (offset < size) {
            try {
                type = buff.readShortAt(0);
                length = buff.readShortAt(2);
                ByteBuffer payload = new ByteBuffer(buff
                        .copyRange(4, length));
                // type is widened to int here and cut back to short by the constructor, so it
                // arrives unchanged.
                packetList.addElement(new Packet(type, payload));
            } catch (Exception e) {
            }

            // stop at a length outside the remaining data
            if (length < 0 || 4 + length > buff.length()) {
                break;
            }

            // roll
            offset += 4 + length;
            byte[] newBuff = buff.copyFrom(4 + length);
            buff = new ByteBuffer(newBuff);
        }

        // build packet array
        Packet[] packets = new Packet[packetList.size()];
        packetList.copyInto(packets);

        return packets;
    }

    /**
     * Parse Message Packet Data.
     * 
     * @param iBuffer
     *            .
     * @return packets.
     */
    public static Packet[] parsePacketArray(final ByteBuffer iBuffer) {
        // tmp var to hold the num of sub-packets present
        int nSubPackets = 0;

        // Two passes: this one counts complete subpackets so the array can be sized, and the
        // second reads the same headers again from offset 0.
        int offset = 0; // package level offset

        // loop to count the subpackets
        while (offset < iBuffer.length()) {
            // stop when no complete header remains
            if (offset + 4 > iBuffer.length()) {
                break;
            }

            // advance to next subpacket
            Packet packet = new Packet();
            packet.type = iBuffer.slice(offset, 2).readShortAt(0);
            offset += 2; // two byte type
            short packetLength = iBuffer.slice(offset, 2).readShortAt(0);
            offset += 2; // two byte length

            // stop at a length outside the remaining data
            if (packetLength < 0
                    || offset + packetLength > iBuffer.length()) {
                // For 00 01 00 02 AA BB 00 05 00 01 the first packet fits, but the second claims 1
                // byte at offset 10 of a 10-byte buffer, so the count is 1 and the trailing bytes
                // are ignored.
                break;
            }
            // The slice made in this pass is not kept; it only steps through the data.
            packet.payload = iBuffer.slice(offset, packetLength);
            offset += packetLength; // packet length bytes

            // increase packet sub counter
            nSubPackets++;
        }
        Packet[] packetArray = new Packet[nSubPackets];

        offset = 0; // package level offset

        // loop to extract the subpackets
        for (int i = 0; i < nSubPackets; i++) {
            // advance to next subpacket
            packetArray[i] = new Packet();
            // No bounds checks here: the counting pass already showed that these nSubPackets
            // headers and lengths fit.
            packetArray[i].type = iBuffer.slice(offset, 2).readShortAt(0);
            offset += 2; // two byte type
            short packetLength = iBuffer.slice(offset, 2).readShortAt(0);
            offset += 2; // two byte length

            packetArray[i].payload = new ByteBuffer(iBuffer
                    .copyRange(offset, packetLength));
            offset += packetLength; // packet length bytes
        }

        return packetArray;
    }
}
