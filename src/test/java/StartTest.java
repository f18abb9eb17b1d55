import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void loadingFillsTheBarOverSevenStepsThenTheRightSoftKeyOpensTheMenu() {
		App app = Phone.start("sniper.jad");
		Phone.waitFor("licence", () -> app.display.getCurrent() instanceof PagedTextScreen);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("loaded", () -> app.display.getCurrent() instanceof IntroScreen
				&& ((IntroScreen) app.display.getCurrent()).progress == 7);
		assertEquals(7, ((IntroScreen) app.display.getCurrent()).totalSteps);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("main menu", () -> app.display.getCurrent() == app.mainMenu);
		assertNotNull(app.gameScreen);
	}

	@Test
	public void tooLittleStorageShowsTheErrorScreenAndOkQuits() throws Exception {
		File jad = File.createTempFile("sniper", ".jad");
		jad.deleteOnExit();
		String settings = new String(Files.readAllBytes(new File("sniper.jad").toPath()), "UTF-8");
		Files.write(jad.toPath(), settings.replaceAll("MIDlet-Data-Size: \\d+",
				"MIDlet-Data-Size: " + Integer.MAX_VALUE).getBytes("UTF-8"));

		App app = Phone.start(jad.getPath());
		Phone.waitFor("error screen", () -> app.errorMessage != null
				&& app.display.getCurrent() instanceof PagedTextScreen);
		assertTrue(app.errorMessage.startsWith("ТРЕБУЕТСЯ " + Integer.MAX_VALUE + " БАЙТ"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("game ended", () -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
