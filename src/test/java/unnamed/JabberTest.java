/*
 * Signs in two XMPP accounts of the running MIDlet, the Jabber account M and the Google Talk
 * account G, against stubs/xmpp_stub.py. It then checks roster, presence, messages, typing,
 * subscriptions, group chat, reconnection and sign-out. The tests act as the user by posting
 * events to UiController or by driving its screens through Jobs. Outcomes are checked either on a
 * Peer, a scripted client whose reader thread buffers the server's stream, or in the account
 * objects read through reflection. JUnit's name order puts both b_ tests after a_, the
 * reconnection tests x_ and y_ near the end, and z_ last; bob's Peer lasts for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.waitFor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * The Jabber jobs of the "M" account (alice@jabber.test) and the Google Talk jobs whose code differs (the token
 * sign-in, the roster, the re-login; gina@gmail.com), run from the program's start behind the licence against
 * stubs/xmpp_stub.py; the other users are played by scripted XMPP clients (Peer). The tests run in name order on
 * one sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JabberTest {
	static final String ALICE = "alice@jabber.test", BOB = "bob@jabber.test", CAROL = "carol@jabber.test",
			GINA = "gina@gmail.com", DAVE = "dave@jabber.test", ERIN = "erin@jabber.test", FRANK = "frank@jabber.test";
	/**
	 * bob stays connected for the whole class, so any test can expect what the program sends him.
	 * dave lives from f_ to i_.
	 */
	private static Peer bob, dave;

	@BeforeClass
	public static void start() throws Exception {
		// The trust store lets this JVM's TLS accept the local server's certificate. It is set
		// before Emulator.start, because the MIDlet's connections run in this same JVM.
		System.setProperty("javax.net.ssl.trustStore", "stubs/.servers.xmpp_trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Emulator.start();
		Emulator.post(4, null);
		// bob signs in before a_, so his own presence is already on the server when alice's roster
		// arrives.
		bob = new Peer(BOB, "builder");
	}

	@Test
	public void a_signInRefusesWrongPasswordsThenSignsIn() throws Exception {
		// Both accounts are tried with wrong passwords first. Each refusal raises a dialog that
		// starts with the service's label, and afterwards no service may count as signed in. The
		// second signIn starts again from the service screen.
		signIn("M", ALICE, "wrong", "G", GINA, "wrong");
		Jobs.answer("Jabber : " + Strings.authenticationFailed, true);
		Jobs.answer("GTalk : " + Strings.authenticationFailed, true);
		Jobs.waitSignedIn(new String[0]);
		signIn("M", ALICE, "wonderland", "G", GINA, "gardener");
		Jobs.waitSignedIn(new String[] { "M", "G" });
	}

	@Test
	public void b_rosterHoldsTheGroupsAndShowsPresence() throws Exception {
		waitFor("the roster", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// The TreeMap sorts the groups, so the string comparison does not depend on the
				// order of the roster's table.
				return ("{Friends=[" + BOB + "], Work=[" + CAROL + "]}").equals(
						new java.util.TreeMap<Object, Object>(account("M").getRoster()).toString());
			}
		});
		// bob goes from status 0 to 2 with an away presence and back to 0 with a bare one. carol
		// never signs in, and her status must be 3.
		waitForState("M", BOB, 0);
		assertEquals(3, contact("M", CAROL).status);
		bob.send("<presence><show>away</show><status>At lunch</status></presence>");
		waitForState("M", BOB, 2);
		bob.send("<presence/>");
		waitForState("M", BOB, 0);
	}

	@Test
	public void c_ownPresenceAndStatusTextReachContacts() throws Exception {
		// Each posted event changes M's own presence or status text and must reach bob as a
		// presence stanza. The last stanza must map 0 to chat and keep the status text set before
		// it.
		Emulator.post(28, new Object[] { "M", "2" });
		bob.expect("<show>away</show>");
		Emulator.post(29, new Object[] { "M", "Gone fishing" });
		bob.expect("<status>Gone fishing</status>");
		Emulator.post(28, new Object[] { "M", "0" });
		bob.expect("<show>chat</show> <status>Gone fishing</status>");
	}

	@Test
	public void d_messageGoesOutAndComesIn() throws Exception {
		// The arguments are the account, the recipient, the text, three false flags and a six-zero
		// string. The second message checks that a non-ASCII character reaches bob intact in
		// UTF-8.
		Emulator.post(45, new Object[] { "M", BOB, "Hello bob", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		bob.expect("<body>Hello bob</body>");
		Emulator.post(45, new Object[] { "M", BOB, "Bien s\u00fbr", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		bob.expect("<body>Bien s\u00fbr</body>");
		bob.send("<message to='" + ALICE + "' type='chat'><body>Hi alice</body></message>");
		// bob's message arrives with no open chat, so the program asks whether to open one;
		// answering no leaves the current screen for the next tests.
		Jobs.waitForChat("M", BOB, "Hi alice");
		Jobs.answer(Strings.closeWindowPrompt, false);
	}

	@Test
	public void e_typingGoesOutAndComesIn() throws Exception {
		// The first post must send bob a composing state. The sleep gives the second posted event
		// time to run before bob's own composing stanza arrives, and that stanza must set the main
		// screen's toggled field.
		Emulator.post(54, new Object[] { "M", BOB, BooleanHolder.TRUE });
		bob.expect("<composing xmlns='http://jabber.org/protocol/chatstates'/>");
		Emulator.post(42, new Object[] { "M", BOB });
		Thread.sleep(500);
		bob.send("<message to='" + ALICE + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/>"
				+ "</message>");
		waitFor("the typing sign", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(Emulator.field(UiController.instance.getMainScreen(), "toggled"));
			}
		});
	}

	@Test
	public void f_addContactAsksForSubscription() throws Exception {
		dave = new Peer(DAVE, "diver");
		// Adding dave sends him a subscribe. He confirms and asks back, and the program must
		// answer him with subscribed without any dialog being answered here.
		Emulator.post(19, new Object[] { "M", DAVE, "Divers", "Dave" });
		dave.expect("from='" + ALICE + "' to='" + DAVE + "' type='subscribe'");
		dave.send("<presence to='" + ALICE + "' type='subscribed'/>");
		dave.send("<presence to='" + ALICE + "' type='subscribe'/>");
		dave.expect("from='" + ALICE + "' to='" + DAVE + "' type='subscribed'");
		waitFor("dave's subscription", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// hint becomes both once both directions are granted. The group given when adding
				// lands in extras, and the icon name stays empty.
				return contact("M", DAVE) != null && "both".equals(contact("M", DAVE).hint);
			}
		});
		assertEquals("[Divers]", contact("M", DAVE).extras.toString());
		assertEquals("", contact("M", DAVE).getIconName());
	}

	@Test
	public void g_answersRequestsWithAcceptAndDeny() throws Exception {
		Peer erin = new Peer(ERIN, "eraser"), frank = new Peer(FRANK, "fisher");
		// erin's request raises a dialog naming her. optionOneLabel, picked from its option menu,
		// must both accept her and subscribe back, and her confirmation then makes her status 0.
		erin.send("<presence to='" + ALICE + "' type='subscribe'/>");
		answerWith(ERIN, Strings.optionOneLabel);

		erin.expect("type='subscribed'");
		erin.expect("type='subscribe'");
		erin.send("<presence to='" + ALICE + "' type='subscribed'/>");
		waitForState("M", ERIN, 0);
		frank.send("<presence to='" + ALICE + "' type='subscribe'/>");
		// frank gets optionTwoLabel and must receive unsubscribed. Removing erin afterwards must
		// send her unsubscribe.
		answerWith(FRANK, Strings.optionTwoLabel);
		frank.expect("type='unsubscribed'");
		Emulator.post(23, new Object[] { "M", ERIN });
		erin.expect("type='unsubscribe'");
		erin.close();
		frank.close();
	}

	@Test
	public void h_renameContact() throws Exception {
		// The nanoTime suffix gives a name that differs from run to run, so the wait is unlikely
		// to pass on a name left by an earlier run.
		final String name = "Bob " + System.nanoTime() % 1000;
		Emulator.post(55, new Object[] { "M", BOB, "", name });
		waitFor("the new name", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return name.equals(contact("M", BOB).label);
			}
		});
	}

	@Test
	public void i_removeContact() throws Exception {
		// Removing dave must both reach his Peer and drop him from the account's groups table.
		Emulator.post(23, new Object[] { "M", DAVE });
		dave.expect("type='unsubscribe'");
		waitFor("dave's removal", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return contact("M", DAVE) == null;
			}
		});
		dave.close();
	}

	@Test
	public void j_groupChatCreateInviteDeclineMessageLeave() throws Exception {
		Peer carol = new Peer(CAROL, "singer");
		Emulator.post(50, new Object[] { "M" });
		waitFor("the group chat screen", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Jobs.chats() stays null until the posted event has opened the group chat screen.
				return Jobs.chats() != null;
			}
		});
		Vector<Object> both = new Vector<Object>();
		both.addElement(BOB);
		both.addElement(CAROL);
		Hashtable<Object, Object> members = new Hashtable<Object, Object>();
		members.put("M", both);
		// sendEntries starts a room for account M with both contacts and the text Talk. The new
		// session is the last in the sessions vector, and its placeholder field is the id that
		// later events use for this chat.
		Jobs.chats().sendEntries(null, members, "Talk");
		Object id = Emulator.field(((Vector<?>) Emulator.field(Jobs.chats(), "sessions")).lastElement(),
				"placeholder");
		String invite = bob.expect("<invite from='" + ALICE);
		// The room address is cut from bob's invite: the text after the last <message from=',
		// which is 15 characters long, up to the next quote.
		String room = invite.substring(invite.lastIndexOf("<message from='") + 15).split("'")[0];
		carol.expect("<invite from='" + ALICE);
		// bob joins as room/bob while carol declines. The decline must show in the chat's panel as
		// Carol followed by disconnectSuffix.
		bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		carol.send("<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><decline to='" + ALICE
				+ "'/></x></message>");
		Jobs.waitForPanel(id, "Carol " + Strings.disconnectSuffix);
		Emulator.post(47, new Object[] { "M", id, "Hello all", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		bob.expect("<body>Hello all</body>");
		Emulator.post(47, new Object[] { "M", id, "Bien s\u00fbr", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		bob.expect("<body>Bien s\u00fbr</body>");
		bob.send("<message to='" + room + "' type='groupchat'><body>Hello alice</body></message>");
		Jobs.waitForPanel(id, "Hello alice");
		// The posted event leaves the room for M, and bob must see alice's unavailable presence
		// from the room before he leaves too.
		Emulator.post(38, new Object[] { id, Jobs.vector("M") });
		bob.expect("from='" + room + "/alice' type='unavailable'");
		bob.send("<presence to='" + room + "/bob' type='unavailable'/>");
		carol.close();
	}

	@Test
	public void k_groupChatInvitationDeclinedThenJoined() throws Exception {
		String room = "bobs@conference.jabber.test";
		bob.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		bob.expect("from='" + room + "/bob'");
		// bob creates his room by joining it, and submitting an empty owner form unlocks it so
		// that alice can be invited.
		bob.send("<iq type='set' id='unlock' to='" + room + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
		bob.expect("id='unlock'");
		String invite = "<message to='" + room + "'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='"
				+ ALICE + "'/></x></message>";
		bob.send(invite);
		// The first invitation is refused through the dialog naming bob and must come back to him
		// as a decline. The same invitation, sent again and accepted, makes the program join as
		// alice.
		Jobs.answer(BOB, false);
		bob.expect("<decline from='" + ALICE + "'/>");
		bob.send(invite);
		Jobs.answer(BOB, true);
		bob.expect("from='" + room + "/alice'");
		bob.send("<presence to='" + room + "/bob' type='unavailable'/>");
	}

	@Test
	public void l_messagesToASignedOutContactArriveAtItsNextSignIn() throws Exception {
		String[][] contacts = { { "M", CAROL, "singer" }, { "G", "hank@gmail.com", "hammer" } };
		for (String[] c : contacts) {
			// two to the signed-out contact, then one to bob: once bob has his, the server has the two
			for (String[] m : new String[][] { { c[1], "Are you there" }, { c[1], "Call me" }, { BOB, c[0] + " sent" } }) {
				Emulator.post(45, new Object[] { c[0], m[0], m[1], BooleanHolder.FALSE, BooleanHolder.FALSE,
						BooleanHolder.FALSE, "000000" });
			}
			bob.expect("<body>" + c[0] + " sent</body>");
		}
		for (String[] c : contacts) {
			// Each contact signs in afterwards and the server delivers the stored messages. The
			// wait ends at the second message, and the text consumed before it must hold the
			// first.
			Peer contact = new Peer(c[1], c[2]);
			assertTrue(contact.expect("<body>Call me</body>").indexOf("<body>Are you there</body>") >= 0);
			contact.close();
		}
	}

	@Test
	public void b_rosterOfGoogleTalkHoldsItsGroupsAndShowsPresence() throws Exception {
		// G's sign-in in a_ announced gina's Mobile resource, and bob, who is in G's roster,
		// receives that presence.
		bob.expect("<presence from='" + GINA + "/Mobile'>");
		waitFor("the roster", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ("{Friends=[" + BOB + "], Work=[hank@gmail.com]}").equals(
						new java.util.TreeMap<Object, Object>(account("G").getRoster()).toString());
			}
		});
		waitForState("G", BOB, 0);
		assertEquals(3, contact("G", "hank@gmail.com").status);
	}

	@Test
	public void x_googleTalkSignsInAgainAfterTheConnectionIsLost() throws Exception {
		// Closing G's socket acts as a lost network. bob sees gina go unavailable, and the program
		// must sign in again on its own within 60 s, leaving both accounts signed in.
		loseConnection("G");
		bob.expect("from='" + GINA + "/Mobile' type='unavailable'");
		bob.expect("<presence from='" + GINA + "/Mobile'>", 60000);
		Jobs.waitSignedIn(new String[] { "M", "G" });
	}

	@Test
	public void y_signsInAgainAfterTheConnectionIsLost() throws Exception {
		// The same for M, after x_ has already brought G back.
		loseConnection("M");
		bob.expect("from='" + ALICE + "/Mobile' type='unavailable'");
		bob.expect("<presence from='" + ALICE + "/Mobile'>", 60000);
		Jobs.waitSignedIn(new String[] { "M", "G" });
	}

	@Test
	public void z_signOut() throws Exception {
		// The posted event signs out only the services in the vector, here M, so G must stay
		// signed in.
		Emulator.post(15, new Object[] { Jobs.vector("M") });
		bob.expect("from='" + ALICE + "/Mobile' type='unavailable'");
		Jobs.waitSignedIn(new String[] { "G" });
	}

	static void loseConnection(String service) throws Exception {
		// connector is the account's PollingConnection, whose socket Emulator.loseConnection
		// closes.
		Emulator.loseConnection(Emulator.field(account(service), "connector"));
	}

	// ---- the program's screens and state ----

	/**
	 * On the service screen: ticks the services, fills the login form of each (service, user, password; for "M"
	 * also the server 127.0.0.1 and port 5222) and logs in, as the user does.
	 */
	static void signIn(String... accounts) throws Exception {
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		// Every third string is a service letter, and those services are ticked in the order
		// given.
		for (int i = 0; i < accounts.length; i += 3) {
			Jobs.check(s, accounts[i], true);
		}
		Jobs.choose(Strings.SELECT);
		for (int n = 0; n < accounts.length / 3; n++) {
			LoginForm f = (LoginForm) Jobs.screen(LoginForm.class);
			// The forms can come in the program's own order, so each form finds its triple by its
			// protocol letter. For example, with M and G, G's form gives index 3, so it takes the
			// user at 4 and the password at 5.
			int i = java.util.Arrays.asList(accounts).indexOf(f.getProtocol());
			Jobs.textField(f, "userField").setText(accounts[i + 1]);
			Jobs.textField(f, "hostField").setText(accounts[i + 2]);
			if (accounts[i].equals("M")) {
				Jobs.textField(f, "serverField").setText("127.0.0.1");
				Jobs.textField(f, "portField").setText("5222");
			}
			// Only the last form uses loginCommand; the others use nextCommand. LOGIN on the
			// service screen then connects.
			Jobs.choose(n == accounts.length / 3 - 1 ? Strings.loginCommand : Strings.nextCommand);
		}
		Jobs.screen(SelectionScreen.class);
		Jobs.choose(Strings.LOGIN);
	}

	static JabberAccount account(String service) throws Exception {
		// contactRegistry maps a service letter to its account. contact() then looks up a JID in
		// that account's groups table and returns null once the contact is gone.
		return (JabberAccount) ((com.raltelin.ImServiceController) Emulator.field(UiController.instance,
				"contactRegistry")).getService(service);
	}

	static MenuItem contact(String service, String jid) throws Exception {
		return (MenuItem) account(service).getGroups().get(jid);
	}

	static void waitForState(final String service, final String jid, final int state) throws Exception {
		waitFor(jid + " in state " + state, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return contact(service, jid) != null && contact(service, jid).status == state;
			}
		});
	}

	/** Answers the dialog that names the user with an entry of its option menu, as the user does. */
	static void answerWith(String user, String option) throws Exception {
		// The dialog's secondary command opens its option menu. Key -2 is pressed up to five times
		// until the wanted label is selected, and the select command then picks it.
		FormCanvas c = Jobs.alertReady(user, false);
		c.commandAction((javax.microedition.lcdui.Command) Emulator.field(c, FormCanvas.class, "secondaryAltCommand"), c);
		ScrollMenu menu = (ScrollMenu) Emulator.field(c, FormCanvas.class, "optionMenu");
		for (int i = 0; i < 5 && !option.equals(menu.getSelectedText()); i++) {
			Emulator.key(-2);
		}
		c.commandAction((javax.microedition.lcdui.Command) Emulator.field(c, FormCanvas.class, "selectCommand"), c);
	}

	// ---- a scripted XMPP client playing another user (TALKLY_V2 sign-in, resource "peer") ----

	static final class Peer {
		final String jid;
		private final Socket socket;
		private final OutputStream out;
		/**
		 * Filled by the reader thread and consumed by expect; both lock on it.
		 */
		private final StringBuffer in = new StringBuffer();

		Peer(String jid, String password) throws Exception {
			this.jid = jid;
			socket = new Socket("127.0.0.1", 5222);
			out = socket.getOutputStream();
			final InputStream data = socket.getInputStream();
			// The daemon thread drains the socket so the server never blocks on this client, and
			// the JVM can exit while it runs. End of stream stops it, and so does the exception
			// from a closed socket.
			Thread reader = new Thread() {
				public void run() {
					try {
						byte[] chunk = new byte[4096];
						for (int n; (n = data.read(chunk)) > 0;) {
							synchronized (in) {
								in.append(new String(chunk, 0, n, "UTF-8"));
							}
						}
					} catch (Exception e) {
						// closed
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			// The header goes to the JID's domain. It is sent again after success, because SASL
			// requires a fresh stream.
			String header = "<?xml version='1.0'?><stream:stream to='" + jid.split("@")[1]
					+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
			send(header);
			expect("</stream:features>");
			// TALKLY_V2 sign-in: auth carries authzid=JID in Base64, the challenge decodes to a
			// nonce, and the response carries the JID and the lower-case hex MD5 of the nonce
			// followed by the password.
			send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='TALKLY_V2'>" + b64("authzid=" + jid)
					+ "</auth>");
			String nonce = new String(Base64.getDecoder().decode(expect("</challenge>").replaceAll(
					"(?s).*<challenge[^>]*>", "").replace("</challenge>", "")), "UTF-8");
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((nonce + password).getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 255));
			}
			send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + b64("authnid=" + jid + ",password=" + hex)
					+ "</response>");
			expect("<success");
			send(header);
			expect("</stream:features>");
			// Binding the resource peer, fetching the roster and sending initial presence follow
			// one after another. Each iq's reply is matched by the id it was sent with before the
			// next step.
			send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource>"
					+ "</bind></iq>");
			expect("id='b'");
			send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
			expect("id='r'");
			send("<presence/>");
		}

		private static String b64(String text) throws Exception {
			return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
		}

		void send(String stanza) throws Exception {
			out.write(stanza.getBytes("UTF-8"));
			out.flush();
		}

		String expect(String text) throws Exception {
			return expect(text, 15000);
		}

		/** Waits for the text and consumes what came in up to its end; returns that. */
		String expect(String text, long millis) throws Exception {
			// Polls every 50 ms. A match removes everything up to the end of the text, so a later
			// expect sees only newer data and one stanza cannot satisfy two waits. A timeout fails
			// with the unconsumed input in the message.
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				synchronized (in) {
					int at = in.indexOf(text);
					if (at >= 0) {
						String got = in.substring(0, at + text.length());
						in.delete(0, at + text.length());
						return got;
					}
				}
				Thread.sleep(50);
			}
			throw new AssertionError(jid + " got no " + text + " in " + in);
		}

		void close() throws Exception {
			// Sends unavailable presence and ends the stream before closing, so the server can
			// tell the other users this one went offline.
			send("<presence type='unavailable'/></stream:stream>");
			socket.close();
		}
	}
}
