/*
 * Drives one list screen in one of five modes fixed at construction, where the mode picks the
 * title, the soft-key menu and what each command does to target. A load method (loadEntries,
 * loadDefaultEntries, loadServerList, init or startLoading) fills the ListView and then calls
 * buildScreen and layoutMenu, so the menu matches the new contents. In modes 23 and 28, moving the
 * selection up or down rebuilds the menu. Key presses are routed into onMessage with type 1 and a
 * menu label, and onMessage dispatches on the label and listType to target. Several of these
 * actions end with reset, which drops all references and destroys the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.raltelin.MessengerSession;
import com.raltelin.ImageDownloader;
import com.raltelin.CustomMessageList;
import com.raltelin.UiController;

/**
 * List screen whose title, soft-key menu and actions are chosen by listType (21, 23, 24, 25 or 28);
 * target is cast to a different type per mode, so it must match the mode given.
 */
public final class CustomListUI extends ItemContainer implements MessageHandler
{
    /**
     * Host given to each load method or to init; handed back to target when the user goes back or
     * confirms in modes 21, 23 and 24.
     */
    private Object owner;
    /**
     * Cast to CustomMessageList in modes 21 and 23, ImageDownloader in 24, MessengerSession in 25
     * and PreferenceUI in 28; reset sets it to null.
     */
    private Object target;
    private byte listType;
    /**
     * Starts true, so the first addItem empties loadedItems; removeItem and removeItemNamed can
     * set it back to true.
     */
    private boolean emptyList = true;
    /**
     * Created only by startLoading; holds the nodes that addItem adds one at a time.
     */
    private Vector loadedItems;
    private ListView listView;
    /**
     * Set by loadEntries; in mode 28 its size decides which editing options the menu offers.
     */
    private Vector entries;

    /**
     * Stops mode 24 from sending a second command while one is in progress; cleared by
     * setBusy(false), by going back, or by init.
     */
    private boolean busy = false ;
    /**
     * address, index and context are set by init and passed to ImageDownloader.handleCommand in
     * mode 24.
     */
    private String address ;
    private int index ;
    /**
     * Also overwritten by each addItem call.
     */
    private Object context ;
    private String listTitle;

    public CustomListUI(Object target, byte listType) {
    	try {
            this.listType = listType;
            this.target = target;
            // Any other mode leaves listTitle null.
            if (this.listType == 21)
                listTitle = Strings.serverListTitle ;
            else if (this.listType == 23)
                listTitle = Strings.messageListTitle ;
            else if (this.listType == 24)
                listTitle = Strings.modeListTitle ;
            else if (this.listType == 25)
                listTitle = Strings.requestListTitle;
            else
                if (this.listType == 28) 
                listTitle = Strings.preferenceListTitle;
            // The view draws on the shared main canvas; the menu starts empty and layoutMenu fills
            // it.
            listView = new ListView(UiController.mainCanvas);
            menu = new ScrollMenu(null);
    	} catch (Exception ex) { ex.printStackTrace(); }
    }
/* end method:CustomListUI(Object,byte) */

    private void buildScreen() {
    	try {
            // The title is null when listType is none of the five modes.
            setTitle(listTitle) ;
            // Clearing first leaves listView as the only item, so repeated loads do not stack
            // copies of it.
            this.clearItems() ;
            this.addItem(listView) ;
            // onSizeChanged repeats this same press after a resize.
            listView.onPress(0, FormCanvas.defaultFontHeight+2);
    	} catch (Exception ex) { ex.printStackTrace(); }
/* end method:buildScreen() */
    }

    public final void layoutMenu() {
        // Entries from the previous layout are dropped here; modes 23 and 28 then add entries only
        // through showOptions, and mode 24 clears again before it adds.
        if (menu != null)
        menu.clearEntries();
        if (this.listType == 21) {
        	menu.addEntry(Strings.select);
        	menu.addEntry(Strings.back);
        	attach(menu, this) ;
        }
        else if (this.listType == 23) {
			// The message count decides whether Add, Edit and Delete appear, with 6 treated as
			// full. Example: 3 messages, 20 rows, row 2 selected; 2 is not above 20-14 = 6, so
			// showOptions(1) gives Add, Edit, Delete, Back, Ok. Zero messages gives
			// showOptions(0): Add, Back, Ok.
			String groups[] = ((CustomMessageList)target).getMessages() ;
			if (groups != null) {
				int messages = groups.length ;
				int index = listView.getSelectedIndex() ;
	            if (messages == 0 || ((listView.getCount() != 0) && (index > (listView.getCount()-14)))) {
	            	if (messages == 6)
                        showOptions(3) ;
                    else
                        showOptions(0) ;
                }
	            else if (messages >= 1 && messages < 6) 
                    showOptions(1) ;
				else if (messages == 6)
                    showOptions(2) ;
			}
			else
                showOptions(0) ;
        }
        else if (this.listType == 24) {
        	menu.clearEntries();
        	menu.addEntry(Strings.select);
        	menu.addEntry(Strings.back);
        	attach(menu, this);
        } else if (this.listType == 25) {
        	menu.addEntry(Strings.accept);
        	menu.addEntry(Strings.deny);
        	menu.addEntry(Strings.back);
        	attach(menu, this);
        } else if (this.listType == 28) {
        	if (entries != null) {
                int index = listView.getSelectedIndex() ;
	            // size counts the entries beyond the first six, and 9 is treated as full. Example:
	            // 10 entries give 4; with 10 rows and row 1 selected, 1 is not above 10-7 = 3, so
	            // showOptions(1) adds Add, Edit, Delete, Back and Ok.
	            int size = entries.size() - 6 ;
	            if (size == 0 || ((listView.getCount() != 0) && (index > (listView.getCount()-7)))) {
                	if (size == 9)
                        showOptions(3) ;
                    else
                        showOptions(0) ;
                }
	            else if (size >= 1 && size < 9) 
                    showOptions(1) ;
				else if (size == 9)
                    showOptions(2) ;
			}
			else
                showOptions(0) ;
        }
    }
/* end method:layoutMenu() */

    private void showOptions(int i) {
		// Variants 0 to 2 fall through to append Ok and attach, so Ok comes last. Variant 3
		// returns early with Ok before Back. Any other value adds only Ok.
		if (i == 0) {
		menu.addEntry(Strings.add);
		menu.addEntry(Strings.back);
	}
	else if (i == 1) {
		menu.addEntry(Strings.add);
		menu.addEntry(Strings.edit);
		menu.addEntry(Strings.delete);
		menu.addEntry(Strings.back);
	}
	else if (i == 2) {
        menu.addEntry(Strings.edit);
        menu.addEntry(Strings.delete);
        menu.addEntry(Strings.back);
    }
	else if (i == 3) {
        menu.addEntry(Strings.ok);
		menu.addEntry(Strings.back);
		attach(menu, this) ;
		return ;
	}
	menu.addEntry(Strings.ok);
	attach(menu, this) ;
    }
/* end method:showOptions(int) */

	public final void loadEntries(Object host, Vector list) {
		// Each string in list becomes one plain node. entries is kept so that layoutMenu can count
		// it in mode 28.
		owner = host ;
		entries = new Vector(1, 1);
		int i, length = list.size() ;
		ListNode group ;
		for (i = 0; i < length; i++) {
			group = new ListNode((String)list.elementAt(i));
            group.setTextColor(16777215);
            entries.addElement(group);
		}//for

		listView.setItems(entries) ;
		buildScreen() ;
		layoutMenu();
/* end method:loadEntries(Object,Vector) */
	}

	/**
	 * Icons.stripImages must hold at least as many images as UiConstants.smileys has names.
	 */
	public final void loadDefaultEntries(Object host) {
		int i, length ;
		ListNode [] items ;
		owner = host ;
		length = UiConstants.smileys.length ;
		// The strip is loaded on first use; later calls reuse the images already in
		// Icons.stripImages.
		if (Icons.stripImages == null)
            ChatConfig.loadImageStrip() ;
		items = new ListNode[length] ;
		Vector nodes = new Vector(1, 1) ;
        for (i = 0; i < length; i++) {
			items[i] = new ListNode(UiConstants.smileys[i]) ;
			(items[i]).icon = Icons.stripImages[i] ;
			(items[i]).setTextColor(16777215);
			nodes.addElement(items[i]) ;
		}//for

		listView.setItems(nodes) ;
		buildScreen() ;
		layoutMenu() ;
	}

	public final void loadServerList(Object host) {
	try {
		// A null host keeps the owner from an earlier load.
		if (host != null)
            owner = host ;
		Vector servers = new Vector(1, 1) ;
		ListNode [] items, extra ;
		// Stored messages come first, followed by every Strings.defaultLabels entry. With no
		// stored messages, only the defaults are listed.
		String groups [] = ((CustomMessageList)target).getMessages() ;
		if (groups != null) {
			int i, messages = groups.length ;
			servers.removeAllElements() ;
			items = new ListNode[messages] ;
			for (i = 0; i< messages; i++) {
				items[i] = new ListNode(groups[i]) ;
				items[i].setTextColor(16777215);
				servers.addElement(items[i]) ;
			}//for
		}//if

		extra = new ListNode[Strings.defaultLabels.length] ;
		int i = 0, N = extra.length ;
		while (i < N) {
			extra[i] = new ListNode(Strings.defaultLabels[i]) ;
			extra[i].setTextColor(16777215);
			servers.addElement(extra[i]) ;
			i++ ;
		}
		listView.setItems(servers) ;
		buildScreen() ;
		layoutMenu() ;
	}catch (Exception ex) { ex.printStackTrace(); }
/* end method:loadServerList(Object) */
	}

	public final void init(Object user, Object data, String group, int rowId) {
		// Builds two single-colour 8 by 8 icons; alpha is ignored because processAlpha is false.
		Image icons[] = new Image[2] ;

		int wrkArea[] ;
		Image icon ;
		wrkArea = new int[64] ; // 8 x 8 pixels
		for (int i = 0; i < 64; i++)
            wrkArea[i] = 16747520 ;
		icon = Image.createRGBImage(wrkArea, 8, 8, false) ;
		icons[0] = icon ;
		for (int j = 0; j < 64; j++)
            wrkArea[j] = 13047173 ;
		icon = Image.createRGBImage(wrkArea, 8, 8, false) ;
		icons[1] = icon ;
		// The row id, data and group are kept for the mode 24 command, and busy is cleared so a
		// new command can run.
		index = rowId ;
		owner = user ;
		context = data ;
		address = group ;
		busy = false ;
		// Label i gets icon i, so Strings.labels can hold at most two labels.
		ListNode mode[] = new ListNode[Strings.labels.length] ;
		Vector modeNodes = new Vector(1, 1) ;
		for (int i = 0; i < mode.length; i++) {
			mode[i] = new ListNode(Strings.labels[i]);
			(mode[i]).icon = icons[i];
			mode[i].setTextColor(16777215);
			modeNodes.addElement(mode[i]);
		}
		listView.setItems(modeNodes);
		buildScreen();
		layoutMenu();
	}

	/**
	 * Must run before addItem, removeItem, removeItemNamed or containsItem, which all use loadedItems.
	 */
	public final void startLoading() {
    	try {
            // A fresh Vector discards any nodes from a previous session; emptyList is left as it
            // was.
            loadedItems = new Vector(1,1);
            buildScreen() ;
            layoutMenu() ;
    	}catch (Exception ex) { }
/* end method:startLoading() */
	}

	public final void addItem(Object data, String groupName) {
        context = data ;
        // The first item added after the list was empty clears whatever loadedItems still held.
        if (emptyList) {
            loadedItems.removeAllElements();
            emptyList = false;
        }
        ListNode group = new ListNode(groupName);
        group.setTextColor(16777215);
        // removeItem, removeItemNamed and containsItem match on userData. The icon is chosen per
        // data by ChatConfig.getProtocolIcon.
        group.setUserData(data);
        group.icon = ChatConfig.getProtocolIcon(data);
        loadedItems.addElement(group);
        listView.setItems(loadedItems);
	}
/* end method:addItem(Object,String) */

	public final void removeItem(Object data) {
	try {
		// Removes every node whose userData equals data, not just the first one.
		for(int i = 0; i < loadedItems.size(); i++) {
            ListNode item = (ListNode)loadedItems.elementAt(i) ;
            if (item.userData.equals(data)) {
                loadedItems.removeElement(item) ;
                // the next element moved into this slot
                i-- ;
            }
		}//for

	// When nothing is left, emptyList becomes true, so the next addItem starts from a cleared
	// vector.
	if (loadedItems.size() == 0)
            emptyList = true ;
	}catch (Exception ex) { }
/* end method:removeItem(Object) */
	}

	public final void removeItemNamed(Object user, String url) {
		// Only the first node that matches both name and userData is removed.
		int limit = loadedItems.size() ;
		for (int i = 0; i < limit; i ++) {
        ListNode item = (ListNode)loadedItems.elementAt(i) ;
        if (item.name.equals(url) && item.userData.equals(user))
            {
                loadedItems.removeElementAt(i) ;
                break ; 
            }
		}//for

		// limit holds the size before removal, so emptyList changes only when the list was already
		// empty on entry.
		if (limit == 0)
            emptyList = true ;
/* end method:removeItemNamed(Object,String) */
	}

	public final void setBusy(boolean state) {
        // Lets the mode 24 handler accept another command once the current one has finished.
        busy = state;
	}

	/**
	 * Returns the live vector held by this screen, not a copy.
	 */
	public final Vector getItems() { return loadedItems; }

	public final boolean containsItem(Object data, String groupName) {
		// A match needs both the node name and its userData to be equal.
		for (int i = 0; i< loadedItems.size(); i++) {
            ListNode item = (ListNode)loadedItems.elementAt(i) ;
            if (item.name.equals(groupName) && item.userData.equals(data))
                return true ;
		}//for

		return false ;
	}

	public final void reset() {
		owner = null ;
		context = null ;
		address = null ;
		target = null ;
		destroy() ;
	}

	public final void onKeyPressed(int keyValue) {
	try {
	// Key codes -5 and 13 and the second soft key all run the mode's confirm action through
	// onMessage, as if Select, Ok or Accept had been chosen from the menu.
	if (keyValue == -5 || keyValue == 13 || keyValue == softKeyTwoCode) {
		if (this.listType == 21) {
            onMessage((byte)1, Strings.select, (byte)0, null) ;
            return ;
		}
		else if (this.listType == 23) {
            onMessage((byte)1, Strings.ok, (byte)0, null) ;
            return ;
		}
        else if (this.listType == 24) {
        	onMessage((byte)1, Strings.select, (byte)0, null) ;
            return ;
		}
        else if (this.listType == 25) {
        	onMessage((byte)1, Strings.accept, (byte)0, null) ;
            return ;
		}
        else if (this.listType == 28) {
        	onMessage((byte)1, Strings.ok, (byte)0, null) ;
            return ;
		}
    } else {
        // On platforms whose name starts with "sony", key -11 acts as Back.
        if (ChatConfig.platform.startsWith("sony") && keyValue == -11) {
            onMessage((byte)1, Strings.back, (byte)0, null) ;
            return ;
        }
        int keyEvent ;
        // game actions UP (1) and DOWN (6) change the selection, so the menu is rebuilt
        if ((this.listType == 23 || this.listType == 28)
                && ((keyEvent = UiController.mainCanvas.getGameAction(keyValue)) == 1 || keyEvent == 6))
            layoutMenu();
    }
	}catch (Exception e) {
        System.out.println("Exception in keyPressEvents of CustomListUI : " + e.getMessage()) ;
	}
}

	/**
	 * Only type 1 does anything: the label picks the action and listType picks the target. Type 4
	 * and any other type return at once. Any failure is printed and then dropped.
	 */
	public final void onMessage(byte type, String label, byte flag, Vector items) {
	try {
	    ListNode item ;
		if (type == 4)
			return ;
		else if (type == 1) {
        // Back in modes 21, 23 and 24 hands owner to target and tears the screen down. Modes 28
        // and 25 leave teardown to the posted event or to the session reset.
        if (label.equals(Strings.back)) {
            if (this.listType == 21) {
                ((CustomMessageList)target).persist(owner) ;
                reset() ;
                return ;
            }
            else if(this.listType == 23) {
                ((CustomMessageList)target).saveAndNotify(owner) ;
                reset() ;
                return ;
            }
            else if (this.listType == 24) {
            	// busy is cleared so a later mode 24 session can send commands again.
            	ImageDownloader.handleResult(owner);
            	busy =  false ;
                reset();
                return ;
            }
            else if (this.listType == 28) {
            	// Posts event 31 with argument "2" instead of calling target; Select in mode 28
            	// posts the same event after storing the choice.
            	UiController.instance.postEvent((byte)31,new Object[] {"2"});
            	return ;
            }
            else if (this.listType == 25) {
            	((MessengerSession)target).resetSession();
            	return ;
            }
        }
        else if (label.equals(Strings.select) || label.equals(Strings.ok)) {
            // Select and Ok share this branch, so either label confirms in any mode.
            if (this.listType == 21) {
                item = listView.getSelectedItem();
                ((CustomMessageList)target).sendTo(owner, item.name) ;
                reset() ;
                return ;
            }else if(this.listType == 23) {
                item = listView.getSelectedItem() ;
                String groupName = item.name ;
                ((CustomMessageList)target).sendMessage(groupName, owner) ;
                reset() ;
                return ;
            }
        else if(this.listType == 24) {
        	// Row 0 sends markerI, row 1 sends markerT, and any other row sends a null tag. busy
        	// stays set until setBusy(false), Back or init.
        	if (!busy) {
                busy = true ;
                int index = listView.getSelectedIndex() ;
                Object tag = null ;
                switch(index) {
                    case 0 : tag = Markers.markerI; break ;
                    case 1 : tag = Markers.markerT; break ;
				}
                ((ImageDownloader)target).handleCommand(tag, this, context,address, this.index);
            	return ;
            }
           }
           else if (this.listType == 28) {
        	item = listView.getSelectedItem();
			((PreferenceUI)target).setSelectedValue(item.name) ;
           	UiController.instance.postEvent((byte)31,new Object[] {"2"});
			return ;
		   }
        }
        else if (label.equals(Strings.add)) {
            // Mode 23 opens the shared text input screen for target with code 20. Mode 28 opens
            // the preference editor with empty text.
            if (this.listType == 23) {
                CustomMessageList parent = (CustomMessageList)target;
                TextInputScreen inputScreen = UiController.instance.getTicker();
                inputScreen.showMessageInput(parent, (byte)20, true) ;
                UiController.instance.showScreen(inputScreen) ;
            }
            else if (this.listType == 28) {
                ((PreferenceUI)target).showTextEditor("") ;
				return ;
            }
            return ;
        }
        else if (label.equals(Strings.edit)) {
            // Edit and Delete act on the index of the selected row.
            if (this.listType == 23) {
                ((CustomMessageList)target).editMessage(listView.getSelectedIndex()) ;
                return ;
            }
			else if (this.listType == 28) {
            int index = listView.getSelectedIndex() ;
            item = listView.getSelectedItem();
            ((PreferenceUI)target).showTextEditor(item.name) ;
            return ;
		}
        }
        else if (label.equals(Strings.delete)) {
            if (this.listType == 23) {
                ((CustomMessageList)target).removeMessage(listView.getSelectedIndex()) ;
                return ;
            }
            else if (this.listType == 28) {
            // The index and label are read before removal, since afterwards the selection may
            // point at another row. If the removed label was the chosen value, the chosen value
            // falls back to Strings.defaultValue.
            int savedSelection = listView.getSelectedIndex() ;
            item = listView.getSelectedItem();
            String itemText = item.label ;
            ((PreferenceUI)target).removeItemAt(savedSelection) ;
            if (itemText.equals(((PreferenceUI)target).getSelectedValue())) 
				((PreferenceUI)target).setSelectedValue(Strings.defaultValue);
			return ;
			}
        }
        else if (label.equals(Strings.accept)) {
            // Accept and Deny both refuse when the sender is already a contact and show info
            // instead. Otherwise they send the response and reset the session.
            item = listView.getSelectedItem();
            Object sender = item.userData;
            if (UiController.instance.isContact(sender)){
            UiController.instance.showInfo(Strings.alreadyContactInfo);
            return;
            }
            item = listView.getSelectedItem();
            String senderName = item.name ;
            item = listView.getSelectedItem();
            ((MessengerSession)target).unfriend(item.userData,senderName,ResponseAction.acceptAndAdd) ;
            ((MessengerSession)target).resetSession();
            return ;
        }
        else if (label.equals(Strings.deny)) {
            item = listView.getSelectedItem();
            Object sender = item.userData;
            if (UiController.instance.isContact(sender)){
            UiController.instance.showInfo(Strings.alreadyContactInfo);
            return;
            }
            item = listView.getSelectedItem();
            String senderName = item.name ;
            item = listView.getSelectedItem();
            ((MessengerSession)target).unfriend(item.userData,senderName,ResponseAction.deny) ;
            ((MessengerSession)target).resetSession();
            return ;
        }   
        return ;
    }
 	}catch (Throwable ex) { ex.printStackTrace(); }

/* end method:onMessage(byte,String,byte,Vector) */
	}

    public final void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // Same press as buildScreen, so both paths leave the list in the same state.
        if (listView != null)
            listView.onPress(0, FormCanvas.defaultFontHeight+2);
    }
}
