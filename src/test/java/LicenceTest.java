/*
 * Checks the licence shown on a new phone: its keys page through it, No ends the MIDlet, and Yes
 * lets a later start load without it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LicenceTest {

	@Test
	public void noQuitsTheGame() {
		App app = Phone.start("sniper.jad");
		Phone.waitFor("licence", () -> app.display.getCurrent() instanceof PagedTextScreen);
		PagedTextScreen licence = (PagedTextScreen) app.display.getCurrent();

		// 8 pages down and 2 returns to the top.
		Phone.press('8');
		assertTrue("the licence turns its pages", licence.firstLine > 0);
		Phone.press('2');
		assertEquals(0, licence.firstLine);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("game ended", () -> MIDletBridge.getCurrentMIDlet() != app);
	}

	@Test
	public void yesFinishesLoadingAndIsNotAskedAgain() throws Exception {
		Phone.startAtMenu();

		App again = Phone.restart();
		Phone.waitFor("loaded without the licence", () -> again.display.getCurrent() instanceof IntroScreen
				&& ((IntroScreen) again.display.getCurrent()).progress == 7);
		// A count above 1 shows that the second start read the count saved by the first.
		assertTrue(again.settings.launchCount > 1);
	}
}
