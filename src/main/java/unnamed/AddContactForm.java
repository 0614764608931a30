/*
 * Builds and runs the add-contact form: a protocol choice filled from the UI controller's list, a
 * group choice filled from MessengerSession.getFieldNames for the selected protocol, three text
 * fields and a notify check item. loadAccountData must run before anything else, because it
 * creates the items that onProtocolChanged, refreshGroups, updateCommands and the key handler use.
 * Key presses reach onKeyPressed, which rebuilds the menu through updateCommands and reloads
 * groups when a protocol is picked. Menu commands reach onMessage, which validates the input and
 * passes the contact to session.sendCommand. release nulls every field.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Form to add contacts
 */
public final class AddContactForm extends ItemContainer implements MessageHandler {
	/**
	 * Checks usernames, sends the add command, and is reset after an add or a cancel.
	 */
	private com.raltelin.MessengerSession session;
	/**
	 * Holds the last error text, which showInfo displays.
	 */
	private String statusMessage;
	private ChoiceItem groupChoice;
	private ChoiceItem protocolChoice;
	private TextField nameField;
	private TextField groupField;
	private TextField rememberField;
	private CheckItem notifyToggle;
	
	private String[] groupNames;
	private String[] protocolNames;
	/**
	 * Size of the list from getFieldNames. When it is zero, groupNames holds one empty string and
	 * addFormItems leaves groupChoice off the form.
	 */
	private int groupCount;
	
	/**
	 * Instantiates a new AddContactForm for the specified session
	 */
	public AddContactForm(com.raltelin.MessengerSession session) {
		statusMessage = "";
		try {
			this.session = session;		
			//init menu
			menu = new ScrollMenu(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Set object's aperance and populate fields
	 */
	public final void loadAccountData() {
		try {
			//Init protocol choice
			Vector protocols = com.raltelin.UiController.instance.getContacts();
			int nCount = protocols.size();
			protocolNames = new String[nCount];
			for (int i = 0; i < nCount; ++i) {
				protocolNames[i] = ChatConfig.getProtocolName(protocols.elementAt(i));			
			}
			protocolChoice = new ChoiceItem(Strings.protocolLabel, protocolNames);
			
			//init group fields
			Vector vGroups = com.raltelin.MessengerSession.getFieldNames(ChatConfig.getProtocolCode(protocolChoice.getSelectedText()));
			// Groups come from whichever protocol protocolChoice has selected at this point, which
			// is its initial selection.
			groupCount = vGroups.size();			
								
			//Add group choice
			if (groupCount != 0) {
				groupNames = new String[groupCount];
				for (int i = 0; i  < groupCount; ++i) {
					groupNames[i] = (String) vGroups.elementAt(i);
				}
			} else {
				// Keeps ChoiceItem from getting an empty array. groupChoice is still created, so
				// later calls that use it find it non-null.
				groupNames = new String[1];
				groupNames[0] = "";
			}			
			
			groupChoice = new ChoiceItem(Strings.groupLabel, groupNames);
			
			nameField = new TextField(Strings.contactNameLabel, (byte) 1);
			rememberField = new TextField(Strings.realNameLabel, (byte) 1);
			notifyToggle = new CheckItem(Strings.notifyLabel);			
			
			//Blink Alive
			String protocolCode = (String) ChatConfig.getProtocolCode(protocolChoice.getSelectedText());
			
			// The real-name field is editable only for protocol code "Y".
			if (protocolCode.equals("Y")) {
				rememberField.setActive(true);
			}
			else {
				rememberField.setActive(false);
			}
			//Hotmail Domain
			if ((!protocolChoice.isFocusable()) &&
			(protocolChoice.getSelectedText().equals("MSN") )) {
				// isFocusable is treated throughout as "choice list open", so the domain is
				// prefilled only while the list is closed on "MSN".
				setHotmailDomain();			
			}
			
			groupField = new TextField(Strings.newGroupLabel, (byte) 1);
							
			addFormItems();
			
			updateCommands();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds screen items
	 */
	private void addFormItems() {
		try { 
			//Add items that fit the users needs
			clearItems();
			// Items are cleared first so that repeated calls from onProtocolChanged and
			// refreshGroups don't add the same item twice.
			setTitle(Strings.addContactTitle);
			addItem(protocolChoice);		
			addItem(nameField);
			addItem(rememberField);
			addItem(notifyToggle);
			
			if (groupCount > 0) {
				addItem(groupChoice);
			}
			
			addItem(groupField);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Put Hotmail domain in the contact edit box
	 */
	private void setHotmailDomain() {
		//Add user domain automatically
		nameField.setText("@hotmail.com");
		// Replaces any text already in the name field.
		nameField.scrollToStart(0);		
	}
	
	/**
	 * Updates the protocol list when the accounts change
	 * 
	 * @param protocolCode - protocol code of the changed account
	 */
	public final void onProtocolChanged(Object protocolCode) {
		//Update protocol list
		String code = (String) ChatConfig.getProtocolCode(protocolChoice.getSelectedText());
		// If the changed account is the selected protocol, the list is rebuilt, the first entry is
		// selected, the fields are cleared and the groups are reloaded. Otherwise the selection is
		// kept by name. For example, if "MSN" moves from index 2 to index 1, nCur becomes 1; if
		// the name disappears, nCur stays 0.
		if (code.equals(protocolCode)) {
			Vector protocols = com.raltelin.UiController.instance.getContacts();
			int nCount = protocols.size();
			protocolNames = new String[nCount];
			for (int i = 0; i < nCount; ++i) {
				protocolNames[i] = ChatConfig.getProtocolName(protocols.elementAt(i));			
			}
			
			protocolChoice.setOptions(protocolNames);
			protocolChoice.setSelectedIndex((byte) 0);

			//init group fields
			 nameField.clear();
			 groupField.clear();
			 rememberField.clear();
			 notifyToggle.setPressed(false);

			// Uses entry 0 to match the selection made just above.
			Vector vGroups = com.raltelin.MessengerSession.getFieldNames(ChatConfig.getProtocolCode(protocolNames[0]));
			groupCount = vGroups.size();			
								
			//Add group choice
			if (groupCount != 0) {
				groupNames = new String[groupCount];
				for (int i = 0; i  < groupCount; ++i) {
					groupNames[i] = (String) vGroups.elementAt(i);
				}
				groupChoice.setOptions(groupNames);
			}
			else {
				// addFormItems below also omits groupChoice while groupCount is 0.
				removeItem(groupChoice);
			}
		} else {
			Vector protocols = com.raltelin.UiController.instance.getContacts();
			int nCount = protocols.size();
			protocolNames = new String[nCount];
			int nCur = 0;
			for (int i = 0; i < nCount; ++i) {
				protocolNames[i] = ChatConfig.getProtocolName(protocols.elementAt(i));			
				if (protocolNames[i].equals(
					protocolChoice.getSelectedText())) {
					nCur = i;
				}
			}
			
			protocolChoice.setOptions(protocolNames);
			protocolChoice.setSelectedIndex((byte) nCur);			
		}
		
		addFormItems();

		updateCommands();
	}
	
	
	/**
	 * Reloads groups for the current protocol. With zero groups, the old options stay in
	 * groupChoice but addFormItems hides it. Afterwards all text and the notify toggle are
	 * cleared, and any exception is ignored.
	 */
	private void refreshGroups() {
		try {
			Vector vGroups = com.raltelin.MessengerSession.getFieldNames(ChatConfig.getProtocolCode(protocolChoice.getSelectedText()));
			groupCount = vGroups.size();			
								
			//Add group choice
			if (groupCount != 0) {
				groupNames = new String[groupCount];
				for (int i = 0; i  < groupCount; ++i) {
					groupNames[i] = (String) vGroups.elementAt(i);
				}
				groupChoice.setOptions(groupNames);
			}
			
			addFormItems();
		 
			nameField.clear();
			groupField.clear();
			rememberField.clear();
			notifyToggle.setPressed(false);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Rebuilds the menu commands depending on whether a choice is open
	 * or a text field is focused
	 */
	private void updateCommands() {
		// An open choice gets Select/Back. Otherwise the menu shows Add/Cancel, with Edit first
		// when a focused text field is not active. attach registers this form as the handler that
		// receives onMessage.
		if (((groupChoice != null) && groupChoice.isFocusable()) || (protocolChoice.isFocusable())) {
			menu.clearEntries();
			
			//Attach choices
			menu.addEntry(Strings.selectCommand);
			menu.addEntry(Strings.backCommand);
		} else {
			menu.clearEntries();			
			// && binds tighter than ||, so each pair reads "this field is focused and not active".
			if ((nameField.isFocused()) && (!nameField.isActive()) || 
					(groupField.isFocused()) && (!groupField.isActive()) ||
					(rememberField.isFocused()) && (!rememberField.isActive()) 
				) {
				menu.addEntry(Strings.editCommand);
				menu.addEntry(Strings.cancelCommand);
				menu.addEntry(Strings.addCommand);
			} else {
				menu.addEntry(Strings.addCommand);
				menu.addEntry(Strings.cancelCommand);
			}
		}
		attach(menu, this);
	}
	
	/**
	 * After this call, any other method hits null fields.
	 */
	public final void release() {
		session = null;
		statusMessage = null;
		groupNames = null;
		protocolNames = null;
		destroy();
		groupChoice = null;
		protocolChoice = null;
		nameField = null;
		groupField = null;
		rememberField = null;
		notifyToggle = null;
		menu = null;
	}

	//Handle key pressed to update commands
	public final void onKeyPressed(int nKeyCode) {
		int nCommand = 0;
		try {
			// If this fails, nCommand stays 0, so only the raw key-code checks below can match.
			nCommand = com.raltelin.UiController.mainCanvas.getGameAction(nKeyCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (((nCommand == Canvas.FIRE) || (nKeyCode == softKeyTwoCode)) && ((protocolChoice.isFocused()) || (groupChoice.isFocused()))) {
			updateCommands();
			
			// A closed protocol choice means a new protocol was picked. refreshGroups clears
			// nameField, so the "H" domain prefill has to come after it.
			if ((!protocolChoice.isFocusable()) && protocolChoice.isFocused()) {
				String protocolCode = (String) ChatConfig.getProtocolCode(protocolChoice.getSelectedText());
				
				if (protocolCode.equals("Y")) {
					rememberField.setActive(true);
				}
				else {
					rememberField.setActive(false);
				}
				refreshGroups();
				
				if (protocolCode.equals("H")) {
					setHotmailDomain();
				}
				return;
			}
		} else {
			// Up/Down with both choices closed moves focus, so the menu is rebuilt for the newly
			// focused field.
			if ((!groupChoice.isFocusable()) && (!protocolChoice.isFocusable()) &&
					((nCommand == Canvas.UP) || (nCommand == Canvas.DOWN))) {
				updateCommands();
				return;
			}
			
			// Key code -11 is handled the same as the Cancel command.
			if (nKeyCode == -11) {
				onMessage((byte) 1, Strings.cancelCommand, (byte) 0, null);
			}
		}
	}

	public final void onMessage(byte nKeyCode, String command, byte index, Vector selections) {		
		//Get user info
		if (command.equals(Strings.addCommand)) {
			//Add contact
			String protocol = (String) ChatConfig.getProtocolCode(protocolChoice.getSelectedText());
					
			// Adding is refused with addNotAllowedMessage when isContact holds for the protocol.
			if (!com.raltelin.UiController.instance.isContact(protocol)) {
				// The texts are read with getLabel and lowercased. An empty real name falls back
				// to the name.
				String name = nameField.getLabel().toLowerCase();
				String realName = rememberField.getLabel().toLowerCase().trim();
				
				if ((realName == null) || realName.equals("")) {
					realName = name;
				}
				
				//Check name field
				if (name.trim().length() == 0) {
					// Checked after trimming: " a " becomes "a", length 1, so shortNameError is
					// shown.
					statusMessage = Strings.emptyNameError;
					com.raltelin.UiController.instance.showInfo(statusMessage);
					return;
				} else if (name.trim().length() == 1) {
					statusMessage = Strings.shortNameError;
					com.raltelin.UiController.instance.showInfo(statusMessage);
					return;
				}				
				
				boolean alerts = notifyToggle.isPressed();
				
				//Get protocol
				protocol = (String) ChatConfig.getProtocolCode(protocolChoice.getSelectedText());					
				// If the name is rejected, code "H" without "@" reports missingDomainError and any
				// other case reports invalidNameError.
				if (session.isValidUsername(protocol, (String) name)) {
					Enumeration usernames = com.raltelin.UiController.instance.getContactTable(protocol).keys();
					String userStr = "";
					boolean contactExists = false;
					//Search for user
					while (usernames.hasMoreElements()) {
						userStr = usernames.nextElement().toString().toLowerCase();
					    // The duplicate check compares lowercased table keys with the lowercased
					    // formatAccountName result.
					    if (userStr.equals(ChatConfig.formatAccountName(protocol, name).toLowerCase())) {
							contactExists = true;
							break;
						}
					}
										
					boolean infoValid = true;
	 				
	 				if (!contactExists) {
	 					String newGroup = "";	
						
						String group = groupField.getLabel().trim();
						// Group precedence is the typed new group, then the selected choice
						// (lowercased), then "Friends".
						if ((groupField == null) || (group.equals(""))) {
							if (groupChoice != null) {
								newGroup = groupChoice.getSelectedText().toLowerCase();
							}
						} else {
							newGroup = group.toLowerCase();
						}
									
						if (newGroup.equals("")) {
							newGroup = "Friends";
						}
						
						//Get Current Group
						String tempGroup = newGroup;
						
						//Check group
						String groupTxt = groupField.getLabel();
						// Only typed group text is checked. It allows ASCII letters, digits and
						// chars 128–165, so "my friends" fails on the space.
						if (!groupTxt.trim().equals("")) {
							int nLen = groupTxt.length();
							for (int i = 0; i < nLen; ++i) {							
								char cTemp = groupTxt.charAt(i);
								boolean valid = false;
								if ((cTemp >= 'A') && (cTemp <= 'Z')) {
									valid = true;
								}
								else if ((cTemp >= 'a') && (cTemp <= 'z')) {
									valid = true;
								}
								else if ((cTemp >= '0') && (cTemp <= '9')) {
									valid = true;
								}
								else if ((cTemp >= 128) && (cTemp <= 165)) {
									valid = true;
								}
								
						    	if (!valid) {
						    	   	statusMessage = Strings.invalidGroupError;
						    	   com.raltelin.UiController.instance.showInfo(Strings.invalidGroupError);						
									infoValid = false;
									break;
						    	}
							}							
						}
					
						//Add contact
						if (infoValid) {
							// resetSession and stopNotifications run after a successful send, the
							// same pair that Cancel runs.
							session.sendCommand(
								protocol, name, tempGroup, (String) realName, alerts
							);
							session.resetSession();
							session.stopNotifications();
						}
						
	 					// Skips the shared showInfo below. An invalid group has already shown its
	 					// error, and a successful add shows nothing.
	 					return;
	 				} else {
	 					statusMessage = Strings.contactExistsError;
	 				}
				} else if (((name.indexOf("@") == -1) && protocol.equals("H"))) {
					statusMessage = Strings.missingDomainError;
				} else {
					statusMessage = Strings.invalidNameError;
				}
				com.raltelin.UiController.instance.showInfo(statusMessage);							
			} else {
				com.raltelin.UiController.instance.showInfo(Strings.addNotAllowedMessage);
			}
		} else if (command.equals(Strings.cancelCommand)) {
			session.resetSession();
			session.stopNotifications();
		} else if (command.equals(Strings.selectCommand)) {
			if (protocolChoice.isFocused()) {
				// Commits the highlighted entry. Groups are reloaded before the list collapses.
				protocolChoice.setSelectedIndex(protocolChoice.getCurrentIndex());				
				
				//Refresh groups
				refreshGroups();
				protocolChoice.collapse();
			
				if ((!protocolChoice.isFocusable()) &&
				(protocolChoice.getSelectedText().equals("MSN")) ) {
					setHotmailDomain();					
				}
			} else if ((groupChoice != null) && groupChoice.isFocused()) {
				groupChoice.setSelectedIndex(groupChoice.getCurrentIndex());
				groupChoice.collapse();
			}
			
			// refreshAll runs before updateCommands, so the menu matches the collapsed state.
			refreshAll();
			updateCommands();
		} else if (command.equals(Strings.backCommand)) {		
			if (protocolChoice.isFocused()) {
				protocolChoice.collapse();
			} else if ((groupChoice != null) && groupChoice.isFocused()) {
				groupChoice.collapse();
			} 
			
			refreshAll();
			updateCommands();
		} else if (command.equals(Strings.editCommand)) {
			// Starts text entry using the canvas's specialChars set.
			com.raltelin.UiController.mainCanvas.startTextInput(com.raltelin.UiController.mainCanvas.specialChars, 1);
		}
	}
}
