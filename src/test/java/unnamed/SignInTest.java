/*
 * Drives the program's sign-in screens through the emulator, each test starting on the screen the
 * test before it left, so the order cannot change. The refused helper ticks a service, fills the
 * login form, expects the named alert, then goes back and unticks the service, so the validation
 * cases in a_ can follow one another on the same selection screen. Later tests sign in to several
 * networks, sign out of one, several and all of them, hide and resume, show the about screen and
 * finally exit.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.raltelin.UiController;

/**
 * Choosing services and signing in through the selection screen and the login form, signing out, the about
 * screen, hide and exit: from the program's start behind the licence (event 4), against the Yahoo and OSCAR
 * stand-ins. The tests run in name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.post(4, null);
	}

	@Test
	public void a_theLoginFormRefusesEmptyPasswordsMissingOrBadDomainsAndBadCharacters() throws Exception {
		refused("Y", "alice", "", Strings.emptyUserOrHost);
		refused("H", "bob", "pw", Strings.domainRequiredForH);
		refused("M", "bob", "pw", Strings.domainRequiredForM);
		refused("H", "bob@example", "pw", Strings.invalidUserDomain);
		refused("Y", "bob smith", "pw", Strings.invalidUserIdChars);
	}

	/**
	 * NAME_ASCENDING compares names as strings, and '1' sorts before '_', so a1_ runs before a_
	 * and is the first test on the selection screen.
	 */
	@Test
	public void a1_theSelectionScreenRefusesToSignInWithNoServiceOrMoreThanFourTicked() throws Exception {
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		String[] five = { "Y", "M", "A", "I", "H" };
		for (int i = 0; i < five.length; i++)
			Jobs.check(s, five[i], true);
		// Five ticks exceed the limit of four, so Login brings the refusal instead of a form; the
		// same five are unticked before the empty case is tried.
		Jobs.choose(Strings.LOGIN);
		Jobs.answer("at most 4 accounts", true);
		for (int i = 0; i < five.length; i++)
			Jobs.check(s, five[i], false);
		Jobs.choose(Strings.LOGIN);
		Jobs.answer(Strings.NO_ACCOUNT, true);
	}

	/**
	 * Leaves the selection screen as it found it, with the service unticked, so the next case
	 * starts from the same state.
	 */
	private static void refused(String service, String user, String password, String why) throws Exception {
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		Jobs.check(s, service, true);
		Jobs.choose(Strings.SELECT);
		LoginForm f = (LoginForm) Jobs.screen(LoginForm.class);
		Jobs.textField(f, "userField").setText(user);
		Jobs.textField(f, "hostField").setText(password);
		Jobs.choose(Strings.loginCommand);
		Jobs.answer(why, true);
		// A refused login keeps the same form on screen; only the back command returns to the
		// selection screen.
		assertTrue(UiController.getCurrentScreen() == f);
		Jobs.choose(Strings.backCommand);
		Jobs.check((SelectionScreen) Jobs.screen(SelectionScreen.class), service, false);
	}

	@Test
	public void b_signsInToTwoNetworksAtOnce() throws Exception {
		Jobs.signIn(new String[] { "Y", "alice", "wonderland", "A", "alice", "alicepw" });
		assertTrue(Jobs.loginManager().getLoggedInServices().contains("Y"));
		assertTrue(Jobs.loginManager().getLoggedInServices().contains("A"));
	}

	@Test
	public void c_signsOutOfOneServiceWithTheDeleteKeyOnItsNode() throws Exception {
		Jobs.select("Yahoo");
		// Key code -8 on the selected Yahoo node signs out of that service alone: A stays signed
		// in and the Yahoo node leaves the tree.
		Emulator.key(-8);
		Jobs.waitSignedIn(new String[] { "A" });
		Jobs.waitNode("Yahoo", "Y", false);
	}

	@Test
	public void d_addsTwoAccountsFromTheTree() throws Exception {
		Jobs.choose(Strings.CMD_ADD);
		Jobs.signIn(new String[] { "Y", "alice", "wonderland", "I", "12345", "icqpw" });
		Jobs.waitSignedIn(new String[] { "Y", "A", "I" });
	}

	@Test
	public void e_hidesAndComesBackWhenResumed() throws Exception {
		Jobs.choose(Strings.CMD_HIDE);
		// Hiding pauses the main canvas while the program still counts its main screen as visible;
		// calling the midlet's startApp, as the platform does on resume, brings the tree back.
		assertTrue(UiController.mainCanvas.isPaused() && UiController.instance.isMainVisible());
		((com.raltelin.Messenger) Emulator.field(UiController.instance, UiController.class, "midlet")).startApp();
		assertTrue(UiController.getCurrentScreen() instanceof BrowserTreeScreen);
	}

	@Test
	public void f_signsOutOfSeveralFromTheSignOutList() throws Exception {
		Jobs.choose(Strings.CMD_EXIT);
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		Jobs.check(s, "A", true);
		Jobs.check(s, "I", true);
		Jobs.choose(Strings.DONE);
		Jobs.waitSignedIn(new String[] { "Y" });
		Jobs.screen(BrowserTreeScreen.class);
	}

	@Test
	public void g_signsOutOfAllFromTheSignOutList() throws Exception {
		Jobs.choose(Strings.CMD_ADD);
		Jobs.signIn(new String[] { "A", "alice", "alicepw" });
		Jobs.choose(Strings.CMD_EXIT);
		Jobs.screen(SelectionScreen.class);
		Jobs.choose(Strings.ALL);
		Jobs.answer(Strings.signOutPrompt, true);
		Jobs.waitSignedIn(new String[0]);
		// After signing out of all, the selection screen comes back in mode 0, the one used for
		// signing in, which h_ starts from.
		Emulator.waitFor("the selection screen for signing in", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object s = UiController.getCurrentScreen();
				return s instanceof SelectionScreen && ((SelectionScreen) s).getMode() == 0;
			}
		}, 5000);
	}

	@Test
	public void h_showsTheAboutScreenAndReturns() throws Exception {
		SelectionScreen s = (SelectionScreen) Jobs.screen(SelectionScreen.class);
		// The about screen is opened by the command labelled with the app name and version.
		Jobs.choose(Strings.APP_NAME + " " + Strings.getVersion());
		assertTrue(UiController.getCurrentScreen() == UiController.instance.getAboutScreen());
		Jobs.choose(Strings.confirmLabel);
		assertTrue(UiController.getCurrentScreen() == s);
	}

	@Test
	public void i_exits() throws Exception {
		Jobs.choose(Strings.LOGOUT);
		Object midlet = Emulator.field(UiController.instance, UiController.class, "midlet");
		Jobs.answer(Strings.exitAppPrompt, true);
		// Once the exit prompt is confirmed the emulator holds no context for the midlet any more.
		assertTrue(org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null);
	}
}
