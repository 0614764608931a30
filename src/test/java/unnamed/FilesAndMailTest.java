/*
 * Exercises the upgrade check, the camera, the file browser, file transfer and mail of the running
 * MIDlet against local HTTP and mail servers, after one Yahoo sign-in as erin. start() drives the
 * login manager directly instead of the service screen, then waits until frank, a scripted YMSG
 * client, shows with status 0. chooseInChat, open and select walk the invite chooser and the file
 * browser with keys. They read private fields through Emulator.field to know when a screen is
 * ready. link() reads the message frank receives, so that the uploaded bytes can be fetched back
 * from the file host. The tests rely on name order, and z_ ends the MIDlet, so it must stay last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilePermission;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.LicenseController;
import com.raltelin.UiController;

/**
 * The jobs behind the licence that reach the HTTP stand-ins, the camera and the file system, from the program's start
 * as Yahoo account "erin" (stubs/yahoo_stub.py), whose buddy "frank" is played by a scripted YMSG client: the upgrade
 * check from the contact tree (none for a newer build; this build's offer, taken last), a photo and a file sent in a
 * chat through the file host (a file over the size limit is refused), a received file saved into a chosen folder, a
 * folder the program may not read, and an e-mail through the mail relay. One sign-in, name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesAndMailTest {
	/**
	 * Connected before erin signs in. b_ and c_ read the links it receives, and e_ sends a file
	 * link from it.
	 */
	private static YahooTest.Peer frank;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		frank = new YahooTest.Peer("frank", "falcon");
		Emulator.post(4, null);
		Jobs.screen(SelectionScreen.class);
		Vector<Object> yahoo = Jobs.vector("Y");
		com.raltelin.LoginManager logins = (com.raltelin.LoginManager) Emulator.field(UiController.instance,
				"contactList");
		// startBatchLogin must leave the LoginForm as the current screen, because the next line
		// casts it without waiting.
		logins.startBatchLogin(yahoo);
		LoginForm form = (LoginForm) UiController.getCurrentScreen();
		Jobs.textField(form, "userField").setText("erin");
		// As in JabberTest.signIn, the password goes into the field named hostField.
		Jobs.textField(form, "hostField").setText("eagle");
		Jobs.choose(Strings.loginCommand);
		logins.updateServices(yahoo, yahoo);
		Jobs.screen(BrowserTreeScreen.class);
		Emulator.waitFor("frank online", new Emulator.Condition() {
			public boolean holds() throws Exception {
				YahooConnection yahoo = YahooTest.yahoo();
				// The wait's own label treats status 0 as online; the tests that send to frank
				// need him in that state.
				return yahoo != null && yahoo.findBuddy("frank") != null && yahoo.findBuddy("frank").status == 0;
			}
		}, 15000);
	}

	@Test
	public void a_theTreeFindsNoUpgradeForTheNewestBuild() throws Exception {
		String build = ChatConfig.portSetting;
		// ChatConfig.portSetting is replaced with 2 for this test only. The finally block restores
		// the JAD's value whether or not the wait succeeds, so z_ later sees this build's real
		// setting.
		ChatConfig.portSetting = "2"; // as the JAD of build 2 sets it
		try {
			choose(BrowserTreeScreen.class, Strings.CMD_FIRST_EXTRA);
			final MenuScreen licence = (MenuScreen) Jobs.screen(MenuScreen.class);
			Emulator.waitFor("the upgrade record's message", new Emulator.Condition() {
				public boolean holds() throws Exception {
					// The licence MenuScreen keeps the upgrade record's text in its private
					// message field; polling that field waits for the HTTP check to finish.
					return "No upgrade is available.".equals(Emulator.field(licence, "message"));
				}
			}, 15000);
		} finally {
			ChatConfig.portSetting = build;
		}
		choose(MenuScreen.class, Strings.labelBack);
		Jobs.screen(BrowserTreeScreen.class);
	}

	@Test
	public void b_aPhotoTakenInAChatReachesTheOtherUser() throws Exception {
		// Entry 0 of the invite chooser starts the camera, which is held in the downloader field
		// of UiController's infoHandler.
		chooseInChat(0);
		final Object photos = Emulator.field(UiController.instance, "infoHandler");
		Emulator.waitFor("the camera's viewfinder", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object camera = Emulator.field(photos, "downloader");
				// The viewfinder counts as ready only once the camera canvas exists and its
				// videoControl field is set.
				return camera != null && Emulator.field(camera, "videoControl") != null;
			}
		}, 15000);
		final CameraCanvas camera = (CameraCanvas) Emulator.field(photos, "downloader");
		// The first key press takes the snapshot. thumbnailImage is set when the capture is done,
		// and snapshotData then holds the bytes that get sent.
		camera.keyPressed(-5);
		Emulator.waitFor("the snapshot", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.field(camera, "thumbnailImage") != null;
			}
		}, 15000);
		byte[] photo = (byte[]) Emulator.field(camera, "snapshotData");
		// The second press sends the photo. The bytes fetched from the link frank receives must
		// equal the snapshot exactly.
		camera.keyPressed(-5);
		assertArrayEquals(photo, read(new URL(link()).openStream()));
	}

	@Test
	public void c_aFilePickedInTheBrowserReachesTheOtherUser() throws Exception {
		byte[] file = "The notes of erin.".getBytes("UTF-8");
		// The file is written straight into the emulator's root1 folder on the host disk, which
		// the browser lists under root1/.
		Files.write(new File(Emulator.fileRoot(), "notes.txt").toPath(), file);
		chooseInChat(1);
		open("root1/");
		select("notes.txt");
		choose(BrowserController.class, Strings.loadFile);
		assertArrayEquals(file, read(new URL(link()).openStream()));
	}

	@Test
	public void d_aFileOverTheLimitIsRefused() throws Exception {
		// A zero-filled file of 512001 bytes. Picking it must end in fileTooLargeMessage, not in
		// an upload.
		Files.write(new File(Emulator.fileRoot(), "large.bin").toPath(), new byte[512001]);
		chooseInChat(1);
		open("root1/");
		select("large.bin");
		choose(BrowserController.class, Strings.loadFile);
		Jobs.answer(Strings.fileTooLargeMessage, true);
	}

	@Test
	public void e_aReceivedFileIsSavedIntoAChosenFolder() throws Exception {
		byte[] file = "A file from frank.".getBytes("UTF-8");
		// The received folder is made first so the browser can list it. frank's message carries
		// the link the file host returned, which makes the program offer the download.
		new File(Emulator.fileRoot(), "received").mkdir();
		frank.send(0x06, 0, "1", "frank", "5", "erin", "14", upload("frank.txt", file));
		Jobs.answer(Strings.downloadPrompt, true);
		open("root1/");
		select("received/");
		// saveHere in the received folder writes the file under its uploaded name, and the check
		// reads it back from disk.
		choose(BrowserController.class, Strings.saveHere);
		Jobs.answer(Strings.savedTo, true);
		assertArrayEquals(file, Files.readAllBytes(new File(Emulator.fileRoot(), "received/frank.txt").toPath()));
	}

	@Test
	public void f_aFolderTheProgramMayNotReadIsRefused() throws Exception {
		final String locked = new File(Emulator.fileRoot(), "locked").getPath();
		new File(locked).mkdir();
		chooseInChat(1);
		open("root1/");
		select("locked/");
		// The security manager refuses any FilePermission whose path starts with the locked
		// folder. It is installed only after the folder has been listed and selected, so only the
		// open is refused, and that refusal must appear as accessDeniedMessage.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p instanceof FilePermission && p.getName().startsWith(locked)) {
					throw new SecurityException(p.getName());
				}
			}
		});
		try {
			choose(BrowserController.class, Strings.open);
			Jobs.answer(Strings.accessDeniedMessage, true);
		} finally {
			// The manager is removed in finally, so later tests and JUnit itself run without it
			// even when the answer is never seen.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void g_anEmailIsSentFromTheEmailScreen() throws Exception {
		// f_ ends back on the invite chooser. Back leads to the chat, then to the tree, whose
		// CMD_CHOOSE leads to the account screen.
		choose(CustomListUI.class, Strings.back);
		choose(MessageComposer.class, Strings.mainScreenCommand);
		choose(BrowserTreeScreen.class, Strings.CMD_CHOOSE);
		choose(IMAccountScreen.class, Strings.CONNECT);
		MailAccountForm account = (MailAccountForm) Jobs.screen(MailAccountForm.class);
		Jobs.textField(account, "userField").setText("SMTP");
		Jobs.textField(account, "passwordField").setText("erin@mail.test");
		Jobs.textField(account, "hostField").setText("secret");
		Jobs.textField(account, "portField").setText("smtp.mail.test");
		choose(MailAccountForm.class, Strings.saveCommand);
		IMAccountScreen mail = (IMAccountScreen) Jobs.screen(IMAccountScreen.class);
		// An empty recipient must be refused with INVALID_ADDRESS, and the screen stays open for a
		// second try.
		Jobs.textField(mail, "username").setText("");
		choose(IMAccountScreen.class, Strings.SAVE);
		Jobs.answer(Strings.INVALID_ADDRESS, true);
		// On this screen the recipient goes into the field named username and the subject into
		// password. The subject carries the current time, so the check cannot match a mail left in
		// the outbox by an earlier run.
		Jobs.textField(mail, "username").setText("frank@mail.test");
		String subject = "Lunch " + System.currentTimeMillis();
		Jobs.textField(mail, "password").setText(subject);
		mail.setText("See you at noon.");
		choose(IMAccountScreen.class, Strings.SAVE);
		Jobs.answer(Strings.mailSent, true);
		boolean found = false;
		// Every file in stubs/outbox is read, and at least one must start with exactly these
		// headers and body, with LF line ends and in this order.
		for (File f : new File("stubs/outbox").listFiles()) {
			String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			found |= text.startsWith("To: frank@mail.test\nFrom: erin@mail.test\nSubject: " + subject
					+ "\n\nSee you at noon.");
		}
		assertTrue(found);
	}

	/** Last: taking the upgrade ends the program. */
	@Test
	public void z_theTreeOffersTheUpgradeOfThisBuildAndTakingItOpensItsLink() throws Exception {
		final Vector<String> device = new Vector<String>();
		// Collects the text of every message MicroEmulator shows for the device; the wait below
		// looks for the JAD link among them.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				device.add(text);
			}
		});
		choose(BrowserTreeScreen.class, Strings.CMD_FIRST_EXTRA);
		final MenuScreen licence = (MenuScreen) Jobs.screen(MenuScreen.class);
		Emulator.waitFor("the upgrade screen", new Emulator.Condition() {
			public boolean holds() throws Exception {
				// screen holds the licence screen's current page. It must reach
				// LicenseController.UPGRADE, because a_ restored the real build setting.
				return Integer.valueOf(LicenseController.UPGRADE).equals(Emulator.field(licence, "screen"));
			}
		}, 15000);
		final LicenseController controller = (LicenseController) Emulator.field(licence, "controller");
		// The offer names build 2, the same value a_ set so that its check found no upgrade.
		assertEquals("Build 2 is available.", Emulator.field(controller, "upgradeMessage"));
		Jobs.choose(Strings.labelContinue);
		// Continue must both hand the JAD link on the HTTP file host to the device and end the
		// MIDlet. The end shows as MIDletBridge no longer having a context for the MIDlet.
		Emulator.waitFor("the link handed to the device, and the end", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return device.toString().indexOf("http://127.0.0.1:8080/files/Messenger-2.jad") >= 0
						&& org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) Emulator.field(
								UiController.instance, UiController.class, "midlet")) == null;
			}
		}, 15000);
	}

	/** In the chat with frank: Invite, then the chooser's entry (0 photo, 1 file). */
	private static void chooseInChat(int entry) throws Exception {
		// Posting this event with frank's buddy object is expected to bring his chat forward, so
		// that the invite command is chosen from MessageComposer.
		Emulator.post(44, new Object[] { YahooTest.yahoo().findBuddy("frank") });
		choose(MessageComposer.class, Strings.inviteCommand);
		CustomListUI chooser = (CustomListUI) Jobs.screen(CustomListUI.class);
		// moveDown on the chooser's ListView is called once per step, so entry 1 takes one call
		// from the first entry.
		for (int i = 0; i < entry; i++) {
			((ListView) Emulator.field(chooser, "listView")).moveDown();
		}
		choose(CustomListUI.class, Strings.select);
	}

	/** The file browser showing the folder (a new one, at the roots), which it opens. */
	private static BrowserController open(String folder) throws Exception {
		select(folder);
		choose(BrowserController.class, Strings.open);
		// The browser for the opened folder is returned without waiting; the next select does its
		// own waiting for the listing.
		return (BrowserController) UiController.getCurrentScreen();
	}

	/** Once the current browser lists the entry, moves its selection there with the keys, as the user does. */
	private static void select(final String name) throws Exception {
		Emulator.waitFor(name + " in the browser", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object b = UiController.getCurrentScreen();
				// Both conditions must hold: the current screen is a BrowserController, and its
				// names vector already lists the entry.
				return b instanceof BrowserController && ((Vector<?>) Emulator.field(b, "names")).contains(name);
			}
		}, 15000);
		Object browser = UiController.getCurrentScreen();
		ListView list = (ListView) Emulator.field(browser, "listModel");
		Vector<?> names = (Vector<?>) Emulator.field(browser, "names");
		// The loop always presses at least once. It stops when an item is selected and the
		// selected index names the entry, and it fails after 20 presses. Nothing selected, or an
		// entry after the selection, gives -2; otherwise -1. For example, with names [a, b, c],
		// selected 0 and name c, indexOf gives 2, which is above 0, so -2 is pressed until the
		// selection reaches c.
		for (int i = 0; i == 0 || list.getSelectedItem() == null
				|| !name.equals(names.elementAt((Integer) Emulator.field(browser, "selected"))); i++) {
			assertTrue(i < 20);
			int selected = (Integer) Emulator.field(browser, "selected");
			Emulator.key(list.getSelectedItem() == null || names.indexOf(name) > selected ? -2 : -1);
		}
	}

	/** Waits for the screen, then picks the entry of its menu. */
	private static void choose(Class<?> screen, String label) throws Exception {
		Jobs.screen(screen);
		Jobs.choose(label);
	}

	/** The link frank receives. */
	private static String link() throws Exception {
		List<String> im = frank.expect(0x06, null);
		// expect consumes frank's input up to the next message packet and returns its fields as a
		// list. The value after the key 14 is the text, the same key the tests use when they send
		// text, and here it is the link.
		return im.get(im.indexOf("14") + 1);
	}

	/** What frank's program does to send a file: puts it on the file host, which answers the link. */
	private static String upload(String name, byte[] bytes) throws Exception {
		// With setDoOutput set, HttpURLConnection sends the bytes as a POST to the upload path
		// with the file name in the query. The reply body is the link, which e_ sends as frank's
		// text.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/upload?DSTK=&name=" + name)
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(bytes);
		return new String(read(c.getInputStream()), "UTF-8");
	}

	private static byte[] read(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Reads one byte at a time until the end of the stream, then closes the stream. The result
		// is what the assertions compare byte for byte.
		for (int b; (b = in.read()) != -1;) {
			bytes.write(b);
		}
		in.close();
		return bytes.toByteArray();
	}
}
