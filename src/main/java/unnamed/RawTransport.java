/*
 * Tunnels the inherited socket transport through a SOCKS4 proxy. setBlocking opens a read-write
 * socket to the proxy, sizes its buffers, opens the streams and sends a CONNECT request for the
 * inherited address and port. It then reads the 8-byte reply through receive, which returns fixed
 * 8-byte reads until the proxy grants the request and the superclass's framing afterwards. Any
 * failure is rethrown unchecked.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class RawTransport extends SocketTransport
{
    private String proxyHost = "proxy.example";
    private int    proxyPort = 8775;
    /**
     * Stays false until a reply code of 90 is read; this flag switches receive from raw 8-byte
     * reads to the superclass.
     */
    private boolean socksGranted;

    final void setBlocking(boolean flag)
    {
        try
        {
            StringBuffer url = new StringBuffer();
            url.append("socket://").append(this.proxyHost).append(":").append(this.proxyPort);
            if(this.path != null && this.path.length() > 0)
                url.append(this.path);

            // Mode 3 is Connector.READ_WRITE.
            this.socket = (SocketConnection) Connector.open(url.toString(), 3);

            // Option 3 is the receive buffer size and option 4 the send buffer size, in bytes.
            this.socket.setSocketOption((byte) 3, 11092); // 2B54
            this.socket.setSocketOption((byte) 4, 4092); // 0FFC
            this.output = this.socket.openDataOutputStream();
            this.input = this.socket.openDataInputStream();
            RawTransport transport = this;
            // SOCKS4 CONNECT request: version, command, port, IPv4 address, empty user id
            byte[] request = new byte[9];
            request[0] = 4;
            request[1] = 1;
            // The port goes in big-endian order: 8080 (0x1F90) becomes 0x1F then 0x90.
            request[2] = (byte) (this.port >> 8);
            request[3] = (byte) this.port;
            byte[] ip = this.ipBytes();
            // The address must be a four-part dotted IPv4 literal; more parts make arraycopy
            // throw.
            System.arraycopy(ip, 0, request, 4, ip.length);
            request[8] = 0;
            super.send(request);

            byte[] reply;
            // A null or empty reply leaves socksGranted false without an exception. Otherwise any
            // code other than 90 throws.
            if((reply = transport.receive()) != null && reply.length > 0)
                switch(reply[1])
                {
                    case 90:
                        this.socksGranted = true;
                        break;
                    case 91:
                        throw new IOException("SOCKS4 request rejected or failed.");
                    case 92:
                        throw new IOException("SOCKS4 request rejected becasue SOCKS server cannot connect to identd on the client.");
                    case 93:
                        throw new IOException("SOCKS4 request rejected because the client program and identd report different user-ids.");
                    default:
                        throw new IOException("SOCKS4 unknown proxy response");
                }

            url.delete(0, url.length());
        }
        catch(Throwable thrown)
        {
            // IOExceptions from above leave this method unchecked, through the generic helper.
            throw RawTransport.<RuntimeException>rethrowUnchecked(thrown);
        }
    }

    final void flush()
    {
        this.proxyHost = null;
        super.flush();
    }

    final byte[] receive() throws IOException
    {
        if(this.socksGranted)
            return super.receive();
        else
        {
            // SOCKS4 reply is always eight bytes
            byte[] reply = new byte[8];
            this.input.readFully(reply, 0, 8);
            return reply;
        }
    }

    // Converts the dotted IPv4 address into its raw bytes
    private byte[] ipBytes()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int start = 0;
        int next;
        for(int dot = this.address.indexOf('.'); dot != -1; dot = this.address.indexOf('.', next))
        {
            stream.write(Integer.parseInt(this.address.substring(start, dot)));
            start = (next = dot + 1);
        }

        stream.write(Integer.parseInt(this.address.substring(start)));
        byte[] bytes = stream.toByteArray();

        try
        {
            stream.close();
        }
        catch(IOException e)
        {
        }

        return bytes;
    }

    // Lets checked exceptions pass through a method that does not declare them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
