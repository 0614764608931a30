/*
 * Tests the program's Yahoo service end to end: the program signs in as gina through its own
 * screens and events, while Peer objects sign in other users over YMSG sockets and the login
 * servlet, send packets to gina and wait for what gina's client sends them. Each test drives the
 * program by posting a numbered event through Emulator.post or by a peer packet, then polls,
 * mostly through reflection, until the contacts, alerts, dialogs or chat panels change. The peers,
 * the one sign-in and the program's state are shared, so each test relies on what the tests before
 * it left, down to z_ signing out and za_ signing in again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Emulator.waitFor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * The Yahoo jobs, run from the program's start behind the licence as account "gina" against stubs/yahoo_stub.py;
 * the other users are played by scripted YMSG clients (Peer). The tests run in name order on one sign-in; the accounts are used by no other test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YahooTest {
	/**
	 * Signed in during start, so hank's session is up before gina first signs in.
	 */
	private static Peer hank;
	/**
	 * Created afresh in g_ and l_ and closed at the end of h_ and l_, so jack is signed in only
	 * during those tests.
	 */
	private static Peer jack;
	/**
	 * One of "Hank 0" to "Hank 999", varying between runs and always different from the plain
	 * "hank" that za_ sets back.
	 */
	private static final String nickname = "Hank " + System.currentTimeMillis() % 1000;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		hank = new Peer("hank", "hammer");
	}

	@Test
	public void a_signInRefusesAWrongPasswordThenSignsIn() throws Exception {
		signIn("gina", "wrong");
		waitForAlert(Strings.loginFailedText);
		signIn("gina", "garden");
		// The contacts map counts groups, not buddies: the two here are Friends and Work, as b_
		// shows.
		waitFor("the sign-in", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return loginManager().getLoggedInServices().contains("Y") && yahoo().getContacts().size() == 2;
			}
		});
	}

	@Test
	public void b_buddyListHoldsTheGroupsAndShowsPresence() throws Exception {
		// A TreeMap sorts the groups by name, so the printed order does not depend on the
		// program's map.
		assertEquals("{Friends=[hank], Work=[ivy]}", new java.util.TreeMap<Object, Object>(yahoo().getContacts())
				.toString());
		waitForState("hank", 0);
		// ivy has no peer signed in at this point and shows status 3, while the signed-in hank
		// shows 0.
		assertEquals(3, yahoo().findBuddy("ivy").status);
		// Key 10 as 99 with a status text and key 47 moves hank to state 1; key 10 as 0 with an
		// empty text brings him back to 0.
		hank.send(0xC6, 0, "10", "99", "19", "At lunch", "47", "1");
		waitForState("hank", 1);
		hank.send(0xC6, 0, "10", "0", "19", "");
		waitForState("hank", 0);
	}

	@Test
	public void c_ownPresenceAndStatusMessageReachBuddies() throws Exception {
		// Each posted event must produce its packet at hank before the next is posted, because
		// expect drops the other packets it reads while waiting.
		Emulator.post(29, new Object[] { "Y", "Gone fishing" });
		hank.expect(0xC6, "19=Gone fishing");
		Emulator.post(28, new Object[] { "Y", "1" });
		hank.expect(0xC6, "10=2");
		Emulator.post(28, new Object[] { "Y", "4" });
		hank.expect(0x02, "10=-1");
		Emulator.post(28, new Object[] { "Y", "0" });
		hank.expect(0xF0, "7=gina");
	}

	@Test
	public void d_imGoesOutAndComesIn() throws Exception {
		Emulator.post(45, new Object[] { "Y", "hank", "Hello hank", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		hank.expect(0x06, "14=Hello hank");
		hank.send(0x06, 0, "1", "hank", "5", "gina", "14", "Hi gina");
		Jobs.waitForChat("Y", "hank", "Hi gina");
	}

	@Test
	public void e_buzzGoesOutAndComesIn() throws Exception {
		Emulator.post(45, new Object[] { "Y", "hank", Strings.buzzText, BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		// The buzz text goes out as <ding>, and an incoming <ding> is shown in the chat as the
		// buzz text.
		hank.expect(0x06, "14=<ding>");
		hank.send(0x06, 0, "1", "hank", "5", "gina", "14", "<ding>");
		Jobs.waitForChat("Y", "hank", Strings.buzzText);
	}

	@Test
	public void f_typingGoesOutAndComesIn() throws Exception {
		Emulator.post(54, new Object[] { "Y", "hank", BooleanHolder.TRUE });
		hank.expect(0x4B, "13=1");
		// The chat window with hank is opened and waited for before hank's typing packet, so the
		// typing sign is looked for on that screen.
		Emulator.post(42, new Object[] { "Y", "hank" });
		waitFor("the chat window", new Emulator.Condition() {
			public boolean holds() {
				return UiController.getCurrentScreen() instanceof MessageComposer;
			}
		});
		hank.send(0x4B, 0x16, "49", "TYPING", "1", "hank", "14", "", "13", "1", "5", "gina");
		waitFor("the typing sign", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(Emulator.field(UiController.instance.getMainScreen(), "toggled"));
			}
		});
	}

	@Test
	public void g_addBuddyAsksForAuthorisationAndAnswers() throws Exception {
		jack = new Peer("jack", "jumper");
		// jack asks gina to add him; the program shows a dialog of type 5 naming jack, and event
		// 18 with that same type answers it.
		jack.send(0x83, 0, "14", "Add me", "65", "Friends", "1", "jack", "7", "gina");
		waitForDialog(5, "jack");
		Emulator.post(18, new Object[] { "Y", "jack", Byte.valueOf((byte) 5) });
		jack.expect(0xD6, "13=1");
		jack.expect(0xD6, "14=" + Strings.addPrefixText + "gina" + Strings.addSuffixText);
		// Until jack's reply arrives jack shows state 3; his reply with key 13 as 1 brings him to
		// 0.
		assertEquals(3, yahoo().findBuddy("jack").status);
		jack.send(0xD6, 0, "1", "jack", "5", "gina", "13", "1");
		waitForState("jack", 0);
	}

	@Test
	public void h_removeBuddy() throws Exception {
		// gina's list must drop jack first; then jack sends his own removal and waits for gina's
		// client to answer with the same service, and the socket is closed so l_ can sign jack in
		// anew.
		Emulator.post(23, new Object[] { "Y", "jack" });
		waitFor("jack's removal", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return yahoo().findBuddy("jack") == null;
			}
		});
		jack.send(0x84, 0, "1", "jack", "7", "gina", "65", "Friends");
		jack.expect(0x84, "7=gina");
		jack.close();
	}

	@Test
	public void i_conferenceInviteJoinDeclineMessageLeave() throws Exception {
		Peer ivy = new Peer("ivy", "violet");
		// hank invites gina to room hank-7, which the program shows as a dialog of type 11.
		hank.send(0x18, 0, "1", "hank", "50", "hank", "57", "hank-7", "58", "Join us", "97", "1", "52", "gina", "13",
				"256");
		waitForDialog(11, "hank");
		java.util.Hashtable<String, String> invitation = new java.util.Hashtable<String, String>();
		invitation.put("SID", "Y");
		invitation.put("SCID", "hank-7");
		invitation.put("BN", "hank");
		// The answer to the invitation is a Hashtable keyed SID, SCID and BN, posted with "IA" as
		// event 37.
		Emulator.post(37, new Object[] { "IA", invitation });
		hank.expect(0x19, "53=gina");
		// Read only after hank has seen gina join, since the id comes from the program's table of
		// joined rooms.
		final Object room = conferenceId();
		Vector<String> invitees = new Vector<String>();
		invitees.addElement("ivy");
		Emulator.post(49, new Object[] { "Y", room, invitees });
		ivy.expect(0x1C, "50=gina");
		// ivy, invited into the room by gina, declines; the room's panel then shows her name with
		// the disconnect suffix.
		ivy.send(0x1A, 0, "1", "ivy", "57", "hank-7", "3", "gina", "3", "hank", "14", "Not now");
		Jobs.waitForPanel(room, "ivy " + Strings.disconnectSuffix);
		Emulator.post(47, new Object[] { "Y", room, "Hello all", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		hank.expect(0x1D, "14=Hello all");
		hank.send(0x1D, 0, "1", "hank", "57", "hank-7", "53", "gina", "14", "Hello gina", "97", "1");
		Jobs.waitForPanel(room, "Hello gina");
		// The panel is checked only for the text after the font tag.
		hank.send(0x1D, 0, "1", "hank", "57", "hank-7", "53", "gina", "14", "<font face=\"Arial\">Hi again", "97", "1");
		Jobs.waitForPanel(room, "Hi again");
		Vector<Object> services = new Vector<Object>();
		services.addElement("Y");
		// Event 38 takes the room and a list of services; hank then sees gina leave under key 56.
		Emulator.post(38, new Object[] { room, services });
		hank.expect(0x1B, "56=gina");
		ivy.close();
	}

	@Test
	public void j_nicknameIsSavedInTheAddressBook() throws Exception {
		// The label set here is read back through findBuddy("hank").label, and za_ checks it again
		// after the next sign-in.
		Emulator.post(55, new Object[] { "Y", "hank", "", nickname });
		waitForNickname(nickname);
	}

	@Test
	public void k_addingAnUnknownUserFails() throws Exception {
		// Passes once the error alert is shown and the buddy "nobody" is, by then or later,
		// missing from the list.
		Emulator.post(19, new Object[] { "Y", "nobody", "Friends", "Hi" });
		waitForAlert(Strings.errorNotice);
		waitFor("nobody's removal after the alert", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return yahoo().findBuddy("nobody") == null;
			}
		});
	}

	@Test
	public void l_aDeniedAuthorisationDropsTheBuddy() throws Exception {
		jack = new Peer("jack", "jumper");
		Emulator.post(19, new Object[] { "Y", "jack", "Friends", "Hi" });
		jack.expect(0xD6, "4=gina");
		// jack answers with key 13 as 2 and a reason; the alert names jack with the protocol name
		// in brackets, and the buddy is already gone when it appears.
		jack.send(0xD6, 0, "1", "jack", "5", "gina", "13", "2", "97", "1", "14", "No");
		waitForAlert("jack (" + ChatConfig.getProtocolName("Y") + ")" + Strings.subscriptionDeniedText);
		assertEquals(null, yahoo().findBuddy("jack"));
		jack.close();
	}

	@Test
	public void z_signOut() throws Exception {
		Vector<Object> yahoo = new Vector<Object>();
		yahoo.addElement("Y");
		// The logged-in set is checked without waiting, so Y must be gone by the time hank sees
		// gina's sign-out packet.
		Emulator.post(15, new Object[] { yahoo });
		hank.expect(0x02, "7=gina");
		assertFalse(loginManager().getLoggedInServices().contains("Y"));
	}

	/** Also: the nickname saved in j_ comes back from the address book at the sign-in; then it is set back. */
	@Test
	public void za_messagesSentWhileSignedOutArriveAtTheNextSignIn() throws Exception {
		Peer ivy = new Peer("ivy", "violet");
		ivy.send(0x06, 0, "1", "ivy", "5", "gina", "14", "Call me");
		Thread.sleep(300);
		ivy.close();
		// gina signs in only after ivy has gone, so "Call me" can reach the chat only from what
		// the stub kept while gina was signed out.
		signIn("gina", "garden");
		Jobs.waitForChat("Y", "ivy", "Call me");
		waitForNickname(nickname);
		Emulator.post(55, new Object[] { "Y", "hank", "", "hank" });
		waitForNickname("hank");
	}

	@Test
	public void zb_signingInElsewhereEndsTheSession() throws Exception {
		// A second session for gina, opened by a peer, ends the program's own, which shows the
		// login-failed alert for Yahoo; the constructor returns only after the peer's own sign-in
		// completes.
		Peer gina = new Peer("gina", "garden");
		waitForAlert(Strings.LOGIN_FAILED_PREFIX + "Yahoo" + Strings.LOGIN_FAILED_SUFFIX);
		gina.close();
	}

	// ---- the program's screens and state ----

	private static com.raltelin.LoginManager loginManager() throws Exception {
		// The login manager is read from UiController's field named contactList, as the service
		// controller below is read from contactRegistry.
		return (com.raltelin.LoginManager) Emulator.field(UiController.instance, "contactList");
	}

	static YahooConnection yahoo() throws Exception {
		return (YahooConnection) ((com.raltelin.ImServiceController) Emulator.field(UiController.instance,
				"contactRegistry")).getService("Y");
	}

	/**
	 * On the service screen: edits the Yahoo account in the login form (the screen's Select command), then logs
	 * in with it (its Login command), as the user does.
	 */
	private static void signIn(String user, String password) throws Exception {
		// Event 4 brings up the selection screen; startBatchLogin for Y must leave the login form
		// current at once, since the next lines cast the screen without waiting.
		Emulator.post(4, null);
		waitFor("the service screen", new Emulator.Condition() {
			public boolean holds() {
				return UiController.getCurrentScreen() instanceof SelectionScreen;
			}
		});
		Vector<Object> yahoo = new Vector<Object>();
		yahoo.addElement("Y");
		loginManager().startBatchLogin(yahoo);
		LoginForm form = (LoginForm) UiController.getCurrentScreen();
		((TextField) Emulator.field(form, "userField")).setText(user);
		((TextField) Emulator.field(form, "hostField")).setText(password);
		// Calls the form's handler with the login command directly, then updateServices with Y as
		// both lists, in place of key presses.
		form.onMessage((byte) 1, Strings.loginCommand, (byte) 0, null);
		loginManager().updateServices(yahoo, yahoo);
	}

	/** Waits for an alert with the text, shown or queued. */
	private static void waitForAlert(final String text) throws Exception {
		waitFor("the alert " + text, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// Joins the shown alert and each queued alert's text, each followed by '|', then
				// looks for text plus '|', so the text must end one entry: shown "A" and queued
				// "Login failed" give "A|Login failed|", which matches "Login failed" but not
				// "Login". With no alert shown the string starts with "null|".
				Vector<?> queued = (Vector<?>) Emulator.field(UiController.mainCanvas, "pendingAlerts");
				String all = Emulator.field(UiController.mainCanvas, "alertMessage") + "|";
				for (int i = 0; queued != null && i < queued.size(); i++) {
					all += Emulator.field(queued.elementAt(i), "text") + "|";
				}
				return all.contains(text + "|");
			}
		});
	}

	/** Waits for the program's dialog of the type naming the user. */
	private static void waitForDialog(final int type, final String user) throws Exception {
		waitFor("dialog " + type, new Emulator.Condition() {
			public boolean holds() {
				// A null text counts as the dialog not yet being shown.
				String text = UiController.mainCanvas.getAlertText((byte) type);
				return text != null && text.contains(user);
			}
		});
	}

	private static void waitForNickname(final String nickname) throws Exception {
		waitFor("hank's nickname " + nickname, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return nickname.equals(yahoo().findBuddy("hank").label);
			}
		});
	}

	private static void waitForState(final String buddy, final int state) throws Exception {
		waitFor(buddy + " in state " + state, new Emulator.Condition() {
			public boolean holds() throws Exception {
				// A buddy not yet in the list counts as not being in the state.
				return yahoo().findBuddy(buddy) != null && yahoo().findBuddy(buddy).status == state;
			}
		});
	}

	/** The program's id of the conference the program joined as room hank-7. */
	private static Object conferenceId() throws Exception {
		// The table under groupRequest's attributes maps the room name hank-7 to the program's own
		// id, and gives null while it holds no such entry.
		return ((java.util.Hashtable<?, ?>) Emulator.field(Emulator.field(yahoo(), "groupRequest"), "attributes"))
				.get("hank-7");
	}

	// ---- a scripted YMSG client playing another user ----

	static final class Peer {
		final String user;
		private final Socket socket;
		private final OutputStream out;
		/**
		 * Filled by the reader thread, one list per packet: the service in hex, then the keys and
		 * values in turn.
		 */
		private final LinkedBlockingQueue<List<String>> in = new LinkedBlockingQueue<List<String>>();
		/**
		 * The last 4 header bytes of the latest packet received, copied into every packet sent;
		 * zeros until the first packet arrives.
		 */
		private byte[] session;

		Peer(String user, String password) throws Exception {
			this.user = user;
			socket = new Socket("127.0.0.1", 5050);
			out = socket.getOutputStream();
			final DataInputStream data = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread() {
				public void run() {
					try {
						while (true) {
							byte[] head = new byte[20];
							data.readFully(head);
							// Header bytes 8-9 hold the body length and 10-11 the service, both
							// big-endian; for example 0x00 0x0C gives a 12-byte body.
							byte[] body = new byte[((head[8] & 255) << 8) | (head[9] & 255)];
							data.readFully(body);
							session = java.util.Arrays.copyOfRange(head, 16, 20);
							List<String> packet = new ArrayList<String>();
							packet.add(Integer.toHexString(((head[10] & 255) << 8) | (head[11] & 255)));
							// Reading the body as ISO-8859-1 keeps one char per byte, so the C0 80
							// separator is found byte for byte; each part is then turned back into
							// its bytes and read as UTF-8. The limit -1 keeps the empty part after
							// the final separator: service 0x06 with body "1", C0 80, "hank", C0
							// 80 becomes [6, 1, hank, ""].
							for (String part : new String(body, "ISO-8859-1").split("\u00c0\u0080", -1)) {
								packet.add(new String(part.getBytes("ISO-8859-1"), "UTF-8"));
							}
							in.add(packet);
						}
					} catch (Exception e) {
						// closed
					}
				}
			};
			// A daemon thread, so a peer that is never closed does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
			// Sign-in: a packet naming the user, the challenge under key 94 in the reply, a token
			// and cookies from the servlet, then a packet with the y and t cookies and the hash;
			// the constructor returns only after 0xF1 arrives.
			send(0x57, 0, "1", user);
			List<String> challenge = expect(0x57, null);
			String token = servlet("pwtoken_get?src=ymsgr&ts=&login=" + user + "&passwd=" + password + "&chal="
					+ value(challenge, "94"), "").split("ymsgr=")[1].split("\r\n")[0];
			String[] cookie = servlet("pwtoken_login?src=ymsgr&ts=&token=" + token, "&cookieRequested=true")
					.split("\r\n");
			String crumb = cookie[1].substring(6), y = cookie[2].substring(2), t = cookie[3].substring(2);
			// The hash is the MD5 of crumb plus challenge in Base64, with '+', '/' and '='
			// replaced by '.', '_' and '-'.
			String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(
					(crumb + value(challenge, "94")).getBytes())).replace('+', '.').replace('/', '_').replace('=', '-');
			send(0x54, 0, "0", user, "1", user, "277", y, "278", t, "307", hash);
			expect(0xF1, null);
		}

		private static String servlet(String url, String extra) throws Exception {
			// The full URL is XORed byte by byte with the key, repeating it by index modulo key
			// length, then Base64- and URL-encoded into the data parameter; extra goes into the
			// query ahead of it.
			byte[] plain = ("https://login.yahoo.com/config/" + url).getBytes("UTF-8");
			byte[] key = "SALT_PLACEHOLDER".getBytes();
			for (int i = 0; i < plain.length; i++) {
				plain[i] ^= key[i % key.length];
			}
			InputStream reply = new URL("http://127.0.0.1:8081/YahooServlet/servlet/YahooServlet?serveletversion=2"
					+ extra + "&data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(plain), "UTF-8"))
					.openStream();
			String text = new String(readAll(reply), "UTF-8");
			reply.close();
			return text;
		}

		private static byte[] readAll(InputStream in) throws Exception {
			java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// Stops when read returns -1 at the end of the reply.
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		}

		/** Sends a packet of key, value, key, value... */
		void send(int service, int status, String... pairs) throws Exception {
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			for (String s : pairs) {
				body.write(s.getBytes("UTF-8"));
				// Every key and value, the last one included, ends with the separator C0 80.
				body.write(0xC0);
				body.write(0x80);
			}
			java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream head = new java.io.DataOutputStream(packet);
			head.writeBytes("YMSG");
			// A 20-byte header, as the reader thread expects: "YMSG", the shorts 16 and 0, the
			// body length, the service, the status as 4 bytes and the session.
			head.writeShort(16);
			head.writeShort(0);
			head.writeShort(body.size());
			head.writeShort(service);
			head.writeInt(status);
			head.write(session == null ? new byte[4] : session);
			body.writeTo(packet);
			out.write(packet.toByteArray());
			out.flush();
		}

		/** Waits for a packet of the service whose pairs hold key=value (pairs "k=v" in the text). */
		List<String> expect(int service, String pair) throws Exception {
			// Waits up to 15 seconds in 200 ms polls; each packet read that does not match is
			// dropped, so a packet passed over here cannot be expected afterwards.
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				List<String> packet = in.poll(200, TimeUnit.MILLISECONDS);
				if (packet != null && packet.get(0).equals(Integer.toHexString(service))
						&& (pair == null || pairs(packet).contains(pair))) {
					return packet;
				}
			}
			throw new AssertionError(user + " got no " + Integer.toHexString(service) + " with " + pair);
		}

		static List<String> pairs(List<String> packet) {
			List<String> pairs = new ArrayList<String>();
			// Pairs start after the service at index 1; an odd last element, such as the empty
			// part after the final separator, is left out, so [6, 1, hank, ""] gives only
			// "1=hank".
			for (int i = 1; i + 1 < packet.size(); i += 2) {
				pairs.add(packet.get(i) + "=" + packet.get(i + 1));
			}
			return pairs;
		}

		static String value(List<String> packet, String key) {
			for (int i = 1; i + 1 < packet.size(); i += 2) {
				if (packet.get(i).equals(key)) {
					return packet.get(i + 1);
				}
			}
			// null when the packet has no such key.
			return null;
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
