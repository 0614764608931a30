/*
 * Removes one record from a buddy-list group over several calls to handle. The first call, with no
 * envelope, finds the record under path whose flags match the group entry named name. It then
 * drops that record's id from the entry's id list and queues a removal frame. Each reply reads a
 * status from its payload: the first zero status sends the updated entry, and the second applies
 * the removal locally and detaches this handler.
 */
package unnamed;

import java.util.Vector;

final class RecordSync implements PacketHandler {
	private int index = 0;
	private String path;
	private String name;
	private ResourceEntry entry; 
	private boolean written = false;
	private boolean create = false;

	public RecordSync(String path, String name, boolean create) {
		this.path = path;
		this.name = name;
		this.create = create;
	}

	public void handle(MessageEnvelope envelope, OscarConnection aim){
		byte[] record;

		if(envelope == null) {
			aim.queueFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_ONE, 0, 16));
			record = null;
			Vector records = aim.getBuddyList().getEntry(this.path).children2; 
			int count = records.size();
			
			this.entry = aim.getBuddyList().getGroupEntry(this.name);
			short flags = this.entry.getFlags();
			
			if (count >= 1) {
				for(int position = 0; position < count; ++position) {
					byte[] candidate = (byte[])records.elementAt(position);
					// Each record starts with a short offset; its flags sit two bytes past that
					// offset and its id four bytes past it.
					int offset = ByteBuffer.readShort(candidate, 0);
					short candidateFlags = ByteBuffer.readShort(candidate, offset + 2);
					
					if (candidateFlags == flags) {
						record = candidate;
						this.index = position;
						break;
					}
				}
			}
			
			short removedId = ByteBuffer.readShort(record, ByteBuffer.readShort(record, 0) + 4);
			aim.getBuddyList();
			
			// remove the record's id from the id list held in attribute 200
			Packet attribute = this.entry.findAttribute((short)200);
			ByteBuffer references = attribute.payload;
			// refSize is the index of the last short, so the inclusive loop visits every id: a
			// 6-byte list gives refSize 2, reads ids at offsets 0, 2 and 4, and the new buffer
			// holds 4 bytes.
			int refSize = references.length()/2 - 1;
			ByteBuffer referenceBuffer = new ByteBuffer(2 * refSize);

			for (int i = 0; i <= refSize; i++) {
				short refVal = references.readShortAt(i * 2);
				if (refVal != removedId) {
					referenceBuffer.appendShortBE(refVal);
				}
			}
			
			attribute.payload = referenceBuffer;
			
			ByteBuffer bufData = new ByteBuffer(16 + record.length);
			bufData.append(new byte[] {42, 2, 0, 0, 0, 0, 0, 19, 0, 10, 0, 0, 0, 0, 0, 10});
			bufData.append(record);
			// The length at offset 4 counts everything after the first 6 bytes; a 20-byte record
			// gives 36 bytes in all and writes 30.
			bufData.putShort(4, (short)(bufData.length() - 6));
			aim.queueFrame(bufData.getBytes());
			aim.flushOutgoing();
			return;
		}

		RecordEntry header = envelope.body.toBuffer();
		ByteBuffer misc = header.getPayload();
		
		if (misc.readShortAt(0) == 0) {
			if (this.written == false) {
				this.written = true;
				
				ByteBuffer buf = new ByteBuffer(16 + entry.getByteLength());
				buf.append(new byte[] {42, 2, 0, 0, 0, 0, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9});
				buf.append(entry.toBytes());
				buf.putShort(4, (short)(buf.length() - 6));
				
				aim.sendFrame(buf.getBytes());
				return;
			}
			
			aim.sendFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
			// The local list changes only after two zero statuses, and clearing the delegate stops
			// further packets from reaching this handler.
			aim.getBuddyList().removeMessage(this.path, this.name, this.index);
			aim.getBuddyList().properties.put(this.name, this.entry.toBytes());
			aim.getHandler().getDataHandler().setDelegate((PacketHandler) null);
			
			MenuItem group;
			// With create set and the group still present, sendFlag gets the group's first extras
			// element; otherwise the references are dropped.
			if (create && (group = aim.getBuddyList().getEntry(path))!= null) {
				String type = (String)group.extras.firstElement();
				aim.getBuddyList().sendFlag(this.path, type, create);
			} else {
				this.path = null;
				this.name = null;
				this.entry = null;
			}
		} else {
			// A non-zero status only sends the closing frame and leaves the local list and the
			// delegate unchanged.
			aim.sendFrame(ByteBuffer.copyOfRange(PacketTemplates.REQUEST_HEADER_TWO, 0, 16));
		}
	}
}
