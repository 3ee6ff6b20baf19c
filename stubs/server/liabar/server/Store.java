// Stand-in for the LiaBar backend server: the data it holds in memory (users, wallets, orders, messages, uploads ...),
// loaded from stubs/server/data.json, and the back-office operations a test calls in-process.
package liabar.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	static final int PAGE = 10;
	static final long DAY = 24L * 3600 * 1000;
	/** rentType 0..5: field prefix of the price / minimum prepayment, unit name, minutes per unit. */
	static final String[] RENT = {"hour", "day", "week", "mouth", "season", "year"};
	static final String[] RENT_UNIT = {"小时", "日", "周", "月", "季", "年"};
	static final long[] RENT_MINUTES = {60, 1440, 10080, 43200, 129600, 525600};
	/** finance record types: 0 top-up, 1 consumption, 2 deposit, 3 bonus, 4 deposit refunded. */
	static final String[] FINANCE = {"recharge", "consumption", "deposit", "give", "reflect"};

	final List<JSONObject> users = new ArrayList<>(), sellers = new ArrayList<>(), points = new ArrayList<>(),
			memberships = new ArrayList<>(), orders = new ArrayList<>(), coupons = new ArrayList<>(),
			payments = new ArrayList<>(), finances = new ArrayList<>(), refunds = new ArrayList<>(),
			messages = new ArrayList<>(), feedbacks = new ArrayList<>(), shares = new ArrayList<>(),
			reports = new ArrayList<>(), commands = new ArrayList<>(), smsSent = new ArrayList<>();
	/** login token -> userId (one token per user: a new login drops the old one). */
	final Map<String, String> tokens = new HashMap<>();
	/** stored files by name, served under /app/files/name. */
	final Map<String, byte[]> files = new HashMap<>();
	JSONObject version, pages;
	int lowdeposit;
	long seq = 1000;
	String base = "";

	// ---------------------------------------------------------------- starting data

	void load() throws Exception {
		String path = System.getProperty("liabar.server.data", "stubs/server/data.json");
		JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		lowdeposit = d.getInt("lowdeposit");
		version = d.getJSONObject("version");
		pages = d.getJSONObject("pages");
		addAll(sellers, d.getJSONArray("sellers"));
		addAll(points, d.getJSONArray("points"));
		for (JSONObject p : points) {
			if (p.getInt("type") == 2) set(p, "rentedBy", "", "locked", true);
		}
		JSONArray us = d.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject s = us.getJSONObject(i);
			JSONObject u = newUser(s.getString("mobile"), s.getString("password"));
			for (String k : new String[] {"name", "realName", "type", "balance", "deposit", "inviteCode", "imgUrl", "frontPic", "backPic", "stuPic"}) {
				if (s.has(k)) u.put(k, s.get(k));
			}
			set(u, "balance", u.getDouble("balance"), "deposit", u.getDouble("deposit"), "isShowShare", "2");
			addCoupons(u, s.optInt("coupons"));
			JSONArray cert = s.optJSONArray("certified");
			for (int j = 0; cert != null && j < cert.length(); j++) {
				memberships.add(o("userId", u.getString("userId"), "sellerId", cert.getString(j), "status", "3", "addTime", now()));
			}
			if (u.getDouble("balance") > 0) finance(u, cert != null && cert.length() > 0 ? cert.getString(0) : "", 0, u.getDouble("balance"), "余额充值");
			if (u.getDouble("deposit") > 0) finance(u, "", 2, u.getDouble("deposit"), "押金充值");
			JSONArray ms = s.optJSONArray("messages");
			for (int j = 0; ms != null && j < ms.length(); j++) {
				sendMessage(u.getString("mobile"), ms.getJSONObject(j).getString("title"), ms.getJSONObject(j).getString("message"));
			}
		}
		placeholders(d);
	}

	static void addAll(List<JSONObject> list, JSONArray a) throws JSONException {
		for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
	}

	/** Every "files/..." name the data refers to gets a stored placeholder (a coloured PNG, or a small package file). */
	void placeholders(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext();) placeholders(((JSONObject) v).get(it.next()));
		} else if (v instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) v).length(); i++) placeholders(((JSONArray) v).get(i));
		} else if (v instanceof String && ((String) v).startsWith("files/")) {
			String name = ((String) v).substring(6);
			if (!files.containsKey(name)) {
				files.put(name, name.endsWith(".png") ? png(160, 120, name.hashCode())
						: ("LiaBar update package (stand-in) " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A w x h PNG in one colour with a lighter band across the middle. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0);
				boolean band = y > h / 3 && y < 2 * h / 3;
				for (int x = 0; x < w; x++) {
					for (int c = 16; c >= 0; c -= 8) z.write(band ? 0xff - (((rgb >> c) & 0xff) >> 2) : 0x40 + (((rgb >> c) & 0xff) >> 1));
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------- helpers

	static long now() {
		return System.currentTimeMillis();
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	static JSONObject o(Object... kv) {
		return set(new JSONObject(), kv);
	}

	static JSONObject set(JSONObject j, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
			return j;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject flag(String f) {
		return o("flag", f);
	}

	static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject j : list) {
			if (value != null && value.equals(j.optString(key))) return j;
		}
		return null;
	}

	/** The user's records of a list, newest first. */
	static List<JSONObject> mine(List<JSONObject> list, JSONObject u) {
		List<JSONObject> r = new ArrayList<>();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).optString("userId").equals(u.optString("userId"))) r.add(list.get(i));
		}
		return r;
	}

	/** The user's record with this id (null when it is someone else's or unknown). */
	static JSONObject mine(List<JSONObject> list, JSONObject u, String key, String id) {
		JSONObject j = find(list, key, id);
		return j != null && j.optString("userId").equals(u.optString("userId")) ? j : null;
	}

	/** Money as the app reads it: "0.0", "12.5". */
	static String money(double v) {
		return Double.toString(Math.round(v * 100) / 100.0);
	}

	/** A number without ".0" when whole: "260", "12.5". */
	static String num(double v) {
		return v == Math.rint(v) ? Long.toString((long) v) : money(v);
	}

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	/** Stored names are relative ("files/x.png"); answers give full URLs. "-1" / "" = no image. */
	String url(String rel) {
		return rel == null || rel.isEmpty() || rel.equals("-1") || rel.startsWith("http") ? rel : base + rel;
	}

	String rel(String url) {
		return url == null || url.isEmpty() || url.equals("null") ? "-1" : url.startsWith(base) ? url.substring(base.length()) : url;
	}

	static boolean hasPic(String v) {
		return v != null && !v.isEmpty() && !v.equals("-1");
	}

	/** Stores uploaded bytes as a new file; returns its relative name "files/...". */
	String store(String prefix, byte[] data) {
		boolean jpg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		String name = prefix + "_" + nextId() + (jpg ? ".jpg" : ".png");
		files.put(name, data);
		return "files/" + name;
	}

	JSONObject newUser(String mobile, String password) {
		String id = nextId();
		JSONObject u = o("userId", id, "mobile", mobile, "password", password, "name", "猎友" + mobile.substring(Math.max(0, mobile.length() - 4)),
				"realName", "", "type", 0, "imgUrl", "-1", "frontPic", "-1", "backPic", "-1", "stuPic", "-1",
				"inviteCode", "LB" + id, "inviterId", "", "isUseInviteCode", "1", "isShowShare", "0",
				"balance", 0.0, "deposit", 0.0, "token", "", "disabled", false, "addTime", now());
		users.add(u);
		return u;
	}

	JSONObject userById(String id) {
		return find(users, "userId", id);
	}

	JSONObject seller(String id) {
		return find(sellers, "userId", id);
	}

	JSONObject point(String id) {
		return find(points, "id", id);
	}

	/** The user's order in a status: "0" in progress, "1" awaiting payment. */
	JSONObject orderOf(JSONObject u, String status) {
		for (JSONObject ord : mine(orders, u)) {
			if (ord.optString("status").equals(status)) return ord;
		}
		return null;
	}

	/** freeList status with a seller: "0" none, "1" pending, "2" failed, "3" certified. */
	String certStatus(JSONObject u, String sellerId) {
		JSONObject m = membership(u, sellerId);
		return m == null ? "0" : m.optString("status");
	}

	JSONObject membership(JSONObject u, String sellerId) {
		for (JSONObject m : memberships) {
			if (m.optString("userId").equals(u.optString("userId")) && m.optString("sellerId").equals(sellerId)) return m;
		}
		return null;
	}

	void addCoupons(JSONObject u, int n) throws JSONException {
		for (int i = 0; i < n; i++) {
			coupons.add(o("id", nextId(), "userId", u.getString("userId"), "value", 1, "startTime", now(), "endTime", now() + 30 * DAY, "orderId", ""));
		}
	}

	/** Unused coupons that have not expired, the soonest to expire first. */
	List<JSONObject> usableCoupons(JSONObject u) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject c : mine(coupons, u)) {
			if (c.optString("orderId").isEmpty() && c.optLong("endTime") > now()) r.add(c);
		}
		r.sort((a, b) -> Long.compare(a.optLong("endTime"), b.optLong("endTime")));
		return r;
	}

	void finance(JSONObject u, String sellerId, int type, double value, String remark) throws JSONException {
		JSONObject s = seller(sellerId);
		finances.add(o("id", nextId(), "userId", u.getString("userId"), "sellerId", sellerId, "sellerName", s == null ? "猎吧出行" : s.getString("name"),
				"type", type, "value", value, "addTime", now(), "remark", remark));
	}

	/** Links a user to the inviter whose code was given: both get 3 coupons. */
	void invite(JSONObject u, JSONObject inviter) throws JSONException {
		set(u, "inviterId", inviter.getString("userId"), "isUseInviteCode", "0");
		addCoupons(u, 3);
		addCoupons(inviter, 3);
	}

	JSONObject message(JSONObject u, String comeFrom, String fromName, String title, String content) throws JSONException {
		JSONObject m = o("id", nextId(), "userId", u.getString("userId"), "title", title, "message", content, "comeFrom", comeFrom,
				"fromName", fromName, "addTime", now(), "status", "0");
		messages.add(m);
		return m;
	}

	// ---------------------------------------------------------------- back office (no endpoint) and read accessors

	/** The user's live record (userId, mobile, password, balance, deposit, type, token, imgUrl, ...), or null. */
	public synchronized JSONObject user(String mobile) {
		return find(users, "mobile", mobile);
	}

	/** The seller decides on the user's certification: status 3 (certified) or 2 (failed); the user's real-name check follows. */
	public synchronized boolean approveCertification(String mobile, String sellerId, boolean approved) {
		try {
			JSONObject u = user(mobile), s = seller(sellerId);
			if (u == null || s == null) return false;
			JSONObject m = membership(u, sellerId);
			if (m == null) memberships.add(m = o("userId", u.getString("userId"), "sellerId", sellerId, "addTime", now()));
			m.put("status", approved ? "3" : "2");
			if (u.getInt("type") == 2) u.put("type", approved ? 3 : 1);
			message(u, "1", s.getString("name"), "商家认证结果", "您在" + s.getString("name") + "的认证" + (approved ? "已通过。" : "未通过，请完善资料后重新认证。"));
			return true;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The payment provider confirms a top-up (account/add.do) or deposit order (wallet/recharge.do): credits the user. */
	public synchronized boolean confirmPayment(String orderNo) {
		try {
			JSONObject p = find(payments, "orderNo", orderNo);
			if (p == null || p.getBoolean("paid")) return false;
			JSONObject u = userById(p.getString("userId"));
			double v = p.getDouble("value");
			set(p, "paid", true, "payTime", now());
			if (p.getString("purpose").equals("deposit")) {
				u.put("deposit", u.getDouble("deposit") + v);
				finance(u, "", 2, v, "押金充值");
			} else {
				u.put("balance", u.getDouble("balance") + v);
				finance(u, p.getString("sellerId"), 0, v, "余额充值");
			}
			return true;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Moves a deposit refund on: progress "2" platform, "3" paying out, "9" done, anything else (e.g. "4") rejected. */
	public synchronized boolean advanceRefund(String progressId, String progress) {
		try {
			JSONObject r = find(refunds, "progressId", progressId);
			if (r == null) return false;
			r.put("progress", progress);
			if (progress.equals("9")) finance(userById(r.getString("userId")), "", 4, r.getDouble("value"), "押金退还");
			return true;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A system message to the user (sms/list.do shows it unread). */
	public synchronized JSONObject sendMessage(String mobile, String title, String content) {
		try {
			JSONObject u = user(mobile);
			return u == null ? null : message(u, "0", "系统", title, content);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The platform gives the user a coupon valid from startTime to endTime (ms); one whose endTime has passed is expired. */
	public synchronized boolean giveCoupon(String mobile, long startTime, long endTime) {
		JSONObject u = user(mobile);
		if (u == null) return false;
		coupons.add(o("id", nextId(), "userId", u.optString("userId"), "value", 1, "startTime", startTime, "endTime", endTime, "orderId", ""));
		return true;
	}

	/** The version checkVersion answers; a relative url ("files/x.apk") is served by this server. */
	public synchronized void setVersion(int code, String url, String name) {
		try {
			version = o("version", code, "url", rel(url), "name", name);
			placeholders(version.getString("url"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The car drives: new position, km added to the odometer (range and battery go down). */
	public synchronized boolean moveCar(String carId, double lat, double lng, double km) {
		try {
			JSONObject c = point(carId);
			if (c == null || c.getInt("type") != 2) return false;
			double keep = c.getDouble("kmKeep"), left = Math.max(0, keep - km);
			set(c, "lat", lat, "lng", lng, "kmTotal", c.getDouble("kmTotal") + km, "kmKeep", left,
					"electic", keep <= 0 ? 0 : Math.round(c.getDouble("electic") * left / keep));
			return true;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized List<JSONObject> orders() {
		return new ArrayList<>(orders);
	}

	public synchronized List<JSONObject> payments() {
		return new ArrayList<>(payments);
	}

	public synchronized List<JSONObject> refunds() {
		return new ArrayList<>(refunds);
	}

	public synchronized List<JSONObject> messages() {
		return new ArrayList<>(messages);
	}

	public synchronized List<JSONObject> commands() {
		return new ArrayList<>(commands);
	}

	public synchronized List<JSONObject> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	public synchronized List<JSONObject> shares() {
		return new ArrayList<>(shares);
	}

	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	public synchronized List<JSONObject> smsSent() {
		return new ArrayList<>(smsSent);
	}

	/** A car or parking lot / charging station record (position, rentedBy, locked, kmTotal, ...). */
	public synchronized JSONObject car(String id) {
		return point(id);
	}

	/** A stored file by name or URL ("files/x.png", ".../app/files/x.png"), or null. */
	public synchronized byte[] file(String nameOrUrl) {
		return files.get(nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1));
	}
}
