/*
 * Record with a name, three short fields and a list of Packet attributes, convertible to and from
 * a length-prefixed byte layout. Two constructors parse that layout, from a ByteBuffer or from a
 * raw array. toBytes writes it back with big-endian shorts, and getByteLength estimates its size.
 * Attributes can be appended one at a time.
 */
package unnamed;

final class ResourceEntry
{
	private String name;
	private short flags;
	private short offset;
	private short size;
	private Packet[] attributes;
	
	public ResourceEntry() {}
	
	/**
	 * Copies the fields; the attributes array is new but shares the same Packet objects. A null
	 * source array leaves attributes null, because the exception is swallowed.
	 */
	public ResourceEntry(final ResourceEntry entry)
	{
		name = entry.name;
		flags = entry.flags;
		offset = entry.offset;
		size = entry.size;
		
		try
		{
			attributes = new Packet[entry.attributes.length];
			System.arraycopy(entry.attributes, 0, attributes, 0, entry.attributes.length);
		}
		catch (final Exception e) {}
	}
	
	public ResourceEntry(final String name, final short flags, final short offset, final short size, final Packet[] attributes)
	{
		this.name = name;
		this.flags = flags;
		this.offset = offset;
		this.size = size;
		this.attributes = attributes;
	}
	
	/**
	 * Offsets follow the name length: for a 3-byte name, flags is read at 5, offset at 7, size at
	 * 9, the attribute length at 11 and the attribute packets from 13.
	 */
	public ResourceEntry(final ByteBuffer packet)
	{
		short len = packet.readShortAt(0);
		name = new String(packet.copyRange(2, (int)len));
		flags = packet.readShortAt(len + 2);
		offset = packet.readShortAt(len + 4);
		size = packet.readShortAt(len + 6);
		
		short attr = packet.readShortAt(8 + len);
		attributes = Packet.parsePackets(new ByteBuffer(packet.copyRange(len + 10, (int)attr)));
	}
	
	public ResourceEntry(final byte[] packet)
	{
		short len = ByteBuffer.readShort(packet, 0);
		name = new String(ByteBuffer.copyOfRange(packet, 2, len));
		flags = ByteBuffer.readShort(packet, 2 + len);
		offset = ByteBuffer.readShort(packet, 4 + len);
		size = ByteBuffer.readShort(packet, 6 + len);
		
		short attr = ByteBuffer.readShort(packet, 8 + len);
		attributes = Packet.parsePackets(new ByteBuffer(ByteBuffer.copyOfRange(packet, len + 10, attr)));
	}
	
	// Layout: name length, name, flags, offset, size, attributes length, attributes
	public final byte[] toBytes()
	{
		byte[] str = null;
		
		final ByteBuffer packet = new ByteBuffer();
		
		if (name != null)
		{
			try
			{
				str = name.getBytes("UTF-8");
			}
			catch (final Exception e)
			{
				str = name.getBytes();
			}
		}
		
		// A null name is written as a zero length with no bytes; with no attributes, the attribute
		// block is likewise a single zero length.
		if (name != null)
		{
			packet.appendShortBE((short)str.length);
			packet.append(str);
		}
		else
			packet.appendShortBE((short)0);
		
		packet.appendShortBE(flags);
		packet.appendShortBE(offset);
		packet.appendShortBE(size);
		
		if (attributes != null)
		{
			final ByteBuffer attr = new ByteBuffer();
		
			for (int i = 0; i < attributes.length; i++)
				attr.append(attributes[i].toBytes());
			
			packet.appendShortBE((short)attr.length());
			packet.append(attr.getBytes());
		}
		else
			packet.appendShortBE((short)0);
		
		return packet.getBytes();
	}
	
	/**
	 * Counts 10 bytes for the five shorts, plus the name's character count, plus 4 bytes and the
	 * payload length for each attribute; e.g. name "ab" with no attributes gives 12.
	 */
	public final int getByteLength()
	{
		int len = 0;
		int attr = 0;
		
		if (name != null)
			len = name.length();
		
		if (attributes != null)
			for (int i = 0; i < attributes.length; i++)
				attr += attributes[i].payload != null ? 4 + attributes[i].payload.length() : 4;
		
		return 10 + len + attr;
	}
	
	/**
	 * Returns null both when nothing matches and when attributes is null, since the resulting
	 * exception is caught.
	 */
	public final Packet findAttribute(final short name)
	{
		try
		{
			for (int i = 0; i < attributes.length; i++)
				if (attributes[i].type == 200)
					return attributes[i];
		}
		catch (final Exception e) {}
		
		return null;
	}

	public final String getName()
	{
		return name;
	}

	public final short getFlags()
	{
		return flags;
	}

	public final short getSize()
	{
		return size;
	}
	
	/**
	 * Appends at the end by copying into an array one longer; a null array becomes a one-element
	 * array.
	 */
	public final void addAttribute(final Packet p)
	{
		try
		{
			if (attributes != null)
			{
				final Packet[] arr = new Packet[attributes.length + 1];
				
				System.arraycopy(attributes, 0, arr, 0, attributes.length);
				arr[attributes.length] = p;
				attributes = arr;
			}
			else
				attributes = new Packet[] {p};
		}
		catch (final Exception e) {}
	}
}
