/*
 * Plays games to a score that enters the five-row records table, then checks writing the record,
 * skipping it, changing the name and sending it to a score server over HTTP. The server from
 * stubs/server runs as a separate process for the whole class on a free port. The http.proxyHost
 * and http.proxyPort properties route the game's requests to that server. Some tests point the
 * proxy port elsewhere to cause a lost connection or a bare reply, and restore it in finally.
 * newRecord and send are the shared steps, and serverLog collects the server's output.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

public class RecordTest {

	/** The score server stand-in (stubs/server), reached through the JVM's proxy setting. */
	static Process server;
	static int serverPort;
	static final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startTheScoreServer() throws Exception {
		// Port 0 lets the system choose an unused port, which is then freed for the server.
		serverPort = freePort();
		// The JVM that runs the tests starts the server from its source file, with the port as its
		// argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/HiServ.java", "" + serverPort).redirectErrorStream(true).start();
		// Reading the merged output keeps the server from blocking on a full pipe and gives the
		// last test its log.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"))) {
				for (String line; (line = lines.readLine()) != null; ) {
					serverLog.add(line);
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The server's first line of output is taken as the sign that it is ready.
		Phone.waitFor("the score server", () -> serverLog.size() > 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + serverPort);
	}

	@AfterClass
	public static void stopTheScoreServer() {
		server.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Plays on until the score makes the table, then pauses to the menu. */
	static void playToARecord(App app, GameScreen game) {
		// scores[4] is the lowest row, the score to beat.
		while (game.score <= app.settings.scores[4]) {
			GameTest.hitATarget(game);
			// A completed task whose score is still too low leads to the next briefing, while a
			// reached record stops play where it is.
			if (game.levelCompleted && game.score <= app.settings.scores[4]) {
				Phone.waitFor("the next briefing", () -> app.display.getCurrent() == app.helpScreen);
				GameTest.playOn(app);
			}
		}
		// The pause keeps the score for the menu choice that ends the game.
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(app.mainMenu, Phone.shown(app));
	}

	/** Plays a new game to a record and ends it with Новая игра: «НОВЫЙ РЕКОРД!». */
	static RecordScreen newRecord(App app) {
		GameScreen game = GameTest.startNewGame(app);
		playToARecord(app, game);
		// From Продолжить, 8 selects Новая игра and 5 picks it, and the record screen comes first,
		// in state 1.
		Phone.press("85");
		RecordScreen table = app.recordScreen;
		assertSame(table, Phone.shown(app));
		assertEquals(1, table.state);
		assertEquals(game.score, table.score);
		return table;
	}

	/** In the table: the right soft key asks, the left soft key sends; waits for the answer. */
	static void send(RecordScreen table) {
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Отправить рекорды…?", 2, table.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("an answer", () -> table.state == 4);
	}

	@Test
	public void aNewRecordIsWrittenAtItsPlaceAndOkStartsTheDeferredNewGame() {
		App app = Phone.startAtMenu();
		RecordScreen table = newRecord(app);
		// The score beats row 4 but not row 3 (1060), so it takes place 4.
		assertEquals(4, table.selectedIndex);
		assertEquals(0, table.menuIndex);
		Phone.press('8');
		assertEquals(1, table.menuIndex);
		Phone.press('6');
		assertEquals(2, table.menuIndex);
		// 8 and 6 each move one item down and 2 and 4 one item up, over the three items.
		Phone.press('2');
		Phone.press('4');
		assertEquals(0, table.menuIndex);

		Phone.press(Phone.LEFT_SOFT);
		assertEquals("ЗАПИСАТЬ РЕКОРД", table.score, app.settings.scores[4]);
		assertEquals("Игрок", app.settings.recordNames[4]);
		assertEquals(1060L, app.settings.scores[3]);
		assertEquals(6, App.playingSound);
		assertEquals(0, table.state);

		// OK in state 0 starts the new game that the menu choice put off.
		Phone.press(Phone.LEFT_SOFT);
		assertSame("the deferred new game", app.helpScreen, Phone.shown(app));
		assertEquals(0, app.gameScreen.score);
		assertEquals(0, app.gameScreen.level);
	}

	@Test
	public void notWritingLeavesTheTableAndOkDoesTheDeferredExit() {
		App app = Phone.startAtMenu();
		GameScreen game = GameTest.startNewGame(app);
		playToARecord(app, game);
		long score = game.score;
		// From Продолжить, 2 wraps up to Выход and 5 picks it.
		Phone.press("25");
		assertSame("Выход ends the game first", app.recordScreen, Phone.shown(app));
		assertEquals(score, app.recordScreen.score);

		Phone.press('8');
		Phone.press(Phone.LEFT_SOFT);
		// Item 1 leaves the last row at its old 80 points.
		assertEquals("НЕ ЗАПИСЫВАТЬ", 80L, app.settings.scores[4]);
		assertEquals(-1, app.recordScreen.selectedIndex);

		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the game ended", () -> MIDletBridge.getCurrentMIDlet() != app);
	}

	@Test
	public void aChangedNameIsWrittenAndTheTableKeepsItAfterARestart() throws Exception {
		App app = Phone.startAtMenu();
		RecordScreen table = newRecord(app);
		Phone.press("88");
		Phone.press(Phone.LEFT_SOFT);
		NameScreen keyboard = app.nameScreen;
		assertSame("ИЗМЕНИТЬ ИМЯ", keyboard, Phone.shown(app));
		assertEquals("Игрок", new String(keyboard.nameChars, 0, keyboard.nameLength));

		// 6 moves across the letters and 5 enters one, and the first entry replaces the whole
		// name.
		Phone.press("65");
		assertEquals("the first letter replaces Игрок", "Б", new String(keyboard.nameChars, 0, keyboard.nameLength));
		Phone.press("85");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press("65");
		assertEquals("БТ", new String(keyboard.nameChars, 0, keyboard.nameLength));
		// Six moves left from the cursor's place reach the soft sign.
		Phone.press("4444445");
		assertEquals("the soft sign", "БТЬ", new String(keyboard.nameChars, 0, keyboard.nameLength));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(table, Phone.shown(app));
		// The saved name is БТ, so the soft sign entered last did not stay.
		assertEquals("БТ", app.settings.playerName);

		// Two moves up return to item 0, which writes the row with the new name.
		Phone.press("22");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("БТ", app.settings.recordNames[table.selectedIndex]);

		App again = Phone.restart();
		Phone.toMenu(again);
		Phone.press("885");
		assertSame("Рекорды", again.recordScreen, Phone.shown(again));
		assertEquals("names as they were written", "БТ", again.settings.recordNames[4]);
		assertEquals("БТ", again.settings.playerName);
	}

	@Test
	public void sendingShowsThePlacesOrALostConnectionOrNothingNew() throws Exception {
		App app = Phone.startAtMenu();
		RecordScreen table = newRecord(app);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("a record to send", app.settings.unsent[4]);

		// Nothing listens on a fresh free port, so the request fails and the status is a lost
		// connection.
		System.setProperty("http.proxyPort", "" + freePort());
		try {
			send(table);
			assertEquals("Связь потеряна", 2, app.settings.sendStatus);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(0, table.state);
		} finally {
			System.setProperty("http.proxyPort", "" + serverPort);
		}

		// With the server back, one place comes back for the one unsent record.
		send(table);
		assertEquals(1, app.settings.sendStatus);
		assertEquals(1, app.settings.wapPlaces.length);
		assertTrue(app.settings.wapPlaces[0] >= 1);
		assertFalse("sent", app.settings.unsent[4]);
		String code = app.settings.playerCode;
		assertNotEquals("0000000000", code);

		Phone.press(Phone.LEFT_SOFT);
		send(table);
		// A second send has nothing unsent, which gives status 3.
		assertEquals("Пока нет новых рекордов", 3, app.settings.sendStatus);

		App again = Phone.restart();
		Phone.toMenu(again);
		assertEquals("the player code is kept", code, again.settings.playerCode);
	}

	@Test
	public void theFormIsSentOnceAndAnEmptyReplyKeepsThePlayerCode() throws Exception {
		App app = Phone.startAtMenu();
		RecordScreen table = newRecord(app);
		Phone.press(Phone.LEFT_SOFT);
		String code = app.settings.playerCode;

		List<String> forms = new ArrayList<>();
		// This HTTP server, on a port the system chooses, keeps the first line of each form and
		// answers 200 with no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			forms.add(new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "ISO-8859-1")).readLine());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		System.setProperty("http.proxyPort", "" + empty.getAddress().getPort());
		try {
			send(table);
		} finally {
			System.setProperty("http.proxyPort", "" + serverPort);
			empty.stop(0);
		}
		String form = forms.get(0);
		// Equal first and last indexes mean the field d0=3 appears at most once in the form.
		assertEquals(form, form.indexOf("&d0=3"), form.lastIndexOf("&d0=3"));
		assertEquals("the player code is kept", code, app.settings.playerCode);
	}

	@Test
	public void picturesFromTheServerShowInTheBriefingsAndTheirViewsGoBack() {
		App app = Phone.startAtMenu();
		RecordScreen table = newRecord(app);
		Phone.press(Phone.LEFT_SOFT);
		send(table);
		assertArrayEquals("the server's pictures", new long[] { 101, 102, 103 }, app.settings.pictureIds);

		// The first OK leaves the answer, and the second runs the briefing of the new game that
		// was put off.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		GameScreen game = GameTest.playOn(app);
		for (int level = 0; level < 2; level++) {
			for (int i = 0; i < GameData.tasks[level][0]; i++) {
				GameTest.hitATarget(game);
			}
			Phone.waitFor("the next briefing", () -> app.display.getCurrent() == app.helpScreen);
			if (level == 0) {
				GameTest.playOn(app);
			}
		}
		// Task 3's briefing is the one that shows a picture.
		assertEquals("task 3's briefing starts with '|'", 2, game.level);
		assertNotNull("the stored PNG", app.pictureImage);
		assertEquals("viewed once", 1, app.settings.pictureViews[0]);

		GameTest.playOn(app);
		playToARecord(app, game);
		Phone.press("85");
		Phone.press(Phone.LEFT_SOFT);
		send(table);
		assertEquals(1, app.settings.sendStatus);
		// The next send reports the views of picture 101, which the server logs, and the game's
		// count is reset.
		assertTrue(serverLog.toString(), serverLog.get(serverLog.size() - 1).contains("picture views {101=1,"));
		assertEquals(0, app.settings.pictureViews[0]);
	}
}
