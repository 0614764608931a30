/*
 * Runs one group chat session over FLAP frames: connect reads host and cookie from a TLV table and
 * opens a PollingConnection, which calls back into onData with incoming bytes. onData reassembles
 * frames across calls, splits out the SNAC header and data, and dispatches on the SNAC id. It
 * answers the opening frame with the cookie, sends fixed setup frames, invites contacts when the
 * session was user-initiated, and tracks joins, leaves and messages, reporting each to the client.
 * Frames sent through sendRaw are stamped with the next sequence number, while invitations are
 * queued and flushed through the client instead.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OscarSession implements ProtocolListener {
	private OscarConnection client;
	private String host;
	private int port;
	/**
	 * Login cookie from TLV 6 of the table given to connect, echoed in the channel 1 reply to the
	 * opening frame.
	 */
	private byte[] cookie;
	/**
	 * Counter shared by every frame sent through sendRaw; starts at 255 and wraps as a short.
	 */
	private short sequence;
	private String screenName;
	/**
	 * Built from a random int; it starts every invitation and the rendezvous block inside it.
	 */
	private ByteBuffer sessionId;
	/**
	 * Other participants as name:label strings, added by the join handler, pruned by the leave
	 * handler, null after onEvent.
	 */
	private Vector users;
	private ByteBuffer profile;
	private Vector contacts;
	private boolean userInitiated;
	private boolean warningShown;
	/**
	 * Received bytes not yet consumed; headerRead and header keep a parsed header across onData
	 * calls until its payload is complete.
	 */
	private ByteBuffer inputBuffer;
	private boolean headerRead;
	private FlapHeader header;
	private PollingConnection connection;

	public OscarSession(
		OscarConnection client,
		String screenName,
		Vector userContacts,
		boolean userInitiated) {

		this.port = 5190;
		this.sequence = 255;
		this.screenName = "";
		this.users = new Vector(1, 1);
		this.warningShown = false;
		this.inputBuffer = new ByteBuffer();
		this.headerRead = false;
		this.header = new FlapHeader();
		this.client = client;
		this.contacts = userContacts;
		this.screenName = screenName;
		this.userInitiated = userInitiated;
		ByteBuffer buffer;
		(buffer = new ByteBuffer()).appendIntAsLong(client.getRandom().nextInt());
		this.sessionId = buffer;
	}

	private void sendRaw(byte[] frame) {
		int length = frame.length;
		int offset = 0;
		// stamp a sequence number into the frame header
		while (offset <= length - 1) {
			short seq = this.sequence;
			this.sequence = (short) (seq + 1);
			// The sequence goes big-endian into bytes 2 and 3, so the first frame sent gets 0 and
			// 255.
			frame[offset + 2 + 1] = (byte) seq;
			frame[offset + 2] = (byte) (((int) seq) >>> 8);
			// The next offset is 6 plus the big-endian length in bytes 4-5; a 24-byte frame whose
			// length field is 18 gives 24, which ends the loop.
			offset = 6 + ((short) ((frame[offset + 4 + 1] & 255)
				+ ((frame[offset + 4] & 255) << 8)));
		}
		this.connection.sendData(frame);
	}

	/**
	 * Keeps host (TLV 5) and cookie (TLV 6) from the table, then opens a polling connection to
	 * that host on port 5190; replies arrive in onData.
	 */
	public final void connect(ByteBuffer tail) {
		Hashtable table = Packet.parseTable(tail);
		this.host = new String(Packet.getEntry(table, 5));
		this.cookie = Packet.getEntry(table, 6);
		PollingConnection pollingConnection = new PollingConnection(
			this,
			(byte) 2);
		this.connection = pollingConnection;
		pollingConnection.sendRequest(this.host, this.port, null);
	}

	/**
	 * After this sendRaw and onStatus have no connection until connect runs again.
	 */
	final void close() {
		this.connection.close();
		this.connection = null;
	}

	/**
	 * Joins the Tokenizer's elements without separators and lowercases the result, so names
	 * compare equal to the account and buddy names regardless of case.
	 */
	static String normalizeName(String name) {
		StringBuffer buffer = new StringBuffer();
		Tokenizer tokenizer = new Tokenizer(name);
		while (tokenizer.hasMoreElements()) {
			buffer.append(tokenizer.nextElement());
		}
		return buffer.toString().toLowerCase();
	}

	/**
	 * Builds one invitation frame: a rendezvous TLV 5 holding the session id, the signature,
	 * several sub-TLVs and the profile, inside a message that starts with the session id and the
	 * value 2. setProfile must have run first.
	 */
	private ByteBuffer buildBuddyRequest(String name) {
		Packet tlv10 = new Packet(10, new ByteBuffer(
			new byte[]{((byte) 0), ((byte) 1)}));
		Packet tlv15 = new Packet(15, new ByteBuffer());
		Packet tlv14 = new Packet(14, new ByteBuffer(
			new byte[]{((byte) 0)}));
		Packet tlv13 = new Packet(
			13,
			new ByteBuffer("us-ascii".getBytes()));
		Packet tlv12 = new Packet(
			12,
			new ByteBuffer("".getBytes()));
		Packet tlv10001 = new Packet(10001, new ByteBuffer(this.profile));
		Packet tlv3 = new Packet(3, new ByteBuffer());
		ByteBuffer rendezvous = new ByteBuffer();
		rendezvous.appendShortBE(((short) 0));
		rendezvous.append(this.sessionId.getBytes());
		rendezvous.append(PacketTemplates.SIGNATURE);
		rendezvous.append(tlv10.toBytes());
		rendezvous.append(tlv15.toBytes());
		rendezvous.append(tlv14.toBytes());
		rendezvous.append(tlv13.toBytes());
		rendezvous.append(tlv12.toBytes());
		rendezvous.append(tlv10001.toBytes());
		Packet rendezvousTlv = new Packet(5, rendezvous);
		ByteBuffer message = new ByteBuffer();
		message.append(this.sessionId.getBytes());
		message.appendShortBE(((short) 2));
		// The name length is written as one byte, so the name must be at most 255 characters.
		message.appendByte(((byte) name.length()));
		message.appendString(name);
		message.append(rendezvousTlv.toBytes());
		message.append(tlv3.toBytes());
		return new MessageEnvelope(
			new FlapHeader((byte) 2),
			new RecordEntry(
				4,
				6,
				0,
				0,
				7,
				message)).toBuffer();
	}

	/**
	 * Sends text to the room: the settings render it as HTML, encoded as UTF-16 and labelled
	 * unicode-2-0 in TLV 2. The screenName parameter, not the field, is what goes to toHtml.
	 */
	public final void sendMessage(
		String screenName,
		boolean isBold,
		boolean isItalics,
		boolean isUnderline,
		String color) {
		// With nobody else in users, nothing is sent.
		if (this.users.size() > 0) {
			Packet tlv4 = new Packet(4,
				new ByteBuffer("".getBytes()));
			Packet charsetTlv = new Packet(2, new ByteBuffer(
				"unicode-2-0".getBytes()));
			Packet tlv3 = new Packet(3,
				new ByteBuffer("".getBytes()));
			Packet tlv5 = new Packet(5, new ByteBuffer(
				"binary".getBytes()));
			Packet textTlv = new Packet(1,
				new ByteBuffer(
					Codec.encode(this.client.getSettings().toHtml(
						screenName,
						isBold,
						isItalics,
						isUnderline,
						color),
						"UTF-16")));
			ByteBuffer messageData = new ByteBuffer();
			messageData.append(tlv4.toBytes());
			messageData.append(charsetTlv.toBytes());
			messageData.append(tlv3.toBytes());
			messageData.append(tlv5.toBytes());
			messageData.append(textTlv.toBytes());
			Packet messageTlv = new Packet(5, messageData);
			ByteBuffer body = new ByteBuffer();
			body.appendLong(this.client.getRandom().nextLong());
			body.appendShortBE(((short) 3));
			Packet tlv1 = new Packet(
				1,
				new ByteBuffer());
			Packet tlv6 = new Packet(
				6,
				new ByteBuffer());
			body.append(tlv1.toBytes());
			body.append(tlv6.toBytes());
			body.append(messageTlv.toBytes());
			// Goes out through sendRaw, so it takes the next sequence number.
			this.sendRaw(
				new MessageEnvelope(
					new FlapHeader((byte) 2),
					new PacketBuffer(
						new RecordEntry(
							14,
							5,
							0,
							0,
							5,
							body).toBytes())).toBuffer().getBytes());
		}
	}

	public final void setProfile(ByteBuffer profile) {
		this.profile = profile;
	}

	/**
	 * Builds, but does not send, a frame holding the value 14 and then the profile in TLV 1.
	 */
	final MessageEnvelope buildProfileRequest() {
		Packet profileTlv = new Packet(1, this.profile);
		ByteBuffer body = new ByteBuffer();
		body.appendShortBE(((short) 14));
		body.append(profileTlv.toBytes());
		return new MessageEnvelope(
			new FlapHeader((byte) 2),
			new PacketBuffer(
				new RecordEntry(1, 4, 0, 0, 20, body).toBytes()));
	}

	public final Vector getUsers() {
		return this.users;
	}

	/**
	 * Queues one invitation per name and flushes once at the end; these bypass sendRaw, so this
	 * session's counter is not advanced.
	 */
	public final void addBuddies(Vector buddies) {
		int count = buddies.size();
		int index = 0;
		while (index < count) {
			this.client.queueFrame(
				this.buildBuddyRequest(((String) buddies.elementAt(index)))
					.getBytes());
			++index;
		}
		this.client.flushOutgoing();
	}

	/**
	 * Reads a count from the first two bytes, then the short at the start of each 35-byte record
	 * from offset 2, and builds a frame listing those shorts.
	 */
	private static MessageEnvelope buildUserList(ByteBuffer data) {
		int count = data.readShortAt(0) & 0xFFFF;
		// Caps the count so every read fits: a short at offset 2+35k needs a length of at least
		// 4+35k. For 74 bytes that gives (74-4)/35+1 = 3 reads, at 2, 37 and 72; under 4 bytes,
		// none.
		int available = data.length() < 4 ? 0 : (data.length() - 4) / 35 + 1;
		if (count > available) {
			count = available;
		}
		int offset = 2;
		short[] ids = new short[count];
		ByteBuffer body = new ByteBuffer();
		int index = 0;
		while (index < count) {
			ids[index] = data.readShortAt(offset);
			body.appendShortBE(ids[index]);
			offset += 35;
			++index;
		}
		return new MessageEnvelope(
			new FlapHeader((byte) 2),
			new PacketBuffer(
				new RecordEntry(1, 8, 0, 0, 8, body).toBytes()));
	}

	public final ByteBuffer getSessionId() {
		return this.sessionId;
	}

	public final String getScreenName() {
		return this.screenName;
	}

	/**
	 * Any status marks the connection pending; the value itself is not checked.
	 */
	public final void onStatus(int status) {
		this.connection.markPending();
	}

	public final void onData(byte[] data, int length) {
		this.inputBuffer.append(data);
		try {
			while (true) {
				// The header is parsed once and kept until its whole payload has arrived, even
				// across calls.
				if (!this.headerRead) {
					if (this.inputBuffer.length() < 6) {
						return;
					}
					this.header.parseHeader(this.inputBuffer.takeFirst(6));
					this.headerRead = true;
				}
				if (this.inputBuffer.length() < this.header.dataLength) {
					return;
				}
				PacketBuffer payload = new PacketBuffer(
					this.inputBuffer.takeFirst(((int) this.header.dataLength)));
				// Reset before handling, so a failure below still lets the next frame's header be
				// read.
				this.headerRead = false;
				try {
					MessageEnvelope envelope = new MessageEnvelope(this.header, payload);
					byte[] bytes = envelope.toBytes();
					try {
						ByteBuffer frame = new ByteBuffer(
							new ByteBuffer(bytes));
						ByteBuffer flap = new ByteBuffer(frame.copyRange(0, 6));
						ByteBuffer snac = new ByteBuffer();
						ByteBuffer snacData = new ByteBuffer();
						// Only channel 2 frames carry a SNAC; snac holds frame bytes 6-15 and its
						// flags are snac bytes 4-5.
						if (flap.byteAt(1) == 2) {
							snac.append(frame.copyRange(6, 10));
							short flags = snac.readShortAt(4);
							int bit = 15;
							int mask = 1;
							// The loop leaves mask at 0x8000.
							for (int n = 0; n < bit; n++) {
								mask <<= 1;
							}
							// with the high flag bit set, a length-prefixed block precedes the data
							if ((flags & mask) != 0) {
								// The data starts after the block: a block length of 6 at offset
								// 16 gives a start of 6+18 = 24.
								snacData.append(frame.copyFrom(frame.readShortAt(16) + 18));
							}
							else {
								snacData.append(frame.copyFrom(16));
							}
						}
						// The opening channel 1 frame is answered with the same four bytes and the
						// cookie in TLV 6.
						if (flap.byteAt(0) == 42 && flap.byteAt(1) == 1
							&& (new String(frame.copyRange(6, 4)).equals(new String(PacketTemplates.FLAGS_ONE)))) {
							ByteBuffer reply = new ByteBuffer();
							reply.append(PacketTemplates.FLAGS_ONE);
							reply.append(
								new Packet(
									6,
									new ByteBuffer(this.cookie))
									.toBytes());
							this.sendRaw(
								new MessageEnvelope(
									new FlapHeader((byte) 1),
									new PacketBuffer(reply))
									.toBytes());
						}
						else if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(PacketTemplates.FLAGS_TWO)))) {
							// sendRaw stamps bytes 2-3 of these fixed frames with the sequence
							// number before they go out.
							this.sendRaw(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 23, 0, 0, 0, 0, 0, 23, 0, 1, 0, 3, 0, 14, 0, 1});
						}
						else if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(PacketTemplates.FLAGS_THREE)))) {
							this.sendRaw(new byte[] {42, 2, 0, 0, 0, 10, 0, 1, 0, 6, 0, 0, 0, 0, 0, 6});
						}
						if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(PacketTemplates.FLAGS_FOUR)))) {
							ByteBuffer request = new ByteBuffer();
							// Only a user-initiated session sends the user list built from this
							// data and invites each contact; the fixed frame after it goes out
							// either way.
							if (this.userInitiated) {
								this.sendRaw(buildUserList(snacData).toBytes());
								int count = this.contacts.size();
								int index = 0;
								while (index < count) {
									request.reset();
									request = this.buildBuddyRequest(
										((String) this.contacts
											.elementAt(index)));
									this.client.queueFrame(request.getBytes());
									++index;
								}
								this.client.flushOutgoing();
							}
							this.sendRaw(new byte[] {42, 2, 0, 0, 0, 26, 0, 1, 0, 2, 0, 0, 0, 0, 0, 2, 0, 1, 0, 3, 1, 16, 7, 57, 0, 14, 0, 1, 1, 16, 7, 57});
						}
						if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(
								PacketTemplates.REQUEST_GROUP)))) {
							// Each entry is a length byte, the name, two skipped bytes, a TLV
							// count and that many TLVs; any read error ends the walk, keeping the
							// users added so far.
							try {
								int index = 0;
								int end = snacData.length();
								while (index < end) {
									byte nameLength = snacData.byteAt(index);
									index++;
									String name = normalizeName(new String(snacData.copyRange(
										index,
										((int) nameLength))));
									// two bytes follow the name before the TLV count
									int offset = index + nameLength + 2;
									short tlvCount = snacData.readShortAt(offset);
									offset += 2;
									ByteBuffer tlvs = new ByteBuffer(snacData.copyFrom(offset));
									// tlvEnd points at the next TLV's length field and each step
									// adds 2+length+2; TLVs of lengths 4 and 0 take it 2, 10, 14,
									// moving index 12 bytes past the count.
									int tlvEnd = 2;
									// If a TLV read fails, tlvEnd keeps its last value and the
									// next entry is read from there.
									try {
										for (int n = 0; n < tlvCount; n++) {
											tlvEnd = tlvEnd + 2 + tlvs.readShortAt(tlvEnd) + 2;
										}
									}
									catch (Exception ex) {
									}
									index = offset + tlvEnd - 2;
									// The own account is skipped; others are listed under the
									// client's label for them, or their name when unknown.
									if (!name.equals(this.client.getAccountName())) {
										ListNode node;
										String label;
										if ((node = this.client.getBuddy(name)) == null) {
											label = name;
										}
										else {
											MenuItem contact = (MenuItem) node;
											label = node.label;
										}
										this.users.addElement(name + ":" + label);
										this.client.sendChatInfo(this.screenName, name);
									}
								}
							}
							catch (Exception ex) {
							}
						}
						if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(
								PacketTemplates.REQUEST_GROUP_TWO)))) {
							// The leaving name is a length byte followed by the name.
							String leftName = normalizeName(snacData.toStringRange(
								1,
								snacData.byteAt(0)));
							try {
								int count = this.users.size();
								int index = 0;
								while (index < count) {
									String entry = ((String) this.users.elementAt(index));
									// Entries are name:label, so the prefix test finds the user;
									// only the first match is removed.
									if (entry.startsWith(leftName)) {
										this.users.removeElementAt(index);
										break;
									}
									++index;
								}
							}
							catch (Exception ex) {
							}
							// The client is notified even if no entry matched.
							this.client.sendChatNotice(this.screenName, leftName);
						}
						else if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(new byte[]{0, 1, 0, 10})))) {
							// Code 2 is logged every time, code 3 only once per session.
							if (snacData.readShortAt(0) == 2) {
								this.client.logDebug(Strings.chatCodeTwoNotice);
							}
							else if (snacData.readShortAt(0) == 3 && !this.warningShown) {
								this.client.logDebug(Strings.chatCodeThreeNotice);
								this.warningShown = true;
							}
						}
						if (flap.byteAt(0) == 42 && flap.byteAt(1) == 2
							&& (new String(snac.copyRange(0, 4)).equals(new String(
								PacketTemplates.REQUEST_GROUP_THREE)))) {
							// The sender is TLV 3 as a length byte and name; TLV 5 holds a nested
							// table with the charset in TLV 2 and the text in TLV 1.
							Hashtable table = Packet.parseTable(envelope.body
								.toBuffer()
								.getPayload()
								.tailFrom(10));
							ByteBuffer senderBuffer = new ByteBuffer(Packet.getEntry(table, 3));
							byte senderLength = senderBuffer.byteAt(0);
							String sender = senderBuffer.toStringRange(1, senderLength);
							Hashtable messageTable = Packet.parseTable(new ByteBuffer(
								Packet.getEntry(table, 5)));
							String charset = new String(Packet.getEntry(messageTable, 2));
							boolean unicode = false;
							boolean latin1 = false;
							// unicode-2-0 text goes through decodeUnicode and is read as UTF-8,
							// iso-8859-1 is read as such, and anything else, or a decoding error,
							// uses the platform default.
							if (charset.indexOf("unicode-2-0") != -1) {
								unicode = true;
							}
							else if (charset.indexOf("iso-8859-1") != -1) {
								latin1 = true;
							}
							byte[] raw = Packet.getEntry(messageTable, 1);
							boolean bold = false;
							boolean italic = false;
							boolean underline = false;
							String color = "000000";
							String decoded;
							try {
								if (unicode) {
									byte[] converted = Codec.decodeUnicode(raw);
									decoded = new String(converted, "UTF-8");
								}
								else if (latin1) {
									decoded = new String(raw, "iso-8859-1");
								}
								else {
									decoded = new String(raw);
								}
							}
							catch (Exception ex) {
								System.out.println("Exception in receiving message in OSCAR conference");
								ex.printStackTrace();
								decoded = new String(raw);
							}
							String text = decoded.trim();
							// Tags are searched in an uppercase copy, so matching ignores case and
							// the colour comes out in uppercase hex.
							String upper = text.toUpperCase();
							this.client.getSettings();
							if (HtmlFormatter.isHtml(upper)) {
								try {
									// Each style flag is set if its tag appears anywhere in the
									// text.
									if (upper.indexOf("<B>") != -1) {
										bold = true;
									}
									if (upper.indexOf("<I>") != -1) {
										italic = true;
									}
									if (upper.indexOf("<U>") != -1) {
										underline = true;
									}
									int fontIndex;
									int colorIndex;
									// The colour is the six characters after the first # that
									// follows COLOR in the first FONT tag: font color="#ff0000"
									// gives FF0000. Too few characters there throw, leaving 000000
									// and the flags already found.
									if ((fontIndex = upper.indexOf("<FONT ")) != -1
										&& (colorIndex = upper.indexOf("COLOR", fontIndex)) != -1) {
										int hashIndex = upper.indexOf("#", colorIndex);
										color = upper.substring(hashIndex + 1, hashIndex + 7);
									}
								}
								catch (Exception ex) {
								}
								// Tags are stripped from the original text, not the uppercase
								// copy.
								text = this.client.getSettings().stripTags(text);
							}
							String cleaned = Codec.cleanText(text);
							this.client.receiveChatMessage(
								this.screenName,
								sender,
								cleaned,
								bold,
								italic,
								underline,
								color);
						}
					}
					catch (Exception ex) {
						// The error is printed and the loop moves on to the next buffered frame.
						ex.printStackTrace();
					}
				}
				catch (Exception ex) {
				}
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Errors reported here are ignored.
	 */
	public final void onError(int error, String context) {
	}

	/**
	 * Any event drops the users list and reports the session as disconnected; getUsers returns
	 * null afterwards.
	 */
	public final void onEvent(byte errorType, int data) {
		this.users = null;
		this.client.handleDisconnect(this.screenName);
	}

	public final void onFinish() {
	}

	public final void onStart() {
	}

	public final void onStop() {
	}
}
