package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.raltelin.ImageDownloader;
import com.raltelin.UiController;

/**
 * Moves one photo or file to or from the file host at LICENSE_IPADDRESS, on its own thread.
 * Upload: POST http://<host>/upload?DSTK=<device key>&name=<file name> with the raw bytes as body;
 * a 200 reply carries the link as its body, http://<host>/files/<file name>. Download: GET of a
 * received link. The result goes back as event 40 (upload) or 39 (download); null means failure.
 */
public final class ImageFetcher extends Thread
{
	private final ImageDownloader owner;
	private String url;
	private String fileName;
	private String requestId;
	private Object serviceKey;
	private String recipient;
	private byte[] data;
	private int mode;

	public ImageFetcher(ImageDownloader owner)
	{
		this.owner = owner;
	}

	/**
	 * Downloads the link and posts event 39 {bytes, fileName, requestId}.
	 */
	public final void fetch(String url, String fileName, String requestId)
	{
		this.url = url;
		this.fileName = fileName;
		this.requestId = requestId;
		start();
	}

	/**
	 * Uploads the data and posts event 40 {link, fileName, recipient, serviceKey, requestId, mode}.
	 */
	public final void fetch(String deviceKey, Object serviceKey, String recipient, byte[] data, String fileName,
			String requestId, int mode)
	{
		this.url = "http://" + Endpoints.defaultHost + "/upload?DSTK=" + StringUtil.urlEncode(deviceKey) + "&name="
				+ StringUtil.urlEncode(fileName);
		this.serviceKey = serviceKey;
		this.recipient = recipient;
		this.data = data;
		this.fileName = fileName;
		this.requestId = requestId;
		this.mode = mode;
		start();
	}

	public final void run()
	{
		HttpConnection connection = null;
		byte[] result = null;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			if (data != null)
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.openOutputStream();
				for (int i = 0; i < data.length; i += 4096)
				{
					out.write(data, i, Math.min(4096, data.length - i));
					owner.updateState(requestId, i * 100 / data.length);
				}
				out.close();
			}
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				InputStream in = connection.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, n);
				}
				in.close();
				result = bytes.toByteArray();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null) connection.close();
			}
			catch (Exception e)
			{
			}
		}
		if (data != null)
		{
			String link = result == null ? null : new String(result).trim();
			UiController.instance.postEvent((byte) 40, new Object[] { link, fileName, recipient, serviceKey, requestId,
					new Integer(mode) });
		}
		else
		{
			UiController.instance.postEvent((byte) 39, new Object[] { result, fileName, requestId });
		}
	}
}
