/*
 * Base class for connections. open only records the provider name, port, address and path.
 * Subclasses supply the blocking mode, the sending of bytes and the flushing.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/*
 * Abstract connection holding the endpoint, path and header information
 */
abstract class Connection {
	String name;
	String address;
	String path;
	int port;
	Hashtable headers;
	boolean connected;
	static long lastActivity;
	static int sequence;

	void open(String provider, int port, String address, String path) {
		name = provider;
		this.port = port;
		this.address = address;
		this.path = path;
	}

	abstract void setBlocking(boolean b) throws IOException;

	abstract void send(byte[] arr) throws IOException;

	
	abstract void flush();
}
