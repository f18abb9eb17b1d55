/*
 * Drives the game inside the emulator through the Phone helpers and checks three paths: startup
 * through the licence and loading screens to the main menu, the error screen when the descriptor
 * asks for more data storage than is available, and sprite sheet parsing. Each test starts the app
 * from a descriptor file, then waits on display state instead of sleeping, pressing soft keys
 * between waits.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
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
		// Raising the data size to Integer.MAX_VALUE makes the startup storage check fail, which
		// the error message below then reports.
		Files.write(jad.toPath(), settings.replaceAll("MIDlet-Data-Size: \\d+",
				"MIDlet-Data-Size: " + Integer.MAX_VALUE).getBytes("UTF-8"));

		App app = Phone.start(jad.getPath());
		Phone.waitFor("error screen", () -> app.errorMessage != null
				&& app.display.getCurrent() instanceof PagedTextScreen);
		assertTrue(app.errorMessage.startsWith("ТРЕБУЕТСЯ " + Integer.MAX_VALUE + " БАЙТ"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("game ended", () -> MIDletBridge.getCurrentMIDlet() != app);
	}

	@Test
	public void aSheetLoadsWholeFromShortReadsAndWithSixteenBitCountsAndCoordinates() throws Exception {
		Phone.start("sniper.jad");
		SpriteSheet sheet = new SpriteSheet("c_abc.res");
		// The frames from the normal load are kept so they can be compared with a second load that
		// reads in small pieces.
		short[][] frames = sheet.frames;
		sheet.load(new FilterInputStream(getClass().getResourceAsStream("c_abc.res")) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Each bulk read returns at most 7 bytes, so the loader has to keep reading until
				// every block is complete.
				return super.read(b, off, Math.min(len, 7));
			}
		});
		assertNotNull("the picture read in pieces", sheet.images[0]);
		assertArrayEquals(frames, sheet.frames);

		// two-byte coordinates: 130 frames with the anchor x -300, a group with the offsets -300, 200
		ByteArrayOutputStream wide = new ByteArrayOutputStream();
		wide.write("SPRSHEET".getBytes("US-ASCII"));
		// The bytes (byte) 130, 0 give the count 130 little-endian; taken as one signed byte it
		// would be -126.
		wide.write(new byte[] { 16, 0, 0, (byte) 130, 0, 1, 0, 0, 0 });
		byte[] frame = new byte[17];
		frame[0] = 2;
		frame[1] = (byte) 0xD4;
		// Bytes 0xD4, 0xFE form 0xFED4 = 65236, which is -300 as a signed 16-bit value.
		frame[2] = (byte) 0xFE;
		for (int i = 0; i < 130; i++) {
			wide.write(frame);
		}
		wide.write(new byte[] { 4, 1, 0, 0, (byte) 0xD4, (byte) 0xFE, (byte) 200, 0, 0, 0 });
		sheet.load(new ByteArrayInputStream(wide.toByteArray()));
		assertEquals(130, sheet.frames.length);
		assertEquals(-300, sheet.frames[129][0]);
		assertArrayEquals(new short[] { 0, -300, 200, 0 }, sheet.groups[0][0]);
	}
}
