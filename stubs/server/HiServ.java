/*
 * Stand-in for the game's score server http://hiscores.example/hi/hiserv.php (the real one is not
 * rebuilt). It answers in the format SaveDataManager.run reads, ranks every record it has received,
 * and holds three blank placeholder pictures. The game reaches it through the JVM's proxy setting:
 * java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> ...
 *
 * Run: java stubs/server/HiServ.java <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class HiServ {

	static final Charset CP1251 = Charset.forName("windows-1251");

	/** The pictures the server holds: id, caption ('|' breaks a line), a blank PNG. */
	static final long[] PICTURE_IDS = { 101, 102, 103 };
	static final String[] CAPTIONS = {
		"ЛУЧШИЙ СНАЙПЕР|НЕДЕЛИ",
		"СОРЕВНОВАНИЯ|СНАЙПЕРОВ",
		"НОВОЕ ОРУЖИЕ|СКОРО В ИГРЕ"
	};
	static final List<byte[]> PICTURES = new ArrayList<>();

	/** Every record received: score and name. */
	static final List<Long> scores = new ArrayList<>();
	static final List<String> names = new ArrayList<>();

	/** How often each picture was viewed, as the phones report it. */
	static final Map<Long, Long> views = new HashMap<>();

	static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		for (int i = 0; i < PICTURE_IDS.length; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(40, 24, BufferedImage.TYPE_INT_ARGB), "png", png);
			PICTURES.add(png.toByteArray());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/hi/hiserv.php", HiServ::answer);
		server.start();
		System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
	}

	static synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		// a repeated field counts with its last value
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), CP1251).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "windows-1251"));
			}
		}

		StringBuilder reply = new StringBuilder();
		String code = form.getOrDefault("a2", "0000000000");
		if (code.equals("0000000000")) {
			code = String.format("%010d", 1 + random.nextInt(999999999));
		}
		reply.append(code);

		reply.append(PICTURES.size()).append(' ');
		for (int k = 0; k < PICTURES.size(); k++) {
			long id = PICTURE_IDS[k];
			String held = form.get("d" + (2 * k + 1));
			if (held != null && Long.parseLong(held) == id) {
				reply.append("0 ");
			} else {
				// anchor C, x 48, y 2, text height 20 (+1), no sheet image (0), picture centred below
				reply.append(id).append(" C48 2 21 0 C");
				byte[] caption = CAPTIONS[k].getBytes(CP1251);
				reply.append(caption.length).append(' ').append(hex(caption));
				reply.append(PICTURES.get(k).length).append(' ').append(hex(PICTURES.get(k)));
			}
			String viewed = form.get("d" + (2 * k + 2));
			if (held != null && viewed != null && Long.parseLong(held) != 0) {
				views.merge(Long.parseLong(held), Long.parseLong(viewed), Long::sum);
			}
		}

		int count = Integer.parseInt(form.getOrDefault("e0", "0"));
		List<Long> sent = new ArrayList<>();
		for (int j = 1; j <= 2 * count; j += 2) {
			long score = Long.parseLong(form.get("e" + j));
			sent.add(score);
			scores.add(score);
			names.add(form.get("e" + (j + 1)));
		}
		for (long score : sent) {
			int place = 1;
			for (long other : scores) {
				if (other > score) {
					place++;
				}
			}
			reply.append(place).append(' ');
		}
		System.out.println("player " + code + " sent " + sent + "; table " + scores + " " + names
				+ "; picture views " + views);

		byte[] body = reply.toString().trim().getBytes(CP1251);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02X", b & 0xff));
		}
		return s.toString();
	}
}
