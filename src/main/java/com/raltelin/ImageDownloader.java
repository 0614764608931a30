package com.raltelin;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import unnamed.BrowserController;
import unnamed.BrowserTreeScreen;
import unnamed.CameraCanvas;
import unnamed.ChatConfig;
import unnamed.CustomListUI;
import unnamed.ImageFetcher;
import unnamed.Markers;
import unnamed.MessageComposer;
import unnamed.Strings;

/**
 * This class manages the transfer of images and keeps track of the pending
 * requests.
 */
public final class ImageDownloader
{
	/**
	 * Maps the decimal string of counter to a Vector describing one request. release() sets this
	 * to null, so the methods that add entries recreate it first.
	 */
	private Hashtable pending = new Hashtable();

	/**
	 * Static, so keys stay unique across instances. It is incremented before each new key is made,
	 * so the first key is "1".
	 */
	private static int counter = 0;

	private CameraCanvas downloader;
	private CustomListUI dialog;

	/**
	 * Creates the dialog, initialises it and shows it
	 * 
	 * @param name first value passed to the dialog
	 * @param path second value passed to the dialog
	 * @param skin String
	 * @param size Integer value passed to the dialog
	 */
	public final void showDialog(Object name, Object path, String skin, int size)
	{
		dialog = new CustomListUI(this, (byte) 24);
		dialog.init(name, path, skin, size);
		UiController.instance.showScreen(dialog);
	}

	/**
	 * Shows the given screen, refreshing the sessions first for a browser tree
	 * screen
	 */
	public static void handleResult(Object obj)
	{
		// A MessageComposer never triggers a session refresh, even when it is also a
		// BrowserTreeScreen.
		if (!(obj instanceof MessageComposer) && obj instanceof BrowserTreeScreen)
		{
			UiController.instance.refreshSessions();
		}
		UiController.instance.showScreen(obj);
	}

	/**
	 * Handles a request of the kind given by the first argument
	 * 
	 * @param name Constant denoting the kind of request
	 * @param source Object
	 * @param cmd Object
	 * @param file Name of the file
	 * @param sizeCode Integer value
	 * @see Markers
	 */
	public final void handleCommand(Object name, Object source, Object cmd, String file, int sizeCode)
	{
		try
		{
			// A null kind is ignored. Kinds other than markerT and markerI do nothing, and any
			// exception is swallowed.
			if (name == null) return;
			else if (name.equals(Markers.markerT))
			{
				try
				{
					UiController.instance.showScreen(new BrowserController(this, cmd, file, source, sizeCode));
				}
				catch (Exception ce)
				{
				}

			}
			else if (name.equals(Markers.markerI))
			{
				try
				{
					if (ChatConfig.hasVideoSnapshot())
					{
						downloader = new CameraCanvas(this, (String) cmd, file, sizeCode);
						UiController.instance.showScreen(downloader);
						downloader.restart();
					}
					else
					{
						UiController.instance.showInfo(Strings.snapshotNotSupported);
						dialog.setBusy(false);
					}

				}
				catch (Exception e)
				{
				}

			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Releases any resources held by downloader
	 * 
	 * @param message the message to be displayed
	 */
	public final void closeWithMessage(String message)
	{
		try
		{
			downloader.releaseResources();
			downloader = null;
			dialog.setBusy(false);
			UiController.instance.showScreen(dialog);

		}
		catch (Exception e)
		{
			// Reached when downloader or dialog is null, so the sessions are refreshed instead of
			// the dialog being shown.
			UiController.instance.refreshSessions();
		}
		finally
		{
			// An empty message shows nothing. Any other message is shown whether or not the dialog
			// could be restored.
			if (!"".equals(message)) UiController.instance.showInfo(message);
		}

	}
	
	/**
	 * Shows a message in the ui-controller
	 * 
	 * @param s message
	 */
	public static void showMessage(String s)
	{
		UiController.instance.showInfo(s);
	}

	/**
	 * Shows a download screen for the given body
	 * 
	 * @param object object
	 * @param body body of message
	 * @param id Name of entity to be posted back
	 */
	public final void postData(Object object, byte[] body, String id)
	{
		try
		{
			UiController.instance.showScreen(new BrowserController(this, object, id, body));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Clears the busy state of the dialog
	 * 
	 * @param finished not used
	 */
	public final void updateDialog(boolean finished)
	{
		if (dialog != null) dialog.setBusy(false);
	}

	/**
	 * post result
	 * 
	 * @param object Object
	 */
	public final void postResult(Object object)
	{
		if (dialog != null) dialog.setBusy(false);
		if (object instanceof MessageComposer)
		{
			// The active window is updated before the composer is shown.
			UiController.instance.getActiveWindow().refresh();
		}
		
		UiController.instance.showScreen(object);
	}

	/**
	 * Registers a new request and shows a download screen for it
	 * 
	 * @param shortAddr Short name of user
	 * @param uid uid of the remote user
	 * @param moniker the name of the session
	 */
	public final void registerRequest(String shortAddr, String uid, String moniker)
	{
		counter++;
		// Slot order matters: finishDownload reads the moniker from index 3 and the uid from index
		// 4, then appends the body as index 5.
		Vector v = new Vector(5);
		v.addElement(null);
		v.addElement(shortAddr);
		v.addElement(null);
		v.addElement(moniker);
		v.addElement(uid);
		if (pending == null) { pending = new Hashtable(); } // done to support
		// reset
		pending.put(String.valueOf(counter), v);
		UiController.instance.showScreen(new BrowserController(this, null, String.valueOf(counter), null));

	}

	/**
	 * Stores the value with the pending request and starts fetching the image
	 * 
	 * @param body value appended to the pending request
	 * @param moniker key of the pending request
	 */
	public final void finishDownload(String body, String moniker)
	{
		try
		{
			// Returns without touching pending when either argument is null.
			if (body == null || moniker == null) return;
			Vector v = (Vector) pending.get(moniker);
			v.addElement(body);
			UiController.instance.onRetry();
			// The part after the last '/' is the file name, so "a/b/pic.jpg" gives "pic.jpg". With
			// no '/', lastIndexOf gives -1 and the whole string is kept.
			String fname = ((String) v.elementAt(3)).substring(((String) v.elementAt(3)).lastIndexOf('/') + 1);
			notifyListener(moniker, null, fname, (String) v.elementAt(4), 4, -1);
			new ImageFetcher(this).fetch((String) v.elementAt(3), fname, moniker);
		}
		catch (Exception ce)
		{
			ce.printStackTrace();
		}
	}

	/**
	 * Notifies the listener about the progress of a pending request
	 * 
	 * @param id key of the pending request
	 * @param progress progress value
	 */

	public final void updateState(String id, int progress)
	{
		// Progress of -1 maps to state 3, other progress below 100 to state 1, and 100 or more to
		// state 2. Ids no longer pending are ignored.
		int state = 1;
		if (progress == -1) state = 3;
		else if (progress < 100) state = 1;
		else state = 2;

		Vector v = pending == null ? null : (Vector) pending.get(id);
		if (v != null) notifyListener(id, (Image) v.elementAt(1), (String) v.elementAt(2), (String) v.elementAt(0),
				(short) state, progress);
	}

	/**
	 * Notifies the listener about the result and removes the pending request
	 * 
	 * @param id key of the pending request
	 * @param success whether the request succeeded
	 */
	public final void onResult(String id, boolean success)
	{
		if (pending == null) return;
		try
		{
			final Vector v = (Vector) pending.get(id);
			if (success)
			{
				if (v != null)
					notifyListener(id, (Image) v.elementAt(1), (String) v.elementAt(2), (String) v.elementAt(0), 2, 100);
				else
					notifyListener(id, null, "", "", 3, -1);
			}
			else if (v != null)
			{
				notifyListener(id, (Image) v.elementAt(1), (String) v.elementAt(2), (String) v.elementAt(0), 3, -1);
			}
		}
		finally
		{
			// Done in finally so the entry is dropped even if notifying throws.
			pending.remove(id);
		}
	}

	/**
	 * called by the image downloading thread when image is received
	 * 
	 * @param image bytes of image
	 * @param name name of this icon
	 * @param id the id
	 */
	public final void onImageReceived(byte[] image, String name, String id)
	{
		Vector v = pending == null ? null : (Vector) pending.get(id);
		if (v != null)
		{
			boolean success = false;
			// Index 5 is the value appended by finishDownload and is used as the target directory.
			// A null image counts as failure without writing anything.
			if (image != null) success = writeFile(null, image, name, (String) v.elementAt(5));

			if (success)
			{
				notifyListener(id, (Image) v.elementAt(2), name, (String) v.elementAt(4), 2, 100);
			}
			else
			{
				notifyListener(id, (Image) v.elementAt(2), name, (String) v.elementAt(4), 3, -1);
			}
			pending.remove(id);
		}
	}

	/**
	 * Registers a new request and hands the data to an image fetcher
	 * 
	 * @param file the filename
	 */
	public final void startDownload(Object source, byte[] body, String file, String from, Image image, int flag)
	{
		try
		{
			// Any previous capture's resources are released before a new transfer starts.
			if (downloader != null)
			{
				downloader.releaseResources();
			}
			downloader = null;

			counter++;
			// Layout here is file, image, sender, source. updateState and onResult read the image
			// from 1, the name from 2 and the dir from 0.
			Vector v = new Vector(5);
			v.addElement(file);
			v.addElement(image);
			v.addElement(from);
			v.addElement(source);
			if (pending == null) pending = new Hashtable();
			pending.put(String.valueOf(counter), v);

			UiController.instance.onRetry();
			notifyListener(String.valueOf(counter), image, from, file, 1, -1);
			new ImageFetcher(this).fetch(UiController.getVersion(), source, file, body, from, String.valueOf(counter), flag);
			file = null;
		}
		catch (Throwable t)
		{
			String message = Strings.uploadFailed;
			UiController.instance.showInfo(message);
			notifyListener(String.valueOf(counter), image, from, file, 3, -1);
			t.printStackTrace();
		}
	}

	/**
	 * Builds a name by inserting three digits before the extension. If anything fails,
	 * "MunduImg0.jpg" is returned unchanged.
	 */
	public static String createTempFileName()
	{

		String fname = "MunduImg0.jpg";
		try
		{
			Random r = new Random();
			String rand = String.valueOf(r.nextInt());
			// Skips the first character, which is '-' for negative values. For 123456 this gives
			// "234" and the name "MunduImg0234.jpg". Values shorter than four characters make
			// substring throw, so the default name is kept.
			String append = rand.substring(1, 4);
			StringBuffer buf = new StringBuffer(fname);
			int index = buf.toString().indexOf(".");
			buf.insert(index, append);
			fname = buf.toString();
		}
		catch (Exception e)
		{
		}
		return fname;
	}

	/**
	 * Writes the bytes to a file in the target directory, or in the images
	 * directory when no target directory is given
	 * 
	 * @param result bytes to be written
	 * @param imgname filename
	 * @param fromPath target dir
	 */
	public static boolean writeFile(BrowserController screen, byte[] result, String imgname, String fromPath)
	{
		try
		{
			StringBuffer buffer = new StringBuffer();
			// The directory is concatenated directly with the name, so it must be a file URL
			// ending in '/'.
			if (fromPath == null)
			{
				buffer.append(ChatConfig.getImagesPath()).append(imgname);
			}
			else
			{
				buffer.append(fromPath).append(imgname);
			}
			final String path = buffer.toString();
			FileConnection fc = (FileConnection) Connector.open(path);
			try
			{
				// An existing file is reused rather than recreated, and emptied before writing.
				if (!fc.exists()) fc.create();
				fc.setWritable(true);
				fc.truncate(0);
				DataOutputStream dos = fc.openDataOutputStream();
				try
				{
					dos.write(result);
					dos.flush();
				}
				finally
				{
					dos.close();
				}
			}
			finally
			{
				fc.close();
			}
			buffer = new StringBuffer();
			buffer.append(Strings.savedTo).append(path).append(".");
			if (screen != null) UiController.instance.showInfo(buffer.toString());
			else
			{
				UiController.instance.showInfo(buffer.toString());
			}
			return true;
		}
		catch (SecurityException e)
		{
			UiController.instance.showInfo(Strings.accessDenied);
			return false;
		}
		catch (Exception e)
		{
			String s = e.getMessage();
			if (s == null) s = "Error Unknown";
			UiController.instance.showInfo(Strings.saveErrorPrefix.concat(s));
			return false;
		}
	}

	/**
	 * Returns true/false based on whether its possible to write to a file at the
	 * specified path
	 * 
	 * @param path the path of the image
	 * @return boolean true/false
	 */
	public static boolean isWritable(String path)
	{
		try
		{
			// Any failure to open the path, including an unsupported URL, yields false.
			FileConnection fc = (FileConnection) Connector.open(path);
			try
			{
				return fc.canWrite();
			}
			finally
			{
				fc.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Passes the state of a request on to the ui-controller
	 * 
	 * @param id key of the request
	 * @param skin image of the item
	 * @param name name of the item
	 * @param dir directory or address of the item
	 * @param state state of the request
	 * @param progress progress value
	 */

	private static void notifyListener(final String id, final Image skin, final String name, final String dir,
			final int state, final int progress)
	{
		UiController.instance.showImage(id, skin, name, dir, state, progress);
	}

	/**
	 * Release any resources held
	 */
	public final void release()
	{
		try
		{
			// The fields are nulled in finally even if a release call throws. After this,
			// registerRequest and startDownload recreate pending.
			if (downloader != null) downloader.releaseResources();
			if (dialog != null) dialog.reset();
			if (pending != null) pending.clear();
		}
		finally
		{
			dialog = null;
			downloader = null;
			pending = null;
		}
	}
}
