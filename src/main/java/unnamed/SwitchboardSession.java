/*
 * Runs one chat session on its own connection, one-to-one or conference, beside the parent
 * MsnSession. A session starts either from startSession, which asks the parent connection for a
 * switchboard, or from a numbered reply given to handleNumberedCommand. That method records the
 * session id in the parent's maps, prepares a login line in headerBuffer and opens a
 * PollingConnection; onStatus sends the line. Incoming bytes reach onData, are split into CRLF
 * lines and length-counted MSG blocks, and handleCommand dispatches them by their three-character
 * command. Outgoing text waits in pendingMessages until a join or invite arrives and is then
 * written through sendRaw, with transaction numbers taken from the shared static
 * MsnSession.pendingCount.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SwitchboardSession implements ProtocolListener {

    // MSN session that owns this switchboard session
    private MsnSession connection;

    // buffer used to output commands intended for MSN server
    private StringBuffer headerBuffer;

    // incoming bytes that have not been handled yet
    private ByteBuffer inputBuffer = new ByteBuffer();

    // collects a MSG command together with its payload
    private ByteBuffer messageBuffer = new ByteBuffer();

    // StringBuffer used for outputting body of commands intended for MSN server
    private StringBuffer bodyBuffer;

    // id of the user with which we are trying to chat
    private String remoteUser;

    // id of the user that this session is associated with, for one-to-one chats
    private String callee;

    // indicator to determine if this session is conference or one-to-one
    private boolean multiUser;

    // set once a user has joined this session
    private boolean inviteReceived;

    // set once the list of users already in the session has been received
    private boolean joinReceived;

    // false while the payload of a MSG command has not been read completely
    private boolean readyForMessage = true;

    // pending messages sent by user
    private Vector pendingMessages;

    // switchboard key reference used as the hash key for switchboard session by the parent MsnSession
    private String switchboardKey;

    // session id assigned by the Msn server
    String sessionId;

    // pending users if user opens a conference and wants to invite more than one user to the conference or add additional users
    // to the existing conference
    private Vector pendingUsers;

    // participants of a multi-user chat
    Vector participants;

    /**
     * Monitor that waitAndFlush waits on; handleJoin and handleInviteToChat notify it only while
     * it is set.
     */
    private Object waitLock;
    /**
     * Created in handleNumberedCommand; sendRaw writes through it, so nothing can be sent directly
     * before that.
     */
    private PollingConnection transport;
    /**
     * CR LF bytes that onData searches for to cut complete lines out of inputBuffer.
     */
    private byte[] lineTerminator =  {0x0D, 0x0A};
    /**
     * Payload byte count of the MSG whose command line is held in messageBuffer while
     * readyForMessage is false.
     */
    private int expectedLength = 0;

    /**
     * One-to-one constructor: pendingUsers, participants and pendingMessages stay null here;
     * sendOrQueue creates the queue, and participants appears only if a join turns the chat into a
     * conference.
     */
    SwitchboardSession(MsnSession connection) {
        // allocated but never kept
        new ByteBuffer();
        this.connection = connection;
        bodyBuffer = new StringBuffer(100);
        headerBuffer = new StringBuffer(50);
    }

    /**
     * Conference constructor. The users are copied as strings into pendingUsers and are all
     * invited once the usrCmd reply reaches handleCommand.
     */
    SwitchboardSession(Vector users, MsnSession connection) {
        // allocated but never kept
        new ByteBuffer();
        // Set before any traffic, so sendOrQueue treats every message as belonging to a known
        // session and handleCommand answers the usrCmd reply with invites to pendingUsers instead
        // of a single calCmd.
        multiUser = true;
        this.connection = connection;
        pendingUsers = new Vector();
        participants = new Vector();
        bodyBuffer = new StringBuffer(100);
        headerBuffer = new StringBuffer(50);

        // Each user is stored through toString, so later contains and removeElement calls compare
        // account strings.
        for (int i = 0; i < users.size(); i++) {
            pendingUsers.addElement(users.elementAt(i).toString());
        }

        pendingMessages = new Vector();
    }

    final void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    final void setCallee(String callee) {
        this.callee = callee;
    }

    /**
     * The request goes out over the parent connection because this session has no transport yet;
     * the key is kept so conference maps and add or remove requests can refer to this session.
     */
    final void startSession(String switchboardKey) {
        this.switchboardKey = switchboardKey;
        buildHeader();
        connection.sendPacket(headerBuffer.toString());
    }

    final void setSwitchboardKey(String switchboardKey) {
        this.switchboardKey = switchboardKey;
    }

    // builds the request for a new switchboard
    private void buildHeader() {
        headerBuffer.delete(0, headerBuffer.length());
        headerBuffer.append(Charsets.xfrCmd);
        headerBuffer.append(" ");
        headerBuffer.append(MsnSession.pendingCount);
        headerBuffer.append(" ");
        headerBuffer.append("SB");
        headerBuffer.append(Charsets.crlf);
        // Incremented after appending so every request carries its own number; with pendingCount 7
        // the line is Charsets.xfrCmd, 7 and SB separated by spaces, and the count becomes 8.
        MsnSession.pendingCount++;
    }

    /**
     * Encodes with Charsets.charsetName and falls back to the platform default encoding if that
     * throws. Needs the transport created in handleNumberedCommand.
     */
    private void sendRaw(String message) {
        byte[] packetBytes;
        try {
            packetBytes = message.getBytes(Charsets.charsetName);
        } catch (Exception e) {
            packetBytes = message.getBytes();
        }

        transport.sendData(packetBytes);
    }

    private void handleCommand(String packet) {
        String command;

        // The command is the first three characters; a shorter packet throws
        // StringIndexOutOfBoundsException, which the catch blocks around each call in onData
        // absorb.
        if ((command = packet.substring(0, 3)).equals(Charsets.usrCmd)) {
            if (!multiUser) {
                // invite the remote user
                headerBuffer.delete(0, headerBuffer.length());
                headerBuffer.append(Charsets.calCmd);
                headerBuffer.append(" ");
                headerBuffer.append(MsnSession.pendingCount);
                headerBuffer.append(" ");
                headerBuffer.append(remoteUser);
                headerBuffer.append(Charsets.crlf);
                MsnSession.pendingCount++;
                sendRaw(headerBuffer.toString());
                return;
            }
            // In a conference every queued user is invited in one write as soon as the login reply
            // arrives.
            sendQueuedInvites(pendingUsers);
        } else if (command.equals(Charsets.joiCmd)) {
            handleInviteToChat(packet);
        } else if (command.equals(Charsets.msgCmd)) {
            handleIncomingMessage(packet);
        } else if (command.equals(Charsets.iroCmd)) {
            joinReceived = true;
            handleJoin(packet);
        } else if (command.equals(Charsets.byeCmd)) {
            String line = packet;
            SwitchboardSession session = this;

            try {
                int lastSpaceIndex;

                // If the only space follows the three-character command, the account is everything
                // after it and the cleanup flag is false; with more fields the account lies
                // between index 4 and the last space and the flag is true.
                if ((lastSpaceIndex = line.lastIndexOf(Charsets.space)) == 3) {
                    session.removeParticipant(line.substring(lastSpaceIndex + 1).trim(), false);
                } else {
                    session.removeParticipant(line.substring(4, lastSpaceIndex).trim(), true);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only transaction numbers 2 and 25 are handled; any other number is ignored. Both cases fill
     * headerBuffer with a login line without sending it: they open a PollingConnection, and
     * onStatus writes headerBuffer once that transport reports a status.
     */
    final void handleNumberedCommand(int transactionNumber, String packet) {
        switch (transactionNumber) {
            case 2: {
                String response = packet;
                SwitchboardSession session = this;
                // The host starts three characters after SB, skipping SB and the space after it;
                // with SB at index 6 the host begins at index 9 and runs to the colon.
                int nextSpaceIndex = response.indexOf("SB") + 3;
                int colonIndex = response.indexOf(":");
                String ipAddress = response.substring(nextSpaceIndex, colonIndex);
                int nextNewlineIndex = response.indexOf(Charsets.space, colonIndex + 1);
                // The port runs from after the colon to the next space; a non-numeric port throws
                // NumberFormatException out of this method.
                int port = Integer.parseInt(response.substring(colonIndex + 1, nextNewlineIndex));
                // the rest of the response carries the key used to log in to the switchboard
                nextNewlineIndex += 5;
                String secretKey = response.substring(nextNewlineIndex);
                // The session id is the key text before its first period, so abc.def gives abc; a
                // key without a period makes indexOf return -1 and substring throw.
                session.sessionId = secretKey.substring(0, secretKey.indexOf("."));
                // A conference is indexed by its switchboardKey and a one-to-one chat by the
                // remote user, so later sends and joins can find this session's id.
                if (session.multiUser) {
                    session.connection.conferenceSessionIds.put(session.switchboardKey, session.sessionId);
                } else {
                    session.connection.contactToSessionId.put(session.remoteUser, session.sessionId);
                }
                session.connection.sessionsById.put(session.sessionId, session);
                session.headerBuffer.delete(0, session.headerBuffer.length());
                session.headerBuffer.append(Charsets.usrCmd);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(MsnSession.pendingCount);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(session.callee);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(secretKey);
                session.headerBuffer.append(Charsets.crlf);
                // Created only after headerBuffer holds the usr line; pendingCount is appended
                // here but is incremented in onStatus when the line is sent.
                session.transport = new PollingConnection(session, (byte) 2);
                session.transport.sendRequest(ipAddress, port, null);
                return;
            }
            case 25: {
                String response = packet;
                SwitchboardSession session = this;

                // Marks this as an answered session: remoteUser becomes this account's own name,
                // which sendTypingNotification and handleInviteToChat compare against to tell the
                // two sides apart.
                session.remoteUser = session.connection.getAccountName();
                int idEnd = response.indexOf(Charsets.space, 4);
                // The session id is the field after the three-character command, from index 4 to
                // the next space.
                session.sessionId = response.substring(4, idEnd);
                int colonIndex = response.indexOf(":", idEnd);
                String host = response.substring(idEnd + 1, colonIndex);
                int portEnd = response.indexOf(Charsets.space, colonIndex);
                int port = Integer.parseInt(response.substring(colonIndex + 1, portEnd));
                // Skips the space after the port and four more characters to reach the key, the
                // same offset used for transaction 2.
                portEnd += 5;
                int keyEnd = response.indexOf(Charsets.space, portEnd);
                String key = response.substring(portEnd, keyEnd);
                int lastSpaceIndex;

                // Comparing the last space with keyEnd tells whether anything follows the callee
                // field.
                if ((lastSpaceIndex = response.lastIndexOf(Charsets.space)) == keyEnd) {
                    // the name of the user is the last element
                    session.callee = response.substring(keyEnd + 1);
                } else {
                    // the name of the user is followed by one more element
                    session.callee = response.substring(keyEnd + 1, lastSpaceIndex);
                }
                // The answered session is registered under the callee in both contact maps and
                // under its id, so removeParticipant can later drop all three entries.
                session.connection.contactToSessionId.put(session.callee, session.sessionId);
                session.connection.sessionsByContact.put(session.callee, session);
                session.connection.sessionsById.put(session.sessionId, session);
                session.headerBuffer.delete(0, session.headerBuffer.length());
                session.headerBuffer.append(Charsets.ansCmd);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(MsnSession.pendingCount);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(session.remoteUser);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(key);
                session.headerBuffer.append(" ");
                session.headerBuffer.append(session.sessionId);
                session.headerBuffer.append(Charsets.crlf);
                session.transport = new PollingConnection(session, (byte) 2);
                session.transport.sendRequest(host, port, null);
                break;
            }
            default:
                break;
        }
    }

    public final void waitAndFlush(boolean doWait) {
        if (doWait) {
            // A fresh monitor is created on each call; without a notify from handleJoin or
            // handleInviteToChat the wait ends after 120000 ms.
            waitLock = new Object();
            synchronized (waitLock) {
                try {
                    waitLock.wait((long) (1000 * 120));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // only single user sessions are flushed, and only if nobody joined while waiting
        final boolean noInviteOrJoin = !(inviteReceived || joinReceived);
        // With doWait false, as passed from onEvent, onData and a failed sendOrQueue, the queue is
        // flushed even when a user has already joined; a conference is never flushed here.
        if (pendingMessages != null && pendingMessages.size() > 0 && !multiUser && (noInviteOrJoin || !doWait)) {
            // Dropping the remote user's session id moves sendOrQueue into its no-session branch,
            // unless callee is still mapped, so the resent messages request a new switchboard.
            connection.contactToSessionId.remove(remoteUser);
            if (transport != null) {
                transport.close();
                transport = null;
            }
            Vector queue = pendingMessages;
            // With the queue nulled, the first resent message creates a fresh queue and starts a
            // new request and ConnectThread. The others are only queued behind it.
            pendingMessages = null;

            // send the queued messages again, which requests a new switchboard
            for (int i = 0; i < queue.size(); i++) {
                sendOrQueue(queue.elementAt(i).toString());
            }

            // Clears the detached old queue; pendingMessages may already point to the new one
            // built by the loop.
            queue.removeAllElements();
        }
    }

    /**
     * A message is written at once only when the session is known (a conference, or remoteUser or
     * callee mapped to a session id) and a join or invite has arrived; a known session without one
     * queues it; otherwise the first message starts a new switchboard request. Any exception
     * forces a flush through waitAndFlush(false).
     */
    private void sendOrQueue(String message) {
        try {
            if (multiUser || (connection.contactToSessionId != null && (connection.contactToSessionId.containsKey(remoteUser) || connection.contactToSessionId.containsKey(callee)))) {
                final boolean noInviteOrJoin = !(inviteReceived || joinReceived);
                if (noInviteOrJoin) {
                    // no joins received yet, have to queue these
                    if (pendingMessages == null) {
                        pendingMessages = new Vector(1, 1);
                    }
                    pendingMessages.addElement(message);
                } else {
                    sendRaw(message);
                }
            } else {
                // if we are not in a multiuser session and the remote user has not responded to session open, wait
                // for a join message before sending out queued messages
                if (pendingMessages == null) {
                    pendingMessages = new Vector();
                    // request a new switchboard and start the thread that waits for it
                    pendingMessages.addElement(message);
                    // buildHeader takes the next pendingCount, and the request goes through the
                    // parent connection since this session has no usable transport.
                    buildHeader();
                    connection.sendPacket(headerBuffer.toString());
                    // Started once per new queue; later messages in the branch below are only
                    // appended.
                    ConnectThread flushThread = new ConnectThread(this);
                    flushThread.start();
                } else {
                    pendingMessages.addElement(message);
                }
            }
        } catch (Exception e) {
            waitAndFlush(false);
        }
    }

    /**
     * Builds one MSG command and passes it to sendOrQueue; pendingCount is embedded in the command
     * and only incremented afterwards. bodyBuffer is cleared last, which the nudge branch relies
     * on because it appends without clearing first.
     */
    public final void sendFormattedMessage(String message, boolean isBold, boolean isItalic, boolean isUnderline, String color) {
        String sendMessage = "";
        String fontStyle = "";
        // Styles are concatenated in B, I, U order: bold with underline gives BU, and no style
        // leaves an empty string.
        if (isBold || isItalic || isUnderline) {
            if (isBold) {
                fontStyle = "B";
            }
            if (isItalic) {
                fontStyle += "I";
            }
            if (isUnderline) {
                fontStyle += "U";
            }
        }

        // Converts the caller's RRGGBB text to BBGGRR before it goes into the CO field, so ff8000
        // becomes 0080ff.
        color = toBgrColor(color);

        // The nudge payload length is written as the fixed number 69 rather than counted.
        if (message.equals(Strings.buzzText)) {
            // nudge
            bodyBuffer.append(Charsets.msgCmd).append(" ").append(MsnSession.pendingCount)
                    .append(" N 69\r\nMIME-Version: 1.0\r\nContent-Type: text/x-msnmsgr-datacast\r\n\r\nID: 1\r\n");
            bodyBuffer.append(Charsets.crlf);
            sendMessage = bodyBuffer.toString();
        } else {

            try {
                String utf8Message = new String(message.getBytes("UTF-8"), "UTF-8");
                // format header: font effects, colour, charset and pitch
                bodyBuffer.append(Charsets.mimeHeader).append(fontStyle).append("; CO=").append(color).append("; CS=0;PF=22");
                bodyBuffer.append(Charsets.crlf);
                bodyBuffer.append(Charsets.crlf);
                bodyBuffer.append(utf8Message);

                // The payload is captured before bodyBuffer is reused for the command line that
                // precedes it.
                message = bodyBuffer.toString();
                bodyBuffer.delete(0, bodyBuffer.length());
                bodyBuffer.append(Charsets.msgCmd).append(" ").append(MsnSession.pendingCount).append(" ").append('N').append(" ");

                // The length is the UTF-8 byte count, not the character count: a message holding
                // one é adds two bytes, matching the byte-counted reading of MSG payloads in
                // onData.
                bodyBuffer.append(message.getBytes("UTF-8").length);
                bodyBuffer.append(Charsets.crlf);
                bodyBuffer.append(message);
                sendMessage = bodyBuffer.toString();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        // send message over this session

        sendOrQueue(sendMessage);
        MsnSession.pendingCount++;
        bodyBuffer.delete(0, bodyBuffer.length());
    }

    /**
     * Writes a typing control message straight to the transport, bypassing the queue, only when
     * this account is the callee after an invite arrived or when this session was answered so
     * remoteUser is this account; otherwise it returns without building anything.
     */
    public final void sendTypingNotification(String username) {
        if (((callee.equals(connection.getAccountName()) && inviteReceived) || remoteUser.equals(connection.getAccountName())) ) {
            bodyBuffer.delete(0, bodyBuffer.length());
        } else {
            return;
        }

        bodyBuffer.append("MIME-Version: 1.0\r\nContent-Type: text/x-msmsgscontrol\r\n");
        bodyBuffer.append("TypingUser: ");
        bodyBuffer.append(username);
        bodyBuffer.append(Charsets.crlf);
        bodyBuffer.append(Charsets.crlf);

        String messageHeader = bodyBuffer.toString();

        bodyBuffer.delete(0, bodyBuffer.length());
        bodyBuffer.append(Charsets.msgCmd);
        bodyBuffer.append(" ");
        bodyBuffer.append(MsnSession.pendingCount);
        bodyBuffer.append(" ").append('U').append(" ");
        // Unlike sendFormattedMessage, the length here is the payload's character count rather
        // than its UTF-8 byte count.
        bodyBuffer.append(messageHeader.length());
        bodyBuffer.append(Charsets.crlf);
        bodyBuffer.append(messageHeader);

        sendRaw(bodyBuffer.toString());
        bodyBuffer.delete(0, bodyBuffer.length());
    }

    /**
     * Swaps the first and third hex pairs, so applying it twice restores the input: ff8000 gives
     * 0080ff and back. A null colour gives 000000.
     */
    private static String toBgrColor(String color) {
        if (color == null) {
            return "000000";
        }

        String lowerCaseColor = color.toLowerCase();

        try {
            // Lengths 1, 2 and 4 are zero-padded to six, so f becomes 00000f and then 0f0000;
            // lengths 3 and 5 are not padded.
            if(lowerCaseColor.length() == 1) {
                lowerCaseColor = "00000" + lowerCaseColor;
            } else if(lowerCaseColor.length() == 2) {
                lowerCaseColor = "0000" + lowerCaseColor;
            } else if(lowerCaseColor.length() == 4) {
                lowerCaseColor = "00" + lowerCaseColor;
            }

            // A string still shorter than six characters makes a substring throw, and the catch
            // returns the lower-cased input unswapped; characters past the sixth are dropped.
            String r = lowerCaseColor.substring(0, 2);
            String g = lowerCaseColor.substring(2, 4);
            String b = lowerCaseColor.substring(4, 6);
            lowerCaseColor = b + g + r;
        } catch (IndexOutOfBoundsException ex) {

        }

        return lowerCaseColor;
    }

    /**
     * An iroCmd line. It wakes a waiting waitAndFlush, then records the listed user.
     */
    private void handleJoin(String message) {
        if (waitLock != null) {
            // user sent message waiting for server invite reply
            synchronized(waitLock) {
                try {
                    waitLock.notify();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The fourth space-separated field is read as the participant count and the fifth as the
        // account; these reads sit outside the try below, so a parse failure reaches the caller.
        Tokenizer joinTokenizer = new Tokenizer(message, " ");
        joinTokenizer.nextToken(); // skip command
        joinTokenizer.nextToken(); // skip transaction number
        joinTokenizer.nextToken(); // skip
        int numParticipants = Integer.parseInt(joinTokenizer.nextToken());
        String acctName = joinTokenizer.nextToken();

        MenuItem contact;
        String entryName;
        if ((contact = connection.findContact(acctName)) == null) {
            // Participant entries are account:display, with the account repeated when the contact
            // is not in the list; findEntryName, removeParticipant and onEvent split them at the
            // colon.
            entryName = acctName.concat(":").concat(acctName);
        } else {
            entryName = acctName.concat(":").concat(contact.label);
        }

        connection.sessionsById.put(sessionId, this);

        try {
            if (!multiUser) {
                // this is a single user chat
                if (numParticipants > 1) {
                    multiUser = true;
                    participants = new Vector();

                    // findEntryName runs on the newly created empty vector, so it returns null and
                    // entryName is always added here.
                    if (findEntryName(callee) == null) {
                        participants.addElement(entryName);
                    }

                    if (pendingUsers != null && pendingUsers.contains(callee)) {
                        pendingUsers.removeElement(callee);
                    }

                    Hashtable conferenceProperties = new Hashtable();

                    conferenceProperties.put("CE", "CI");
                    conferenceProperties.put("EBN", callee);

                    // name of the conference
                    conferenceProperties.put("BN", entryName);
                    conferenceProperties.put("SCID", sessionId);
                    connection.sendHashtableRequest(conferenceProperties);
                    switchboardKey = sessionId;
                } else {
                    // A one-to-one join releases the queued messages in order, written directly
                    // with sendRaw.
                    if (pendingMessages != null && pendingMessages.size() > 0) {
                        int size = pendingMessages.size();
                        for (int i = 0; i < size; i++) {
                            sendRaw(pendingMessages.elementAt(i).toString());
                        }
                        pendingMessages.removeAllElements();
                    }
                }
            } else {
                // send new add command to server
                if(!participants.contains(entryName)) {
                    participants.addElement(entryName);
                }

                if(switchboardKey != null) {
                    connection.sendAddContactRequest(switchboardKey, entryName.substring(0, entryName.indexOf(":")));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the account part of the first participant entry whose account equals accountName, or
     * null when none does; participants must not be null.
     */
    private String findEntryName(String accountName) {
        String entryName = null;
        String wholeEntry;
        Enumeration participantEnum = participants.elements();
        while (participantEnum.hasMoreElements()) {
            wholeEntry = participantEnum.nextElement().toString();
            entryName = wholeEntry.substring(0, wholeEntry.indexOf(":"));
            if (entryName.equals(accountName)) {
                break;
            }
            entryName = null;
        }
        return entryName;
    }

    /**
     * Rebuilds the entry as handleJoin and handleInviteToChat build it, from the contact's current
     * label, and removes that exact string.
     */
    private void removeParticipant(String contactName, boolean sessionCleanupRequired) {
        if (multiUser) {
            // conference scenario
            MenuItem destination;
            if ((destination = connection.findContact(contactName)) == null) {
                participants.removeElement(contactName.concat(":").concat(contactName));
            } else {
                participants.removeElement(contactName.concat(":").concat(destination.label));
            }
            connection.sendRemoveContactRequest(switchboardKey, contactName);
            // With the cleanup flag the conference is dropped from all three parent maps, the
            // parent is sent Strings.SESSION_CLOSED, and reset detaches this session.
            if (sessionCleanupRequired) {
                // remove all references to this session
                connection.conferenceSessionIds.remove(switchboardKey);
                connection.sessionsById.remove(sessionId);
                connection.contactToSessionId.remove(contactName);
                connection.sendErrorNotice(switchboardKey, Strings.SESSION_CLOSED);
                reset();
            }
        } else {
            // single remote user leaving the session
            connection.sessionsByContact.remove(contactName);
            connection.contactToSessionId.remove(contactName);
            connection.sessionsById.remove(sessionId);
            reset();
        }
    }

    /**
     * Takes the sender from index 4 up to the following space, then forwards typing notices,
     * nudges and formatted text to the parent; messages without an X-MMS header are dropped, and
     * any parse error is printed and ignored.
     */
    private void handleIncomingMessage(String packet) {
        try {
            int spaceIndex = packet.indexOf(Charsets.space, 5);
            String sender = packet.substring(4, spaceIndex);
            if (packet.indexOf("TypingUser") != -1) {
                connection.forwardMessage(sender, true);
                return;
            }

            // A trimmed packet ending in ID: 1, the tail sendFormattedMessage writes for a nudge,
            // is forwarded as Strings.buzzText with bold set and colour 0000ff.
            if(packet.trim().endsWith("ID: 1")) {
                if (multiUser) {
                    connection.sendMessageViaServer(switchboardKey, Strings.buzzText, sender, true, false, false, "0000ff");
                } else {
                    connection.sendMessageViaServer(sender, Strings.buzzText, true, false, false, "0000ff");
                }

                return;
            }

            int relevantDataIndex = packet.indexOf("X-MMS");
            if (relevantDataIndex == -1) {
                return;
            }

            // Each field is read from five characters past a semicolon, the width of a separator
            // such as the ; CO= that sendFormattedMessage writes; the first field after X-MMS
            // gives the font effects, the next the colour.
            int mmsIndex = packet.indexOf(";", relevantDataIndex);
            int efIndex = packet.indexOf(";", mmsIndex + 1);
            String fontEffects = packet.substring(mmsIndex + 5, efIndex);
            int coIndex = packet.indexOf(";", efIndex + 1);
            String color = packet.substring(efIndex + 5, coIndex);

            // The text begins after the first CRLF following the colour field; trim removes the
            // blank line and trailing whitespace.
            int utf8MessageIndex = packet.indexOf(Charsets.crlf, coIndex + 1) + 2;
 
            String message = packet.substring(utf8MessageIndex).trim();

            boolean isBold = false, isItalic = false, isUnderline = false;
            for (int i = 0; i < fontEffects.length(); i++) {
                if (fontEffects.charAt(i) == 'B') {
                    isBold = true;
                }
                if (fontEffects.charAt(i) == 'I') {
                    isItalic = true;
                }
                if (fontEffects.charAt(i) == 'U') {
                    isUnderline = true;
                }
            }

            // Applying the swap to the received BBGGRR colour gives RRGGBB, so 0080ff becomes
            // ff8000.
            String rgbColor = toBgrColor(color);

            if (multiUser) {
                connection.sendMessageViaServer(switchboardKey, message, sender, isBold, isItalic, isUnderline, rgbColor);
            } else {
                connection.sendMessageViaServer(sender, message, isBold, isItalic, isUnderline, rgbColor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a joiCmd line. The flag is set first so sendOrQueue sends directly from now on.
     */
    private void handleInviteToChat(String packet) {
        inviteReceived = true;
        // 4 is used as the offset where the account starts, after the three-character command and
        // a space.
        int transactionId = 4;

        try {
            // if this thread is blocking, inform it that the SB session will parse incoming messages
            if(waitLock != null) {
                synchronized(waitLock) {
                    try {
                        waitLock.notify();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            int spaceIndex;
            String keyOrName = null;
            if ((spaceIndex = packet.indexOf(Charsets.space, transactionId)) != -1) {
                keyOrName = packet.substring(transactionId, spaceIndex);
            } else {
                keyOrName = packet.substring(transactionId);
            }

            if (!multiUser) {
                // In a one-to-one chat, a joining account with no session id in the parent is
                // treated as a third user, and the chat becomes a conference holding both the
                // newcomer and the existing partner.
                if (!connection.contactToSessionId.containsKey(keyOrName)) {
                    multiUser = true;

                    if (participants == null) {
                        participants = new Vector();
                    }

                    String fullName;
                    MenuItem dest = connection.findContact(keyOrName);
                    if (dest != null) {
                        fullName = dest.label;
                    } else {
                        fullName = keyOrName;
                    }
                    participants.addElement(keyOrName.concat(":").concat(fullName));

                    Hashtable conferenceProperties = new Hashtable();
                    conferenceProperties.put("CE", "CI");
                    // The existing partner is the callee when this session was answered, since
                    // remoteUser then holds this account's own name; otherwise it is remoteUser.
                    // Its entry in contactToSessionId is removed either way.
                    if (remoteUser.equals(connection.getAccountName())) {
                        if ((dest = connection.findContact(callee)) != null) {
                            fullName = dest.label;
                        } else {
                            fullName = callee;
                        }
                        participants.addElement(callee.concat(":").concat(fullName));
                        conferenceProperties.put("EBN", callee);
                        connection.contactToSessionId.remove(callee);
                    } else {
                        if ((dest = connection.findContact(remoteUser)) != null) {
                            fullName = dest.label;
                        } else {
                            fullName = remoteUser;
                        }
                        participants.addElement(remoteUser.concat(":").concat(fullName));
                        conferenceProperties.put("EBN", remoteUser);
                        connection.contactToSessionId.remove(remoteUser);
                        connection.sessionsByContact.remove(remoteUser);
                    }

                    // name of the conference
                    conferenceProperties.put("BN", keyOrName);
                    conferenceProperties.put("SCID", sessionId);
                    connection.sendHashtableRequest(conferenceProperties);
                }
                else if (pendingMessages != null && !pendingMessages.isEmpty()) {
                    int size = pendingMessages.size();
                    for (int i = 0; i < size; i++) {
                        sendRaw(pendingMessages.elementAt(i).toString());
                    }
                    pendingMessages.removeAllElements();
                }
            } else {
                // a user joined the conference
                if (pendingMessages != null && !pendingMessages.isEmpty()) {
                    int size = pendingMessages.size();
                    for (int i = 0; i < size; i++) {
                        sendRaw(pendingMessages.elementAt(i).toString());
                    }
                    pendingMessages.removeAllElements();
                }

                String fullName;
                MenuItem dest = connection.findContact(keyOrName);
                if (dest != null) {
                    fullName = dest.label;
                } else {
                    fullName = keyOrName;
                }
                participants.addElement(keyOrName.concat(":").concat(fullName));

                if (pendingUsers != null) {
                    pendingUsers.removeElement(keyOrName);
                }

                connection.sendAddContactRequest(switchboardKey, keyOrName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *
     * This function clears all data concerning this session instance.
     */
    private void reset() {
        inviteReceived = false;
        joinReceived = false;
        // Methods that build commands use headerBuffer, so they cannot run on this instance after
        // reset.
        headerBuffer = null;
        pendingMessages = null;
        callee = null;
        remoteUser = null;
        switchboardKey = null;
        multiUser = false;

        if(transport != null) {
            transport.close();
            transport = null;
        }

        if (pendingUsers != null) {
            pendingUsers.removeAllElements();
            pendingUsers = null;
        }

        if (participants != null) {
            participants.removeAllElements();
            participants = null;
        }

        // detach from the parent session object
        connection.removeCurrentSession();
        // Nulled only after removeCurrentSession, which is called through it.
        connection = null;
    }

    /**
     * One calCmd line per user, each with its own transaction number, all sent in one write.
     */
    final void sendQueuedInvites(Vector pendingUsers) {
        // With two users and pendingCount 5 the lines carry 5 and 6 and the count ends at 7; an
        // empty vector writes an empty string.
        int queueSize = pendingUsers.size();

        headerBuffer.delete(0, headerBuffer.length());

        for (int i = 0; i < queueSize; i++) {
            headerBuffer.append(Charsets.calCmd);
            headerBuffer.append(" ");
            headerBuffer.append(MsnSession.pendingCount);
            headerBuffer.append(" ");
            headerBuffer.append(pendingUsers.elementAt(i).toString());
            headerBuffer.append(Charsets.crlf);
            MsnSession.pendingCount++;
        }

        sendRaw(headerBuffer.toString());
    }

    final void disconnect() {
        try {
            // The out command is sent first while the transport is open; only a conference also
            // clears its maps and closes the transport here, and any exception, such as a null
            // transport, is ignored.
            sendRaw(Charsets.outCmd + Charsets.crlf);

            if (multiUser) {
                multiUser = false;
                participants.removeAllElements();
                connection.conferenceSessionIds.remove(switchboardKey);
                connection.sessionsById.remove(sessionId);
                pendingUsers = null;
                participants = null;
                switchboardKey = null;
                transport.close();
                transport = null;
            }
        } catch (Exception ex) {
        }
    }

    // **********************************************************************************************************
    // ** implementation of the ProtocolListener interface
    // **********************************************************************************************************

    public final void onStatus(int status) {
        // The status value is not examined: every call writes the login line that
        // handleNumberedCommand prepared and moves pendingCount past the number embedded in it.
        sendRaw(headerBuffer.toString());
        MsnSession.pendingCount++;
    }

    /**
     * Reassembles input across calls: bytes collect in inputBuffer, complete CRLF lines are cut
     * off one at a time, and a MSG line is held in messageBuffer until the payload bytes counted
     * at its end have arrived.
     */
    public final void onData(byte[] data, int type) {
        try {
            inputBuffer.append(data);

            // Resumes a MSG held over from an earlier call: once expectedLength bytes are buffered
            // they are joined to the stored command line and handled as one packet.
            if(!readyForMessage) {
                if(inputBuffer.length() < expectedLength) {
                    readyForMessage = false;
                    return;
                }

                // buffer has enough number of bytes to form the complete message
                readyForMessage = true;

                byte[] messageBytes = inputBuffer.takeFirst(expectedLength);

                messageBuffer.append(messageBytes);

                try {
                    handleCommand(messageBuffer.decodeUtf8(0, messageBuffer.length()));
                    messageBuffer.reset();
                } catch (Exception  ex) {
                    messageBuffer.reset();
                }
            }

            int segmentLength = 0;

            while(-1 != (segmentLength = inputBuffer.indexOf(lineTerminator))) {
                // segmentLength is the index of CR LF, so adding 2 takes the line together with
                // its terminator.
                byte[] segment = inputBuffer.takeFirst(segmentLength + 2);
                String command;
                if((command = new String(segment)).startsWith("MSG ")) {
                    // a MSG command is followed by a payload whose length ends the command line

                    expectedLength = Integer.parseInt(command.substring(command.lastIndexOf(' ')).trim());

                    // Too few bytes: keep the line and return, and the branch above completes it
                    // on a later call.
                    if(inputBuffer.length() < expectedLength) {
                        readyForMessage = false;
                        messageBuffer.append(segment);
                        return;
                    }

                    // buffer has enough number of bytes to form the complete command
                    readyForMessage = true;

                    byte[] messageBytes = inputBuffer.takeFirst(expectedLength);
                    messageBuffer.append(segment);
                    messageBuffer.append(messageBytes);

                    try {
                        // The command line and payload are decoded together and handled as one
                        // packet; messageBuffer is emptied before the handler runs.
                        String remainder = messageBuffer.decodeUtf8(0, messageBuffer.length());
                        messageBuffer.reset();
                        handleCommand(remainder);
                    } catch (Exception  ex) {
                        messageBuffer.reset();
                    }
                } else {
                    // a single-line command
                    try {
                        // Single lines are decoded with the platform default charset, unlike MSG
                        // blocks.
                        handleCommand(new String(segment));
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any other failure flushes queued messages, which for a one-to-one chat requests a
            // fresh switchboard.
            if (pendingMessages != null && pendingMessages.size() > 0) {
                waitAndFlush(false);
            }
        }
    }

    public final void onError(int reason, String message) {

    }

    /**
     * Neither source nor value is examined. A one-to-one chat with queued messages is retried
     * through waitAndFlush and kept; otherwise a conference first asks the parent to remove each
     * remote participant and drops its map entries, and reset detaches the session.
     */
    public final void onEvent(byte source, int value) {
        if (!multiUser && pendingMessages != null && pendingMessages.size() > 0) {
            waitAndFlush(false);
            return;
        }

        if (multiUser) {
            // remove the remote users of the conference before clearing session information
            if (participants != null) {
                String wholeEntry;
                String participant;
                int participantSize = participants.size();
                for (int i = 0; i < participantSize; i++) {
                    wholeEntry = participants.elementAt(i).toString();
                    // Only the account part before the colon is sent to the parent and removed
                    // from contactToSessionId.
                    participant = wholeEntry.substring(0, wholeEntry.indexOf(":"));
                    connection.sendRemoveContactRequest(switchboardKey, participant);
                    connection.contactToSessionId.remove(participant);
                }
            }
            
            connection.conferenceSessionIds.remove(switchboardKey);
            connection.sessionsById.remove(sessionId);
        }
        reset();
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onFinish() {
    }
}
