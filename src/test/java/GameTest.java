/*
 * Plays GameScreen the way a player does, with Phone's key presses on a headless phone, and checks
 * its fields: aiming and firing, passing and failing tasks, pausing, the star and pound keys and a
 * whole game. startNewGame and playOn lead through the briefings into a running task, and
 * hitATarget steers with nearestTarget until one more hit counts. Each wait polls fields that the
 * game thread changes and gives up after 20 seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest {

	/** From the main menu: Новая игра, OK through the briefings, until the task runs. */
	static GameScreen startNewGame(App app) {
		// Новая игра is selected when the menu opens, so 5 starts it with its first briefing.
		Phone.press('5');
		return playOn(app);
	}

	/** OKs the briefings shown until the next task runs. */
	static GameScreen playOn(App app) {
		GameScreen game = app.gameScreen;
		// Each OK leaves one briefing, and once helpScreen is gone the game screen must be the one
		// shown.
		while (Phone.shown(app) == app.helpScreen) {
			Phone.press(Phone.LEFT_SOFT);
		}
		assertSame(game, Phone.shown(app));
		assertTrue(game.levelRunning);
		return game;
	}

	/** Aims at a target with the keys, the way a player does, and fires once it is under the sight. */
	static void hitATarget(GameScreen game) {
		int hits = game.hits;
		long end = System.currentTimeMillis() + 20000;
		while (game.hits == hits) {
			// A failed task takes no more hits, so waiting longer would be pointless.
			assertTrue("a hit in time", System.currentTimeMillis() < end && !game.levelFailed);
			// Each empty slot gets a target with a chance of 1 in 20 per 50 ms step.
			Phone.waitFor("a target", () -> nearestTarget(game) != -1);
			int i = nearestTarget(game);
			int dx = game.targetX[i] - game.sightX;
			int dy = game.targetY[i] - game.sightY;
			// Keys move the sight by 3 only up or sideways, and it sinks 1 pixel every fourth
			// step, so the test waits for a target below to come level. A sight within 1 pixel
			// each way lies inside even the smallest target, of radius 3, since 1 + 1 ≤ 9.
			if (dy < -1) {
				Phone.press((dx < -1) ? '1' : (dx > 1) ? '3' : '2');
			} else if (dx < -1) {
				Phone.press('4');
			} else if (dx > 1) {
				Phone.press('6');
			} else if (dy > 1) {
				sleep(50); // the sight sinks by itself
			} else if (game.magazine == 0) {
				Phone.press(Phone.LEFT_SOFT);
			} else {
				Phone.press('5');
			}
		}
	}

	/** The target the sight reaches first: moving up is quick, sinking down is slow. */
	static int nearestTarget(GameScreen game) {
		int best = -1, bestCost = Integer.MAX_VALUE;
		for (int i = 0; i < game.targetKind.length; i++) {
			int dy = game.targetY[i] - game.sightY;
			// Each pixel down costs 20 because sinking is slow: a target 10 right and 2 below
			// costs 50, and one 30 right and 5 above costs only 35.
			int cost = Math.abs(game.targetX[i] - game.sightX) + ((dy > 0) ? 20 * dy : -dy);
			if (game.targetKind[i] != -1 && cost < bestCost) {
				best = i;
				bestCost = cost;
			}
		}
		return best;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves the sight to the top left corner, where no target can be under it. */
	static void aimAtTheSky(GameScreen game) {
		// Key 1 moves the sight by −3 both ways, clamped at x 0 and at the field top 12. Target
		// centres lie at least their radius r in from both edges, so here dx² + dy² ≥ 2r² > r².
		while (game.sightX > 0 || game.sightY > 12) {
			Phone.press('1');
		}
	}

	@Test
	public void aimingAndFiringOnATargetScoresAndUsesARound() {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		assertEquals(0, game.level);
		assertEquals(5, game.magazine);
		// The reserve is the task's rounds minus the magazine of 5, so 10 means task 0 has 15
		// rounds.
		assertEquals(10, game.reserve);

		int y = game.sightY;
		Phone.press('2');
		// The test checks only that y is less than before, because the sight may sink by itself
		// after the press.
		assertTrue("2 moves the sight up", game.sightY < y);
		int x = game.sightX;
		Phone.press('4');
		assertEquals(x - 3, game.sightX);
		Phone.press('6');
		assertEquals(x, game.sightX);

		hitATarget(game);
		assertTrue("10 or 30 points", game.score == 10 || game.score == 30);
		// fire plays sound 8 plus the kind of the target hit.
		assertEquals("the sound of its value", game.score == 10 ? 8 : 9, App.playingSound);
		assertEquals(4, game.magazine);

		long score = game.score;
		aimAtTheSky(game);
		Phone.press('5');
		assertEquals("a missed shot scores nothing", score, game.score);
		assertEquals(3, game.magazine);

		Phone.press(Phone.LEFT_SOFT);
		// The reload takes min(5 − 3, 10) = 2 rounds, which leaves 8 in reserve.
		assertEquals(5, game.magazine);
		assertEquals(8, game.reserve);
	}

	@Test
	public void aPassedTaskLeadsToTheNextBriefingAndAFailedOneEndsTheGame() {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		for (int i = 0; i < 5; i++) {
			hitATarget(game);
		}
		assertTrue(game.levelCompleted);
		Phone.waitFor("next briefing", () -> app.display.getCurrent() == app.helpScreen);
		assertEquals(1, game.level);
		// prepareTask for the next task saves its index plus one, so Продолжить restarts that
		// task.
		assertEquals(2, app.settings.savedLevel);

		playOn(app);
		aimAtTheSky(game);
		for (int shot = 0; shot < 10; shot++) {
			if (game.magazine == 0) {
				Phone.press(Phone.LEFT_SOFT);
			}
			Phone.press('5');
		}
		Phone.waitFor("task failed", () -> game.levelFailed);
		assertEquals(5, App.playingSound);

		// the last record of the table has 80 points
		Object end = (game.score > 80) ? app.recordScreen : app.mainMenu;
		Phone.waitFor("new record or menu", () -> app.display.getCurrent() == end);
		assertFalse(game.levelRunning);
		assertEquals("", app.mainMenu.items[1]);
		assertEquals(-1, app.settings.savedLevel);
	}

	@Test
	public void theRightSoftKeyPausesAndContinueResumesAlsoAfterARestart() throws Exception {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		hitATarget(game);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(app.mainMenu, Phone.shown(app));
		int ticks = game.ticks;
		GameTest.sleep(300);
		// 300 ms is six 50 ms steps, and none of them ran.
		assertEquals("nothing moves in the menu", ticks, game.ticks);

		assertEquals("Продолжить", app.mainMenu.items[1]);
		Phone.press('5');
		assertSame(game, Phone.shown(app));
		assertEquals(1, game.hits);
		Phone.waitFor("the task goes on", () -> game.ticks > ticks);

		App again = Phone.restart();
		Phone.toMenu(again);
		assertEquals("Продолжить", again.mainMenu.items[1]);
		Phone.press('5');
		assertSame(again.gameScreen, Phone.shown(again));
		// The new instance reads the saved task 1 and prepares level 0 afresh, with no hits.
		assertEquals("the saved task, from its start", 0, again.gameScreen.level);
		assertEquals(0, again.gameScreen.hits);
		Phone.waitFor("the task runs", () -> again.gameScreen.ticks > 0);
	}

	@Test
	public void aCallPausesTheGameUntilAKeyIsPressed() {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		app.display.setCurrent(new javax.microedition.lcdui.Form("Звонок"));
		Phone.sync();
		assertTrue(game.paused);
		app.display.setCurrent(game);
		Phone.sync();
		int ticks = game.ticks;
		GameTest.sleep(300);
		assertEquals("the game waits", ticks, game.ticks);

		// While the game is paused, a key only clears the pause and does not move the sight.
		Phone.press('2');
		assertFalse(game.paused);
		Phone.waitFor("the task goes on", () -> game.ticks > ticks);
	}

	@Test
	public void starAndPoundSwitchSoundAndVibrationLikeTheSettings() {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		Phone.press('*');
		assertEquals("Звук ВЫКЛ", app.optionsMenu.items[1]);
		assertFalse(app.settings.getSoundEnabled());
		Phone.press('#');
		assertEquals("Вибрация ВЫКЛ", app.optionsMenu.items[2]);
		assertFalse(app.settings.getVibrationEnabled());
		Phone.press('*');
		assertEquals("Звук ВКЛ", app.optionsMenu.items[1]);
		assertSame(game, Phone.shown(app));
	}

	@Test
	public void playingAllSevenTasksShowsTheFinalMessagesAndEndsTheGame() {
		App app = Phone.startAtMenu();
		GameScreen game = startNewGame(app);
		for (int level = 0; level < 7; level++) {
			assertEquals(level, game.level);
			for (int i = 0; i < GameData.tasks[level][0]; i++) {
				hitATarget(game);
			}
			Phone.waitFor("the next messages", () -> app.display.getCurrent() == app.helpScreen);
			if (level < 6) {
				playOn(app);
			}
		}
		// After the last task the level is incremented past it and no new task is prepared.
		assertEquals(7, game.level);
		long score = game.score;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("«end» at the second final line", 7, App.playingSound);
		Phone.press(Phone.LEFT_SOFT);

		assertSame("НОВЫЙ РЕКОРД!", app.recordScreen, Phone.shown(app));
		assertEquals(score, app.recordScreen.score);
		assertFalse(game.levelRunning);
		assertEquals(-1, app.settings.savedLevel);
	}
}
