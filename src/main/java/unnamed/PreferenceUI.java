/*
 * Builds a four-page preference screen, fills it from the account settings and the controller, and
 * writes the choices back when the save command arrives. Key presses go to onKeyPressed and menu
 * commands go to onMessage. Both act on whichever item has focus or reports isFocusable(), then
 * call updateCommands so the menu matches. Per-service presence codes and status texts sit in two
 * hashtables keyed by service id and are edited in place until save pushes them to the session
 * manager. A separator-delimited item list is split into listItems, edited through the public list
 * methods, and joined back for storage.
 */
package unnamed;

import com.raltelin.AccountSettings;
import com.raltelin.PresenceFlags;
import com.raltelin.PreferenceManager;
import com.raltelin.UiController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PreferenceUI.java : Preference screen of the IM client. It shows four pages built from choice, check and label items, handles key
 * input and the menu commands, and stores the chosen options in the account settings and the preference manager.
 */

public final class PreferenceUI extends ItemContainer implements MessageHandler {

	private PreferenceManager host;
	private AccountSettings settings;
	private TabPage mainGroup, listGroup, actionGroup, footerGroup;
	private CheckItem soundToggle, vibrateToggle;
	private ChoiceItem modeChoice, serviceChoice, valueChoice;
	private LabelItem inputField;
	/**
	 * serviceValues maps each service id to its presence code as a Byte; serviceLabels maps each
	 * id to its status text and is taken from the controller's settings table.
	 */
	private Hashtable serviceValues, serviceLabels;
	private Vector serviceIds = new Vector();
	/**
	 * Entries split from the stored item list; filled once by splitItems and then changed by
	 * addItem, replaceItem and removeItemAt.
	 */
	private Vector listItems;
	/**
	 * Text of the value option last chosen; storeServiceValue turns it into a code.
	 */
	private String pendingValue, valueLabel = Strings.VALUE_TITLE;
	private String[] serviceOptions = new String[2], valueOptions = new String[2];

	/**
	 * Value options shown when the all-services option is selected, in place of a protocol's own
	 * items.
	 */
	private String[] fallbackOptions = {
			Strings.FALLBACK_FIRST, Strings.FALLBACK_SECOND, Strings.FALLBACK_THIRD
	};

	/**
	 * Either a protocol code or the Strings.ALL_SERVICES string itself; storeServiceValue and
	 * applyValueToServices test it with equals to choose between one service and all of them.
	 */
	private Object currentServiceId;
	private String currentChoice;
	private String[] currentOptions;
	private String separator;

	private CustomListUI listTask;
	private String selectedValue;
	private TextInputScreen textTask;

	private CheckItem wrapToggle, fullScreenToggle, scrollToggle, borderToggle, shadowToggle, glowToggle, outlineToggle;
	private ChoiceItem layoutChoice;
	private LabelItem colorField;

	private CheckItem marginToggle, spacingValue, widthValue, heightValue;
	private ChoiceItem colorChoice;

	public static byte STATE_OFF = 0;
	public static byte STATE_ON = 1;
	/**
	 * Set by FIRE or the second soft key in onKeyPressed; decides which of the two paths CMD_BACK
	 * takes.
	 */
	private boolean exitRequested = false;
	/**
	 * True from the moment the input field opens the list dialog until clearEditing is called.
	 */
	private boolean editing = false;

	/**
	 * Creation order matters here. inputField must exist before initServices, which writes the
	 * status text into it. initServices builds serviceChoice and valueChoice, which reset then
	 * appends. menu must exist before updateCommands attaches it.
	 */
	public PreferenceUI(PreferenceManager controller) {

		host = controller;
		settings = host.getStore();

		mainGroup = new TabPage(Strings.MAIN_TAB_TITLE, TabResources.MAIN, this);
		listGroup = new TabPage(Strings.LIST_TAB_TITLE, TabResources.LIST, this);
		footerGroup = new TabPage(Strings.FOOTER_TAB_TITLE, TabResources.FOOTER, this);
		actionGroup = new TabPage(Strings.ACTION_TAB_TITLE, TabResources.ACTION, this);

		String[] modeOptions = {
				Strings.MODE_FIRST, Strings.MODE_SECOND
		};
		String[] layoutOptions = {
				Strings.LAYOUT_FIRST, Strings.LAYOUT_SECOND, Strings.LAYOUT_THIRD, Strings.LAYOUT_FOURTH, Strings.LAYOUT_FIFTH
		};

		soundToggle = new CheckItem(Strings.SOUND_LABEL);
		vibrateToggle = new CheckItem(Strings.VIBRATE_LABEL);
		modeChoice = new ChoiceItem(Strings.MODE_TITLE, modeOptions);
		// character 179 separates the entries of the stored item list
		char[] pipe = new char[1];
		pipe[0] = (char) 179;
		separator = new String(pipe);
		inputField = new LabelItem("", Strings.INPUT_TEXT, UiController.mainCanvas);
		inputField.select(true);
		inputField.setVisible(true);
		inputField.setSingleLine((byte) 1);
		initServices();

		wrapToggle = new CheckItem(Strings.WRAP_LABEL);
		fullScreenToggle = new CheckItem(Strings.FULL_SCREEN_LABEL);
		scrollToggle = new CheckItem(Strings.SCROLL_LABEL);
		borderToggle = new CheckItem(Strings.BORDER_LABEL);
		shadowToggle = new CheckItem(Strings.SHADOW_LABEL);
		glowToggle = new CheckItem(Strings.GLOW_LABEL);
		outlineToggle = new CheckItem(Strings.OUTLINE_LABEL);
		layoutChoice = new ChoiceItem(Strings.LAYOUT_TITLE, layoutOptions);
		colorField = new LabelItem(Strings.COLOR_LABEL, null, UiController.mainCanvas);
		colorField.setTextColor(0xFFFFFF);

		marginToggle = new CheckItem(Strings.MARGIN_LABEL);
		spacingValue = new CheckItem(Strings.SPACING_LABEL);
		widthValue = new CheckItem(Strings.WIDTH_LABEL);
		heightValue = new CheckItem(Strings.HEIGHT_LABEL);
		colorChoice = new ChoiceItem(Strings.COLOR_TITLE, Strings.COLOR_NAMES);
		colorChoice.setIcons(ChatConfig.getColorSwatches());

		menu = new ScrollMenu(null);

		reset();

		updateCommands();
	}

	/**
	 * Reads the contact ids, records each one's presence code, takes the status texts from the
	 * controller, and builds the service choice from the keys of serviceValues. With more than one
	 * id, a final option for all services is added; for example, three distinct ids give four
	 * options, the last being Strings.ALL_SERVICES. Any exception is printed and swallowed, so
	 * fields set after the failing step keep their earlier values.
	 */
	private void initServices() {

		try {
			serviceIds = UiController.instance.getContacts();

			serviceValues = new Hashtable(1);
			serviceLabels = new Hashtable(1);
			listItems = new Vector(1, 1);

			loadServiceValues();

			// The array size comes from serviceValues, whose keys are distinct, while the extra
			// slot depends on the raw id count.
			if (serviceIds.size() > 1) {
				serviceOptions = new String[serviceValues.size() + 1];
			} else {
				serviceOptions = new String[serviceValues.size()];
			}

			Enumeration keyEnum;
			keyEnum = serviceValues.keys();
			int iElement = 0;
			// Option order follows the hashtable's key enumeration, not the order of serviceIds.
			while (keyEnum.hasMoreElements()) {
				serviceOptions[iElement] = ChatConfig.getProtocolName(keyEnum.nextElement());
				iElement++;
			}
			if (serviceIds.size() > 1) {
				serviceOptions[iElement] = Strings.ALL_SERVICES;
			}

			String label = Strings.SERVICE_TITLE;
			serviceChoice = new ChoiceItem(label, serviceOptions);

			String currentService = serviceChoice.getSelectedText();
			Object serviceId = new Object();

			if (currentService.equals(Strings.ALL_SERVICES)) {
				valueOptions = fallbackOptions;
			} else {
				serviceId = ChatConfig.getProtocolCode(currentService);
				valueOptions = ChatConfig.getProtocolItems(serviceId);
			}

			valueChoice = new ChoiceItem(valueLabel, valueOptions);

			// Sets currentServiceId, which the presence lookup below needs.
			loadCurrentService();

			if (!currentService.equals(Strings.ALL_SERVICES)) {
				// Selects the option whose name matches the stored presence code of the current
				// service. With several matches the last one wins; with none, the default
				// selection stays.
				for (byte i = 0; i < valueOptions.length; i++) {
					if (valueOptions[i].equals(ChatConfig.getStatusName(
							Byte.parseByte(serviceValues.get(currentServiceId).toString())))) {
						valueChoice.setSelectedIndex(i);
					}
				}

			} else {
				// In the all-services case the selection comes from the controller's mode instead
				// of a stored code.
				valueChoice.setSelectedIndex(host.getMode());
			}

			if (currentService.equals(Strings.ALL_SERVICES)) {
				setStatusText(ChatConfig.statusText);
			} else {
				setStatusText((String) serviceLabels.get(serviceId));
			}

			// The list is split only once; later calls find it non-empty.
			if (listItems.isEmpty()) {
				splitItems();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The outer test sends every key to the first branch unless it is FIRE or the second soft key
	 * while one of the six choice or input items has focus. Only that combination reaches the
	 * else-if chain, which acts on the focused item. After either branch, FIRE or the second soft
	 * key sets exitRequested and returns; any other key goes on to the platform back-key check.
	 */
	public final void onKeyPressed(int index) {
		try {
			int keyActionCode;
			// game action 8 is FIRE
			if ((keyActionCode = UiController.mainCanvas.getGameAction(index)) != 8 && index != softKeyTwoCode
					|| !modeChoice.isFocused() && !layoutChoice.isFocused() && !colorChoice.isFocused()
							&& !serviceChoice.isFocused() && !valueChoice.isFocused() && !inputField.isFocused()) {

				// When layoutChoice.isFocusable() is true, up and down reload the flag toggles for
				// the highlighted layout. Otherwise the key copies the five toggles into the
				// selected layout's flag set.
				if (layoutChoice.isFocused()) {

					if (layoutChoice.isFocusable()) {
						// game actions 1 and 6 are UP and DOWN
						if (keyActionCode == 1 || keyActionCode == 6) {
							loadLayoutValues();
						}
					} else {
						PresenceFlags flags = settings.getFlagSet(layoutChoice.getSelectedIndex());
						flags.online = scrollToggle.isPressed();
						flags.away = borderToggle.isPressed();
						flags.busy = shadowToggle.isPressed();
						flags.invisible = glowToggle.isPressed();
						flags.idle = outlineToggle.isPressed();
					}
				} else if (scrollToggle.isFocused()) {
					if (scrollToggle.isPressed()) {
						enableFlags();
					} else {
						disableFlags();
					}
				}
			} else if (serviceChoice.isFocused()) {
				refreshValueChoice();
				updateCommands();
			} else if (valueChoice.isFocused()) {
				pendingValue = valueChoice.getSelectedText();
				storeServiceValue();
				updateCommands();
			} else if (inputField.isFocused()) {
				editing = true;
				showListDialog();
			} else if (layoutChoice.isFocused()) {
				if (!layoutChoice.isFocusable()) {
					actionGroup.remove(outlineToggle);
					if (layoutChoice.getCurrentText().equals(Strings.LAYOUT_SECOND)
							|| layoutChoice.getCurrentText().equals(Strings.LAYOUT_THIRD)) {
						actionGroup.append(outlineToggle);
					}
					UiController.mainCanvas.resetScroll();
					UiController.mainCanvas.activateTab(2);
					if (ChatConfig.ready) {
						UiController.mainCanvas.focusItemIndex(2);
					} else {
						UiController.mainCanvas.focusItemIndex(1);
					}
				}
				updateCommands();
			} else if (colorChoice.isFocused() || modeChoice.isFocused()) {
				updateCommands();
			}
			// Checked after the dispatch, so FIRE both acts on the focused item and marks
			// exitRequested.
			if (keyActionCode == 8 || index == softKeyTwoCode) {
				exitRequested = true;
				return;
			}
			// On platforms whose name starts with the tested prefix, key code -11 is handled as
			// the back command.
			if (ChatConfig.platform.startsWith("sony") && index == -11) {
				onMessage((byte) 1, Strings.CMD_BACK, (byte) 0, null);
			}
			return;
		} catch (Exception ex) {
			System.out.println("Exception in PreferenceUI : " + ex.getMessage());
		}
	}

	/**
	 * Together with enableFlags, keeps the four dependent toggles usable only while the scroll
	 * toggle is pressed.
	 */
	private void disableFlags() {
		borderToggle.setEnabled(false);
		shadowToggle.setEnabled(false);
		glowToggle.setEnabled(false);
		outlineToggle.setEnabled(false);
	}

	private void enableFlags() {
		borderToggle.setEnabled(true);
		shadowToggle.setEnabled(true);
		glowToggle.setEnabled(true);
		outlineToggle.setEnabled(true);
	}

	/**
	 * Type 1 carries a menu command, matched by its text; type 3 only refreshes the menu; other
	 * types are ignored. The data and bundle arguments are not read.
	 */
	public final void onMessage(byte commandType, String command, byte data, Vector bundle) {

		if (commandType == 1) {
			// Save copies every control into settings and updates the controller. It then pushes
			// service state through saveSettings and the layout flags through saveFlags before
			// mapping the color. Last, it hands the settings back with replaceStore.
			if (command.equals(Strings.CMD_SAVE)) {

				settings.setLoggingEnabled(vibrateToggle.isPressed());
				settings.setSoundEnabled(soundToggle.isPressed());
				settings.setNotificationsEnabled(fullScreenToggle.isPressed());
				settings.setAutoReconnect(wrapToggle.isPressed());
				settings.setSessionReady(marginToggle.isPressed());
				settings.setOfflineMode(spacingValue.isPressed());
				settings.setHidden(widthValue.isPressed());
				settings.setBusy(heightValue.isPressed());
				settings.setProtocolVersion(modeChoice.getSelectedIndex());
				settings.setPinCode(colorChoice.getSelectedText());
				settings.setVisibility(layoutChoice.getSelectedIndex());
				settings.fromHashtable(serviceLabels);
				settings.setNickname(joinItems());

				// modeOptions has only two entries; any other index leaves the level unchanged.
				switch (modeChoice.getSelectedIndex()) {
				case 0:
					host.setLevel((byte) 0);
					break;
				case 1:
					host.setLevel((byte) 1);
					break;
				}

				host.setPrimaryFlag(vibrateToggle.isPressed());
				host.setSecondaryFlag(soundToggle.isPressed());

				saveSettings();
				saveFlags();

				// Each of the ten color indices maps to a fixed six-digit hex string; an index
				// outside 0 to 9 sets nothing.
				switch (colorChoice.getSelectedIndex()) {
				case 0:
					host.setUserName("000000");
					break;
				case 1:
					host.setUserName("696969");
					break;
				case 2:
					host.setUserName("0000FF");
					break;
				case 3:
					host.setUserName("8B4513");
					break;
				case 4:
					host.setUserName("00FF00");
					break;
				case 5:
					host.setUserName("FF8C00");
					break;
				case 6:
					host.setUserName("FF0000");
					break;
				case 7:
					host.setUserName("C71585");
					break;
				case 8:
					host.setUserName("FFFF00");
					break;
				case 9:
					host.setUserName("FF00FF");
					break;
				}

				host.setCompact(spacingValue.isPressed());
				host.setSoundOn(widthValue.isPressed());
				host.setVibrateOn(heightValue.isPressed());
				host.setNotify(marginToggle.isPressed());

				host.replaceStore(settings);

			} else if (command.equals(Strings.CMD_BACK)) {
				if (exitRequested) {
					UiController.instance.showEvent((byte) 10, null, null);
				} else {
					host.endSession();
				}
			} else if (command.equals(Strings.CMD_SELECT)) {
				if (modeChoice.isFocusable()) {
					modeChoice.setSelectedIndex(modeChoice.getCurrentIndex());
					modeChoice.collapse();
				} else if (layoutChoice.isFocusable()) {
					layoutChoice.setSelectedIndex(layoutChoice.getCurrentIndex());
					layoutChoice.collapse();
					loadLayoutValues();
				} else if (colorChoice.isFocusable()) {
					colorChoice.setSelectedIndex(colorChoice.getCurrentIndex());
					colorChoice.collapse();
				} else if (serviceChoice.isFocusable()) {
					serviceChoice.setSelectedIndex(serviceChoice.getCurrentIndex());
					refreshValueChoice();
					serviceChoice.collapse();
				} else if (valueChoice.isFocusable()) {
					valueChoice.setSelectedIndex(valueChoice.getCurrentIndex());
					pendingValue = valueChoice.getSelectedText();
					storeServiceValue();
					valueChoice.collapse();
				}
				updateCommands();
			} else if (command.equals(Strings.CMD_CANCEL)) {
				if (modeChoice.isFocusable()) {
					modeChoice.collapse();

				} else if (layoutChoice.isFocusable()) {
					layoutChoice.collapse();
				} else if (colorChoice.isFocusable()) {
					colorChoice.collapse();
				} else if (serviceChoice.isFocusable()) {
					serviceChoice.collapse();
				} else if (valueChoice.isFocusable()) {
					valueChoice.collapse();
				}
				updateCommands();
			}
		} else if (commandType == 3) {
			updateCommands();
		}
	}

	/**
	 * Loads the controls from settings, then fills the four pages in display order.
	 * fullScreenToggle is added only when ChatConfig.ready, and outlineToggle only for the second
	 * or third layout, which shifts the item positions onKeyPressed relies on.
	 */
	private void reset() {

		modeChoice.setSelectedIndex(settings.getProtocolVersion());
		vibrateToggle.setPressed(settings.isLoggingEnabled());
		soundToggle.setPressed(settings.isSoundEnabled());
		fullScreenToggle.setPressed(settings.isNotificationsEnabled());
		wrapToggle.setPressed(settings.isAutoReconnect());
		loadLayoutValues();

		marginToggle.setPressed(settings.isSessionReady());
		spacingValue.setPressed(settings.isLoggingEnabledFlag());
		widthValue.setPressed(settings.isHidden());
		heightValue.setPressed(settings.isBusy());
		colorChoice.setSelectedIndex(ChatConfig.parseColorIndex(settings.getPinCode()));

		try {
			switchToTabs((byte) 0);
			setMode((byte) 1);

			mainGroup.append(modeChoice);

			mainGroup.append(vibrateToggle);
			mainGroup.append(soundToggle);

			listGroup.append(serviceChoice);
			listGroup.append(valueChoice);
			listGroup.append(inputField);

			actionGroup.append(wrapToggle);
			if (ChatConfig.ready) {
				actionGroup.append(fullScreenToggle);
			}

			actionGroup.append(layoutChoice);
			actionGroup.append(colorField);

			actionGroup.append(scrollToggle);
			actionGroup.append(borderToggle);
			actionGroup.append(shadowToggle);
			actionGroup.append(glowToggle);
			if (layoutChoice.getCurrentText().equals(Strings.LAYOUT_SECOND)
					|| layoutChoice.getCurrentText().equals(Strings.LAYOUT_THIRD)) {
				actionGroup.append(outlineToggle);
			}

			footerGroup.append(marginToggle);
			footerGroup.append(colorChoice);

			footerGroup.append(spacingValue);
			footerGroup.append(widthValue);
			footerGroup.append(heightValue);

			resetScreen();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the pages as tabs in the order main, list, action, footer; the activateTab(2) call in
	 * onKeyPressed depends on the action page being third.
	 */
	private void resetScreen() {
		try {
			this.setTitle((String) null);
			switchToTabs((byte) 0);
			addItem(mainGroup);
			addItem(listGroup);
			addItem(actionGroup);
			addItem(footerGroup);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the five toggles into the flag set of the committed layout index, getSelectedIndex,
	 * whereas loadLayoutValues reads the highlighted getCurrentIndex. The settings are then passed
	 * to the controller.
	 */
	private void saveFlags() {
		PresenceFlags flags = settings.getFlagSet(layoutChoice.getSelectedIndex());
		settings.setAutoReconnect(wrapToggle.isPressed());
		settings.setNotificationsEnabled(fullScreenToggle.isPressed());
		settings.setVisibility(layoutChoice.getSelectedIndex());
		flags.away = borderToggle.isPressed();
		flags.busy = shadowToggle.isPressed();
		flags.invisible = glowToggle.isPressed();
		flags.idle = outlineToggle.isPressed();
		flags.online = scrollToggle.isPressed();
		host.setStore(settings);
	}

	/**
	 * Shows select and cancel while any choice reports isFocusable(), and save and back otherwise.
	 * The entries are cleared first, so repeated calls never add them twice.
	 */
	private void updateCommands() {

		if (modeChoice.isFocusable() || colorChoice.isFocusable() || layoutChoice.isFocusable()
				|| serviceChoice.isFocusable() || valueChoice.isFocusable()) {

			menu.clearEntries();
			menu.addEntry(Strings.CMD_SELECT);
			menu.addEntry(Strings.CMD_CANCEL);
			attach(menu, this);
		} else {
			menu.clearEntries();
			menu.addEntry(Strings.CMD_SAVE);
			menu.addEntry(Strings.CMD_BACK);
			attach(menu, this);
		}
	}

	/**
	 * Keeps currentChoice, currentServiceId and currentOptions in step with the selected service.
	 */
	private void loadCurrentService() {

		currentChoice = serviceChoice.getSelectedText();
		if (currentChoice.equals(Strings.ALL_SERVICES)) {
			currentServiceId = Strings.ALL_SERVICES;
			currentOptions = fallbackOptions;
		} else {
			currentServiceId = ChatConfig.getProtocolCode(currentChoice);
			currentOptions = ChatConfig.getProtocolItems(currentServiceId);
		}
	}

	/**
	 * Uses the highlighted index, so moving through the list previews each layout's flags. The
	 * enable state follows flags.online before the dependent toggles are set.
	 */
	private void loadLayoutValues() {

		PresenceFlags flags = settings.getFlagSet(layoutChoice.getCurrentIndex());

		scrollToggle.setPressed(flags.online);
		if (scrollToggle.isPressed()) {
			enableFlags();
		} else {
			disableFlags();
		}
		borderToggle.setPressed(flags.away);
		shadowToggle.setPressed(flags.busy);
		glowToggle.setPressed(flags.invisible);
		outlineToggle.setPressed(flags.idle);
	}

	/**
	 * For all services, this also copies ChatConfig.statusText into every service's label,
	 * overwriting per-service texts in serviceLabels. The value is then selected by matching the
	 * stored code, as in initServices.
	 */
	private void refreshValueChoice() {
		loadCurrentService();
		if (currentChoice.equals(Strings.ALL_SERVICES)) {
			valueOptions = fallbackOptions;
			setStatusText(ChatConfig.statusText);
			applyValueToServices(ChatConfig.statusText);
		} else {
			valueOptions = currentOptions;
			setStatusText((String) serviceLabels.get(currentServiceId));

		}
		valueChoice.setOptions(valueOptions);

		if (!currentChoice.equals(Strings.ALL_SERVICES)) {
			for (int i = 0; i < valueOptions.length; i++) {
				if (valueOptions[i].equals(ChatConfig.getStatusName(
						Byte.parseByte(serviceValues.get(currentServiceId).toString())))) {
					valueChoice.setSelectedIndex((byte) i);
				}
			}
		} else {
			valueChoice.setSelectedIndex(host.getMode());
		}

	}

	/**
	 * Presence codes are boxed as Byte, so later reads go through toString and parseByte.
	 * serviceLabels is replaced by the controller's table rather than filled.
	 */
	private void loadServiceValues() {

		int serviceCount = serviceIds.size();
		for (int i = 0; i < serviceCount; i++) {
			Object serviceId = serviceIds.elementAt(i);
			byte presence = UiController.instance.getPresenceCode(serviceId);
			serviceValues.put(serviceId, new Byte(presence));
		}

		serviceLabels = host.getSettingsTable();
	}

	/**
	 * Writes the labels to the controller, sends the presence map, and pauses 50 ms between the
	 * two session-manager calls; an interrupt only ends the pause early. The status-text map gives
	 * an empty text to any id whose code is 4 and the id's label to every other id. For example,
	 * code 4 with label "x" sends "", while code 2 sends "x".
	 */
	private void saveSettings() {

		host.writeEntries(serviceLabels);

		Hashtable imProvider = serviceValues;
		UiController.instance.getSessionManager().applyStatusMap(imProvider);

		try {
			Thread.sleep(50);
		} catch (InterruptedException ie) {
		}

		Hashtable statusTexts = new Hashtable(1);

		for (int i = 0; i < serviceIds.size(); i++) {
			Object serviceId = serviceIds.elementAt(i);
			byte presence;
			if ((presence = Byte.parseByte(serviceValues.get(serviceId).toString())) == 4) {
				statusTexts.put(serviceId, "");
			} else {
				String status = (String) serviceLabels.get(serviceId);
				statusTexts.put(serviceId, status);
			}
		}

		UiController.instance.getSessionManager().applyNicknames(statusTexts);
		ChatConfig.setLabels(serviceLabels);

		// When all services is selected, the input field's text also becomes the account and host.
		if (currentChoice.equals(Strings.ALL_SERVICES)) {
			host.setAccount(inputField.getText());
			host.setHost(inputField.getText());
		}
	}

	/**
	 * For all services, every id gets the code of pendingValue and the controller's platform is
	 * set to it; otherwise only the current id changes. Nothing leaves this object until
	 * saveSettings.
	 */
	private void storeServiceValue() {

		if (currentServiceId.equals(Strings.ALL_SERVICES)) {
			int size = serviceIds.size();
			for (int i = 0; i < size; i++) {
				Object serviceId = serviceIds.elementAt(i);
				System.out.println("t_serviceID : " + serviceId);
				serviceValues.put(serviceId, new Byte(ChatConfig.getStatusCode(pendingValue)));
			}

			host.setPlatform(ChatConfig.getStatusCode(pendingValue));
		} else {
			serviceValues.put(currentServiceId, new Byte(ChatConfig.getStatusCode(pendingValue)));
		}
	}

	private void setStatusText(String text) {

		inputField.setText(text);
	}

	/**
	 * The text input screen is fetched once and reused on later calls; any exception is printed.
	 */
	public final void showTextEditor(String title) {

		try {

			if (textTask == null) {
				textTask = UiController.instance.getTicker();
			}

			textTask.showTextPrompt(this, title, (byte) 28);
			UiController.instance.showScreen(textTask);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new dialog is created on each call and loaded from listItems, which is split on first use.
	 */
	public final void showListDialog() {

		if (listItems.isEmpty()) {
			splitItems();
		}

		listTask = null;
		listTask = new CustomListUI(this, (byte) 28);
		listTask.loadEntries(this, listItems);
		UiController.instance.showScreen(listTask);
	}

	/**
	 * Counts the entries, then extracts the text after each separator. For "·a·b", with · as the
	 * separator, the count is 2 and the entries are "a" and "b". Text before the first separator
	 * is dropped, and a string with no separator becomes a single entry holding all of it. Entries
	 * are appended to listItems, never replacing what is there.
	 */
	private Vector splitItems() {

		String allItems;
		if (!host.getAccountName().trim().equals("")) {
			allItems = host.getAccountName() + Strings.DEFAULT_ITEMS;
		} else {
			allItems = Strings.DEFAULT_ITEMS;
		}

		int start = 0, length = 0, end = 0;

		while (end != -1) {
			end = allItems.indexOf(separator, start);
			start = end + 1;
			end = allItems.indexOf(separator, start);
			length += 1;
		}
		start = 0;
		int nextSeparator;

		String[] data = new String[length];

		for (int i = 0; i < length; i++) {
			start = allItems.indexOf(separator, start);
			start = start + 1;
			if ((nextSeparator = allItems.indexOf(separator, start)) != -1) {
				data[i] = allItems.substring(start, nextSeparator);
			} else {
				data[i] = allItems.substring(start);
			}
		}

		for (int i = 0; i < data.length; i++) {
			listItems.addElement(data[i]);
		}
		return listItems;
	}

	/**
	 * Writes a separator before each entry so splitItems can read the result back, but leaves out
	 * the last six entries. For example, eight entries yield only the first two, and six or fewer
	 * yield an empty string.
	 */
	private String joinItems() {
		int size = listItems.size();
		StringBuffer statusList = new StringBuffer();
		for (int i = 0; i < size - 6; i++) {
			statusList = statusList.append(separator);
			statusList = statusList.append((String) listItems.elementAt(i));
		}

		return statusList.toString();
	}

	public final void pushListToHost() {

		String hostName = joinItems();
		host.setIdentifier(hostName);
	}

	/**
	 * Removes by position, so an index outside the list throws. The dialog is rebuilt before the
	 * controller is updated.
	 */
	public final void removeItemAt(int index) {

		listItems.removeElementAt(index);
		showListDialog();
		pushListToHost();
	}

	/**
	 * Below 15 entries, a new one goes to the front. At 15 or more it overwrites the entry seven
	 * from the end, for example index 8 of 15, so the size stays the same and the six trailing
	 * entries that joinItems skips are kept.
	 */
	public final void addItem(String identifier) {
		int length;
		if ((length = listItems.size()) < 15) {
			listItems.insertElementAt(identifier, 0);
		} else {
			listItems.setElementAt(identifier, (listItems.size() - 7));
		}
	}

	/**
	 * If currentItem is absent, indexOf gives -1 and setElementAt throws; with duplicates only the
	 * first match is replaced.
	 */
	public final void replaceItem(String currentItem, String newItem) {
		int index = listItems.indexOf(currentItem);
		listItems.setElementAt(newItem, index);
	}

	/**
	 * The value becomes the input field text and the label of the current service. When all
	 * services is selected, it becomes every service's label and ChatConfig.statusText instead.
	 */
	public final void setSelectedValue(String value) {
		selectedValue = value;
		setStatusText(selectedValue);
		applyValueToServices(value);
	}

	public final String getSelectedValue() {
		return selectedValue;
	}

	private void applyValueToServices(String statusText) {
		if (currentServiceId.equals(Strings.ALL_SERVICES)) {
			ChatConfig.statusText = statusText;
			int tServices = serviceIds.size();
			for (int i = 0; i < tServices; i++) {
				Object serviceId = serviceIds.elementAt(i);
				serviceLabels.put(serviceId, statusText);
			}
		} else {
			serviceLabels.put(currentServiceId, statusText);
		}
	}

	/**
	 * Drops the id from serviceValues and rebuilds the service options, adding the all-services
	 * option when the live contact list has more than one entry. The value options and status text
	 * are then reloaded for the highlighted service. serviceLabels still holds the removed id.
	 */
	public final void removeService(Object serviceId) {

		serviceValues.remove(serviceId);
		Enumeration serviceKeys = serviceValues.keys();

		Vector contacts = UiController.instance.getContacts();

		if (contacts.size() > 1) {
			serviceOptions = new String[serviceValues.size() + 1];
		} else {
			serviceOptions = new String[serviceValues.size()];
		}

		int iTemp = 0;
		while (serviceKeys.hasMoreElements()) {
			serviceOptions[iTemp] = ChatConfig.getProtocolName(serviceKeys.nextElement());
			iTemp++;
		}

		if (contacts.size() > 1) {
			serviceOptions[iTemp] = Strings.ALL_SERVICES;
		}

		serviceChoice.setOptions(serviceOptions);
		String currentService = serviceChoice.getCurrentText();
		if (currentService.equals(Strings.ALL_SERVICES)) {

			valueOptions = fallbackOptions;
			valueChoice.setOptions(valueOptions);
			setStatusText(ChatConfig.statusText);
		} else {
			valueOptions = ChatConfig.getProtocolItems(ChatConfig.getProtocolCode(serviceChoice.getCurrentText()));
			valueChoice.setOptions(valueOptions);
			setStatusText((String) serviceLabels.get(ChatConfig.getProtocolCode(serviceChoice.getCurrentText())));
		}

		loadCurrentService();
		updateCommands();
	}

	public final void clearEditing() {
		editing = false;
	}

	public final boolean isEditing() {
		return editing;
	}

	/**
	 * Calls destroy first, then empties the tables and lists before dropping every reference.
	 * After this, every field is null, so no other method can run on this object.
	 */
	public final void dispose() {

		destroy();

		host = null;
		settings = null;
		mainGroup = null;
		listGroup = null;
		actionGroup = null;
		footerGroup = null;
		soundToggle = null;
		vibrateToggle = null;
		modeChoice = null;
		serviceChoice = null;
		valueChoice = null;
		inputField = null;

		if (serviceValues != null) {
			serviceValues.clear();
		}
		serviceValues = null;

		if (serviceLabels != null) {
			serviceLabels.clear();
		}
		serviceLabels = null;
		serviceIds.removeAllElements();
		serviceIds = null;

		if (listItems != null) {
			listItems.removeAllElements();
		}
		listItems = null;

		pendingValue = null;
		valueLabel = null;
		serviceOptions = null;
		valueOptions = null;
		fallbackOptions = null;
		currentServiceId = null;
		currentChoice = null;
		currentOptions = null;
		separator = null;
		listTask = null;
		selectedValue = null;
		textTask = null;
		wrapToggle = null;
		fullScreenToggle = null;
		scrollToggle = null;
		borderToggle = null;
		shadowToggle = null;
		glowToggle = null;
		outlineToggle = null;
		layoutChoice = null;
		colorField = null;
		marginToggle = null;
		spacingValue = null;
		widthValue = null;
		heightValue = null;
		colorChoice = null;
		menu = null;
	}

}
