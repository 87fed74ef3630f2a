/*
 * Stand-in for the taxi dispatch server (no real one can be had here): the dispatch office's state,
 * seeded from seed.json, and every answer the driver app asks for, computed from that state and the
 * request. DispatchServer carries it over HTTP.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Dispatch {

	/** A refused request: the app gets it as action_error {code, description}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One driver's account and live state. */
	static final class Driver {
		final JsonObject seed;
		final int id;
		String token, imei;
		/** The config last sent to this login; a sync carries config only when it changed since. */
		String sentConfig;
		JsonObject vehicle;
		int status, reason;
		boolean panic, located, sendLog;
		double lat, lng;
		JsonObject comment, destination;
		int destinationCount;
		/** Joined zone id to join order (lower joined earlier, so queues first). */
		final Map<Integer, Long> zones = new LinkedHashMap<>();

		Driver(JsonObject seed) {
			this.seed = seed;
			id = gi(seed, "id", 0);
			status = gi(seed, "status", 3);
			reason = gi(seed, "reason", 0);
			vehicle = seed.getAsJsonArray("vehicles").get(0).getAsJsonObject();
			if (seed.has("lat")) {
				lat = gd(seed, "lat", 0);
				lng = gd(seed, "lng", 0);
				located = true;
			}
		}
	}

	static final Set<String> CLOSED = new HashSet<>(Arrays.asList("COMPLETED", "NOSHOW", "BACKTOBASE",
			"DRIVER_CANCELLED", "DISPATCH_CANCELLED", "CUSTOMER_CANCELLED"));
	static final Set<String> POPUPS = new HashSet<>(Arrays.asList("NOTICE", "INFO", "QUESTION"));

	final JsonObject company, config, clientConfig, tariff, earnings, apn;
	final Map<Integer, Driver> drivers = new LinkedHashMap<>();
	final Map<Integer, JsonObject> zones, areas, bookings, offers, requests, messages, accounts;
	final Map<Integer, JsonObject> payments = new LinkedHashMap<>(), transactions = new LinkedHashMap<>(),
			cardone = new LinkedHashMap<>(), cardPayments = new LinkedHashMap<>();
	final List<JsonObject> archives = new ArrayList<>(), cardTypes = new ArrayList<>(), baseMessages = new ArrayList<>();
	final List<Integer> callqueue = new ArrayList<>();
	final Map<String, double[]> prepaidCards = new LinkedHashMap<>();
	final List<DispatchServer.Event> events = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1000;
	private long joinOrder;

	Dispatch(Reader seedReader) {
		JsonObject s = JsonParser.parseReader(seedReader).getAsJsonObject();
		relativeTimes(s, now());
		company = s.getAsJsonObject("company");
		config = s.getAsJsonObject("config");
		clientConfig = s.getAsJsonObject("client_config");
		tariff = s.getAsJsonObject("tariff");
		earnings = s.getAsJsonObject("earnings");
		apn = s.getAsJsonObject("apn");
		zones = byId(s, "zones");
		areas = byId(s, "areas");
		bookings = byId(s, "bookings");
		offers = byId(s, "offers");
		requests = byId(s, "requests");
		messages = byId(s, "messages");
		accounts = byId(s, "accounts");
		for (JsonElement e : s.getAsJsonArray("archives"))
			archives.add(e.getAsJsonObject());
		for (JsonElement e : s.getAsJsonArray("card_types"))
			cardTypes.add(e.getAsJsonObject());
		for (JsonElement e : s.getAsJsonArray("drivers")) {
			Driver d = new Driver(e.getAsJsonObject());
			drivers.put(d.id, d);
			if (d.seed.has("zones"))
				for (JsonElement z : d.seed.getAsJsonArray("zones"))
					d.zones.put(z.getAsInt(), ++joinOrder);
		}
	}

	// ---- entry point --------------------------------------------------------------------------

	synchronized JsonObject handle(String method, String path, Map<String, String> q, Map<String, String> f, String host) {
		events.add(new DispatchServer.Event(method, path, toInt(q.get("i")), q, f));
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		try {
			if (path.replaceAll("^/+", "").equals("common/driverauth"))
				return driverauth(f, host);
			if (path.replaceAll("^/+", "").equals("common/log/driver")) // a crash or asked-for log report, kept as events
				return obj("request_success", true, "action_success", true);
			if (p[0].equals("auth"))
				return auth(f);
			Driver d = drivers.get(toInt(q.get("i")));
			if (d == null || d.token == null)
				throw new Fail(102, "Not logged in");
			if (!signed(q, d))
				throw new Fail(103, "Request signature does not match");
			if (q.get("l") != null && q.get("l").contains(",")) {
				String[] l = q.get("l").split(",");
				d.lat = Double.parseDouble(l[0]);
				d.lng = Double.parseDouble(l[1]);
				d.located = true;
			}
			return route("POST".equals(method), p, q, f, d);
		} catch (Fail e) {
			return obj("request_success", true, "action_success", false, "action_error",
					obj("code", e.code, "description", e.getMessage(), "title", "Dispatch"));
		}
	}

	/** driverauth answers in the {code, message, body} form that fromJSONObjectAPI reads. */
	private JsonObject driverauth(Map<String, String> f, String host) {
		if (!gs(company, "company_id", "").equals(f.get("company_id")) || !gs(company, "password", "").equals(f.get("password")))
			return obj("code", 1, "message", "Wrong company id or password");
		JsonObject a = obj("host", host + "/", "client_id", gi(company, "client_id", 0), "api_key", gs(company, "api_key", ""),
				"name", gs(company, "name", ""), "logo", gs(company, "logo", ""), "ssl", gi(company, "ssl", 0),
				"disable_ssl", gi(company, "disable_ssl", 1), "allow_vehicle_change", gi(company, "allow_vehicle_change", 1));
		return obj("code", 0, "body", obj("driverauth", a));
	}

	private JsonObject auth(Map<String, String> f) {
		// cp and ce carry the card provider and its etag, not company credentials
		if (!gs(company, "api_key", "").equals(f.get("client_api_key")))
			throw new Fail(101, "This device is not set up for this company");
		Driver d = null;
		for (Driver x : drivers.values())
			if (gs(x.seed, "auth_id", "").equals(f.get("auth_id")) && gs(x.seed, "password", "").equals(f.get("password")))
				d = x;
		if (d == null)
			throw new Fail(101, "Wrong phone number or password");
		JsonObject vehicle = d.seed.getAsJsonArray("vehicles").get(0).getAsJsonObject();
		if (f.get("vehicle_ref") != null && f.get("vehicle_ref").length() > 0) {
			vehicle = null;
			for (JsonElement v : d.seed.getAsJsonArray("vehicles"))
				if (gs(v.getAsJsonObject(), "ref", "").equalsIgnoreCase(f.get("vehicle_ref")))
					vehicle = v.getAsJsonObject();
			if (vehicle == null)
				throw new Fail(101, "Vehicle " + f.get("vehicle_ref") + " is not yours");
		}
		byte[] t = new byte[16];
		random.nextBytes(t);
		d.token = hex(t);
		d.imei = f.get("imei") == null ? "" : f.get("imei");
		d.vehicle = vehicle;
		if (d.status == 3)
			d.reason = 6;
		JsonObject a = obj("id", d.id, "token", d.token, "vehicle_id", gi(vehicle, "id", 0), "vehicle_ref", gs(vehicle, "ref", ""),
				"driver_ref", gs(d.seed, "ref", ""), "driver_psv", gs(d.seed, "psv", ""), "driver_name", gs(d.seed, "name", ""),
				"zones_etag", zonesEtag(), "reset", gi(company, "reset", 0), "reset_zones", gi(company, "reset_zones", 0),
				"t", System.currentTimeMillis());
		for (String k : new String[] { "driving", "loggedin", "off" })
			if (d.seed.has(k))
				a.add(k, d.seed.get(k));
		a.add("config", config.deepCopy());
		d.sentConfig = config.toString();
		a.add("client_config", clientConfig.deepCopy());
		JsonObject o = ok("auth", a);
		if (d.seed.has("login_message"))
			o.add("message", d.seed.get("login_message").deepCopy());
		return o;
	}

	private JsonObject route(boolean post, String[] p, Map<String, String> q, Map<String, String> f, Driver d) {
		switch (p[0]) {
		case "connection":
			return ok("connection", obj("id", d.id));
		case "drivers":
			return drivers(post, p, q, f, d);
		case "zones":
			return zones(post, p, q, f, d);
		case "areas":
			return ok("areas", page(new ArrayList<>(areas.values()), q, "areas"));
		case "callqueue":
			if (!callqueue.contains(d.id))
				callqueue.add(d.id);
			List<JsonObject> active = active(d);
			return ok("callqueue", obj("id", d.id, "position", callqueue.indexOf(d.id) + 1, "total", callqueue.size(),
					"client_id", gi(company, "client_id", 0), "driver_id", d.id, "booking_id", active.isEmpty() ? 0 : gi(active.get(0), "id", 0),
					"created", now(), "active", "1"));
		case "tariffs":
			return ok("tariff", tariff.deepCopy());
		case "calculatepayment":
			return ok("calculatepayment", calculate(payment(p, 1, d), f));
		case "payments":
			return payments(p, q, f, d);
		case "booking":
			return bookingExtras(post, p, q, f, d);
		case "account":
			return ok("account", checkFields(validateAccount(account(toInt(at(p, 1)), null), f.get("pin")), f.get("fields")));
		case "creditcard":
			return creditcard(at(p, 1), q);
		case "creditcardpayment":
			if ("create".equals(at(p, 1))) {
				int id = ++nextId;
				JsonObject c = obj("id", id, "order_id", "CP" + id, "total", 0, "_driver_id", d.id);
				cardPayments.put(id, c);
				return ok("creditcardpayment", strip(c));
			}
			JsonObject c = cardPayments.remove(toInt(at(p, 1)));
			if (c == null)
				throw new Fail(404, "Unknown card payment " + at(p, 1));
			return ok("creditcardpayment", strip(c));
		case "cardone":
			return cardone(at(p, 1), q, f, d);
		case "destinationRequest":
			return destinationRequest(at(p, 1), f, d);
		case "clients":
			if (!gs(company, "api_key", "").equals(f.get("client_api_key")))
				throw new Fail(404, "Unknown client key");
			return ok("apn", apn.deepCopy());
		}
		throw new Fail(404, "Unknown request " + String.join("/", p));
	}

	// ---- drivers/... --------------------------------------------------------------------------

	private JsonObject drivers(boolean post, String[] p, Map<String, String> q, Map<String, String> f, Driver d) {
		if (p.length == 1) {
			JsonArray all = new JsonArray();
			for (Driver x : drivers.values())
				all.add(obj("id", x.id, "status", status(x), "reason", x.reason));
			return ok("drivers", all);
		}
		if (p[1].equals("earnings"))
			return ok("earning", earning(at(p, 2), d));
		if (p[1].equals("nearby")) {
			own(at(p, 2), d);
			JsonObject b = ownBooking(at(p, 3), d);
			b.addProperty("nearby_date", f.containsKey("arrive_date") ? toLong(f.get("arrive_date")) : now());
			b.addProperty("nearby_road", f.get("road"));
			return ok("booking", bookingOut(b));
		}
		own(p[1], d);
		if (p.length == 2) {
			if (post)
				setStatus(d, f);
			return afterStatus(d);
		}
		String item = at(p, 3);
		switch (p[2]) {
		case "offers":
			if (post)
				return answerOffer(toInt(item), f, d);
			if (q.containsKey("zone_id")) {
				for (JsonObject o : offers.values())
					if (gi(o, "_driver_id", 0) == d.id && gi(o, "_zone_id", 0) == toInt(q.get("zone_id")))
						return ok("offer", offerOut(o, d));
				return ok();
			}
			return ok("offers", myOffers(d));
		case "request":
			JsonObject req = requestOut(bid(request(item), f, d), d);
			// asked to confirm, the office offers the pre-booking for a while; the answer comes as clear=0 (take it) or clear=1
			if ("1".equals(f.get("confirm")))
				req.add("offer", obj("id", gi(req, "id", 0), "prompt", 1, "timeout", 20, "workflow", obj("type", "PREBOOKING"),
						"line1", gs(req.getAsJsonObject("data"), "address", ""), "line2", "to " + gs(req.getAsJsonObject("data"), "destination", ""),
						"line3", gs(req.getAsJsonObject("zone"), "title", "")));
			return ok("request", req);
		case "requests":
			if (item != null && item.matches("\\d+"))
				return ok("request", requestOut(request(item), d));
			JsonArray rs = new JsonArray();
			Map<Integer, JsonObject> perZone = new LinkedHashMap<>();
			for (JsonObject r : requests.values())
				if ("my".equals(item) ? bidders(r).contains(d.id) : gs(r, "when", "").equals(item)) {
					// tomorrow morning's list is one row per zone, counting its bookings
					if ("morning".equals(item)) {
						int z = gi(r.getAsJsonObject("zone"), "id", 0);
						if (!perZone.containsKey(z)) {
							perZone.put(z, requestOut(r, d));
							perZone.get(z).addProperty("count", 0);
						}
						perZone.get(z).addProperty("count", gi(perZone.get(z), "count", 0) + 1);
					} else
						rs.add(requestOut(r, d));
				}
			for (JsonObject row : perZone.values())
				rs.add(row);
			return ok("requests", rs);
		case "bookings":
			JsonObject b = ownBooking(item, d);
			if (post)
				bookingStep(b, f, d);
			JsonObject bo = bookingOut(b);
			if (post && "SWITCH_CASH".equalsIgnoreCase(f.get("status")))
				bo.addProperty("reload", 1); // its payment type changed: the app loads the booking again
			return ok("booking", bo);
		case "booking":
			streetJob(f, d);
			return driverOk(d);
		case "last_booking":
			JsonObject last = null;
			for (JsonObject x : bookings.values())
				if (gi(x, "_driver_id", 0) == d.id && CLOSED.contains(gs(x, "status", "")) && (last == null || gl(x, "close_date") >= gl(last, "close_date")))
					last = x;
			if (last == null)
				throw new Fail(404, "No previous booking");
			return ok("booking", bookingOut(last));
		case "receipt":
			// A completed booking is read from its archive; no id (0) asks for the last one completed.
			JsonObject rb = null;
			for (JsonObject a : archives)
				if (gi(a, "_driver_id", 0) == d.id && (toInt(item) == 0 ? rb == null || gl(a, "close_date") >= gl(rb, "close_date") : gi(a, "id", 0) == toInt(item)))
					rb = a;
			JsonObject pay = rb != null ? rb.getAsJsonObject("payment") : payments.get(gi(rb = ownBooking(item, d), "payment_id", 0));
			// the printer's document: <print> with text, value, line, feed and cut elements
			String xml = "<print><text align=\"center\" em=\"true\">" + xml(gs(clientConfig, "receipt_header", gs(company, "name", ""))) + "</text><line/>"
					+ value("Booking", gs(rb, "perma_id", "")) + value("Total", money(pay == null ? 0 : gd(pay, "total", 0)))
					+ "<feed/><text align=\"center\">" + xml(gs(clientConfig, "receipt_footer", "")) + "</text><cut/></print>";
			JsonArray receipts = new JsonArray();
			receipts.add(obj("id", gi(rb, "id", 0), "xml", xml));
			return ok("receipts", receipts);
		case "zones":
			if (post) {
				int z = toInt(item);
				zone(z);
				if ("1".equals(f.get("eligible")))
					d.zones.putIfAbsent(z, ++joinOrder);
				else
					d.zones.remove(z);
				return ok("zone", zoneOut(zones.get(z), d, false, false));
			}
			JsonArray mine = new JsonArray();
			for (int z : d.zones.keySet())
				mine.add(zoneOut(zone(z), d, false, false));
			return ok("zones", mine);
		case "messages":
			return messages(post, item, at(p, 4), q, f, d);
		case "basemessages":
			JsonObject m = obj("id", ++nextId, "_driver_id", d.id, "message", f.get("message"), "created", now());
			baseMessages.add(m);
			return ok("basemessage", strip(m));
		case "comments":
			if (d.comment == null || gi(d.comment, "id", 0) != toInt(item))
				throw new Fail(404, "Unknown comment " + item);
			JsonObject answered = d.comment;
			answered.addProperty("response", f.get("response"));
			d.comment = null;
			return ok("comment", answered.deepCopy());
		case "bookingarchives":
			List<JsonObject> mineArchived = new ArrayList<>();
			for (JsonObject a : archives)
				if (gi(a, "_driver_id", 0) == d.id)
					mineArchived.add(a);
			if (!q.containsKey("bookingarchives.order"))
				q.put("bookingarchives.order", "close_date;desc");
			return ok("bookingarchives", page(mineArchived, q, "bookingarchives"));
		case "report":
			return ok("report", report(q.get("key"), d));
		case "route":
			return ok("route", obj("distance", metres(gd(f, "lat1"), gd(f, "lng1"), gd(f, "lat2"), gd(f, "lng2"))));
		case "calibration":
			if (!gs(company, "seal_password", "").equals(f.get("password")))
				throw new Fail(400, "Wrong meter seal password");
			return ok("calibration", obj("number", "CAL-" + (++nextId)));
		case "log":
			return ok();
		case "home":
		case "ticket":
		case "activity":
		case "stats":
		case "event":
		case "sensor":
			return driverOk(d);
		}
		throw new Fail(404, "Unknown request " + String.join("/", p));
	}

	private void setStatus(Driver d, Map<String, String> f) {
		if (f.containsKey("panic"))
			d.panic = "1".equals(f.get("panic"));
		if (f.containsKey("status")) {
			int s = toInt(f.get("status"));
			if (s < 0 || s > 3)
				throw new Fail(400, "Unknown status " + f.get("status"));
			d.status = s;
			d.reason = toInt(f.get("reason"));
			if (s == 3)
				callqueue.remove((Integer) d.id);
		}
	}

	/** The app logs out by going offline with reason Logout (3): that ends the login's token. */
	private JsonObject afterStatus(Driver d) {
		JsonObject o = driverOk(d);
		if (d.status == 3 && d.reason == 3)
			d.token = null;
		return o;
	}

	private JsonObject answerOffer(int offerId, Map<String, String> f, Driver d) {
		JsonObject o = offers.get(offerId);
		if (o == null || gi(o, "_driver_id", 0) != d.id)
			throw new Fail(404, "Unknown offer " + offerId);
		String response = String.valueOf(f.get("response"));
		if (!Arrays.asList("ACCEPTED", "DECLINED", "NOACTION").contains(response))
			throw new Fail(400, "Unknown offer response " + response);
		offers.remove(offerId);
		if (response.equals("ACCEPTED")) {
			JsonObject b = booking(gi(o, "_booking_id", 0));
			if (gi(b, "_driver_id", 0) != 0 && gi(b, "_driver_id", 0) != d.id)
				throw new Fail(409, "This job has gone to another driver");
			assign(b, d);
			offers.values().removeIf(x -> gi(x, "_booking_id", 0) == gi(b, "id", 0));
		}
		return driverOk(d);
	}

	private void assign(JsonObject b, Driver d) {
		b.addProperty("_driver_id", d.id);
		b.addProperty("status", "ENROUTE");
		b.addProperty("booked_date", now());
		b.addProperty("updated", now());
		if (!b.has("pickup_order"))
			b.addProperty("pickup_order", 1);
		if (!payments.containsKey(gi(b, "payment_id", 0)))
			newPayment(b, gs(b, "payment_type", "CASH"));
		d.status = 2;
		d.reason = 0;
	}

	private JsonObject newPayment(JsonObject b, String type) {
		int id = ++nextId;
		JsonObject pay = obj("id", id, "booking_id", gi(b, "id", 0), "paid", "0", "status", "NEW", "total", 0, "_type", type,
				"tariff", tariff.deepCopy());
		payments.put(id, pay);
		b.addProperty("payment_id", id);
		return pay;
	}

	private void bookingStep(JsonObject b, Map<String, String> f, Driver d) {
		String step = f.get("status");
		if (step != null) {
			switch (step.toUpperCase()) {
			case "ARRIVED":
				b.addProperty("status", "ARRIVED");
				b.addProperty("arrive_date", f.containsKey("arrive_date") ? toLong(f.get("arrive_date")) : now());
				break;
			case "MADECONTACT":
				if (f.containsKey("arrive_date"))
					b.addProperty("arrive_date", toLong(f.get("arrive_date")));
				b.addProperty("status", "DROPPINGOFF");
				b.addProperty("contact_date", f.containsKey("contact_date") ? toLong(f.get("contact_date")) : now());
				break;
			case "PAYMENT":
				b.addProperty("payment_date", now());
				break;
			case "COMPLETE":
				close(b, d, "COMPLETED");
				break;
			case "NOSHOW":
				close(b, d, "NOSHOW");
				break;
			case "BACKTOBASE":
				close(b, d, "BACKTOBASE");
				break;
			case "SWITCH_CASH":
				b.addProperty("payment_type", "CASH");
				if (payments.containsKey(gi(b, "payment_id", 0)))
					payments.get(gi(b, "payment_id", 0)).addProperty("_type", "CASH");
				break;
			default:
				throw new Fail(400, "Unknown booking status " + step);
			}
		}
		for (String k : new String[] { "eta", "mileage", "charged_mileage", "odometer", "call_log", "comment", "customer_panic", "destination.zone_id" })
			if (f.containsKey(k))
				b.addProperty(k.equals("comment") ? "driver_comment" : k.replace('.', '_'), f.get(k));
		if (f.containsKey("eta"))
			b.addProperty("eta", toInt(f.get("eta")));
	}

	private void close(JsonObject b, Driver d, String status) {
		b.addProperty("status", status);
		b.addProperty("close_date", now());
		if (status.equals("COMPLETED")) {
			JsonObject pay = payments.get(gi(b, "payment_id", 0));
			JsonObject a = obj("id", gi(b, "id", 0), "_driver_id", d.id, "perma_id", gs(b, "perma_id", ""),
					"account_type", gs(b, "payment_type", "CASH"), "pickup_date", gl(b, "pickup_date"), "booked_date", gl(b, "booked_date"),
					"close_date", now(), "address", gs(b.getAsJsonObject("data"), "address", ""),
					"destination", gs(b.getAsJsonObject("data"), "destination", ""));
			a.add("payment", pay == null ? new JsonObject() : strip(pay));
			a.getAsJsonObject("payment").remove("tariff");
			a.add("vehicle", d.vehicle.deepCopy());
			archives.add(a);
		}
		if (active(d).isEmpty()) {
			d.status = 1;
			d.reason = 0;
		}
	}

	private void streetJob(Map<String, String> f, Driver d) {
		int id = ++nextId;
		int segments = toInt(f.get("segments"));
		int fixed = toInt(f.get("fixed_fare"));
		JsonObject b = obj("id", id, "perma_id", "S" + id, "status", "DROPPINGOFF", "booking_type", segments > 0 ? 2 : 1,
				"lat", gd(f, "lat"), "lng", gd(f, "lng"), "payment_type", "CASH", "arrive_date", now(), "contact_date", now(),
				"pickup_date", now(), "shared_segments", segments, "shared_passengers", toInt(f.get("passengers")),
				"_test", toInt(f.get("test")), "_not_hired", toInt(f.get("not_hired")), "_zone_id", toInt(f.get("zone_id")),
				"data", obj("address", "Street pick-up", "destination", ""), "config", obj("meter_enabled", fixed > 0 ? 0 : 1));
		bookings.put(id, b);
		assign(b, d);
		b.addProperty("status", "DROPPINGOFF");
		if (fixed > 0) {
			JsonObject pay = payments.get(gi(b, "payment_id", 0));
			pay.addProperty("fixed", "1");
			pay.addProperty("meter", fixed / 100.0);
			pay.addProperty("account_meter", fixed / 100.0);
			pay.addProperty("total", fixed / 100.0);
		}
	}

	private JsonObject bid(JsonObject r, Map<String, String> f, Driver d) {
		JsonArray bidders = r.getAsJsonArray("_bidders");
		if ("1".equals(f.get("unbid"))) {
			bidders.remove(new com.google.gson.JsonPrimitive(d.id));
		} else if ("1".equals(f.get("send_now"))) {
			if (!bidders(r).contains(d.id))
				throw new Fail(400, "This booking is not designated to you");
			int id = ++nextId;
			JsonObject b = obj("id", id, "perma_id", gs(r, "perma_id", "R" + id), "lat", gd(r, "lat", 0), "lng", gd(r, "lng", 0),
					"seats", gi(r, "seats", 4), "payment_type", "CASH", "pickup_date", gl(r, "pickup_date"), "prebooked", "1",
					"data", r.get("data").deepCopy(), "user", r.get("user"), "config", obj("meter_enabled", 1));
			bookings.put(id, b);
			requests.remove(gi(r, "id", 0));
			addOffer(d.id, id, gi(r.getAsJsonObject("zone"), "id", 0));
			r.addProperty("status", "SENT");
		} else if ("1".equals(f.get("confirm"))) {
			r.addProperty("_confirmed", d.id);
		} else if ("1".equals(f.get("clear"))) {
			bidders.remove(new com.google.gson.JsonPrimitive(d.id));
		} else if (!bidders(r).contains(d.id)) {
			bidders.add(d.id);
		}
		return r;
	}

	private JsonObject messages(boolean post, String id, String action, Map<String, String> q, Map<String, String> f, Driver d) {
		if (id == null) {
			List<JsonObject> mine = new ArrayList<>();
			for (JsonObject m : messages.values())
				if (gi(m, "_driver_id", 0) == d.id)
					mine.add(m);
			if (!q.containsKey("messages.order"))
				q.put("messages.order", "created;desc");
			return ok("messages", page(mine, q, "messages"));
		}
		JsonObject m = messages.get(toInt(id));
		if (m == null || gi(m, "_driver_id", 0) != d.id)
			throw new Fail(404, "Unknown message " + id);
		if ("delete".equals(action)) {
			messages.remove(toInt(id));
		} else if (post) {
			if (toInt(f.get("read")) > 0 && gi(m, "read", 0) == 0) {
				m.addProperty("read", 1);
				m.addProperty("dateread", now());
			}
			m.addProperty("_action", toInt(f.get("response")));
			// the answer as the app reads it back: response 1 yes / 0 no, value the key picked
			m.addProperty("response", toInt(f.get("response")));
			if (f.containsKey("value")) {
				m.addProperty("_answer", f.get("value"));
				m.addProperty("value", f.get("value"));
			}
		}
		return ok("message", strip(m));
	}

	private JsonObject earning(String mode, Driver d) {
		if (mode == null || !earnings.has(mode))
			throw new Fail(404, "Unknown earnings period " + mode);
		JsonObject e = earnings.getAsJsonObject(mode).deepCopy();
		if (mode.equals("today")) {
			double total = 0;
			int jobs = 0;
			for (JsonObject a : archives)
				if (gi(a, "_driver_id", 0) == d.id && gl(a, "close_date") > now() - 86400 && gl(a, "close_date") > startOfDay()) {
					jobs++;
					total += gd(a.getAsJsonObject("payment"), "total", 0);
				}
			if (jobs > 0) {
				e.getAsJsonArray("items").add(obj("label", "Now", "accepted", obj("value", total, "jobs", jobs), "rejected", obj("value", 0, "jobs", 0)));
			}
		}
		return e;
	}

	private JsonObject report(String key, Driver d) {
		JsonObject def = null;
		for (JsonElement r : clientConfig.getAsJsonArray("reports"))
			if (gs(r.getAsJsonObject(), "key", "").equals(key))
				def = r.getAsJsonObject();
		if (def == null)
			throw new Fail(404, "Unknown report " + key);
		int jobs = 0;
		double total = 0;
		for (JsonObject a : archives)
			if (gi(a, "_driver_id", 0) == d.id && gl(a, "close_date") > startOfDay()) {
				jobs++;
				total += gd(a.getAsJsonObject("payment"), "total", 0);
			}
		JsonObject r = def.deepCopy();
		r.addProperty("report", "<print><text align=\"center\" em=\"true\">" + xml(gs(def, "label", "")) + "</text><line/>"
				+ value("Driver", gs(d.seed, "ref", "") + " " + gs(d.seed, "name", "")) + value("Vehicle", gs(d.vehicle, "plate", ""))
				+ value("Jobs today", String.valueOf(jobs)) + value("Takings today", money(total)) + "<feed/><cut/></print>");
		return r;
	}

	// ---- zones --------------------------------------------------------------------------------

	private JsonObject zones(boolean post, String[] p, Map<String, String> q, Map<String, String> f, Driver d) {
		String what = at(p, 1);
		List<JsonObject> out = new ArrayList<>();
		if ("join".equals(what)) {
			List<Integer> ids = new ArrayList<>();
			for (String s : String.valueOf(f.get("ids")).split(","))
				if (s.trim().length() > 0)
					ids.add(zone(toInt(s.trim())).get("id").getAsInt());
			d.zones.keySet().retainAll(ids);
			for (int z : ids) {
				d.zones.putIfAbsent(z, ++joinOrder);
				out.add(zoneOut(zones.get(z), d, false, false));
			}
			return ok("zones", toArray(out));
		}
		if (what != null && what.matches("\\d+"))
			return ok("zone", zoneOut(zone(toInt(what)), d, true, true));
		boolean bounds = "bounds".equals(what);
		for (JsonObject z : zones.values()) {
			JsonObject zo = zoneOut(z, d, bounds, false);
			// zones/bids: the jobs open to this driver in each zone
			if ("bids".equals(what)) {
				int open = 0;
				for (JsonObject o : offers.values())
					if (gi(o, "_driver_id", 0) == d.id && gi(o, "_zone_id", 0) == gi(z, "id", 0))
						open++;
				zo.addProperty("bids", open);
			}
			out.add(zo);
		}
		JsonArray page = page(out, q, "zones");
		JsonObject o = ok("zones", page);
		o.getAsJsonObject("response").addProperty("etag", zonesEtag());
		return o;
	}

	private JsonObject zoneOut(JsonObject z, Driver d, boolean bounds, boolean withDrivers) {
		int id = gi(z, "id", 0);
		JsonObject o = strip(z);
		if (!bounds)
			o.remove("bounds");
		List<Driver> queue = queue(id);
		int requestCount = 0, bids = 0;
		for (JsonObject r : requests.values())
			if (gi(r.getAsJsonObject("zone"), "id", 0) == id) {
				requestCount++;
				bids += bidders(r).size();
			}
		o.addProperty("position", queue.indexOf(d) + 1);
		o.addProperty("total", queue.size());
		o.addProperty("eligible", d.zones.containsKey(id) ? "1" : "0");
		o.addProperty("rc", requestCount);
		o.addProperty("bids", bids);
		o.add("stats", obj("total_drivers", queue.size(), "request_count", requestCount, "bid_count", bids));
		if (withDrivers) {
			JsonArray list = new JsonArray();
			for (Driver x : queue) {
				list.add(obj("id", x.id, "ref", gs(x.seed, "ref", ""), "name", gs(x.seed, "name", ""), "position", queue.indexOf(x) + 1,
						"total", queue.size(), "latitude", x.lat, "longitude", x.lng, "status", status(x), "reason", x.reason,
						"vehicle", x.vehicle.deepCopy()));
			}
			o.add("drivers", list);
		}
		return o;
	}

	/** Online, unbooked drivers in the zone, in the order they joined it. */
	private List<Driver> queue(int zoneId) {
		List<Driver> q = new ArrayList<>();
		for (Driver x : drivers.values())
			if (x.zones.containsKey(zoneId) && status(x) == 1)
				q.add(x);
		q.sort(Comparator.comparingLong(x -> x.zones.get(zoneId)));
		return q;
	}

	private int zonesEtag() {
		int etag = 0;
		for (JsonObject z : zones.values())
			etag = Math.max(etag, gi(z, "updated", 0));
		return etag;
	}

	// ---- payments and accounts ----------------------------------------------------------------

	private JsonObject payments(String[] p, Map<String, String> q, Map<String, String> f, Driver d) {
		if (p.length == 1) {
			JsonObject b = ownBooking(f.get("booking_id"), d);
			JsonObject pay = payments.get(gi(b, "payment_id", 0));
			if (pay == null)
				pay = newPayment(b, String.valueOf(f.get("type")));
			pay.addProperty("_type", f.get("type"));
			return ok("payment", strip(pay));
		}
		JsonObject pay = payment(p, 1, d);
		switch (String.valueOf(at(p, 2))) {
		case "process":
			String cc = f.get("cc_number");
			if (cc != null && cc.matches("[\\d ]+") && !luhn(cc)) // a typed number; a reader's comes masked, approved already
				throw new Fail(701, "Card declined");
			for (String k : new String[] { "meter", "extras", "tolls", "tip", "waiting_price", "surcharge" })
				if (f.containsKey(k))
					pay.addProperty(k, toInt(f.get(k)) / 100.0);
			double total = 0;
			for (String k : new String[] { "meter", "extras", "tolls", "tip", "waiting_price", "surcharge" })
				total += gd(pay, k, 0);
			pay.addProperty("total", Math.round(total * 100) / 100.0);
			pay.addProperty("passengers", toInt(f.get("passengers")));
			if (f.containsKey("phone")) {
				// a pay link goes to the customer's phone: the payment waits for the customer (paySmsLink)
				pay.addProperty("_phone", f.get("phone"));
				pay.addProperty("status", "PROCESS_REQUESTED");
				break;
			}
			pay.addProperty("paid", "1");
			pay.addProperty("status", "PROCESSED");
			pay.addProperty("processed", now());
			if (cc != null)
				pay.addProperty("authcode", "A" + gi(pay, "id", 0));
			if (f.containsKey("email"))
				pay.addProperty("_email", f.get("email"));
			// a processed payment closes its booking (a shared one closes on its complete)
			JsonObject paid = bookings.get(gi(pay, "booking_id", 0));
			if (paid != null && !CLOSED.contains(gs(paid, "status", "")) && gi(paid, "shared_segments", 0) < 2)
				close(paid, d, "COMPLETED");
			break;
		case "signature":
			pay.addProperty("_signature_bytes", f.containsKey("signature") ? f.get("signature").length() : 0);
			break;
		case "email":
			pay.addProperty("_email", f.get("email"));
			break;
		case "delete":
			payments.remove(gi(pay, "id", 0));
			bookings.get(gi(pay, "booking_id", 0)).remove("payment_id");
			return ok();
		default:
			throw new Fail(404, "Unknown request " + String.join("/", p));
		}
		return ok("payment", strip(pay));
	}

	/** A payment named by id, or by the id of its booking; it must be on one of the driver's bookings. */
	private JsonObject payment(String[] p, int index, Driver d) {
		int id = toInt(at(p, index));
		JsonObject pay = payments.get(id);
		if (pay == null && bookings.containsKey(id))
			pay = payments.get(gi(bookings.get(id), "payment_id", 0));
		if (pay == null || gi(bookings.get(gi(pay, "booking_id", 0)), "_driver_id", 0) != d.id)
			throw new Fail(404, "Unknown payment " + at(p, index));
		return pay;
	}

	private JsonObject calculate(JsonObject pay, Map<String, String> f) {
		double fare = Math.max(toInt(f.get("meter")) / 100.0, gd(tariff, "min_price", 0));
		double extras = toInt(f.get("extras")) / 100.0, tolls = toInt(f.get("tolls")) / 100.0, tip = toInt(f.get("tip")) / 100.0;
		double wait = toInt(f.get("waiting_price")) / 100.0, waitCost = toInt(f.get("waiting_cost")) / 100.0;
		double price = fare + extras + tolls + tip + wait;
		JsonArray data = new JsonArray();
		String[] labels = { "Fare", "Extras", "Tolls", "Tip", "Waiting", "Total" };
		double[] values = { fare, extras, tolls, tip, wait, price };
		for (int i = 0; i < labels.length; i++)
			data.add(obj("label", labels[i], "value", money(values[i])));
		return obj("id", gi(pay, "id", 0), "price_total", Math.round(price * 100) / 100.0,
				"cost_total", Math.round((fare + extras + tolls + waitCost) * 100) / 100.0, "payment_data", data);
	}

	private JsonObject bookingExtras(boolean post, String[] p, Map<String, String> q, Map<String, String> f, Driver d) {
		String last = p[p.length - 1];
		if (last.equals("transaction")) {
			// a booking's transactions, the booking named by its id or its perma_id
			String ref = at(p, 1);
			for (JsonObject x : bookings.values())
				if (gs(x, "perma_id", "").equals(ref))
					ref = String.valueOf(gi(x, "id", 0));
			if (!post) {
				List<JsonObject> list = new ArrayList<>();
				for (JsonObject t : transactions.values())
					if (gs(t, "_ref", "").equals(ref))
						list.add(t);
				return ok("transactions", page(list, q, "transactions"));
			}
			JsonObject t = f.get("transaction") == null ? new JsonObject() : JsonParser.parseString(f.get("transaction")).getAsJsonObject();
			String card = t.has("extra") && t.get("extra").isJsonObject() ? gs(t.getAsJsonObject("extra"), "card", null) : null;
			if ("1".equals(q.get("check"))) {
				// a prepaid card checked before it pays: its balance and rides
				double[] c = prepaidCard(card);
				return ok("transaction", obj("amount", 0, "data", obj("balance", c[0], "rides", (int) c[1])));
			}
			int id = p.length > 3 ? toInt(p[2]) : 0;
			if (id <= 0)
				id = ++nextId;
			t.addProperty("id", id);
			t.addProperty("_ref", ref);
			if ("1".equals(f.get("cancel"))) {
				t.addProperty("transaction_status", "CANCELLED");
				t.addProperty("refunded", "1");
			} else if (card != null) {
				// a prepaid card pays: the amount comes off its balance
				double[] c = prepaidCard(card);
				double amount = gd(t, "amount", 0);
				if (amount > c[0] + 0.001)
					throw new Fail(400, "Not enough on the card: " + money(c[0]) + " left");
				c[0] = Math.round((c[0] - amount) * 100) / 100.0;
				c[1]++;
				t.addProperty("authcode", "M" + id);
				t.addProperty("transaction_status", "SUCCESSFUL");
				t.add("data", obj("balance", c[0], "rides", (int) c[1]));
			}
			transactions.put(id, t);
			return ok("transaction", strip(t));
		}
		JsonObject b = ownBooking(at(p, 1), d);
		if (last.equals("driversignature")) {
			b.addProperty("_driver_signature_bytes", f.containsKey("signature") ? f.get("signature").length() : 0);
			return ok("booking", bookingOut(b));
		}
		if (last.equals("account")) {
			JsonObject acc = validateAccount(account(0, f.get("account_ref")), f.get("pin"));
			JsonObject out = "1".equals(f.get("check")) ? b.deepCopy() : b;
			out.add("account", acc);
			out.addProperty("payment_type", "INVOICE");
			return ok("booking", bookingOut(out));
		}
		throw new Fail(404, "Unknown request " + String.join("/", p));
	}

	/** A prepaid card's balance and rides; a card number passing the Luhn check starts with 50.00. */
	private double[] prepaidCard(String card) {
		if (card == null || !luhn(card))
			throw new Fail(400, "Unknown prepaid card");
		return prepaidCards.computeIfAbsent(card.replaceAll("\\D", ""), k -> new double[] { 50, 0 });
	}

	private JsonObject account(int id, String ref) {
		for (JsonObject a : accounts.values())
			if (gi(a, "id", 0) == id || gs(a, "ref", "").equalsIgnoreCase(String.valueOf(ref)))
				return a;
		throw new Fail(404, "Unknown account " + (ref != null ? ref : String.valueOf(id)));
	}

	private JsonObject validateAccount(JsonObject a, String pin) {
		if (pin != null && !pin.equals(gs(a, "_pin", "")))
			throw new Fail(400, "Wrong account PIN");
		return strip(a);
	}

	/** account/<id>/validate: the typed fields against the account's (required, regex, values); no account back when all pass. */
	private JsonObject checkFields(JsonObject a, String typed) {
		JsonObject values = typed == null ? new JsonObject() : JsonParser.parseString(typed).getAsJsonObject(), errors = new JsonObject();
		for (Map.Entry<String, JsonElement> e : (a.has("fields") ? a.getAsJsonObject("fields") : new JsonObject()).entrySet()) {
			JsonObject s = e.getValue().getAsJsonObject();
			String v = gs(values, e.getKey(), "");
			String error = v.isEmpty() ? ("1".equals(gs(s, "required", "0")) ? "Required" : null)
					: (s.has("regex") && !v.matches(gs(s, "regex", ""))) || (s.has("values") && !s.getAsJsonArray("values").contains(new JsonPrimitive(v))) ? "Not valid" : null;
			if (error != null)
				errors.add(e.getKey(), obj("errors", obj("value", error)));
		}
		return errors.size() == 0 ? null : obj("id", gi(a, "id", 0), "fields", errors);
	}

	private JsonObject creditcard(String what, Map<String, String> q) {
		if ("types".equals(what)) {
			JsonArray out = new JsonArray();
			for (JsonObject t : cardTypes)
				if (q.get("provider") == null || gs(t, "type", "").startsWith(q.get("provider")))
					out.add(strip(t));
			return ok("types", out);
		}
		if ("type".equals(what)) {
			for (JsonObject t : cardTypes)
				if (gs(t, "card_type", "").equalsIgnoreCase(q.get("payment_device")) || gs(t, "type", "").equalsIgnoreCase(q.get("payment_device")))
					return ok("type", strip(t));
			throw new Fail(404, "Unknown payment device " + q.get("payment_device"));
		}
		if ("token".equals(what)) // the card reader's merchant id and secret, one a line, base64
			return ok("paymentdevice", obj("token", java.util.Base64.getEncoder().encodeToString(("merchant-" + gi(company, "client_id", 0)
					+ "\nsecret-" + (++nextId)).getBytes(StandardCharsets.UTF_8)), "updating", "0"));
		throw new Fail(404, "Unknown request creditcard/" + what);
	}

	private JsonObject cardone(String what, Map<String, String> q, Map<String, String> f, Driver d) {
		if ("authorize".equals(what)) {
			// a prepaid card pays what its balance covers; the rest is left to collect
			JsonObject b = ownBooking(f.get("booking_id"), d);
			double[] c;
			try {
				c = prepaidCard(f.get("card_number"));
			} catch (Fail e) {
				return ok("cardoneauthorize", obj("status", "DECLINED", "error_desc", "Card declined"));
			}
			double amount = gd(f, "amount"), approved = Math.min(amount, c[0]);
			c[0] = Math.round((c[0] - approved) * 100) / 100.0;
			c[1]++;
			int id = ++nextId;
			cardone.put(id, obj("id", id, "booking_id", gi(b, "id", 0), "amount", approved, "status", "SUCCESS"));
			return ok("cardoneauthorize", obj("id", id, "status", "SUCCESS", "amount_approved", approved,
					"amount_collect", Math.round((amount - approved) * 100) / 100.0, "approval_code", "C" + id));
		}
		if ("status".equals(what)) {
			String booking = q.containsKey("booking_id") ? q.get("booking_id") : f.get("booking_id");
			double paid = 0;
			for (JsonObject c : cardone.values())
				if (gi(c, "booking_id", 0) == toInt(booking))
					paid += gd(c, "amount", 0);
			return ok("cardonestatus", obj("status", "SUCCESS", "total_paid", Math.round(paid * 100) / 100.0));
		}
		throw new Fail(404, "Unknown request cardone/" + what);
	}

	private JsonObject destinationRequest(String what, Map<String, String> f, Driver d) {
		if ("add".equals(what)) {
			if (d.destinationCount >= gi(clientConfig, "destination_request_allowance", 1))
				throw new Fail(400, "No destination requests left today");
			d.destination = obj("lat", gd(f, "lat"), "lng", gd(f, "lng"), "zone_id", toInt(f.get("zone_id")), "allocation_date", now());
			d.destinationCount++;
		} else if ("remove".equals(what)) {
			if (d.destination == null)
				throw new Fail(404, "No destination request");
			JsonObject old = d.destination;
			d.destination = null;
			return ok("destinationrequest", old);
		}
		return d.destination == null ? ok() : ok("destinationrequest", d.destination.deepCopy());
	}

	// ---- the driver's view --------------------------------------------------------------------

	private JsonObject driverOk(Driver d) {
		return ok("driver", driverJson(d));
	}

	JsonObject driverJson(Driver d) {
		int status = status(d);
		int unread = 0, lastOffer = 0;
		JsonArray popups = new JsonArray();
		for (JsonObject m : messages.values())
			if (gi(m, "_driver_id", 0) == d.id && gi(m, "read", 0) == 0) {
				unread++;
				if (POPUPS.contains(gs(m, "type", "")))
					popups.add(strip(m));
			}
		int bids = 0;
		for (JsonObject r : requests.values())
			if (bidders(r).contains(d.id))
				bids++;
		JsonArray offersOut = status == 1 ? myOffers(d) : new JsonArray();
		for (JsonElement o : offersOut)
			lastOffer = Math.max(lastOffer, o.getAsJsonObject().get("id").getAsInt());
		JsonObject o = obj("id", d.id, "status", status, "reason", d.reason, "t", System.currentTimeMillis(), "message_count", unread,
				"bids_count", bids, "last_offer_id", lastOffer, "logout", 0, "panic", d.panic ? 1 : 0,
				"destinationRequest", d.destination != null ? 1 : 0, "send_log", d.sendLog ? 1 : 0);
		d.sendLog = false;
		o.add("offers", offersOut);
		JsonArray active = new JsonArray();
		for (JsonObject b : active(d)) {
			JsonObject out = bookingOut(b);
			// a change the office made (see setNotice) reaches the driver once as reload=1
			if (b.remove("_reload") != null)
				out.addProperty("reload", 1);
			active.add(out);
		}
		o.add("bookings", active);
		JsonArray mine = new JsonArray(), near = new JsonArray();
		for (int z : d.zones.keySet())
			mine.add(zoneOut(zones.get(z), d, false, false));
		if (d.located) {
			List<JsonObject> close = new ArrayList<>();
			for (JsonObject z : zones.values())
				if (!d.zones.containsKey(gi(z, "id", 0)) && metres(d.lat, d.lng, gd(z, "lat", 0), gd(z, "lng", 0)) < 5000)
					close.add(z);
			close.sort(Comparator.comparingDouble(z -> metres(d.lat, d.lng, gd(z, "lat", 0), gd(z, "lng", 0))));
			for (JsonObject z : close)
				near.add(zoneOut(z, d, false, false));
		}
		o.add("zones", mine);
		o.add("near_zones", near);
		o.add("messages", popups);
		if (d.comment != null)
			o.add("comment", d.comment.deepCopy());
		// The app applies a config it gets (and restarts its meter and PIM with it), so the office
		// sends it again only after a change.
		if (!config.toString().equals(d.sentConfig)) {
			o.add("config", config.deepCopy());
			d.sentConfig = config.toString();
		}
		return o;
	}

	int status(Driver d) {
		return active(d).isEmpty() ? d.status : 2;
	}

	List<JsonObject> active(Driver d) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject b : bookings.values())
			if (gi(b, "_driver_id", 0) == d.id && !CLOSED.contains(gs(b, "status", "")))
				list.add(b);
		return list;
	}

	private JsonArray myOffers(Driver d) {
		JsonArray out = new JsonArray();
		for (JsonObject o : offers.values())
			if (gi(o, "_driver_id", 0) == d.id)
				out.add(offerOut(o, d));
		return out;
	}

	private JsonObject offerOut(JsonObject o, Driver d) {
		JsonObject out = strip(o);
		JsonObject b = booking(gi(o, "_booking_id", 0));
		out.add("booking", bookingOut(b));
		if (zones.containsKey(gi(o, "_zone_id", 0)))
			out.add("zone", zoneOut(zones.get(gi(o, "_zone_id", 0)), d, false, false));
		if (d.located)
			out.addProperty("distance", (int) metres(d.lat, d.lng, gd(b, "lat", 0), gd(b, "lng", 0)));
		return out;
	}

	JsonObject bookingOut(JsonObject b) {
		JsonObject out = strip(b);
		// the office sends the booking's account as it knows it (its fields among it)
		if (out.has("account") && accounts.containsKey(gi(out.getAsJsonObject("account"), "id", 0)))
			out.add("account", strip(accounts.get(gi(out.getAsJsonObject("account"), "id", 0))));
		JsonObject pay = payments.get(gi(b, "payment_id", 0));
		if (pay != null)
			out.add("payment", strip(pay));
		// the booking request it came from (the app's perm id is built from it); here each booking is its own
		if (!out.has("request_id"))
			out.addProperty("request_id", gi(b, "id", 0));
		// the office formats the pickup time for the driver's screen
		if (out.has("pickup_date") && !out.has("pickup_date_formatted"))
			out.addProperty("pickup_date_formatted", new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(gl(out, "pickup_date") * 1000)));
		return out;
	}

	private JsonObject requestOut(JsonObject r, Driver d) {
		JsonObject out = strip(r);
		List<Integer> bidders = bidders(r);
		out.addProperty("count", bidders.size());
		if (d.located)
			out.addProperty("relative_position", (int) metres(d.lat, d.lng, gd(r, "lat", 0), gd(r, "lng", 0)));
		if (bidders.contains(d.id) && !out.has("status"))
			out.addProperty("status", "DESIGNATED");
		return out;
	}

	// ---- test hooks ---------------------------------------------------------------------------

	synchronized int addOffer(int driverId, int bookingId, int zoneId) {
		booking(bookingId);
		int id = ++nextId;
		offers.put(id, obj("id", id, "_driver_id", driverId, "_booking_id", bookingId, "_zone_id", zoneId, "prompt", 1, "timeout", 30,
				"line1", gs(bookings.get(bookingId).getAsJsonObject("data"), "address", ""), "workflow", obj("type", "JOB")));
		// the offer's other two lines, as the seeded offers have them: where to, and how it is paid
		offers.get(id).addProperty("line2", "to " + gs(bookings.get(bookingId).getAsJsonObject("data"), "destination", ""));
		offers.get(id).addProperty("line3", gs(bookings.get(bookingId), "payment_type", ""));
		return id;
	}

	/** A job open to the driver's bid: an offer without a prompt, listed under Bids and taken with ACCEPTED. */
	synchronized int addBid(int driverId, int bookingId, int zoneId) {
		int id = addOffer(driverId, bookingId, zoneId);
		offers.get(id).addProperty("prompt", 0);
		return id;
	}

	synchronized boolean withdrawOffer(int offerId) {
		return offers.remove(offerId) != null;
	}

	synchronized int addMessage(int driverId, String type, String text) {
		int id = ++nextId;
		messages.put(id, obj("id", id, "_driver_id", driverId, "type", type, "message", text, "created", now(), "read", 0));
		return id;
	}

	synchronized int addQuestion(int driverId, String type, String text, String... values) {
		int id = addMessage(driverId, type, text);
		JsonObject question = obj("title", text);
		if (values.length > 0) {
			JsonObject v = new JsonObject();
			for (int i = 0; i < values.length; i++)
				v.addProperty(String.valueOf(i + 1), values[i]);
			question.add("values", v);
		}
		messages.get(id).add("question", question);
		return id;
	}

	synchronized int setZoneBounds(int zoneId, double[] latLng) {
		JsonArray bounds = new JsonArray();
		for (int i = 0; i + 1 < latLng.length; i += 2)
			bounds.add(obj("lat", latLng[i], "lng", latLng[i + 1]));
		JsonObject z = zones.computeIfAbsent(zoneId, id -> obj("id", id, "ref", "Z" + id, "title", "Zone " + id));
		z.add("bounds", bounds);
		z.addProperty("updated", zonesEtag() + 1);
		return zonesEtag();
	}

	synchronized void setNotice(int bookingId, String notice) {
		JsonObject b = booking(bookingId);
		b.addProperty("notice", notice);
		b.addProperty("_reload", 1);
	}

	synchronized void paySmsLink(int bookingId) {
		JsonObject b = booking(bookingId);
		JsonObject pay = payments.get(gi(b, "payment_id", 0));
		if (pay == null || !"PROCESS_REQUESTED".equals(gs(pay, "status", "")))
			throw new IllegalStateException("No pay link sent for booking " + bookingId);
		pay.addProperty("paid", "1");
		pay.addProperty("status", "PROCESSED");
		pay.addProperty("processed", now());
		close(b, drivers.get(gi(b, "_driver_id", 0)), "COMPLETED");
	}

	synchronized int setComment(int driverId, String title) {
		int id = ++nextId;
		drivers.get(driverId).comment = obj("id", id, "title", title);
		return id;
	}

	// ---- lookups ------------------------------------------------------------------------------

	private void own(String id, Driver d) {
		if (toInt(id) != d.id)
			throw new Fail(102, "Driver " + id + " is not the signed-in driver");
	}

	private JsonObject booking(int id) {
		JsonObject b = bookings.get(id);
		if (b == null)
			throw new Fail(404, "Unknown booking " + id);
		return b;
	}

	private JsonObject ownBooking(String id, Driver d) {
		JsonObject b = bookings.get(toInt(id));
		if (b == null || gi(b, "_driver_id", 0) != d.id)
			throw new Fail(404, "Unknown booking " + id);
		return b;
	}

	private JsonObject request(String id) {
		JsonObject r = requests.get(toInt(id));
		if (r == null)
			throw new Fail(404, "Unknown booking request " + id);
		return r;
	}

	private JsonObject zone(int id) {
		if (!zones.containsKey(id))
			throw new Fail(404, "Unknown zone " + id);
		return zones.get(id);
	}

	static List<Integer> bidders(JsonObject r) {
		List<Integer> l = new ArrayList<>();
		for (JsonElement e : r.getAsJsonArray("_bidders"))
			l.add(e.getAsInt());
		return l;
	}

	/** The list query of the API: <name>.where=field;gtN|ltN|eqN, <name>.order=field;asc|desc, <name>.limit=count,offset. */
	static JsonArray page(List<JsonObject> list, Map<String, String> q, String name) {
		List<JsonObject> l = new ArrayList<>(list);
		String where = q.get(name + ".where");
		if (where != null && where.matches("\\w+;(gteq|lteq|gt|lt|eq)-?[\\d.]+")) {
			String field = where.substring(0, where.indexOf(';')), op = where.substring(where.indexOf(';') + 1).replaceAll("-?[\\d.]+$", "");
			double v = Double.parseDouble(where.substring(where.indexOf(';') + 1 + op.length()));
			l.removeIf(o -> {
				double x = gd(o, field, 0);
				return op.equals("gt") ? x <= v : op.equals("lt") ? x >= v : op.equals("gteq") ? x < v : op.equals("lteq") ? x > v : x != v;
			});
		}
		String order = q.get(name + ".order");
		if (order != null && order.contains(";")) {
			String field = order.substring(0, order.indexOf(';'));
			// texts (e.g. title) in alphabetical order, numbers by value
			l.sort((a, b) -> text(a, field) || text(b, field) ? gs(a, field, "").compareToIgnoreCase(gs(b, field, ""))
					: Double.compare(gd(a, field, 0), gd(b, field, 0)));
			if (order.endsWith("desc"))
				Collections.reverse(l);
		}
		String limit = q.get(name + ".limit");
		if (limit != null) {
			String[] lo = limit.split(",");
			int count = toInt(lo[0]), offset = lo.length > 1 ? toInt(lo[1]) : 0;
			l = l.subList(Math.min(offset, l.size()), Math.min(offset + count, l.size()));
		}
		JsonArray out = new JsonArray();
		for (JsonObject o : l)
			out.add(strip(o));
		return out;
	}

	// ---- signature (mirrors the app's ApiUtils) -----------------------------------------------

	/** h = SHA-1 of the sorted k=v query pairs (without h) joined by ':' + token + IMEI ("null" when the app has none). */
	static boolean signed(Map<String, String> q, Driver d) {
		String h = q.get("h");
		if (h == null)
			return false;
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : q.entrySet())
			if (!e.getKey().equals("h"))
				pairs.add(e.getKey() + "=" + e.getValue());
		Collections.sort(pairs);
		String base = String.join(":", pairs) + d.token;
		for (String imei : d.imei.isEmpty() ? new String[] { "", "null" } : new String[] { d.imei })
			if (h.equalsIgnoreCase(sha1(base + imei)))
				return true;
		return false;
	}

	static String sha1(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			md.update(b);
			return hex(md.digest());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- small helpers ------------------------------------------------------------------------

	static JsonObject ok(Object... kv) {
		return obj("request_success", true, "action_success", true, "response", obj(kv));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			String k = (String) kv[i];
			if (v instanceof JsonElement)
				o.add(k, (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty(k, (Number) v);
			else if (v instanceof Boolean)
				o.addProperty(k, (Boolean) v);
			else if (v != null)
				o.addProperty(k, v.toString());
		}
		return o;
	}

	/** A deep copy without the server's own "_" keys. */
	static JsonObject strip(JsonObject o) {
		JsonObject c = o.deepCopy();
		for (String k : new ArrayList<>(c.keySet()))
			if (k.startsWith("_"))
				c.remove(k);
		return c;
	}

	static JsonArray toArray(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l)
			a.add(o);
		return a;
	}

	private static Map<Integer, JsonObject> byId(JsonObject s, String key) {
		Map<Integer, JsonObject> m = new LinkedHashMap<>();
		for (JsonElement e : s.getAsJsonArray(key)) {
			JsonObject o = e.getAsJsonObject();
			if (key.equals("requests") && !o.has("_bidders"))
				o.add("_bidders", new JsonArray());
			m.put(o.get("id").getAsInt(), o);
		}
		return m;
	}

	/** Seed keys ending in _ago / _ahead hold seconds before / after the server's start. */
	private static void relativeTimes(JsonElement e, long now) {
		if (e.isJsonArray())
			for (JsonElement x : e.getAsJsonArray())
				relativeTimes(x, now);
		if (!e.isJsonObject())
			return;
		JsonObject o = e.getAsJsonObject();
		for (String k : new ArrayList<>(o.keySet())) {
			if (k.endsWith("_ago"))
				o.addProperty(k.substring(0, k.length() - 4), now - o.remove(k).getAsLong());
			else if (k.endsWith("_ahead"))
				o.addProperty(k.substring(0, k.length() - 6), now + o.remove(k).getAsLong());
			else
				relativeTimes(o.get(k), now);
		}
	}

	/** A number or text in o (null when o or the key is missing), read leniently by the getters below. */
	private static JsonElement el(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e;
	}

	private static boolean text(JsonObject o, String k) {
		return el(o, k) != null && el(o, k).getAsJsonPrimitive().isString() && !el(o, k).getAsString().matches("-?[\\d.]+");
	}

	static int gi(JsonObject o, String k, int def) {
		return (int) gd(o, k, def);
	}

	static long gl(JsonObject o, String k) {
		return (long) gd(o, k, 0);
	}

	static double gd(JsonObject o, String k, double def) {
		try {
			return el(o, k) == null ? def : el(o, k).getAsDouble();
		} catch (NumberFormatException x) {
			return def;
		}
	}

	static double gd(Map<String, String> f, String k) {
		try {
			return Double.parseDouble(f.get(k));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String gs(JsonObject o, String k, String def) {
		return el(o, k) == null ? def : el(o, k).getAsString();
	}

	static int toInt(String s) {
		return (int) toLong(s);
	}

	static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String at(String[] p, int i) {
		return i < p.length ? p[i] : null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static long startOfDay() {
		return java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
	}

	String money(double v) {
		return gs(clientConfig, "currency_symbol", "") + String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	/** A label and value line of a printer document. */
	static String value(String label, String value) {
		return "<value label=\"" + xml(label) + "\" value=\"" + xml(value) + "\"/>";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return Math.round(2 * r * Math.asin(Math.sqrt(a)));
	}

	static boolean luhn(String number) {
		String n = number.replaceAll("\\D", "");
		if (n.length() < 12)
			return false;
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int k = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1 && (k *= 2) > 9)
				k -= 9;
			sum += k;
		}
		return sum % 10 == 0;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}
}
