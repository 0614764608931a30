/*
 * Shows a tree of protocols, groups and entries, plus two further tabs: one for history and
 * pending rows, one for result rows. Roster data comes in through loadGroups, addChildren,
 * updateChildren and updateItem. Updates for a protocol not yet loaded are queued in savedItems
 * and savedFolders, and loadGroups replays them once it has marked the protocol open in openNodes.
 * updateCommands rebuilds the menu from the active tab state and the current selection, and
 * onMessage dispatches tab switches and menu commands. viewMode chooses the tree layout and also
 * writes MenuItem's static size fields, which are shared beyond this screen.
 */
package unnamed;

import com.raltelin.MessengerSession;
import com.raltelin.UiController;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds three ListViews, one per tab (treeList, itemList, resultList), and a state byte naming the
 * active tab; every menu rebuild and every command dispatch branches on that byte.
 */
public final class BrowserTreeScreen extends ItemContainer implements MessageHandler {
	
	/**
	 * Starts from ChatConfig.enabled. When true, configureNode and updateItem set the dragging
	 * flag of a status-3 entry, and the view-options submenu offers OPTION_EXPAND_ALL instead of
	 * OPTION_COLLAPSE_ALL. clearCacheAndRefresh sets it true and showAllAndRefresh sets it false.
	 */
	private boolean showHidden = ChatConfig.enabled; 
	/**
	 * Starts from ChatConfig.soundEnabled. When true, a group's dragging flag is kept equal to
	 * "every child flagged" (see isAllChildrenChecked), and an empty group gets true; when false,
	 * those recomputations yield false.
	 */
	private boolean groupFolders = ChatConfig.soundEnabled; 
	/**
	 * Layout switch read throughout the class. 0 puts one node per protocol at the top of nodes,
	 * with that protocol's groups beneath it; 1 puts groups directly in nodes. Other values take
	 * the non-1 branches, such as applyMode's else branch.
	 */
	private int viewMode ; 
	
	// the leading characters keep this node at the top of the sorted list
	private String rootLabel = " 000LoginNode";
	/**
	 * Created once by ensureRoot; holds one child per protocol, which updateNodeLabel builds and
	 * finds by protocol.toString(). refreshRoot puts it into nodes only in mode 1 while it has
	 * children, and several methods take it out of nodes before they walk the list.
	 */
	private MenuItem rootNode;
	/**
	 * Top-level items handed to treeList.setItems: protocol nodes and favorites in mode 0, groups
	 * and favorites (and possibly rootNode) in mode 1. New items are placed with insertSorted.
	 */
	private Vector nodes; 
	private boolean firstLoad;
	/**
	 * Maps protocol to BooleanHolder. loadGroups puts TRUE once the protocol's groups are built,
	 * and removeNode and deleteNode remove the entry; updateItem applies a change only when the
	 * entry holds true and otherwise queues it with storeItem.
	 */
	private Hashtable openNodes;
	/**
	 * Flat queue of updateItem calls that arrived before loadGroups, four elements per call:
	 * protocol, key, Byte type, name. loadGroups swaps it for a new Vector and replays it.
	 */
	private Vector savedItems = new Vector();
	/**
	 * Same queue for type-3 updates, three elements per call: protocol, key, name. The type is
	 * restored as 3 when replayed.
	 */
	private Vector savedFolders = new Vector();
	/**
	 * Filled by refreshDisplay with "key:protocol" mapped to protocol for each history row.
	 * handleAction and addItemAt rebuild the same composite string to choose between openWindow
	 * and posting event 48. Created lazily, and CMD_CLEAR_ALL sets it back to null.
	 */
	private Hashtable favoriteKeys;
	/**
	 * Maps each pending row's text to the owner name it arrived with in refreshDisplay;
	 * handleAction and addItemAt look the owner up here before posting events or saving.
	 */
	private Hashtable nodeNames;
	/**
	 * Rows of the selection tab. refreshDisplay replaces this vector as a whole, after stripping
	 * the old nodes of their icons, data and children.
	 */
	private Vector displayItems;
	/**
	 * Rows of the results tab, one per user name. A row is created on the first addResult for that
	 * name and updated in place afterwards.
	 */
	private Vector resultItems;
	
	/**
	 * Children of the help entry in the full menus; the third element also serves as the command
	 * string that opens the chat screen.
	 */
	private String[] extraMenu;
	private ListView treeList;
	private ListView itemList;
	private ListView resultList;
	
	private TabPage backCommand;
	private TabPage selectCommand;
	private TabPage optionsCommand;
	
	/**
	 * Tab states: STATE_TREE for treeList, STATE_SELECT for itemList, STATE_RESULTS for
	 * resultList. onMessage sets state from the tab code that arrives with itid 3.
	 */
	public static byte STATE_TREE = 0;
	public static byte STATE_SELECT = 1;
	public static byte STATE_RESULTS = 2;
	private byte state;
	
	/**
	 * Session the screen calls back into for actions such as checkRemoval, unsubscribe,
	 * removeService and startPolling; release sets it to null.
	 */
	private MessengerSession host;
	/**
	 * Created by loadGroups when null, with the name " 1Favorites". Lower-cased, " 000loginnode"
	 * comes before " 1favorites" at the second character ('0' < '1'), so the root node sorts ahead
	 * of favorites. Its children are MenuItem.copy copies marked done.
	 */
	private MenuItem favoritesNode;
	
	/**
	 * Menu focus captured just before the chat screen is shown; onResume restores it.
	 */
	private boolean wasVisible;
	
	/**
	 * One-shot flag: the next addChildren call unsubscribes that protocol and key through host,
	 * then clears the flag.
	 */
	public boolean needsRefresh = false;
	/**
	 * When true, the action submenus gain ACTION_SCHEDULE; enableDelete and disableDelete toggle
	 * it.
	 */
	private boolean allowDelete;


	/**
	 * Builds only the tree list and the collections. The item and result lists, the tab pages and
	 * the root node are created in buildScreen, so buildScreen must run before any method that
	 * uses itemList, backCommand or rootNode.
	 */
	public BrowserTreeScreen(MessengerSession chatSession) {
		
		extraMenu = new String[3];
		extraMenu[0] = Strings.CMD_FIRST_EXTRA;
		extraMenu[1] = Strings.CMD_SECOND_EXTRA;
		
		// The third help entry is the application name plus version; onMessage compares incoming
		// codes against this same concatenation to open the chat screen.
		extraMenu[2] = Strings.APP_NAME + " " + Strings.getVersion();

		treeList = new ListView(UiController.mainCanvas);
		treeList.setEmptyMessage(Strings.MSG_EMPTY_RESULTS);
		
		// Initial layout comes from Icons.iconSet; setMode can change it later.
		viewMode = Icons.iconSet;
		this.host = chatSession;
		nodes = new Vector();
		firstLoad = true;
		this.openNodes = new Hashtable();
		
		menu = new ScrollMenu(null);
		
	}

	/**
	 * Creates the root node first, then loads icons, then applies the MenuItem sizes, so that in
	 * mode 1 applyMode can retype the root node that already exists. resultList and optionsCommand
	 * are created only when absent, so calling this again keeps earlier results; itemList,
	 * backCommand and selectCommand are created anew on each call.
	 */
	public final void buildScreen() {
		ensureRoot();
		
		ChatConfig.loadAllIcons();
		
		this.applyMode();
		
		this.treeList.scrollToTop(); 
		this.treeList.setSelected(true);
		
		backCommand = new TabPage(null, Icons.BAR_BACK, this, Strings.TAB_MAIN);
		backCommand.setList(this.treeList);
		
		selectCommand = new TabPage(null, Icons.BAR_SELECT, this, Strings.TAB_SELECT);
		itemList = new ListView(UiController.mainCanvas);
		itemList.setEmptyMessage(Strings.LABEL_ITEMS);
		itemList.onPress(0, selectCommand.getKey());
		
		selectCommand.setList(itemList);
		
		if(resultList == null) {
			resultList = new ListView(UiController.mainCanvas);
			resultList.setEmptyMessage(Strings.LABEL_RESULTS_HEADER);
			resultList.setWrapMode(2);
		}
		if(optionsCommand == null) {
			optionsCommand = new TabPage(null, Icons.BAR_OPTIONS, this, Strings.TAB_OPTIONS);
			optionsCommand.setList(resultList);
		}
		
		// Failures while switching to tabs or adding them are printed and ignored, and
		// updateCommands still runs afterwards.
		try {
			
			this.switchToTabs((byte)0);
			setMode((byte)2);
			setTitle(null);
			
			// The tabs are added in the order tree, selection, results, the same order as the
			// state values 0, 1 and 2.
			this.addItem(backCommand);
			this.addItem(this.selectCommand);
			this.addItem(optionsCommand);
			this.treeList.onPress(0, backCommand.getKey());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		updateCommands();
		
		
	}
	
	/**
	 * Rebuilds the selection tab from two sources. The first is UiController's history, a table
	 * from protocol to a Vector of keys. The second is the pending list, paired index by index
	 * with the pending items. A fresh Vector is filled and swapped in near the end. Any Throwable
	 * is printed and swallowed, so a failure before the swap leaves the old rows in place.
	 */
	public final void refreshDisplay() {
		try {
			if(displayItems == null) 
				displayItems = new Vector();
			
			Vector c = new Vector();
			
			Hashtable history =  (UiController.instance.getHistory());
			Enumeration keys = history.keys();
			
			while(keys.hasMoreElements()) {
			
				String protocol =  keys.nextElement().toString();
				
				Vector items = (Vector)history.get(protocol);
				
				for(int i = 0, l = items.size(); i < l; i++) {
					String key = items.elementAt(i).toString();
					
					String label = null;
					
					// The label falls back to the raw key when UiController has no entry for it.
					ListNode n = UiController.instance.findEntry(protocol, key);
					if(n != null)
						label = n.label;
					else
						label = key;
						
					
					// The key is joined as key, ':' and protocol; for example, key "ann" with
					// protocol "P" gives "ann:P". handleAction and addItemAt build the lookup
					// string the same way.
					String searchId = new StringBuffer(key).append(":").append(protocol).toString();
					
					if(favoriteKeys == null) {
						favoriteKeys = new Hashtable();
					}
					favoriteKeys.put(searchId, protocol);
					
					HistoryState windowState =  (UiController.instance.addWindowAlias(key, protocol));
					// Rows whose window state is ready get hidden set and the spacer as their
					// selected icon; the other branch builds the same node without those two. Both
					// branches indent by 2 plus the spacer width and store the protocol as
					// userData.
					if(windowState.isReady()) {
						ListNode node = new ListNode(key);
						node.hidden = true;
						node.selectedIcon = Icons.SPACER_ICON;
						
						
						node.icon = ChatConfig.getStatusIcon(protocol, windowState.getMode());
						node.type = 2 + Icons.SPACER_ICON.getWidth();
						node.setTextColor(0xFFFFFF);
						if(label != null) 
							node.setLabel(label);
						
						
						node.setUserData(protocol);
						
						c.addElement(node);
					}
					else {
					
						ListNode node = new ListNode(key);
						node.icon = ChatConfig.getStatusIcon(protocol, windowState.getMode());
						node.type = 2 + Icons.SPACER_ICON.getWidth();
						node.setTextColor(0xFFFFFF);
						if(label != null) 
							node.setLabel(label);
						
						
						c.addElement(node);
						
						node.setUserData(protocol);
					}
				
				}
			
			}
			
			// ownerNames and pendingItems are read at the same index, so they must have equal
			// length. Each pending item's text becomes a row name and is mapped to its owner in
			// nodeNames.
			Vector ownerNames = UiController.instance.getPendingList();
			Vector pendingItems = UiController.instance.getPendingItems();
			
			if(ownerNames != null && pendingItems != null) {
				
				if(nodeNames == null) 
					nodeNames = new Hashtable();
					
			
				for(int i = 0, l = ownerNames.size(); i < l; i++) {
					if(UiController.instance.getTab(ownerNames.elementAt(i).toString()).isReady()) {
						ListNode node = new ListNode(pendingItems.elementAt(i).toString());
						node.hidden = true;
						node.selectedIcon = Icons.SPACER_ICON;
						node.selectedIcon = Icons.SPACER_ICON;
						node.icon = Icons.ICON_FOLDER;
						node.setTextColor(0xFFFFFF);
						node.type = 2 + Icons.SPACER_ICON.getWidth();
						c.addElement(node);
					}
					else {
						ListNode pendingNode = new ListNode(pendingItems.elementAt(i).toString());
						pendingNode.type = 2 + Icons.SPACER_ICON.getWidth();
						pendingNode.icon = Icons.ICON_FOLDER;
						pendingNode.setTextColor(0xFFFFFF);
						c.addElement(pendingNode);
					}
					
					nodeNames.put(pendingItems.elementAt(i).toString(), ownerNames.elementAt(i));
				}
					
			}
			
			// Both vectors are emptied after this pass, whether or not the loop above ran.
			if(ownerNames != null) 
				ownerNames.removeAllElements();
			
			if(pendingItems != null) 
				pendingItems.removeAllElements();
			
			if(host.isAway()) {
				itemList.onPress(0, backCommand.getKey());
			}
				
			// The previous rows are stripped of their icon, data and children before their vector
			// is cleared and replaced.
			if(displayItems.size() > 0) {
			
				for(int i = 0; i < displayItems.size(); i++) {
					ListNode n = (ListNode)displayItems.elementAt(i);
					n.icon = null;
					n.userData = null;
					if(n.children != null) 
						n.children.removeAllElements();
					n.children = null;
					n.selectedIcon = null;
					
					
				}
				
				displayItems.removeAllElements();
			}
					
			displayItems = c;
			itemList.setItems(displayItems);
			itemList.setSelected(true);
			
			// When the host reports away while the menu has focus, focus is taken off the menu and
			// the canvas is repainted.
			if(host.isAway() && UiController.mainCanvas.isMenuFocused()) {
				UiController.mainCanvas.setMenuFocused(false);
				UiController.mainCanvas.repaint();
			}
		} 
		catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	/**
	 * Adds or updates one result row keyed by user name: the first node in resultItems whose name
	 * equals user is reused, otherwise a new one is appended. Because the method is synchronized,
	 * two overlapping calls for the same user cannot both miss the search and both append. The
	 * label is the last message stored under msgKey, or msgKey itself when there is none.
	 */
	public final synchronized void addResult(String user, Image icon, String info, String msgKey, int state, int percentage) {
		try {
			ListNode lastResult = null;
			if(resultItems == null) {
				resultItems = new Vector();
			}
			
			int resultCount = resultItems.size();
			if(resultCount > 0) {
				for(int k = 0; k < resultCount; k++) {
					ListNode n = (ListNode)resultItems.elementAt(k);
					if(n.name.equals(user)) {
						lastResult = (ListNode)resultItems.elementAt(k);
						break;
					}
				}
			}
		
			
			if(lastResult == null) {
				lastResult = new ListNode(user);
				resultItems.addElement(lastResult);
			}
				
			
			// A null icon falls back to Icons.DEFAULT_ICON.
			if(icon != null) 
				lastResult.icon = icon;
			else 
				lastResult.icon = Icons.DEFAULT_ICON;
				
			String lastMessage = UiController.instance.getLastMessage(msgKey);
			if(lastMessage != null)
				msgKey = lastMessage;
			lastResult.setLabel(msgKey);
		
			// Subtitle layout: a space, '(', the type string for state 1 to 4 (nothing for other
			// values), ' NN%' when percentage is 0 or more, ')', a space and info. For state 2,
			// percentage 40 and info "x" this gives " (" + RESULT_TYPE_2 + " 40%) x"; with
			// percentage -1 it gives " (" + RESULT_TYPE_2 + ") x".
			StringBuffer b = new StringBuffer();
			b.append(" ").append("(");
			if(state == 1) 
				b.append(Strings.RESULT_TYPE_1);
			else if(state == 2)
				b.append(Strings.RESULT_TYPE_2);
			else if(state == 3)
				b.append(Strings.RESULT_TYPE_3);
			else if(state == 4) 
				b.append(Strings.RESULT_TYPE_4);
			lastResult.setTextColor(0xFFFFFF);
			
			// The state is stored as text, and updateCommands offers CMD_CONFIRM_REMOVE only when
			// it is "2" or "3".
			lastResult.setUserData(String.valueOf(state));
			
			if(percentage >= 0) 
				b.append(' ').append(percentage).append('%').append(")");
			else 
				b.append(")");
							
			b.append(" ").append(info);
		
			String subtitle = b.toString();
			
			if(subtitle != null)
				lastResult.subtitle = subtitle;
			else
				lastResult.subtitle = FormCanvas.emptyString;
				
			resultList.onPress(0, backCommand.getKey());
			resultList.setItems(resultItems);
			// The result list takes the selection only when the menu does not have focus.
			if(!UiController.mainCanvas.isMenuFocused()) 
				resultList.setSelected(true);
				
			this.refreshView();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the tree tab's menu from the selected node. Cases are tested in this order: no
	 * contacts from getContacts, a top-level node (a protocol node in mode 0, a root child in mode
	 * 1), a populated group, userData "H" with presence 4, a status-3 leaf, any other leaf, and no
	 * selection. Every branch clears the menu first. Exceptions are swallowed, so a failure can
	 * leave the menu partly filled.
	 */
	private void updateMenu() {
		try {
			MenuItem item = (MenuItem)treeList.getSelectedItem();
		
		
			Vector c =  (UiController.instance.getContacts());
			// With no contacts, mode 1 gives root children the main menu and everything else a
			// short menu; mode 0 always gets the main menu.
			if(c.size() <= 0) {
				if(viewMode == 1) {
					if(rootNode.children != null && rootNode.children.contains(item)) {
						showMainMenu();
						return;
					}
					menu.clearEntries();
					if(treeList.getSelectedItem() != null && UiController.instance.hasRoomForAccounts()) 
						menu.addEntry(Strings.CMD_ADD);
					if(ChatConfig.ready) 
						menu.addEntry(Strings.CMD_HIDE);
					menu.addEntry(Strings.CMD_OPEN);
					menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
					return;
				}
				showMainMenu();
				return;
			}
			
			if(item != null) {
				
				// A top-level node whose userData is not in getContacts gets the full menu. It
				// then gets CMD_REMOVE, or CMD_OPEN_ENTRY if it is the favorites node. A top-level
				// node whose userData is listed gets the item menu instead.
				if(((viewMode == 0) && nodes.contains(item)) ||
						((viewMode == 1) && rootNode.children != null && rootNode.children.contains(item))) {
					if(!c.contains(item.userData)) {
						
					
						menu.clearEntries();
						menu.addEntry(Strings.MENU_ACTIONS);
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_VIEW);
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SORT);
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_START);
						menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CHOOSE);
						if(allowDelete) 
							menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SCHEDULE);
						
						menu.addEntry(Strings.MENU_VIEW_OPTIONS);
						if(showHidden)
							menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_EXPAND_ALL);
						else
							menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_COLLAPSE_ALL);
				
						menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_MODE_ONE);
				
						menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_REFRESH);
						if(UiController.instance.hasRoomForAccounts()) 
							menu.addEntry(Strings.CMD_ADD);
						menu.addEntry(Strings.CMD_EXIT);
						
						// Platforms whose name starts with the tested prefix get the version entry
						// directly; all others get a help entry with extraMenu as its children.
						if(ChatConfig.platform.startsWith("nokia")) 
							menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
						else {
							menu.addEntry(Strings.MENU_HELP);
							menu.addChildren(Strings.MENU_HELP, extraMenu);
						}			
						if(ChatConfig.ready) 
							menu.addEntry(Strings.CMD_HIDE);
						
						menu.addEntry(Strings.CMD_OPEN);
				
						item = (MenuItem)treeList.getSelectedItem();
						if(item != null) {
							if(!item.equals(favoritesNode)) {
								menu.addEntry(Strings.CMD_REMOVE);
								return;
							}
							menu.removeEntry(Strings.CMD_OPEN_ENTRY);
							menu.addEntry(Strings.CMD_OPEN_ENTRY);
						}
						return;
					}
					showItemMenu();
					return;
				}
				
				// Populated nodes are groups, and they share the item menu.
				if(item.populated) {
					showItemMenu();
					return;
				}
				
				// An item whose userData is "H" and whose presence code is 4 always gets the leaf
				// menu.
				if((item.userData.equals("H")) && (UiController.instance.getPresenceCode(item.userData) == 4)) {
					showLeafMenu();
					return;
				}
				
				// A status-3 leaf whose target passes the ChatConfig check gets a menu headed by
				// CMD_BE; one that fails the check gets the leaf menu.
				if(item.status == 3) {
				
					if(ChatConfig.isNotMsn(item.getTarget())) {
					
						menu.clearEntries();
						menu.addEntry(Strings.CMD_BE);
						menu.addEntry(Strings.MENU_ACTIONS);
						
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_VIEW);
						menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CONNECT);
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SORT);
						item = (MenuItem)treeList.getSelectedItem();
						// Items marked done, as markItems and addFavorite do with favorite copies,
						// offer CMD_REMOVE_FAVORITE; all others offer CMD_ADD_FAVORITE.
						if(item.isDone()) 
							menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_REMOVE_FAVORITE);
						else
							menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_ADD_FAVORITE);
						
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_START);
						menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CHOOSE);
						menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_DELETE);
						menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_RENAME);
						if(allowDelete) 
							menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SCHEDULE);
							
						menu.addEntry(Strings.MENU_VIEW_OPTIONS);
						if(showHidden)
							menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_EXPAND_ALL);
						else
							menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_COLLAPSE_ALL);
			    
						menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_MODE_ONE);
			
						menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_REFRESH);
						if(UiController.instance.hasRoomForAccounts()) 
							menu.addEntry(Strings.CMD_ADD);
						menu.addEntry(Strings.CMD_EXIT);
						
						if(ChatConfig.platform.startsWith("nokia")) 
							menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
						else {
							menu.addEntry(Strings.MENU_HELP);
							menu.addChildren(Strings.MENU_HELP, extraMenu);
						}			
						
						
						if(ChatConfig.ready) 
							menu.addEntry(Strings.CMD_HIDE);
						
						menu.addEntry(Strings.CMD_OPEN);
						menu.addEntry(Strings.CMD_OPEN_ENTRY);
						return;
					}
					showLeafMenu();
					return;
				}
				
				// Every remaining leaf gets the same full menu, headed by CMD_SHOW instead of
				// CMD_BE.
				menu.clearEntries();
				menu.addEntry(Strings.CMD_SHOW);
				menu.addEntry(Strings.MENU_ACTIONS);
			
				menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_VIEW);
				menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CONNECT);
				menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SORT);
				MenuItem selected = (MenuItem)treeList.getSelectedItem();
				if(selected.isDone()) 
					menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_REMOVE_FAVORITE);
				else
					menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_ADD_FAVORITE);
				menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_START);
				menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CHOOSE);
				menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_DELETE);
				menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_RENAME);
				if(allowDelete) 
					menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SCHEDULE);
				menu.addEntry(Strings.MENU_VIEW_OPTIONS);
				if(showHidden)
					menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_EXPAND_ALL);
				else
					menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_COLLAPSE_ALL);
		    
				menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_MODE_ONE);
		
				menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_REFRESH);
				if(UiController.instance.hasRoomForAccounts()) 
					menu.addEntry(Strings.CMD_ADD);
				menu.addEntry(Strings.CMD_EXIT);
				
				if(ChatConfig.platform.startsWith("nokia")) 
					menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
				else {
					menu.addEntry(Strings.MENU_HELP);
					menu.addChildren(Strings.MENU_HELP, extraMenu);
				}			
				
				
				if(ChatConfig.ready) 
					menu.addEntry(Strings.CMD_HIDE);
				
				menu.addEntry(Strings.CMD_OPEN);
				menu.addEntry(Strings.CMD_OPEN_ENTRY);
				return;
			}
			
			// No selection: only add, hide, open and the version entry.
			menu.clearEntries();
			if(UiController.instance.hasRoomForAccounts()) 
				menu.addEntry(Strings.CMD_ADD);
			
			if(ChatConfig.ready) 
				menu.addEntry(Strings.CMD_HIDE);
			
			menu.addEntry(Strings.CMD_OPEN);
		
			menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
		}
		catch(Exception e) { 
		}
	}

	/**
	 * Clears the menu, fills it for the current state, then attaches it; both exit paths end in
	 * attach, and an unknown state attaches an empty menu. In STATE_SELECT, an empty list or no
	 * selection leaves only CMD_BACK, and CMD_CLEAR_ALL needs at least two rows.
	 */
	public final void updateCommands() {
		menu.clearEntries();
		if(this.state == STATE_TREE)
			updateMenu();
		else if(this.state == STATE_SELECT) {
			if(displayItems.size() == 0) {
				menu.clearEntries();
				menu.addEntry(Strings.CMD_BACK);
			} 
			else if(itemList != null && itemList.getSelectedItem() == null)  {
				menu.clearEntries();
				menu.addEntry(Strings.CMD_BACK);
			}
			else {
				menu.addEntry(Strings.CMD_REMOVE_ENTRY);
				menu.addEntry(Strings.CMD_BACK);
				if(displayItems.size() > 1) 
					menu.addEntry(Strings.CMD_CLEAR_ALL);
				
				
				menu.addEntry(Strings.CMD_SELECT);
			}
		}
		else if(this.state == STATE_RESULTS) {
			if(resultList == null || resultList.getSelectedItem() == null) {
				menu.clearEntries();
				menu.addEntry(Strings.CMD_BACK);
			}
			else {
				ListNode item = resultList.getSelectedItem();
				String type = (String)item.userData;
				// Result types other than "2" and "3", such as "1" or "4", offer only CMD_BACK.
				if(type.equals(String.valueOf(2)) || type.equals(String.valueOf(3))) {
					menu.addEntry(Strings.CMD_CONFIRM_REMOVE);
					menu.addEntry(Strings.CMD_BACK);
				}
				else {
					menu.clearEntries();
					menu.addEntry(Strings.CMD_BACK);
				}
			}
			attach(menu, this);
			return;
		}
		attach(menu, this);
	}
	
	public final void enableDelete() {
		allowDelete = true;
	}
	
	public final void disableDelete() {
		allowDelete = false;
	}
	
	/**
	 * Updates a protocol's label text: always on its child under rootNode, and in mode 0 also on
	 * its top-level node. A null iconName returns at once; any other value is trimmed before use.
	 */
	public final void updateStatus(String iconName, Object protocol, String nickname) {
		if(iconName == null)
			return;
			
		iconName = iconName.trim();
		updateNodeLabel(iconName, protocol, nickname);
		
		if(viewMode == 0) 
			updateNodeText(iconName, protocol, nickname);

		requestRepaint();
	}

	
	/**
	 * Sets hidden and uses iconFifth as the selected icon only for an item that has an icon and is
	 * either a non-root node of type ITEM_WIDTH in mode 0 or the favorites node of type
	 * ITEM_HEIGHT in mode 1. All other items are left unchanged. The type comparison uses
	 * applyMode's current static values.
	 */
	public final void markOpened(MenuItem item) {
		if(item.icon != null) {
			if((viewMode == 0) && (item.equals(rootNode) == false)) {
				if(item.type == MenuItem.ITEM_WIDTH) {
					item.hidden = true;
					item.selectedIcon = iconFifth;
					return;
				}
			}
			else if((viewMode == 1) && (item.equals(favoritesNode) == true)) {
				if(item.type == MenuItem.ITEM_HEIGHT) {
					item.hidden = true;
					item.selectedIcon = iconFifth;
				}
			}
		}
	}
	
	/**
	 * Same tests as markOpened but sets iconThird. It is used on rootNode when a protocol child is
	 * first added, and by onKeyPressed when an expanded node is toggled.
	 */
	private void markClosed(MenuItem thisItem) {
	
		if(thisItem.icon != null) {
			if((viewMode == 0) && (thisItem.equals(rootNode) == false)) {
				if(thisItem.type == MenuItem.ITEM_WIDTH) {
					thisItem.hidden = true;
					thisItem.selectedIcon = iconThird;
					return;
				}
			}
			else if((viewMode == 1) && (thisItem.equals(favoritesNode) == true)) {
				if(thisItem.type == MenuItem.ITEM_HEIGHT) {
					thisItem.hidden = true;
					thisItem.selectedIcon = iconThird;
				}
			}
		}
	}

	/**
	 * Shared setup for group nodes: marks them populated, collapses them only when visible, stores
	 * the protocol if one is given, sets white text and uses the name as the label. Unlike
	 * setupNode it leaves the icon alone.
	 */
	private static void initNode(MenuItem item, Object protocol, boolean wasLastChild) {
		item.setPopulated(true);
        if(item.visible)
            item.collapse();
            
		if(protocol != null)
			item.setUserData(protocol);
		
		
		item.setTextColor(0xFFFFFF);
		item.setLabel(item.name);
	}

	/**
	 * Like initNode, but it always collapses, marks non-root nodes with iconFifth in mode 0, and
	 * for a protocol takes the status-3 icon, falling back to the protocol icon. When UiController
	 * has a nickname for the protocol, that nickname becomes the icon name.
	 */
	private void setupNode(MenuItem item, Object protocol, boolean wasLastChild) {
		item.setPopulated(true);
		item.collapse();
			
		if((viewMode == 0) && (item.equals(rootNode) == false)) {
			item.hidden = true;
			item.selectedIcon = iconFifth;
		}
		if(protocol != null) {
			Image icon = ChatConfig.getStatusIcon(protocol, (byte)3);
			if(icon == null) 
				icon = ChatConfig.getProtocolIcon(protocol);
			item.icon = icon;
			item.setUserData(protocol);
			String nickName;
			if(((nickName = UiController.instance.getNickname(protocol)) != null)) {
				item.setIconName(nickName);
			}
		}
		item.setTextColor(0xFFFFFF);
		item.setLabel(item.name);
	}
	/**
	 * Only resets the text colour to white, and only for items that have a name.
	 */
	private static void clearNodeIcon(MenuItem thisItem) {
		if(thisItem.name != null) {
			thisItem.setTextColor(0xFFFFFF);
		}
	}
	/**
	 * Prepares an entry before it goes under a group or into favorites. It sets userData, sets a
	 * status icon for status old (-1 keeps the current icon), sets the flag for status 3 when
	 * showHidden is on, sets the trimmed icon name, and takes the type from MenuItem.nextId, the
	 * leaf size applyMode set. Errors are swallowed.
	 */
	private void configureNode(MenuItem node, Object target, byte old, String s) {
		try {
			node.setUserData(target);
			
			if(old != -1) 
				node.icon = ChatConfig.getStatusIcon(target, old);
			
			if(old == 3) {
				if(this.showHidden == true)
					node.dragging = true;
				clearNodeIcon(node);
			}
			else {
				clearNodeIcon(node);
			}
	
			if(s != null)
				node.setIconName(s.trim());
			node.type = MenuItem.nextId;
		} 
		catch (Exception e) {
			
		}
	}
	/**
	 * Makes sure every group named in childKeys exists, creating missing ones with createNode,
	 * then refreshes the label of key's favorite copy from UiController's entry. An empty
	 * childKeys returns before anything is touched. In STATE_SELECT the selection tab is rebuilt
	 * as well.
	 */
	public final void updateChildren(Object protocol, String key, Vector childKeys) {
	
		if(childKeys.size() == 0)
			return;
		
		for(int i = childKeys.size() - 1; i >= 0; i--) {
				
			MenuItem n;
			// In mode 0 groups are searched recursively under the protocol node; in mode 1 they
			// are searched among the top-level nodes.
			if(viewMode == 0)
				n = (MenuItem)treeList.findItemRecursive(getChildren(protocol), protocol, (String)childKeys.elementAt(i));
			else
				n = (MenuItem)treeList.findItem(nodes, protocol, (String)childKeys.elementAt(i));
			
				if(n == null) {	
					createNode((String)childKeys.elementAt(i), protocol);
				}
		
		
		}
		
		MenuItem n = findFavorite(protocol, key);
		if(n != null) { 
			ListNode s = UiController.instance.findEntry(protocol, key);
			n.setLabel(s.label);
		}
		
		 
		if(state == STATE_SELECT) 
			refreshDisplay();
		
		this.requestRepaint();
		
	}


	/**
	 * Places the entry for key under every group named in childKeys, creating groups as needed and
	 * skipping groups that already hold key. It adds the same object returned by
	 * UiController.findEntry to each group, so one entry can be a child of several groups. Errors
	 * are swallowed.
	 */
	public final void addChildren(Object protocol, String key, Vector childKeys) {
		try {
			
			if(childKeys.size() == 0) 
				return;
			
			MenuItem thisItem = UiController.instance.findEntry(protocol, key);
				
			if(needsRefresh) { 
				host.unsubscribe(protocol, key);
			}
			needsRefresh = false;
			MenuItem parent;
			
			for(int i = childKeys.size() - 1; i >= 0; i--) {
				
				if(viewMode == 0)
					parent = (MenuItem)treeList.findItemRecursive(getChildren(protocol), protocol, (String)childKeys.elementAt(i));
				else
					parent = (MenuItem)treeList.findItem(nodes, protocol, (String)childKeys.elementAt(i));
				
				
				if(parent == null) 	
					parent = createNode((String)childKeys.elementAt(i), protocol);
				
				if(parent != null) {
					
					if(treeList.findItem(parent.children, protocol, key) == null) {
						try {
							if((key != null) && parent != null && thisItem != null) {
								configureNode(thisItem, thisItem.getTarget(), thisItem.status, thisItem.getIconName());
								
								parent.addChild(thisItem);
								
								// A group's flag is recomputed here only when it is already set,
								// so adding a child can turn it off but never on.
								if(parent.dragging == true) {
									boolean hasAll = false;
									
									if(groupFolders == true) {
										if(isAllChildrenChecked(parent.children) == true) 
											hasAll = true;
									}
									
									parent.dragging = hasAll;
								}
							}
						}
						catch(Exception e) {
						}
					}
				}
			}
			
			refreshView();
		}
		catch(Exception e) {
			
		}
	}

	
	/**
	 * Builds a group node named s and inserts it, sorted, into getChildren(protocol). In mode 0 it
	 * is typed MenuItem.counter and tagged with the protocol; in mode 1 it is typed ITEM_WIDTH and
	 * no protocol is stored on it here. In mode 0, when the protocol node is missing, it returns
	 * null and inserts nothing.
	 */
	private MenuItem createNode(String s, Object protocol) {
		MenuItem node;
		if(viewMode == 0) {
			node = new MenuItem(s, null, MenuItem.counter);
			node.setUserData(protocol);
		}
		else 
			node = new MenuItem(s, null, MenuItem.ITEM_WIDTH);
			
		initNode(node, node.userData, false);
		if(viewMode == 0)
			node.setUserData(protocol);

		if(groupFolders == true) 
			node.dragging = true;	
			
		Vector items = getChildren(protocol);
		if(items == null)
			return null;
		
		insertSorted(node, 0, items);	
		return node;
	}
		
	// inserts the node so that the list stays ordered by lower-case name
	private void insertSorted(MenuItem node, int startIndex, Vector nodes) {
		// Moves forward one place while the node sorts before the middle element, and jumps to the
		// middle otherwise; equal names land after the existing ones. For a, c, e, g and node d:
		// at 0, d is not before a; the middle, 2, is e and d is before it, so it restarts at 1. At
		// 1, d is not before c; the middle, (1+4)/2 = 2, is still e, so it restarts at 2, where d
		// is before e and is inserted at 2.
		do {
		
			int size = nodes.size();
			
			if(startIndex == size) {
				nodes.insertElementAt(node, startIndex);
				return;
			}
			MenuItem existing = (MenuItem)nodes.elementAt(startIndex);
			if(compareNodes(node, existing) < 0) {
				nodes.insertElementAt(node, startIndex);
				return;
			}
			if(startIndex + 1 == size) {
				nodes.insertElementAt(node, size);
				return;
			}
			int midIndex = (startIndex + size) / 2;
			existing = (MenuItem)nodes.elementAt(midIndex);
			if(compareNodes(node, existing) < 0) {
				insertSorted(node, startIndex + 1, nodes);
				return;
			}
			startIndex = midIndex;
		} 
		while(true);
	}

	/**
	 * Both names are lower-cased first, so "Bob" and "bob" compare equal and "alice" sorts before
	 * "Bob".
	 */
	private static int compareNodes(MenuItem first, MenuItem second) 
	{
		return first.name.toLowerCase().compareTo(second.name.toLowerCase());
	}

	/**
	 * In mode 0, returns the children of the top-level node named after the protocol, or null when
	 * there is none. In any other mode, returns the top-level vector itself, so callers edit nodes
	 * directly.
	 */
	public final Vector getChildren(Object protocol) {
		Vector items;
		if(viewMode == 0) { 
			MenuItem protocolNode;
			if(((protocolNode = (MenuItem)treeList.findItemRecursive(nodes, protocol, ChatConfig.getProtocolName(protocol))) != null)) {
				items = protocolNode.children;
			}
			else
				return null;
		}
		else 
			items = nodes;
		return items;
	}
	
	/**
	 * Builds one protocol's groups from a table of group name to a Vector of entry keys, then sets
	 * up favorites, marks the protocol open and replays the updates queued for it. Each member is
	 * looked up with UiController.findEntry and configured before it is added. Every failure is
	 * swallowed.
	 */
	public final void loadGroups(Object protocol, Hashtable groups) {
		
		try {
			if(favoritesNode == null) {
				favoritesNode = new MenuItem(" 1Favorites", Strings.FAVORITES_LABEL, MenuItem.ITEM_WIDTH);
			}
			ChatConfig.loadStatusIcons(protocol);
		
			switch (viewMode) {           
			case 0: {
				// Mode 0 takes the root node out of nodes, then creates the protocol node or
				// empties its children, so the groups are rebuilt from scratch.
				nodes.removeElement(rootNode);
				MenuItem item;
				if(((item = (MenuItem)treeList.findItem(nodes, protocol, ChatConfig.getProtocolName(protocol))) == null)) 
				{
					addNode(protocol);
					item = (MenuItem)treeList.findItem(nodes, protocol, ChatConfig.getProtocolName(protocol));
				} 
				else 
				{
					Vector children;
					if((children = item.children) != null)
						children.removeAllElements();
				}
			
			  	Enumeration enumeration = groups.keys();
			  	while(enumeration.hasMoreElements())
				{
					String groupName = ((enumeration.nextElement()).toString());	
					MenuItem groupNode = new MenuItem(groupName, null, MenuItem.counter);
					item.addChild(groupNode);
					initNode(groupNode, protocol, false);
					
					if(groupFolders == true) 
						groupNode.dragging = true;
					
					Vector members = (Vector)groups.get(groupName);
					
					int memberCount = members.size();
					for(int i = 0; i < memberCount; i++)
					{
						String memberKey = members.elementAt(i).toString();
						MenuItem node = UiController.instance.findEntry(protocol, memberKey);
						configureNode(node, node.getTarget(), node.status, node.getIconName());
						groupNode.addChild(node);
						if(groupNode.dragging == true) {
							boolean hasAll = false;
							if(groupFolders == true) {
								if(isAllChildrenChecked(groupNode.children) == true) 
									hasAll = true;
							}
							groupNode.dragging = hasAll;
						}
					}
				}
				break; 
			}
			   
			// Mode 1 merges groups by name into the top-level list, so same-named groups of
			// different protocols share one node and keep their earlier members.
			case 1: {
				Enumeration enumeration = groups.keys();
				Vector members;
				
			while(enumeration.hasMoreElements())
				{
					String groupName = ((enumeration.nextElement()).toString());
					members = (Vector)(groups.get(groupName));
					MenuItem groupNode;
					if((groupNode = (MenuItem)treeList.findItemByName(groupName, nodes)) == null) {
						groupNode = new MenuItem(groupName, null, MenuItem.ITEM_WIDTH);
						initNode(groupNode, protocol, false);
						insertSorted(groupNode, 0, nodes);
						if(groupFolders == true) 
							groupNode.dragging = true;
							
					}
					groupNode.type = MenuItem.ITEM_WIDTH;
				
					int memberCount = members.size();
				
				
				   	// An empty group gets its flag when groupFolders is on, and the check after
				   	// the loop keeps it, because isAllChildrenChecked returns true for no
				   	// children.
				   	if(groupFolders == true && memberCount < 1) 
				   		groupNode.dragging = true;
				
					
					for(int i = 0; i < memberCount; i++)
					{
						MenuItem item = UiController.instance.findEntry(protocol, members.elementAt(i).toString());
						configureNode(item, item.getTarget(), item.status, item.getIconName());
						groupNode.addChild(item);
					}
					
					if(groupNode.dragging == true) {
						boolean hasAll = false;
						if(groupFolders == true) {
							if(isAllChildrenChecked(groupNode.children) == true) 
								hasAll = true;
						}
						groupNode.dragging = hasAll;
					}
				}
				break;
			}
				
			default:
			 break;
			}
		
			
			// Favorites are styled per mode; in mode 0, setupNode also collapses the node and
			// marks it with iconFifth.
			if(viewMode == 0) { 
				setupNode(favoritesNode, null, false);
				// "FFFFFF" parsed as hex is 16777215, the same white as 0xFFFFFF.
				favoritesNode.setTextColor(Integer.parseInt("FFFFFF", 16));
				
				favoritesNode.type = MenuItem.ITEM_WIDTH;
				favoritesNode.icon = Icons.ICON_FAVORITES;
				favoritesNode.hidden = true;
				favoritesNode.selectedIcon = iconFifth;
			} 
			else if(viewMode == 1) { 
				initNode(favoritesNode, Strings.FAVORITES_LABEL, false);
				favoritesNode.color = 0x8B3E2F;
				favoritesNode.type = MenuItem.ITEM_HEIGHT;
				favoritesNode.icon = Icons.ICON_FAVORITES;
				favoritesNode.hidden = true;
				favoritesNode.selectedIcon = iconFifth;
			}
			
			// Favorite copies are retyped to the current MenuItem.nextId, the leaf type set by
			// applyMode.
			Vector children = favoritesNode.children;
			int size = children.size();
			for(int i = 0; i < size; i++) {
				MenuItem child = (MenuItem)children.elementAt(i);
				child.type = MenuItem.nextId;
			}
			
			
			favoritesNode.setLabel(Strings.FAVORITES_LABEL);
			favoritesNode.setTarget(Strings.FAVORITES_LABEL);
			if(nodes.contains(favoritesNode) == false) {
				insertSorted(favoritesNode, 0, nodes);
			}
			
			
			treeList.setItems(nodes);
			// The protocol is marked open before the queues are replayed, so updateItem applies
			// those updates instead of queuing them again.
			openNodes.put(protocol, BooleanHolder.TRUE);
			
			
			updateStatus(UiController.instance.getDisplayName(protocol), protocol, null);
		
			setIcon(UiController.instance.getPresenceCode(protocol), protocol);
	
			try {
				// The queues are swapped for new vectors before the replay, so anything stored
				// during it goes to the new vectors and not to the ones being read.
				Vector pendingItems = savedItems;
				savedItems = new Vector();
				Vector pendingFolders = savedFolders;
				savedFolders = new Vector();
				int v_size = pendingItems.size();
		
				for(int i = 0; i < v_size; i++) {
					
					// Each entry spans four elements. The three ++i inside the call plus the
					// loop's i++ advance i by four, so for eight elements i takes the values 0 and
					// 4. The type was stored as a Byte and is read back through its text, for
					// example "2" back to 2.
					updateItem(pendingItems.elementAt(i),
								pendingItems.elementAt(++i).toString(),
									Byte.parseByte(pendingItems.elementAt(++i).toString()),
										(String)pendingItems.elementAt(++i),
											false);
				}
				
				v_size = pendingFolders.size();
				
				// Folder entries span three elements and are replayed with type 3.
				for(int i = 0; i < v_size; i++) {
					
					updateItem(pendingFolders.elementAt(i),
									pendingFolders.elementAt(++i).toString(),
										(byte)3,
											(String)pendingFolders.elementAt(++i),
												false);
				}
			}
			catch(Exception ex) {
			}
			
			refreshView();
			UiController.mainCanvas.relayoutItems();
		}
		
		catch(Exception e) {
		}
	
	}

	/**
	 * Creates the root node once, named rootLabel, labelled Strings.ROOT_LABEL and given iconFifth
	 * as its icon; later calls do nothing.
	 */
	private void ensureRoot() {
		if(rootNode == null) {
			rootNode = new MenuItem(rootLabel, null, MenuItem.ITEM_WIDTH);
			setupNode(rootNode, null, false);
			rootNode.icon = iconFifth;
			rootNode.setTextColor(0xFFFFFF);
			markOpened(rootNode);

			rootNode.setLabel(Strings.ROOT_LABEL);
		}	
		
	}
	/**
	 * Adds rootNode to nodes only when it is absent, the mode is 1 and it has at least one child;
	 * it never removes it.
	 */
	private void refreshRoot() {
		if(treeList.findItemByName(rootLabel, nodes) == null) {
			if(viewMode == 1
					&& (rootNode.children != null)
					&& (rootNode).children.size() > 0) {
				
				insertSorted(rootNode, 0, nodes);
		
			}
		}	
		
	}
	/**
	 * Creates the mode 0 top-level node for a protocol, named by ChatConfig.getProtocolName;
	 * getChildren, setIcon and updateNodeText later find it by that name.
	 */
	private void addNode(Object protocol) {
		MenuItem node;
		
		node = new MenuItem(ChatConfig.getProtocolName(protocol), null, MenuItem.ITEM_WIDTH);
		setupNode(node, protocol, false);
		node.color = 0xFFFFFF;
		insertSorted(node, 0, nodes);
	}
	
	/**
	 * Keeps one child per protocol under rootNode, found by protocol.toString(). When the child is
	 * missing, it is created with the current presence icon and with the nickname (or the protocol
	 * name) as its label. The method then calls itself once more; that call finds the child and
	 * sets its text.
	 */
	private void updateNodeLabel(String s, Object protocol, String nickname) {
		
		MenuItem childItem;
		if(((childItem = (MenuItem)treeList.findItem(rootNode.children, protocol, protocol.toString())) == null)) {
			
			if(rootNode == null)
				ensureRoot();
				
			refreshRoot();
			
			markClosed(rootNode);
			rootNode.dragging = false;
			childItem = new MenuItem(protocol.toString(), null, MenuItem.counter);
			childItem.visible = false;
			initNode(childItem, protocol, false);
			childItem.setTextColor(0xFFFFFF);
			
			Image img;
			if(((img = ChatConfig.getStatusIcon(protocol, UiController.instance.getPresenceCode(protocol))) == null)) 
				img = ChatConfig.getProtocolIcon(protocol); 
			
			childItem.icon = img;
			childItem.setUserData(protocol);

			String name;
			if(((name = UiController.instance.getNickname(protocol)) != null))
				childItem.setLabel(name);
			else
				childItem.setLabel(ChatConfig.getProtocolName(protocol));
			
			rootNode.addChild(childItem);
		
			updateNodeLabel(s, protocol, nickname);
			return;
		}
		else {
				
			childItem.setIconName(s);
			
			String name;
			if(((name = UiController.instance.getNickname(protocol)) == null)) 
				name = nickname;

				// With a name the text is "name (s)", or just the name when s is empty; for
				// example, "ann" and "away" give "ann (away)". Without a name, s is used alone.
				// Here UiController's nickname takes precedence over the argument.
				if(name != null) { 
					
					StringBuffer b = new StringBuffer(25);
					if(s.equals("") == false)
						b.append(name).append(" ").append("(").append(s).append(")");
					else 
						b.append(name); 
						
					childItem.setIconName(b.toString());
					b.delete(0, b.length());
				}
				else {
					childItem.setIconName(s);
				}
		}
		
		refreshRoot();
		
	}
	
	/**
	 * Mode 0 counterpart for the protocol's top-level node: creates it with addNode when missing
	 * and recurses once. Here the nickname argument wins over UiController's, and nothing is set
	 * when both are null.
	 */
	private void updateNodeText(String s, Object protocol, String nickname) {
		
		MenuItem childNode;
		if(((childNode = (MenuItem)treeList.findItem(nodes, protocol, ChatConfig.getProtocolName(protocol))) == null)) {
			
			addNode(protocol);
			updateNodeText(s, protocol, nickname);
			return;
		}
		else {
			if(nickname == null)
				nickname = UiController.instance.getNickname(protocol);
			
			if(nickname != null) {
				if(s.equals("") == false) { 
					StringBuffer b = new StringBuffer(25);
					b.append(nickname).append(" ").append("(").append(s).append(")");
					childNode.setIconName(b.toString());
					b.delete(0, b.length());
				}
				else {
					childNode.setIconName(nickname);
				}
			}
		}
	}

	/**
	 * Passes status in the nickname slot and Strings.CONTACT_LABEL as the bracketed text, then
	 * hands nodes to treeList again.
	 */
	public final void setStatus(Object protocol, String status) {
		updateStatus(Strings.CONTACT_LABEL, protocol, status);
		treeList.setItems(nodes);	
	}

	/**
	 * Adds a done-marked copy of each listed entry to favorites, skipping keys with no entry or no
	 * copy, then empties the caller's vector. Unlike addFavorite, it makes no duplicate check.
	 */
	public final void markItems(Object protocol, Vector v) {
		MenuItem parent;
		MenuItem copy;
		
		for(int i = 0, count = v.size(); i < count; i++) {
			String target = v.elementAt(i).toString(); 
		
			if(((parent = UiController.instance.findEntry(protocol, target)) != null) && ((copy = MenuItem.copy(parent)) != null)) {
				configureNode(copy, copy.getTarget(), copy.status, copy.getIconName());
				copy.markDone(true);
				copy.dragging = false;
				favoritesNode.addChild(copy);
			}
		}
		UiController.instance.updatePresence(protocol);
		v.removeAllElements();
	}

	/**
	 * A duplicate is a favorite with the same target and the same init() value; in that case only
	 * an info message is shown. Otherwise a configured copy, marked done and with its flag
	 * cleared, is appended.
	 */
	public final void addFavorite(MenuItem selectedItem) {
		
		boolean itemExists = false;
		for(int i = 0, count = favoritesNode.children.size(); i < count; i++) {
			MenuItem n = (MenuItem)favoritesNode.children.elementAt(i);
			if(n.getTarget().equals(selectedItem.getTarget()) &&  (n.init()).equals(selectedItem.init())) {
				itemExists = true;
				break;
			}
		}
		
		if(itemExists) {
			UiController.instance.showInfo(Strings.MSG_ALREADY_ADDED);
			return;
		}
		MenuItem clonedNode = MenuItem.copy(selectedItem);
		configureNode(clonedNode, clonedNode.getTarget(), clonedNode.status, clonedNode.getIconName());
		clonedNode.markDone(true);
		clonedNode.dragging = false;
		favoritesNode.addChild(clonedNode);
		UiController.instance.updatePresence(clonedNode.getTarget());
		UiController.mainCanvas.repaint();
		
		// The extra repaint service and the menu rebuild run only while host reports idle.
		if(host.isIdle()) {
			UiController.mainCanvas.serviceRepaints();
			updateCommands();
		}
	}

	/**
	 * Removes the node from favorites, refreshes presence for its target and rebuilds the menu
	 * straight away, whereas addFavorite rebuilds it only when idle.
	 */
	public final void removeFavorite(MenuItem toDelete) {
		favoritesNode.removeChild(toDelete);
		UiController.instance.updatePresence(toDelete.getTarget());
		requestRepaint();
		UiController.mainCanvas.serviceRepaints();
		updateCommands();
	}
	/**
	 * Uses the same match rule as findFavorite; returns false when favorites has no children.
	 */
	public final boolean hasFavorite(Object protocol, String key) {
		boolean hasItem = false;
		for(int i = 0, count = favoritesNode.children.size(); i < count; i++) {
			MenuItem n = (MenuItem)favoritesNode.children.elementAt(i);
			if((n.getTarget().equals(protocol)) && (n.init()).equals(key)) {
				hasItem = true;
				break;
			}
		}
		
		return hasItem;
	}
	public final MenuItem getFavorites() {
		return favoritesNode;
	}
	/**
	 * Applies a status change for one entry wherever it appears: in each group under the protocol
	 * that holds key, and in mode 0 in its favorite copy. When the protocol is not loaded yet, or
	 * its openNodes entry is false, the change is queued with storeItem for loadGroups to replay.
	 * In every case, a matching selection-tab row gets a new icon from the entry's stored status.
	 */
	public final void updateItem(Object protocol, String key, byte type, String name, boolean refresh) {
		if(openNodes.get(protocol) == null) {
			storeItem(protocol, key, type, name);
		}
		
		else if(((BooleanHolder)openNodes.get(protocol)).getValue()) {
				try {
					Vector children, found;
					
					if(((children = getChildren(protocol)) != null)) {
						Vector parents = new Vector();
						// findItems fills parents alongside found, so parents[i] is the group that
						// holds found[i].
						if(((found = treeList.findItems(children, protocol, key, parents)) != null) && (found.size() > 0)) {
							MenuItem childNode;
							MenuItem node;
							
							for(int i = 0, count = found.size(); i < count; i++) {
								childNode = (MenuItem)found.elementAt(i);  
								node = null;
								if(parents.size() != 0) { 
									node = (MenuItem)parents.elementAt(i);
								}
								
								if((childNode != null) && (childNode.name.equals(key)) ){
									// For type 3 the entry gets the status-3 icon. With showHidden
									// on and a clean entry, its flag is set and the list is
									// adjusted through adjustTopIndex. With groupFolders on, the
									// group's flag becomes "all children flagged".
									if(type == 3) {
						
										clearNodeIcon(childNode);
										childNode.icon = ChatConfig.getStatusIcon(protocol, (byte)3);
										if(((this.showHidden == true)) && (childNode.dirty == false)) {
											childNode.dragging = true;
										
								 			requestRepaint();
											UiController.mainCanvas.serviceRepaints();
								
											treeList.adjustTopIndex();
								
								    		}
								    		if((groupFolders == true)) {
											
											boolean allChecked = isAllChildrenChecked(node.children);
											boolean hasAll = allChecked && (groupFolders == true);
								
											node.dragging = hasAll;
											requestRepaint();
											UiController.mainCanvas.serviceRepaints();
											
											if((allChecked == true) && (groupFolders == true)) { 
												treeList.adjustTopIndex();
											}
							        		}
							    		}
									
									else {
										// Any other type clears the flags of both the group and
										// the entry and sets the icon for that type.
										node.dragging = false;
				
										childNode.icon = ChatConfig.getStatusIcon(protocol, type);
										
										clearNodeIcon(childNode);
										childNode.dragging = false;
										
									}
								
									// A null name clears the icon name to the empty string.
									if(name != null) {
										childNode.setIconName(name.trim());
									}
									else {
										childNode.setIconName("");
									}
								}
							}
							
							
			        				// Favorite copies are updated only in mode 0, with the same
			        				// icon and name rules; their status field also takes the new
			        				// type.
			        				if(viewMode == 0) {
								MenuItem fav;
						
								if((fav = findFavorite(protocol, key)) != null) {
				
									fav.status = type;
									if(type == 3) {
								
										clearNodeIcon(fav);
										fav.icon = ChatConfig.getStatusIcon(protocol, (byte)3);
									}
									else {
										fav.icon = ChatConfig.getStatusIcon(protocol, type);
										clearNodeIcon(fav);
									}
								
									if(name != null) {
										fav.setIconName(name.trim());
									}
									else {
										fav.setIconName("");
									}
								
						
								}
				
							}
				
						
							if(refresh == true) 
								requestRepaint();
          					if(host.isIdle()) {
							UiController.mainCanvas.serviceRepaints();
							updateCommands();
          					}
      					}
   				}
   			}
   			catch(Exception e) {
				}
			}
			else {
				storeItem(protocol, key, type, name);
			}
			ListNode shownNode;
			
			// This step runs whether the change was applied or queued, and reads the status from
			// UiController's entry rather than from type.
			if((shownNode = itemList.findItem(displayItems, protocol, key)) != null) {
				shownNode.icon = ChatConfig.getStatusIcon(protocol, UiController.instance.findEntry(protocol, key).status);
				requestRepaint();
		
			}
		}
		
	
	/**
	 * Queues an update. Type 3 goes to savedFolders as three elements; every other type goes to
	 * savedItems as four, with the type boxed in a Byte. loadGroups relies on these widths when it
	 * replays.
	 */
	private void storeItem(Object protocol, String key, byte type, String name) {
		try {
			if(type == 3) {
				savedFolders.addElement(protocol);
				savedFolders.addElement(key);
				savedFolders.addElement(name);
			}
			else {
				savedItems.addElement(protocol);
				savedItems.addElement(key);
				savedItems.addElement(new Byte(type));
				savedItems.addElement(name);
			}
			
		} 
		catch (Exception e) {
		
		}
	}

	/**
	 * A favorite matches when it has the same target and its key equals name, as in hasFavorite.
	 * The first such favorite in list order is returned.
	 */
	public final MenuItem findFavorite(Object protocol, String name) {
		MenuItem n = null;
		Vector children = favoritesNode.children;
		for(int i = 0; i < children.size(); i++) {
			MenuItem node = (MenuItem)children.elementAt(i);
			if(node.getTarget().equals(protocol) == true) {
				if((node.init()).equals(name) == true) {
					n = node;
					break;
				}
			}
		}
		return n;
	}

	
	/**
	 * Removes key from every group under the protocol and from favorites, then recomputes each
	 * group's flag. With groupFolders on, the flag is "all remaining children flagged", which is
	 * true for an empty group; otherwise it is false. Only InterruptedException is caught: an
	 * interrupt during the 100 ms sleep skips the repaint and the menu rebuild.
	 */
	public final void removeItem(Object protocol, String key) {
		try {
			Vector children;
			if(((children = getChildren(protocol)) != null)) {
				for(int i = children.size() - 1; i >=0; i--) {
					MenuItem node = (MenuItem)children.elementAt(i);
					if(treeList.removeChildItem(treeList.findItem(node.children, protocol, key), node) == true) {
						if((groupFolders == true)) 	
							if(node.children.size() < 1)
								node.dragging = true;
					}
						
			    		boolean hasAll = false;
					if((groupFolders == true)) {
						if(isAllChildrenChecked(node.children) == true) {
							hasAll = true;
				   		}
						
					}
					node.dragging = hasAll;
				}
				treeList.removeChildItem(findFavorite(protocol, key), favoritesNode);
				UiController.instance.updatePresence(protocol);	
			}

			UiController.mainCanvas.relayoutItems();
			Thread.sleep(100);
			requestRepaint();
			UiController.mainCanvas.serviceRepaints();
			updateCommands();
		}
		catch(InterruptedException e) {
		}
	}

	/**
	 * Sets the icon for the given presence byte on the protocol's root child and, in mode 0, on
	 * its top-level node.
	 */
	public final void setIcon(byte icon, Object protocol) {
		
		if(viewMode == 0) {
			ListNode node = (MenuItem)treeList.findItem(nodes, protocol, ChatConfig.getProtocolName(protocol));
			node.icon = ChatConfig.getStatusIcon(protocol, icon);
		}
		ListNode childNode;
		if(((childNode = (MenuItem)treeList.findItem(rootNode.children, protocol, protocol.toString())) != null)) {
			childNode.icon = ChatConfig.getStatusIcon(protocol, icon);             
		}
	}

	/**
	 * Runs for OPTION_COLLAPSE_ALL. It scrolls up, takes rootNode out of nodes, and walks the
	 * top-level entries from index 1, marking leaves through expandChildren. It then puts the root
	 * back if refreshRoot allows and sets showHidden, so the menu next offers OPTION_EXPAND_ALL.
	 */
	public final void clearCacheAndRefresh() {
		treeList.scrollToTop(); 
		nodes.removeElement((Object)rootNode);
		MenuItem node;
		Vector n;
		if((n = nodes) != null) {
			for(int i = 1, count = n.size(); i < count; i++) {
				node = (MenuItem)n.elementAt(i);
				if(node.children != null) {
					expandChildren(((MenuItem)n.elementAt(i)).children);
				}
			}
			refreshRoot();
			showHidden = true;
			refreshView(); 
		}
	}
	
	/**
	 * Returns true for a null or empty vector; otherwise returns false at the first child whose
	 * flag is off. For example, flags true, false, true return false after two checks.
	 */
	private static boolean isAllChildrenChecked(Vector children) {
		if(children == null) {
			return true;
		}
		boolean hasAll = true;
		
		for(int i = 0, count = children.size(); i < count; i++) {
			if((((MenuItem)children.elementAt(i)).dragging == false)) {
				hasAll = false;   
				break;
			}
		}
		
		return hasAll;
	}
	
	/**
	 * Recurses into populated nodes; leaves with status -1 or 3 get their flag set, and other
	 * leaves get white text. Afterwards, the populated nodes in this vector recompute their flags
	 * with updateCheckState, so deeper groups are settled before their parents.
	 */
	private void expandChildren(Vector children) {
		if(children == null) {
			return;
		}
		for(int i = children.size() - 1; i >= 0; i--) {
			MenuItem node;
			if(((node = (MenuItem)children.elementAt(i)) != null)) {
				if(node.populated == true) {
					expandChildren(node.children);
				}
				else if((node.status != -1) && (node.status != 3)) {
					node.setTextColor(0xFFFFFF);
				}
				else {
					node.dragging = (true);
				}
			}
		}
		
		updateCheckState(children);
	}
	
	/**
	 * Visits only the populated nodes of this one level, without recursing. Each gets flag = all
	 * children flagged and groupFolders; a node whose children vector is empty gets groupFolders
	 * directly.
	 */
	private void updateCheckState(Vector children) {
		if(children == null) {
			return;
		}

		for(int i = children.size() - 1; i >= 0; i--) {
			ListNode node = (MenuItem)children.elementAt(i);
			if(node.populated == true) {
				boolean hasAll = (isAllChildrenChecked(node.children) == true) && (groupFolders == true);
				node.dragging = hasAll;
				
				if(node.children != null) {
					if(node.children.size() == 0) {
						node.dragging = groupFolders;
					}
				}
			}
		}
	}
	
	/**
	 * Runs for OPTION_EXPAND_ALL. It clears leaf flags through collapseItems and sets showHidden
	 * false, so the menu offers OPTION_COLLAPSE_ALL again. Like clearCacheAndRefresh, it skips
	 * index 0 and lets refreshRoot decide whether the root returns.
	 */
	public final void showAllAndRefresh() {
		treeList.scrollToTop(); 
		nodes.removeElement((Object)rootNode);
		MenuItem node;
		Vector n;
		if((n = nodes) == null) {
			return;
		}
		for(int i = 1, count = n.size(); i < count; i++) {
			node = (MenuItem)n.elementAt(i);
		
			if(node.children != null) {
				collapseItems(((MenuItem)n.elementAt(i)).children);
			}
		}
		refreshRoot();
		
		showHidden = false;
		refreshView(); 
	}
	/**
	 * Leaves get their flag cleared. Groups recurse first, then take groupFolders when their
	 * children vector is null or empty, and false otherwise.
	 */
	private void collapseItems(Vector children) {
		if(children == null) {
			return;
		}
		for(int i = children.size() - 1; i >= 0; i--) {
			ListNode node = (MenuItem)children.elementAt(i);
			if(node.populated == true) {
				collapseItems(node.children);
				 if(node.children != null) {
					if(node.children.size() == 0) {
						node.dragging = (groupFolders);
					}
					else {
						node.dragging = (false);
					}
				}
				else {
					node.dragging = (groupFolders);
				}
			}
			else {
				node.dragging = (false);
			}
		}
	}

  
	/**
	 * Drops a protocol. Mode 0 removes its top-level nodes and its favorites; other modes remove
	 * its entries from every group, plus any non-favorites group left empty. Then its root child
	 * and its openNodes entry are removed, so later updateItem calls for it are queued until
	 * loadGroups runs again. Errors are swallowed.
	 */
	public final void removeNode(Object protocol) {
		try {
			ListNode node;
			ListNode n;
			nodes.removeElement((Object)rootNode);
			if(viewMode == 0) { 
				for(int i = nodes.size() - 1; i >= 0; i--) {
					node = (MenuItem)nodes.elementAt(i);
					if(node.userData.equals(protocol)) {
						nodes.removeElement((Object)node);
					}
				}
				removeFavoriteFor(protocol);
			}
			else 
				removeFrom(nodes, protocol);
			if(((n = (MenuItem)treeList.findItem(rootNode.children, protocol, protocol.toString())) != null)) { 
				(rootNode.children).removeElement((Object)n);
			}
			refreshRoot();
			treeList.setItems(nodes);
			treeList.scrollToTop(); 
			openNodes.remove(protocol);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Removes every favorite whose target equals protocol.
	 */
	private void removeFavoriteFor(Object protocol) {
		MenuItem node;
		Vector children = favoritesNode.children;
		int size = children.size();
		for(int i = size - 1; i >=0; i--) {
			node = (MenuItem)children.elementAt(i);
			if(node.getTarget().equals(protocol)) 
				favoritesNode.removeChild(node);
		}
	}

	/**
	 * loadGroups creates a new favorites node on its next call; until then, methods that read
	 * favoritesNode.children need it to be non-null.
	 */
	public final void clearFavorites() {
		favoritesNode = null;
	}

	/**
	 * Removes leaves whose userData equals protocol, and removes a group emptied this way unless
	 * it is the favorites node. Each vector is walked from its end, so removeElement does not make
	 * the loop skip the next entry.
	 */
	private void removeFrom(Vector n, Object protocol) {
		if(n == null) {
			return;
		}
		for(int i = n.size() - 1; i >= 0; i--) {
			ListNode node = (MenuItem)n.elementAt(i);
			if(node.populated == true) {
				removeFrom(node.children, protocol);
				Vector children = node.children;
				if(children.size() == 0 && (!node.equals(favoritesNode))) {
					n.removeElement((Object)node);
				}
			}
			else {
				if(node.userData.equals(protocol)) {
					n.removeElement((Object)node);
				}
			}
		}
	}

	/**
	 * Changing the mode resets only the MenuItem sizes. Nodes already in the tree keep their place
	 * and type, except that in mode 1 rootNode and its children are retyped.
	 */
	public final void setMode(int mode) {
		this.viewMode = mode;
		applyMode();
		
	}
	
	/**
	 * Writes MenuItem's shared static sizes. Mode 1 gives ITEM_WIDTH 2, counter 3, and nextId 3
	 * plus the marker icon's width; every other mode gives 14, 15 and 17. The fields are static,
	 * so any other code reading them sees the new values.
	 */
	private void applyMode() {
		if(viewMode == 1) {
			MenuItem.ITEM_WIDTH = 2;
			MenuItem.counter = 2 + 1;
			MenuItem.nextId = MenuItem.counter + Icons.ICON_MARKER.getWidth();
			if(rootNode != null) {
				rootNode.type = MenuItem.ITEM_WIDTH;
				Vector children = rootNode.children;
				for(int i = 0; i < children.size(); i++) {
					ListNode node = (MenuItem)children.elementAt(i);
					node.type = MenuItem.counter;
				}
			}
		   
		}
		else {
			MenuItem.ITEM_WIDTH = 14;
			MenuItem.counter = 14 + 1;
			MenuItem.nextId = MenuItem.counter + 2;
		   }
	}

	/**
	 * Recomputes group flags under the new setting: in mode 1 across the top-level groups, in
	 * other modes across the children of each top-level node from index 1. It then refreshes the
	 * view.
	 */
	public final void setGroupFolders(boolean newValue) {
		groupFolders = newValue;
		Vector v;
		if((v = nodes) != null) {
			int size = v.size();
			if(viewMode == 1) {
				updateCheckState(v);
			}
			else {
				for(int i = 1; i < size; i++) {
					if(((MenuItem)v.elementAt(i)).children != null)
						updateCheckState(((MenuItem)v.elementAt(i)).children);
				}
			}
			refreshView();
		}
	}

	/**
	 * Starts nodes afresh and empties the tree list; in mode 1, rootNode comes back if it has
	 * children. In mode 0, each root child's text is redone through updateStatus with its
	 * subtitle, which recreates the protocol nodes through updateNodeText.
	 */
	public final void reloadTree() {
		nodes.removeAllElements();
		nodes = null;
		nodes = new Vector();
		treeList.clearItems();
		System.gc();
		refreshRoot();
		
		if(((rootNode.children != null) && (rootNode.children.size() <= 0))) {
			nodes.removeElement(rootNode);
		} 
		else {
			markOpened(rootNode);
		}
	
		
		if(viewMode == 0) {
			Vector children;
			if((children = rootNode.children) == null || (children.size() == 0)) {
				
				return;
			}
			for(int i = 0; i < children.size(); i++) {
				MenuItem child = (MenuItem)children.elementAt(i);
				updateStatus(child.subtitle, child.userData, null);
			}
		}
	}

	/**
	 * Sets hidden and the Icons.ICON_MARKER selected icon on an item. If the item has a favorite
	 * copy, both are marked. When the item is itself that copy, the tree node with the same name,
	 * other than the copy, is looked up and marked alongside it.
	 */
	public final void selectNode(MenuItem item, boolean markAsOpen) {
		if(item == null)
			return;
			
		MenuItem favoriteNode;
		if((favoriteNode = findFavorite(item.userData, item.name)) != null) {
			if(favoriteNode == item) {
				Vector settingNodes = treeList.findItems(getChildren(item.userData), item.userData, item.name, null);
				for(int i = 0; i < settingNodes.size(); i++) {
					MenuItem node = (MenuItem)settingNodes.elementAt(i);
					if(node == item) {
						continue;
					}
					else {
						favoriteNode = node;
						break;
					}
				}
				settingNodes.removeAllElements();
			}
			favoriteNode.hidden = true;
			favoriteNode.selectedIcon = Icons.ICON_MARKER;
			item.hidden = true;
			item.selectedIcon = Icons.ICON_MARKER;
		}
		else if(item != null) {	
			item.hidden = true;
			item.selectedIcon = Icons.ICON_MARKER;
		}
	}
	
	/**
	 * Counterpart of selectNode: every tree node with that name under the protocol, and its
	 * favorite copy, keeps the marker icon but has hidden cleared.
	 */
	public final void setNodeChecked(String label, Object protocol, boolean markAsOpen) {
		MenuItem settingNode;
		
		Vector settingNodes = treeList.findItems(getChildren(protocol), protocol, label, null);
		for(int i = 0; i < settingNodes.size(); i++) {
			if((settingNode = (MenuItem)settingNodes.elementAt(i)) != null) {
				settingNode.hidden = false;
				settingNode.selectedIcon = Icons.ICON_MARKER;
			}
		}
		if(hasFavorite(protocol, label) == true) {
			MenuItem favoriteNode = findFavorite(protocol, label);
			favoriteNode.hidden = false;
			favoriteNode.selectedIcon = Icons.ICON_MARKER;
		}
	}

	/**
	 * Drops every collection and reference and calls destroy; the screen cannot be used
	 * afterwards, because most methods dereference nodes, treeList or menu.
	 */
	public final void release() {
		nodes.removeAllElements();
		nodes = null;
		rootLabel = null;
		openNodes.clear();
		openNodes = null;
		savedItems.removeAllElements();
		savedItems = null;
		savedFolders.removeAllElements();
		savedFolders = null;
		rootNode = null;
		host = null;
		extraMenu = null;
		
		if(favoriteKeys != null) {
			favoriteKeys.clear();
			favoriteKeys = null;
		}
		favoriteKeys = null;
		if(nodeNames != null) {
			nodeNames.clear();
			nodeNames = null;
		}
		nodeNames = null;
		
		if(displayItems != null)
			displayItems.removeAllElements();
		displayItems = null;
		
		destroy();
		this.treeList = null;
		this.itemList = null;
		this.backCommand = null;
		this.selectCommand = null;
		this.optionsCommand = null;
		
		menu = null;	
		
		
		this.resultList = null;
		if(resultItems != null)
			resultItems.removeAllElements();
		resultItems = null;
		favoritesNode = null;
	}

	/**
	 * Like removeNode, except that in mode 0 the protocol's top-level nodes stay, with their
	 * children emptied and STATUS_OFFLINE as their text. The root child is also kept and given the
	 * same text, so it must exist. The view is refreshed at the end.
	 */
	public final void deleteNode(Object protocol) {
		ListNode node;
		nodes.removeElement((MenuItem)rootNode);
		if(viewMode == 0) {
			for(int i = nodes.size() - 1; i >= 0; i--) {
				node = (MenuItem)nodes.elementAt(i);
				if(node.userData.equals(protocol)) {
					if(node.children != null) 
						node.children.removeAllElements();
					((MenuItem)node).setIconName(Strings.STATUS_OFFLINE);
				}
			}
			removeFavoriteFor(protocol);
		}
		else 
			removeFrom(nodes, protocol);
		
		((MenuItem)treeList.findItem(rootNode.children, protocol, protocol.toString())).setIconName(Strings.STATUS_OFFLINE);
		
		refreshRoot();
		treeList.scrollToTop(); 
		openNodes.remove(protocol);
 		refreshView();
	}
	
	public final byte getState() {
		return state;
	}

	
	/**
	 * Short menu used when there are no contacts. CMD_ADD is inserted at index 0 so it comes
	 * first, and CMD_REMOVE appears for any selection other than favorites.
	 */
	private void showMainMenu() {
		menu.clearEntries();
		if(treeList.getSelectedItem() != null && UiController.instance.hasRoomForAccounts()) 
			menu.insertEntry(Strings.CMD_ADD, 0);
			
		menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
		if(ChatConfig.ready) 
			menu.addEntry(Strings.CMD_HIDE);
	
		menu.addEntry(Strings.CMD_OPEN);
	
		MenuItem item = (MenuItem)treeList.getSelectedItem();
		if(item != null) {
			if((!item.equals(favoritesNode))) 
				menu.addEntry(Strings.CMD_REMOVE);
		}
	}

	
	/**
	 * Full menu for groups and for listed top-level nodes, without the favourite, delete and
	 * rename actions that leaf menus carry.
	 */
	private void showItemMenu() {
		menu.clearEntries();
		menu.addEntry(Strings.MENU_ACTIONS);
	
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_VIEW);
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SORT);
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_START);
		menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CHOOSE);
		if(allowDelete) 
			menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SCHEDULE);
			
		menu.addEntry(Strings.MENU_VIEW_OPTIONS);
		if(showHidden)
			menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_EXPAND_ALL);
		else
			menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_COLLAPSE_ALL);
    
		menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_MODE_ONE);
		menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_REFRESH);
		if(UiController.instance.hasRoomForAccounts()) 
			menu.addEntry(Strings.CMD_ADD);
		menu.addEntry(Strings.CMD_EXIT);
		
		if(ChatConfig.platform.startsWith("nokia")) 
			menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
		else {
			menu.addEntry(Strings.MENU_HELP);
			menu.addChildren(Strings.MENU_HELP, extraMenu);
		}			
		if(ChatConfig.ready) 
			menu.addEntry(Strings.CMD_HIDE);
		menu.addEntry(Strings.CMD_OPEN);
	
		menu.addEntry(Strings.CMD_OPEN_ENTRY);
	}

	/**
	 * Full menu for a selected leaf; the favourite entry follows the selected item's isDone.
	 */
	private void showLeafMenu() {
		menu.clearEntries();
		menu.addEntry(Strings.MENU_ACTIONS);
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_VIEW);
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SORT);
		MenuItem item = (MenuItem)treeList.getSelectedItem();
		if(item.isDone()) 
			menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_REMOVE_FAVORITE);
		else
			menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_ADD_FAVORITE);
		
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_START);
		menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_CHOOSE);
		menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_DELETE);
		menu.addChild(Strings.MENU_ACTIONS, Strings.CMD_RENAME);
		if(allowDelete) 
			menu.addChild(Strings.MENU_ACTIONS, Strings.ACTION_SCHEDULE);
			
		menu.addEntry(Strings.MENU_VIEW_OPTIONS);
		if(showHidden)
			menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_EXPAND_ALL);
		else
			menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_COLLAPSE_ALL);
    
		menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_MODE_ONE);

		menu.addChild(Strings.MENU_VIEW_OPTIONS, Strings.OPTION_REFRESH);
		if(UiController.instance.hasRoomForAccounts()) 
			menu.addEntry(Strings.CMD_ADD);
		menu.addEntry(Strings.CMD_EXIT);
		
		if(ChatConfig.platform.startsWith("nokia")) 
			menu.addEntry(Strings.APP_NAME + " " + Strings.getVersion());
		else {
			menu.addEntry(Strings.MENU_HELP);
			menu.addChildren(Strings.MENU_HELP, extraMenu);
		}	
		if(ChatConfig.ready) 
			menu.addEntry(Strings.CMD_HIDE);
		
		menu.addEntry(Strings.CMD_OPEN);

		menu.addEntry(Strings.CMD_OPEN_ENTRY);
	}

	/**
	 * Ignored while the canvas is in input mode. Fire, key code 13 or the second soft key act on
	 * the selection; code -8 in the tree acts on a leaf or a protocol node. Up and down rebuild
	 * the menu so it matches the new selection.
	 */
	public final void onKeyPressed(int keyCode) {
		if(UiController.mainCanvas.isInputMode()) 
			return;
			
		int gameAction = UiController.mainCanvas.getGameAction(keyCode);
		if(((gameAction != Canvas.FIRE) && ((keyCode != 13) && (keyCode != softKeyTwoCode))  )) {
			if(keyCode == -8) {
				if(state == STATE_SELECT) 
					return;
				MenuItem item = (MenuItem)treeList.getSelectedItem();
				if(item != null) {
					if(!item.populated) {
						
						MessengerSession.sendFriendRequest(item.userData, item.name);
					}
					else {
						boolean update = false;
						if(viewMode == 0) {
							String protocol;
							// A populated node counts as a protocol node when its name equals the
							// protocol's name in mode 0, or its own userData in mode 1; only then
							// is the contacts list set to that single protocol.
							if(!(protocol = ChatConfig.getProtocolName(item.userData)).equals("")) {
								if(item.name.equals(protocol)) 
									update = true;
							}
						}
						else if(viewMode == 1) {
							if(item.name.equals(item.userData)) {
								update = true;
							}
						}
		
						if(update) {
							Vector items = new Vector();
							items.addElement(item.userData);
							UiController.instance.setContacts(items);
						}
					}
				}
			}
		}
		else {
			
			if(state == STATE_SELECT) {
				handleAction(Strings.CMD_SELECT);
				return;
			}
			else if(state == STATE_TREE) {
				MenuItem item = (MenuItem)treeList.getSelectedItem();
				if(item == null) 
					return;
				
				// A leaf is passed to host.checkRemoval. A group toggles between the closed and
				// opened marker icons, and the view then refreshes.
				if(!item.populated) {
					host.checkRemoval(item);
					return;
				}
				else if(item.isExpanded()) {
					markClosed(item);
				}
				else { 
					markOpened(item);
	  			}

				refreshView();
			}
		}
		
		if((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN)) {
			updateCommands();
		}
	}
	
	/**
	 * itid 3 is a tab switch: the code names the tab, the state follows it, and the selection tab
	 * is rebuilt on entry. All other messages are menu commands for the current state; in the tree
	 * state, itid 4 is ignored. An unmatched code, or a branch whose guard fails, falls through
	 * with no action.
	 */
	public final void onMessage (byte itid, String code, byte subCode, Vector args) {
		if(3 == itid) {
			if(code.equals(Strings.TAB_SELECT)) {
				refreshDisplay();
		
				itemList.scrollToTop();
				this.state = STATE_SELECT;
			}
			else if(code.equals(Strings.TAB_MAIN)) {
				this.state = STATE_TREE;
			}
			else if(code.equals(Strings.TAB_OPTIONS)) {
				this.state = STATE_RESULTS;
			}
			updateCommands();
			return;
		}	
		else if(this.state == STATE_TREE) {
			if(itid != 4) {
				if(code.equals(Strings.CMD_SHOW)) {
					MenuItem item = (MenuItem)treeList.getSelectedItem(); 
					if(item != null) {
						host.checkRemoval(item);
						return;
					}
				}
				else if(code.equals(Strings.ACTION_START)) {
					host.startNotifications();
					return;
				}
				else if(code.equals(Strings.ACTION_DELETE)) {
					ListNode item;
					if((item = treeList.getSelectedItem()) != null) {
						MessengerSession.sendFriendRequest(item.userData, item.name);
					}
					updateMenu();
					return;
				}
				else if(code.equals(Strings.CMD_ADD_FAVORITE)) {
					addFavorite((MenuItem)treeList.getSelectedItem());
					return;
				}
				else if(code.equals(Strings.CMD_REMOVE_FAVORITE)) {
					removeFavorite((MenuItem)treeList.getSelectedItem());
					return;
				}
				else if(code.equals(Strings.CMD_EXIT)) {
					UiController.instance.postEvent((byte)9, (Object[])null);
					return;                        
				}
				else if(code.equals(Strings.ACTION_SCHEDULE)) {
					host.scheduleRoster();
					return;
				}
				else if(code.equals(Strings.CMD_OPEN_ENTRY)) {
					host.startPolling();
					return;
				}
				else if(code.equals(Strings.OPTION_COLLAPSE_ALL)) {
					clearCacheAndRefresh();
					return;
				}
				else if(code.equals(Strings.OPTION_EXPAND_ALL)) {
					showAllAndRefresh();
					return;
				}
				else if(code.equals(Strings.CMD_ADD)) {
					UiController.instance.postEvent((byte)3, new Object[] {this});
					return;
				}
				else if(code.equals(Strings.CMD_SETTINGS)) {
					// Settings open only when there is at least one contact, and the busy flag is
					// raised before the event is posted.
					if(UiController.instance.getContacts().size() > 0) {
						UiController.mainCanvas.setBusy(true);
						UiController.instance.postEvent((byte)31, new Object[] { "2" });
						return;
					}
				}
				else if(code.equals(Strings.APP_NAME + " " + Strings.getVersion())) {
					wasVisible = UiController.mainCanvas.isMenuFocused();
					UiController.instance.showChatScreen(this, null, (byte)29);
					return;
				}
				
				else if(code.equals(Strings.CMD_REMOVE)) {
					ListNode item;
					// Removal needs a positive unread count and a selection; the menu is rebuilt
					// only while the count is above one.
					if(UiController.instance.getUnreadCount() > 0 && (item = treeList.getSelectedItem()) != null) {
						Object target = item.userData;
						UiController.instance.postEvent((byte)7, new Object[] { target });
						host.removeService(target);
						if(UiController.instance.getUnreadCount() > 1) {
							updateCommands();
						}
						return;
					}
				}
				
				else if(code.equals(Strings.CMD_BE)) {
					MenuItem item = (MenuItem)treeList.getSelectedItem(); 
					if(item != null) {
						host.checkRemoval(item);
						return;
					}
				}
				
				else if(code.equals(Strings.CMD_CONNECT)) {
				
					ListNode item;
					if((item = treeList.getSelectedItem()) != null) {
						UiController.mainCanvas.setBusy(true);
						Object target = item.userData;
						String name = item.name;
						byte presence = UiController.instance.findEntry(target, name).status;
						// The event is posted unless the name equals the protocol's own nickname
						// and the target is "H". A status-3 entry whose target fails the
						// ChatConfig check also gets MSG_UNAVAILABLE before the post.
						if(!name.equals(UiController.instance.getNickname(target)) || !target.equals("H")) {
							if(presence == 3 && !ChatConfig.isNotMsn(target)) {
								UiController.instance.showInfo(Strings.MSG_UNAVAILABLE);
							}
							UiController.instance.postEvent((byte)51, new Object[]{this, target, name, new Integer(0)});
							return;
						}
						UiController.instance.showInfo(Strings.MSG_UNAVAILABLE);
					}
				}
				
				else if(code.equals(Strings.CMD_OPEN)) {
					UiController.instance.showEvent((byte)12, (Object)null, (Vector)null);
					return;
				}
				else if(code.equals(Strings.ACTION_SORT)) {
			
					// The event carries the live nodes vector together with the mode.
					Vector a = nodes;
					int itemType = viewMode;
					
					UiController.instance.postEvent((byte)50, new Object[]{this, a, new Integer(itemType)});
					return;
				}
				
				else if(code.equals(Strings.OPTION_REFRESH)) {
					host.refreshContacts();
					this.treeList.scrollToTop();
					requestRepaint();
					return;
				}
				else if(code.equals(Strings.OPTION_MODE_ONE)) {
					UiController.mainCanvas.setBusy(true);
					UiController.instance.postEvent((byte)31, new Object[] { "1" });
					return;
				}
				
				else if(code.equals(Strings.CMD_HIDE)) {
					UiController.instance.hideDisplay();
					return;
				}
				
				else if(code.equals(Strings.CMD_FIRST_EXTRA)) {
					UiController.instance.postEvent((byte)8, new Object[]{this});
					return;
				}
				else if(code.equals(Strings.CMD_SECOND_EXTRA)) {
					UiController.instance.postEvent((byte)5, new Object[]{this});
					return;
				}
				else if(code.equals(Strings.CMD_RENAME)) {
					ListNode item;
					if((item = treeList.getSelectedItem()) != null) {
						TextInputScreen request;
						(request = UiController.instance.getTicker()).showRequest(host, item.userData, item.name, item.label, (byte)19);
						UiController.instance.showScreen(request);
						return;
					}
				}
				else if(code.equals(Strings.CMD_CHOOSE)) {
					UiController.instance.startService();
					return;
					
				}
				else if(code.equals(Strings.ACTION_VIEW)) {
					
					// Only scrolls to the top, and does nothing when the list is already there or
					// is empty.
					if((treeList == null) || (((treeList.isAtTop()) || (treeList.isEmpty())))) { 
						return;
					}
					treeList.scrollToTop(); 
					requestRepaint();
					return;
				}
			}
			
		}
		else if(this.state == STATE_SELECT) {
			handleAction(code);						
		}
		else if(this.state == STATE_RESULTS) {
			if(code.equals(Strings.CMD_BACK)) {	
				UiController.instance.refreshSessions();
			}
			else if(code.equals(Strings.CMD_CONFIRM_REMOVE)) {
				// Removes the selected result; once none are left, the sessions are refreshed
				// instead of the screen being redrawn.
				if(resultItems != null) {
					Object item = resultList.getSelectedItem(); 
					resultItems.removeElement(item);
					resultList.setItems(resultItems);
					if(resultItems.size() == 0) {
						UiController.instance.refreshSessions();
					}
					else {
						requestRepaint();
						UiController.mainCanvas.serviceRepaints();
						updateCommands();
					}
				}
			}
		}
	}	
	/**
	 * Handles selection-tab commands. CMD_SELECT opens the conversation of a history row (its
	 * key:protocol is in favoriteKeys) or posts event 48 with a pending row's owner.
	 * CMD_REMOVE_ENTRY stores the row back through UiController and rebuilds the tab. CMD_BACK,
	 * and CMD_CLEAR_ALL when there are rows, end in refreshSessions; other codes do nothing.
	 */
	private void handleAction(String code) {
	
		if(code.equals(Strings.CMD_SELECT)) {
			if(displayItems.size() == 0) {
				return;
			}
			ListNode n = itemList.getSelectedItem();
			String msg = n.name;
			Object protocol = n.userData;
			
			// hidden is cleared only when a row is selected; the lookup string has the same
			// key:protocol form refreshDisplay stores.
			if(itemList.getSelectedIndex() > -1) {
				n.hidden = false;
				if(( (favoriteKeys != null))) {
					String searchId = new StringBuffer(msg).append(":").append(protocol).toString();
					if(favoriteKeys.containsKey(searchId)) {
						UiController.instance.openWindow(msg, protocol.toString());
						
						UiController.instance.refreshAll();
						return;
					}
				}
				if((nodeNames != null)) {
					UiController.instance.postEvent((byte)48, new Object[] { nodeNames.get(msg).toString() });
				}
			}
	
			return;
		}
		if(!code.equals(Strings.CMD_BACK)) {
			if(code.equals(Strings.CMD_REMOVE_ENTRY)) {
				if(itemList.getSelectedIndex() >= 0) {
				
					ListNode n = itemList.getSelectedItem();
					String searchId = new StringBuffer(n.name).append(":").append(n.userData).toString();
					if((favoriteKeys != null )
							&&	(favoriteKeys.containsKey(searchId))) {
						
						UiController.instance.storeItem(n.name, favoriteKeys.get(searchId));
						favoriteKeys.remove(searchId);
					}
					else {
						if((nodeNames != null))
							UiController.instance.savePending(nodeNames.get(n.name).toString());
					}
					
					// The size is read before refreshDisplay runs, so both checks see the old
					// rows.
					if(displayItems.size() == 0) {
						UiController.instance.refreshSessions();
					}
					if(displayItems.size() != 0) {
						itemList.scrollToTop();
					}
					
					refreshDisplay();
					UiController.mainCanvas.repaint();
					updateCommands();
				}
				return;	
			}
			if(!code.equals(Strings.CMD_CLEAR_ALL) || displayItems.size() <= 0) {
				return;
			}
			
			// Each listed pending name has its record removed. favoriteKeys is dropped on the
			// first pass and stays null afterwards.
			Vector items = itemList.getItems();
			for(int i = 0, count = items.size(); i < count; i++) {
				ListNode n = ((ListNode)items.elementAt(i));
		      	
				String name = n.name;
				if(nodeNames != null && nodeNames.containsKey(name)) {
					UiController.instance.removeRecord(nodeNames.get(name).toString());
				}
		  		
				UiController.instance.flashLightOff();
		  			
				if( (favoriteKeys != null)) {
					favoriteKeys.clear();
					favoriteKeys = null;
				}
			}
		}
		UiController.instance.refreshSessions();
	}

	/**
	 * Left and right cycle through the selection tab. Starting from the row that matches key (and
	 * protocol, when given), the index moves one step and wraps, and the row reached is opened the
	 * way CMD_SELECT opens it. Does nothing with no list or exactly one row; an unmatched key
	 * starts from index 0.
	 */
	public final void addItemAt(int keyCode, String key, Object protocol) {		
    
		if(displayItems == null || displayItems.size() == 1)
			return;

		
		int index = 0, size = 0;
			
		ListNode n;	
		size = displayItems.size();
	
	 	for(int i = 0; i < size; i++) {
	  			n = (ListNode)displayItems.elementAt(i);
	 		if(protocol != null) {
	  			if((key.equals(n.name)) && (protocol.equals(n.userData))) {
	  				index = i;
	  				break;
	  			}
	  		}
	  		else {
	  			if(key.equals(n.name)) { 
	  				index = i;
	  				break;
	  			} 
	  		}
	   	}
	  	
	   	int gameAction = 0;

	 try {
	 	gameAction = UiController.mainCanvas.getGameAction(keyCode);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// With three rows, LEFT from 0 goes to 2 and RIGHT from 2 goes to 0; any other action
		// keeps the index.
		if(gameAction == Canvas.LEFT) {
			if(index > 0)
				index = index - 1;
			else 
				index = size - 1;
				
		} 
		else if(gameAction == Canvas.RIGHT) {
		  	if(index < size - 1) 
		  		index = index + 1;
		  	else 
		  		index = 0;
		
		}
		
		if(index >= 0 && index <= size - 1) {	
			n =  (ListNode)displayItems.elementAt(index);
  		
			key = n.name;
	    		if((protocol = n.userData) != null) {
	  			if((favoriteKeys != null) && (favoriteKeys.containsKey(new StringBuffer(key).append(":").append(protocol.toString()).toString()))) {
	  				UiController.instance.openWindow(key, protocol.toString());
					return;
	  			}
	  		}	
			if((nodeNames != null)) {
	  			UiController.instance.postEvent((byte)48, new Object[] { nodeNames.get(key).toString() });
			}
		}
	}

	public final int getItemCount() {
		if(displayItems != null)
			return displayItems.size();
		else
			return 0;
	}

	public final void refreshSource() {
		treeList.onPress(0, backCommand.getKey());
	}
	
	public final void refreshItems() {
		itemList.onPress(0, backCommand.getKey());
	}

	public final void setState(byte newState) {
		this.state = newState;
	}

	/**
	 * Redraws and rebuilds the menu; most tree changes in this class end with this call.
	 */
	public final void refreshView() {
		requestRepaint();
		updateCommands();
	}
	
	/**
	 * After the base class handles the new size, each list that exists is passed to onPress with
	 * the back tab's key, the same call buildScreen makes.
	 */
	public final void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);
		if(treeList != null) {
			treeList.onPress(0, backCommand.getKey());
		}
		if(itemList != null) {
			itemList.onPress(0, backCommand.getKey());
		}
		if(resultList != null) {
			resultList.onPress(0, backCommand.getKey());
		}
	}
	
	/**
	 * Restores menu focus if it was focused when the chat screen was opened from the version
	 * entry.
	 */
	public final void onResume() {
		if(wasVisible) 
			UiController.mainCanvas.setMenuFocused(true);
	}
}
