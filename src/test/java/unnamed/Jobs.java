package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import com.raltelin.UiController;

/** Drives the program's own screens for the job tests: menu choices, alert answers, sign-in. */
final class Jobs {
	/** The current form, once it is of the given class and the canvas has finished attaching it. */
	static ItemContainer screen(final Class type) throws Exception {
		Emulator.waitFor(type.getName(), new Emulator.Condition() {
			public boolean holds() {
				Object form = UiController.getCurrentScreen();
				return type.isInstance(form) && ((ItemContainer) form).attached;
			}
		}, 20000);
		return (ItemContainer) UiController.getCurrentScreen();
	}

	/** Picks a menu entry of the current form, as the canvas does when the user selects it. */
	static void choose(final String label) throws Exception {
		Emulator.waitFor(label + " in the menu of " + UiController.getCurrentScreen(), new Emulator.Condition() {
			public boolean holds() {
				ScrollMenu m = ((ItemContainer) UiController.getCurrentScreen()).menu;
				return m != null && (offers(m.getItems(), label) || label.equals(m.getTitle()) || label.equals(m.getSubtitle()));
			}
		}, 5000);
		ItemContainer form = (ItemContainer) UiController.getCurrentScreen();
		((MessageHandler) Emulator.field(form, ItemContainer.class, "listener")).onMessage((byte) 1, label, (byte) 0, null);
	}

	private static boolean offers(Vector entries, String label) {
		for (int i = 0; entries != null && i < entries.size(); i++) {
			StanzaBuffer e = (StanzaBuffer) entries.elementAt(i);
			if (e.getTagName().equals(label) || offers(StanzaBuffer.getElements(e), label)) {
				return true;
			}
		}
		return false;
	}

	/** The text of the alert shown on the canvas, or null. */
	static String alert() throws Exception {
		FormCanvas c = UiController.mainCanvas;
		return Boolean.TRUE.equals(Emulator.field(c, FormCanvas.class, "alertShown"))
				? (String) Emulator.field(c, FormCanvas.class, "alertMessage") : null;
	}

	/** Waits for an alert that contains the text, then answers it with its left (or right) soft key. */
	static void answer(String text, boolean left) throws Exception {
		FormCanvas c = alertReady(text, left);
		c.commandAction((Command) Emulator.field(c, FormCanvas.class, left ? "primaryAltCommand" : "secondaryAltCommand"), c);
	}

	/** Waits for an alert that contains the text and whose soft key is in place (the canvas sets it after the text). */
	static FormCanvas alertReady(final String text, boolean left) throws Exception {
		final FormCanvas c = UiController.mainCanvas;
		final String key = left ? "primaryAltCommand" : "secondaryAltCommand";
		final java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Emulator.waitFor("an alert with " + text, new Emulator.Condition() {
			public boolean holds() throws Exception {
				String a = alert();
				Object command = Emulator.field(c, FormCanvas.class, key);
				try {
					return a != null && a.indexOf(text) >= 0 && command != null
							&& ((Vector) commands.invoke(c)).contains(command);
				} catch (java.lang.reflect.InvocationTargetException changing) {
					return false;
				}
			}
		}, 20000);
		return c;
	}

	static com.raltelin.ConversationManager chats() throws Exception {
		return (com.raltelin.ConversationManager) Emulator.field(UiController.instance, "chatManager");
	}

	/** Waits for the text in the chat window with the contact of the service. */
	static void waitForChat(final String service, final String contact, final String text) throws Exception {
		Emulator.waitFor(text + " from " + contact, new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object chats = Emulator.field(UiController.instance, "historyStore");
				Object chat = chats == null ? null : ((java.util.Hashtable<?, ?>) Emulator.field(chats, "items"))
						.get(contact + ":" + service);
				return chat != null && java.util.Arrays.toString((String[]) Emulator.field(chat, "history"))
						.contains(text);
			}
		});
	}

	/** Waits for the text in the panel of the group chat (read without creating the panel, as getPanel would). */
	static void waitForPanel(final Object room, final String text) throws Exception {
		Emulator.waitFor(text + " in the group chat", new Emulator.Condition() {
			public boolean holds() throws Exception {
				java.util.Hashtable<?, ?> panels = (java.util.Hashtable<?, ?>) Emulator.field(chats(), "panels");
				Object panel = panels == null ? null : panels.get(room);
				return panel != null && java.util.Arrays.toString((String[]) Emulator.field(panel, "history"))
						.contains(text);
			}
		});
	}

	static TextField textField(Object form, String name) throws Exception {
		return (TextField) Emulator.field(form, form.getClass(), name);
	}

	static void check(SelectionScreen s, String service, boolean on) throws Exception {
		String[] keys = (String[]) Emulator.field(s, SelectionScreen.class, "keys");
		CheckItem[] items = (CheckItem[]) Emulator.field(s, SelectionScreen.class, "items");
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(service)) {
				items[i].setPressed(on);
			}
		}
	}

	static Vector vector(Object a) {
		Vector v = new Vector();
		v.addElement(a);
		return v;
	}

	static com.raltelin.LoginManager loginManager() throws Exception {
		return (com.raltelin.LoginManager) Emulator.field(UiController.instance, UiController.class, "contactList");
	}

	/**
	 * On the selection screen: ticks the services, fills the login form for each (service, user, password) and
	 * logs in, as the user does (Select, the form's Next and Login, then Login); waits until all are signed in.
	 */
	static void signIn(final String[] accounts) throws Exception {
		SelectionScreen s = (SelectionScreen) screen(SelectionScreen.class);
		String[] keys = (String[]) Emulator.field(s, SelectionScreen.class, "keys");
		for (int k = 0; k < keys.length; k++) {
			check(s, keys[k], false);
		}
		for (int i = 0; i < accounts.length; i += 3) {
			check(s, accounts[i], true);
		}
		choose(Strings.SELECT);
		for (int n = 0; n < accounts.length / 3; n++) {
			LoginForm f = (LoginForm) screen(LoginForm.class);
			int i = 0;
			while (!accounts[i].equals(f.getProtocol())) {
				i += 3;
			}
			textField(f, "userField").setText(accounts[i + 1]);
			textField(f, "hostField").setText(accounts[i + 2]);
			choose(n == accounts.length / 3 - 1 ? Strings.loginCommand : Strings.nextCommand);
		}
		screen(SelectionScreen.class);
		choose(Strings.LOGIN);
		Emulator.waitFor("the sign-in", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Vector in = signedIn();
				for (int i = 0; in != null && i < accounts.length; i += 3) {
					if (!in.contains(accounts[i])) {
						return false;
					}
				}
				return in != null && UiController.getCurrentScreen() instanceof BrowserTreeScreen;
			}
		}, 20000);
	}

	/** The services signed in, or null when the program changed its list while it was read. */
	private static Vector signedIn() throws Exception {
		try {
			return loginManager().getLoggedInServices();
		} catch (ArrayIndexOutOfBoundsException changedMeanwhile) {
			return null;
		}
	}

	/** Waits until exactly these services are signed in. */
	static void waitSignedIn(final String[] services) throws Exception {
		Emulator.waitFor("signed in to exactly " + java.util.Arrays.asList(services), new Emulator.Condition() {
			public boolean holds() throws Exception {
				Vector in = signedIn();
				for (int i = 0; in != null && i < services.length; i++) {
					if (!in.contains(services[i])) {
						return false;
					}
				}
				return in != null && in.size() == services.length;
			}
		}, 20000);
	}

	static ListView tree() throws Exception {
		return (ListView) Emulator.field(screen(BrowserTreeScreen.class), BrowserTreeScreen.class, "treeList");
	}

	/** Moves the tree's cursor with the DOWN key onto the row whose name is given (null if there is none). */
	static ListNode select(String name) throws Exception {
		ListView tree = tree();
		for (int i = 0; i < 60; i++) {
			ListNode n = tree.getSelectedItem();
			if (n != null && name.equals(n.name)) {
				return n;
			}
			Emulator.key(-2);
			Thread.sleep(20);
		}
		return null;
	}

	/** The tree row with this name (and service, unless null), or null. */
	static ListNode node(String name, Object service) throws Exception {
		return node((Vector) Emulator.field(tree(), ListView.class, "visibleItems"), name, service);
	}

	private static ListNode node(Vector v, String name, Object service) {
		for (int i = 0; i < v.size(); i++) {
			ListNode n = (ListNode) v.elementAt(i);
			if (name.equals(n.name) && (service == null || service.equals(n.userData))) {
				return n;
			}
		}
		return null;
	}

	/** Waits until the tree shows (or no longer shows) the row. */
	static void waitNode(final String name, final Object service, final boolean shown) throws Exception {
		Emulator.waitFor(name + (shown ? " shown" : " gone"), new Emulator.Condition() {
			public boolean holds() throws Exception {
				// the rows are null while the tree is being rebuilt, so they are read once
				Vector v = (Vector) Emulator.field(tree(), ListView.class, "visibleItems");
				return v != null && (node(v, name, service) != null) == shown;
			}
		}, 20000);
	}

	/** What a chat window holds, oldest first. */
	static String history(HistoryState window) throws Exception {
		String[] h = (String[]) Emulator.field(window, HistoryState.class, "history");
		int n = ((Integer) Emulator.field(window, HistoryState.class, "count")).intValue();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < n; i++) {
			b.append(h[i]).append('\n');
		}
		return b.toString();
	}

	/** Puts the text into the search field and presses FIRE on it (the list follows), then moves down into the results. */
	static void search(BuddySearchUI screen, String text) throws Exception {
		textField(screen, "searchField").setText(text);
		Emulator.key(-5);
		Emulator.key(-2);
	}
}
