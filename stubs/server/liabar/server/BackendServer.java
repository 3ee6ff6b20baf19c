// Stand-in for the LiaBar backend server: an HTTP server (com.sun.net.httpserver) answering the app's requests under
// /app/ with JSON, doing the work on the data of Store. Start: BackendServer.start(port), or main [port] (default 8080).
package liabar.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer extends Store {
	static final String JSON_TYPE = "application/json;charset=utf-8";

	/** A request as the handlers see it: the JSON parameters, the user of the token (or null), the raw body and uploaded files. */
	static class Req {
		JSONObject json = new JSONObject();
		String token = "";
		JSONObject user;
		byte[] body;
		final List<byte[]> files = new ArrayList<>();

		/** The first non-empty value of these keys, or "". */
		String s(String... keys) {
			for (String k : keys) {
				Object v = json.opt(k);
				if (v != null && v != JSONObject.NULL && !v.toString().isEmpty()) return v.toString();
			}
			return "";
		}

		double d(String key) {
			try {
				return Double.parseDouble(s(key).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		int i(String key, int def) {
			double v = d(key);
			return Double.isNaN(v) ? def : (int) v;
		}
	}

	interface Handler {
		JSONObject run(Req r) throws Exception;
	}

	interface UserHandler {
		JSONObject run(JSONObject user, Req r) throws Exception;
	}

	private HttpServer http;
	private ExecutorService pool;
	/** paths (without ".do") that need no login, and those that need the user of the token. */
	private final Map<String, Handler> open = new HashMap<>();
	private final Map<String, UserHandler> closed = new HashMap<>();

	BackendServer() {
		open.put("user/login", this::login);
		open.put("user/sms", this::sms);
		open.put("user/register", this::register);
		open.put("user/resetPwd", this::resetPwd);
		open.put("user_photo", this::avatar);
		open.put("platform/uploadPic", this::uploadPic);
		open.put("platform/checkVersion", r -> o("flag", "0", "results", o("version", version.getString("version"),
				"url", url(version.getString("url")), "name", version.getString("name"))));
		open.put("system/getDictionary/lowdeposit", r -> o("flag", "0", "results", o("key", "lowdeposit", "value", lowdeposit + "")));
		open.put("search/list", this::searchList);
		open.put("search/search", this::searchStores);
		open.put("search/inf", this::searchInf);
		open.put("search/sellerPark", this::sellerPark);
		open.put("share/statics", this::shareStatics);
		closed.put("user/inf", this::userInf);
		closed.put("user/update", this::userUpdate);
		closed.put("user/freeList", this::freeList);
		closed.put("user/listSeller", this::listSeller);
		closed.put("user/joinSeller", this::joinSeller);
		closed.put("car/subscribe", this::subscribe);
		closed.put("car/rent", this::rent);
		closed.put("car/backCar", this::backCar);
		closed.put("car/realGps", this::realGps);
		closed.put("car/orderInf", (u, r) -> {
			JSONObject ord = mine(orders, u, "orderId", r.s("orderId"));
			return ord == null ? flag("1") : o("flag", "0", "results", orderView(u, ord));
		});
		closed.put("car/orderPay", this::orderPay);
		closed.put("car/orderList", this::orderList);
		closed.put("cmd/sent", this::command);
		closed.put("account/add", (u, r) -> seller(r.s("userId")) == null ? o("flag", "1", "msg", "请选择充值门店")
				: payment(u, "balance", r.s("userId"), r.d("cashValue"), r.i("type", 1)));
		closed.put("account/list", (u, r) -> o("flag", "0", "results", page(mine(finances, u), r.i("nowSize", 0), PAGE, f -> o(
				"id", f.getString("id"), "type", f.getString("type"), "value", money(f.getDouble("value")), "addTime", f.getString("addTime"),
				"sellerId", f.getString("sellerId"), "sellerName", f.getString("sellerName"), "remark", f.getString("remark")))));
		closed.put("wallet/overview", (u, r) -> o("flag", "0", "results", o("balance", money(u.getDouble("balance")),
				"deposit", money(u.getDouble("deposit")), "lowdeposit", lowdeposit + "")));
		closed.put("wallet/recharge", this::recharge);
		closed.put("wallet/backdeposit", this::backDeposit);
		closed.put("wallet/deposit", (u, r) -> o("flag", "0", "results", page(mine(refunds, u), r.i("nowSize", 0), PAGE, this::refundView)));
		closed.put("wallet/withdraw", (u, r) -> {
			JSONObject ref = mine(refunds, u, "progressId", r.s("progressId"));
			return ref == null ? flag("1") : o("flag", "0", "results", refundView(ref));
		});
		closed.put("wallet/appeal", this::appeal);
		closed.put("wallet/appealUpload", this::appealUpload);
		closed.put("sms/list", (u, r) -> o("flag", "0", "results", page(mine(messages, u), r.i("nowSize", 0), PAGE, this::messageView)));
		closed.put("sms/inf", (u, r) -> {
			JSONObject m = mine(messages, u, "id", r.s("id"));
			return m == null ? flag("1") : o("flag", "0", "results", messageView(m.put("status", "1")));
		});
		closed.put("sms/add", this::feedback);
		closed.put("share/getCouponList", this::couponList);
		closed.put("share/changeCoupon", this::changeCoupon);
		closed.put("report/add", this::report);
	}

	// ---------------------------------------------------------------- public API

	/** Starts the server on 127.0.0.1 (port 0 = a free port) with the starting data of data.json. */
	public static BackendServer start(int port) {
		try {
			BackendServer s = new BackendServer();
			s.load();
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
			s.base = "http://127.0.0.1:" + s.port() + "/app/";
			s.pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "liabar-server");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.createContext("/app/", s::serve);
			s.http.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("LiaBar server stand-in could not start", e);
		}
	}

	public String baseUrl() {
		return base;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("LiaBar backend stand-in at " + s.baseUrl() + " (seed user 13800000000 / 123456)");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/app/".length());
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			if (path.startsWith("files/")) {
				byte[] f;
				synchronized (this) {
					f = files.get(path.substring(6));
				}
				if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive", f);
				return;
			}
			if (path.endsWith(".html")) {
				String page = path.equals("share/invite.html") ? "<html><head><meta charset=\"utf-8\"><title>猎吧出行</title></head><body><h3>一元租车，就这么便宜！</h3><p>注册猎吧出行时填写邀请码 "
						+ query.getOrDefault("code", "") + "，即可获得优惠券。</p></body></html>" : pages.optString(path.substring(path.lastIndexOf('/') + 1), null);
				if (page == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = request(ex, query);
			JSONObject answer;
			synchronized (this) {
				answer = dispatch(path.endsWith(".do") ? path.substring(0, path.length() - 3) : path, r);
			}
			if (answer == null) send(ex, 404, JSON_TYPE, flag("404").toString().getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, JSON_TYPE, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, JSON_TYPE, o("flag", "500", "msg", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	JSONObject dispatch(String path, Req r) throws Exception {
		String uid = tokens.get(r.token);
		r.user = uid == null ? null : userById(uid);
		Handler h = open.get(path);
		if (h != null) return h.run(r);
		UserHandler uh = closed.get(path);
		if (uh == null) return null;
		return r.user == null ? flag("100") : uh.run(r.user, r);
	}

	/** Parameters from the query's json text, other query/form parameters, a JSON body or multipart parts; the token from
	 *  header "token", parameter "token", JSON field "token" or JSON field "json". */
	Req request(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
		Req r = new Req();
		r.body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		Map<String, String> params = new LinkedHashMap<>(query);
		if (type.startsWith("application/x-www-form-urlencoded")) params.putAll(params(new String(r.body, StandardCharsets.UTF_8)));
		String jsonText = params.remove("json");
		String plainToken = "";
		if (jsonText != null && jsonText.trim().startsWith("{")) r.json = new JSONObject(jsonText);
		else if (jsonText != null) plainToken = jsonText;
		if (type.contains("json") && r.body.length > 0) merge(r.json, new JSONObject(new String(r.body, StandardCharsets.UTF_8)));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type.startsWith("multipart/") ? ex.getRequestHeaders().getFirst("Content-Type") : "");
		if (b.find()) multipart(r, b.group(1));
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!e.getKey().equals("token") && !r.json.has(e.getKey())) r.json.put(e.getKey(), e.getValue());
		}
		Object inner = r.json.opt("json");
		for (String t : new String[] {ex.getRequestHeaders().getFirst("token"), params.get("token"), r.json.optString("token"),
				inner instanceof String ? (String) inner : "", plainToken}) {
			if (t != null && !t.isEmpty()) {
				r.token = t;
				break;
			}
		}
		return r;
	}

	static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (java.util.Iterator<String> it = from.keys(); it.hasNext();) {
			String k = it.next();
			into.put(k, from.get(k));
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** multipart/form-data: text parts become JSON fields, parts with a filename are kept as files. */
	static void multipart(Req r, String boundary) throws JSONException {
		byte[] body = r.body, sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
		for (int i = indexOf(body, sep, 0); i >= 0;) {
			int start = i + sep.length, next = indexOf(body, sep, start), head = indexOf(body, crlf2, start);
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher n = name.matcher(headers);
			if (file.matcher(headers).find()) r.files.add(data);
			else if (n.find()) r.json.put(n.group(1), new String(data, StandardCharsets.UTF_8));
			i = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	interface View {
		JSONObject of(JSONObject j) throws JSONException;
	}

	/** Items [from, from+n) of a list, each shown by a view. */
	static JSONArray page(List<JSONObject> list, int from, int n, View view) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, from); i < list.size() && i < from + n; i++) a.put(view.of(list.get(i)));
		return a;
	}

	// ---------------------------------------------------------------- users

	JSONObject login(Req r) throws JSONException {
		JSONObject u = find(users, "mobile", r.s("mobile"));
		if (u == null) return flag("2");
		if (!u.getString("password").equals(r.s("pwd", "password"))) return flag("1");
		if (u.getBoolean("disabled")) return flag("3");
		tokens.remove(u.getString("token"));
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.getString("userId"));
		set(u, "token", token, "loginTime", now(), "currentMobile", r.s("currentMobile"), "systemCode", r.s("systemCode"));
		return o("flag", "0", "token", token, "userId", u.getString("userId"), "mobile", u.getString("mobile"),
				"deposit", money(u.getDouble("deposit")), "freeCount", money(u.getDouble("balance")), "inviteCode", u.getString("inviteCode"),
				"shareUrl", base + "share/invite.html?code=" + u.getString("inviteCode"), "isShowShare", u.getString("isShowShare"),
				"isUseInviteCode", u.getString("isUseInviteCode"), "imgUrl", url(u.getString("imgUrl")), "name", u.getString("name"),
				"type", u.getInt("type"));
	}

	/** Sends an SMS with a six-digit code it makes: type 1 (password) needs a registered mobile, type 0 (register) a new one. */
	JSONObject sms(Req r) {
		String mobile = r.s("mobile");
		boolean known = find(users, "mobile", mobile) != null;
		int type = r.i("type", 0);
		if (mobile.isEmpty() || (type == 1 && !known)) return o("flag", "1", "msg", "该手机号未注册");
		if (type == 0 && known) return o("flag", "1", "msg", "该手机号已注册");
		smsSent.add(o("mobile", mobile, "content", String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)), "type", type, "addTime", now()));
		return flag("0");
	}

	/** Whether code is the last one sent to mobile for type and not used yet; a right code is used up. */
	boolean codeMatches(String mobile, int type, String code) throws JSONException {
		for (int i = smsSent.size() - 1; i >= 0; i--) {
			JSONObject m = smsSent.get(i);
			if (m.optString("mobile").equals(mobile) && m.optInt("type") == type) {
				if (m.has("used") || !m.optString("content").equals(code)) return false;
				m.put("used", true);
				return true;
			}
		}
		return false;
	}

	/** flag "0" = registered; "1" + msg otherwise. */
	JSONObject register(Req r) throws JSONException {
		String mobile = r.s("mobile"), pwd = r.s("password", "pwd"), code = r.s("inviteCode").trim();
		JSONObject inviter = code.isEmpty() ? null : find(users, "inviteCode", code);
		String err = !mobile.matches("1\\d{10}") ? "手机号格式不正确" : pwd.length() < 6 || pwd.length() > 20 ? "密码长度应为6-20位"
				: find(users, "mobile", mobile) != null ? "该手机号已注册" : !code.isEmpty() && inviter == null ? "邀请码不存在"
				: !codeMatches(mobile, 0, r.s("code")) ? "验证码错误" : null;
		if (err != null) return o("flag", "1", "msg", err);
		JSONObject u = newUser(mobile, pwd);
		addCoupons(u, 5);
		if (inviter != null) invite(u, inviter);
		return o("flag", "0", "msg", "注册成功", "userId", u.getString("userId"));
	}

	/** flag "0" = new password set (the old login ends); "1" + msg otherwise. */
	JSONObject resetPwd(Req r) throws JSONException {
		JSONObject u = find(users, "mobile", r.s("mobile"));
		String pwd = r.s("password", "pwd");
		if (u == null) return o("flag", "1", "msg", "该手机号未注册");
		if (pwd.length() < 6 || pwd.length() > 20) return o("flag", "1", "msg", "密码长度应为6-20位");
		if (!codeMatches(u.getString("mobile"), 1, r.s("code"))) return o("flag", "1", "msg", "验证码错误");
		tokens.remove(u.getString("token"));
		set(u, "password", pwd, "token", "");
		return o("flag", "0", "msg", "密码修改成功");
	}

	JSONObject userInf(JSONObject u, Req r) throws JSONException {
		return o("flag", "0", "results", o("userId", u.getString("userId"), "mobile", u.getString("mobile"), "realName", u.getString("realName"),
				"name", u.getString("name"), "type", u.getInt("type"), "imgUrl", url(u.getString("imgUrl")),
				"freeCount", money(u.getDouble("balance")), "deposit", money(u.getDouble("deposit")),
				"frontPic", url(u.getString("frontPic")), "backPic", url(u.getString("backPic")), "stuPic", url(u.getString("stuPic"))));
	}

	/** Saves name, nick and the document photos; complete documents put the real-name check under review (type 2). */
	JSONObject userUpdate(JSONObject u, Req r) throws JSONException {
		for (String k : new String[] {"realName", "name"}) {
			if (r.json.has(k)) u.put(k, r.json.optString(k).trim());
		}
		for (String k : new String[] {"frontPic", "backPic", "stuPic"}) {
			if (r.json.has(k)) u.put(k, rel(r.json.optString(k)));
		}
		boolean complete = !u.getString("realName").isEmpty() && hasPic(u.getString("frontPic")) && hasPic(u.getString("backPic"));
		u.put("type", !complete ? 0 : u.getInt("type") == 3 ? 3 : 2);
		return flag("0");
	}

	/** Body "mobile=<m>&photos=" followed by the image bytes; answers one line {flag, result: the avatar URL}. */
	JSONObject avatar(Req r) throws JSONException {
		byte[] marker = "&photos=".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(r.body, marker, 0);
		if (at < 0) return o("flag", "1", "msg", "没有图片");
		JSONObject u = find(users, "mobile", params(new String(r.body, 0, at, StandardCharsets.UTF_8)).get("mobile"));
		byte[] img = Arrays.copyOfRange(r.body, at + marker.length, r.body.length);
		if (u == null || img.length == 0) return o("flag", "1", "msg", u == null ? "用户不存在" : "没有图片");
		u.put("imgUrl", store("avatar", img));
		return o("flag", "0", "result", url(u.getString("imgUrl")));
	}

	/** Body = the image bytes of a document photo; answers {flag, pic: its URL} (user/update.do links it to the user). */
	JSONObject uploadPic(Req r) {
		return r.body.length == 0 ? o("flag", "1", "msg", "没有图片") : o("flag", "0", "pic", url(store("pic", r.body)));
	}

	// ---------------------------------------------------------------- sellers and certification

	/** The sellers the user applied to or did business with: certification status and money with that seller. */
	JSONObject freeList(JSONObject u, Req r) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject s : sellers) {
			String sid = s.getString("userId");
			double[] sum = new double[FINANCE.length];
			for (JSONObject f : mine(finances, u)) {
				if (f.getString("sellerId").equals(sid)) sum[f.getInt("type")] += f.getDouble("value");
			}
			boolean member = !certStatus(u, sid).equals("0");
			if (!member && sum[0] + sum[1] + sum[3] == 0) continue;
			JSONObject row = o("userId", sid, "name", s.getString("name"), "address", s.getString("address"), "sellerMobile", s.getString("mobile"),
					"status", certStatus(u, sid), "freeCount", money(sum[0] + sum[3] - sum[1]));
			for (int t = 0; t < FINANCE.length; t++) row.put(FINANCE[t], money(sum[t]));
			a.put(row);
		}
		return o("flag", "0", "results", a);
	}

	/** Sellers the user has not applied to, matching keyWord, paged by nowSize. */
	JSONObject listSeller(JSONObject u, Req r) throws JSONException {
		String kw = r.s("keyWord", "keyword");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject s : sellers) {
			if (certStatus(u, s.getString("userId")).equals("0") && (s.getString("name").contains(kw) || s.getString("address").contains(kw))) list.add(s);
		}
		return o("flag", "0", "results", page(list, r.i("nowSize", 0), PAGE, s -> o("userId", s.getString("userId"), "name", s.getString("name"),
				"address", s.getString("address"), "sellerMobile", s.getString("mobile"), "mobile", s.getString("mobile"))));
	}

	/** Applies for certification with a seller: "1" when the real-name documents are incomplete. */
	JSONObject joinSeller(JSONObject u, Req r) throws JSONException {
		String sid = r.s("userId");
		if (seller(sid) == null) return flag("2");
		if (u.getString("realName").isEmpty() || !hasPic(u.getString("frontPic")) || !hasPic(u.getString("backPic"))) return flag("1");
		JSONObject m = membership(u, sid);
		if (m == null) memberships.add(o("userId", u.getString("userId"), "sellerId", sid, "status", "1", "addTime", now()));
		else if (!m.getString("status").equals("3")) m.put("status", "1");
		return flag("0");
	}

	// ---------------------------------------------------------------- search

	/** A point (parking lot 0, charging station 1, car 2) as list and detail screens read it. */
	JSONObject item(JSONObject p, double lat, double lng) throws JSONException {
		JSONObject s = seller(p.getString("sellerId"));
		boolean car = p.getInt("type") == 2;
		double d = Double.isNaN(lat) ? Double.NaN : dist(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
		return o("id", p.getString("id"), "type", p.getString("type"), "name", p.getString("name"), "pic", url(p.getString("pic")),
				"lat", p.getString("lat"), "lng", p.getString("lng"), "address", p.optString("address"), "serviceTime", p.optString("serviceTime"),
				"kmKeep", car ? num(p.getDouble("kmKeep")) : "", "electic", car ? num(p.getDouble("electic")) : "",
				"hourType", car ? num(p.getDouble("hourType")) : "", "isJoinShare", p.getString("isJoinShare"),
				"sellerId", s.getString("userId"), "sellerName", s.getString("name"), "sellerMobile", s.getString("mobile"),
				"mobile", s.getString("mobile"), "distance", Double.isNaN(d) ? "" : Long.toString(Math.round(d)));
	}

	/** Free cars, parking lots and charging stations, by seller (userId, "-1" = all), type (-1 = all) and keyword, nearest first. */
	JSONObject searchList(Req r) throws JSONException {
		double lat = r.d("lat"), lng = r.d("lng");
		String sid = r.s("userId"), kw = r.s("keyword", "keyWord");
		int type = r.i("type", -1);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : points) {
			JSONObject it = item(p, lat, lng);
			if (p.optString("rentedBy").isEmpty() && (sid.isEmpty() || sid.equals("-1") || sid.equals(p.getString("sellerId")))
					&& (type < 0 || type == p.getInt("type"))
					&& (it.getString("name").contains(kw) || it.getString("address").contains(kw) || it.getString("sellerName").contains(kw))) list.add(it);
		}
		list.sort((a, b) -> Double.compare(a.optDouble("distance", 0), b.optDouble("distance", 0)));
		JSONObject active = r.user == null ? null : orderOf(r.user, "0");
		return o("flag", "0", "sellerMobile", active == null ? "" : seller(active.getString("sellerId")).getString("mobile"), "results", new JSONArray(list));
	}

	/** Sellers (stores) whose name or address has keyWord, nearest first. */
	JSONObject searchStores(Req r) throws JSONException {
		double lat = r.d("lat"), lng = r.d("lng");
		String kw = r.s("keyWord", "keyword");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject s : sellers) {
			if (!s.getString("name").contains(kw) && !s.getString("address").contains(kw)) continue;
			double d = Double.isNaN(lat) ? 0 : dist(lat, lng, s.getDouble("lat"), s.getDouble("lng"));
			list.add(o("userId", s.getString("userId"), "name", s.getString("name"), "address", s.getString("address"), "mobile", s.getString("mobile"),
					"sellerMobile", s.getString("mobile"), "lat", s.getDouble("lat"), "lng", s.getDouble("lng"), "distance", Long.toString(Math.round(d))));
		}
		list.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		return o("flag", "0", "results", new JSONArray(list));
	}

	/** Car or lot detail; for a car also the prices, deposits and this user's balance, deposit and certification with the seller. */
	JSONObject searchInf(Req r) throws JSONException {
		JSONObject p = point(r.s("id"));
		if (p == null) return flag("1");
		JSONObject res = item(p, Double.NaN, Double.NaN);
		JSONArray pics = new JSONArray();
		JSONArray list = p.getJSONArray("picList");
		for (int i = 0; i < list.length(); i++) pics.put(url(list.getString(i)));
		set(res, "picList", pics, "shortDesc", p.optString("shortDesc"));
		if (p.getInt("type") == 2) {
			JSONObject s = seller(p.getString("sellerId")), u = r.user;
			String cert = u == null ? "0" : certStatus(u, s.getString("userId"));
			set(res, "customDesc", p.getString("customDesc"), "kmTotal", num(p.getDouble("kmTotal")),
					"confirmForegift", num(s.getDouble("confirmForegift")), "unconfirmForegift", num(s.getDouble("unconfirmForegift")),
					"freeCount", u == null ? "0" : money(u.getDouble("balance")), "deposit", u == null ? "0.0" : money(u.getDouble("deposit")),
					"authentication", cert.equals("3") ? 0 : cert.equals("1") ? 1 : 2);
			for (String k : RENT) set(res, k + "Type", num(p.getDouble(k + "Type")), k + "Repay", num(p.getDouble(k + "Repay")));
		}
		return o("flag", "0", "results", res);
	}

	/** The parking lots of the car's seller (where it can be returned), nearest to the car first. */
	JSONObject sellerPark(Req r) throws JSONException {
		JSONObject car = point(r.s("carId"));
		if (car == null) return flag("1");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : points) {
			if (p.getInt("type") != 0 || !p.getString("sellerId").equals(car.getString("sellerId"))) continue;
			JSONObject it = item(p, car.getDouble("lat"), car.getDouble("lng"));
			list.add(set(it, "distanceMi", it.getString("distance"), "shortDesc", p.optString("shortDesc")));
		}
		list.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		return o("flag", "0", "results", new JSONArray(list));
	}

	// ---------------------------------------------------------------- rentals and orders

	/** Rents a car: "4" unpaid order, "3" a rental going on, "2" car not free, "1" deposit or balance short; "0" order started. */
	JSONObject subscribe(JSONObject u, Req r) throws JSONException {
		JSONObject unpaid = orderOf(u, "1");
		if (unpaid != null) return o("flag", "4", "orderId", unpaid.getString("orderId"));
		if (orderOf(u, "0") != null) return flag("3");
		JSONObject car = point(r.s("carId"));
		if (car == null || car.getInt("type") != 2 || !car.getString("rentedBy").isEmpty()) return flag("2");
		int rt = r.i("rentType", -1);
		if (rt < 0 || rt >= RENT.length) return o("flag", "5", "msg", "请选择租车模式");
		JSONObject s = seller(car.getString("sellerId"));
		double foregift = s.getDouble(certStatus(u, s.getString("userId")).equals("3") ? "confirmForegift" : "unconfirmForegift");
		double needDeposit = Math.max(lowdeposit, foregift) - u.getDouble("deposit");
		if (needDeposit > 0) return o("flag", "1", "needDeposit", money(needDeposit), "needCash", "0.0");
		double needCash = car.getDouble(RENT[rt] + "Repay") - u.getDouble("balance");
		if (needCash > 0) return o("flag", "1", "needDeposit", "0.0", "needCash", money(needCash));
		String id = nextId();
		double price = car.getDouble(RENT[rt] + "Type");
		orders.add(o("orderId", id, "orderIsn", "LB" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + id, "userId", u.getString("userId"),
				"carId", car.getString("id"), "carName", car.getString("name"), "sellerId", s.getString("userId"), "rentType", rt, "price", price,
				"startTime", now(), "endTime", 0L, "startKm", car.getDouble("kmTotal"), "totalKm", 0.0, "totalTime", 0L, "accountPay", 0.0,
				"status", "0", "isUseCoupon", "0", "couponSum", 0, "realPay", 0.0, "payTime", 0L, "payDesc", "",
				"shortDesc", "按" + RENT_UNIT[rt] + "计费，" + num(price) + "元/" + RENT_UNIT[rt]));
		car.put("rentedBy", u.getString("userId"));
		return o("flag", "0", "orderId", id);
	}

	/** The rental going on and its car's live state; "1" when there is none. */
	JSONObject rent(JSONObject u, Req r) throws JSONException {
		JSONObject ord = orderOf(u, "0");
		if (ord == null) return flag("1");
		JSONObject car = point(ord.getString("carId"));
		return o("flag", "0", "results", o("orderId", ord.getString("orderId"), "carId", car.getString("id"), "carName", car.getString("name"),
				"mobile", seller(car.getString("sellerId")).getString("mobile"), "lat", car.getDouble("lat"), "lng", car.getDouble("lng"),
				"bluetoothId", car.getString("bluetoothId"), "blueAddress", car.getString("blueAddress"), "bluePwd", car.getString("bluePwd"),
				"electic", car.getDouble("electic"), "kmTotal", num(car.getDouble("kmTotal")), "kmKeep", num(car.getDouble("kmKeep")),
				"imei", car.getString("imei"), "startTime", ord.getString("startTime"), "rentType", ord.getInt("rentType")));
	}

	/** Returns the car: "1" when it is not within 500 m of one of its seller's parking lots; else the order is billed (status 1). */
	JSONObject backCar(JSONObject u, Req r) throws JSONException {
		JSONObject ord = orderOf(u, "0");
		if (ord == null || (!r.s("orderId").isEmpty() && !r.s("orderId").equals(ord.getString("orderId")))) return o("flag", "3", "msg", "没有进行中的订单");
		JSONObject car = point(ord.getString("carId"));
		boolean inLot = false;
		for (JSONObject p : points) {
			inLot |= p.getInt("type") == 0 && p.getString("sellerId").equals(car.getString("sellerId"))
					&& dist(p.getDouble("lat"), p.getDouble("lng"), car.getDouble("lat"), car.getDouble("lng")) <= 500;
		}
		if (!inLot) return o("flag", "1", "msg", "请在商家停车场还车");
		int rt = ord.getInt("rentType");
		long minutes = Math.max(1, (now() - ord.getLong("startTime") + 59999) / 60000);
		long units = Math.max(1, (minutes + RENT_MINUTES[rt] - 1) / RENT_MINUTES[rt]);
		double fare = units * ord.getDouble("price");
		set(ord, "endTime", now(), "totalTime", minutes, "totalKm", car.getDouble("kmTotal") - ord.getDouble("startKm"),
				"accountPay", fare, "realPay", fare, "status", "1");
		set(car, "rentedBy", "", "locked", true);
		return o("flag", "0", "orderId", ord.getString("orderId"));
	}

	/** A remote command to the rented car (type 0 find, 1 door lock with val 0 open / 1 lock): recorded, not carried out. */
	JSONObject command(JSONObject u, Req r) throws JSONException {
		JSONObject ord = orderOf(u, "0");
		if (ord == null || !ord.getString("carId").equals(r.s("carId"))) return o("flag", "1", "msg", "您没有在用的这辆车");
		JSONObject car = point(ord.getString("carId"));
		int type = r.i("type", 0), val = r.i("val", 0);
		commands.add(o("userId", u.getString("userId"), "mobile", u.getString("mobile"), "carId", car.getString("id"), "imei", car.getString("imei"),
				"type", type, "val", val, "addTime", now()));
		if (type == 1) car.put("locked", val == 1);
		return flag("0");
	}

	JSONObject realGps(JSONObject u, Req r) throws JSONException {
		JSONObject car = find(points, "imei", r.s("imei"));
		return car == null ? flag("1") : o("flag", "0", "lat", car.getDouble("lat"), "lng", car.getDouble("lng"));
	}

	/** An order as OrderDetailActivity reads it; couponNum = coupons usable now (unpaid) or used (paid), 1 yuan each. */
	JSONObject orderView(JSONObject u, JSONObject ord) throws JSONException {
		boolean open = ord.getString("status").equals("1") && ord.getString("isUseCoupon").equals("0");
		int coupons = open ? (int) Math.min(usableCoupons(u).size(), Math.floor(ord.getDouble("accountPay"))) : ord.getInt("couponSum");
		return o("orderId", ord.getString("orderId"), "orderIsn", ord.getString("orderIsn"), "carId", ord.getString("carId"),
				"carName", ord.getString("carName"), "rentType", ord.getString("rentType"), "startTime", ord.getString("startTime"),
				"endTime", ord.getString("endTime"), "totalKm", num(ord.getDouble("totalKm")), "totalTime", ord.getString("totalTime"),
				"accountPay", money(ord.getDouble("accountPay")), "couponNum", coupons + "", "isUseCoupon", ord.getString("isUseCoupon"),
				"couponSum", ord.getString("couponSum"), "realPay", money(ord.getDouble("realPay")), "status", ord.getString("status"),
				"payTime", ord.getString("payTime"), "payDesc", ord.getString("payDesc"), "shortDesc", ord.getString("shortDesc"));
	}

	/** Pays a billed order from the balance with up to couponNum coupons: "2" not awaiting payment, "1" balance short. */
	JSONObject orderPay(JSONObject u, Req r) throws JSONException {
		JSONObject ord = mine(orders, u, "orderId", r.s("orderId"));
		if (ord == null) return o("flag", "3", "msg", "订单不存在");
		if (!ord.getString("status").equals("1")) return flag("2");
		List<JSONObject> usable = usableCoupons(u);
		int n = (int) Math.max(0, Math.min(r.i("couponNum", 0), Math.min(usable.size(), Math.floor(ord.getDouble("accountPay")))));
		double pay = ord.getDouble("accountPay") - n;
		if (u.getDouble("balance") < pay) return flag("1");
		u.put("balance", u.getDouble("balance") - pay);
		for (int i = 0; i < n; i++) usable.get(i).put("orderId", ord.getString("orderId"));
		set(ord, "isUseCoupon", "1", "couponSum", n, "realPay", pay, "payTime", now(), "payDesc", r.s("payDesc"), "status", "2");
		finance(u, ord.getString("sellerId"), 1, pay, "订单支付 " + ord.getString("orderIsn"));
		return o("flag", "0", "balance", money(u.getDouble("balance")));
	}

	/** The user's orders, newest first: page (from 1) and rows. */
	JSONObject orderList(JSONObject u, Req r) throws JSONException {
		List<JSONObject> list = mine(orders, u);
		int rows = Math.max(1, r.i("rows", PAGE));
		return o("flag", "0", "total", list.size(), "results", page(list, (Math.max(1, r.i("page", 1)) - 1) * rows, rows, ord -> orderView(u, ord)));
	}

	// ---------------------------------------------------------------- wallet

	/** A payment order (purpose "balance" top-up or "deposit"), unpaid until confirmPayment; answers the Alipay string or WeChat fields. */
	JSONObject payment(JSONObject u, String purpose, String sellerId, double value, int channel) throws JSONException {
		if (Double.isNaN(value) || value <= 0) return o("flag", "1", "msg", "请输入正确金额");
		String no = "P" + nextId();
		payments.add(o("orderNo", no, "userId", u.getString("userId"), "mobile", u.getString("mobile"), "purpose", purpose, "sellerId", sellerId,
				"value", value, "channel", channel, "paid", false, "addTime", now()));
		String subject = purpose.equals("deposit") ? "押金充值" : "余额充值";
		Object results = channel == 0
				? o("appid", "wxliabar0000000000", "partnerid", "1900000001", "prepayid", no, "package", "Sign=WXPay",
						"noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", Long.toString(now() / 1000), "sign", "STANDIN")
				: "partner=\"2088000000000000\"&seller_id=\"pay@liabar.example\"&out_trade_no=\"" + no + "\"&subject=\"" + subject
						+ "\"&body=\"" + subject + "\"&total_fee=\"" + money(value) + "\"&notify_url=\"" + base + "pay/notify\"&service=\"mobile.securitypay.pay\""
						+ "&payment_type=\"1\"&_input_charset=\"utf-8\"&sign=\"STANDIN\"&sign_type=\"RSA\"";
		return o("flag", "0", "orderNo", no, "results", results);
	}

	/** A deposit payment: "2" when the deposit would stay under the minimum. */
	JSONObject recharge(JSONObject u, Req r) throws JSONException {
		double v = r.d("cashValue");
		if (!Double.isNaN(v) && v > 0 && u.getDouble("deposit") + v < lowdeposit) return o("flag", "2", "msg", "账户押金余额不低于" + lowdeposit + ".0元");
		return payment(u, "deposit", "", v, r.i("type", 1));
	}

	/** Asks for the deposit back: "1" when there is none, a rental or unpaid order, or a refund under way. */
	JSONObject backDeposit(JSONObject u, Req r) throws JSONException {
		boolean busy = orderOf(u, "0") != null || orderOf(u, "1") != null;
		for (JSONObject ref : mine(refunds, u)) busy |= "123".contains(ref.getString("progress"));
		if (u.getDouble("deposit") <= 0 || busy) return o("flag", "1", "msg", "当前不能退押金");
		refunds.add(o("progressId", nextId(), "userId", u.getString("userId"), "mobile", u.getString("mobile"), "value", u.getDouble("deposit"),
				"submitTime", now(), "progress", "1", "userFeedback", "", "pics", new JSONArray()));
		u.put("deposit", 0.0);
		return flag("0");
	}

	JSONObject refundView(JSONObject ref) throws JSONException {
		JSONArray pics = new JSONArray();
		for (int i = 0; i < ref.getJSONArray("pics").length(); i++) pics.put(url(ref.getJSONArray("pics").getString(i)));
		return o("progressId", ref.getString("progressId"), "submitTime", ref.getString("submitTime"), "value", money(ref.getDouble("value")),
				"progress", ref.getString("progress"), "userFeedback", ref.getString("userFeedback"), "pics", pics);
	}

	/** Appeals a rejected refund: it goes back to the platform (progress 2). */
	JSONObject appeal(JSONObject u, Req r) throws JSONException {
		JSONObject ref = mine(refunds, u, "progressId", r.s("progressId"));
		if (ref == null) return o("flag", "1", "msg", "记录不存在");
		if (Arrays.asList("1", "2", "3", "9").contains(ref.getString("progress"))) return o("flag", "2", "msg", "该记录无需申诉");
		set(ref, "userFeedback", r.s("userFeedback"), "appealTime", now(), "progress", "2");
		return flag("0");
	}

	/** Raw JPEG body, progressId in the query: an appeal photo of that refund. flag "0" + pic = stored (HttpUtlis2 checks "0"). */
	JSONObject appealUpload(JSONObject u, Req r) throws JSONException {
		JSONObject ref = mine(refunds, u, "progressId", r.s("progressId"));
		if (ref == null || r.body.length == 0) return o("flag", "1", "msg", ref == null ? "记录不存在" : "没有图片");
		String name = store("appeal", r.body);
		ref.getJSONArray("pics").put(name);
		return o("flag", "0", "pic", url(name));
	}

	// ---------------------------------------------------------------- messages, feedback, sharing, coupons, fault reports

	JSONObject messageView(JSONObject m) throws JSONException {
		return o("id", m.getString("id"), "title", m.getString("title"), "message", m.getString("message"), "comeFrom", m.getString("comeFrom"),
				"fromName", m.getString("fromName"), "addTime", m.getString("addTime"), "status", m.getString("status"));
	}

	JSONObject feedback(JSONObject u, Req r) throws JSONException {
		String text = r.s("content").trim();
		if (text.isEmpty()) return o("flag", "1", "msg", "请输入反馈内容");
		feedbacks.add(o("userId", u.getString("userId"), "mobile", u.getString("mobile"), "content", text, "addTime", now()));
		return flag("0");
	}

	/** Records a share (type 0 QQ, 1 QZone, 2 WeChat, 3 Moments, 4 Weibo); the token is optional here. */
	JSONObject shareStatics(Req r) throws JSONException {
		shares.add(o("userId", r.user != null ? r.user.getString("userId") : r.s("userId"), "mobile", r.user != null ? r.user.getString("mobile") : "",
				"type", r.i("type", -1), "shareIn", r.s("shareIn"), "addTime", now()));
		return flag("0");
	}

	/** The user's unused coupons, valid first; viewing them ends the "you have coupons" notice (isShowShare). */
	JSONObject couponList(JSONObject u, Req r) throws JSONException {
		List<JSONObject> list = usableCoupons(u);
		for (JSONObject c : mine(coupons, u)) {
			if (c.getString("orderId").isEmpty() && !list.contains(c)) list.add(c);
		}
		u.put("isShowShare", "2");
		return o("flag", "0", "results", page(list, r.i("nowsize", 0), PAGE, c -> o("id", c.getString("id"), "value", "1",
				"expire", c.getLong("endTime") > now() ? "0" : "1", "startTime", c.getString("startTime"), "endTime", c.getString("endTime"))));
	}

	/** Redeems another user's invite code once: both get coupons. "2" = unknown, own or a second code. */
	JSONObject changeCoupon(JSONObject u, Req r) throws JSONException {
		String code = r.s("inviteCode").trim();
		if (code.isEmpty()) return o("flag", "1", "msg", "请输入邀请码");
		JSONObject inviter = find(users, "inviteCode", code);
		if (inviter == null || inviter == u || !u.getString("inviterId").isEmpty()) return o("flag", "2", "msg", "邀请码无效");
		invite(u, inviter);
		return flag("0");
	}

	/** multipart fault report: carId, shortDesc and up to 4 photos "pic". */
	JSONObject report(JSONObject u, Req r) throws JSONException {
		if (r.s("shortDesc").trim().isEmpty()) return o("flag", "1", "msg", "请输入故障描述");
		JSONArray pics = new JSONArray();
		for (byte[] f : r.files) pics.put(store("report", f));
		reports.add(o("id", nextId(), "userId", u.getString("userId"), "mobile", u.getString("mobile"), "carId", r.s("carId"),
				"shortDesc", r.s("shortDesc"), "pics", pics, "addTime", now()));
		return flag("0");
	}
}
