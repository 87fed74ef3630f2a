/*
 * Stand-in for the taxi dispatch server (no real one can be had here): a small HTTP server on
 * 127.0.0.1 answering the driver app's calls (com.belroNex.API.API) from the state in
 * Dispatch, seeded from seed.json. Run: java -cp <classes>:<gson.jar> dispatch.DispatchServer [port] [seed.json]
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchServer {

	/** One request the app made, as received (query and form values decoded). */
	public static final class Event {
		public final String method, path;
		public final int driverId;
		public final Map<String, String> query, form;
		public final long time = System.currentTimeMillis();

		Event(String method, String path, int driverId, Map<String, String> query, Map<String, String> form) {
			this.method = method;
			this.path = path;
			this.driverId = driverId;
			this.query = Collections.unmodifiableMap(new LinkedHashMap<>(query));
			this.form = Collections.unmodifiableMap(new LinkedHashMap<>(form));
		}

		/** A posted value, else a query value. */
		public String param(String key) {
			return form.containsKey(key) ? form.get(key) : query.get(key);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + query + " " + form;
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private final Dispatch dispatch;
	private HttpServer server;

	public DispatchServer(File seedFile) throws IOException {
		this(new FileInputStream(seedFile));
	}

	public DispatchServer(InputStream seed) throws IOException {
		try (InputStreamReader r = new InputStreamReader(seed, StandardCharsets.UTF_8)) {
			dispatch = new Dispatch(r);
		}
	}

	/** Starts on 127.0.0.1:port (0 picks a free port) and returns the bound port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::exchange);
		server.start();
		return port();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public synchronized int port() {
		return server == null ? 0 : server.getAddress().getPort();
	}

	/** What a user types as the host in the app's company set-up: 127.0.0.1:port */
	public String host() {
		return "127.0.0.1:" + port();
	}

	private void exchange(HttpExchange x) throws IOException {
		byte[] out;
		try {
			Map<String, String> query = form(x.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = x.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			String host = x.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = host();
			String raw = new String(body.toByteArray(), StandardCharsets.UTF_8);
			boolean json = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
			JsonObject reply = dispatch.handle(x.getRequestMethod(), x.getRequestURI().getPath(), query,
					json ? Collections.singletonMap("body", raw) : form(raw), host);
			out = ascii(GSON.toJson(reply)).getBytes(StandardCharsets.US_ASCII);
		} catch (RuntimeException e) {
			e.printStackTrace();
			out = ("{\"request_success\":false,\"action_success\":false,\"action_error\":{\"code\":500,\"description\":\"Dispatch error\"}}")
					.getBytes(StandardCharsets.US_ASCII);
		}
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(200, out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	/** Escapes non-ASCII as \\uXXXX (they only occur inside JSON strings), so the app's charset does not matter. */
	private static String ascii(String json) {
		StringBuilder s = new StringBuilder(json.length());
		for (char c : json.toCharArray())
			s.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return s.toString();
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return m;
	}

	// ---- what a test can check ----------------------------------------------------------------

	/** Every request received so far, oldest first. */
	public List<Event> events() {
		synchronized (dispatch) {
			return new ArrayList<>(dispatch.events);
		}
	}

	/** The requests whose path contains the given text, oldest first. */
	public List<Event> events(String pathPart) {
		List<Event> l = new ArrayList<>();
		for (Event e : events())
			if (e.path.contains(pathPart))
				l.add(e);
		return l;
	}

	/** 0 unknown, 1 online, 2 booked, 3 offline, as the sync reports it. */
	public int driverStatus(int driverId) {
		synchronized (dispatch) {
			return dispatch.status(driver(driverId));
		}
	}

	/** 0 none, 1 long break, 2 short break, 3 logout, 4 soon to clear, 5 penalty, 6 login. */
	public int driverReason(int driverId) {
		synchronized (dispatch) {
			return driver(driverId).reason;
		}
	}

	public boolean panic(int driverId) {
		synchronized (dispatch) {
			return driver(driverId).panic;
		}
	}

	/** The office asks the driver's app for its log with the next sync reply. */
	public void sendLog(int driverId) {
		synchronized (dispatch) {
			driver(driverId).sendLog = true;
		}
	}

	/** The office cancels the driver's panic; the next sync reports it. */
	public void clearPanic(int driverId) {
		synchronized (dispatch) {
			driver(driverId).panic = false;
		}
	}

	/** The token of the driver's current login, or null. */
	public String token(int driverId) {
		synchronized (dispatch) {
			return driver(driverId).token;
		}
	}

	public Set<Integer> driverZones(int driverId) {
		synchronized (dispatch) {
			return new LinkedHashSet<>(driver(driverId).zones.keySet());
		}
	}

	/** What GET drivers/<id> would answer now (the "driver" object). */
	public JsonObject driverState(int driverId) {
		synchronized (dispatch) {
			Dispatch.Driver d = driver(driverId);
			String sent = d.sentConfig; // looking does not count as sending the config
			JsonObject o = dispatch.driverJson(d);
			d.sentConfig = sent;
			return o;
		}
	}

	/** e.g. NEW, ENROUTE, ARRIVED, DROPPINGOFF, COMPLETED, NOSHOW, BACKTOBASE; null for an unknown booking. */
	public String bookingStatus(int bookingId) {
		JsonObject b = booking(bookingId);
		return b == null || !b.has("status") ? null : b.get("status").getAsString();
	}

	/** The booking as the app would get it (with its payment), or null. */
	public JsonObject booking(int bookingId) {
		synchronized (dispatch) {
			JsonObject b = dispatch.bookings.get(bookingId);
			return b == null ? null : dispatch.bookingOut(b);
		}
	}

	/** The driver id a booking is assigned to, 0 if none. */
	public int bookingDriver(int bookingId) {
		synchronized (dispatch) {
			return Dispatch.gi(dispatch.bookings.get(bookingId), "_driver_id", 0);
		}
	}

	/** All payments, with the server's own fields (_type, _email, _signature_bytes). */
	public List<JsonObject> payments() {
		synchronized (dispatch) {
			return copies(dispatch.payments.values());
		}
	}

	/** A driver's messages (read flag, _action and _answer as posted). */
	public List<JsonObject> messages(int driverId) {
		synchronized (dispatch) {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject m : dispatch.messages.values())
				if (Dispatch.gi(m, "_driver_id", 0) == driverId)
					l.add(m.deepCopy());
			return l;
		}
	}

	/** Messages drivers sent to base. */
	public List<JsonObject> baseMessages() {
		synchronized (dispatch) {
			return copies(dispatch.baseMessages);
		}
	}

	/** Open offers (an offer goes when the driver answers it). */
	public List<JsonObject> offers() {
		synchronized (dispatch) {
			return copies(dispatch.offers.values());
		}
	}

	/** Offers the job to the driver; returns the new offer id. */
	public int addOffer(int driverId, int bookingId, int zoneId) {
		return dispatch.addOffer(driverId, bookingId, zoneId);
	}

	/** Opens the job to the driver's bids (an offer without a prompt, listed under Bids); returns the offer id. */
	public int addBid(int driverId, int bookingId, int zoneId) {
		return dispatch.addBid(driverId, bookingId, zoneId);
	}

	/** The office takes an open offer back; an answer to it then gets 404 (unknown offer). */
	public boolean withdrawOffer(int offerId) {
		return dispatch.withdrawOffer(offerId);
	}

	/** Sends the driver a message (type TEXT, or NOTICE / INFO, which the app pops up from the sync); returns its id. */
	public int addMessage(int driverId, String type, String text) {
		return dispatch.addMessage(driverId, type, text);
	}

	/** Sets one field of a message as the office sends it, e.g. persist or can_suppress (1). */
	public void setMessageValue(int messageId, String key, Object value) {
		synchronized (dispatch) {
			dispatch.messages.get(messageId).add(key, GSON.toJsonTree(value));
		}
	}

	/** The office withdraws a message: it is no longer listed or sent. */
	public void removeMessage(int messageId) {
		synchronized (dispatch) {
			dispatch.messages.remove(messageId);
		}
	}

	/**
	 * Asks the driver a question: a message of the type (the app pops up NOTICE and INFO, others
	 * wait in its inbox) whose answers, when values are given, are picked by key "1", "2", ...;
	 * returns its id.
	 */
	public int addQuestion(int driverId, String type, String text, String... values) {
		return dispatch.addQuestion(driverId, type, text, values);
	}

	/** Puts a notice on the booking, as the office pushes it; the driver's next sync reloads the booking. */
	public void setNotice(int bookingId, String notice) {
		dispatch.setNotice(bookingId, notice);
	}

	/** Gives the driver a comment to answer; returns its id. */
	public int setComment(int driverId, String title) {
		return dispatch.setComment(driverId, title);
	}

	/** Draws a zone's bounds (lat, lng, lat, lng ...), adding the zone if new, and marks it changed as the office does; returns the new zones etag. */
	public int setZoneBounds(int zoneId, double... latLng) {
		return dispatch.setZoneBounds(zoneId, latLng);
	}

	/**
	 * Changes one value of the office's settings, as its staff would: section "company" (what
	 * driverauth and auth answer, e.g. reset), "config" or "client_config" (sent with each login,
	 * e.g. version, capture_odometer) or "earnings" (a period's figures by its name, e.g. lastyear).
	 */
	public void setValue(String section, String key, Object value) {
		synchronized (dispatch) {
			JsonObject o = section.equals("company") ? dispatch.company
					: section.equals("config") ? dispatch.config : section.equals("client_config") ? dispatch.clientConfig
					: section.equals("earnings") ? dispatch.earnings : null;
			if (o == null)
				throw new IllegalArgumentException("No section " + section);
			o.add(key, GSON.toJsonTree(value));
		}
	}

	/**
	 * Changes one value of a booking as the office would (e.g. payment_type); a key "config.x"
	 * (or "data.x", "user.x") sets x inside that part of the booking.
	 */
	public void setBookingValue(int bookingId, String key, Object value) {
		synchronized (dispatch) {
			JsonObject o = dispatch.bookings.get(bookingId);
			if (o == null)
				throw new IllegalArgumentException("No booking " + bookingId);
			if (key.contains(".")) {
				String part = key.substring(0, key.indexOf('.'));
				if (!o.has(part))
					o.add(part, new JsonObject());
				o = o.getAsJsonObject(part);
				key = key.substring(key.indexOf('.') + 1);
			}
			o.add(key, GSON.toJsonTree(value));
		}
	}

	/** The customer pays the link sent to their phone: the booking's payment is processed and the booking completes. */
	public void paySmsLink(int bookingId) {
		dispatch.paySmsLink(bookingId);
	}

	private Dispatch.Driver driver(int id) {
		Dispatch.Driver d = dispatch.drivers.get(id);
		if (d == null)
			throw new IllegalArgumentException("No driver " + id + " in the seed");
		return d;
	}

	private static List<JsonObject> copies(Iterable<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : l)
			out.add(o.deepCopy());
		return out;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File seed = new File(args.length > 1 ? args[1] : "seed.json");
		if (args.length < 2 && !seed.exists())
			seed = new File("stubs/dispatch-server/seed.json");
		DispatchServer s = new DispatchServer(seed);
		s.start(port);
		System.out.println("Dispatch stand-in on http://" + s.host() + "/ (seed " + seed.getPath() + "); in the app, type "
				+ s.host() + " as the host");
	}
}
