import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless mode (an in-memory record store),
 * with the phone's font from stubs/phone as play.sh does, and presses the phone's keys, the way a player does.
 */
class Phone {

	/**
	 * Key codes for the left and right soft keys as the emulated device reports them.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The games started in this JVM: their threads outlive them, as on a phone that is not switched off. */
	private static final List<App> started = new ArrayList<>();

	/** Starts the game on a new phone (empty record store) with the given JAD. */
	static App start(String jad) {
		// The previous game is closed first, so each test starts on a new phone.
		close();
		// With the system class loader, the MIDlet is the same App class the tests cast to.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/default/nokia-font.xml",
				"--propertiesjad", jad, "App" });
		return current();
	}

	/** Starts the game on a new phone and accepts the licence; returns at the main menu. */
	static App startAtMenu() {
		App app = start("sniper.jad");
		waitFor("licence", () -> app.display.getCurrent() instanceof PagedTextScreen);
		press(LEFT_SOFT);
		toMenu(app);
		return app;
	}

	/** Waits for the loading screen to finish and closes it with the right soft key. */
	static void toMenu(App app) {
		waitFor("loaded", () -> app.display.getCurrent() instanceof IntroScreen
				&& ((IntroScreen) app.display.getCurrent()).progress == 7);
		press(RIGHT_SOFT);
		waitFor("main menu", () -> app.display.getCurrent() == app.mainMenu);
	}

	/** Ends the running game as the phone does, then starts it again on the same phone. */
	static App restart() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		// The running emulator is kept in a private static field; initMIDlet(true) starts a new
		// instance on the same record store.
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common) instance.get(null)).initMIDlet(true);
		// Pausing the old instance stops its threads, which would otherwise keep running.
		if (old instanceof App) {
			((App) old).pauseApp();
		}
		waitFor("new game instance", () -> MIDletBridge.getCurrentMIDlet() != old);
		return current();
	}

	/** Closes the game on the current phone, if one runs, and stops the threads of every game started. */
	static void close() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null && access.midlet instanceof App) {
			try {
				access.destroyApp(true);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		// Every game started in this JVM is paused, so no old thread goes on touching the screen.
		for (App app : started) {
			app.pauseApp();
		}
	}

	static App current() {
		waitFor("game started", () -> MIDletBridge.getCurrentMIDlet() instanceof App);
		App app = (App) MIDletBridge.getCurrentMIDlet();
		started.add(app);
		return app;
	}

	/** Presses and releases a key, then waits until the phone has handled it. */
	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sync();
	}

	static void press(String keys) {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	/** Waits until the events queued so far, and those they queued, are handled. */
	static void sync() {
		// The first round returns after the events queued before it, and the second after those
		// they queued. Each waits at most 5 s, then goes on.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
			try {
				done.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Displayable shown(App app) {
		sync();
		return app.display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 5 ms and gives up after 20 s, naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
