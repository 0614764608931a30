package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {
	private static YahooTest.Peer frank;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		frank = new YahooTest.Peer("frank", "falcon");
		Emulator.post(4, null);
		Jobs.screen(SelectionScreen.class);
		Vector<Object> yahoo = Jobs.vector("Y");
		loginManager().startBatchLogin(yahoo);
		LoginForm2 form = (LoginForm2) UiController.getCurrentScreen();
		Jobs.textField(form, "userField").setText("erin");
		Jobs.textField(form, "hostField").setText("eagle");
		Jobs.choose(Strings.loginCommand);
		loginManager().updateServices(yahoo, yahoo);
		Jobs.screen(BrowserTreeScreen.class);
		Emulator.waitFor("frank online", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return YahooTest.yahoo().findBuddy("frank") != null && YahooTest.yahoo().findBuddy("frank").type2 == 0;
			}
		}, 15000);
	}

	@Test
	public void a_aPhotoTakenInAChatReachesTheOtherUser() throws Exception {
		Emulator.post(44, new Object[] { YahooTest.yahoo().findBuddy("frank") });
		choose(MessageComposer.class, Strings.inviteCommand);
		choose(CustomListUI.class, Strings.select);
		final javax.microedition.lcdui.Display display = (javax.microedition.lcdui.Display) Emulator.field(
				UiController.instance, "display");
		Emulator.waitFor("the camera's viewfinder", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return display.getCurrent() instanceof CameraCanvas
						&& Emulator.field(display.getCurrent(), "videoControl") != null;
			}
		}, 15000);
		final CameraCanvas camera = (CameraCanvas) display.getCurrent();
		camera.keyPressed(-5);
		Emulator.waitFor("the snapshot", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.field(camera, "thumbnailImage") != null;
			}
		}, 15000);
		byte[] photo = (byte[]) Emulator.field(camera, "snapshotData");
		camera.keyPressed(-5);
		List<String> im = frank.expect(0x06, null);
		System.out.println("IM " + im);
		String link = im.get(im.indexOf("14") + 1);
		assertArrayEquals(photo, download(link));
	}

	/** Waits for the screen and its menu entry (a soft key's, or one in its list), then picks the entry. */
	static void choose(Class screen, final String label) throws Exception {
		final ItemContainer form = Jobs.screen(screen);
		Emulator.waitFor(label, new Emulator.Condition() {
			public boolean holds() throws Exception {
				ScrollMenu m = form.menu;
				return m != null && (m.containsEntry(label) || label.equals(Emulator.field(m, "title"))
						|| label.equals(Emulator.field(m, "subtitle")))
						&& Emulator.field(form, ItemContainer.class, "listener") != null;
			}
		}, 15000);
		((MessageHandler) Emulator.field(form, ItemContainer.class, "listener")).onMessage((byte) 1, label, (byte) 0, null);
	}

	static byte[] download(String link) throws Exception {
		InputStream in = new URL(link).openStream();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			bytes.write(b);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static com.raltelin.LoginManager loginManager() throws Exception {
		return (com.raltelin.LoginManager) Emulator.field(UiController.instance, "contactList");
	}
}
