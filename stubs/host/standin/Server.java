// Stand-in for the app's server (api.example, and the picture hosts live.example, gifts.example and
// images.example), which cannot be had here. It answers proxy-form requests for every host, keeps one
// account's state in memory, seeded from stubs/data/seed.json, changes it on every write and answers
// later reads from it. Uploads are kept and served back at the paths the app downloads from.
// Run on its own: java ... standin.Server [PORT]  (default 8800)
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	private static final String S = "http://api.example";
	private static final long HOLD_MS = 3000;
	/** The account's state; tests and the phone may read it. */
	public final JsonObject state;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final HttpServer http;
	private long liveStartedAt;

	public static void main(String[] args) throws IOException {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
		System.out.println("server stand-in on 127.0.0.1:" + server.port());
	}

	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	private Server(int port) throws IOException {
		state = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, "seed.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		long now = System.currentTimeMillis();
		for (JsonElement m : room().getAsJsonArray("messages")) {
			m.getAsJsonObject().addProperty("t", now - 60000);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			byte[] body = read(ex.getRequestBody());
			if (path.startsWith("/app/")) {
				Object reply = api(path.substring(5), form(new String(body, StandardCharsets.UTF_8)));
				if (reply instanceof String) {
					send(ex, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/view/clientUploadImage")) {
				Map<String, String> q = form(uri.getRawQuery());
				String dir = "5".equals(q.get("type")) ? "/resource/zbImage/cardImage/" : "/resource/zbImage/";
				synchronized (this) {
					files.put(dir + q.get("imgNameTime"), body);
				}
				send(ex, 200, "application/json; charset=utf-8", "{\"r\":\"200\"}".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".jsp") || path.startsWith("/b/")) {
				String html = "<html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body><h1>"
						+ page(path, uri.getQuery()) + "</h1></body></html>";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] picture = picture(path);
				if (picture == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, path.endsWith(".gif") ? "image/gif" : "image/png", picture);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String page(String path, String query) {
		if (path.contains("mmzbGltl")) {
			return "直播管理条例";
		} else if (path.contains("MyTdui")) {
			return "我的团队";
		} else if (path.contains("team")) {
			return "咨询与消息";
		}
		return "直播间 " + query;
	}

	/** An uploaded file, or a seed picture of that name; null for any other. */
	private synchronized byte[] picture(String path) throws IOException {
		if (files.containsKey(path)) {
			return files.get(path);
		}
		File file = new File(DATA, path.substring(path.lastIndexOf('/') + 1));
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Form fields; an empty value counts as not given. */
	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && eq < pair.length() - 1) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private JsonObject user() {
		return state.getAsJsonObject("user");
	}

	private JsonObject room() {
		return state.getAsJsonObject("room");
	}

	private JsonArray list(String name) {
		return state.getAsJsonArray(name);
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v == null ? null : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject find(JsonArray rows, String key, String value) {
		for (JsonElement e : rows) {
			if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static final JsonObject OK = obj("r", "200");
	private static final JsonObject FAILED = obj("r", "500");

	private synchronized Object api(String name, Map<String, String> f) {
		JsonObject u = user();
		JsonObject room = room();
		switch (name) {
		case "mainView": {
			JsonObject o = obj("n", str(u, "n"), "p", str(u, "p"), "des", str(u, "des"), "pho", str(u, "pho"), "rx",
					str(u, "rx"), "isadv", str(u, "isadv"), "advmsg", str(u, "advmsg"), "actmsg", str(u, "actmsg"));
			if (u.has("remainSec")) {
				o.addProperty("sjs", remainSec());
				o.addProperty("sjy", u.get("usedSec").getAsInt());
			}
			return o;
		}
		case "updateUserInfo":
			u.addProperty("n", f.get("n"));
			u.addProperty("p", f.get("p"));
			u.addProperty("des", f.get("ud"));
			if (f.containsKey("pho")) {
				u.addProperty("pho", f.get("pho"));
			}
			room.addProperty("uname", f.get("n"));
			return "0";
		case "recharge":
			return state.get("recharge");
		case "getRoomADV":
			return state.has("roomAdv") ? obj("r", "200", "txt", state.get("roomAdv")) : obj("r", "404");
		case "setRoomADV":
			state.addProperty("roomAdv", f.containsKey("txt") ? f.get("txt") : "");
			return OK;
		case "actList":
			return obj("r", "200", "rows", list("acts"));
		case "addActList":
			return saveAct(f);
		case "delAct": {
			JsonObject act = find(list("acts"), "id", f.get("aid"));
			return act != null && list("acts").remove(act) ? OK : FAILED;
		}
		case "getLiveInfoData": {
			JsonObject li = state.getAsJsonObject("liveInfo");
			return obj("zbBFBiaoTi", str(li, "title"), "zbBFWeiXinFenXiangBiaoTi", str(li, "title"), "dateTimeKaiShiShiJian",
					str(li, "btim"), "zbBFWeiXinFenXiangMiaoShu", str(li, "det"), "zbBFTouXiang", str(li, "img"),
					"zbBFWeiXinFenXiangTuPian", str(li, "img"), "zbBFpwd", str(li, "pwd"));
		}
		case "saveLiveInfo": {
			JsonObject li = state.getAsJsonObject("liveInfo");
			for (String[] k : new String[][] { { "tit", "title" }, { "btim", "btim" }, { "det", "det" }, { "pwd", "pwd" } }) {
				li.addProperty(k[1], f.containsKey(k[0]) ? f.get(k[0]) : "");
			}
			if (f.containsKey("img")) {
				li.addProperty("img", f.get("img"));
			}
			return OK;
		}
		case "myRoom":
			return obj("rid", str(room, "rid"), "vhallPhoneId", str(room, "vhallPhoneId"), "token", str(room, "token"),
					"uname", str(room, "uname"));
		case "live":
			return live(f);
		case "liveStart":
			if (!room.get("live").getAsBoolean()) {
				room.addProperty("live", true);
				liveStartedAt = System.currentTimeMillis();
			}
			return OK;
		case "liveEnd":
			return liveEnd(f.get("vhallPhoneId"));
		case "addUM":
			message(0, f.get("txt"), str(room, "uname"), "");
			return OK;
		case "onlineUser":
			return obj("ols", viewers("online"));
		case "recoverUser":
			return obj("ols", viewers("removed"));
		case "operateOnlineUser": {
			boolean remove = "1".equals(f.get("num"));
			JsonArray from = room.getAsJsonArray(remove ? "online" : "removed");
			JsonObject viewer = find(from, "uid", f.get("uid"));
			if (viewer != null) {
				from.remove(viewer);
				room.getAsJsonArray(remove ? "removed" : "online").add(viewer);
			}
			return OK;
		}
		case "getMsgCount":
			return obj("msgCount", u.get("msgCount"));
		case "getAppRele":
			return obj("uid", str(u, "uid"));
		case "shareAllzbhf": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : list("shares")) {
				JsonObject row = e.getAsJsonObject().deepCopy();
				row.addProperty("img", S + "/resource/zbImage/" + str(row, "img"));
				rows.add(row);
			}
			return obj("r", "200", "shares", rows);
		}
		case "shareCreateHFInfo":
		case "hfrecreate": {
			JsonObject share = find(list("shares"), "vid", f.get("vid"));
			if (share == null) {
				return FAILED;
			}
			share.addProperty("status", "1");
			return OK;
		}
		case "deleteLiveHistory": {
			JsonObject share = find(list("shares"), "vid", f.get("vid"));
			return share != null && list("shares").remove(share) ? OK : FAILED;
		}
		case "updateLiveHistoryShare": {
			JsonObject share = find(list("shares"), "vid", f.get("vhallId"));
			if (share == null) {
				return FAILED;
			}
			share.addProperty("title", f.get("shareTitle"));
			share.addProperty("details", f.get("shareDetails"));
			share.addProperty("pwd", f.containsKey("pwd") ? f.get("pwd") : "");
			if (f.containsKey("shareImg")) {
				share.addProperty("img", f.get("shareImg"));
			}
			return OK;
		}
		case "likes":
			return people("likes", null);
		case "likemes":
			return people("fans", f.get("name"));
		case "removeLike": {
			JsonObject like = find(list("likes"), "uid", f.get("likeUid"));
			return like != null && list("likes").remove(like) ? "0" : "1";
		}
		case "giftList": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : list("gifts")) {
				if (!e.getAsJsonObject().has("exchanged")) {
					rows.add(e);
				}
			}
			return rows;
		}
		case "giftExchange":
			return obj("shopName", state.get("shopName"));
		case "giftChangeMoney":
			return exchange(f.get("ids"));
		case "giftExchangeList": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : list("exchanges")) {
				JsonObject row = e.getAsJsonObject().deepCopy();
				row.remove("items");
				rows.add(row);
			}
			return obj("data", rows);
		}
		case "giftExchangeBylcId": {
			JsonObject ex = find(list("exchanges"), "lcId", f.get("lcId"));
			return obj("data", ex == null ? new JsonArray() : ex.get("items"));
		}
		case "giftPeiZhi":
			return obj("gifts", list("giftTypes"));
		case "getGiftInfo":
			return giftInfo(f);
		case "goodsList":
			return list("goods");
		default:
			return FAILED;
		}
	}

	private int remainSec() {
		int remain = user().get("remainSec").getAsInt();
		if (room().get("live").getAsBoolean()) {
			remain -= (int) ((System.currentTimeMillis() - liveStartedAt) / 1000);
		}
		return Math.max(remain, 0);
	}

	private JsonObject saveAct(Map<String, String> f) {
		String begin = when(f.get("begin"));
		String end = when(f.get("end"));
		if (!f.containsKey("title") || begin == null || end == null) {
			return FAILED;
		}
		JsonObject act = find(list("acts"), "id", f.get("aid"));
		if (act == null) {
			int id = 0;
			for (JsonElement e : list("acts")) {
				id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
			}
			act = obj("id", id + 1);
			list("acts").add(act);
		}
		act.addProperty("title", f.get("title"));
		act.addProperty("content", f.containsKey("content") ? f.get("content") : "");
		act.addProperty("actBegin", begin);
		act.addProperty("actEnd", end);
		return OK;
	}

	/** A time sent by the app, the whole of it read as yyyy-MM-dd HH:mm[:ss], as yyyy-MM-dd HH:mm:ss; null if unreadable. */
	static String when(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition read = new ParsePosition(0);
			Date date = format.parse(text, read);
			if (date != null && read.getIndex() == text.length()) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			}
		}
		return null;
	}

	private void message(int type, String txt, String userName, String gimg) {
		long t = System.currentTimeMillis();
		JsonArray messages = room().getAsJsonArray("messages");
		if (messages.size() > 0) {
			t = Math.max(t, messages.get(messages.size() - 1).getAsJsonObject().get("t").getAsLong() + 1);
		}
		messages.add(obj("t", t, "type", type, "txt", txt, "userName", userName, "gimg", gimg));
		notifyAll();
	}

	/** New feed messages after ltim, held up to HOLD_MS while there are none. */
	private JsonObject live(Map<String, String> f) {
		long ltim = 0;
		try {
			ltim = Long.parseLong(f.get("ltim"));
		} catch (NumberFormatException e) {
			// from the start
		}
		long until = System.currentTimeMillis() + HOLD_MS;
		JsonArray fresh = new JsonArray();
		long gtim = ltim;
		while (true) {
			for (JsonElement e : room().getAsJsonArray("messages")) {
				long t = e.getAsJsonObject().get("t").getAsLong();
				if (t > ltim) {
					fresh.add(e);
					gtim = Math.max(gtim, t);
				}
			}
			long left = until - System.currentTimeMillis();
			if (fresh.size() > 0 || left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		return obj("sjs", remainSec() / 60, "luco", room().getAsJsonArray("online").size(), "duco",
				room().getAsJsonArray("removed").size(), "msg", fresh, "gtim", String.valueOf(gtim));
	}

	private JsonObject liveEnd(String vhallPhoneId) {
		JsonObject room = room();
		if (!room.get("live").getAsBoolean() || vhallPhoneId == null || !vhallPhoneId.equals(str(room, "vhallPhoneId"))) {
			return obj("r", "200", "live", "0");
		}
		int seconds = (int) ((System.currentTimeMillis() - liveStartedAt) / 1000);
		JsonObject u = user();
		u.addProperty("remainSec", Math.max(u.get("remainSec").getAsInt() - seconds, 0));
		u.addProperty("usedSec", u.get("usedSec").getAsInt() + seconds);
		room.addProperty("live", false);
		JsonObject li = state.getAsJsonObject("liveInfo");
		list("shares").add(obj("vid", vhallPhoneId, "title", "[直播回放]" + str(li, "title"), "details", str(li, "det"),
				"img", str(li, "img"), "url", "http://live.example/b/71746?rm=" + str(room, "rid"), "lengs", seconds,
				"status", "0", "pwd", str(li, "pwd")));
		int next = room.get("streamNo").getAsInt() + 1;
		room.addProperty("streamNo", next);
		room.addProperty("vhallPhoneId", "vh" + next);
		room.addProperty("token", "tk" + next);
		return obj("r", "200", "lengs", seconds);
	}

	private JsonArray viewers(String which) {
		JsonArray rows = new JsonArray();
		for (JsonElement e : room().getAsJsonArray(which)) {
			JsonObject v = e.getAsJsonObject();
			rows.add(obj("uid", str(v, "uid"), "userName", str(v, "name"), "uname", str(v, "name")));
		}
		return rows;
	}

	private JsonArray people(String which, String name) {
		JsonArray rows = new JsonArray();
		for (JsonElement e : list(which)) {
			JsonObject p = e.getAsJsonObject();
			if (name == null || str(p, "n").contains(name)) {
				JsonObject row = p.deepCopy();
				row.addProperty("pho", "http://images.example/avator/" + str(p, "pho"));
				rows.add(row);
			}
		}
		return rows;
	}

	private JsonObject exchange(String ids) {
		JsonArray picked = new JsonArray();
		for (String gid : ids == null ? new String[0] : ids.split(",")) {
			JsonObject gift = find(list("gifts"), "gid", gid.trim());
			if (gift == null || gift.has("exchanged")) {
				return obj("status", 500, "message", "礼物" + gid + "不存在或已兑换");
			}
			picked.add(gift);
		}
		if (picked.size() == 0) {
			return obj("status", 500, "message", "没有选择礼物");
		}
		int count = 0;
		long cents = 0;
		JsonArray items = new JsonArray();
		for (JsonElement e : picked) {
			JsonObject gift = e.getAsJsonObject();
			gift.addProperty("exchanged", true);
			int c = gift.get("gcou").getAsInt();
			double price = gift.get("gpri").getAsDouble();
			count += c;
			cents += Math.round(c * price * 100);
			items.add(obj("giftName", str(gift, "gtit"), "giftPrice", price, "giftImg", str(gift, "gimg"), "giftCount", c));
		}
		int lcId = list("exchanges").size() + 1;
		list("exchanges").add(obj("lcId", lcId, "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
				"giftCount", count, "getMoney", cents / 100.0, "items", items));
		return obj("status", 200, "message", "兑换成功");
	}

	private JsonObject giftInfo(Map<String, String> f) {
		String begin = when(f.get("beginTime"));
		String end = when(f.get("endTime"));
		String ids = f.containsKey("ids") ? "," + f.get("ids") + "," : null;
		JsonArray rows = new JsonArray();
		for (JsonElement e : list("gifts")) {
			JsonObject g = e.getAsJsonObject();
			String time = str(g, "createTime");
			if ((f.containsKey("userName") && !str(g, "userName").contains(f.get("userName")))
					|| (begin != null && time.compareTo(begin) < 0) || (end != null && time.compareTo(end) > 0)
					|| (ids != null && !ids.contains("," + str(g, "no") + ","))) {
				continue;
			}
			rows.add(obj("createTime", time, "userName", str(g, "userName"), "giftName", str(g, "gtit"), "giftCount",
					String.valueOf(g.get("gcou").getAsInt()), "giftPrice", g.get("gpri")));
		}
		return obj("data", rows);
	}
}
