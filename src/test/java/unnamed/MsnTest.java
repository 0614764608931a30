package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * The MSN jobs, run from the program's start behind the licence as alice@msn.test against stubs/msn_stub.py; the
 * other users are played by scripted MSNP clients (Peer). The tests run in name order on one sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MsnTest {
	private static final String BOB = "bob@msn.test", CAROL = "carol@msn.test";
	private static Peer bob, dave;
	/** The program's notification connection at sign-in; a wrong challenge answer would end it. */
	private static Object signedIn;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.post(4, null);
		bob = new Peer(BOB, "builder");
	}

	@Test
	public void a_signInRefusesAWrongPasswordThenSignsIn() throws Exception {
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		Jobs.check(s, "H", true);
		Jobs.choose(Strings.SELECT);
		LoginForm f = (LoginForm) Jobs.screen(LoginForm.class);
		Jobs.textField(f, "userField").setText("alice@msn.test");
		Jobs.textField(f, "hostField").setText("wrong");
		Jobs.choose(Strings.loginCommand);
		Jobs.screen(SelectionScreen.class);
		Jobs.choose(Strings.LOGIN);
		Jobs.answer("MSN : " + Strings.msgDisconnected, true);
		assertTrue(!Jobs.loginManager().getLoggedInServices().contains("H"));
		Jobs.signIn(new String[] { "H", "alice@msn.test", "wonderland" });
		signedIn = Emulator.field(msn(), "notificationConnection");
	}

	@Test
	public void b_contactListHoldsTheGroupsAndShowsPresence() throws Exception {
		Hashtable<?, ?> groups = msn().getContacts();
		assertTrue(((Vector<?>) groups.get("Friends")).contains(BOB) && ((Vector<?>) groups.get("Friends")).contains(CAROL));
		assertEquals("[frank@msn.test]", groups.get("Work").toString());
		waitForState(BOB, 0);
		assertEquals(3, msn().findContact(CAROL).status);
		bob.send("CHG 9 AWY 0");
		waitForState(BOB, 2);
		bob.send("CHG 10 NLN 0");
		waitForState(BOB, 0);
	}

	@Test
	public void c_ownPresenceAndPersonalMessageReachContacts() throws Exception {
		Emulator.post(28, new Object[] { "H", "2" });
		bob.expect("NLN AWY alice@msn.test");
		Emulator.post(29, new Object[] { "H", "Gone fishing \u00e0 la p\u00eache" });
		bob.expect("<PSM>Gone fishing \u00e0 la p\u00eache</PSM>");
		Emulator.post(28, new Object[] { "H", "0" });
		bob.expect("NLN NLN alice@msn.test");
	}

	@Test
	public void d_imGoesOutAndComesIn() throws Exception {
		send(BOB, "Hello b\u00f6b");
		bob.expect("\r\n\r\nHello b\u00f6b");
		bob.say("text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=arial; EF=; CO=0; CS=0; PF=22", "Hi \u00e4lice");
		Jobs.waitForChat("H", BOB, "Hi \u00e4lice");
	}

	@Test
	public void e_typingGoesOutAndComesIn() throws Exception {
		Emulator.post(54, new Object[] { "H", BOB, BooleanHolder.TRUE });
		bob.expect("TypingUser: alice@msn.test");
		Emulator.post(42, new Object[] { "H", BOB });
		Thread.sleep(500);
		bob.say("text/x-msmsgscontrol\r\nTypingUser: " + BOB, "");
		waitFor("the typing sign", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Boolean.TRUE.equals(Emulator.field(UiController.instance.getMainScreen(), "toggled"));
			}
		});
	}

	@Test
	public void f_nudgeGoesOutAndComesIn() throws Exception {
		send(BOB, Strings.buzzText);
		bob.expect("text/x-msnmsgr-datacast\r\n\r\nID: 1");
		bob.say("text/x-msnmsgr-datacast", "ID: 1\r\n\r\n");
		Jobs.waitForChat("H", BOB, Strings.buzzText);
	}

	@Test
	public void g_addContactAsksForAuthorisation() throws Exception {
		dave = new Peer("dave@msn.test", "diver");
		Emulator.post(19, new Object[] { "H", "dave@msn.test", "Divers", "Dave" });
		dave.expect("ADC 0 RL N=alice@msn.test");
		waitForState("dave@msn.test", 0);
		assertEquals("[Divers]", msn().findContact("dave@msn.test").extras.toString());
	}

	@Test
	public void h_answersRequestsWithAcceptAndDenyWhichBlocks() throws Exception {
		Peer eve = new Peer("eve@msn.test", "dropper");
		eve.send("ADC 9 FL N=alice@msn.test F=Eve");
		Thread.sleep(1000);
		Emulator.post(18, new Object[] { "H", "eve@msn.test", Byte.valueOf((byte) 5) });
		waitForState("eve@msn.test", 0);
		Peer gina = new Peer("gina@msn.test", "gardener");
		gina.send("ADC 9 FL N=alice@msn.test F=Gina");
		Thread.sleep(1000);
		Emulator.post(18, new Object[] { "H", "gina@msn.test", Byte.valueOf((byte) 6) });
		gina.expect("FLN alice@msn.test");
		waitFor("gina in the blocked list", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Vector<?> blocked = (Vector<?>) Emulator.field(Emulator.field(msn(), "dispatcher"), "blockedContacts");
				return blocked != null && blocked.contains("gina@msn.test");
			}
		});
		eve.close();
		gina.close();
	}

	@Test
	public void i_renameContact() throws Exception {
		final String name = "Bobby " + System.currentTimeMillis() % 1000;
		Emulator.post(55, new Object[] { "H", BOB, "", name });
		waitFor("the new name", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return name.equals(msn().findContact(BOB).label);
			}
		});
	}

	@Test
	public void j_removeContact() throws Exception {
		Emulator.post(23, new Object[] { "H", "dave@msn.test" });
		dave.expect("REM 0 RL N=alice@msn.test");
		waitFor("dave's removal", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return msn().findContact("dave@msn.test") == null;
			}
		});
		dave.close();
	}

	@Test
	public void ja_addContactToANewGroupWhoseNameHoldsASpace() throws Exception {
		dave = new Peer("dave@msn.test", "diver");
		Emulator.post(19, new Object[] { "H", "dave@msn.test", "Deep Divers", "Dave" });
		dave.expect("ADC 0 RL N=alice@msn.test");
		waitForState("dave@msn.test", 0);
		waitFor("the group Deep Divers", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Hashtable<?, ?>) Emulator.field(Emulator.field(msn(), "dispatcher"), "displayNames"))
						.contains("Deep Divers");
			}
		});
		Emulator.post(23, new Object[] { "H", "dave@msn.test" });
		dave.expect("REM 0 RL N=alice@msn.test");
		dave.close();
	}

	@Test
	public void k_conferenceWithThreeUsers() throws Exception {
		Peer carol = new Peer(CAROL, "singer");
		Emulator.post(50, new Object[] { "H" });
		waitFor("the conference screen", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Jobs.chats() != null;
			}
		});
		Hashtable<Object, Object> members = new Hashtable<Object, Object>();
		Vector<Object> both = new Vector<Object>();
		both.addElement(BOB);
		both.addElement(CAROL);
		members.put("H", both);
		Jobs.chats().sendEntries(null, members, "Talk");
		final Object id = Emulator.field(((Vector<?>) Emulator.field(Jobs.chats(), "sessions")).lastElement(), "placeholder");
		waitFor("both in the conference", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Vector<?> members = msn().getGroupContacts(id.toString());
				return members != null && members.size() == 2;
			}
		});
		Emulator.post(47, new Object[] { "H", id, "Hello both", BooleanHolder.FALSE, BooleanHolder.FALSE,
				BooleanHolder.FALSE, "000000" });
		bob.expect("\r\n\r\nHello both");
		carol.expect("\r\n\r\nHello both");
		carol.say("text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=arial; EF=; CO=0; CS=0; PF=22", "Hi all");
		Jobs.waitForPanel(id, "Hi all");
		carol.close();
	}

	@Test
	public void y_aWrongChallengeAnswerIsDisconnectedWhileTheProgramStaysSignedIn() throws Exception {
		Peer frank = new Peer("frank@msn.test", "fisher");
		frank.expect("CHL 0 ");
		Peer.write(frank.ns, "QRY 9 YOUR_PRODUCT_ID 32\r\n00000000000000000000000000000000");
		frank.expect(Peer.CLOSED);
		assertTrue(Jobs.loginManager().getLoggedInServices().contains("H"));
		assertSame(signedIn, Emulator.field(msn(), "notificationConnection"));
	}

	@Test
	public void z_signOut() throws Exception {
		Emulator.post(15, new Object[] { Jobs.vector("H") });
		bob.expect("FLN alice@msn.test");
		Jobs.waitSignedIn(new String[0]);
	}

	// ---- the program's state ----

	static MsnSession msn() throws Exception {
		return (MsnSession) ((com.raltelin.ImServiceController) Emulator.field(UiController.instance,
				"contactRegistry")).getService("H");
	}

	private static void send(String to, String text) {
		Emulator.post(45, new Object[] { "H", to, text, BooleanHolder.FALSE, BooleanHolder.FALSE, BooleanHolder.FALSE,
				"000000" });
	}

	private static void waitForState(final String contact, final int state) throws Exception {
		waitFor(contact + " in state " + state, new Emulator.Condition() {
			public boolean holds() throws Exception {
				return msn().findContact(contact) != null && msn().findContact(contact).status == state;
			}
		});
	}

	// ---- a scripted MSNP client playing another user ----

	static final class Peer {
		static final String CLOSED = "(closed by the server)";
		final String user;
		private final Socket ns;
		private Socket sb;
		private final LinkedBlockingQueue<String> in = new LinkedBlockingQueue<String>();
		private int id = 1;

		Peer(String user, String password) throws Exception {
			this.user = user;
			ns = read(new Socket("127.0.0.1", 1864));
			send("USR " + id + " TWN I " + user);
			expect("USR 1 TWN S");
			byte[] pw = URLEncoder.encode(password, "UTF-8").getBytes("UTF-8");
			for (int i = 0; i < pw.length; i++) {
				pw[i] ^= "imSalt".charAt(i % 6);
			}
			InputStream reply = new URL("http://127.0.0.1:8081/MSNServlet/servlet/MSNServlet?serv=ver1.0&username="
					+ URLEncoder.encode(user, "UTF-8") + "&password=" + Base64.getEncoder().encodeToString(pw)
					+ "&challenge=x&Encoded=true").openStream();
			String ticket = new String(readAll(reply), "UTF-8");
			reply.close();
			send("USR " + id + " TWN S " + ticket);
			expect(" OK " + user);
			send("SYN " + id + " 0 0");
			send("CHG " + id + " NLN 0");
		}

		/** Reads the socket's commands into the queue, with the payload of MSG and UBX; answers each ring. */
		private Socket read(final Socket socket) throws Exception {
			final DataInputStream data = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread() {
				public void run() {
					try {
						while (true) {
							ByteArrayOutputStream line = new ByteArrayOutputStream();
							for (int b; (b = data.read()) != '\n';) {
								if (b < 0) {
									return;
								}
								line.write(b);
							}
							String text = new String(line.toByteArray(), "UTF-8").trim();
							String[] parts = text.split(" ");
							if (parts[0].equals("MSG") || parts[0].equals("UBX")) {
								byte[] payload = new byte[Integer.parseInt(parts[parts.length - 1])];
								data.readFully(payload);
								text += "\r\n" + new String(payload, "UTF-8");
							} else if (parts[0].equals("RNG")) {
								sb = read(new Socket("127.0.0.1", 1865));
								write(sb, "ANS 1 " + user + " " + parts[4] + " " + parts[1] + "\r\n");
							}
							in.add(text);
						}
					} catch (Exception e) {
						// closed
					} finally {
						in.add(CLOSED);
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			return socket;
		}

		private static void write(Socket socket, String text) throws Exception {
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.flush();
		}

		private static byte[] readAll(InputStream in) throws Exception {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		}

		void send(String line) throws Exception {
			id++;
			write(ns, line + "\r\n");
		}

		/** Sends a message of the content type to the switchboard the peer was rung into. */
		void say(String contentType, String body) throws Exception {
			byte[] payload = ("MIME-Version: 1.0\r\nContent-Type: " + contentType + "\r\n\r\n" + body).getBytes("UTF-8");
			write(sb, "MSG " + id++ + " N " + payload.length + "\r\n" + new String(payload, "UTF-8"));
		}

		/** Waits for a command that contains the text. */
		String expect(String text) throws Exception {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				String command = in.poll(200, TimeUnit.MILLISECONDS);
				if (command != null && command.contains(text)) {
					return command;
				}
			}
			throw new AssertionError(user + " got no command with " + text);
		}

		void close() throws Exception {
			write(ns, "OUT\r\n");
			ns.close();
		}
	}
}
