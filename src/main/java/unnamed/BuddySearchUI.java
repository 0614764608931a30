/*
 * Lets the user look up contacts and act on the result in one of three modes. In mode 15, typed
 * text is matched case-insensitively against nicknames in every account, and the chosen entry can
 * be added, removed or selected. In mode 26, entries allowed by a ConversationManager are listed
 * and toggled, and the marks are kept per account in selections until DONE hands them over. In
 * mode 27, a fixed table of entries passed to beginView is shown with no search field. Key presses
 * reach onKeyPressed, which calls searchByPrefix or searchAll; both build account-to-name tables
 * that populateList turns into grouped MenuItems for resultList. Soft-key picks arrive in
 * onMessage, and release must be the last call because it nulls the fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.raltelin.ConversationManager;
import com.raltelin.UiController;
import com.raltelin.MessengerSession;

/**
 * Search screen with a search field over a result list. The value of screenMode (15, 26 or 27) sets the
 * title, the soft keys and how keys are handled. Every public entry point sets the mode first and
 * then rebuilds the items and soft keys.
 */
public final class  BuddySearchUI extends ItemContainer implements MessageHandler {
    /**
     * Used only for mode 15 actions (stop, removeContact); it stays null when the
     * ConversationManager constructor is used.
     */
    private MessengerSession navigator;
    /**
     * Decides which entries searchGroup lists, through canSend or canDeliver, and receives the
     * finished selections on DONE.
     */
    private ConversationManager buddyFilter;
    /**
     * Last trimmed search text; refreshSearch reruns the search with it, and release sets it to
     * null, which makes refreshSearch return at once.
     */
    private String searchText = "";
    private TextField searchField;
    private ListView resultList;// stores the matching entries from search
    private String selectionTitle;
    private byte screenMode; // 15: manage, 26: selection, 27: view
    /**
     * Maps an account key (the item's userData) to a Vector of selected entry names. An account is
     * removed once its last name is unmarked.
     */
    private Hashtable selections; // used only in selections mode
    /**
     * When non-null, searchGroup uses canDeliver and matches the prefix against the contact key
     * instead of the nickname.
     */
    private Object target;
    /**
     * Passed to ConversationManager.stopTask when mode 26 or 27 is left.
     */
    private Object context;

    /**
     * The mode argument is not read, so this screen always starts in mode 15. Exceptions during
     * setup are caught and ignored, so later fields may stay null.
     */
    public BuddySearchUI(MessengerSession navigator, byte mode) {
		try {
			this.navigator = navigator;
			screenMode = 15;
			resultList = new ListView(UiController.mainCanvas);
	        resultList.setEmptyMessage(Strings.NO_MATCHES);
	        resultList.setShowHidden(true);
	        // The menu must exist before updateSoftKeys, which adds entries to it.
	        menu = new ScrollMenu(null); 
	        buildCommands();
			// With an empty list, or with the search field focused, mode 15 offers only BACK.
			updateSoftKeys();
		} catch(Exception e) {
		}
	}

    /**
     * Leaves screenMode at 0 and navigator null, and builds neither the form nor the soft keys.
     * beginSelection or beginView has to run before the screen is usable. searchGroup calls
     * buddyFilter without a null check, so this is the constructor that selection needs.
     */
    public BuddySearchUI(ConversationManager bf) {
    	try {
	    	buddyFilter = bf;
	        resultList = new ListView(UiController.mainCanvas);
	        menu = new ScrollMenu(null); 
    	} catch(Exception e) {
		}
	}

    /**
     * The mode argument is not read. con is kept for stopTask, and grpName becomes target, which
     * switches searchGroup to canDeliver matching. Marks from an earlier selection are cleared, so
     * each selection starts empty.
     */
    public final void beginSelection(Object con, Object grpName, String surveyTitle, byte mode) {
    	context = con;
    	target = grpName;
        selectionTitle = surveyTitle;
    	screenMode = 26;
        resultList.setShowHidden(true);
        if (selections == null) {
            selections = new Hashtable();
        } else {
            selections.clear();
        }
        // An empty prefix lists every entry the filter allows. This must come after screenMode is set
        // to 26, because populateList only acts in modes 15 and 26. It also needs selections to
        // exist, since populateList reads it.
        searchAll("");
        resultList.scrollToTop();
        // searchField is created only by buildCommands, which the ConversationManager constructor
        // never calls, so on a first beginSelection the field can still be null here.
        if(searchField != null) searchField.clear();
        // buildCommands reuses the existing field and adds it above the list again.
        buildCommands();
        updateSoftKeys();
    }

    /**
     * tempEntries maps an account name to a Vector of strings shaped like "nick:more". Only the
     * text before the first colon is used. The mode argument is not read.
     */
    public final void beginView(Object con, Hashtable tempEntries, byte mode) {
        context = con;
        screenMode = 27;

        String buddyName,entry;
        SortedVector tempList = new SortedVector();
        Vector buddies;
        MenuItem item;
        Hashtable tempTable = tempEntries;
        Enumeration tempEnum = tempTable.keys();
        while (tempEnum.hasMoreElements()){
            buddyName = (String)tempEnum.nextElement();
            // Accounts whose Vector is empty add nothing to the list.
            if ((buddies = (Vector)tempTable.get(buddyName)).size() != 0) {
                for (int j = 0; j < buddies.size(); j++) {
                    entry=(String)buddies.elementAt(j);
                    // For the entry "bob:x", buddyNick is "bob".
                    String buddyNick = entry.substring(0, entry.indexOf(":"));
                    // An entry already known to UiController is reused. Otherwise a new item is tagged
                    // with the account name and the status icon for code 0.
                    item = UiController.instance.findEntry(buddyName, buddyNick);
                    if (item == null) {
                        // The new item uses the nick as both label and name and takes
                        // MenuItem.nextId as its id.
                        item = new MenuItem(buddyNick, buddyNick, MenuItem.nextId);
                        item.setUserData(buddyName);
                        Image statusIcon = ChatConfig.getStatusIcon(buddyName, (byte) 0);
                        item.icon = statusIcon;
                    }
                    // Clears any mark left from an earlier selection.
                    item.highlighted = false;
                    tempList.addElement(item);
                }
            }
        }

        resultList.setShowHidden(true);
        resultList.setItems(tempList);
        resultList.scrollToTop();
        buildCommands();
        updateSoftKeys();
    }

    /**
     * Rebuilds the form from scratch: a title for the mode, then the search field (except in mode
     * 27) above the result list. The field is created once and reused, so its text survives mode
     * changes. The onPress calls take the same arguments as in onSizeChanged.
     */
    public final void buildCommands() {
    	try {
		    // Clearing first keeps repeated calls from adding the field and list twice.
		    clearItems();
		    if(screenMode == 15) {
                setTitle(Strings.SEARCH_TITLE);
            } else if(screenMode == 26) {
               setTitle(Strings.SELECT_TITLE);
            } else if(screenMode == 27) {
               setTitle(Strings.VIEW_TITLE);
            }
            if(searchField==null) {
	            searchField = new TextField(Strings.SEARCH_LABEL, (byte) 1);
	    	}
	    	
	    	if(screenMode != 27) addItem(searchField);
	        addItem(resultList);
	        if(screenMode != 27) {
		        searchField.setWidth(FormCanvas.screenWidth - 2);
		        searchField.onPress(1, FormCanvas.defaultFontHeight + 2);
		        // With the field shown, the list's value is offset by the field's lineSpacing
		        // rather than by the font height.
		        resultList.onPress(0, searchField.lineSpacing + 2);
            } else {
            	resultList.onPress(0, FormCanvas.defaultFontHeight + 2);
            }
	    } catch(Exception e) {
		}
    }
    
    /**
     * populates the buddyList with the buddies from filtered hashtable.
     * @param tempTable    account ids mapped to vectors of matching buddy names.
     */
    private void populateList(Hashtable tempTable) {
        // Only modes 15 and 26 rebuild the list, so in mode 27 the items set by beginView stay as
        // they are.
        if (screenMode == 15 || screenMode == 26) {
	        try {
		    	Object acctId;
		    	String buddyName;
		    	Hashtable contacts;
		    	Vector buddies;
		    	MenuItem contact;
		    	// tempTable maps each account key to a Vector of contact names. Each name is
		    	// looked up in that account's contact table to get the MenuItem that is shown.
		    	Enumeration tempEnum = tempTable.keys();
		    	Vector tempList = new Vector(1, 1);// elements are of type MenuItem
		    	while (tempEnum.hasMoreElements()) {
		    	    acctId = tempEnum.nextElement();
		    	    buddies = (Vector) tempTable.get(acctId);
		    	    // Any exception in this loop ends the method through the outer catch, leaving
		    	    // resultList and the soft keys unchanged.
		    	    contacts = UiController.instance.getContactTable(acctId);
		    	    if (buddies.size() > 0) {
		    	        int buddyCount = buddies.size();
		    	        for (int j = 0; j < buddyCount; j++) {
		    	            buddyName = buddies.elementAt(j).toString();
		    	            contact = (MenuItem) contacts.get(buddyName);
		    	            // Marks are reset on every rebuild. In mode 26 they are restored from
		    	            // selections: an item is highlighted when its name appears in the
		    	            // selected Vector of any account, not only in its own.
		    	            contact.highlighted = false;
		    	            if (screenMode == 26) {
		    	                Enumeration selectionEnum = selections.keys();
		    	                Vector selectedEntries;
		    	                while (selectionEnum.hasMoreElements()) {
		    	                    Object key = selectionEnum.nextElement();
		    	                    selectedEntries = (Vector) selections.get(key);
		    	                    if (selectedEntries.contains(buddyName)) { /* already selected */
		    	                        contact.highlighted = true;
		    	                    }
		    	                }
		    	            }
		    	            tempList.addElement(contact);
		    	        }
		    	    }
		    	}
		    	// Items with the same label end up next to each other before the list is set.
		    	Vector grouped = groupByName(tempList);
		    	resultList.setItems(grouped);
		        requestRepaint();
		        updateSoftKeys();
	        } catch(Exception e) {
			}
        }
	}

    /**
     * Sets the canvas busy and asks navigator to remove the selected contact. Nothing happens when
     * no item is selected, and errors are ignored.
     */
    private void releaseMenu() {
    	try {
    	    UiController.mainCanvas.setBusy(true);
    	    ListNode selected = resultList.getSelectedItem();
    	    if (selected != null) {
    	        navigator.removeContact((MenuItem)selected);
    	    }
    	} catch(Exception e) {
    	}
    }
    
    /**
     * Reruns the last search. Mode 15 skips an empty text and matches nicknames by prefix. Mode 26
     * uses searchAll, where "" lists every allowed entry. Mode 27 does nothing. Matching
     * lowercases both sides, so the stored text gives the same result as the lowercased text used
     * in onKeyPressed.
     */
    public final void refreshSearch() {
    	try {
    	    if (searchText==null) return;
    	    if (screenMode == 15) {
    	        if (searchText.equals("")) return;
    	        searchByPrefix(searchText);
    	        resultList.scrollToTop();
    	    } else if (screenMode == 26) {
                searchAll(searchText);
    	        resultList.scrollToTop();
    	    }
    	} catch(Exception e) {
    	}
    }
    
    /**
     * Mode 26 shows DONE and BACK, mode 27 shows BACK, and mode 15 depends on focus and the
     * selected item. Each branch starts from a cleared menu and attaches it with this screen as
     * the handler.
     */
    private void updateSoftKeys() {
        if (menu != null) { menu.clearEntries();}
        if (screenMode == 26) {
            menu.addEntry(Strings.DONE);
            menu.addEntry(Strings.BACK);
            attach(menu, this);
        } else if (screenMode == 15) {
            try {
                // If the list is non-empty but nothing is selected, the menu is left with no
                // entries. SELECT is offered only when isNotMsn is true or status is not 3. Entries
                // of "H" while its presence code is 4 get only ADD and BACK.
                if ((resultList.isEmpty()!=true) && !searchField.isFocused()) {
                    MenuItem selectedItem = (MenuItem) resultList.getSelectedItem();
                    if (selectedItem != null) {
                        // isMsn holds what ChatConfig.isNotMsn returns. When it is true, SELECT is
                        // offered whatever the entry's status is.
                        boolean isMsn = ChatConfig.isNotMsn(selectedItem.userData);
                        UiController mainUI = UiController.instance;
                        // The status of the contact entry matching the item's account and name. A
                        // value of 3 withholds SELECT unless isMsn is true.
                        byte buddyStatus = mainUI.findEntry(selectedItem.userData,selectedItem.name).status;
                        if (!(selectedItem.userData.equals("H") && (UiController.instance.getPresenceCode(selectedItem.userData)==4) )) {
                            if (isMsn || (buddyStatus != 3)) {
                                menu.addEntry(Strings.ADD);
                                menu.addEntry(Strings.BACK);
                                menu.addEntry(Strings.SELECT);
                                attach(menu, this);
                            } else {
                                menu.addEntry(Strings.ADD);
                                menu.addEntry(Strings.BACK);
                                attach(menu, this);
                            }
                        } else {
                            menu.addEntry(Strings.ADD);
                            menu.addEntry(Strings.BACK);
                            attach(menu, this);
                        }
                    }
                } else {
                    menu.clearEntries();
                    menu.addEntry(Strings.BACK);
                    attach(menu, this);
                }
            } catch(Exception e) {
            }
        } else if (screenMode == 27) {
            menu.clearEntries();
            menu.addEntry(Strings.BACK);
            attach(menu, this);
        }
    }

    /**
     * First collects the distinct labels, then for each label in that order appends every item
     * with that label. Items sharing a label stay in their input order within the group. For
     * labels b, a, b the two b items come out adjacent. Both loops are linear scans, so the cost
     * grows with labels times items. On an exception, whatever was gathered so far is returned.
     */
    private static Vector groupByName(Vector list){
        Vector returnVector = new Vector(1, 1);
        try{
            int totalEntries = list.size();
            String name;
            SortedVector distinctLabels = new SortedVector();
            for(int i=0;i < totalEntries;i++){
                MenuItem item = (MenuItem)list.elementAt(i);
                name = item.label;
                if(!distinctLabels.contains(name))
                    distinctLabels.addElement(name);
            }
            int labelCount = distinctLabels.size();
            for(int i=0;i < labelCount;i++){
                name = (String)distinctLabels.elementAt(i);
                for(int j=0;j < totalEntries;j++){
                    MenuItem item = (MenuItem)list.elementAt(j);
                    String label = item.label;
                    if(label.equals(name)){
                        returnVector.addElement(item);//group by entry
                    }
                }
            }
        }catch(Exception e){
        }
        return returnVector;
    }

    /**
     * Reports empty only when getItems returns null, so an empty Vector counts as not empty.
     */
    public final boolean isListEmpty() {
        if(resultList.getItems()==null) return true;
        else return false;
    }

    /**
     * Searches only accounts from getContacts that are enabled, skipping "H" while its presence
     * code is 4. The matches go straight to populateList. The return value is always null, so
     * callers rely on the side effect.
     */
    private Hashtable searchAll(String prefix) {
    	try {
	        Hashtable tempList = new Hashtable(1);
	        Vector sessions = UiController.instance.getContacts();
	        for (int i = 0, size = sessions.size(); i < size; i++) {
	            Object protocol = sessions.elementAt(i);
	            if (UiController.instance.isEnabled(protocol)&&!(protocol.equals("H") && (UiController.instance.getPresenceCode(protocol)==4) )) {
	                Hashtable filtered = searchGroup(prefix, protocol);
	                // searchGroup returns a table without the key if it failed before its put, so
	                // that account adds nothing.
	                if (filtered.containsKey(protocol)) {
	                    tempList.put(protocol, filtered.get(protocol));
	                }
	            }
	        }
	        populateList(tempList);
    	} catch(Exception e) {
		}
        return null;
	}

    /**
     * With no target, an entry must pass buddyFilter.canSend, and the prefix is matched against
     * its nickname (the MenuItem label). With a target, it must pass canDeliver, and the prefix is
     * matched against the contact key itself. Both comparisons lowercase each side, so "Bo"
     * matches "bob". An empty prefix lets every allowed entry through.
     */
    private Hashtable searchGroup(String name, Object key){//finds all matching occurrences
        Hashtable returnTable = new Hashtable();
        String buddyName, nickName;
        MenuItem item;
    	try {
	        Vector buddyList = new Vector(1, 1);
	        Hashtable acctBuddies = UiController.instance.getContactTable(key);
	        Enumeration buddySet = acctBuddies.keys();
	        int nameLength = name.length();
	        while (buddySet.hasMoreElements()) {
	            buddyName = (String) buddySet.nextElement();
	            if (target  == null)  {
	                if (buddyFilter.canSend(key,buddyName)) {
	                    if (name.equals("")) {
	                        buddyList.addElement(buddyName);
	                        continue;
	                    }
	                    item = (MenuItem) acctBuddies.get(buddyName);
	                    nickName = item.label;
	                    // A nickname shorter than the prefix cannot match, and the check keeps
	                    // substring from going past its end.
	                    if (nameLength > nickName.length()) continue;
	                    if (name.toLowerCase().equals(nickName.substring(0, nameLength).toLowerCase()))
	                        buddyList.addElement(buddyName);
	                }
	            } else {
                    nickName = ((MenuItem)acctBuddies.get(buddyName)).label;
	                if (buddyFilter.canDeliver(target, key, buddyName,nickName)) {
	                    if (name.equals("")) {
	                        buddyList.addElement(buddyName);
	                        continue;
	                    } else if (nameLength > buddyName.length()) continue;
	                    if (name.toLowerCase().equals(buddyName.substring(0, nameLength).toLowerCase()))
	                        buddyList.addElement(buddyName);
	                }
	            }
	        }
	        // The put is the last step of the try, so an exception leaves the returned table
	        // empty.
	        returnTable.put(key, buddyList);
    	} catch(Exception e) {
		}
        return returnTable;
    }
    
    /**
     * Unlike searchAll, this checks every account from getContacts, with no enabled, presence or
     * buddyFilter test, and matches nicknames only. It returns the same table it passed to
     * populateList.
     */
    private Hashtable searchByPrefix(String prefix) {
        Hashtable tempList = new Hashtable();
        try {
	        Vector buddyLists = UiController.instance.getContacts();
	        for (int i = 0; i < buddyLists.size(); i++) {
	            Object key = buddyLists.elementAt(i);
	            Hashtable filteredTable = matchGroup(prefix, key);
	            tempList.put(key, filteredTable.get(key));
	        }
	        populateList(tempList);
        } catch(Exception e) {
    	}
        return tempList;
    }

    // matches the entries whose nickname starts with the given name.
    private Hashtable matchGroup(String name, Object key) {
        Hashtable returnTable = new Hashtable();
    	try {
		    returnTable = findByPrefix(name, key);
    	} catch(Exception e) {
    	}
        return returnTable;
    }

    /**
     * Uses the same case-insensitive nickname prefix test as searchGroup's no-target branch,
     * without any filter. The return in finally hands back the table even when the try throws, and
     * that suppresses the throwable.
     */
    private static Hashtable findByPrefix(String name,Object key) {
        Hashtable returnTable = new Hashtable();
        String buddyName,nickName;
        Vector buddyList = new Vector();
        MenuItem item;
        Hashtable acctBuddies = UiController.instance.getContactTable(key);
        int nameLength = name.length();
    	try {
	        Enumeration e = acctBuddies.keys();
	        while (e.hasMoreElements()) {
	            buddyName = (String) e.nextElement();
	            item = (MenuItem) acctBuddies.get(buddyName);
	            nickName = item.label;
	            if (nameLength > nickName.length())
	                continue;
	            if (name.toLowerCase().equals(nickName.substring(0,nameLength).toLowerCase())) {
	                buddyList.addElement(buddyName);
	            }
	        }
	        returnTable.put(key, buddyList);

    	} catch(Exception e) {
		} finally {
			return returnTable;
		}
    }

    /**
     * Only the reference used by the current mode is dropped: navigator in mode 15 and buddyFilter
     * in mode 26. destroy runs before searchField, resultList and menu are nulled. Any later call
     * that touches these fields would fail, so this must come last.
     */
    public final void release() {
    	if (screenMode == 15) {
    	    navigator = null;
    	} else if (screenMode == 26) {
    	    buddyFilter = null;
    	}
    	searchText = null;
        selectionTitle = null;
    	if(selections != null) {
    	    selections.clear();
    	}
    	selections = null;
    	target = null;
    	context = null;
    	destroy();
    	searchField = null;
        resultList = null;
        menu = null;
    }

    /**
     * A confirm key is key code -5 or 13, the FIRE game action, or softKeyTwoCode. Any other key
     * while the search field has focus reruns the search with the field's trimmed text. Up and
     * down refresh the soft keys, because the selection moves.
     */
    public final void onKeyPressed(int keyCode) {
        try {
            String key;
            int action= UiController.mainCanvas.getGameAction(keyCode);
            if (screenMode == 15) {
                if ( resultList.isFocused()
                	   && (keyCode == -5 || keyCode == 13 || action == Canvas.FIRE
                	           || keyCode == softKeyTwoCode)) {
                    ListNode selectedItem = resultList.getSelectedItem();

                    if (selectedItem != null) {
                        boolean isMsn = ChatConfig.isNotMsn((((MenuItem)selectedItem).userData));
                        // This is the same status and account rule that updateSoftKeys uses for
                        // SELECT. When the rule fails, an info message naming the protocol is
                        // shown instead of removing the contact.
                        byte buddyStatus = UiController.instance.findEntry(((MenuItem)selectedItem).userData,((MenuItem)selectedItem).name).status;
                        // entries of account "H" are skipped while it is offline
                        if (!(((MenuItem)selectedItem).userData.equals("H") && (UiController.instance.getPresenceCode((((MenuItem)selectedItem).userData))==4) )) {
                            if (isMsn || (buddyStatus != 3)) {
                                releaseMenu();
                            } else {
                                UiController.instance.showInfo(Strings.UNSUPPORTED_FOR+" "+ChatConfig.getProtocolName((((MenuItem)selectedItem).userData)));
                            }
                        }
                    }
                } else if (searchField.isFocused()) {
                    // The field's trimmed getLabel value is used as the search text.
                    key=searchField.getLabel().trim();
                    searchText = key;
                    if (!searchText.equals("")) {
                        searchByPrefix(searchText.toLowerCase());
                        resultList.scrollToTop();
                    } else {
                        Vector eVector=new Vector();
                        resultList.setItems(eVector);
                    }
                }
            } else if (screenMode == 26) {
                if (searchField.isFocused()) {
                    key=searchField.getLabel().trim();
                    searchText = key;
                    searchAll(searchText);
                    resultList.scrollToTop();
                } else if (resultList.isFocused() && (keyCode == -5 || keyCode == 13 || action==Canvas.FIRE
                            || keyCode == softKeyTwoCode)) {
                        ListNode item = resultList.getSelectedItem();
                        // Confirm toggles the mark. Unmarking removes the name from its account's
                        // Vector and drops the account once that Vector is empty. Marking creates
                        // the Vector on first use and does not add a name twice. For example,
                        // marking bob and then alice under account A gives {A: [bob, alice]}, and
                        // unmarking both removes A.
                        if (((MenuItem)item).highlighted) {
                            ((MenuItem)item).highlighted = false;
                            Vector entries;
                            try {
                                entries = (Vector) selections.get(((MenuItem)item).userData);
                                entries.removeElement(((MenuItem)item).name);
                                if (entries.isEmpty()) {
                                    selections.remove(((MenuItem)item).userData);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            ((MenuItem)item).highlighted = true;
                            try {
                                if (!selections.containsKey(((MenuItem)item).userData)) {
                                    selections.put(((MenuItem)item).userData, new Vector(1, 1));
                                }
                                Vector list = (Vector) selections.get(((MenuItem)item).userData);
                                if (!list.contains(((MenuItem)item).name)) {
                                    list.addElement(((MenuItem)item).name);
                                }
                            } catch(Exception e) {
                            }
                        }
                    }
            }
            if (action==Canvas.UP || action==Canvas.DOWN) updateSoftKeys();
            else {
                // On platforms whose name starts with "sony", key code -11 acts like picking BACK.
                if(ChatConfig.platform.startsWith("sony") && (keyCode == -11)) {
                    onMessage((byte) 1, Strings.BACK , (byte) 0, null);
                }
            }
        } catch(Exception e) {
        	System.out.println("Exception in keyPressEvents of searchBuddyUI : "+e.getMessage());
        }
    }

    /**
     * Only type 1 is handled. In mode 15, BACK stops navigator, SELECT removes the selected
     * contact, and ADD sends a friend request using the item's account and name. In mode 26, DONE
     * hands target, selections and the title to buddyFilter, and both DONE and BACK clear the
     * highlights, although selections itself is kept until the next beginSelection. In mode 27,
     * any action stops the task.
     */
    public final void onMessage(byte type, String action, byte param, Vector values) {
    	if (type != 1) return;
        if (screenMode == 15) {
            if(action.equals(Strings.BACK)) {
                navigator.stop();
            } else if(action.equals(Strings.SELECT)) {
                releaseMenu();
            } else if (action.equals(Strings.ADD)) {
                ListNode selected = resultList.getSelectedItem();
                if (selected != null) {
                    MessengerSession.sendFriendRequest(((MenuItem)selected).userData,((MenuItem)selected).name);
                }
                updateSoftKeys();
            }
        } else if (screenMode == 26) {
        	if(action.equals(Strings.DONE)) {
                buddyFilter.sendEntries(target, selections, selectionTitle);
                clearMarks();
            } else if(action.equals(Strings.BACK)) {
                ConversationManager.stopTask(context);
                clearMarks();
            }
        } else if(screenMode == 27) {
            ConversationManager.stopTask(context);
        }
	}

    /**
     * Resets only the highlighted flag of the items currently listed. The selections table is left
     * untouched.
     */
    public final void clearMarks() {
        Vector list;
        if((list = resultList.getItems()) != null) {
            int listSize = list.size();
            MenuItem item;
            for(int i = 0; i < list.size(); i++) {
				item = (MenuItem)list.elementAt(i);
				item.highlighted = false;
            }
        }
    }

    /**
     * Repeats buildCommands' sizing and onPress calls so the layout follows the new screen size.
     * Outside mode 27 it expects searchField to exist.
     */
    public final void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        if(screenMode != 27)
            searchField.setWidth(FormCanvas.screenWidth - 2);
        if(resultList != null) {
            if(screenMode != 27) {
                searchField.onPress(1, FormCanvas.defaultFontHeight + 2);
                resultList.onPress(0, searchField.lineSpacing + 2);
            } else {
                resultList.onPress(0, FormCanvas.defaultFontHeight + 2);
            }
        }
    }

    /**
     * Returns 15, 26 or 27, or 0 for a screen built with the ConversationManager constructor that
     * has not yet started selection or view.
     */
    public final byte getMode() {
        return screenMode;
    }
}
