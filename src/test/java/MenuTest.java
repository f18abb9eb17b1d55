/*
 * Moves through the main menu, the help and about pages and the settings with key presses. Each
 * test checks the selection and the screen shown, and some check what a restart on the same phone
 * keeps.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void movingSkipsTheEmptyContinueLineAndFiveOrTheLeftSoftKeyPicks() {
		App app = Phone.startAtMenu();
		assertEquals("", app.mainMenu.items[1]);
		// Item 1, Продолжить, is empty on a new phone, and the selection starts at item 2.
		assertEquals(2, app.mainMenu.selected);

		Phone.press('2');
		// Up skips the empty item 1 and wraps to the last item, 7, and 6 wraps forward again to
		// item 2.
		assertEquals("up from Новая игра wraps past Продолжить", 7, app.mainMenu.selected);
		Phone.press('6');
		assertEquals(2, app.mainMenu.selected);
		Phone.press('8');
		assertEquals(3, app.mainMenu.selected);

		Phone.press('5');
		assertSame(app.helpScreen, Phone.shown(app));
		// Item 3 opens helpScreen with textMode 1, and the about page uses textMode 0.
		assertEquals(1, app.textMode);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(app.mainMenu, Phone.shown(app));

		Phone.press('8');
		Phone.press(Phone.LEFT_SOFT);
		assertSame("Рекорды", app.recordScreen, Phone.shown(app));
	}

	@Test
	public void recordsTableShowsItsFiveRowsOnTheScreen() {
		App app = Phone.startAtMenu();
		Phone.press("88");
		Phone.press(Phone.LEFT_SOFT);
		assertSame("Рекорды", app.recordScreen, Phone.shown(app));
		// The fifth row starts below 1 + 3 pixels and five line heights. With a line height of 10,
		// for example, its bottom is at 64, inside the 65-pixel screen.
		int fifthRowTop = 1 + 3 + 5 * app.lineHeight;
		assertTrue("bottom of the fifth row " + (fifthRowTop + app.lineHeight), fifthRowTop + app.lineHeight <= 65);
	}

	@Test
	public void helpAndAboutTurnPagesAndOkGoesBack() {
		App app = Phone.startAtMenu();
		Phone.press("85");
		assertSame(app.helpScreen, Phone.shown(app));
		Phone.press('8');
		assertTrue(app.helpScreen.firstLine > 0);
		Phone.press('2');
		assertEquals(0, app.helpScreen.firstLine);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(app.mainMenu, Phone.shown(app));

		// The selection stays at item 3 after OK, so three moves down reach item 6.
		Phone.press("8885");
		assertSame(app.helpScreen, Phone.shown(app));
		assertEquals("Об авторах", 0, app.textMode);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(app.mainMenu, Phone.shown(app));
	}

	@Test
	public void settingsSwitchSoundAndVibrationAndKeepThemAfterARestart() throws Exception {
		App app = Phone.startAtMenu();
		Phone.press("8885");
		assertSame(app.optionsMenu, Phone.shown(app));
		assertEquals("Звук ВКЛ", app.optionsMenu.items[1]);
		assertEquals("Вибрация ВКЛ", app.optionsMenu.items[2]);

		Phone.press('5');
		assertEquals("Звук ВЫКЛ", app.optionsMenu.items[1]);
		// Each 85 moves to the next option and picks it: first vibration, then Назад.
		Phone.press("85");
		assertEquals("Вибрация ВЫКЛ", app.optionsMenu.items[2]);
		Phone.press("85");
		assertSame("Назад", app.mainMenu, Phone.shown(app));

		// The restart runs on the same phone, so the saved settings are read back.
		App again = Phone.restart();
		Phone.toMenu(again);
		assertEquals("Звук ВЫКЛ", again.optionsMenu.items[1]);
		assertEquals("Вибрация ВЫКЛ", again.optionsMenu.items[2]);
	}

	@Test
	public void exitSavesAndEndsTheGame() throws Exception {
		App app = Phone.startAtMenu();
		Phone.press('2');
		assertEquals(7, app.mainMenu.selected);
		Phone.press('5');
		Phone.waitFor("game ended", () -> MIDletBridge.getCurrentMIDlet() != app);
		assertNull(app.settings);

		App again = Phone.restart();
		Phone.toMenu(again);
		// The count read on the next start shows that the exit saved the first launch.
		assertEquals("the saved launch count", 2, again.settings.launchCount);
	}
}
