package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * What the user keeps: the settings (PreferenceUI), the quick texts and the favourites, saved in the record
 * stores and read back by the program's own load paths at the next sign-in (signing out of all services drops
 * every manager; the next sign-in builds new ones that read the stores, as a start does). From the program's
 * start behind the licence, signed in to Yahoo as "alice"; "bob" is a scripted YMSG client. The emulator keeps
 * the record stores in memory for the JVM, so the next sign-in stands for the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	private static YahooTest.Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		bob = new YahooTest.Peer("bob", "builder");
		Emulator.post(4, null);
		Jobs.signIn(new String[] { "Y", "alice", "wonderland" });
	}

	@AfterClass
	public static void stop() throws Exception {
		bob.close();
	}

	@Test
	public void a_savesPresenceStatusTextNotificationsTreeModeAndTreeOptions() throws Exception {
		PreferenceUI p = openSettings();
		// tab 0: tree mode (icon set), hide offline contacts, group folders; tab 2: notifications on, and the
		// vibrate flag of the first alert kind; tab 1: Yahoo's presence (Busy) and status text, from its list
		((ChoiceItem) item(p, "modeChoice")).setSelectedIndex((byte) 1);
		((CheckItem) item(p, "vibrateToggle")).setPressed(true);
		((CheckItem) item(p, "soundToggle")).setPressed(false);
		((CheckItem) item(p, "fullScreenToggle")).setPressed(true);
		((CheckItem) item(p, "shadowToggle")).setPressed(false);
		UiController.mainCanvas.activateTab(1);
		UiController.mainCanvas.focusItemIndex(1);
		Emulator.key(-5);
		((ChoiceItem) item(p, "valueChoice")).setSelectedIndex((byte) 2);
		Emulator.key(-5);
		UiController.mainCanvas.focusItemIndex(2);
		Emulator.key(-5);
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.add);
		textBox("At lunch");
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.ok);
		Jobs.screen(PreferenceUI.class);
		Jobs.choose(Strings.CMD_SAVE);
		bob.expect(0xC6, "10=2");
		bob.expect(0xC6, "19=At lunch");
		Jobs.waitNode("carol", "Y", false);
		assertTrue(Jobs.node(ROOT, null) != null);
		assertEquals(Boolean.FALSE, Emulator.field(UiController.getCurrentScreen(), BrowserTreeScreen.class, "groupFolders"));
	}

	@Test
	public void b_addsEditsAndDeletesQuickTexts() throws Exception {
		Jobs.select("bob");
		Emulator.key(-5);
		Jobs.screen(MessageComposer.class);
		Jobs.choose(Strings.messageListCommand);
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.add);
		textBox("On my way");
		// The first save adds the record on a thread of its own, and a save made while it runs is dropped
		// (RecordStoreManager.writeAsync), so the next entry waits for it as a user's typing does.
		final Object texts = UiController.instance.getNotifications();
		Emulator.waitFor("the quick texts' first record", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object store = Emulator.field(texts, "store");
				return store == null || Emulator.field(store, "worker") == null;
			}
		}, 5000);
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.add);
		textBox("See you");
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.edit);
		textBox("On my way!");
		Jobs.screen(CustomListUI.class);
		Emulator.key(-2);
		Jobs.choose(Strings.delete);
		assertEquals("[On my way!]", Arrays.asList(UiController.instance.getNotifications().getMessages()).toString());
		Jobs.choose(Strings.back);
		Jobs.choose(Strings.mainScreenCommand);
	}

	@Test
	public void c_addsAFavourite() throws Exception {
		Jobs.select("bob");
		Jobs.choose(Strings.CMD_ADD_FAVORITE);
		assertEquals("[bob]", favourites());
	}

	@Test
	public void d_readsAllBackAtTheNextSignIn() throws Exception {
		Jobs.choose(Strings.CMD_EXIT);
		Jobs.check((SelectionScreen) Jobs.screen(SelectionScreen.class), "Y", true);
		Jobs.choose(Strings.DONE);
		Emulator.waitFor("the selection screen", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object s = UiController.getCurrentScreen();
				return s instanceof SelectionScreen && ((SelectionScreen) s).getMode() == 0;
			}
		}, 10000);
		Jobs.signIn(new String[] { "Y", "alice", "wonderland" });
		assertTrue(Jobs.node(ROOT, null) != null);
		assertTrue(Jobs.node("carol", "Y") == null);
		Emulator.waitFor("bob among the favourites", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return "[bob]".equals(favourites());
			}
		}, 5000);
		assertEquals("[On my way!]", Arrays.asList(UiController.instance.getNotifications().getMessages()).toString());
		PreferenceUI p = openSettings();
		assertEquals(1, ((ChoiceItem) item(p, "modeChoice")).getSelectedIndex());
		assertTrue(((CheckItem) item(p, "vibrateToggle")).isPressed());
		assertTrue(!((CheckItem) item(p, "soundToggle")).isPressed());
		assertTrue(((CheckItem) item(p, "fullScreenToggle")).isPressed());
		assertTrue(!((CheckItem) item(p, "shadowToggle")).isPressed());
		assertEquals("At lunch", ((LabelItem) item(p, "inputField")).getText());
	}

	private static final String ROOT = " 000LoginNode";

	private static String favourites() throws Exception {
		Jobs.screen(BrowserTreeScreen.class);
		MenuItem f = (MenuItem) Emulator.field(UiController.getCurrentScreen(), BrowserTreeScreen.class, "favoritesNode");
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; f != null && f.children != null && i < f.children.size(); i++) {
			names.add(((ListNode) f.children.elementAt(i)).name);
		}
		return names.toString();
	}

	private static PreferenceUI openSettings() throws Exception {
		Jobs.choose(Strings.OPTION_MODE_ONE);
		return (PreferenceUI) Jobs.screen(PreferenceUI.class);
	}

	private static Object item(PreferenceUI p, String name) throws Exception {
		return Emulator.field(p, PreferenceUI.class, name);
	}

	/** Types into the native text box the program shows, then presses its OK command. */
	static void textBox(final String text) throws Exception {
		final TextInputScreen t = UiController.instance.getTicker();
		Emulator.waitFor("the text box", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return t.isShown();
			}
		}, 20000);
		t.setString(text);
		t.commandAction((Command) Emulator.field(t, TextInputScreen.class, "okCommand"), t);
	}
}
