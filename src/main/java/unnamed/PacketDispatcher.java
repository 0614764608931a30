/*
 * Routes each incoming message envelope to a protocol handler for one session. The constructor
 * creates login, data and ping handlers and maps packet type numbers to them. dispatch reads the
 * envelope's header type: for code 0x2 it looks up the body's type in that map, and for code 0x4
 * it goes straight to the login handler. release drops every reference, so it must be the last
 * call.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Packet dispatcher.
 */
public final class PacketDispatcher {

    /**
     * Live session reference.
     */
    private OscarConnection session;

    /**
     * Login Handler.
     */
    private LoginHandler loginHandler;

    /**
     * Data handler.
     */
    private RtfMessageHandler dataHandler;

    /**
     * Packet Handler.
     */
    private Hashtable handlers;

    /**
     * Ping Handler.
     */
    public PingHandler pingHandler;

    /**
     * Constructor.
     * 
     * @param session
     *            .
     */
    public PacketDispatcher(final OscarConnection session) {
        handlers = new Hashtable();

        this.session = session;
        this.loginHandler = new LoginHandler();
        this.dataHandler = new RtfMessageHandler();
        this.pingHandler = new PingHandler();
        // Keys are Short objects, and Hashtable matches them by equals, so a lookup must also use
        // a Short; an Integer with the same value finds nothing.
        handlers.put(new Short((short) 0x17), loginHandler);
        handlers.put(new Short((short) 0x1), loginHandler);
        handlers.put(new Short((short) 0x9), loginHandler);

        handlers.put(new Short((short) 0x2), dataHandler);
        handlers.put(new Short((short) 0x13), dataHandler);
        handlers.put(new Short((short) 0x3), dataHandler);
        handlers.put(new Short((short) 0x4), pingHandler);
        handlers.put(new Short((short) 0x15), dataHandler);
    }

    /**
     * Start the login handshake.
     * 
     */
    public final void startLogin() {
        loginHandler.sendCredentials(session);
    }

    /**
     * Dispatch message data.
     * 
     * @param msgData
     *            .
     */
    public final void dispatch(final MessageEnvelope msgData) {
        if (msgData != null) {
            byte code = msgData.header.getType();
            // Any header code other than 0x2 or 0x4 is dropped, as is a 0x2 message whose body
            // type has no entry, such as 0x5.
            if (code == 0x2) {
                // look up the handler by packet type
                PacketHandler handler = (PacketHandler) handlers
                        .get(new Short(msgData.body.toBuffer().typeId));
                if (handler != null) {
                    handler.handle(msgData, session);
                }
            } else if (code == 0x4) {
                // pass to login handler
                loginHandler.handle(msgData, session);
            }
        }
    }

    /**
     * Get the data handler.
     * 
     * @return dataHandler.
     */
    public final RtfMessageHandler getDataHandler() {
        return dataHandler;
    }

    /**
     * Destroy the dispatcher.
     * 
     */
    public final void release() {
        // clear handlers and refs
        pingHandler = null;
        handlers = null;
        // The login handler is told to clear its credentials before its reference is dropped.
        if (loginHandler != null) {
            loginHandler.clearCredentials();
        }
        loginHandler = null;
        if (dataHandler != null) {
            dataHandler.release();
        }
        dataHandler = null;
        session = null;
    }
}
