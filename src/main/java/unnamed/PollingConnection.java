package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Polling HTTP / Socket connection.
 */
public final class PollingConnection implements Runnable {

    /**
     * Current session Id.
     */
    private int sessionId;

    /**
     * Thread to execute.
     */
    private Thread thread;

    /**
     * Underlying transport connection.
     */
    private Connection transport;

    /**
     * Listener.
     */
    private ProtocolListener listener;

    /**
     * Fallback mode enabled?
     */
    private boolean fallbackMode;

    /**
     * HTTP mode?
     */
    private boolean ctMode;

    /**
     * Request pending?
     */
    private boolean requestPending;

    /**
     * Notify errors?
     */
    private boolean notifyOnError = true;

    /**
     * Fallback hosts.
     */
    private String[] fallbackHosts = null;

    /**
     * Current host index.
     */
    private byte hostIndex;

    /**
     * Current retry count.
     */
    private byte retryCount;

    /**
     * Maximum number of retries.
     */
    private int maxRetries = 24;

    /**
     * Last throwable occurred.
     */
    private Throwable lastError;

    /**
     * Idle time stamp.
     */
    private long idleSince;

    /**
     * Timeout/error count.
     */
    private int failCount;

    /**
     * IO failure occurred?
     */
    private boolean ioFailed;

    /**
     * Keep-alive mode?
     */
    private boolean keepAlive;

    /**
     * Idle sweeper started?
     */
    private static boolean threadStarted;

    /**
     * Active Instances.
     */
    private static Vector activeConnections = new Vector(1, 1);

    /**
     * Request start time.
     */
    private long requestStart;

    /**
     * Response start time.
     */
    private long responseStart;

    /**
     * Pending connections.
     */
    private int pendingCount;

    /**
     * Shared counter.
     */
    private static int counter;

    /**
     * Constructor.
     * 
     * @param listener
     *            .
     * @param type
     *            Connection type.
     * @param keepAlive
     *            .
     */
    public PollingConnection(final ProtocolListener listener,
            final byte type, final boolean keepAlive)
    {
        // Any type other than 1, 2 or 3 leaves transport null, and isConnected then reports false.
        this.listener = listener;

        // get connection driver
        if (type == 1)
        {
            transport = new HttpRequest();
            // Only type 1 sets ctMode, and ctMode is what permits the casts to HttpRequest in
            // connectSecure and in the HTTP branches of run.
            ctMode = true;
        }
        else if (type == 2)
        {
            transport = new SocketTransport();
        }
        else if (type == 3)
        {
            transport = new RawTransport();
        }

        // Without keep-alive the connection leaves the idle sweeper list as soon as the transport
        // call in run returns, so only the 30 s request timer can apply to it.
        this.keepAlive = keepAlive;
    }

    /**
     * Create new connection.
     * 
     * @param type
     *            Connection type.
     */
    public PollingConnection(final ProtocolListener listener, final byte type)
    {
        // Defaults to no keep-alive.
        this(listener, type, false);
    }

    /**
     * Backwards compatability.
     * 
     * @param host
     *            .
     * @param port
     *            .
     * @param page
     *            .
     */
    public final void sendRequest(final String host, final int port,
            final String page)
    {
        connect(host, port, page, null);
    }

    /**
     * Connect to server.
     * 
     * @param host
     *            Server to connect to.
     * @param port
     *            Port to use to connnect.
     * @param page
     *            HTTP Address.
     * @param referer
     *            Referer to use.
     */
    private void connect(final String host, final int port,
            final String page, final String referer)
    {
        transport.open(host, port, page, referer);
        // A fresh id is drawn on every connect, fallback retries included, so callbacks after a
        // reconnect carry a different id than before.
        this.sessionId = Math.abs(new Random(
                System.currentTimeMillis()).nextInt());

        // One worker thread per instance: retries reuse the running thread, and only after reset()
        // clears thread does a later connect start another.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Connect to a host securely (if applicable).
     * 
     * @param host
     *            Host to connect to.
     * @param port
     *            Port to connect on.
     * @param queryString
     *            Query string.
     * @param userAgent
     *            User agent.
     * @param secure
     *            Secure ?
     */
    public final void connectSecure(final String host, final int port,
            final String queryString, final String userAgent,
            final boolean secure)
    {
        // use secure connection if applicable
        if (ctMode && secure)
        {
            ((HttpRequest) transport).setSecure();
        }

        // establish connection
        connect(host, port, queryString, null); // pass given port
        // to transport
    }

    /**
     * Get the immediate session id.
     * 
     * @return .
     */
    public final int getSessionId()
    {
        return sessionId;
    }

    /**
     * Check if connected.
     * 
     * @return isConnected.
     */
    public final boolean isConnected()
    {
        // False after reset(), since reset() drops the transport.
        return transport != null && transport.connected;
    }

    /**
     * Set a header.
     * 
     * @param hdr
     *            Header name.
     * @param val
     *            Header value.
     */
    public final void setHeader(final String hdr, final String val)
    {
        // The table is created on first use and dropped by buildRequestHeader, so headers set here
        // apply to one built header only.
        if (transport.headers == null)
        {
            transport.headers = new Hashtable();
        }
        transport.headers.put(hdr, val);
    }

    /**
     * Mark a pending request.
     * 
     */
    public final void markPending()
    {
        requestPending = true;
    }

    /**
     * Send data bytes to the connected client.
     * 
     * @param obj
     *            Byte data to send.
     */
    public final void sendData(final byte[] obj)
    {
        try
        {
            if (obj != null)
            {
                // Set before sending so the run loop starts reading the reply; a failed send still
                // goes to handleError.
                requestPending = true;
                transport.send(obj);
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        catch (Throwable e)
        {
            // Errors reach handleError too: OutOfMemoryError becomes event 7 and any other error
            // event 8.
            handleError(e);
        }
    }

    /**
     * Send text to the connected client.
     * 
     * @param text
     *            Text to send.
     */
    public final void sendText(final String text)
    {
        if (text != null)
        {
            // getBytes uses the platform default encoding.
            sendData(text.getBytes());
        }
    }

    /**
     * Format request header.
     * 
     * @param method
     *            .
     * @param cookie
     *            HTTP version.
     * @return header.
     */
    public final String buildRequestHeader(final byte method,
            final String cookie)
    {
        // build request header string
        StringBuffer buffer = new StringBuffer(100);
        // The cookie argument fills the version: "1.1" gives "POST / HTTP/1.1" plus CRLF when no
        // address is set.
        if (transport.address == null)
        {
            buffer.append("POST")
                    .append(" / ")
                    .append("HTTP/")
                    .append(cookie)
                    .append("\r\n");
        }
        else
        {
            buffer.append("POST")
                    .append(" ")
                    .append(transport.address)
                    .append(" ")
                    .append("HTTP/")
                    .append(cookie)
                    .append("\r\n");
        }
        // The blank line that ends the header block is always written; with no headers set the
        // result is the request line followed by it.
        if (transport.headers != null)
        {
            // Hashtable enumeration order is unspecified, so headers may not come out in the order
            // they were set.
            for (Enumeration e = transport.headers.keys(); e.hasMoreElements();)
            {
                String header = (String) e.nextElement();
                String headerValue = (String) transport.headers.get(header);
                buffer.append(header).append(": ").append(headerValue)
                        .append("\r\n");
            }
            transport.headers.clear(); // clear header list
            transport.headers = null;
        }
        buffer.append("\r\n");
        return buffer.toString(); // prepare request
    }

    /**
     * Thread execution method.
     * 
     */
    public final void run()
    {
        try
        {
            // Fallback runs skip the sweeper list and the request timer; retryConnection handles
            // them instead.
            if (!fallbackMode)
            {
                // add to idle sweeper
                synchronized (activeConnections)
                {
                    // Only the first connection starts the shared IdleSweeper; the flag is tested
                    // and set under the list lock so two runs here cannot both start one.
                    if (!threadStarted)
                    {
                        threadStarted = true;
                        activeConnections.addElement(this);
                        (new IdleSweeper()).start();
                    }
                    else
                    {
                        activeConnections.addElement(this);
                    }
                }

                // set request start
                requestStart = System.currentTimeMillis();
            }
            // This call runs while requestStart is nonzero, which is the window isTimedOut checks
            // against 30000 ms.
            transport.setBlocking(fallbackMode);

            // remove from idle sweeper
            requestStart = 0L;
            if (!fallbackMode)
            {
                // Keep-alive connections stay in the sweeper list so the 40000 ms response timer
                // in isTimedOut can apply while waiting for data.
                if (!keepAlive)
                {
                    synchronized (activeConnections)
                    {
                        activeConnections.removeElement(this);
                    }
                }

                // transport is connected
                listener.onStatus(sessionId);

                // while connected
                while (transport != null && transport.connected)
                {
                    // request pending?
                    if (requestPending)
                    {
                        // set response start
                        if (keepAlive)
                        {
                            // responseStart is only set in keep-alive mode and is cleared when
                            // data arrives; without it isTimedOut has no response timer to test.
                            responseStart = System.currentTimeMillis();
                        }

                        try
                        {
                            byte[] obj = null;
                            if (ctMode)
                            {
                                // obtain future response object
                                obj = ((HttpRequest) transport).sendRequest();
                            }
                            else if (transport instanceof SocketTransport)
                            {
                                // obtain socket request
                                obj = ((SocketTransport) transport).receive();
                            }
                            else if (transport instanceof RawTransport)
                            {
                                // obtain raw request
                                obj = ((RawTransport) transport).receive();
                            }

                            // got data object?
                            if (obj != null)
                            {
                                // reset response start
                                responseStart = 0L;

                                // pass data to listener
                                listener.onData(obj, sessionId);
                            }
                            // http mode?
                            else if (ctMode)
                            {
                                // non 200 response?
                                HttpRequest http = (HttpRequest) transport;
                                // A null reply with code 200 is silent; either way the pending
                                // flag clears and the loop idles until sendData or markPending
                                // sets it again.
                                if (http.responseCode != 200)
                                {
                                    listener.onError(http.responseCode, http
                                            .getErrorMessage());
                                }

                                // clear pending request
                                requestPending = false;
                                // Pause 2 s after each finished HTTP round before polling again.
                                Thread.sleep(2000);
                            }
                            // socket (persistent connection) mode?
                            else
                            {
                                // no data received
                                listener.onFinish();
                                // close() calls reset() when no error is recorded, which nulls
                                // transport and ends the while loop.
                                close();
                            }
                        }
                        catch (InterruptedIOException e)
                        {
                            // socket read timeout occurred
                        }
                    }
                    else
                    {
                        // Poll once a second while nothing is pending.
                        Thread.sleep(1000);
                    }
                }
            }
            else
            {
                // Fallback mode never enters the data loop; it only checks the connection and
                // retries.
                retryConnection();
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        catch (Throwable e)
        {
            handleError(e);
        }
        finally
        {
            // Runs after handleError too, but by then reset() has nulled transport, so close()
            // does nothing.
            close();
        }
    }

    /**
     * Attempt to connect to the next available host.
     * 
     * @param defaultServerHost
     *            .
     */
    public final void fallbackToHost(final String defaultServerHost)
    {
        // Only HTTP mode supports fallback; other types ignore the call.
        if (ctMode)
        {
            // enable fallback mode
            fallbackMode = true;

            // The host list is built once, and later calls while it exists do nothing, so only one
            // fallback cycle runs per reset.
            if (fallbackHosts == null)
            {
                // initialize round robin
                fallbackHosts = new String[3];
                Tokenizer hosts = new Tokenizer(ChatConfig.getProbeHosts(), ",");
                fallbackHosts[0] = hosts.nextToken();
                fallbackHosts[1] = hosts.nextToken();
                fallbackHosts[2] = hosts.nextToken();

                // start trying to connect
                connect(fallbackHosts[hostIndex++], 80, null, null);
                // The first attempt counts as try 1: with maxRetries 24 the cycle makes at most 25
                // connects before onStop.
                retryCount++;
            }
        }
    }

    /**
     * Retry the connection cycle.
     * 
     */
    private void retryConnection()
    {
        // are we connected?
        if (isConnected())
        {
            // Once connected the fallback cycle ends and the listener is told to start.
            listener.onStart();
        }
        else if (retryCount <= maxRetries)
        {
            // retry fallback host
            try
            {
                // 10 sec wait
                Thread.sleep(10000);
                if (fallbackHosts != null)
                {
                    // After the first attempt used host 0, the order runs 1, 2, 0, 1 and so on;
                    // the previous transport's path is passed as referer.
                    connect(fallbackHosts[hostIndex++ % 3], 80, null,
                            transport.path);
                }
                ++retryCount;
                // run() is called again on the same thread, so each retry adds a stack frame and
                // waits 10 s first; 24 retries take at least 240 s.
                run();
            }
            catch (InterruptedException e)
            {
                // Do nothing.
            }
        }
        else
        {
            listener.onStop();
        }
    }

    /**
     * Handle error.
     * 
     * @param e
     *            Occurred exception.
     */
    private void handleError(final Throwable e)
    {
        // do we require a retry?
        if (fallbackMode)
        {
            // In fallback mode the retry runs first, on this thread, before the error is recorded
            // and reported.
            retryConnection();
        }

        // something went wrong... reset
        lastError = e;
        // Only the first error is reported: this flag is cleared here and by close(), so later
        // errors reach no listener.
        if (notifyOnError && listener != null)
        {
            notifyOnError = false;

            // determine connection state
            boolean castNotConnected = false;
            // Taken before close() so the event reflects the state at the moment of failure.
            if (!isConnected())
            {
                castNotConnected = true;
            }

            // close on exception
            close();

            // pass error code to listener
            if (e instanceof ConnectionNotFoundException)
            {
                // ConnectionNotFoundException is an IOException, so it has to be tested before the
                // IOException branch.
                listener.onEvent((byte) 1, sessionId);
            }
            else if (e instanceof IOException)
            {
                // ioFailed is set only by checkConnectivity; the event then tells whether the
                // transport was still connected (5) or not (4).
                if (ioFailed)
                {
                    if (castNotConnected)
                    {
                        listener.onEvent((byte) 4, sessionId);
                    }
                    else
                    {
                        listener.onEvent((byte) 5, sessionId);
                    }
                }
                else
                {
                    listener.onEvent((byte) 2, sessionId);
                }
            }
            else if (e instanceof SecurityException)
            {
                listener.onEvent((byte) 3, sessionId);
            }
            else if (e instanceof IllegalArgumentException)
            {
                listener.onEvent((byte) 6, sessionId);
            }
            else if (e instanceof OutOfMemoryError)
            {
                listener.onEvent((byte) 7, sessionId);
            }
            else
            {
                listener.onEvent((byte) 8, sessionId);
            }
        }

        // Always runs and clears listener and lastError, so getLastError returns null once
        // handling ends and no further callbacks follow.
        reset();
    }

    /**
     * Get last error.
     * 
     * @return lastError.
     */
    public final Throwable getLastError()
    {
        return lastError;
    }

    /**
     * Close open socket.
     * 
     */
    public final void close()
    {
        // reset connection
        if (transport != null)
        {
            // reset
            requestPending = false;
            // Clearing the flag stops any error after close from reaching the listener.
            notifyOnError = false;

            // remove refs
            synchronized (activeConnections)
            {
                activeConnections.removeElement(this);
            }

            // close connection
            transport.flush();
            // With an error recorded, reset() is left to handleError, which still needs listener
            // and sessionId for the event.
            if (lastError == null)
            {
                reset();
            }
        }
    }

    /**
     * Reset connection.
     * 
     */
    private void reset()
    {
        // keepAlive, notifyOnError, ioFailed, failCount, idleSince and maxRetries keep their
        // values.
        this.thread = null;
        this.transport = null;
        this.listener = null;
        this.lastError = null;
        this.fallbackHosts = null;
        this.pendingCount = 0;
        this.sessionId = 0;
        this.hostIndex = 0;
        this.retryCount = 0;
        this.ctMode = false;
        this.requestPending = false;
        this.fallbackMode = false;
    }

    /**
     * Get the active connections.
     * 
     * @return activeConnections.
     */
    static Vector getActiveConnections()
    {
        return activeConnections;
    }

    /**
     * Increment the counter.
     * 
     * @return counter before the increment.
     */
    static int nextCounter()
    {
        // Returns the value before incrementing: 0 on the first call after resetCounter.
        return counter++;
    }

    /**
     * Get the current counter value.
     * 
     * @return counter.
     */
    static int getCounter()
    {
        return counter;
    }

    /**
     * Reset the counter.
     * 
     * @return zero counter.
     */
    static int resetCounter()
    {
        counter = 0;

        return counter;
    }

    /**
     * Check if the current connection has timed out.
     * 
     * @param connection
     *            .
     * @return timedOut.
     */
    static boolean isTimedOut(final PollingConnection connection)
    {
        // are we past our timeout?
        long time = System.currentTimeMillis();
        boolean timedOut = false;
        // requestStart takes priority; zero in both fields means no timer runs and the result is
        // false.
        if (connection.requestStart > 0L)
        {
            // The connect phase limit is 30000 ms; the response wait limit below is 40000 ms.
            timedOut = (time - connection.requestStart) >= 30000L;
        }
        else if (connection.responseStart > 0L)
        {
            timedOut = (time - connection.responseStart) >= 40000L;
        }

        return timedOut;
    }

    /**
     * Check server connectivity status.
     * 
     * @param connection
     *            .
     */
    static void checkConnectivity(final PollingConnection connection)
    {
        // any failures counted yet?
        if (connection.failCount > 0)
        {
            // With failures counted and a listener present, the counters are cleared.
            if (connection.listener != null)
            {
                // clear
                connection.idleSince = 0L;
                connection.failCount = 0;
            }
        }
        else
        {
            // With no failures counted the connection is treated as dead, and ioFailed makes
            // handleError report event 4 or 5 instead of 2.
            connection.ioFailed = true;
            connection.handleError(new IOException());
        }
    }

    /**
     * Mark the idle sweeper as stopped.
     * 
     * @return threadStarted.
     */
    static boolean clearThreadStarted()
    {
        // Lets the next run() start a new sweeper; always returns false.
        threadStarted = false;

        return threadStarted;
    }
}
