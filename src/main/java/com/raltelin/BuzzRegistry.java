package com.raltelin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BooleanHolder;
import unnamed.HistoryState;
import unnamed.ChatConfig;
import unnamed.Endpoints;
import unnamed.ItemContainer;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.MessageComposer;
import unnamed.Strings;
import unnamed.UiConstants;

/**
 * Purpose: Coordinates item states for connection records, owners lists, etc.<br>
 * Description: Used as a registry for all HistoryStates with methods to coordinate and interact in a unified manner with <br>
 * 	the UiController.<br>
 * @see UiController
 * @see HistoryState
 */
public final class BuzzRegistry {
	
	/**
	 * Hashtable of all HistoryStates using itemName/sourceObject as a key to reference them in the table
	 */
	private Hashtable items;
	/**
	 * Hashtable mapping each source object to a Vector of the item names registered for it
	 */
	private Hashtable owners;
	/**
	 * Hashtable of per-source flags; a set flag triggers a resume event on the next incoming message of that source
	 */
	private Hashtable flags;
	
	/**
	 * Constructor: Initializes the tables used by this registry
	 **/
	BuzzRegistry () {
		items = new Hashtable ();
		owners = new Hashtable ();
		flags = new Hashtable ();
		
		flags.put ("M", BooleanHolder.TRUE);
		flags.put ("G", BooleanHolder.TRUE);
		flags.put ("Y", BooleanHolder.TRUE);
		flags.put ("H", BooleanHolder.TRUE);
		flags.put ("A", BooleanHolder.TRUE);
		flags.put ("I", BooleanHolder.TRUE);
	}

	/**
	 * Accessor: Adds an entry to the items Hashtable and sets it up
	 * @param item The item to add as a MenuItem object to the items Hashtable
	 */
	public final void addEntry (MenuItem item) {
		// Adding an item that is already registered reuses its state, so repeated calls never
		// create a second entry; both paths then reset readiness and reload.
		if (item == null) return;
		
		try {
			HistoryState state = null;
			String key = item.name + ":" + item.userData;
			
			if (items.containsKey (key)) {
				state = (HistoryState) items.get (key);
			} else {
				//set the owner in the registry
				addOwner (item.name, item.userData.toString ());
				
				state = new HistoryState ();
				items.put (key, state);
				state.setSource (UiController.instance.getNickname (item.userData), item.name, item.userData, item.label);
				state.setMode (item.status);
			}
			state.clearReady (false);
			state.load (this, 0);
		} catch (Exception e) {}
	}
	
	/**
	 * Accessor: Updates an entry
	 * @param item The item whose entry in the items Hashtable is updated
	 */
	public final void updateEntry (MenuItem item) {
		try {
			String key = item.name + ":" + item.userData;
			
			if (items.containsKey (key)) {
				HistoryState state = (HistoryState) items.get (key);
				state.setFilter (item.label);
				// The view is redrawn only when the composer is showing and its active window is
				// this entry; otherwise the new filter shows on the next display.
				if (UiController.getCurrentScreen () instanceof MessageComposer && UiController.instance.getActiveWindow ().equals (state)) state.refresh ();
			}
		} catch (Exception e) {e.printStackTrace ();}
	}

	final void suppress (Object owner) {
		try {
			Enumeration values = items.elements ();
			while (values.hasMoreElements ()) {
				HistoryState state = (HistoryState) values.nextElement ();
				// Entries are matched by their source object, but the flag below is keyed by the
				// owner's string form.
				if (state.getSource ().equals (owner)) {
					// On the composer screen only the entry being shown is disposed, which also
					// stores its value and refreshes sessions. On any other screen every entry of
					// the owner is cleared without storing.
					if (UiController.getCurrentScreen () instanceof MessageComposer) {
						if (state.isCurrent ()) disposeEntry (state.getBaseTitle (), state.getSource ());
					} else clearEntry (state.getBaseTitle (), state.getSource ());
				}
			}
			// Flags may have been set to null when the last flag was used in showLink, so the
			// table is recreated before use.
			if (flags == null) flags = new Hashtable (1);
			// The set flag makes the next incoming message from this owner post a resume event and
			// an alert.
			flags.put (owner.toString (), BooleanHolder.TRUE);
		} catch (Exception e) {e.printStackTrace ();}
	}
	
	/**
	 * Accessor: Finds a HistoryState entry in the items Hashtable
	 * @param itemName The protocol item name for the item
	 * @param owner The source object for the entry
	 * @return The HistoryState entry
	 */
	final HistoryState findEntry (String itemName, Object owner) {
		//construct a key from the item name and the item owner
		String _key = itemName + ":" + owner.toString ();
		//check if the key of the item exists
		if (items.containsKey (_key)) return (HistoryState) items.get (_key);
		else return null;
	}

	/**
	 * Primitive: Renders a line into a HistoryState entry and posts a display event
	 * 
	 * @param item The protocol item name for the entry
	 * @param col The source object for the entry
	 * @param data The text to render
	 */
	private void renderEntry (String item, Object col, String data, boolean context, boolean resize, boolean mute, String color) {
		try {
			HistoryState state = findEntry (item, col);
			// A buzz is always drawn in red with no sender prefix, whatever color was passed.
			if (data.equals (Strings.buzzText)) {
				state.runQuery (Strings.buzzText, true, false, false, "FF0000", false);
			} else {
				String nick = UiController.instance.getNickname (col);
				// Only the part before '@' is shown, so "name@host" becomes "name".
				if (nick.indexOf ("@") != -1) nick = nick.substring (0, nick.indexOf ('@'));
				state.runQuery (nick + UiConstants.bulletText + data, context, resize, mute, color, false);
			}
			// Event 45 carries the booleans as BooleanHolder constants, since the Object array
			// cannot hold primitives. If no entry exists, the exception is swallowed and neither
			// the line nor the event appears.
			UiController.instance.postEvent ((byte) 45, new Object[] {col, item, data, context ? BooleanHolder.TRUE : BooleanHolder.FALSE, resize ? BooleanHolder.TRUE : BooleanHolder.FALSE, mute ? BooleanHolder.TRUE : BooleanHolder.FALSE, color});
		} catch (Exception e) {
		}
	}
	
	private void renderDx (MenuItem item, String data, boolean context, boolean resize, boolean mute, String color) {
		if (item == null) return;
		
		try {
			HistoryState state = findEntry (item.name, item.userData);
			// A blocked item shows the blocked notice and returns before event 45 is posted, so
			// nothing is sent for it.
			if (item != null && item.handled == true) {
				state.runQuery (Strings.blockedText, true, false, false, "FF0000", false);
				return;
			} else if (data.equals (Strings.buzzText)) {
				state.runQuery (Strings.buzzText, true, false, false, "FF0000", false);
				
			} else {
				String nick = UiController.instance.getNickname (item.userData);
				if (nick.indexOf ("@") != -1) nick = nick.substring (0, nick.indexOf ('@'));
				state.runQuery (nick + UiConstants.bulletText + data, context, resize, mute, color, false);
			}
			
			UiController.instance.postEvent ((byte) 45, new Object[] {item.userData, item.name, data, context ? BooleanHolder.TRUE : BooleanHolder.FALSE, resize ? BooleanHolder.TRUE : BooleanHolder.FALSE, mute ? BooleanHolder.TRUE : BooleanHolder.FALSE, color});
		} catch (Exception e) {
		}
	}

	/**
	 * Accessor: Adds a message to the buzz state and variably configures the UI based on current screen states<br>
	 * 
	 * @param owner The source object for the message
	 * @param itemName The protocol item name for the item
	 * @param data The message text
	 * @param color The text color as a hex string
	 * @param notify Whether the text should also be shown on the main canvas
	 */
	public final synchronized void showMessage (Object owner, String itemName, String data, boolean context, boolean resize, boolean mute, String color, boolean notify) {
		String _key = itemName + ":" + owner.toString ();
		MenuItem item = UiController.instance.findEntry (owner, itemName);
		try {
			String displayName = null;
			if (item == null) displayName = itemName;
			else displayName = item.label;
			// A blank display name ends the call before any entry is registered.
			if (displayName == null || displayName.trim ().equals ("")) return;
			
			if (data.indexOf (Endpoints.defaultHost) >= 0) {
				Vector _tmp = new Vector ();
				_tmp.addElement (itemName);
				_tmp.addElement (displayName);
				_tmp.addElement (data.trim ());
				// The file name is the text after the last '/'. In "x/files/a.txt" that gives
				// "a.txt"; with no '/', lastIndexOf gives -1, so the whole message is used.
				_tmp.addElement (data.substring (data.lastIndexOf ('/') + 1));
				UiController.instance.showEvent ((byte) 7, owner, _tmp);
				UiController.instance.notifyEvent (null, null, (byte) 17);
				return;
			} else {
				HistoryState state = null;
				UiController.instance.addItem (item);
				// Carriage returns become spaces, and the buzz test trims the text, so " buzz\r"
				// still counts as a buzz.
				StringBuffer edited = new StringBuffer (data.replace ('\r', ' '));

				if (items.containsKey (_key)) {
					state = (HistoryState) items.get (_key);
					
					if (edited.toString ().trim ().equals (Strings.buzzText)) state.runQuery (Strings.buzzText, true, false, false, "FF0000", true);
					else {
						String nick = itemName;
						if (nick.indexOf ("@") != -1) nick = nick.substring (0, nick.indexOf ('@'));
						
						state.runQuery (state.getFilter () + UiConstants.separatorText + edited.toString (), context, resize, mute, color, true);
					} 
					// Main-canvas text appears only when notify is set, the main screen is hidden,
					// there is no about-screen container and the screen is not a MenuScreen. On
					// the composer it also requires that this entry is not the one being shown.
					if (!UiController.instance.isMainVisible () && notify) {
						ItemContainer container = (ItemContainer) UiController.instance.getAboutScreen ();

						if (UiController.getCurrentScreen () instanceof MessageComposer) {
							// owner.toString() gives the same key as owner, because a String's
							// toString returns the string itself.
							HistoryState ownerState = findEntry (itemName, owner.toString ());
							if (!ownerState.isCurrent ()) {
								if (state.getFilter () != null && container == null) {
									if (!(UiController.getCurrentScreen () instanceof MenuScreen)) UiController.mainCanvas.appendText (new StringBuffer ().append (state.getFilter ()).toString ());
								}
							} 
						} else {
							if (state.getFilter () != null && container == null) {
								if (!(UiController.getCurrentScreen () instanceof MenuScreen)) UiController.mainCanvas.appendText (new StringBuffer ().append (state.getFilter ()).toString ());
							}
						}
					}
				} else {
					Vector _tmp = new Vector ();
					String tmp = null;
					if (item != null) tmp = item.label;
					else tmp = itemName;
					
					_tmp.addElement (itemName);
					_tmp.addElement (tmp);
					
					state = new HistoryState ();
					
					items.put (_key, state);
					
					state.setSource (UiController.instance.getNickname (owner), itemName, owner, tmp);
					if (!UiController.instance.isMainVisible ()) {
						// The new-entry event is shown only while the main screen is hidden.
						UiController.instance.showEvent ((byte) 3, owner, _tmp);
					}
					
					if (item != null) state.setMode (item.status);
					if (edited.toString ().trim ().equals (Strings.buzzText)) {
						state.runQuery (Strings.buzzText, true, false, false, "FF0000", true);
						UiController.instance.notifyEvent (null, null, (byte) 16);
					} else {
						if (item == null) {
							String nick = itemName;
							if (nick.indexOf ("@") != -1) nick = nick.substring (0, nick.indexOf ('@'));
							
							state.runQuery (tmp + UiConstants.separatorText + edited.toString (), context, resize, mute, color, true);
						} else state.runQuery (item.label + UiConstants.separatorText + edited.toString (), context, resize, mute, color, true);
					}
					// The owner is listed only after the new state is stored and filled.
					addOwner (itemName, owner);
				}
				
				// No alert is raised while the main canvas is in state 4.
				if (UiController.mainCanvas.getAlertType () != 4) UiController.instance.handleAlert (owner, edited.toString (), itemName);
				
				UiController.instance.refreshSession ();
			}
		} catch (Exception e) {e.printStackTrace ();}
	}
	
	public final synchronized void appendText (String data, String itemName, boolean context, boolean resize, boolean mute, String color, Object owner) {
		String _key = itemName + ":" + owner.toString ();
		
		try {
			HistoryState state = (HistoryState) items.get (_key);
			// If no entry exists for the key, the exception is swallowed and the text is dropped.
			state.runQuery (data, context, resize, mute, color, true);
		} catch (Exception e) {}
	}
	
	/**
	 * Primitive: Registers an entry for an incoming message if needed and shows the message.<br>
	 * Messages pointing to the file host are handed off as file events instead.
	 * 
	 * @param owner The source object for the message
	 * @param itemName The protocol item name for the item
	 * @param data The message text
	 * @param color The text color as a hex string
	 */
	public final void showLink (Object owner, String itemName, String data, boolean context, boolean resize, boolean mute, String color) {		
		HistoryState state = null;
		MenuItem item  = UiController.instance.findEntry (owner, itemName);
		try {
			// Links to the user's own http host are passed on as file events, with the same four
			// fields as in showMessage.
			if (data.indexOf ("http://" + ChatConfig.username) >= 0) {
				String displayName = null;
				Vector _tmp = new Vector ();
				displayName = (item != null) ? item.label : itemName;
				_tmp.addElement (itemName);
				_tmp.addElement (displayName);
				_tmp.addElement (data.trim ());
				_tmp.addElement (data.substring (data.lastIndexOf ('/') + 1));
				UiController.instance.showEvent ((byte) 7, owner, _tmp);
				UiController.instance.notifyEvent (null, null, (byte) 17);
			} else {
				String _key = itemName + ":" + owner.toString ();
				// The entry is registered here, so showMessage finds the key and skips its own
				// new-entry setup.
				if (items.containsKey (_key) == false) {
					state = new HistoryState ();
					items.put (_key, state);
					if (item != null) {
						state.setSource (UiController.instance.getNickname (owner), itemName, owner, item.label);
						state.setMode (item.status);
					} else state.setSource (UiController.instance.getNickname (owner), itemName, owner, itemName);
					addOwner (itemName, owner);
				}
				// Each set flag fires once: it is removed on use, and the table is set to null
				// once it is empty.
				if (flags != null && flags.get (owner.toString ()) != null && ((BooleanHolder) flags.get (owner.toString ())).getValue () == true) {
					flags.remove (owner.toString ());
					if (flags.size () == 0) flags = null;
					UiController.instance.showEvent ((byte) 4, null, null);
					UiController.instance.handleAlert (owner, data, itemName);
				}
				UiController.instance.addItem (item);
				// notify is false, so messages shown this way never add text to the main canvas.
				showMessage (owner, itemName, data, context, resize, mute, color, false);
			}
		} catch (Exception e) {e.printStackTrace ();}
	}
	
	public final synchronized void setState (Object owner, String itemName, byte state) {
		HistoryState msn = null;
		String _key = itemName + ":" + owner.toString ();
		if (items.containsKey (_key)) {
			msn = (HistoryState) items.get (_key);
			// The mode is written only when it differs from the current one.
			if (msn.getMode () != state) {
				msn.setMode (state);
			}
		}
	}
	
	public final void showStyled (Object owner, String itemName, String data, boolean context, boolean resize, boolean mute, String color) {
		String _key = itemName + ":" + owner.toString ();
		HistoryState state = (HistoryState) items.get (_key);
		MenuItem item = UiController.instance.findEntry (owner, itemName);
		
		// An empty message ends the call before anything is shown or sent.
		if (data.equals ("")) return;
		
		try {
			if (ChatConfig.isNotMsn (owner) == false) {
				byte mode = 3;
				if (item != null) {
					mode = item.status;
				} else if (UiController.instance.isOnline (owner, itemName)) {
					mode = 3;
				}
				if (mode == 3) {
					state.runQuery (Strings.offlineNoticeText.concat (ChatConfig.getProtocolName (owner)), false, false, false, "FF0000", false);
					return;
				}
			}
		} catch (Exception e) {}
		// The entry must already exist; a missing key throws NullPointerException here, outside
		// the try.
		if (state.isDirty () == false) {
			String nick = UiController.instance.getNickname (owner);
			if (nick.indexOf ("@") != -1) nick = nick.substring (0, nick.indexOf ('@'));
			state.runQuery (nick + UiConstants.bulletText + data, context, resize, mute, color, false);
			
			// Only the first message of an entry posts the status-prefixed text. After markDirty,
			// later messages go through renderDx or renderEntry.
			String status = ChatConfig.statusMessage.concat (data);
			
			UiController.instance.postEvent ((byte) 45, new Object[] {owner, itemName, status, context ? BooleanHolder.TRUE : BooleanHolder.FALSE, resize ? BooleanHolder.TRUE : BooleanHolder.FALSE, mute ? BooleanHolder.TRUE : BooleanHolder.FALSE, color});

			state.markDirty (true);
		} else {
			if (item != null) {
				// A known item goes through renderDx so that its blocked flag is honoured.
				renderDx (item, data, context, resize, mute, color);
			} else {
				renderEntry (itemName, owner, data, context, resize, mute, color);
			}
		}
	}
	
	/**
	 * Purge: Deletes an entry, clearing its HistoryState and removing it from the items Hashtable
	 * 
	 * @param protocolItemName The protocol item name for the entry
	 * @param owner The source object for the entry
	 */
	public final void disposeEntry (String protocolItemName, Object owner) {
		String _key = protocolItemName + ":" + owner.toString ();
		
		try {
			if (items.containsKey (_key)) {
				HistoryState msn = (HistoryState) items.get (_key);
				msn.clear ();
				items.remove (_key);
				
				removeOwner (protocolItemName, owner);
				// Unlike clearEntry, disposing stores the entry's value.
				UiController.instance.storeValue (protocolItemName, owner);
			}
		} catch (Exception e) {}
		
		// Sessions are refreshed even when no entry matched the key.
		UiController.instance.refreshSessions ();
	}
	
	/**
	 * Purge: Removes an entry from the items Hashtable without clearing its HistoryState
	 * 
	 * @param protocolItemName The protocol item name for the entry
	 * @param owner The source object for the entry
	 */
	public final void removeEntry (String protocolItemName, Object owner) {
		String _key = protocolItemName + ":" + owner.toString ();
		
		if (items.containsKey (_key)) {
			// The state object is not cleared, so anyone still holding it keeps its contents.
			items.remove (_key);
			removeOwner (protocolItemName, owner);
			
			UiController.instance.storeValue (protocolItemName, owner);
			
			UiController.instance.refreshSession ();
		}
	}
	
	public final void clearEntry (String itemName, Object owner) {
		String _key = itemName + ":" + owner.toString ();
		HistoryState msn = null;
		
		try {
			if (items.containsKey (_key)) {
				msn = (HistoryState) items.get (_key);
				msn.clear ();
				items.remove (_key);
				removeOwner (itemName, owner);
				UiController.instance.refreshSession ();
			}
		} catch (Exception e) {}
	}
	
	public final void clearAll () {
		Enumeration values = items.elements ();
		
		HistoryState msn = null;
		while (values.hasMoreElements ()) {
			msn = (HistoryState) values.nextElement ();
			// Each entry's value is stored before its state is cleared. The flags table is left as
			// it is.
			UiController.instance.storeValue (msn.getBaseTitle (), msn.getSource ());
			msn.clear ();
		}
		items.clear ();
		owners.clear ();
	}
	
	public final Hashtable getOwners () {
		return owners;
	}
	
	private void addOwner (String name, Object value) {
		Vector tmp = null;
		// Owner keys use the Hashtable's equals and hashCode on the value passed in.
		if (owners.containsKey (value)) {
			tmp = (Vector) owners.get (value);
			tmp.addElement ((String) name);
		} else {
			tmp = new Vector ();
			tmp.addElement ((String) name);
			owners.put (value, tmp);
		}
	}
	
	private void removeOwner (String protocolItemName, Object owner) {
		String _key = protocolItemName + ":" + owner.toString ();
		
		Vector tmp = null;
		try {
			// The key is removed again here, so removeOwner also works when called on its own.
			items.remove (_key);
			tmp = (Vector) owners.get (owner);
			
			for (int i = 0; i < tmp.size (); i++) {
				/* compare each item name stored for the owner
				 with the one being removed */
				if (((String) tmp.elementAt (i).toString ()).equals (protocolItemName)) {
					//if there is a match, remove the item
					tmp.removeElement (tmp.elementAt (i));
					// An owner is dropped as soon as its name list is empty, so getOwners holds no
					// empty lists through this path.
					if (tmp.size () == 0) owners.remove (owner);
				}
			}
		} catch (Throwable t) {}
	}

	/**
	 * The method which processes requests for processing and rendering buzz objects to the client
	 */
	public final void processBuzz (String itemName, Object owner) {
		System.out.println ("inside process buzz");
		String data = Strings.buzzText, color = "000000";
		boolean context = false, resize = false, mute = false;
		String item = itemName;
		Object col = owner;

		MenuItem entry = null;
		// The black color passed on is never used, because the buzz path always draws in red.
		if ((entry = UiController.instance.findEntry (col, item)) != null) renderDx (entry, data, context, resize, mute, color);
		else renderEntry (item, col, data, context, resize, mute, color);
	}
	
	public final void setPaused (Object owner, String itemName, boolean status) {
		HistoryState msn = null;
		String _key = itemName + ":" + owner.toString ();
		if (items.containsKey (_key)) {
			msn = (HistoryState) items.get (_key);
			// Only the entry on screen changes the composer's send button.
			if (msn.isCurrent ()) {
				MessageComposer composer = UiController.instance.getMainScreen ();
				composer.setSendEnabled (status);
				composer.requestRepaint ();
			}
		}
	}
	
	public final void setOnline (Object owner, boolean status) {
		try {
			String msg = status ? Strings.onlineText : Strings.offlineText;
			if (!items.isEmpty ()) {
				/* get the enumeration of all the states held by the registry */
				Enumeration e = items.elements ();
				
				/* get all elements in the enumeration */
				HistoryState msn = null;
				while (e.hasMoreElements ()) {
					msn = (HistoryState) e.nextElement ();
					if (msn.getSource ().equals (owner)) {
						msn.runQuery (msg, false, false, false, "FF0000", false);
						// Entries are locked while their owner is offline and unlocked when it
						// comes back online.
						if (status) msn.setLocked (false);
						else msn.setLocked (true);
					}
				}
			}
		} catch (Exception e) {}
		
	} 
	
	/**
	 * Disposes of this class
	 */
	public final void dispose () {
		try {
			if (owners != null) owners.clear ();
			
			// After dispose the tables are null, so any later call other than showLink fails with
			// NullPointerException, which some methods swallow.
			owners = null;
			if (items != null) {
				/* get the enumeration of all the states held by the registry */
				Enumeration values = items.elements ();
				HistoryState msn = null;
				/* get all elements in the enumeration */
				while (values.hasMoreElements ()) {
					/* dispose of all objects in the enumeration */
					msn = (HistoryState) values.nextElement ();
					msn.clear ();
				}
				items.clear ();
			}
			items = null;
			
			flags = null;
		} catch (Exception e) {e.printStackTrace ();}
	}
}
