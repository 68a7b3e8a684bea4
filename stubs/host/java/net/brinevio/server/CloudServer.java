package net.brinevio.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.brinevio.game.Signing;

/**
 * Stands in for the game's cloud server (SocialSession: login, player name, news, leaderboards,
 * promo codes) and for the analytics endpoint (AnalyticsTracker's __utm.gif hits), on 127.0.0.1
 * with a free port. Requests carry one parameter, sc, as Signing.sign writes it: the masked JSON
 * and its HMAC-SHA1 keyed with the device id, each in unpadded base64url. The mask is applied
 * through Signing's own code. Login and redeem replies are signed the way Signing.verify checks
 * them, with this server's own RSA key pair, made at start. It redeems no promo code.
 * main() starts it by hand and prints the settings that point the game at it.
 */
public final class CloudServer {
	private static final long HOUR = 3600000L;
	private static final int SESSION_HOURS = 168;

	private static final class Player {
		String udid, id, name, facebook;
		final Map<Integer, long[]> best = new HashMap<>(); // mode -> {score, time reached}
	}

	private static final class News {
		long posted;
		String title, message, link;
	}

	private final HttpServer http;
	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();
	private final byte[] picture;
	private final byte[] pixel;
	private final Map<String, Player> players = new HashMap<>(); // by udid
	private final Map<String, Player> sessions = new HashMap<>(); // by token
	/**
	 * Expired tokens are refused but never dropped from this map or from sessions, so both grow
	 * with each login that does not renew.
	 */
	private final Map<String, Long> expiries = new HashMap<>();
	private final List<News> news = new ArrayList<>();
	private int nextId;
	private int analyticsHits;
	private int redeemRequests;

	public static void main(String[] args) {
		CloudServer server = CloudServer.start();
		System.out.println("Cloud and analytics stand-in running; start the game with:");
		for (String setting : server.settings()) {
			System.out.println("  -D" + setting);
		}
		System.out.println("Stop it with Ctrl-C.");
	}

	public static CloudServer start() {
		try {
			return new CloudServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each start makes a new key pair and empty tables, so a game must be given this run's
	 * publicKey(), and no player, session or score outlives the process.
	 */
	private CloudServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		picture = image(64, 0xFF3A7BD5, "png");
		pixel = image(1, 0xFFFFFFFF, "gif");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		addNews("Welcome to the Hall of Fame", "Beat your best score|and climb the leaderboard.", pictureUrl());
	}

	/** Stops the server and clears the settings that still point at it. */
	public void stop() {
		for (String setting : settings()) {
			int eq = setting.indexOf('=');
			if (setting.substring(eq + 1).equals(System.getProperty(setting.substring(0, eq)))) {
				System.clearProperty(setting.substring(0, eq));
			}
		}
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public String analyticsUrl() {
		return url() + "/__utm.gif";
	}

	public String pictureUrl() {
		return url() + "/news/picture.png";
	}

	/** The public key in the form Signing.init reads: base64url modulus, '.', base64url exponent. */
	public String publicKey() {
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		return b64(key.getModulus().toByteArray()) + "." + b64(key.getPublicExponent().toByteArray());
	}

	/** The system properties that point the game at this server. */
	public String[] settings() {
		return new String[] { "brinevio.server=" + url(), "brinevio.analytics=" + analyticsUrl(), "brinevio.server.key=" + publicKey() };
	}

	/** Sets the settings in this JVM, for a game started in the same process (the host's start, tests). */
	public void applySettings() {
		for (String setting : settings()) {
			int eq = setting.indexOf('=');
			System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
		}
	}

	public synchronized void addNews(String title, String message, String link) {
		News item = new News();
		item.posted = System.currentTimeMillis();
		item.title = title;
		item.message = message;
		item.link = link;
		news.add(0, item);
	}

	/** Another player, holding a name and a best score in one mode. */
	public synchronized void addPlayer(String name, int mode, int score) {
		Player p = player("player-" + (nextId + 1));
		p.name = name;
		p.best.put(mode, new long[] { score, System.currentTimeMillis() });
	}

	public synchronized int analyticsHits() {
		return analyticsHits;
	}

	public synchronized int redeemRequests() {
		return redeemRequests;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/news/picture.png")) {
				reply(ex, 200, "image/png", picture);
			} else if (path.equals("/__utm.gif")) {
				++analyticsHits;
				reply(ex, 200, "image/gif", pixel);
			} else {
				boolean post = ex.getRequestMethod().equals("POST");
				String form = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
				String sc = param(form, "sc");
				int dot = sc == null ? -1 : sc.indexOf('.');
				if (dot < 0) {
					text(ex, 400, "no sc");
					return;
				}
				byte[] masked = Base64.getUrlDecoder().decode(sc.substring(0, dot));
				byte[] mac = Base64.getUrlDecoder().decode(sc.substring(dot + 1));
				JSONObject req = new JSONObject(new String(mask(masked.clone()), StandardCharsets.UTF_8));
				route(ex, path, post, req, masked, mac);
			}
		} catch (Exception e) {
			text(ex, 400, String.valueOf(e));
		}
	}

	private void route(HttpExchange ex, String path, boolean post, JSONObject req, byte[] masked, byte[] mac) throws Exception {
		if (path.equals("/auth/session") && !post) {
			String udid = req.optString("udid", "");
			if (udid.isEmpty() || !hmacMatches(udid, masked, mac)) {
				text(ex, 403, "bad signature");
				return;
			}
			String old = req.optString("renew", null);
			if (old != null && sessions.get(old) != null && sessions.get(old).udid.equals(udid)) {
				sessions.remove(old);
				expiries.remove(old);
			}
			Player p = player(udid);
			byte[] t = new byte[18];
			random.nextBytes(t);
			String token = b64(t);
			sessions.put(token, p);
			expiries.put(token, System.currentTimeMillis() + SESSION_HOURS * HOUR);
			JSONObject out = new JSONObject();
			out.put("nonce", req.optString("nonce", ""));
			out.put("session", token);
			out.put("expires", SESSION_HOURS);
			out.put("id", p.id);
			out.put("name", p.name);
			out.put("location", ""); // no place can be told from a loopback address
			signed(ex, out);
			return;
		}
		String token = req.optString("session", "");
		Player p = sessions.get(token);
		if (p == null || System.currentTimeMillis() > expiries.get(token)) {
			text(ex, 401, "no session");
			return;
		}
		if (!hmacMatches(p.udid, masked, mac)) {
			text(ex, 403, "bad signature");
			return;
		}
		if (path.equals("/me/agent") && post) {
			String name = req.optString("name", null);
			if (name != null) {
				name = name.trim();
				if (name.isEmpty() || !nameFree(name, p)) {
					text(ex, 409, "name not available");
					return;
				}
				p.name = name;
			} else if (req.has("facebook")) {
				p.facebook = req.getString("facebook");
			} else {
				text(ex, 400, "nothing to change");
				return;
			}
			text(ex, 200, "");
		} else if (path.equals("/me/news") && !post) {
			JSONArray out = new JSONArray();
			long now = System.currentTimeMillis();
			for (News n : news) {
				JSONObject o = new JSONObject();
				o.put("time", (now - n.posted) / 1000);
				o.put("link", n.link);
				o.put("title", n.title);
				o.put("message", n.message);
				o.put("picture", pictureUrl());
				out.put(o);
			}
			reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/me/redeem") && !post) {
			// Redeeming a code would grant a product, so every code is refused, as an unpaid store does:
			// the signed reply names no product.
			++redeemRequests;
			JSONObject out = new JSONObject();
			out.put("nonce", req.optString("nonce", ""));
			signed(ex, out);
		} else if (path.equals("/me/leaderboard") && post) {
			int mode = Integer.parseInt(req.getString("mode"));
			int value = Integer.parseInt(req.getString("value"));
			long[] best = p.best.get(mode);
			if (best == null || value > best[0]) {
				p.best.put(mode, new long[] { value, System.currentTimeMillis() });
			}
			text(ex, 200, "");
		} else if (path.equals("/me/leaderboard") && !post) {
			int mode = Integer.parseInt(req.optString("mode", "0"));
			int limit = Integer.parseInt(req.optString("limit", "10"));
			// scope is read by no rule here: the stand-in keeps one board per mode, for everyone
			List<Player> board = new ArrayList<>();
			for (Player q : players.values()) {
				if (q.best.containsKey(mode)) {
					board.add(q);
				}
			}
			// higher score first; of equal scores, the one reached earlier
			board.sort((a, b) -> {
				long[] x = a.best.get(mode), y = b.best.get(mode);
				return x[0] != y[0] ? Long.compare(y[0], x[0]) : Long.compare(x[1], y[1]);
			});
			JSONArray out = new JSONArray();
			for (int rank = 0; rank < board.size(); rank++) {
				Player q = board.get(rank);
				// the player's own row is listed even below the limit
				if (rank < limit || q == p) {
					JSONObject o = new JSONObject();
					o.put("me", q == p ? 1 : 0);
					o.put("rank", rank);
					o.put("score", q.best.get(mode)[0]);
					o.put("name", q.name);
					out.put(o);
				}
			}
			reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			text(ex, 404, "not found");
		}
	}

	private Player player(String udid) {
		Player p = players.get(udid);
		if (p == null) {
			p = new Player();
			p.udid = udid;
			p.id = String.valueOf(++nextId);
			p.name = "Player" + p.id;
			while (!nameFree(p.name, p)) {
				p.name += "_";
			}
			players.put(udid, p);
		}
		return p;
	}

	private boolean nameFree(String name, Player self) {
		for (Player q : players.values()) {
			if (q != self && q.name.equalsIgnoreCase(name)) {
				return false;
			}
		}
		return true;
	}

	/** HMAC-SHA1 over the masked bytes, keyed with the device id's chars taken as bytes. */
	private static boolean hmacMatches(String udid, byte[] masked, byte[] mac) throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(udid.getBytes(StandardCharsets.ISO_8859_1), "HmacSHA1"));
		return MessageDigest.isEqual(hmac.doFinal(masked), mac);
	}

	/** The reply Signing.verify reads: masked JSON, '.', SHA1withRSA signature over the masked bytes. */
	private void signed(HttpExchange ex, JSONObject json) throws Exception {
		byte[] masked = mask(json.toString().getBytes(StandardCharsets.UTF_8));
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(keys.getPrivate());
		rsa.update(masked);
		text(ex, 200, b64(masked) + "." + b64(rsa.sign()));
	}

	/** Applies the protocol's keystream mask through Signing's own code; applying it twice restores the bytes. */
	private static byte[] mask(byte[] data) throws Exception {
		Method m = Signing.class.getDeclaredMethod("xorKeystream", int.class, byte[].class);
		m.setAccessible(true);
		m.invoke(null, 0, data);
		return data;
	}

	private static String param(String form, String name) throws Exception {
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static String b64(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static byte[] image(int size, int argb, String format) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	// No Cache-Control is sent, so HttpCache stores none of these replies.
	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
