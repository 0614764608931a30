/*
 * Shows checkable account items in one of two modes and acts on the chosen menu entry. Mode 0
 * lists service types from the login manager, each pre-checked by its auto-login flag, for logging
 * in. Mode 1 lists logged-in sessions so the user can pick which ones to act on. setMode must run
 * before menu messages arrive, because it fills the parallel keys, items and selected arrays that
 * onMessage reads by position. release drops all of these references.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.raltelin.LoginManager;
import com.raltelin.UiController;

public final class SelectionScreen extends ItemContainer implements MessageHandler
{
	private LoginManager loginManager;
	/**
	 * keys, items and selected are parallel arrays: index i in each refers to the same service or
	 * session.
	 */
	private String[] keys;
	private CheckItem[] items;
	private int count;
	private int mode;
	private boolean[] selected;
	private String title;
	private Object pending;

	/**
	 * MODE_MENU matches the mode 0 branches and MODE_LIST the other branches.
	 */
	public static int MODE_MENU = 0;
	public static int MODE_LIST = 1;

	public SelectionScreen(LoginManager loginManager)
	{
		this.loginManager = loginManager;
		menu = new ScrollMenu(null);
	}

	private void buildMenu()
	{
		menu.clearEntries();
		if(mode == 0)
		{
			menu.addEntry(Strings.SELECT);
			menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
			menu.addEntry(Strings.LOGOUT);
			// Back is offered in mode 0 only while something is pending.
			if(pending != null)
				menu.addEntry(Strings.BACK);
			menu.addEntry(Strings.LOGIN);
		}
		else
		{
			menu.clearEntries();
			// All appears only when there is more than one item.
			if(items.length > 1)
			{
				menu.addEntry(Strings.ALL);
				menu.addEntry(Strings.BACK);
				menu. addEntry(Strings.DONE);
			}
			else
			{
				menu.addEntry(Strings.DONE);
				menu.addEntry(Strings.BACK);
			}
		}
		attach(menu, this);
	}

	public final void setMode(int mode)
	{
		this.mode = mode;

		if(mode == 0)
		{
			Hashtable types = loginManager.copyServiceTypes();
			Enumeration typeKeys = types.keys();
			// The table's size sets count, and the key enumeration is read count times, so entry
			// i's type becomes keys[i] and its value the item's title.
			count = types.size();

			String[] titles = new String[count];
			Image[] images = new Image[count];

			items = new CheckItem[count];
			selected = new boolean[count];
			keys = new String[count];

			for(int i = 0; i < count; i++)
			{
				Object type = typeKeys.nextElement();
				Object key = types.get(type);
				keys[i] = type.toString();
				titles[i] = key.toString();
				images[i] = ChatConfig.getProtocolIcon(type);
				items[i] = new CheckItem(titles[i]);
				items[i].setCheckIcon(images[i]);
				// Each item starts checked if the login manager marks its type for auto-login.
				selected[i] = loginManager.isAutoLogin(type);
				items[i].setPressed(selected[i]);
			}
			title = Strings.DEFAULT_TITLE;
			showItems();
			buildMenu();
		}
		else
		{
			try
			{
				Vector sessionIDs = loginManager.getLoggedInServices();
				count = sessionIDs.size();
				items = new CheckItem[count];
				selected = new boolean[count];
				keys = new String[count];

				for(int j = 0; j < count; j++)
				{
					String sessionID = sessionIDs.elementAt(j).toString();
					// Session "M" is titled by its status text and every other session by its
					// nickname; selected stays all false until Done runs.
					String title = sessionID.equals("M") ? UiController.instance.getStatusText(sessionID) : UiController.instance.getNickname(sessionID);
					keys[j] = sessionIDs.elementAt(j).toString();
					Image image = ChatConfig.getProtocolIcon(sessionIDs.elementAt(j).toString());
					items[j] = new CheckItem(title);
					items[j].setCheckIcon(image);
				}
				showItems();
				buildMenu();
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	public final int getMode()
	{
		return mode;
	}

	private void showItems()
	{
		try
		{
			clearItems();
			if(mode == 0)
				setTitle(Strings.TITLE_ALL);
			else
				setTitle(Strings.TITLE_SELECT);
			for(int i = 0; i < items.length; i++)
				addItem(items[i]);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	public final void setPending(Object pending)
	{
		this.pending = pending;
		buildMenu();
	}

	public final void onKeyPressed(int code)
	{
		// on Sony devices key code -11 acts as the back key
		if(ChatConfig.platform.startsWith("sony") && code == -11)
			if((mode == SelectionScreen.MODE_LIST) || pending != null)
				onMessage((byte)1, Strings.BACK, (byte)0, null);
	}

	private static void showMessage(String str)
	{
		// Clears the busy indicator before showing the message.
		UiController.mainCanvas.setBusy(false);
		UiController.instance.showInfo(str);
	}

	public final void onMessage(byte event, String text, byte unused, Vector param)
	{
		try
		{
			if(event != 1)
				return;
			if(mode != 0)
			{
				int itemCount = items.length;
				if(text.equals(Strings.DONE))
				{
					Vector sessionIDs = new Vector();
					for(int i = 0; i < itemCount; i++)
					{
						// Done copies the checkbox states into selected and collects the checked
						// keys.
						selected[i] = items[i].isPressed();
						if(selected[i])
							sessionIDs.addElement(keys[i]);
					}
					int checkedCount = sessionIDs.size();
					if(checkedCount > 0)
					{
						// If every item is checked and there are at least two, one notification
						// covers them all; otherwise, for example 2 of 3 checked, the chosen
						// sessions are shown as a list.
						if(checkedCount == itemCount && checkedCount != 1)
							LoginManager.sendNotification(sessionIDs);
						else
							loginManager.showServiceList(sessionIDs);
					}
					else
						showMessage(Strings.NONE_SELECTED);
				}
				else if(text.equals(Strings.BACK))
					UiController.instance.refreshSessions();
				else if(text.equals(Strings.ALL))
				{
					Vector sessionIDs = new Vector();
					int total = items.length;
					for(int i = 0; i < total; i++)
						sessionIDs.addElement(keys[i]);
					LoginManager.sendNotification(sessionIDs);
				}
			}
			else
			{
				Vector sessionIDs = new Vector();
				Vector allSessionIDs = new Vector();
				if(text.equals(Strings.LOGIN))
				{
					int accountCount = ChatConfig.accounts.size();
					// Configured accounts that are not listed here count toward the limit. For
					// example, 6 accounts with 4 listed leaves 2 unlisted, so at most 2 may be
					// checked.
					int unlistedCount = accountCount - count;
					int checkedCount = 0;

					for(int i = 0; i < count; i++)
					{
						// Every listed key goes into allSessionIDs; unchecked items also have
						// their stored login cleared.
						allSessionIDs.addElement(keys[i]);
						if(items[i].isPressed())
						{
							sessionIDs.addElement(keys[i]);
							checkedCount++;
						}
						else
							loginManager.clearStoredLogin(keys[i]);
					}
					// at most four accounts may be used at once
					if(checkedCount + unlistedCount > 4)
						showMessage(title);
					else
					{
						if(checkedCount == 0)
							showMessage(Strings.NO_ACCOUNT);
						else
						{
							UiController.mainCanvas.setBusy(true);
							loginManager.updateServices(sessionIDs, allSessionIDs);
						}
					}
				}
				else if(text.equals(Strings.BACK))
				{
					pending = null;
					loginManager.clearUnconnected();
				}
				else if(text.equals(Strings.SELECT))
				{
					// Select starts a batch login for the checked keys without the account limit
					// check that Login applies.
					int checkedCount = 0;
					for(int i = 0; i < count; i++)
					{
						if(items[i].isPressed())
						{
							sessionIDs.addElement(keys[i]);
							checkedCount++;
						}
						else
							loginManager.clearStoredLogin(keys[i]);
					}
					if(checkedCount != 0)
						loginManager.startBatchLogin(sessionIDs);
					else
						showMessage(Strings.NO_SELECTION);
				}
				else if(text.equals(Strings.LOGOUT))
					UiController.instance.showEvent((byte)12, (Object)null, (Vector)null);
				else if(text.equals(Strings.APP_NAME + " " + Strings.getVersion()))
					UiController.instance.showChatScreen(this, null, (byte)29);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Only the checkboxes change; selected is updated when Done is processed.
	 */
	public final void selectAll()
	{
		int itemCount = items.length;
		for(int i = 0; i < itemCount; i++)
			items[i].setPressed(true);
	}

	/**
	 * Drops every reference after destroying the container. The login manager is among them, so
	 * setMode cannot rebuild the screen afterwards.
	 */
	public final void release()
	{
		loginManager = null;
		keys = null;
		selected = null;
		destroy();
		if(items != null)
		{
			int count = items.length;
			for(int i = 0; i < count; i++)
				items[i] = null;
		}
		items = null;
		title = null;
		pending = null;
	}
}
