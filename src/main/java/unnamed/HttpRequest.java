/*
 * HTTP transport over the MIDP HttpConnection. open parses the inherited name into host, port and
 * path and builds url, and send queues request bodies. sendRequest posts the oldest queued body,
 * or sends a GET when none is queued, and returns the response body. After each sendRequest the
 * connection is closed and url is cleared, so the next call rebuilds url from the stored parts.
 * flush resets all state for reuse, and setBlocking opens a connection ahead of time and can check
 * its status.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpRequest extends Connection {
	private HttpConnection connection;
	private String url;
	private Vector postChunks;
	private boolean secure;
	private Hashtable responseHeaders;
	private String errorMessage;
	/**
	 * Static, so it counts the body bytes posted by all instances together.
	 */
	private static int totalBytesSent;
	/**
	 * Counts consecutive 503 replies for the current request.
	 */
	private byte retries;
	int responseCode;

	HttpRequest() {
	}

	final void open(String path, int port, String ip, String uri) {
		super.open(path, port, ip, uri);
		int colon;
		if(this.name.toLowerCase().startsWith("http://")) {
			this.name = this.name.substring(this.name.indexOf("://") + 3);
		} else if(this.name.toLowerCase().startsWith("https://")) {
			this.secure = true;
			this.name = this.name.substring(this.name.indexOf("://") + 3);
		}

		colon = this.name.indexOf(":");
		int slash = this.name.indexOf("/");
		String tempUrl = this.name;
		if(slash != -1) {
			if(colon != -1) {
				// A colon after the first slash belongs to the path, so the port is left
				// unchanged.
				if(colon < slash) {
					this.name = this.name.substring(0, colon);
					this.port = Integer.parseInt(tempUrl.substring(colon + 1, slash));
				} else {
					this.name = this.name.substring(0, slash);
				}
			} else {
				this.name = this.name.substring(0, slash);
			}

			this.address = tempUrl.substring(slash);
		} else if(colon != -1) {
			this.name = this.name.substring(0, colon);
			this.port = Integer.parseInt(tempUrl.substring(colon + 1));
		}

		StringBuffer fullURL = new StringBuffer();
		if(!this.secure) {
			fullURL.append("http://");
		} else {
			fullURL.append("https://");
		}

		fullURL.append(this.name);
		// Only port 80 is left out of the URL.
		if(this.port != 80) {
			fullURL.append(":").append(this.port);
		}

		if(this.address != null && this.address.length() > 0) {
			if(!this.address.startsWith("/")) {
				fullURL.append("/");
			}

			fullURL.append(this.address);
		}

		if(this.path != null && this.path.length() > 0) {
			fullURL.append(this.path);
		}

		this.url = fullURL.toString();
		fullURL.delete(0, fullURL.length());
	}

	final void setBlocking(boolean checkResponse) {
		try {
			this.connection = (HttpConnection)Connector.open(this.url);
			if(checkResponse) {
				this.responseCode = this.connection.getResponseCode();
				// A status of 400 or more closes the connection and raises an IOException carrying
				// the server's message, and connected stays false.
				if(this.responseCode >= 400) {
					String message = this.connection.getResponseMessage();
					this.connection.close();
					this.connection = null;
					throw new IOException(message);
				}
			}

			this.connected = true;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	final void flush() {
		// Clears all request state; errors on close are ignored.
		this.connected = false;
		this.name = null;
		this.address = null;
		this.port = 0;
		this.url = null;
		if(this.connection != null) {
			try {
				this.connection.close();
				this.connection = null;
			} catch (Exception e) {}
		}

		if(this.postChunks != null) {
			this.postChunks.removeAllElements();
			this.postChunks = null;
		}

		if(this.responseHeaders != null) {
			this.responseHeaders.clear();
			this.responseHeaders = null;
		}

		if(this.responseHeaders != null) {
			this.responseHeaders.clear();
			this.responseHeaders = null;
		}

		this.secure = false;
		this.errorMessage = null;
		this.responseCode = 0;
	}

	final void send(byte[] data) {
		if(this.postChunks == null) {
			this.postChunks = new Vector(1, 1);
		}

		this.postChunks.addElement(data);
	}

	final byte[] sendRequest() {
		try {
			byte[] responseData = null;
			if(this.url == null) {
				// With no url and no queued body there is nothing to send, so null is returned.
				if(this.postChunks == null || this.postChunks.size() <= 0) {
					return null;
				}

				StringBuffer urlBuffer = new StringBuffer();
				if(this.secure) {
					urlBuffer.append("https://");
				} else {
					urlBuffer.append("http://");
				}

				urlBuffer.append(this.name);
				if(this.port != 80) {
					urlBuffer.append(":");
					urlBuffer.append(this.port);
				}

				if(this.address != null && this.address.length() > 0) {
					urlBuffer.append(this.address);
				}

				if(this.path != null && this.path.length() > 0) {
					urlBuffer.append(this.path);
				}

				this.url = urlBuffer.toString();
				urlBuffer.delete(0, urlBuffer.length());
			}

			if(this.connection == null) {
				this.connection = (HttpConnection) Connector.open(this.url);
			}

			// Headers are set before the method and body because HttpConnection accepts request
			// properties only before output is opened.
			if(this.headers != null && this.headers.size() > 0) {
				this.sendHeaders();
			}

			DataOutputStream dos;
			byte[] chunk = null;
			// Each request posts only the oldest queued chunk
			if(this.postChunks != null && this.postChunks.size() != 0) {
				this.connection.setRequestMethod("POST");
				dos = this.connection.openDataOutputStream();
				chunk = (byte[]) this.postChunks.firstElement();
				dos.write(chunk);
				this.postChunks.removeElementAt(0);
				// Both counters grow by the chunk length only after the write has succeeded.
				totalBytesSent += chunk.length;
				sequence += chunk.length;
				dos.close();
			} else {
				this.connection.setRequestMethod("GET");
			}

			this.responseCode = this.connection.getResponseCode();
			this.readResponseHeaders();
			if(this.responseCode == 200) {
				DataInputStream dis = this.connection.openDataInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int bufferRead;
				// The body is read one byte at a time until end of stream.
				while((bufferRead = dis.read()) != -1) {
					baos.write(bufferRead);
				}

				responseData = baos.toByteArray();
				// Headers are dropped after a 200 reply so they are sent only once.
				if(this.headers != null) {
					this.headers.clear();
					this.headers = null;
				}

				baos.close();
				dis.close();
			} else if(this.responseCode == 503) {
				// Service unavailable: retry up to three times
				++this.retries;
				if(this.retries <= 3) {
					// The chunk goes back to the head of the queue so order is kept. The recursive
					// result is returned directly, so this frame does no more cleanup. In all, at
					// most four attempts are made.
					if(chunk != null) {
						this.postChunks.insertElementAt(chunk, 0);
					}
					this.connection.close();
					this.connection = null;
					return this.sendRequest();
				} else {
					this.retries = 0;
					this.errorMessage = this.connection.getResponseMessage();
				}
			} else {
				// Any other status returns null, and getErrorMessage then gives the server's
				// message.
				this.errorMessage = this.connection.getResponseMessage();
			}

			// url is cleared so the next call rebuilds it from name, port, address and path.
			this.retries = 0;
			this.connection.close();
			this.connection = null;
			this.url = null;
			return responseData;

		} catch (Throwable t) {
			// On any failure the connection is closed quietly and the error is rethrown unchanged.
			if(this.connection != null) {
				try {
					this.connection.close();
				} catch (Exception e) {}
				this.connection = null;
			}
			throw rethrow(t);
		}
	}

	final String getErrorMessage() {
		return this.errorMessage;
	}

	private void sendHeaders() throws IOException {
		// Copies every entry of the inherited headers table into request properties.
		Enumeration headerKeys = this.headers.keys();

		while(headerKeys.hasMoreElements()) {
			String key = (String)headerKeys.nextElement();
			String value = (String)this.headers.get(key);
			this.connection.setRequestProperty(key, value);
		}

	}

	private void readResponseHeaders() throws IOException {
		if(this.responseHeaders != null) {
			if(this.responseHeaders.size() > 0) {
				this.responseHeaders.clear();
			}
		} else {
			this.responseHeaders = new Hashtable();
		}

		int index = 0;

		// Keys are lower-cased so lookups do not depend on the server's casing. The loop stops at
		// the first index with no key, and a repeated key keeps its last value.
		for(String key = this.connection.getHeaderFieldKey(index); key != null; key = this.connection.getHeaderFieldKey(++index)) {
			this.responseHeaders.put(key.toLowerCase(), this.connection.getHeaderField(index));
		}

	}

	final void setSecure() {
		this.secure = true;
	}

	/**
	 * The generic cast lets a checked Throwable leave without a throws clause, and the return type
	 * lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
