/*
 * Socket-backed Connection that opens a TCP link from the inherited host name, port and path,
 * writes byte arrays and reads whatever data has arrived. send and receive use the streams that
 * setBlocking opens in its non-blocking branch. flush tears everything down and zeroes the
 * counters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

class SocketTransport extends Connection
{    
	SocketConnection socket;
	
	DataInputStream input;
	DataOutputStream output;
	
	private int sequence2;
	private int bytesIn;
	private int bytesOut;
	
	void setBlocking(final boolean isBlocking) throws IOException
	{
		if (name.toLowerCase().startsWith("socket://"))
			name = name.substring(name.indexOf("://") + 3);
		
		final StringBuffer url = new StringBuffer();
		url.append("socket://").append(name).append(":").append(port);
		
		if ((path != null) && (path.length() > 0))
			url.append(path);
		
		socket = (SocketConnection)Connector.open(url.toString(), Connector.READ_WRITE);
		
		// Buffer sizes and streams are set up only when isBlocking is false.
		if (!isBlocking)
		{
			socket.setSocketOption(SocketConnection.RCVBUF, 11092);
			socket.setSocketOption(SocketConnection.SNDBUF, 4092);
			
			output = socket.openDataOutputStream();
			input = socket.openDataInputStream();
		}
		
		connected = true;
		url.delete(0, url.length());
	}
	
	void flush()
	{
		try
		{
			// State is cleared before the close calls, so connected is already false even if a
			// close throws.
			connected = false;
			name = address = null;
			port = sequence2 = bytesIn = bytesOut = 0;
			
			if (headers != null)
			{
				headers.clear();
				headers = null;
			}
			
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
			if (input != null)
			{
				input.close();
				input = null;
			}
			if (output != null)
			{
				output.close();
				output = null;
			}
		}
		catch (final Exception e) {}
	}
	
	final void send(final byte[] data) throws IOException
	{       
		// Null or empty arrays are ignored; each other write is flushed and counted in both
		// bytesOut and sequence.
		if ((data != null) && (data.length > 0))
		{
			output.write(data);
			
			bytesOut += data.length;
			sequence += data.length;
			
			output.flush();
		}
	}
	
	byte[] receive() throws IOException 
	{
		byte[] bytes = null;

		int numBytes = input.available();            
		
		// With nothing buffered, read blocks for one byte and then takes whatever arrived behind
		// it; e.g. 0x41 followed by 5 available bytes gives a 6-byte array. End of stream with
		// nothing more returns null, and a lone byte returns a one-element array.
		if (numBytes == 0) 
		{
			int firstByte = input.read();
            numBytes = input.available();
            
            if (numBytes > 0) 
            {
                bytes = new byte[numBytes + 1]; 
                bytes[0] = (byte) firstByte;               
                
                int offset = 1;

                input.readFully(bytes, offset, numBytes);
            }
            else if (firstByte == -1) 
            	return null;
            else
            {
            	bytes = new byte[numBytes + 1]; 
            	bytes[0] = (byte) firstByte;                
            }
		}
		else
		{
			bytes = new byte[numBytes];            
            int offset = 0;

            input.readFully(bytes, offset, numBytes);
		}
		
		bytesIn += bytes.length;
		lastActivity += bytes.length;
		
		return bytes;        
	}
}
