package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServers.Store;

/**
 * The replacement REST server's answers (see StubServers): JSON {"code":N,...}, 0 = success,
 * 4 = no session. Every answer comes from the store.
 */
class Rest {

	/** One request: its path segments (decoded), query and the session's user id, if any. */
	static class Call {
		final String path;
		final String[] seg;
		final Map<String, String> q;
		final Integer uid;
		Integer newSession;
		boolean dropSession;

		Call(String path, String[] seg, Map<String, String> q, Integer uid) {
			this.path = path;
			this.seg = seg;
			this.q = q;
			this.uid = uid;
		}

		String seg(int i) {
			return i < seg.length ? seg[i] : "";
		}

		boolean is(String prefix) {
			return path.equals(prefix) || path.startsWith(prefix + "/");
		}
	}

	/** A part of the server that answers the calls of one area, or null for calls not its own. */
	interface Routes {
		JSONObject handle(Call c, JSONObject me) throws Exception;
	}

	private final StubServers servers;
	private final Store store;
	private final SecureRandom random = new SecureRandom();
	/** The areas' parts, asked in turn for calls made with a session. */
	private final List<Routes> routes = new ArrayList<Routes>();
	private final ShareRoutes shares;

	Rest(StubServers servers) {
		this.servers = servers;
		this.store = servers.store;
		routes.add(new UserRoutes(servers));
		routes.add(new VideoRoutes(servers));
		routes.add(new PayRoutes(servers));
		routes.add(shares = new ShareRoutes(servers));
		routes.add(new PhotoRoutes(servers));
	}

	static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	JSONObject handle(Call c) throws Exception {
		// calls that need no session
		if (c.is("/mbm/user/login")) {
			JSONObject u = store.byEmail(c.seg(3));
			return login(c, u != null && u.optString("pwd").equals(c.seg(4)) ? u : null, c.seg(5), c.seg(6));
		}
		if (c.is("/mbm/user/fastlogin")) {
			JSONObject u = store.users.get(toInt(c.seg(3)));
			return login(c, u != null && u.optString("pwd").equals(c.seg(4)) ? u : null, c.seg(5), c.seg(6));
		}
		if (c.is("/mbm/user/loginwb")) {
			Integer id = store.weibo.get(c.seg(4));
			if (id == null) {
				return code(11);
			}
			return login(c, store.users.get(id), null, null);
		}
		if (c.is("/mbm/user/fastreg")) {
			return register(c, null, newPassword());
		}
		if (c.is("/mbm/user/reg")) {
			if (store.byEmail(c.q.get("email")) != null) {
				return code(10);
			}
			return register(c, c.q.get("email"), c.q.get("pwd"));
		}
		if (c.is("/mbm/config/client")) {
			store.clients.add(new JSONObject(c.q));
			return code(0);
		}
		if (c.is("/mbm/version")) {
			JSONObject latest = store.latestVersion;
			if (latest == null || compareVersions(c.seg(2), latest.getString("version")) >= 0) {
				return code(0).put("version", new JSONObject().put("upType", 0).put("version", c.seg(2)).put("url", "")
						.put("des", ""));
			}
			return code(0).put("version", new JSONObject(latest.toString()).put("upType",
					latest.optBoolean("forced") ? 2 : 1));
		}
		if (c.is("/mbm/suggest/sendMailByEmail")) {
			JSONObject u = store.byEmail(c.seg(3));
			if (u == null) {
				return code(12);
			}
			store.mails.put(u.getString("email"), "您的MBM密码是：" + u.getString("pwd"));
			return code(0);
		}
		if (c.uid == null || !store.users.containsKey(c.uid)) {
			return code(4);
		}
		JSONObject me = store.users.get(c.uid);
		if (c.is("/mbm/user/logout")) {
			c.dropSession = true;
			return code(0);
		}
		if (c.is("/mbm/s3")) {
			return code(0).put("s3", s3(new JSONObject()));
		}
		if (c.is("/mbm/suggest/bindemail")) {
			JSONObject other = store.byEmail(c.seg(3));
			if (other != null && other != me) {
				return code(10);
			}
			me.put("email", c.seg(3)).put("pwd", c.seg(4)).put("isChangePwd", 1);
			return code(0);
		}
		if (c.is("/mbm/suggest/updatePassword")) {
			me.put("pwd", c.seg(3));
			return code(0);
		}
		if (c.is("/mbm/config/imei")) {
			store.config(c.uid).put("pushID", c.seg(3));
			return code(0);
		}
		if (c.is("/mbm/config/push")) {
			store.config(c.uid).put("isPush", toInt(c.seg(3)));
			return code(0);
		}
		if (c.is("/mbm/config/dnd")) {
			store.config(c.uid).put("dndStartTime", Long.parseLong(c.seg(3))).put("dndEndTime", Long.parseLong(c.seg(4)));
			return code(0);
		}
		if (c.is("/mbm/config/share")) {
			store.config(c.uid).put("isShare", toInt(c.seg(3)));
			me.put("isShare", toInt(c.seg(3)));
			return code(0);
		}
		if (c.is("/mbm/config/logincfg")) {
			return code(0).put("gifts", store.gifts).put("sharetags", store.shareTags).put("rankingBanner", store.rankingBanner);
		}
		if (c.is("/mbm/config/vipcfg")) {
			return code(0).put("vipcfg", new JSONObject()
					.put("purpose", Store.arr("交朋友", "找恋人", "健身伙伴", "旅游结伴"))
					.put("sports", Store.arr("跑步", "游泳", "瑜伽", "健身", "篮球", "舞蹈")));
		}
		if (c.is("/mbm/config/shareinfo")) {
			return code(0).put("info", new JSONObject().put("shareself", "我在MBM秀身材，快来看看吧")
					.put("shareother", "在MBM看到一张好照片 http://share.server.example/app/share/")
					.put("sharewxself", "我在MBM秀身材").put("sharewxother", "在MBM看到一张好照片"));
		}
		if (c.path.equals("/mbm/config") || c.path.equals("/mbm/config/")) {
			JSONObject cfg = new JSONObject(store.config(c.uid).toString());
			cfg.put("isEmailChecked", me.optString("email").length() > 0 ? 1 : 0).put("isChangePwd",
					me.optInt("isChangePwd"));
			return code(0).put("config", cfg);
		}
		if (c.is("/mbm/user/ubase")) {
			JSONArray list = new JSONArray();
			for (String id : c.seg(3).split("-")) {
				JSONObject u = store.users.get(toInt(id));
				if (u != null) {
					list.put(publicUser(u, c.uid));
				}
			}
			return code(0).put("user", list);
		}
		if (c.path.matches("/mbm/user/\\d+/?")) {
			JSONObject u = store.users.get(toInt(c.seg(2)));
			if (u == null) {
				return code(12);
			}
			return code(0).put("user", u == me ? withKeys(u) : publicUser(u, c.uid));
		}
		for (Routes r : routes) {
			JSONObject reply = r.handle(c, me);
			if (reply != null) {
				return reply;
			}
		}
		return code(404).put("msg", "no such call: " + c.path);
	}

	/** The share host's /app/share/repeatSharePhone, answered from the share store. */
	JSONObject repeatShare(String key) throws Exception {
		return shares.repeatShare(key);
	}

	private JSONObject login(Call c, JSONObject u, String lat, String lon) throws Exception {
		if (u == null) {
			return code(2).put("msg", "账号或密码错误");
		}
		if (located(lat, lon)) {
			u.put("lat", Double.parseDouble(lat)).put("lon", Double.parseDouble(lon));
		}
		u.put("loginTime", System.currentTimeMillis());
		c.newSession = u.getInt("userID");
		return code(0).put("user", withKeys(u));
	}

	private JSONObject register(Call c, String email, String pwd) throws Exception {
		Map<String, String> q = c.q;
		JSONObject u = store.newUser();
		int sex = toInt(q.get("sex"));
		u.put("uname", q.get("uname")).put("email", email == null ? "" : email).put("pwd", pwd)
				.put("sex", sex == 0 ? 1 : sex).put("height", toInt(q.get("height")))
				.put("birthday", q.containsKey("birthday") ? q.get("birthday") : "").put("age", age(q.get("birthday")))
				.put("isChangePwd", email == null ? 0 : 1).put("userType", 0).put("vipType", 0).put("currency", 0)
				.put("power", 0).put("fans", 0).put("giftCount", 0).put("glamour", 0).put("img", "")
				.put("shareCount", 0).put("isShare", 1).put("sexual", sex == 2 ? 1 : 2).put("imei", q.get("imei"))
				.put("photo", new JSONArray()).put("gifts", new JSONArray()).put("mark", new JSONArray())
				.put("userInfo", new JSONObject());
		if (located(q.get("lat"), q.get("lon"))) {
			u.put("lat", Double.parseDouble(q.get("lat"))).put("lon", Double.parseDouble(q.get("lon")));
		}
		c.newSession = u.getInt("userID");
		return code(0).put("user", withKeys(u));
	}

	/** Whether the app sent a location: 0/0 is what it sends before its first location fix. */
	private static boolean located(String lat, String lon) {
		return lat != null && lat.length() > 0 && (Double.parseDouble(lat) != 0 || Double.parseDouble(lon) != 0);
	}

	/** Age in whole years from a yyyy-MM-dd birthday, 0 when there is none. */
	static int age(String birthday) {
		try {
			Date b = new SimpleDateFormat("yyyy-MM-dd").parse(birthday);
			return (int) ((System.currentTimeMillis() - b.getTime()) / (365.25 * 24 * 3600 * 1000));
		} catch (Exception e) {
			return 0;
		}
	}

	/** A password the server makes for a one-key registration: letters and digits, a letter first. */
	private String newPassword() {
		String letters = "abcdefghijkmnpqrstuvwxyz", all = letters + "23456789";
		StringBuilder sb = new StringBuilder().append(letters.charAt(random.nextInt(letters.length())));
		while (sb.length() < 8) {
			sb.append(all.charAt(random.nextInt(all.length())));
		}
		return sb.toString();
	}

	/** The logged-in user's own record with the S3 keys, the server's clock and the time machine's count. */
	private JSONObject withKeys(JSONObject u) throws Exception {
		JSONObject copy = new JSONObject(u.toString());
		JSONArray old = u.optJSONArray("oldPhotos");
		copy.put("timeNow", System.currentTimeMillis()).put("shareAuth", 1).put("delPhotoCount",
				old == null ? 0 : old.length());
		return s3(copy);
	}

	private static JSONObject s3(JSONObject o) throws Exception {
		return o.put("keyID", StubServers.b64(StubServers.KEY_ID)).put("key", StubServers.b64(StubServers.KEY))
				.put("bucket", StubServers.b64(StubServers.BUCKET)).put("url", StubServers.b64(StubServers.FILE_URL))
				.put("chatKeyID", StubServers.b64(StubServers.KEY_ID)).put("chatKey", StubServers.b64(StubServers.KEY))
				.put("chatBucket", StubServers.b64(StubServers.CHAT_BUCKET));
	}

	/** Another user's record as a viewer sees it: no password, e-mail or S3 keys. */
	JSONObject publicUser(JSONObject u, Integer viewer) throws Exception {
		JSONObject copy = new JSONObject(u.toString());
		copy.remove("pwd");
		copy.remove("email");
		copy.remove("imei");
		if (viewer != null) {
			copy.put("isFriend", UserRoutes.set(store.follows, viewer).contains(u.getInt("userID")) ? 1 : 0)
					.put("isForbid", UserRoutes.set(store.blocks, viewer).contains(u.getInt("userID")) ? 1 : 0);
		}
		return copy;
	}

	/** Compares dotted version names part by part as numbers ("1.10" > "1.9"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? toInt(x[i]) : 0) - (i < y.length ? toInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** One page (from 1; below 1 is the first) of a list; a page past the end is empty. */
	static <T> List<T> page(List<T> l, int p, int size) {
		int from = Math.min((Math.max(p, 1) - 1) * size, l.size());
		return l.subList(from, Math.min(from + size, l.size()));
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
