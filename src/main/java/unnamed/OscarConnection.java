/*
 * Runs one chat-protocol session over a PollingConnection. signIn clears the old state, checks the
 * account name, picks the stored client type and opens the connection through initialize. onData
 * splits incoming bytes into 6-byte headers and their payloads and hands each envelope to the
 * PacketDispatcher. Outgoing frames go through sendFrame or queueFrame, which rewrite the length
 * field and stamp a number from a shared sequence counter before the frame is sent or held in
 * outBuffer until flushOutgoing. Contact, group and chat-room calls go to GroupStore and
 * OscarConferenceManager, and results and errors go back through the ImServiceController callback,
 * prefixed with tag.
 */
package unnamed;

import com.raltelin.ChatService;
import com.raltelin.ImServiceController;
import com.raltelin.UiController;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class OscarConnection implements ProtocolListener, ChatService {
	private String screenName;
	private String password;
	private String host;
	private int port;
	/**
	 * Client type byte: copied from ChatConfig.fontSize or ChatConfig.sortOrder in signIn,
	 * replaced by setClientType, and checked for the value 2 in receiveMessage.
	 */
	private byte status;
	private String recipient;
	private ImServiceController callback;
	/**
	 * True once onData has parsed a 6-byte header and is still waiting for the payload that header
	 * announces.
	 */
	private boolean awaitingHeader = false;
	private FlapHeader packetHeader;
	private PacketBuffer packet;
	private PacketDispatcher handler;
	private ByteBuffer inBuffer;
	private boolean loggedIn;
	private boolean closed;
	private GroupStore contactList;
	/**
	 * Counts onStatus callbacks made while not closed; onEvent reports errors differently when
	 * this equals 1.
	 */
	private int attempts = 0;
	private String displayName;
	public boolean emailLogin = false;
	/**
	 * Counter for the two bytes stamped at offset 2 of each outgoing frame; as a short, it wraps
	 * from 32767 to -32768.
	 */
	private short sequence = 0;
	/**
	 * Written at body offset 6 of every type-2 packet that goes through sendPacket, then
	 * incremented.
	 */
	private int requestId = 1;
	private short snacSequence = 1;
	/**
	 * When set, onEvent skips one notice on attempts after the first and then clears it.
	 */
	private boolean pendingAck = false;
	private boolean invisible = false;
	private final Object userId;
	private final String tag;
	private OscarConferenceManager chatRooms;
	private boolean joined = false;
	/**
	 * Normalized names of senders that have already been sent the automatic reply in
	 * receiveMessage; emptied when the client type becomes 0.
	 */
	private Vector recentRecipients;
	private HtmlFormatter settings;
	public boolean forceText = false;
	public short awayCode = 0;
	/**
	 * Compared with migrationResult in updateBuddyStatus; clearState and sync reset it to 0.
	 */
	public int currentTime = 0;
	private Random random;
	private ByteBuffer outBuffer;
	/**
	 * Frame sent by disconnect; signIn sets it to a 6-byte array.
	 */
	private byte[] pendingData;
	private PollingConnection connectionThread;
	public boolean mailLogin = false;
	
	/**
	 * Only stores the collaborators; no buffers or connection exist until signIn runs initialize.
	 */
	public OscarConnection(ImServiceController callback, String userId, String tag) {
		this.callback = callback;
		this.userId = userId;
		this.tag = tag;
		this.random = new Random();
	}
	
	/**
	 * host and port must already be set, because the connection request is made at once with them;
	 * outBuffer is created here, so sendFrame and queueFrame work only after this call.
	 */
	public final void initialize() {
		this.outBuffer = new ByteBuffer();
		this.connectionThread = new PollingConnection(this, (byte)0x02);
		this.connectionThread.sendRequest(this.host, this.port, null);
	}
	
	public final void setLoggedIn(boolean loggedIn) {
		this.loggedIn = true;
	}

	public final boolean isLoggedIn2() {
		return this.loggedIn;
	}
	
	/**
	 * The frame must begin with a 6-byte header, since offsets 2-5 are overwritten in place; a
	 * caller that sends the same array again gets it restamped.
	 */
	public final void sendFrame(byte[] frame) {
		
		int length = frame.length - (0 + 1);

		int i = (short) 0;
		
		// Offset 4 gets the byte count after the first header, e.g. 14 for a 20-byte frame.
		ByteBuffer.writeShort(frame, 
				(short) (0 + 4), 
				(short)(frame.length - 6));
		
		// Stamp a sequence number into each Flap header
		for (i = 0; 
				i <= length; 
				i = 6 + (short) (((frame[i + 4] & (short) 0xFF) <<8) + (frame[i + 4 + 1] & (short) 0xFF)) ) // Move i to the data length of current Flap + 6
			{						
				// Offset 4 now holds frame.length - 6, so the step 6 + that length equals
				// frame.length and the loop body runs once: a 20-byte frame gets one sequence
				// number at offsets 2-3, and the loop stops at i = 20.
				short seq = this.nextSequence();
				
				frame[i + 2] = (byte) (seq >>>8);
				frame[i + 2 + 1] = (byte) seq;						
			}
		
		// Frames already held by queueFrame are sent ahead of this one in a single sendData call,
		// which keeps them in sequence-number order; the buffer is emptied afterwards.
		synchronized (this.outBuffer) {
			if (this.outBuffer.length() != 0) { 
				this.outBuffer.append(frame);
				
				this.connectionThread.sendData(this.outBuffer.getBytes());
				this.outBuffer.reset();
			} else {
				this.connectionThread.sendData(frame);
			}
		}
		
	}

	/**
	 * Only header type 2 gets requestId written at body offset 6; other types are passed to
	 * sendFrame unchanged.
	 */
	public final void sendPacket(MessageEnvelope packet) {
		if (packet.header.getType() == 0x02) {
			packet.body.getBuffer().putInt(6, requestId++);
		}
		this.sendFrame(packet.toBytes());
	}
	
	/**
	 * Does the same length and sequence stamping as sendFrame but only appends to outBuffer, so
	 * the numbers follow queue order and nothing goes out until flushOutgoing or the next
	 * sendFrame.
	 */
	public final void queueFrame(byte[] frame) {
		
		int length = frame.length - (0 + 1);

		int i = (short) 0;
		
		ByteBuffer.writeShort(frame, 
				(short) (0 + 4), 
				(short)(frame.length - 6));
		
		// Stamp a sequence number into each Flap header
		for (i = 0; 
				i <= length; 
				i = 6 + (short) (((frame[i + 4] & (short) 0xFF) <<8) + (frame[i + 4 + 1] & (short) 0xFF)) ) // Move i to the data length of current Flap + 6
			{						
				short seq = this.nextSequence();
				
				frame[i + 2] = (byte) (seq >>>8);
				frame[i + 2 + 1] = (byte) seq;						
			}
		
		synchronized (this.outBuffer) {
			this.outBuffer.append(frame);
		}
	}
		
	/**
	 * Sends all queued frames as one block; if outBuffer is null, as after clearState or sync, the
	 * synchronized statement throws NullPointerException, which is printed here.
	 */
	public final void flushOutgoing() {
		try {
			synchronized(this.outBuffer) {
				if (this.outBuffer.length() != 0) {
					this.connectionThread.sendData(this.outBuffer.getBytes());
					this.outBuffer.reset();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets only the receive side (a fresh header, an empty inBuffer, and awaitingHeader false so
	 * the next bytes are read as a header); the new host and port are used at the next initialize.
	 */
	public final void setServer(String host, int port) {
		this.host = host;
		this.port = port;
		this.packetHeader = new FlapHeader();
		if (this.inBuffer != null) {
			this.inBuffer = null;
		}
		this.inBuffer = new ByteBuffer();
		this.awaitingHeader = false;
	}
	
	public final void signIn(String acctName, String pass, boolean forceText) {
		// Closes any earlier connection and drops all per-session state before the new values are
		// set.
		clearState();

        displayName  = "";
		acctName     = acctName.trim();
		this.forceText = forceText;

		boolean numeric;

		// A name without '@' counts as numeric only if every character is a digit, so an empty
		// name counts as numeric; a name with '@' counts as numeric only when userId equals "I",
		// which also sets mailLogin.
		if ( acctName.indexOf('@') == -1 ) {
			int i=0, len=acctName.length();
			numeric = true;
			while (i < len) {
				char c = acctName.charAt(i);
				if (!Character.isDigit(c)) {
					numeric = false;
					break;
				}
				i++;
			}
		} else if ( !userId.equals("I") ) {
			numeric = false;
		} else {
			mailLogin = true;
			numeric = true;
		}

		// Numeric names keep their client type in ChatConfig.fontSize and others in sortOrder; the
		// value 4 is kept only when forceText is set, and forceText always sets 4. Example:
		// sortOrder 4 with forceText false becomes 0.
		if (numeric) {
			emailLogin = false;
			if (ChatConfig.fontSize == 4 && !forceText ) {
				ChatConfig.fontSize = 0;
			}
			if (forceText) {
				ChatConfig.fontSize = 4;
			}
			status = ChatConfig.fontSize;
		} else {
			emailLogin = true;
			if (ChatConfig.sortOrder == 4 && !forceText) {
				ChatConfig.sortOrder = 0;
			}			
			if (forceText) {
				ChatConfig.sortOrder = 4;
			}
			status = ChatConfig.sortOrder;
		}
	
		// The server comes from ChatConfig and the port is fixed at 5190; both are stored in the
		// fields below, which initialize reads.
		String aimAuth = ChatConfig.getAimServer();
		
		String host = aimAuth;
		int port = 5190;

        String password  = pass;

		this.screenName = acctName;
		this.password = password;
		this.host = host;
		this.port = port;
		this.recipient = "";
		this.packetHeader = new FlapHeader();
		this.awaitingHeader = false;
		this.handler = new PacketDispatcher(this);
		this.inBuffer = new ByteBuffer();
		this.loggedIn = false;
		this.closed = false;
		this.recentRecipients = new Vector(1, 1);
		this.pendingData = new byte[] {42, 5, 0, 0, 0, 0};

        // A name that Codec.isUin accepts must be 5 to 9 characters long; otherwise the user is
        // told and no connection is opened.
        if (Codec.isUin(this.screenName)) {
			if (this.screenName.length() < 5 || this.screenName.length() > 9) {
				notifyUser(Strings.invalidUinLength);
				return;
			}
		} else {
			try {
			    // A name starting with a digit only produces a notice and the connection still
			    // goes ahead; for an empty name charAt throws, and the exception is swallowed.
			    if (Character.isDigit(this.screenName.charAt(0))) {
			        notifyUser(Strings.invalidScreenName);
			    }
			} catch (Exception e) {
			}
		}

		initialize();
		
	}

	/**
	 * Setting closed stops onStatus from restarting login and silences onEvent's notices on later
	 * attempts; only a false argument sends the 6-byte frame.
	 */
	public final void setConnected(boolean newConnected) {
		try {
			if (chatRooms != null) {				
				chatRooms.clearAll();				
			}			
			this.closed = true;
			if (!newConnected) {
				this.sendFrame(new byte[] {42, 4, 0, 0, 0, 0});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void connect(String destination, String message, boolean override, boolean force, boolean ignore, String payload) {
		// A destination starting with "+" is sent as UTF-8 text without HTML formatting; every
		// other destination gets UTF-16 and passes through HtmlFormatter.toHtml first.
		String charset;		
		if (destination.startsWith("+")) {
			charset = "UTF-8";
		} else {
			charset = "UTF-16";
		}

		boolean hasTypes = false;

		MenuItem buddy = getBuddy(destination);
		if (buddy != null) {
			hasTypes = buddy.hasType(); 
		}

		if (!destination.startsWith("+")) {
			message = this.getSettings().toHtml(message, override, force, ignore, payload);
		}

		// Buddies whose hasType is true get a frame built byte by byte; all others, including
		// unknown names, get a RecordEntry packet sent through sendPacket.
		if (hasTypes) {
			
			byte[] include = new byte[] {42, 2, 0, 0, 0, 0, 0, 4, 0, 6, 0, 0, 0, 0, 0, 6};
						
			byte[] msg = Codec.encode(message, charset);
			int features = 0;
			int capacity;
			
			if (destination.startsWith("+")) {
				features = 1;
				// The capacity is the exact frame size, e.g. destination "+123" and a 10-byte msg
				// give 16 + 8 + 7 + 14 + 6 + 10 + 4 = 65; without "+" the trailing 4 bytes are
				// dropped, giving 31 + 16 + 4 + 10 = 61.
				capacity = 35 + include.length + destination.length() + msg.length;
			} else {
				capacity = 31 + include.length + destination.length() + msg.length;
			}

			ByteBuffer buffer = new ByteBuffer(capacity);
			
			buffer.append(include);
			
			// Eight random bytes from two random ints.
			buffer.appendInt(this.getRandom().nextInt());
			buffer.appendInt(this.getRandom().nextInt());
					
			buffer.appendShortBE((short) 0x01); // Type 0x01
			// Only the low 8 bits of the destination length are kept in this single byte.
			buffer.appendByte((byte) destination.length());
			buffer.appendString(destination);

			buffer.appendShortBE((short) 0x02); // Type 0x02
			// The 16 covers the 10 fixed bytes, the 2-byte inner length and the 4-byte charset
			// value that come before msg.
			buffer.appendShortBE((short) (16 + msg.length)); // Length of following block:
			buffer.append( new byte[] {5, 1, 0, 4, 1, 1, 1, 2, 1, 1} );

			buffer.appendShortBE((short) (4 + msg.length)); // Length of following block:
			// A 4-byte value put before the text: 0x00020000 for UTF-16, zero for UTF-8.
			if (charset.equals("UTF-16")) {
				buffer.appendInt(0x00020000);
			} else {
				buffer.appendInt(0x00000000);
			}
			
			buffer.append( msg );
						
			// Only "+" destinations get this trailing int, which the 35 in the capacity makes room
			// for.
			if (features != 0) {
				buffer.appendInt(0x00030000);
			}
			
			// The zeros at offsets 2-5 of include are filled by sendFrame with the length and
			// sequence number.
			this.sendFrame(buffer.getBytes());
			
		} else {			
			FlapHeader header = new FlapHeader((byte) 2);
			
			ByteBuffer emptyData = new ByteBuffer();

			ByteBuffer buffer = new ByteBuffer();

			buffer.appendInt(this.getRandom().nextInt());
			buffer.appendInt(this.getRandom().nextInt());
			
			buffer.appendShortBE((short) 0x01); // Type 0x01
			buffer.appendByte((byte) destination.length());
			buffer.appendString(destination);			
			
			// Only this path trims the message, after HTML conversion.
			message = message.trim();
			RecordEntry record;
								
			ByteBuffer contents = new ByteBuffer();
			
			byte[] msg = Codec.encode(message, charset);
			contents.appendShortBE( (short) 0x0501); // Type 0x0501
			contents.appendShortBE( (short) 0x0002); // Length of following block:
			contents.appendShortBE( (short) 0x0106);
			
			contents.appendShortBE( (short) 0x0101); // Type 0x0101
			contents.appendShortBE( (short) (4 + msg.length)); // Length of following block:
			if (charset.equals("UTF-16")) {
				contents.appendInt(0x00020000);
			} else {
				contents.appendInt(0x00000000);
			}
			contents.append(msg);
	
			Packet messageTlv = new Packet((byte) 0x2, contents);
	
			buffer.append(messageTlv.toBytes()); // Type 0x02
			buffer.append(new Packet((byte) 0x3, emptyData).toBytes()); // Type 0x03, empty
			buffer.append(new Packet((byte) 0x6, emptyData).toBytes()); // Type 0x06, empty
			
			record = new RecordEntry(0x04, 0x06, 0, 0, 0x06, buffer);
			PacketBuffer packet = new PacketBuffer(record);
			
			// Because the header type is 2, sendPacket writes the next requestId into the body
			// before sending.
			this.sendPacket(new MessageEnvelope(header, packet));
		}
		
	}

	public final void addContact(String recipient, String text, String title) {
		// The recipient is normalized before GroupStore sees it.
		recipient = Codec.normalize(recipient);
		contactList.sendText(recipient, text, title);
	}
	
	public final void removeContact(String screenName) {	
		
		GroupStore groupStore = this.contactList;
		
		MenuItem existing = groupStore.getEntry(screenName);
		
		if (existing != null) {	
			// The first element of the entry's extras is used as the group name; for an unknown
			// name nothing is sent.
			String group = (String) existing.extras.firstElement();
			groupStore.sendFlag(screenName, group, true);		
		}
	}
	
	public final void renameContact(String contact, String action, String contactType) {
		try {
			GroupStore buddyList = this.contactList;
			buddyList.dispatchAction(contact, action, contactType);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Clearing the data handler's delegate first means no earlier reply target is still attached
	 * when the new type is applied.
	 */
	public final void setClientType(byte clientType) {
		try {
			this.handler.getDataHandler().setDelegate(null);

			// The old value is kept so that leaving type 4 can add the extra frames queued below.
			byte oldClientType = status;

			status = clientType;
			// The new type is stored back in the same ChatConfig field that signIn reads for this
			// account kind.
			if (userId == "A") {
				ChatConfig.sortOrder = status;
			} else {
				ChatConfig.fontSize = status;
			}

			RtfMessageHandler rtfHandler = this.handler.getDataHandler();

			// Frames are queued rather than sent so that the whole change leaves together in
			// flushOutgoing; type 1 with emailLogin, and any type other than 0, 1, 2 and 4, queues
			// nothing.
			if (clientType == 0) {
				if (emailLogin) {
					if (oldClientType == 4) {
						this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 0});
					}
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 14, 0, 2, 0, 4, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0});
					rtfHandler.sendMessage(recipient, this, "UTF-8");
				} else {
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 0});
					if (oldClientType == 4) {
						byte[] privacyFrame = new byte[] {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 4};
						// The current awayCode is written at offset 20 of the frame before it is
						// queued.
						ByteBuffer.writeShort(privacyFrame, (short)(0 + 20 ), awayCode);
						this.queueFrame(privacyFrame);
					}
				}
			} else if (clientType == 2) {
				if (emailLogin) {
					if (oldClientType == 4) {
						this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 0});
					}
					this.queueFrame(RtfMessageHandler.createRtfPacket(recipient).toBytes());
				} else {
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 1});
					if (oldClientType == 4) {
						byte[] privacyFrame = new byte[] {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 4};
						ByteBuffer.writeShort(privacyFrame, (short)(0 + 20), awayCode);
						this.queueFrame(privacyFrame);
					}
				}
			} else if (clientType == 4) {
				if (emailLogin) {
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 1, 0});
				} else {
					byte[] privacyFrame = new byte[] {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 3};					
					ByteBuffer.writeShort(privacyFrame, (short)(0 + 20), awayCode);
					this.queueFrame(privacyFrame);
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 1, 0});
				}
			} else if (clientType == 1) {
				if (!emailLogin) {
					this.queueFrame(new byte[] {42, 2, 0, 0, 0, 18, 0, 1, 0, 30, 0, 0, 0, 0, 0, 30, 0, 6, 0, 4, 0, 0, 0, 17});
					if (oldClientType == 4) {
						byte[] privacyFrame = new byte[] {42, 2, 0, 0, 0, 25, 0, 19, 0, 9, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 4, 0, 5, 0, -54, 0, 1, 4};
						ByteBuffer.writeShort(privacyFrame, (short)(0 + 20 ), awayCode);
						this.queueFrame(privacyFrame);
					}
				}
			}

			// Sends every frame queued above in one block.
			this.flushOutgoing();

			if (clientType == 0) {
				// Clearing the list lets receiveMessage send its automatic reply again to senders
				// it has already answered.
				recentRecipients.removeAllElements();
			}
		} catch (Exception e) {
		}
	}

	public final void removeGroup(String text) {
		// The text is kept in recipient, which receiveMessage later uses as the automatic reply,
		// and is also sent through the data handler as UTF-8.
		this.handler.getDataHandler().setDelegate(null);
		try {
			this.recipient = text;
			this.handler.getDataHandler().sendMessage(text, this, "UTF-8");
		} catch (Exception e) {
		}

		if (!joined) {
			joined = true;
		}

	}
	
/********************************************************************************
* 	GETTER/SETTER METHODS														*
*********************************************************************************/
	
	public final String getAccountName() {
		return screenName;
	}

	/**
	 * A screenName that does not parse as an int gives 0; the four bytes of appendInt are returned
	 * in reverse order.
	 */
	public final byte[] getUinBytes() {
		int value = 0;
		try {
			value = Integer.parseInt(screenName);
		} catch (Exception e) {
		}
		ByteBuffer buffer = new ByteBuffer(4);
		buffer.appendInt(value);
		buffer.reverse();
		return buffer.getBytes();
	}
	
	public final String getStatusText() {
		return this.password;
	}

	public final String getHost() {
		return this.screenName;
	}

	public final byte getClientType() {
	    return this.status;
	}

	public final String getPassword() {
		return this.recipient;
	}
	
	public final Hashtable getContacts() {
		return this.contactList.getGroups();
	}

	/**
	 * Clears all session state through clearState and returns true whatever happens.
	 */
	public final boolean isLoggedIn() {
		try {
			clearState();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Closes the connection before dropping the buffers and handlers, and swallows any error, so
	 * it always returns true; afterwards sendFrame and queueFrame cannot work until signIn builds
	 * a new outBuffer through initialize.
	 */
	private boolean clearState() {
		try {
			if (this.connectionThread != null) {
				this.connectionThread.close();
				this.connectionThread = null;
			}

			pendingData = null;
			outBuffer = null;
			
			this.attempts = 0;
			this.displayName = null;
			this.emailLogin = false;
			this.loggedIn = false;
			this.pendingAck = false;
			this.invisible = false;

			this.sequence = 0;
			this.requestId = 0;
			this.snacSequence = 1;

			this.screenName = null;
			this.password = null;
			this.host = null;
			this.recipient = null;
			this.awaitingHeader = false;
			this.packetHeader = null;
			this.packet = null;
			if (this.handler != null) {
				this.handler.release();
			}
			this.handler = null;
			if (this.inBuffer != null) {
				this.inBuffer.release();
			}
			this.inBuffer = null;
			if (this.contactList != null) {
				this.contactList.release();
			}
			this.contactList = null;
			if (this.recentRecipients != null) {
				this.recentRecipients.removeAllElements();
			}
			this.recentRecipients = null;
			if (this.inBuffer != null) {
				this.inBuffer.release();
			}
			this.inBuffer = null;
			if (this.chatRooms != null) {
				this.chatRooms.close();
			}
			this.chatRooms = null;
			this.settings = null;
			
			this.currentTime = 0;

			this.mailLogin = false;
		} catch (Exception e) {
		}
		return true;
	}
		
	public final PacketDispatcher getHandler() {
	    return this.handler;
	}
	
/********************************************************************************
* 	MISCELLANEOUS METHODS														*
*********************************************************************************/

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Synchronized so that frames stamped from different threads never get the same number.
	 */
	private synchronized short nextSequence() {
		return this.sequence++;
	}

	/**
	 * Writes the counter with appendShortBE, reverses the two bytes and returns the value read
	 * back, then increments the counter.
	 */
	public final short nextSnacId() {
		ByteBuffer buffer = new ByteBuffer(2);        
		buffer.appendShortBE(this.snacSequence);
		buffer.reverse();		
		this.snacSequence++;
		return buffer.readShortAt(0);	
	}
	
	/**
	 * Sets pendingAck, which onEvent clears again when it skips a notice.
	 */
	public final void setPendingAck(boolean invisible) {
		this.pendingAck = true;
	}

	public final void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	/**
	 * Prefers a non-blank displayName, then a non-blank reason, then Strings.loginFailed; a null
	 * displayName makes trim throw, the exception is caught, and the null check passes it over.
	 */
	private void reportFailure(String reason) {
		try {
			displayName = displayName.trim();
		} catch (Exception e) {
		}
		if (displayName != null && !displayName.equals("")) {
			this.notifyUser(displayName);
		}
		else if (reason != null && !reason.equals("")) {
			this.notifyUser(reason);
		}
		else {
			this.notifyUser(Strings.loginFailed);
		}
	}
	
	/**
	 * True only if Integer.parseInt accepts the text: "-5" gives true, while "" or a value beyond
	 * int range gives false.
	 */
	public static boolean isNumeric(String text) {
		try {
			Integer.parseInt(text);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the GroupStore on first use; the other contact methods read contactList directly and
	 * do not create it.
	 */
	public final GroupStore getBuddyList() {
		if (this.contactList == null) {
			this.contactList = new GroupStore(this);
		}
		return this.contactList;
	}

	public final Object getSession() {
		return userId;
	}

	public final String getTag() {
		return tag;
	}
	
	public final OscarConferenceManager getChatRooms() {
		return this.chatRooms;
	}
		
	/**
	 * Sends into an existing chat; a missing chat or a null manager throws, and the exception is
	 * swallowed.
	 */
	public final void reconnect(String groupName, String ircId, boolean sendBuddyAlert, boolean recipientName, boolean ignore, String capabilityGuid) {
		OscarConferenceManager chats = this.chatRooms;
		try {
			OscarSession chat = chats.findChat(groupName);
			chat.sendMessage(ircId, sendBuddyAlert, recipientName, ignore, capabilityGuid);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the conference manager on first use, then opens the chat with the given members.
	 */
	public final void addContactsToGroup(String screenName, Vector buddies) {
		try {
			if (this.chatRooms == null) {
				this.chatRooms = new OscarConferenceManager(this);
			}
			this.chatRooms.openChat(screenName, buddies);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the chat before removing it from the manager; an unknown group throws, and the
	 * exception is swallowed.
	 */
	public final void createGroup(String groupName) {
			OscarConferenceManager chats = this.chatRooms;					
			try {
				OscarSession chat = chats.findChat(groupName);
				chat.close();
				chats.removeChat(groupName);
			} catch (Exception e) {
			}		
	}

	/**
	 * The data is stored under screenName as a pending request, and the callback is then sent a
	 * command with CE "I"; moveContact later takes the stored data back out by the same key.
	 */
	public final void deliverFile(String screenName, String proxyIp, byte[] ft, ByteBuffer messageData) {
		if (this.chatRooms == null) {
			this.chatRooms = new OscarConferenceManager(this);
		}
		DataPacket loadState = new DataPacket(messageData, ft);
		this.chatRooms.addPendingRequest(screenName, loadState);				
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "I");
		cmd.put("SCID", screenName);
		cmd.put("BN", proxyIp);
		
		this.callback.requestWithSessionId(cmd, this);
	}
	
	public final void moveContact(String proxyIp, String contactId, String ftProxyIp) {
		try {
			// Takes the data stored by deliverFile for contactId and accepts the chat with it;
			// errors are swallowed.
			byte[] data = this.chatRooms.takePendingData(contactId);
			this.chatRooms.acceptChat(proxyIp, contactId, data, this);
		} catch (Exception e) {
		}
	}
	
	public final void disconnect() {
		// Sends the frame prepared in signIn; sendFrame overwrites its length and sequence bytes
		// in place.
		sendFrame(pendingData);
	}
	
	public final void renameGroup(String group, String message) {
		this.chatRooms.sendMessage(group, message);
	}

	public final Vector getGroupContacts(String group) {
		if (this.chatRooms != null) {
			return this.chatRooms.getMembers(group);	
		}
		return null;
	}

	public final HtmlFormatter getSettings() {
		if (this.settings == null) {
			this.settings = new HtmlFormatter();
		}
		return this.settings;
	}	

	public final void setContactBlocked(String buddyName, boolean typing) {
		// The capacity matches the content exactly: 16 + 10 + 1 + name + 2 bytes.
		ByteBuffer buffer = new ByteBuffer(6 + new byte[]{42, 2, 0, 0, 0, 0, 0, 4, 0, 20, 0, 0, 0, 0, 0, 20}.length + 7 + buddyName.length());	
		
		buffer.append(new byte[]{42, 2, 0, 0, 0, 0, 0, 4, 0, 20, 0, 0, 0, 0, 0, 20}); 
		buffer.append(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
		buffer.appendByte((byte) buddyName.length());
		buffer.appendString(buddyName); // length not checked
		// The final two bytes are 2 when typing is true and 0 otherwise.
		if (typing) {
			buffer.appendShortBE((short) 2);
		} else {
			buffer.appendShortBE((short) 0);
		}

		// Sets the length after the 6-byte header, e.g. a name "bob" gives a 32-byte buffer and
		// the value 26; sendFrame writes the same value again.
		buffer.putShort(0 + 4, (short) (buffer.length() - (0 + 6)));		
		this.sendFrame(buffer.getBytes());
	}


	public final void setStatus(String screenName, String contactType) {
		// A blank contactType falls back to the screen name itself.
		if (contactType.trim().equals("")) {
			contactType = screenName;
		}
		contactList.updateName(screenName, contactType);
	}

	public final Random getRandom() {
		if (this.random == null) { this.random = new Random(); }
		return this.random;
	}

	/**
	 * Resets the same state as clearState but leaves the connection thread, screenName, password,
	 * host, pendingData and mailLogin in place.
	 */
	public final void sync() {
		
		this.outBuffer = null;

		this.attempts = 0;
		this.displayName = null;
		this.emailLogin = false;
		this.loggedIn = false;
		this.pendingAck = false;
		this.invisible = false;

		this.sequence = 0;
		this.requestId = 0;
		this.snacSequence = 1;

		this.recipient = null;
		this.awaitingHeader = false;
		this.packetHeader = null;
		this.packet = null;
		if (this.handler != null) {
			this.handler.release();
		}
		this.handler = null;
		if (this.inBuffer != null) {
			this.inBuffer.release();
		}
		this.inBuffer = null;
		if (this.contactList != null) {
			this.contactList.release();
		}
		this.contactList = null;
		if (this.recentRecipients != null) {
			this.recentRecipients.removeAllElements();
		}
		this.recentRecipients = null;
		if (this.inBuffer != null) {
			this.inBuffer.release();
		}
		this.inBuffer = null;
		if (this.chatRooms != null) {
			this.chatRooms.close();
		}
		this.chatRooms = null;
		this.settings = null;
		
		this.currentTime = 0;
	}

	public final void notifyUser(String message) {
		// Puts "tag : " before the message and ends the session through the callback.
		String label = new StringBuffer().append(this.tag).append(" : ").append(message).toString();
		this.callback.endSession(userId, label);
	}

	private void notifyUserNote(String message) {
		// Uses the same "tag : " prefix but reports through handleSessionError, which leaves the
		// session open.
		String label = new StringBuffer().append(this.tag).append(" : ").append(message).toString();
		this.callback.handleSessionError(userId, label);
	}

	public final void receiveMessage(String subject, boolean away, boolean extension, boolean iconIndex, String recipient, String recipientType) {		
		// Empty messages are dropped before anything is reported.
		if (subject.equals("")) {
			return;
		}
		
		// From "AOL System Msg" the text is cut at the first "Click", e.g. "Hi Click here" becomes
		// "Hi ".
		if (recipientType.equals("AOL System Msg")) {
			String marker = "Click";
			int markerIndex = subject.indexOf(marker);
			if ( markerIndex != -1 ) { subject = subject.substring(0, markerIndex); }
		}

		callback.requestAccountUpdate(Codec.normalize(recipientType), subject, this, away, extension, iconIndex, recipient);
		// The automatic reply goes out only for emailLogin sessions with client type 2, and only
		// once per normalized sender until the list is cleared; the stored recipient text is what
		// gets sent.
		if (emailLogin) {
			if (status == 2) {
				recipientType = Codec.normalize(recipientType);
				if (!recentRecipients.contains(recipientType)) {
					String from = new String(new StringBuffer().append(screenName).append(new StringBuffer().append(":").append(" ").append(" ").append(this.recipient).toString()));
					String key = "000000";
					
					UiController.instance.postEvent((byte) 52, 
							new Object[] {from, recipientType, BooleanHolder.TRUE, BooleanHolder.TRUE, BooleanHolder.TRUE,key,userId});
														
					connect(recipientType, this.recipient, false, false, false, key);
					recentRecipients.addElement(recipientType);
				}
			}
		}
	}
	
	public final void sendListed(String subject, String message, boolean away, boolean extension, boolean iconIndex, String recipient) {
		callback.requestAccountLogin(subject, message, this, away, extension, iconIndex, recipient);
	}
	
	public final void forwardNotice(String noticeMessage) {
		callback.requestLogin(noticeMessage, this);
	}

	public final void updateBuddyStatus(String buddyId, byte buddyType, String capabilityGuid, long migrationResult, boolean popupMessage, boolean addHint) {
		MenuItem entry = (MenuItem) contactList.getEntries().get(Codec.normalize(buddyId));

		// throughProxy starts false for buddyType 3 and true otherwise, then becomes the XOR with
		// hasType: hasType true with type 3 gives true, hasType false with type 3 gives false, and
		// with other types the results are reversed.
		boolean throughProxy = true;
		if (buddyType == 3) {
			throughProxy = false;
		}
		
		boolean hasType = entry.hasType();
		if (hasType ^ throughProxy) {
			throughProxy = true;
		} else {
			throughProxy = false;
		}
			
		// A buddy without hasType whose nonzero migrationResult is no later than currentTime
		// always gets false.
		if (!hasType && migrationResult != 0 && migrationResult <= currentTime) {
			throughProxy = false;
		}

		entry.status = buddyType;
		entry.setIconName(capabilityGuid);
		entry.focused = popupMessage;
		entry.visible2 = addHint;
	
		String contactId = Codec.normalize(buddyId);
		
		callback.requestContactAction(contactId, buddyType, capabilityGuid, this, throughProxy, entry.hint);
	}

	public final void sendHashtable(Hashtable cmd) {
		callback.requestStatusRefresh(cmd, this);
	}

	public final void sendChatLeave(String handle, Vector members, int count) {
		callback.requestListAction(handle, members, count, this);
	}

	public final void sendNotice(String noticeMessage) {
		callback.notifyStatus(userId, noticeMessage);
	}

	public final void logDebug(String message) {
		String label = new StringBuffer().append(this.tag).append(" : ").append(message).toString();
		UiController.instance.showInfo(label);
	}

	public final void receiveChatMessage(String chatId, String sender, String text, boolean away, boolean extension, boolean iconIndex, String payload) {
		// Messages echoed back from our own account are ignored
		if (!Codec.normalize(sender).equals(screenName)) {
			callback.requestMessageSend(chatId, sender, text, away, extension, iconIndex, payload, this);
		}
	}

	/**
	 * The four chat methods below build the same kind of command and differ only in the CE value;
	 * the error variant also puts tag before the text and sends it under ERRORMSG.
	 */
	public final void sendChatNotice(String group, String message) {
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "L");
		cmd.put("MCID", group);
		cmd.put("BN", message);
		
		this.callback.requestWithSessionId(cmd, this);
	}

	public final void sendChatInfo(String group, String message) {
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "J");
		cmd.put("MCID", group);
		cmd.put("BN", message);
		
		this.callback.requestWithSessionId(cmd, this);
	}

	public final void sendChatEvent(String group, String message) {
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "D");
		cmd.put("MCID", group);
		cmd.put("BN", message);
		
		this.callback.requestWithSessionId(cmd, this);
	}

	public final void sendChatError(String group, String message) {
		String messageString = new StringBuffer(this.tag).append(" : ").append(message).toString();
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "E");
		cmd.put("MCID", group);
		cmd.put("ERRORMSG", messageString);
		
		this.callback.requestWithSessionId(cmd, this);
	}

	public final void setSetting(String name, boolean typing) {
		callback.requestPresenceChange(name, typing, this);
	}

	/**
	 * Reports the failure before closing the connection; the session fields are kept.
	 */
	public final void closeSession(String disconnectReason) {
		callback.reportServiceFailure(userId, disconnectReason);
		if (this.connectionThread != null) {
			this.connectionThread.close();
			this.connectionThread = null;
		}
	}

	public final MenuItem getBuddy(String buddyId) {
        GroupStore buddyList = this.contactList;
        return (MenuItem) buddyList.getEntries().get(buddyId);
	}
	
	public final Hashtable getGroups() {
	    return this.contactList.getEntries();
	}

	/**
	 * Closes and removes the chat first, then reports CE "DISCONNECTED" with the text "tag :
	 * screenName " followed by Strings.disconnected.
	 */
	public final void handleDisconnect(String group) {
		createGroup(group);

		String message = new StringBuffer().append(screenName).append(" ").append(Strings.disconnected).toString();
		message = new StringBuffer(tag).append(" : ").append(message).toString();
		
		Hashtable cmd = new Hashtable();
		cmd.put("CE", "DISCONNECTED");
		cmd.put("MCID", group);
		cmd.put("ERRORMSG", message);
		
		this.callback.requestWithSessionId(cmd, this);
	}

	public final boolean isConnected() {
		return true;
	}

	/**
	 * Closes the connection without resetting any session state.
	 */
	public final void flush() {
		if (this.connectionThread != null) {
			this.connectionThread.close();
			this.connectionThread = null;
		}
	}
	
	/**
	 * Each status callback while not closed counts an attempt and starts the login sequence again
	 * through the dispatcher.
	 */
	public final void onStatus(int code) {
		if (!closed) {
			this.attempts++;
			this.handler.startLogin();
		}
	}

	public final void onError(int code, String url) {
	}

	/**
	 * On the first attempt, an error before login is only noted, and after login it ends the
	 * session through reportFailure unless invisible is set; on later attempts a notice is given
	 * unless pendingAck takes it, and closed sessions say nothing.
	 */
	public final void onEvent(byte eventCode, int sessionId) {
			String code = ChatConfig.getStatusLabel(eventCode);
			if (this.attempts == 1) {
				if (!this.loggedIn) {
					this.notifyUserNote(code);
				} else if (!this.invisible) {
					this.reportFailure(code);
				}
			} else if (!closed) {
				if (!this.pendingAck) {
					this.notifyUserNote(code);
				} else {
					this.pendingAck = false;
				}
			}
		
	}

	public final void onStart() {
	}

	public final void onStop() {
	}
	
	/**
	 * Before login a failure is only noted; after login it ends the session unless invisible is
	 * set.
	 */
	public final void onFinish() {
			if (!this.loggedIn) {
				notifyUserNote(Strings.connectionFailed);
			} else if (!this.invisible) {
				reportFailure(Strings.connectionFailed);
			}
	}

	public final void onData(byte[] data, int state) {
		String message = "OSCAR: receive ###########";
		try {
			// Bytes from earlier calls that did not make a whole header or payload are still in
			// inBuffer, so a packet may be split across calls.
			inBuffer.append(data);
			
			// Split the incoming stream into 6-byte headers and their payloads
			while (true) {
				// Example: 10 bytes with dataLength 8 parse the header and keep 4 bytes, then the
				// loop stops; when the next 4 bytes arrive, the 8-byte payload is complete.
				if(!awaitingHeader) {
					if (inBuffer.length() >= 6) {
						awaitingHeader = true;					
						packetHeader.parseHeader(inBuffer.takeFirst(6));
						continue;
					} else {
						break;
					}
				}
				if (inBuffer.length() >= (packetHeader.dataLength)) {
					awaitingHeader = false;					
					packet = new PacketBuffer(inBuffer.takeFirst((int)packetHeader.dataLength));
					// The same packetHeader object is passed with each envelope and parsed again
					// for the next packet.
					MessageEnvelope envelope = new MessageEnvelope(packetHeader, packet);
					try {
						// Errors from one packet are swallowed so the loop goes on with the next
						// one.
						handler.dispatch(envelope);
					} catch (Exception e) {
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
		}
	}
	
}
