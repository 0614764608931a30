package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

import com.raltelin.LicenseController;
import com.raltelin.UiController;

/**
 * The licence screen from the program's start, against the licence stand-in, which refuses every request: the start's
 * activation, an activation with a code, the check, the deactivation and the trial. The tests run in name order on
 * one start, each going on from the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {
	private static MenuScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		screen = (MenuScreen) UiController.getCurrentScreen();
	}

	@Test
	public void a_theStartsActivationIsRefused() throws Exception {
		refused("message", 20000);
		assertEquals(LicenseController.HOME, Emulator.field(screen, "screen"));
	}

	@Test
	public void b_anActivationCodeIsCheckedThenRefused() throws Exception {
		choose(Strings.labelActivate);
		TextField code = (TextField) Emulator.field(screen, "codeInput");
		code.setText("ABCD123");
		choose(Strings.labelSubmit);
		assertEquals(Strings.errorInvalidCode, Jobs.alert());
		code.setText("ABCD1234");
		choose(Strings.labelSubmit);
		refused("codeText", 20000);
		assertEquals("ABCD1234", LicenseController.getDeviceKey());
	}

	@Test
	public void c_theCheckIsRefused() throws Exception {
		choose(Strings.labelBack);
		choose(Strings.labelUpgrade);
		assertEquals(2, Emulator.field(controller(), "requestType"));
		refused("message", 20000);
	}

	@Test
	public void d_theDeactivationIsRefused() throws Exception {
		choose(Strings.labelEnterKey);
		choose(Strings.labelLater);
		refused("listText", 20000);
		assertEquals(LicenseController.ERROR, Emulator.field(screen, "screen"));
	}

	/** The trial screen comes only with a licence the server once gave; its Save sends the customer id so. */
	@Test
	public void e_theTrialIsRefused() throws Exception {
		controller().requestTrial("C1234");
		refused("bodyText", 20000);
		assertEquals(LicenseController.REGISTRATION, Emulator.field(screen, "screen"));
	}

	/**
	 * Picks a menu entry while holding MicroEmulator's paint lock. Its event thread clears the scheduled paint under
	 * that lock, while repaint() checks and then reads it under another lock, so the many command updates of this
	 * menu now and then threw a NullPointerException inside MicroEmulator.
	 */
	private static void choose(String label) throws Exception {
		Object dispatcher = Emulator.field(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), "eventDispatcher");
		synchronized (Emulator.field(dispatcher, EventDispatcher.class, "serviceRepaintsLock")) {
			Jobs.choose(label);
		}
	}

	private static LicenseController controller() throws Exception {
		return (LicenseController) Emulator.field(screen, "controller");
	}

	/** Waits until the request in flight is answered and the screen's text field shows the refusal. */
	private static void refused(final String text, long millis) throws Exception {
		Emulator.waitFor("the refusal in " + text, new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object shown = Emulator.field(screen, text);
				return Emulator.field(controller(), "connection") == null && shown != null
						&& shown.toString().indexOf("refused") >= 0;
			}
		}, millis);
	}
}
