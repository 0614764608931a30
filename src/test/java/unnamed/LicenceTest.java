package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.raltelin.UiController;

public class LicenceTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void theLicenceScreenShowsTheServersRefusal() throws Exception {
		final MenuScreen screen = (MenuScreen) UiController.getCurrentScreen();
		Emulator.waitFor("the refusal", new Emulator.Condition() {
			public boolean holds() throws Exception {
				Object message = Emulator.field(screen, "message");
				return message != null && message.toString().indexOf("refused") >= 0;
			}
		}, 20000);
	}
}
