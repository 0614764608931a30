/*
 * Drives the running MIDlet through its contact tree and chat screens on a single Yahoo sign-in
 * that start() makes before any test. The tests run in name order, and each one picks up the
 * screen and the open chats that the test before it left. Key presses go through Emulator.key, and
 * screen changes are awaited through Jobs or Emulator.waitFor, so every step waits on the
 * program's own threads. The scripted bob connection sends YMSG packets to alice and reads what
 * she sends. restore() puts carol back on the server after h_ has removed her.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * The contact tree and the chats it opens, from the program's start behind the licence, signed in to Yahoo as
 * "alice" (stubs/yahoo_stub.py); "bob" is played by a scripted YMSG client, "carol" stays offline. The tests run
 * in name order on one sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactTreeTest {
	/**
	 * Connected before alice signs in and kept for the whole class: d_ and e_ send from it, f_
	 * reads what alice sends it, and restore() closes it.
	 */
	private static YahooTest.Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		// Emulator.start returns at once if another class in this JVM has already started the
		// MIDlet, so the licence screen is only waited for once.
		Emulator.start();
		bob = new YahooTest.Peer("bob", "builder");
		Emulator.post(4, null);
		// The three strings are the service letter, the user and the password, the same triple
		// that JabberTest.signIn takes.
		Jobs.signIn(new String[] { "Y", "alice", "wonderland" });
	}

	/** Puts carol back into alice's list (h_ removed her), as the two users would. */
	@AfterClass
	public static void restore() throws Exception {
		YahooTest.Peer alice = new YahooTest.Peer("alice", "wonderland");
		// A fresh connection as alice asks the server to put carol back, with the group text Work,
		// and waits for the server's answer before carol connects.
		alice.send(0x83, 0, "1", "alice", "7", "carol", "65", "Work", "14", " ");
		alice.expect(0x83, null);
		YahooTest.Peer carol = new YahooTest.Peer("carol", "singer");
		// carol's side answers alice's request. alice's expect, which waits for 13=1, returns only
		// once the server has passed that answer on, so the connections are closed only after the
		// list is back.
		carol.send(0xD6, 0, "1", "carol", "5", "alice", "13", "1");
		alice.expect(0xD6, "13=1");
		carol.close();
		alice.close();
		bob.close();
	}

	@Test
	public void a_opensAChatFromAContact() throws Exception {
		open("bob");
	}

	@Test
	public void b_switchesBetweenOpenChats() throws Exception {
		// a_ left bob's chat in front, so the test returns to the tree first; opening carol then
		// gives two chats.
		Jobs.choose(Strings.mainScreenCommand);
		open("carol");
		// LEFT and RIGHT go through the list of open chats, which the program fills in after the chat is shown
		Emulator.waitFor("two open chats", new Emulator.Condition() {
			public boolean holds() {
				return UiController.instance.getSessionCount() == 2;
			}
		}, 5000);
		// The three presses must switch to the other open chat, which has to be bob's. The single
		// press after that must come back to carol.
		Emulator.key(-1);
		Emulator.key(-5);
		Emulator.key(-3);
		waitForChat("bob");
		Emulator.key(-4);
		waitForChat("carol");
	}

	@Test
	public void c_collapsesAGroupAndHidesOfflineContacts() throws Exception {
		Jobs.choose(Strings.mainScreenCommand);
		// With the Friends group selected, the same key first closes the group, so bob's node
		// disappears, and then opens it again.
		Jobs.select("Friends");
		Emulator.key(-5);
		Jobs.waitNode("bob", "Y", false);
		Emulator.key(-5);
		Jobs.waitNode("bob", "Y", true);
		// Collapse all must drop only carol's node, and carol stays offline; the assertion checks
		// that online bob keeps his node.
		Jobs.choose(Strings.OPTION_COLLAPSE_ALL);
		Jobs.waitNode("carol", "Y", false);
		assertTrue(Jobs.node("bob", "Y") != null);
		Jobs.choose(Strings.OPTION_EXPAND_ALL);
		Jobs.waitNode("carol", "Y", true);
	}

	@Test
	public void d_showsTheTickerForAMessageWhileAnotherScreenIsShown() throws Exception {
		// c_ ended on the tree, so bob's message must surface as the Ticker that FormCanvas holds
		// in its textInput field, not as a chat.
		bob.send(0x06, 0, "1", "bob", "5", "alice", "14", "ping");
		Emulator.waitFor("the ticker", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Ticker t = (Ticker) Emulator.field(UiController.mainCanvas, FormCanvas.class, "textInput");
				return t != null && t.getMessage().indexOf("bob") >= 0;
			}
		}, 10000);
		// The window that addWindowAlias gives for bob on service Y is the one whose history
		// Jobs.history reads; the message must already be in it.
		assertTrue(Jobs.history(UiController.instance.addWindowAlias("bob", "Y")).indexOf("ping") >= 0);
	}

	@Test
	public void e_asksToOpenAChatForAMessageFromANewSender() throws Exception {
		// Closing bob's chat leaves him with no open chat. His next message then counts as one
		// from a new sender, and the program asks with a prompt that ends in his name.
		open("bob");
		Jobs.choose(Strings.closeChatCommand);
		Jobs.screen(BrowserTreeScreen.class);
		bob.send(0x06, 0, "1", "bob", "5", "alice", "14", "are you there");
		Jobs.answer(Strings.closeWindowPrompt + "bob", true);
		Jobs.screen(MessageComposer.class);
		// Answering yes must open a chat titled bob, holding the message that triggered the
		// prompt.
		assertEquals("bob", UiController.instance.getActiveWindow().getBaseTitle());
		assertTrue(Jobs.history(UiController.instance.getActiveWindow()).indexOf("are you there") >= 0);
	}

	@Test
	public void f_insertsAQuickTextIntoTheChat() throws Exception {
		// The test starts in bob's chat from e_. OK on the message list takes its first entry,
		// which must appear in the input as defaultLabels[0] and reach bob at the end of the
		// message field of his packet.
		Jobs.choose(Strings.messageListCommand);
		Jobs.screen(CustomListUI.class);
		Jobs.choose(Strings.ok);
		MessageComposer chat = (MessageComposer) Jobs.screen(MessageComposer.class);
		assertEquals(Strings.defaultLabels[0], chat.getInputText());
		Jobs.choose(Strings.sendCommand);
		assertTrue(YahooTest.Peer.value(bob.expect(0x06, null), "14").endsWith(Strings.defaultLabels[0]));
	}

	@Test
	public void g_findsAContactAndOpensItsChat() throws Exception {
		Jobs.choose(Strings.mainScreenCommand);
		// The search screen is filtered by the prefix ca, which matches carol, and SELECT opens
		// her chat.
		Jobs.choose(Strings.CMD_OPEN_ENTRY);
		BuddySearchUI search = (BuddySearchUI) Jobs.screen(BuddySearchUI.class);
		Jobs.search(search, "ca");
		Jobs.choose(Strings.SELECT);
		Jobs.screen(MessageComposer.class);
		assertEquals("carol", UiController.instance.getActiveWindow().getBaseTitle());
	}

	@Test
	public void h_removesAContactFromTheSearchList() throws Exception {
		Jobs.choose(Strings.mainScreenCommand);
		Jobs.choose(Strings.CMD_OPEN_ENTRY);
		Jobs.search((BuddySearchUI) Jobs.screen(BuddySearchUI.class), "ca");
		// On this screen the ADD command brings up the remove prompt for the matched contact, and
		// answering yes removes her from the account.
		Jobs.choose(Strings.ADD);
		Jobs.answer(Strings.removeContactPrompt + "carol", true);
		Emulator.waitFor("carol removed", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// findEntry returning null shows the program has dropped carol. Only then does the
				// test go back and check that her tree node is gone.
				return UiController.instance.findEntry("Y", "carol") == null;
			}
		}, 10000);
		Jobs.choose(Strings.BACK);
		Jobs.waitNode("carol", "Y", false);
	}

	/**
	 * The shared path from the tree to a chat: select the contact's node, press the key that opens
	 * it, then wait until the active window carries the contact's name.
	 */
	private static void open(String contact) throws Exception {
		Jobs.screen(BrowserTreeScreen.class);
		Jobs.select(contact);
		Emulator.key(-5);
		Jobs.screen(MessageComposer.class);
		waitForChat(contact);
	}

	private static void waitForChat(final String contact) throws Exception {
		Emulator.waitFor("the chat with " + contact, new Emulator.Condition() {
			public boolean holds() {
				// Jobs.screen only proves that a composer is shown; this title check proves that
				// it is this contact's chat.
				return contact.equals(UiController.instance.getActiveWindow().getBaseTitle());
			}
		}, 5000);
	}
}
