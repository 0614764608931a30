/*
 * Drives the AIM and ICQ services end to end through the program's event queue, and checks results
 * against the events that queue records and against screen state. start swaps in a recording queue
 * once. post, signIn and loseConnection move mark to the end of the recorded events, and await and
 * chatEvent poll only the events after mark, so each step sees only what its own action caused.
 * The tests share one set of sessions: the early tests sign in and the later ones reuse those
 * sessions, so each test depends on the state its predecessors leave.
 */
package com.raltelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BooleanHolder;
import unnamed.BuddySearchUI;
import unnamed.CheckItem;
import unnamed.Emulator;
import unnamed.HistoryState;
import unnamed.LoginForm;
import unnamed.SelectionScreen;
import unnamed.Strings;
import unnamed.TextField;

/**
 * The AIM and ICQ jobs from the program's start behind the licence (event 4), against the OSCAR stand-in: the AIM
 * account bob and the ICQ account 12345 (stubs/oscar_accounts.txt) are both signed in to the program and play each
 * other's peer. The events the program posts are recorded from its own queue. The tests run in name order on one
 * start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OscarTest {
	/**
	 * Every element added to the swapped-in queue, in order; await and chatEvent cast each one to
	 * PendingRequest.
	 */
	static final Vector events = new Vector();
	static final BooleanHolder F = BooleanHolder.FALSE;
	/**
	 * Index into events where the current step's scan starts; reset before each action so older
	 * events can't satisfy a wait.
	 */
	static int mark;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		// The queue is private to UiController, so it is read and replaced through reflection.
		Field f = UiController.class.getDeclaredField("eventQueue");
		f.setAccessible(true);
		Vector old = (Vector) f.get(UiController.instance);
		// Each addElement is copied into events before it reaches the real queue, so the program
		// still consumes every event.
		Vector queue = new Vector() {
			public synchronized void addElement(Object o) {
				events.addElement(o);
				super.addElement(o);
			}
		};
		// Vector methods lock on the vector itself, so holding old's lock blocks any addElement on
		// it until the contents are copied and the field points at the new queue.
		synchronized (old) {
			queue.addAll(old);
			f.set(UiController.instance, queue);
		}
		// Wakes any thread waiting on the old queue object, five times 50 ms apart, since the new
		// queue is a different object that old waiters are not notified through.
		for (int i = 0; i < 5; i++) {
			synchronized (old) {
				old.notifyAll();
			}
			Thread.sleep(50);
		}
		Emulator.post(4, null);
	}

	/** Ticks only these services on the account chooser, logs in, and fills and submits each one's login form. */
	static void signIn(String... accounts) throws Exception {
		// accounts holds triples of service key, user name and password. A chooser entry is ticked
		// only if its key is the first element of some triple, and every other entry is unticked.
		mark = events.size();
		SelectionScreen chooser = (SelectionScreen) screen(SelectionScreen.class);
		String[] keys = (String[]) Emulator.field(chooser, "keys");
		CheckItem[] items = (CheckItem[]) Emulator.field(chooser, "items");
		for (int i = 0; i < keys.length; i++) {
			boolean ticked = false;
			for (int j = 0; j < accounts.length; j += 3) {
				ticked |= keys[i].equals(accounts[j]);
			}
			items[i].setPressed(ticked);
		}
		chooser.onMessage((byte) 1, Strings.LOGIN, (byte) 0, null);
		// n counts the triples handled so far. With two triples (length 6), the first form is sent
		// with nextCommand at n = 3 and the second with loginCommand at n = 6.
		for (int n = 3; n <= accounts.length; n += 3) {
			LoginForm form = (LoginForm) screen(LoginForm.class);
			int i = 0;
			// Forms may come in any order, so the triple is found by the form's protocol; a
			// protocol that is in no triple runs the index past the array.
			while (!accounts[i].equals(form.getProtocol())) {
				i += 3;
			}
			((TextField) Emulator.field(form, "userField")).setText(accounts[i + 1]);
			((TextField) Emulator.field(form, "hostField")).setText(accounts[i + 2]);
			((CheckItem) Emulator.field(form, "rememberBox")).setPressed(false);
			form.onMessage((byte) 1, n < accounts.length ? Strings.nextCommand : Strings.loginCommand, (byte) 0, null);
		}
	}

	/**
	 * Polls for up to 20 s until the current screen has the type, then reads the current screen
	 * again and returns it.
	 */
	static Object screen(final Class type) throws Exception {
		Emulator.waitFor(type.getName(), new Emulator.Condition() {
			public boolean holds() {
				return type.isInstance(UiController.getCurrentScreen());
			}
		}, 20000);
		return UiController.getCurrentScreen();
	}

	/**
	 * Moves mark before posting, so the event's own effects land after mark.
	 */
	static void post(int type, Object[] args) {
		mark = events.size();
		Emulator.post(type, args);
	}

	/** The arguments of the first event of this type since the last post whose leading arguments equal these. */
	static Object[] await(final int type, final Object[] leading) throws Exception {
		// A one-slot array lets the anonymous condition hand its result back, because it can only
		// capture final locals.
		final Object[][] found = new Object[1][];
		Emulator.waitFor("event " + type + " " + java.util.Arrays.asList(leading), new Emulator.Condition() {
			public boolean holds() {
				// The loop stops at the first match, because a match leaves found[0] non-null.
				// Leading arguments are compared as strings, so "0" matches a status held as a
				// number or a string.
				for (int i = mark; i < events.size() && found[0] == null; i++) {
					PendingRequest r = (PendingRequest) events.elementAt(i);
					boolean same = r.type == type;
					for (int j = 0; same && j < leading.length; j++) {
						same = String.valueOf(leading[j]).equals(String.valueOf(r.arguments[j]));
					}
					found[0] = same ? r.arguments : null;
				}
				return found[0] != null;
			}
		}, 30000);
		return found[0];
	}

	/** The table of the first chat event (46) of this service and code since the last post. */
	static Hashtable chatEvent(final String service, final String code) throws Exception {
		final Hashtable[] found = new Hashtable[1];
		Emulator.waitFor("chat event " + code + " on " + service, new Emulator.Condition() {
			public boolean holds() {
				// Every match overwrites found[0], so the latest matching chat event after mark is
				// what the method returns.
				for (int i = mark; i < events.size(); i++) {
					PendingRequest r = (PendingRequest) events.elementAt(i);
					if (r.type == 46 && service.equals(((Hashtable) r.arguments[0]).get("SID"))
							&& code.equals(((Hashtable) r.arguments[0]).get("CE"))) {
						found[0] = (Hashtable) r.arguments[0];
					}
				}
				return found[0] != null;
			}
		}, 30000);
		return found[0];
	}

	/** Waits until the conversation with the contact shows the text. */
	static void shown(final String service, final String contact, final String text) throws Exception {
		Emulator.waitFor("a line with " + text, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// The conversation panel is looked up again on each poll, because it may not exist
				// until the first message arrives. Null history slots are skipped.
				HistoryState panel = UiController.instance.addWindowAlias(contact, service);
				String[] lines = panel == null ? null : (String[]) Emulator.field(panel, "history");
				for (int i = 0; lines != null && i < lines.length; i++) {
					if (lines[i] != null && lines[i].indexOf(text) >= 0) {
						return true;
					}
				}
				return false;
			}
		}, 20000);
	}

	/** Signs the account on from a second client, as another device does: MD5 sign-on, then the BOS with the cookie. */
	static Socket signOnElsewhere(String user, String password) throws Exception {
		// Opens an auth connection that takes the greeting, sends sign-on on channel 1, asks
		// family 0x17 for a key and logs in with an MD5 hash. It then reconnects and presents the
		// cookie TLV from the reply.
		Socket auth = new Socket("127.0.0.1", 5190);
		DataInputStream in = new DataInputStream(auth.getInputStream());
		flap(in);
		send(auth, 1, new byte[] { 0, 0, 0, 1 });
		send(auth, 2, snac(0x17, 6, tlv(1, user.getBytes())));
		byte[] key = flap(in);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The key reply's data begins with the 10-byte SNAC header and a 2-byte length, so the key
		// starts at offset 12.
		md5.update(key, 12, key.length - 12);
		md5.update(MessageDigest.getInstance("MD5").digest(password.getBytes()));
		md5.update("AOL Instant Messenger (SM)".getBytes());
		send(auth, 2, snac(0x17, 2, concat(tlv(1, user.getBytes()), concat(tlv(0x25, md5.digest()), tlv(0x4C, new byte[0])))));
		byte[] reply = flap(in);
		// Walks the TLVs after the 10-byte SNAC header. Each step skips 4 header bytes plus the
		// 16-bit length, until a TLV whose type low byte is 6.
		int i = 10;
		while (reply[i + 1] != 6) {
			i += 4 + ((reply[i + 2] & 0xFF) << 8 | reply[i + 3] & 0xFF);
		}
		auth.close();
		Socket bos = new Socket("127.0.0.1", 5190);
		flap(new DataInputStream(bos.getInputStream()));
		// The cookie TLV is forwarded with its 4-byte header, after the 0,0,0,1 version block.
		send(bos, 1, concat(new byte[] { 0, 0, 0, 1 }, java.util.Arrays.copyOfRange(reply, i, i + 4 + reply[i + 3])));
		return bos;
	}

	/**
	 * The 4-byte readInt skips the marker, channel and sequence. The next two bytes give the
	 * payload length.
	 */
	static byte[] flap(DataInputStream in) throws Exception {
		in.readInt();
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	static void send(Socket s, int channel, byte[] data) throws Exception {
		// The FLAP header is the 42 marker, the channel, sequence 0 and the big-endian payload
		// length.
		s.getOutputStream().write(concat(new byte[] { 42, (byte) channel, 0, 0, (byte) (data.length >> 8), (byte) data.length }, data));
	}

	static byte[] snac(int family, int subtype, byte[] data) {
		// Family and subtype fill only their low bytes, and the flags and request id are zero.
		return concat(new byte[] { 0, (byte) family, 0, (byte) subtype, 0, 0, 0, 0, 0, 0 }, data);
	}

	static byte[] tlv(int type, byte[] value) {
		// The high bytes of type and length are written as zero, so each must fit in one byte and
		// the value may hold at most 255 bytes.
		return concat(new byte[] { 0, (byte) type, 0, (byte) value.length }, value);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Vector equality compares elements in order, so a one-element vector can be checked against a
	 * group's contents.
	 */
	static Vector vector(Object o) {
		Vector v = new Vector();
		v.addElement(o);
		return v;
	}

	/** Picks 12345 for a group chat of the AIM account, as the buddy picker does. */
	static void invite() throws Exception {
		// Event 50 for A opens the picker, and the selection is written straight into its table
		// before DONE is sent.
		post(50, new Object[] { "A" });
		BuddySearchUI picker = (BuddySearchUI) screen(BuddySearchUI.class);
		((Hashtable) Emulator.field(picker, "selections")).put("A", vector("12345"));
		picker.onMessage((byte) 1, Strings.DONE, (byte) 0, null);
	}

	@Test
	public void a_aimRefusesAWrongPasswordThenSignsInWithItsGroups() throws Exception {
		signIn("A", "bob", "wrong");
		// The first event 12 for A after the failed sign-in must carry the login-failure text.
		assertTrue(await(12, new Object[] { "A" })[1].toString().indexOf(Strings.loginFailed) >= 0);
		signIn("A", "bob", "bobpw");
		Hashtable groups = (Hashtable) await(24, new Object[] { "A" })[1];
		assertEquals(vector("12345"), groups.get("buddies"));
		assertEquals(vector("alice"), groups.get("work"));
	}

	@Test
	public void b_icqSignsInToAnOfflineMessageAndIsSeenOnline() throws Exception {
		// The message is sent before the ICQ account signs in, and the test then expects it as
		// event 41 once 12345 signs in.
		post(45, new Object[] { "A", "12345", "while you were out", F, F, F, "000000" });
		Emulator.post(3, new Object[] { null });
		signIn("I", "12345", "icqpw");
		assertTrue(((Hashtable) await(24, new Object[] { "I" })[1]).containsKey("general"));
		await(41, new Object[] { "I", "bob", "while you were out" });
		shown("I", "bob", "while you were out");
		await(30, new Object[] { "A", "12345", "0" });
	}

	@Test
	public void c_icqAddsAContactThatAuthorisesItAndSeesItOnline() throws Exception {
		post(19, new Object[] { "I", "bob", "Friends", "Bob" });
		await(20, new Object[] { "A", "12345" });
		await(21, new Object[] { "I", "bob" });
		await(30, new Object[] { "I", "bob", "0" });
	}

	@Test
	public void d_icqSendsAnImAndAimTypes() throws Exception {
		post(45, new Object[] { "I", "bob", "hi bob", F, F, F, "000000" });
		shown("A", "12345", "hi bob");
		post(54, new Object[] { "A", "12345", BooleanHolder.TRUE });
		assertTrue(((BooleanHolder) await(53, new Object[] { "I", "bob" })[2]).getValue());
	}

	/**
	 * Name order puts this test before d_icqSendsAnImAndAimTypes, since '1' sorts before '_'.
	 */
	@Test
	public void d1_aimAndIcqSignInAgainAfterTheirConnectionIsLost() throws Exception {
		// signed in together: a later sign-in reloads the chooser's entries, and an unremembered password is lost
		post(15, new Object[] { vector("A") });
		post(15, new Object[] { vector("I") });
		// Both services must be signed out first, so that one pass of the chooser can tick and
		// sign in both services.
		waitForNoSignedInService();
		signIn("A", "bob", "bobpw", "I", "12345", "icqpw");
		await(30, new Object[] { "I", "bob", "0" });
		loseConnection("A");
		// The peer sees the dropped account go to "3" and then back to "0", which shows it signed
		// in again without the chooser.
		await(30, new Object[] { "I", "bob", "3" });
		await(30, new Object[] { "I", "bob", "0" });
		loseConnection("I");
		await(30, new Object[] { "A", "12345", "3" });
		await(30, new Object[] { "A", "12345", "0" });
		assertEquals(2, logins().getLoggedInServices().size());
	}

	static void loseConnection(String service) throws Exception {
		mark = events.size();
		// The connection thread of the service's account is dropped at the socket level rather
		// than through an event.
		Object account = ((ImServiceController) Emulator.field(UiController.instance, "contactRegistry")).getService(service);
		Emulator.loseConnection(Emulator.field(account, "connectionThread"));
	}

	static LoginManager logins() throws Exception {
		return (LoginManager) Emulator.field(UiController.instance, "contactList");
	}

	static void waitForNoSignedInService() throws Exception {
		final LoginManager logins = logins();
		Emulator.waitFor("no signed-in service", new Emulator.Condition() {
			public boolean holds() {
				return logins.getLoggedInServices().isEmpty();
			}
		}, 20000);
	}

	@Test
	public void e_awayWithAMessageBusyAndInvisibleAreSeenAndTheAwayMessageAnswers() throws Exception {
		post(29, new Object[] { "A", "gone fishing" });
		post(28, new Object[] { "A", "2" });
		// The away message reaches the peer together with status "2".
		await(30, new Object[] { "I", "bob", "2", "gone fishing" });
		post(28, new Object[] { "I", "1" });
		await(30, new Object[] { "A", "12345", "1" });
		post(45, new Object[] { "I", "bob", "are you there", F, F, F, "000000" });
		shown("I", "bob", "gone fishing");
		post(28, new Object[] { "A", "4" });
		// Status "4" set on one side shows as "3" on the other, the same status a signed-out
		// contact shows.
		await(30, new Object[] { "I", "bob", "3" });
		post(28, new Object[] { "A", "0" });
		await(30, new Object[] { "I", "bob", "0" });
		post(28, new Object[] { "I", "4" });
		await(30, new Object[] { "A", "12345", "3" });
		post(28, new Object[] { "I", "0" });
		await(30, new Object[] { "A", "12345", "0" });
	}

	@Test
	public void f_aimOpensAChatRoomThatIcqJoinsWritesToAndLeaves() throws Exception {
		invite();
		// The invitation arrives at the ICQ account as chat event "I" and names the inviting
		// account in BN.
		Hashtable invite = chatEvent("I", "I");
		assertEquals("bob", invite.get("BN"));
		// The reply code "IA", together with the invitation table, accepts; the joined room is
		// argument 3 of event 32.
		post(37, new Object[] { "IA", invite });
		Object room = await(32, new Object[] { "I", "IA" })[3];
		Object aimRoom = chatEvent("A", "J").get("MCID");
		chatEvent("I", "J");
		post(47, new Object[] { "I", room, "hello room", F, F, F, "000000" });
		await(33, new Object[] { "A", aimRoom, "12345", "hello room" });
		// Leaving the room must produce chat event "L" on the AIM side.
		post(38, new Object[] { room, vector("I") });
		chatEvent("A", "L");
	}

	@Test
	public void g_icqDeclinesAChatInvitation() throws Exception {
		invite();
		post(37, new Object[] { "ID", chatEvent("I", "I") });
		assertEquals("12345", chatEvent("A", "D").get("BN"));
	}

	@Test
	public void h_icqRemovesTheContact() throws Exception {
		post(23, new Object[] { "I", "bob" });
		await(22, new Object[] { "I", "bob" });
	}

	@Test
	public void i_icqSignsOut() throws Exception {
		post(15, new Object[] { vector("I") });
		await(30, new Object[] { "A", "12345", "3" });
	}

	@Test
	public void j_aimIsSignedOutWhenItsAccountSignsInElsewhere() throws Exception {
		// No event is posted here, so mark is moved by hand before the second sign-on.
		mark = events.size();
		Socket elsewhere = signOnElsewhere("bob", "bobpw");
		assertTrue(await(12, new Object[] { "A" })[1].toString().indexOf(Strings.disconnected) >= 0);
		waitForNoSignedInService();
		elsewhere.close();
	}

	@Test
	public void k_icqRefusesANumberOfTheWrongLength() throws Exception {
		// A four-digit number must be refused with the length message as event 6, before any
		// connection is made.
		signIn("I", "1234", "icqpw");
		assertTrue(await(6, new Object[] { "I" })[1].toString().indexOf(Strings.invalidUinLength) >= 0);
	}
}
