/*
 * Holds the user-interface texts as public static fields that load fills with English literals.
 * The static block runs load when the class is initialised, so a class that reads a field gets a
 * text rather than null. load, loadStrings and init all do the same full reassignment, and each
 * call replaces the arrays with new ones. APP_NAME lies outside load and changes only through
 * setAppName, and alertHeading returns it. A few fields in load are copied from others, so those
 * lines depend on the order of the assignments.
 */
package unnamed;
/**
 * The texts of the user interface (English). load() assigns them; it also runs when the class is
 * first used, so copies taken in other static initialisers never see null.
 */
public final class Strings
{
	/** Set from the MIDlet-Name property by setAppName. */
	public static String APP_NAME = "Messenger";
	/**
	 * None of these is final, so any class may assign one, and the next load call puts every one
	 * back to its literal. A class that copied a field keeps the text it copied.
	 */
	public static String accept, acceptLabel, accessDenied, accessDeniedMessage, ACCOUNT_TITLE,
		accountStatusEmptyMsg, accountStatusFailedMsg, accountStatusMiddle, accountStatusPrefix, ACTION_DELETE,
		ACTION_SCHEDULE, ACTION_SORT, ACTION_START, ACTION_TAB_TITLE, ACTION_VIEW, actionsMenu, activatedMsg,
		activatePrefix, activatingMsg, ADD, add, addCommand, addContactFailed, addContactTitle, addedYou,
		addEntryCommand, addNotAllowedMessage, addPrefixText, addSuffixText, ALL, ALL_SERVICES, allowLabel,
		allSignedOutText, alreadyContactInfo, announcePrefix, authDenied, authenticationFailed, authGranted,
		awayLabel, back, BACK, backCommand, blankText, blockedText, BORDER_LABEL, buddyStatusPrompt,
		buddyStatusPromptEnd, buildNoticeText, busyOffCommand, busyOnCommand, buzzCommand, buzzText, cancel,
		CANCEL, cancelCommand, cancelLabel, cannotRemove, charsCommand, chatCodeThreeNotice, chatCodeTwoNotice,
		checkingMsg, checkPrefix, CHOOSE_SERVER, clearCommand, clearLabel, close, closeBracket, closeChatCommand,
		closeGroupCommand, closeLabel, closeWindowPrompt, closingMsg, closingText, CMD_ADD, CMD_ADD_FAVORITE,
		CMD_BACK, CMD_BE, CMD_CANCEL, CMD_CHOOSE, CMD_CLEAR_ALL, CMD_CONFIRM_REMOVE, CMD_CONNECT, CMD_EXIT,
		CMD_FIRST_EXTRA, CMD_HIDE, CMD_OPEN, CMD_OPEN_ENTRY, CMD_REMOVE, CMD_REMOVE_ENTRY, CMD_REMOVE_FAVORITE,
		CMD_RENAME, CMD_SAVE, CMD_SECOND_EXTRA, CMD_SELECT, CMD_SETTINGS, CMD_SHOW, COLOR_LABEL, COLOR_TITLE,
		colorCommand, confirmLabel, CONFLICT_PREFIX, CONFLICT_SUFFIX, CONNECT, connectedText, connectingMsg,
		connectingStatus, CONNECTION_LOST, connectionFailed, connectionLost, CONTACT_IS_BLOCKED, CONTACT_LABEL,
		CONTACT_LIST_ERROR, contactExistsError, contactNameLabel, copyCommand, copyLabel, customerIdMissingMsg,
		customMessageCommand, dateTimeAlertMsg, deactivatedMsg, deactivatePrefix, deactivatingMsg, DEFAULT_ITEMS,
		DEFAULT_TITLE, defaultGroupName, defaultIdentity, defaultName, defaultStatusMessage, defaultValue, delete,
		deny, denyLabel, disableDebugCommand, disconnected, disconnectSuffix, domainRequiredForH,
		domainRequiredForM, DONE, downloadPrompt, durationLabel, edit, editCommand, editLabel, editorTitle,
		EMAIL_LABEL, emptyMessage, emptyNameError, emptyUserOrHost, enableDebugCommand,
		endSessionPrompt, ERROR_PREFIX, errorInvalidCode, errorInvalidId, errorMessage, errorNotice, errorPrefix,
		exitAppPrompt, exitLabel, FALLBACK_FIRST, FALLBACK_SECOND, FALLBACK_THIRD, FAVORITES_LABEL, fieldSeparator,
		fileReadError, fileTooLargeMessage, finishText, folderNotWritable, FOOTER_TAB_TITLE, FORM_TITLE, formTitle,
		FULL_SCREEN_LABEL, GLOW_LABEL, goAwayPrompt, groupLabel, groupMenu, GTALK_CONNECTING, HEIGHT_LABEL,
		hidePrompt, homeCommand, hostLabel, INPUT_TEXT, INVALID_ADDRESS, invalidGroupError, invalidNameError,
		invalidPasswordText, invalidPort, invalidResponseMsg, invalidScreenName, invalidUinLength,
		invalidUserDomain, invalidUserIdChars, INVITE_MESSAGE, inviteCommand, inviteTitle, itemPromptTitle,
		joinSuffix, LABEL_ITEMS, LABEL_RESULTS_HEADER, labelActivate, labelBack, labelCancelUpgrade, labelClear,
		labelContinue, labelDeviceId, labelDeviceKey, labelDismiss, labelEnterCode, labelEnterId, labelEnterKey,
		labelExit, labelExpired, labelExpiryDate, labelLater, labelLevel, labelLicenseTitle, labelMessageTitle,
		labelPrompt, labelRemove, labelSave, labelSubmit, labelTitle, labelUpgrade, labelVersion, labelWarnDate,
		labelWarning, LAYOUT_FIFTH, LAYOUT_FIRST, LAYOUT_FOURTH, LAYOUT_SECOND, LAYOUT_THIRD, LAYOUT_TITLE,
		leftSuffix, licenseExpiredMsg, licenseValidMsg, LIST_DOWNLOADING, LIST_LOADING, LIST_TAB_TITLE,
		loadCommand, loadFailed, loadFile, LOADING_ROSTER, LOGIN, LOGIN_FAILED_PREFIX, LOGIN_FAILED_SUFFIX,
		loginCommand, loginFailed, loginFailedText, loginText, LOGOFF_MESSAGE, LOGOUT, mailFailed, mailSent,
		MAIN_TAB_TITLE, mainScreenCommand, MARGIN_LABEL, MENU_ACTIONS, MENU_HELP, MENU_VIEW_OPTIONS,
		menuEntryExtra, menuEntryLast, menuEntryMain, menuEntryOption, messageError, messageFromText,
		messageListCommand, messageListTitle, missingDomainError, missingDurationText, missingHostText,
		missingPortText, missingUserText, MODE_FIRST, MODE_SECOND, MODE_TITLE, modeListTitle, msg201, msg208,
		msg209, msg210, msg215, msg216, msg223, msg229, msg403, msg500, msg910, MSG_ALREADY_ADDED,
		MSG_EMPTY_RESULTS, MSG_UNAVAILABLE, msgClosed, msgConnectFailed, msgConnecting, msgDisconnected, msgPrefix,
		msgSuffix, NAME_REQUIRED, namePrefix, navigationMenu, networkErrorMsg, newGroupLabel, nextCommand,
		NO_ACCOUNT, NO_MATCHES, NO_SELECTION, NO_SERVER_LIST, noAccounts, noDetailsText, NONE_SELECTED,
		noPendingLogins, noticeText, notifyLabel, offlineNoticeText, offlineText, ok, okLabel,
		onlineText, open, openBracket, openTitle, OPTION_COLLAPSE_ALL, OPTION_EXPAND_ALL, OPTION_MODE_ONE,
		OPTION_REFRESH, optionCancelLabel, optionOneLabel, optionsMenu, optionThreeLabel, optionTwoLabel,
		OUT_OF_MEMORY, OUTLINE_LABEL, parseErrorMsg, PASSWORD_LABEL, PASSWORD_REQUIRED, passwordLabel,
		pasteCommand, pasteLabel, pendingIcon, portLabel, preferenceListTitle, previousCommand,
		proceedLabel, processingMsg, protocolLabel, realNameLabel, refreshCommand, rememberLabel,
		removeContactPrompt, removeContactPromptEnd, removeEntryCommand, RENAME_FAILED, requestErrorMsg,
		requestListTitle, resetCommand, restoreNotice, RESULT_TYPE_1, RESULT_TYPE_2, RESULT_TYPE_3, RESULT_TYPE_4,
		retake, ROOM_ACTION_FAILED, ROOM_CREATE_FAILED, ROOT_LABEL, rosterInfoStatus, save, SAVE, saveCancelled,
		saveCommand, savedTo, saveErrorPrefix, saveHere, saveTitle, SCROLL_LABEL, SEARCH_LABEL, SEARCH_TITLE,
		secureLabel, SELECT, select, SELECT_TITLE, selectCommand, send, sendCommand, sendLabel, SERVER,
		SERVER_CONNECTED, serverHint, serverLabel, serverListTitle, serverPortRequired, serverUnavailable,
		SERVICE_TITLE, SESSION_CLOSED, SETTINGS_TITLE, SHADOW_LABEL, shortNameError, SHOW_ADDED, SHOW_DENIED,
		SHOW_PUBLIC, SIGNED_OFF, signOutPrompt, snap, snapshotNotSupported, SOUND_LABEL, SPACING_LABEL, specialKey,
		sslLabel, stateAuthenticating, stateConnected, stateConnecting, stateDefault, stateDisconnected,
		stateError, stateLoadingContacts, stateSignedIn, STATUS_OFFLINE, statusAway, statusAwayText, statusBusy,
		statusBusyText, statusDnd, statusDone, statusFreeForChat, statusIdle, statusIdleText, statusInit,
		statusInvisible, statusInvisibleText, statusNa, statusOccupied, statusOfflineText, statusOnline,
		statusOnlineText, statusProcessing, statusUnknownText, storeErrorMsg, STREAM_CLOSED, submitLabel,
		subscriptionDeniedText, subscriptionRequestPrompt, onlineSuffix, awaySuffix, busySuffix, idleSuffix, switchScreenCommand,
		syncFailed, TAB_MAIN, TAB_OPTIONS, TAB_SELECT, testMailCommand, testMailText, timeLabel, TITLE_ALL,
		TITLE_SELECT, tlsRequired, TOKEN_DELIMS, tooLongMessage, unavailableMessage, UNSUPPORTED_FOR,
		upgradeCheckMsg, upgradeNoticePrefix, upgradeNoticeSuffix, upgradeStartMsg, uploadFailed, userLabel,
		USERNAME_DEFAULT, USERNAME_LABEL, VALUE_TITLE, VERIFY, VIBRATE_LABEL, VIEW_TITLE, WIDTH_LABEL, WRAP_LABEL;
	/**
	 * Each load call builds new arrays, so a reference held from before a reload keeps the old
	 * array and whatever was written into it.
	 */
	public static String[] COLOR_NAMES, labels, defaultLabels;

	/**
	 * Static initialisers run in textual order, so APP_NAME already holds "Messenger" when load
	 * runs here, and load leaves it as it is.
	 */
	static
	{
		load();
	}

	private Strings()
	{
	}

	/** Assigns every text. APP_NAME keeps the name given by setAppName. */
	public static void load()
	{
		accept = "Accept";
		acceptLabel = "Accept";
		accessDenied = "Access denied";
		accessDeniedMessage = "Access denied";
		ACCOUNT_TITLE = "Account";
		accountStatusEmptyMsg = "No account status available";
		accountStatusFailedMsg = "Could not get account status";
		// The pieces carry their own spaces: the prefix, a name and this text join to read
		// "Account NAME status: ".
		accountStatusMiddle = " status: ";
		accountStatusPrefix = "Account ";
		ACTION_DELETE = "Delete contact";
		ACTION_SCHEDULE = "Requests";
		ACTION_SORT = "New conference";
		ACTION_START = "Add contact";
		ACTION_TAB_TITLE = "Action";
		ACTION_VIEW = "Go to top";
		actionsMenu = "Actions";
		activatedMsg = "Activated";
		activatePrefix = "Activation:";
		activatingMsg = "Activating...";
		ADD = "Remove";
		add = "Add";
		addCommand = "Add";
		addContactFailed = "Could not add contact ";
		addContactTitle = "Add contact";
		// addedYou, authDenied and authGranted start without a space, so text placed right after a
		// name must supply one, or the words run together.
		addedYou = "added you to the contact list";
		addEntryCommand = "Add entry";
		addNotAllowedMessage = "Contacts cannot be added for this service";
		addPrefixText = "Add ";
		// addPrefixText, a name and this text read "Add NAME to your Yahoo! contacts?"; the space
		// ending the prefix and the one starting this text set the name apart.
		addSuffixText = " to your Yahoo! contacts?";
		ALL = "All";
		ALL_SERVICES = "All services";
		allowLabel = "Allow";
		allSignedOutText = "You are signed out of all services";
		alreadyContactInfo = "Already in your contact list";
		// Ends with a space, so a service name can follow directly: "You are now signed in to
		// SERVICE".
		announcePrefix = "You are now signed in to ";
		authDenied = "denied your authorization request";
		authenticationFailed = "Authentication failed";
		authGranted = "granted your authorization request";
		awayLabel = "Away";
		back = "Back";
		BACK = "Back";
		backCommand = "Back";
		blankText = "";
		blockedText = "You are blocked";
		BORDER_LABEL = "Border";
		buddyStatusPrompt = "Allow ";
		// With buddyStatusPrompt and a name in front, this reads "Allow NAME to add you to the
		// contact list?".
		buddyStatusPromptEnd = " to add you to the contact list?";
		buildNoticeText = "Test build - not for distribution";
		busyOffCommand = "Full screen input off";
		busyOnCommand = "Full screen input on";
		buzzCommand = "Buzz";
		buzzText = "BUZZ!!!";
		cancel = "Cancel";
		CANCEL = "Cancel";
		cancelCommand = "Cancel";
		cancelLabel = "Cancel";
		cannotRemove = "You cannot start a chat while invisible on MSN";
		charsCommand = "Symbols";
		chatCodeThreeNotice = "Too many messages, please wait";
		chatCodeTwoNotice = "Sending too fast, please slow down";
		checkingMsg = "Checking...";
		checkPrefix = "License check:";
		CHOOSE_SERVER = "Choose server";
		clearCommand = "Clear";
		clearLabel = "Clear";
		close = "Close";
		// Paired with openBracket, these wrap a text as "[NAME]".
		closeBracket = "]";
		closeChatCommand = "Close chat";
		closeGroupCommand = "Close group";
		closeLabel = "Close";
		// Ends with a space for a contact name to follow, as "Open the chat with NAME".
		closeWindowPrompt = "Open the chat with ";
		closingMsg = "Closing...";
		closingText = "Closing...";
		CMD_ADD = "Add account";
		CMD_ADD_FAVORITE = "Add favorite";
		CMD_BACK = "Back";
		CMD_BE = "Chat";
		CMD_CANCEL = "Cancel";
		CMD_CHOOSE = "Send e-mail";
		CMD_CLEAR_ALL = "Close all";
		CMD_CONFIRM_REMOVE = "Remove";
		CMD_CONNECT = "Send photo/file";
		CMD_EXIT = "Sign out/Exit";
		CMD_FIRST_EXTRA = "Check for upgrade";
		CMD_HIDE = "Hide";
		CMD_OPEN = "Exit";
		CMD_OPEN_ENTRY = "Search contacts";
		CMD_REMOVE = "Sign out";
		CMD_REMOVE_ENTRY = "Close chat";
		CMD_REMOVE_FAVORITE = "Remove favorite";
		CMD_RENAME = "Rename";
		CMD_SAVE = "Save";
		CMD_SECOND_EXTRA = "License";
		CMD_SELECT = "Open";
		CMD_SETTINGS = "Status messages";
		CMD_SHOW = "Chat";
		COLOR_LABEL = "Color";
		COLOR_TITLE = "Color";
		colorCommand = "Color";
		confirmLabel = "Confirm";
		CONFLICT_PREFIX = "You signed in to ";
		// The prefix, a service and this suffix read "You signed in to SERVICE from another
		// location"; both pieces carry the spaces around the service.
		CONFLICT_SUFFIX = " from another location";
		CONNECT = "Connect";
		connectedText = "Connected";
		connectingMsg = "Connecting...";
		connectingStatus = "Connecting...";
		CONNECTION_LOST = "Connection lost, reconnecting...";
		connectionFailed = "Connection failed";
		connectionLost = "Connection lost";
		CONTACT_IS_BLOCKED = "Contact is blocked";
		CONTACT_LABEL = "Contact";
		CONTACT_LIST_ERROR = "Contact list error";
		contactExistsError = "This contact already exists";
		contactNameLabel = "Contact name";
		copyCommand = "Copy";
		copyLabel = "Copy";
		customerIdMissingMsg = "Customer ID missing";
		customMessageCommand = "Smileys";
		dateTimeAlertMsg = "Please check the date and time of your phone";
		deactivatedMsg = "Deactivated";
		deactivatePrefix = "Deactivation:";
		deactivatingMsg = "Deactivating...";
		// Each of the three entries follows a U+00B3 character, so the text starts with that
		// character and holds no other separator.
		DEFAULT_ITEMS = "\u00b3Available\u00b3Busy\u00b3Be right back";
		DEFAULT_TITLE = "You can sign in to at most 4 accounts at once";
		defaultGroupName = "Pending authorization";
		defaultIdentity = "";
		defaultName = "";
		defaultStatusMessage = "";
		defaultValue = "";
		delete = "Delete";
		deny = "Deny";
		denyLabel = "Deny";
		disableDebugCommand = "Message alerts on";
		disconnected = "Disconnected";
		// disconnectSuffix, joinSuffix and leftSuffix start without a space, so any name shown
		// before them needs one added.
		disconnectSuffix = "has disconnected";
		domainRequiredForH = "Enter your full MSN address (name@domain)";
		domainRequiredForM = "Enter your full Jabber ID (name@server)";
		DONE = "Done";
		// Ends with ": ", so a file name set after it follows a space.
		downloadPrompt = "Download file: ";
		durationLabel = "SMTP port";
		edit = "Edit";
		editCommand = "Edit";
		editLabel = "Edit";
		editorTitle = "Edit";
		EMAIL_LABEL = "E-mail";
		emptyMessage = "Empty";
		emptyNameError = "Please enter a name";
		emptyUserOrHost = "Please enter user name and server";
		enableDebugCommand = "Message alerts off";
		endSessionPrompt = "End this session?";
		ERROR_PREFIX = "Error: ";
		errorInvalidCode = "Invalid code";
		errorInvalidId = "Invalid e-mail address";
		errorMessage = "Error";
		errorNotice = "An error occurred";
		errorPrefix = "Error: ";
		exitAppPrompt = "Exit the application";
		exitLabel = "Exit";
		FAVORITES_LABEL = "Favorites";
		// A single comma, the same text as TOKEN_DELIMS.
		fieldSeparator = ",";
		fileReadError = "Could not read file";
		fileTooLargeMessage = "File is too large";
		finishText = "Signed out";
		folderNotWritable = "Cannot write to this folder";
		FOOTER_TAB_TITLE = "Footer";
		FORM_TITLE = "Form";
		formTitle = "Mail account";
		FULL_SCREEN_LABEL = "Full screen";
		GLOW_LABEL = "Glow";
		goAwayPrompt = "You have offline messages. Open the Chats tab?";
		groupLabel = "Group";
		groupMenu = "Group";
		GTALK_CONNECTING = "Connecting to Google Talk...";
		HEIGHT_LABEL = "Underline";
		hidePrompt = "Hide this window?";
		homeCommand = "Exit";
		hostLabel = "Password";
		INPUT_TEXT = "Status message";
		INVALID_ADDRESS = "Invalid address";
		invalidGroupError = "Invalid group name";
		invalidNameError = "Invalid contact name";
		invalidPasswordText = "Invalid e-mail address";
		invalidPort = "Invalid port";
		invalidResponseMsg = "Invalid response";
		invalidScreenName = "A screen name cannot start with a digit";
		invalidUinLength = "An ICQ number has 5 to 9 digits";
		invalidUserDomain = "Invalid domain";
		invalidUserIdChars = "The ID contains invalid characters";
		INVITE_MESSAGE = "Join my conference";
		inviteCommand = "Send photo/file";
		inviteTitle = "Invite";
		itemPromptTitle = "Enter text";
		joinSuffix = "has joined";
		LABEL_ITEMS = "No open chats";
		LABEL_RESULTS_HEADER = "No transfers";
		labelActivate = "Activate";
		labelBack = "Back";
		labelCancelUpgrade = "Cancel upgrade";
		labelClear = "Clear";
		labelContinue = "Continue";
		labelDeviceId = "Device ID";
		labelDeviceKey = "Device key";
		labelDismiss = "Dismiss";
		labelEnterCode = "Enter code";
		labelEnterId = "E-mail address";
		labelEnterKey = "Enter key";
		labelExit = "Exit";
		labelExpired = "Your license is activated";
		// labelExpiryDate, labelLevel, labelVersion and labelWarnDate each end with ": ", so the
		// value written after them is set apart.
		labelExpiryDate = "Expires: ";
		labelLater = "Later";
		labelLevel = "Level: ";
		labelLicenseTitle = "Your license key:";
		labelMessageTitle = "Message";
		labelPrompt = "Registration";
		labelRemove = "Remove";
		labelSave = "Save";
		labelSubmit = "Submit";
		labelTitle = "Activation";
		labelUpgrade = "Upgrade";
		labelVersion = "Version: ";
		labelWarnDate = "Renew by: ";
		labelWarning = "This upgrade is required";
		LAYOUT_FIFTH = "Layout 5";
		LAYOUT_FIRST = "Layout 1";
		LAYOUT_FOURTH = "Layout 4";
		LAYOUT_SECOND = "Layout 2";
		LAYOUT_THIRD = "Layout 3";
		LAYOUT_TITLE = "Layout";
		leftSuffix = "has left";
		licenseExpiredMsg = "License expired";
		licenseValidMsg = "License is valid";
		LIST_DOWNLOADING = "Downloading contact list...";
		LIST_LOADING = "Loading contact list...";
		LIST_TAB_TITLE = "List";
		loadCommand = "Load";
		loadFailed = "Loading failed";
		loadFile = "Load file";
		LOADING_ROSTER = "Loading contacts...";
		LOGIN = "Login";
		LOGIN_FAILED_PREFIX = "Login to ";
		// LOGIN_FAILED_PREFIX, a service and this suffix read "Login to SERVICE failed. Check your
		// ID and password."
		LOGIN_FAILED_SUFFIX = " failed. Check your ID and password.";
		loginCommand = "Login";
		loginFailed = "Login failed";
		loginFailedText = "Login failed";
		loginText = "Signing in...";
		LOGOFF_MESSAGE = "I cannot join now";
		LOGOUT = "Logout";
		mailFailed = "Mail could not be sent";
		mailSent = "Mail sent";
		MAIN_TAB_TITLE = "Main";
		mainScreenCommand = "Main screen";
		MARGIN_LABEL = "Margin";
		MENU_ACTIONS = "Actions";
		MENU_HELP = "Help";
		MENU_VIEW_OPTIONS = "View";
		messageError = "Could not read message";
		// Ends with a space for the sender's name to follow.
		messageFromText = "New message from ";
		messageListCommand = "List";
		messageListTitle = "Quick messages";
		missingDomainError = "Please enter the full address (name@domain)";
		missingDurationText = "Please enter the SMTP port";
		missingHostText = "Please enter the password";
		missingPortText = "Please enter the SMTP server";
		missingUserText = "Please enter the user name";
		MODE_FIRST = "Mode 1";
		MODE_SECOND = "Mode 2";
		MODE_TITLE = "Mode";
		modeListTitle = "Send";
		msg201 = "Invalid parameter";
		msg208 = "Invalid user name";
		msg209 = "Nickname change not allowed";
		msg210 = "Contact list is full";
		msg215 = "Contact is already on your list";
		msg216 = "Contact is not on your list";
		msg223 = "Too many groups";
		msg229 = "Group name is too long";
		msg403 = "Not allowed";
		msg500 = "MSN server error";
		msg910 = "MSN server is busy";
		MSG_ALREADY_ADDED = "Already added";
		MSG_EMPTY_RESULTS = "No contacts";
		MSG_UNAVAILABLE = "Not available";
		msgClosed = "Connection closed by server";
		// Ends with ": ", so a reason added after it reads "Could not connect to MSN: REASON".
		msgConnectFailed = "Could not connect to MSN: ";
		msgConnecting = "Connecting to MSN...";
		msgDisconnected = "Disconnected";
		msgPrefix = "Message from ";
		// Has no leading space, unlike msgPrefix before it, so text joined right after a name
		// needs a space between.
		msgSuffix = "could not be delivered";
		NAME_REQUIRED = "Please enter a name";
		namePrefix = "Chat ";
		navigationMenu = "Navigation";
		networkErrorMsg = "Network error";
		newGroupLabel = "New group";
		nextCommand = "Next";
		NO_ACCOUNT = "No account";
		NO_MATCHES = "No matches";
		NO_SELECTION = "Nothing selected";
		NO_SERVER_LIST = "No server list available";
		noAccounts = "No accounts configured";
		noDetailsText = "No details available";
		NONE_SELECTED = "Nothing selected";
		noPendingLogins = "No pending logins";
		noticeText = "Sorry, not now";
		notifyLabel = "Notify";
		// Ends with a space, so a service name can follow directly.
		offlineNoticeText = "You are offline on ";
		offlineText = "is offline";
		ok = "OK";
		okLabel = "OK";
		onlineText = "is online";
		open = "Open";
		// Opens the pair that closeBracket closes.
		openBracket = "[";
		openTitle = "Open";
		OPTION_COLLAPSE_ALL = "Hide offline contacts";
		OPTION_EXPAND_ALL = "Show offline contacts";
		OPTION_MODE_ONE = "Preferences";
		OPTION_REFRESH = "Refresh";
		optionCancelLabel = "Cancel";
		optionOneLabel = "Allow and add";
		optionsMenu = "Options";
		optionThreeLabel = "Decide later";
		optionTwoLabel = "Deny";
		OUT_OF_MEMORY = "Out of memory";
		OUTLINE_LABEL = "Outline";
		parseErrorMsg = "Invalid server response";
		PASSWORD_LABEL = "Password";
		PASSWORD_REQUIRED = "Please enter a password";
		passwordLabel = "E-mail address";
		pasteCommand = "Paste";
		pasteLabel = "Paste";
		pendingIcon = "Authorization Pending";
		portLabel = "Port";
		preferenceListTitle = "Status messages";
		previousCommand = "Previous";
		proceedLabel = "Proceed";
		processingMsg = "Processing...";
		protocolLabel = "Protocol";
		realNameLabel = "Real name";
		refreshCommand = "Refresh";
		rememberLabel = "Remember";
		removeContactPrompt = "Remove ";
		// removeContactPrompt, a name and this text read "Remove NAME from your contact list?".
		removeContactPromptEnd = " from your contact list?";
		removeEntryCommand = "Remove entry";
		RENAME_FAILED = "Rename failed";
		requestErrorMsg = "Request failed";
		requestListTitle = "Requests";
		resetCommand = "Reset";
		restoreNotice = "Restoring contact list...";
		RESULT_TYPE_1 = "Sending";
		RESULT_TYPE_2 = "Done";
		RESULT_TYPE_3 = "Failed";
		RESULT_TYPE_4 = "Receiving";
		retake = "Retake";
		ROOM_ACTION_FAILED = "Chat room request failed";
		ROOM_CREATE_FAILED = "Could not create chat room";
		ROOT_LABEL = "Root";
		rosterInfoStatus = "Loading contacts...";
		save = "Save";
		SAVE = "Save";
		saveCancelled = "Save cancelled";
		saveCommand = "Save";
		// savedTo and saveErrorPrefix end with a space, so a path or reason can follow directly.
		savedTo = "Saved to ";
		saveErrorPrefix = "Could not save file: ";
		saveHere = "Save here";
		saveTitle = "Save";
		SCROLL_LABEL = "Scroll";
		SEARCH_LABEL = "Search";
		SEARCH_TITLE = "Search";
		secureLabel = "Plain-text login";
		SELECT = "Select";
		select = "Select";
		SELECT_TITLE = "Select";
		selectCommand = "Select";
		send = "Send";
		sendCommand = "Send";
		sendLabel = "Send";
		SERVER = "Server";
		SERVER_CONNECTED = "Connected to server";
		serverHint = "optional";
		serverLabel = "Server";
		serverListTitle = "Smileys";
		serverPortRequired = "Please enter server and port";
		serverUnavailable = "Server unavailable";
		SERVICE_TITLE = "Service";
		SESSION_CLOSED = "Session closed";
		SETTINGS_TITLE = "Settings";
		SHADOW_LABEL = "Shadow";
		shortNameError = "The name is too short";
		SHOW_ADDED = "Italic";
		SHOW_DENIED = "Underline";
		SHOW_PUBLIC = "Bold";
		SIGNED_OFF = "Signed off";
		signOutPrompt = "Sign out?";
		snap = "Snap";
		snapshotNotSupported = "Camera snapshots are not supported on this phone";
		SOUND_LABEL = "Hide empty groups";
		SPACING_LABEL = "Bold";
		specialKey = "Mobile";
		sslLabel = "SSL";
		stateAuthenticating = "Authenticating...";
		stateConnected = "Connected";
		stateConnecting = "Connecting...";
		stateDefault = "Offline";
		stateDisconnected = "Disconnected";
		stateError = "Error";
		stateLoadingContacts = "Loading contacts...";
		stateSignedIn = "Signed in";
		STATUS_OFFLINE = "Offline";
		statusAway = "Away";
		statusAwayText = "Away";
		statusBusy = "Busy";
		statusBusyText = "Busy";
		statusDnd = "Do not disturb";
		statusDone = "Done";
		statusFreeForChat = "Free for chat";
		statusIdle = "Idle";
		statusIdleText = "Idle";
		statusInit = "Starting camera...";
		statusInvisible = "Invisible";
		statusInvisibleText = "Be right back";
		statusNa = "Not available";
		statusOccupied = "Occupied";
		statusOfflineText = "On the phone";
		statusOnline = "Online";
		statusOnlineText = "Invalid ID or password";
		statusProcessing = "Processing...";
		statusUnknownText = "Unknown";
		storeErrorMsg = "Could not save license";
		STREAM_CLOSED = "Connection closed by server";
		submitLabel = "Submit";
		// Starts with a space, unlike authDenied, so it can follow a name directly: "NAME denied
		// your request".
		subscriptionDeniedText = " denied your request";
		// Ends with a space for the inviter's name to follow.
		subscriptionRequestPrompt = "Conference invitation from ";
		// Each of these four starts with a space, so a name followed by one reads "NAME (Away)".
		onlineSuffix = " (Online)";
		awaySuffix = " (Away)";
		busySuffix = " (Busy)";
		idleSuffix = " (Idle)";
		switchScreenCommand = "Symbols";
		syncFailed = "Synchronisation failed";
		TAB_MAIN = "Contacts";
		TAB_OPTIONS = "Transfers";
		TAB_SELECT = "Chats";
		testMailCommand = "Send test mail";
		testMailText = "Test mail";
		timeLabel = "Time";
		TITLE_ALL = "All accounts";
		TITLE_SELECT = "Select accounts";
		tlsRequired = "The server requires an encrypted (TLS) connection";
		// Holds the same single comma as fieldSeparator.
		TOKEN_DELIMS = ",";
		tooLongMessage = "Message is too long";
		unavailableMessage = "Contact is not available";
		UNSUPPORTED_FOR = "Not supported for";
		upgradeCheckMsg = "Checking for upgrade...";
		upgradeNoticePrefix = "A new version is available:";
		upgradeNoticeSuffix = "Upgrade now?";
		upgradeStartMsg = "Starting upgrade...";
		uploadFailed = "Upload failed";
		userLabel = "User";
		USERNAME_DEFAULT = "name@example.com";
		USERNAME_LABEL = "Address";
		VALUE_TITLE = "Status";
		VERIFY = "Verify";
		VIBRATE_LABEL = "Hide offline contacts";
		VIEW_TITLE = "View";
		WIDTH_LABEL = "Italic";
		WRAP_LABEL = "Wrap";
		// The status entries and fallbacks must equal the names ChatConfig.getStatusCode compares.
		menuEntryMain = statusOnline;
		// These copies must come after the status assignments above; on the first load they would
		// otherwise take null. They copy the texts as they stand at this point, so a later change
		// to statusAway does not reach menuEntryExtra until load runs again.
		menuEntryExtra = statusAway;
		menuEntryOption = statusBusy;
		menuEntryLast = statusInvisible;
		FALLBACK_FIRST = statusOnline;
		FALLBACK_SECOND = statusAway;
		FALLBACK_THIRD = statusBusy;
		// The order is that of ChatConfig.parseColorIndex and getColorSwatches.
		COLOR_NAMES = new String[] { "Black", "Dim gray", "Blue", "Brown", "Green", "Orange", "Red", "Violet red", "Yellow", "Magenta" };
		// Two entries, built anew on each load like the other arrays.
		labels = new String[] { "Take a photo", "Send a file" };
		// 13 entries: the quick-text list (CustomListUI mode 23) offers edit and delete only above the last 13 rows.
		defaultLabels = new String[] { "Hello!", "Call me.", "I am busy right now.", "OK", "Yes", "No", "Thanks!",
				"On my way.", "See you later.", "Where are you?", "I'll call you back.", "Good night!", "Bye!" };
	}

	/**
	 * Runs the whole of load again: every field gets its literal back and the arrays are rebuilt.
	 */
	public static void loadStrings()
	{
		load();
	}

	/**
	 * Another entry point to the same reload; APP_NAME survives it, as it does every load.
	 */
	public static void init()
	{
		load();
	}

	public static void setAppName(String name)
	{
		// Stored as given; load never assigns APP_NAME, so later reloads keep this name.
		APP_NAME = name;
	}

	/** The display version that Messenger.startApp puts in ChatConfig.mediaUrl. */
	public static String getVersion()
	{
		// Reads the field on each call and keeps no copy, so the text follows any later change to
		// ChatConfig.mediaUrl.
		return ChatConfig.mediaUrl;
	}

	public static String alertHeading()
	{
		// Gives "Messenger" until setAppName stores another name.
		return APP_NAME;
	}
}
