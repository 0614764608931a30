/*
 * Background thread that reads a whole file, given as a full connection URL, into memory. It
 * passes the bytes, together with the owner's linked item, label, file name and mode, to the
 * host's startDownload. Files over 512000 bytes are refused with a message, and any exception
 * shows a read-error message.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.raltelin.ImageDownloader;

final class FileLoader extends Thread
{
	private final String path;
	private final String name;
	private final BrowserController owner;

	FileLoader(final BrowserController owner, final String path, final String fileName)
	{
		this.owner = owner;
		this.path = path;
		name = fileName;
	}
	
	public final void run()
	{
		FileConnection connection = null;
		
		try
		{
			connection = (FileConnection)Connector.open(path);
			
			// The limit is inclusive: a 512000-byte file is loaded, while a 512001-byte one is
			// refused.
			if (connection.fileSize() > 512000)
			{
				Thread.sleep(50);
				ImageDownloader.showMessage(Strings.fileTooLargeMessage);
			}
			else
			{
				// The array is sized from fileSize, and readFully either fills it completely or
				// throws.
				final byte[] data = new byte[(int)connection.fileSize()];
				final DataInputStream in = connection.openDataInputStream();
				try
				{
					in.readFully(data);
				}
				finally
				{
					in.close();
				}
			
				BrowserController.getHost(owner).startDownload(BrowserController.getLinked(owner), data, BrowserController.getLabel(owner), name, null, BrowserController.getMode(owner));
			}
			
			connection.close();
		}
		catch (final Exception e) {ImageDownloader.showMessage(Strings.fileReadError);}
		finally
		{
			if (connection != null)
			{
				try {connection.close();} catch (final Exception e) {}
			}
		}
	}
}
