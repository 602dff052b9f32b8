// Stand-in for the game site (https://www.games.example), used by the tests and the start script;
// it is not part of the app. It serves the site's mobile API, game list and thumbnails from
// accounts.tsv and games.tsv (folder in System property site.data) over HTTPS on 127.0.0.1:443.
package com.fenrotor.roblox_client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInSite {
	/** The newest versionCode the site announces; the app's own is 1. */
	public static volatile int newestVersionCode = 1;

	private static final String BASE = "https://www.games.example";
	private static final String COOKIE = "SiteSession";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private record Account(String name, String password, long robux, long tickets, boolean club, boolean approved, long id, String thumbnail) {}
	private record Game(long id, String name, String creator, long players) {}

	private static final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by lower-cased name
	private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session -> lower-cased name
	private static final Map<String, Integer> failures = new ConcurrentHashMap<>(); // lower-cased name -> failed logins
	private static volatile List<Game> games = List.of();
	private static final SecureRandom random = new SecureRandom();
	private static long nextUserId;
	private static HttpsServer server;
	private static ExecutorService executor;

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			Path data = Paths.get(System.getProperty("site.data", "."));
			accounts.clear();
			sessions.clear();
			failures.clear();
			nextUserId = 1;
			for (String[] r : readTsv(data.resolve("accounts.tsv"), 8)) {
				Account a = new Account(r[0], r[1], Long.parseLong(r[2]), Long.parseLong(r[3]), Boolean.parseBoolean(r[4]), Boolean.parseBoolean(r[5]), Long.parseLong(r[6]), r[7]);
				accounts.put(key(a.name()), a);
				nextUserId = Math.max(nextUserId, a.id() + 1);
			}
			List<Game> list = new ArrayList<>();
			for (String[] r : readTsv(data.resolve("games.tsv"), 4))
				list.add(new Game(Long.parseLong(r[0]), r[1], r[2], Long.parseLong(r[3])));
			games = List.copyOf(list);
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("site.keystore")))) {
				store.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", StandInSite::handle);
			executor = Executors.newCachedThreadPool();
			s.setExecutor(executor);
			s.start();
			server = s;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new IllegalStateException("stand-in site did not start: " + e, e);
		}
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
		executor = null;
	}

	public static boolean hasAccount(String username) {
		return username != null && accounts.containsKey(key(username));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			switch (path) {
			case "/mobileapi/login":
			case "/mobileapi/signup":
				Map<String, String> f = parseForm(form);
				String name = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
				if (name.isEmpty() || password.isEmpty())
					status(ex, "MissingRequiredField");
				else if (path.endsWith("login"))
					login(ex, name, password);
				else
					signUp(ex, name, password);
				break;
			case "/mobileapi/userinfo": userInfo(ex); break;
			case "/mobileapi/logout":
				String session = session(ex);
				if (session != null)
					sessions.remove(session);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
				json(ex, "{\"Status\": \"OK\"}");
				break;
			case "/mobileapi/version": json(ex, "{\"VersionCode\": " + newestVersionCode + "}"); break;
			case "/Games/List-Json": gameList(ex, query); break;
			case "/asset-thumbnail/json":
				long asset = Long.parseLong(query.getOrDefault("assetId", ""));
				json(ex, "{\"Url\": " + q(thumbUrl(asset, number(query, "width", 100), number(query, "height", 100), format(query))) + "}");
				break;
			default:
				if (path.startsWith("/thumbs/"))
					thumb(ex, Long.parseLong(path.substring("/thumbs/".length())), query);
				else
					send(ex, "text/html; charset=utf-8", page(path, "").getBytes(UTF_8));
			}
		} catch (IllegalArgumentException e) { // bad numbers and bad %-escapes
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			byte[] b = ("bad request: " + e.getMessage() + "\n").getBytes(UTF_8);
			ex.sendResponseHeaders(400, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	private static void login(HttpExchange ex, String name, String password) throws IOException {
		String key = key(name);
		Account a = accounts.get(key);
		if (failures.getOrDefault(key, 0) >= 3)
			status(ex, "FailedLoginPerUserFloodcheck");
		else if (a == null)
			status(ex, "InvalidUsername");
		else if (!a.password().equals(password)) {
			failures.merge(key, 1, Integer::sum);
			status(ex, "InvalidPassword");
		} else if (!a.approved())
			status(ex, "AccountNotApproved");
		else
			signIn(ex, a);
	}

	private static void signUp(HttpExchange ex, String name, String password) throws IOException {
		Account a;
		synchronized (accounts) {
			if (accounts.containsKey(key(name))) {
				status(ex, "UsernameTaken");
				return;
			}
			long id = nextUserId++;
			a = new Account(name, password, 0, 10, false, true, id, thumbUrl(id, 110, 110, "png"));
			accounts.put(key(name), a);
		}
		signIn(ex, a);
	}

	private static void signIn(HttpExchange ex, Account a) throws IOException {
		String session = new java.math.BigInteger(128, random).toString(36);
		sessions.put(session, key(a.name()));
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
		json(ex, "{\"Status\": \"OK\", \"UserInfo\": " + userJson(a) + "}");
	}

	private static void userInfo(HttpExchange ex) throws IOException {
		String session = session(ex);
		Account a = session == null ? null : accounts.get(sessions.get(session));
		if (a != null)
			json(ex, userJson(a));
		else
			send(ex, "text/html; charset=utf-8", page("Sign in", "<form method=\"post\" action=\"/mobileapi/login\">"
				+ "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form>").getBytes(UTF_8));
	}

	private static void gameList(HttpExchange ex, Map<String, String> query) throws IOException {
		List<Game> all = games;
		StringBuilder out = new StringBuilder("[");
		int from = number(query, "startRows", 0), to = (int) Math.min(all.size(), (long) from + number(query, "maxRows", all.size()));
		for (int i = from; i < to; i++) {
			Game g = all.get(i);
			out.append(i > from ? ", " : "").append("{\"PlaceID\": ").append(g.id()).append(", \"Name\": ").append(q(g.name()))
				.append(", \"CreatorName\": ").append(q(g.creator())).append(", \"PlayerCount\": ").append(g.players()).append('}');
		}
		json(ex, out.append(']').toString());
	}

	private static void thumb(HttpExchange ex, long id, Map<String, String> query) throws IOException {
		int width = number(query, "width", 100), height = number(query, "height", 100);
		if (width < 1 || height < 1 || width > 4096 || height > 4096)
			throw new NumberFormatException("size " + width + "x" + height);
		String format = format(query);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Each thumbnail is one flat colour worked out from the id alone, at the requested size
		// and format. So the image is the same for a given id whatever the account or game, unlike
		// the public site's thumbnails, which are real pictures of the content.
		long h = id * 0x9E3779B97F4A7C15L;
		Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), (int) (h ^ (h >>> 29)) & 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			throw new IOException("no ImageIO writer for " + format);
		send(ex, "image/" + format, out.toByteArray());
	}

	private static String userJson(Account a) {
		return "{\"UserName\": " + q(a.name()) + ", \"UserID\": " + a.id() + ", \"RobuxBalance\": " + a.robux() + ", \"TicketsBalance\": " + a.tickets()
			+ ", \"IsAnyBuildersClubMember\": " + a.club() + ", \"ThumbnailUrl\": " + q(a.thumbnail()) + "}";
	}

	private static String thumbUrl(long id, int width, int height, String format) {
		return BASE + "/thumbs/" + id + "?width=" + width + "&height=" + height + "&format=" + format;
	}

	private static String session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith(COOKIE + "=") && sessions.containsKey(c.substring(COOKIE.length() + 1)))
					return c.substring(COOKIE.length() + 1);
			}
		return null;
	}

	private static void status(HttpExchange ex, String status) throws IOException {
		json(ex, "{\"Status\": " + q(status) + "}");
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		send(ex, "application/json; charset=utf-8", json.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title.replace("&", "&amp;").replace("<", "&lt;")
			+ "</title></head><body>" + body + "</body></html>";
	}

	/** A JSON string literal. */
	private static String q(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
				map.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return map;
	}

	private static int number(Map<String, String> query, String name, int otherwise) {
		String value = query.get(name);
		int n = value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
		if (n < 0)
			throw new NumberFormatException(name + " is negative: " + n);
		return n;
	}

	private static String format(Map<String, String> query) {
		String f = query.getOrDefault("format", "png").toLowerCase(Locale.ROOT);
		return f.equals("jpeg") || f.equals("jpg") ? "jpeg" : "png";
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** The rows after the header line, skipping blank lines and lines starting with #. */
	private static List<String[]> readTsv(Path file, int columns) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		for (String[] row : rows)
			if (row.length < columns)
				throw new IOException(file + ": " + columns + " tab-separated columns expected in " + String.join("\t", row));
		return rows.isEmpty() ? rows : rows.subList(1, rows.size());
	}
}
